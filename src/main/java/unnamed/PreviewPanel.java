/*
 * File-chooser preview: chooser property changes update the selected file, which is loaded as an
 * image while showing, narrowed to fit if too wide, and painted centered, with a placeholder
 * otherwise.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class PreviewPanel extends JComponent implements PropertyChangeListener, ListSelectionListener {
    private ImageIcon placeholderIcon;
    private ImageIcon previewIcon = null;
    private File selectedFile = null;
    private Dimension previewSize = new Dimension(120, 120);

    public PreviewPanel() {
        this.setPreferredSize(this.previewSize);
        this.placeholderIcon = new ImageIcon(this.getClass().getResource("/images/nopreview.gif"));
        this.previewIcon = this.placeholderIcon;
    }

    public final void propertyChange(final PropertyChangeEvent event) {
        final String prop = event.getPropertyName();

        if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
            this.selectedFile = null;
        } else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
            this.selectedFile = (File) event.getNewValue();
        }

        // Reset before each load so a directory change, or a file that fails to load as an image,
        // shows the placeholder.
        this.previewIcon = this.placeholderIcon;

        // Images are decoded only while visible; otherwise the placeholder stays until the next
        // property change.
        if (this.isShowing()) {
            ImageIcon icon = null;

            if (this.selectedFile != null) {
                icon = new ImageIcon(this.selectedFile.getPath());

                // A non-positive height means the file did not load as an image.
                if (icon.getIconHeight() > 0) {
                    // At the default width of 120, images wider than 110 are scaled to 110 pixels
                    // wide; height -1 keeps the aspect ratio.
                    if (icon.getIconWidth() > this.previewSize.width - 10) {
                        this.previewIcon = new ImageIcon(icon.getImage().
                                getScaledInstance(this.previewSize.width - 10, -1,
                                Image.SCALE_DEFAULT));
                    } else {
                        this.previewIcon = icon;
                    }
                }
            }
        }

        this.repaint();
    }

    public final void paintComponent(final Graphics graphics) {
        if (this.previewIcon != null) {
            // Centers the icon, e.g. a 110x80 icon in a 120x120 panel is drawn at (5, 20); the
            // clamps below keep x at least 5 and y at least 0.
            int x =
                (this.getWidth() / 2) - (this.previewIcon.getIconWidth() / 2);
            int y = (this.getHeight() / 2) - (this.previewIcon.getIconHeight() / 2);

            if (y < 0) {
                y = 0;
            }

            if (x < 5) {
                x = 5;
            }

            this.previewIcon.paintIcon(this, graphics, x, y);
        }
    }

    public final void valueChanged(final ListSelectionEvent event) {
    }
}
