/*
 * Shows itself as a popup menu at the mouse position when a right-button click reaches its
 * listener; the other mouse events do nothing.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;

import com.sylaza.dnd.DNDAppletLite;

/**
 * Context menu of the Lite applet's pane: a right click shows it.
 */
public final class DropHandler extends JPopupMenu implements MouseListener {
    private final DNDAppletLite owner;

    public DropHandler(DNDAppletLite main) {
        this.owner = main;
    }

    public final void mouseClicked(MouseEvent e) {
        // Opens only for button 3 and only when not already shown, so a second right click does
        // not reopen it; pack sizes it to its items first, and the event source must be a
        // Component.
        if ((e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK && !isVisible()) {
            pack();
            show((Component) e.getSource(), e.getX(), e.getY());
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
