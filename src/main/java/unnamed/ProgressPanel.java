/*
 * Lays out the upload progress window: a thumbnail of the current file beside status, total and
 * transferred labels, with the progress bar and cancel button below. It reuses the frame, panels,
 * status label, bar, button and counters inherited from ProgressDialog and adds the thumbnail and
 * size labels. The caller reports the total size through updateBytes, each new file through
 * setCurrentFile, and written bytes through updateProgress. updateProgress returns the inherited
 * running flag.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public final class ProgressPanel extends ProgressDialog {
    /**
     * Thumbnails are scaled to the width of this 57 by 57 pixel box.
     */
    private Dimension thumbnailSize;
    private GridBagLayout mainLayout;
    private JPanel thumbnailPanel;
    private JLabel thumbnailLabel;
    private GridBagLayout infoLayout;
    private JLabel totalLabel;
    private JLabel transferredLabel;
    private JPanel infoPanel;

    public ProgressPanel() {
        this.thumbnailSize = new Dimension(57, 57);
        this.mainLayout = new GridBagLayout();
        this.thumbnailPanel = new JPanel();
        this.thumbnailLabel = new JLabel();
        this.infoLayout = new GridBagLayout();
        this.totalLabel = new JLabel();
        this.transferredLabel = new JLabel();
        this.infoPanel = new JPanel();
        // The frame is 10 pixels wider for languages other than English. The button and content
        // panels are sized from this width, so in English they are 295 and 288 pixels wide.
        this.frameWidth = Messages.getLanguage().equals("en") ? 300 : 310;
        this.frameHeight = 151;
        this.frame.setSize(this.frameWidth, this.frameHeight);
        this.contentPanel.setLayout(this.mainLayout);
        this.buttonPanel.setMinimumSize(new Dimension(this.frameWidth - 5, 37));
        this.buttonPanel.setPreferredSize(new Dimension(this.frameWidth - 5, 37));
        this.contentPanel.setMinimumSize(new Dimension(this.frameWidth - 12, 97));
        this.contentPanel.setPreferredSize(new Dimension(this.frameWidth - 12, 97));
        this.thumbnailLabel.setMinimumSize(this.thumbnailSize);
        this.thumbnailLabel.setPreferredSize(this.thumbnailSize);
        this.thumbnailLabel.setIconTextGap(0);
        this.statusLabel.setPreferredSize(new Dimension(200, 17));
        this.statusLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        this.totalLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        this.transferredLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        this.infoPanel.setLayout(this.infoLayout);
        this.infoPanel.setMinimumSize(new Dimension(220, 60));
        this.infoPanel.setPreferredSize(new Dimension(220, 60));
        this.thumbnailPanel.setMinimumSize(new Dimension(288, 70));
        this.thumbnailPanel.setPreferredSize(new Dimension(288, 70));
        // Row 1 of the content panel holds the buttons; row 0, added further down, holds the
        // thumbnail and the info labels.
        this.contentPanel.add(this.buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // On Mac OS X the progress bar is wrapped in a panel with a 5-pixel top border; elsewhere
        // it goes straight into the button panel.
        if (System.getProperty("os.name").equals("Mac OS X")) {
            final JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
            panel.add(this.progressBar);
            this.buttonPanel.add(panel);
        } else {
            this.buttonPanel.add(this.progressBar, null);
        }
        this.buttonPanel.add(this.cancelButton, null);
        this.contentPanel.add(this.thumbnailPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The info panel stacks the status, total and transferred labels in rows 0 to 2, each with
        // 3 pixels below.
        this.infoPanel.add(this.statusLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
        this.infoPanel.add(this.totalLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
        this.infoPanel.add(this.transferredLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
        this.thumbnailPanel.add(this.thumbnailLabel, null);
        this.thumbnailPanel.add(this.infoPanel, null);
        this.frame.getContentPane().add(this.contentPanel);
    }

    public final void setCurrentFile(final File file, final String fileName) {
        // Counts the files started, one per call.
        ++this.fileNumber;
        // Only the file's own name is shown, shortened by abbreviate with a limit of 31.
        this.statusLabel.setText(Messages.getMessage("upload") + " " + abbreviate(file.getName(), 31));

        final String absolutePath = file.getAbsolutePath();
        // A width of 57 with height -1 keeps the aspect ratio, so a 114 by 228 image becomes 57 by
        // 114.
        final Image image = this.frame.getToolkit().createImage(absolutePath);
        ImageIcon original;
        if (image != null) {
            original = new ImageIcon(image.getScaledInstance(this.thumbnailSize.width, -1, 0));
        } else {
            original = null;
        }

        // An icon width of -1 means the file could not be loaded as an image, so the code falls
        // through to clearing the thumbnail.
        if (original != null && original.getIconWidth() != -1) {
            this.thumbnailLabel.setIcon(original);
            return;
        }
        // a file that is no image shows no thumbnail, not the one before it
        this.thumbnailLabel.setIcon(null);
        if (this.thumbnailLabel.getComponentCount() > 0) {
            this.thumbnailLabel.removeAll();
        }
    }

    public final boolean updateProgress(final long bytesWritten) {
        // After the inherited update, the label shows bytesDone, formatted, as the amount
        // transferred.
        super.updateProgress(bytesWritten);
        this.transferredLabel.setText(formatSize(this.bytesDone) + " " + Messages.getMessage("transferred"));
        return this.running;
    }

    public final void updateBytes(final long totalBytes) {
        // Stores the total in the inherited field and shows it formatted, followed by a trailing
        // space.
        this.totalBytes = totalBytes;
        this.totalLabel.setText(formatSize(totalBytes) + " " + Messages.getMessage("total") + " ");
    }
}
