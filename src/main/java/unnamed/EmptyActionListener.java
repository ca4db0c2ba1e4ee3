/*
 * Action listener that holds an UploadUtils owner and does nothing when an action is performed.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EmptyActionListener implements ActionListener {
    /** the object this listener was created for */
    private final UploadUtils owner;

    EmptyActionListener(UploadUtils owner) {
        this.owner = owner;
    }

    public final void actionPerformed(final ActionEvent e) {
    }
}
