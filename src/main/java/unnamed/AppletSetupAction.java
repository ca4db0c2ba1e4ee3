/*
 * Builds the drag-and-drop applet's upload panel inside a privileged action. It creates an
 * UploadDropPanel, takes its HTML pane as the applet's editor, attaches the applet's drop handler
 * as a mouse listener, and gives the pane a fresh empty HTML document. Any exception during setup
 * shows an error dialog instead of propagating, and run returns null in every case.
 */
package unnamed;

import com.sylaza.dnd.DNDAppletLite;

import java.security.PrivilegedAction;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.text.html.HTMLDocument;

public final class AppletSetupAction implements PrivilegedAction {
    private final DNDAppletLite applet;

    public AppletSetupAction(final DNDAppletLite applet) {
        this.applet = applet;
    }

    public final Object run() {
        try {
            this.applet.panel = new UploadDropPanel();
            // The pane returned by getHtmlPane is cast, so it must be a JEditorPane.
            this.applet.editor = (JEditorPane) this.applet.panel.getHtmlPane();
            this.applet.editor.addMouseListener(this.applet.dropHandler);
            this.applet.editor.setContentType("text/html");
            final HTMLDocument doc = new HTMLDocument();
            this.applet.editor.setDocument(doc);
        } catch (Exception e) {
            final String message = "Permission to upload files denied, cannot continue";
            // The dialog's parent is the editor field, which is still unset if building the panel
            // failed.
            JOptionPane.showMessageDialog(this.applet.editor, message, "Error", JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }
}
