/*
 * Editor pane whose paste action hands the system clipboard's contents to the drop panel instead
 * of inserting text.
 */
package unnamed;

import javax.swing.JEditorPane;

final class PasteEditorPane extends JEditorPane {
    private final UploadDropPanel controller;

    PasteEditorPane(final UploadDropPanel controller) {
        this.controller = controller;
    }

    @Override
    public final void paste() {
        // The empty string is passed as the requestor argument of getContents.
        controller.handleTransfer(this.getToolkit().getSystemClipboard().getContents(""));
    }
}
