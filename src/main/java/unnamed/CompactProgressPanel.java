/*
 * Compact variant of the detailed progress window that keeps the parent's timing arithmetic but
 * stacks the status, the bar-and-button row, and the transferred, elapsed and remaining lines in a
 * narrow vertical box. The parent constructor calls the overridden buildLayout before this
 * constructor body runs, and updateProgress lets the parent fill the labels first, then rewrites
 * them in the shorter labelled form.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;

/**
 * A ProgressDialog which allows for less space.
 *
 */
public final class CompactProgressPanel extends DetailedProgressPanel {

    public CompactProgressPanel() {
        super();
        // Formatting in GMT makes a millisecond count read as a duration, so 125000 ms shows as
        // 02min 05sec with no local offset added.
        timeFormat = new SimpleDateFormat("mm'min' ss'sec'");
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
    }

    public final boolean updateProgress(long bytesWritten) {
        // The parent call already sets the rate and the labels; the lines below recompute them and
        // overwrite the labels with this panel's wording.
        super.updateProgress(bytesWritten);
        elapsedTime = System.currentTimeMillis() - startTime;
        elapsedLabel.setText(Messages.getMessage("mess.elapsed") + " " + timeFormat.format(new Date(elapsedTime)));
        if (elapsedTime != 0) {
            // Rate in bytes per second: 5,000,000 bytes after 2,000 ms gives 2,500,000; at zero
            // elapsed time the previous rate is kept.
            bytesPerSecond = (bytesDone * 1000) / elapsedTime;
        }
        if (bytesPerSecond > 0) {
            // Remaining milliseconds: with 10,000,000 total and 5,000,000 done at 2,500,000 B/s
            // this gives 2,000 ms; no rate yet means zero.
            timeLeft = ((totalBytes - bytesDone) * 1000) / bytesPerSecond;
        }
        else {
            timeLeft = 0;
        }
        final StringBuffer buffer = new StringBuffer(Messages.getMessage("mess.left") + ": ");
        // A negative estimate, as when more bytes are reported than the total, is shown as zero.
        buffer.append(timeFormat.format(new Date(timeLeft < 0 ? 0 : timeLeft)));
        remainingLabel.setText(buffer.toString());
        transferredLabel.setText(Messages.getMessage("status") + ": " + formatSize(bytesDone) + " " + Messages.getMessage
                ("of") + " " + statusText);
        return running;
    }

    /**
     * Runs from the parent constructor, before this class's constructor body, so it must not use
     * the formats set there.
     */
    protected final void buildLayout() {
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        final Dimension dim = new Dimension(230, 115);
        contentPanel.setMaximumSize(dim);
        contentPanel.setMinimumSize(dim);
        contentPanel.setPreferredSize(dim);
        buttonPanel.add(progressBar, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.setOpaque(false);
        buttonPanel.setMaximumSize(new Dimension(230, 22));
        contentPanel.add(Box.createRigidArea(new Dimension(0, 2)));
        contentPanel.add(statusLabel);
        contentPanel.add(Box.createRigidArea(new Dimension(0, 2)));
        contentPanel.add(buttonPanel);
        contentPanel.add(Box.createRigidArea(new Dimension(0, 2)));
        contentPanel.add(transferredLabel);
        contentPanel.add(Box.createRigidArea(new Dimension(0, 2)));
        contentPanel.add(elapsedLabel);
        contentPanel.add(Box.createRigidArea(new Dimension(0, 2)));
        contentPanel.add(remainingLabel);
        frame.getContentPane().add(contentPanel);
        final Font font = contentPanel.getFont();
        // Clearing the label fonts to null lets them inherit this one-point-smaller panel font.
        contentPanel.setFont(font.deriveFont(Font.PLAIN, font.getSize() - 1));
        statusLabel.setFont(null);
        transferredLabel.setFont(null);
        remainingLabel.setFont(null);
        elapsedLabel.setFont(null);
        statusLabel.setAlignmentX(Box.CENTER_ALIGNMENT);
        transferredLabel.setAlignmentX(Box.CENTER_ALIGNMENT);
        remainingLabel.setAlignmentX(Box.CENTER_ALIGNMENT);
        elapsedLabel.setAlignmentX(Box.CENTER_ALIGNMENT);
        cancelButton.setText("");
        cancelButton.setIcon(new ImageIcon(getClass().getResource("/images/x.jpg")));
        cancelButton.setMargin(new Insets(0, 0, 0, 0));
        progressBar.setForeground(Color.blue);
        progressBar.setMaximumSize(new Dimension(180, 15));
        progressBar.setMinimumSize(new Dimension(180, 15));
        progressBar.setPreferredSize(new Dimension(180, 15));
        progressBar.setFont(null);
        frame.setSize(230, 120);
    }

    protected final String abbreviate(String string, int maxLen) {
        // Names under 31 characters pass unchanged; longer ones keep the first and last 12
        // characters around an ellipsis, 27 characters in all.
        if (string.length() < 31) {
            return string;
        }
        final StringBuffer buffer = new StringBuffer();
        buffer.append(string.substring(0, 12));
        buffer.append("...");
        buffer.append(string.substring(string.length() - 12, string.length()));
        return buffer.toString();
    }


    protected final String formatSize(long bytes) {
        // Divides by 1,048,576, so 1,572,864 bytes prints as 1.50MB with the locale's decimal
        // separator.
        return (numberFormat.format(bytes / 1048576f) + "MB");
    }

    public final void showResult() {
        super.showResult();
        // Leaves the button showing only its icon once the result is displayed.
        cancelButton.setText("");
    }

}
