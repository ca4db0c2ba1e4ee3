/*
 * Opens activated links in the progress dialog's HTML content in a new browser window through the
 * applet context. Hover events are ignored, and so is every event when no context is available.
 */
package unnamed;

import java.applet.AppletContext;
import java.net.URL;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

final class HyperlinkHandler implements HyperlinkListener {
    private final UploadProgressDialog owner;

    HyperlinkHandler(UploadProgressDialog main) {
        this.owner = main;
    }

    public final void hyperlinkUpdate(HyperlinkEvent e) {
        final URL url = e.getURL();
        final AppletContext context = this.owner.applet.getAppletContext();
        if (context != null && e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            context.showDocument(url, "_blank");
        }
    }
}
