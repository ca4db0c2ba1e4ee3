/*
 * Forwards a browse button press to the upload applet, which opens the file chooser and uploads
 * the files the user picks.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BrowseAction implements ActionListener {
    private final UploadApplet applet;

    BrowseAction(final UploadApplet applet) {
        this.applet = applet;
    }

    public final void actionPerformed(final ActionEvent e) {
        this.applet.chooseAndUpload();
    }
}
