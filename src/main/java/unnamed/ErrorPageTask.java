/*
 * Runnable that refreshes the panel, then loads the message as a URL into its HTML pane and
 * repaints it.
 */
package unnamed;

import java.io.IOException;
import java.net.URL;

final class ErrorPageTask implements Runnable {
    private final String message;
    private final UploadDropPanel panel;

    ErrorPageTask(UploadDropPanel panel, String message) {
        this.panel = panel;
        this.message = message;
    }

    public final void run() {
        this.panel.refreshPage();

        try {
            this.panel.htmlPane.setPage(new URL(this.message));
        } catch (IOException exception) {
            // A message that is not a well-formed URL also lands here, since MalformedURLException
            // is an IOException.
            this.panel.htmlPane.setText(this.message);

            System.err.println("could not retrieve error page. message is " + this.message);
        }

        this.panel.htmlPane.repaint();
    }
}
