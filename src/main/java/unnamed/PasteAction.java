/*
 * Action listener that pastes into the given panel's HTML pane each time an action is performed.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PasteAction implements ActionListener {
    private final UploadDropPanel panel;

    PasteAction(UploadDropPanel panel) {
        this.panel = panel;
    }

    public final void actionPerformed(final ActionEvent actionEvent) {
        this.panel.htmlPane.paste();
    }
}
