/*
 * Popup menu that also listens for clicks on the applet's HTML pane. A right click shows the menu
 * at the click point, and a left click opens the file chooser when click-to-browse is on. The
 * other mouse events are ignored.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;

public final class ContextMenu extends JPopupMenu implements MouseListener {
    private final UploadApplet owner;

    public ContextMenu(UploadApplet main) {
        this.owner = main;
    }

    public final void mouseClicked(MouseEvent e) {
        if ((e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
            // A right click while the menu is already open does not show it again.
            if (!isVisible()) {
                pack();
                show((Component) e.getSource(), e.getX(), e.getY());
            }
        } else {
            if (owner.browseEnabled && (e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
                owner.chooseAndUpload();
            }
            // Any click that is not a right click clears the owner's popupEnabled flag.
            owner.popupEnabled = false;
        }
    }

    public final void mousePressed(MouseEvent e) {
    }

    public final void mouseReleased(MouseEvent e) {
    }

    public final void mouseEntered(MouseEvent e) {
    }

    public final void mouseExited(MouseEvent e) {
    }
}
