/*
 * Handles the close box of the progress dialog. While a transfer is running the close is ignored;
 * otherwise it flags that exit was requested and hides the dialog.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseHandler extends WindowAdapter {
    private final ProgressDialog owner;

    WindowCloseHandler(final ProgressDialog main) {
        this.owner = main;
    }

    @Override
    public final void windowClosing(final WindowEvent e) {
        if (!this.owner.running) {
            this.owner.exitRequested = true;
            this.owner.setDialogVisible(false);
        }
    }
}
