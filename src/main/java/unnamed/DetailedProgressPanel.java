/*
 * Popup progress window with title labels in one grid column and their values in the next, and the
 * progress bar and cancel button centred beneath. Callers set the direction with setMode, the
 * total with updateBytes and each file with setCurrentFile, whose counter later feeds the result
 * summary. Each updateProgress derives the rate and remaining time from the byte counters and
 * start time held by the base dialog, refreshes the labels and returns the running flag.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * This implements a more detailed popup progress dialog
 * that appears in a window with a title.
 */
public class DetailedProgressPanel extends ProgressDialog {
	private GridBagLayout layout = new GridBagLayout();
	private JLabel directionLabel = new JLabel();

    /** The label displaying the elapsed time */
	protected JLabel elapsedLabel = new JLabel();
	/** The label displaying the remaining time */
	protected JLabel remainingLabel = new JLabel();
	/** The label displaying the bytes transferred so far */
	protected JLabel transferredLabel = new JLabel();
	/** The title label of the remaining time */
	protected JLabel remainingTitleLabel = new JLabel();

	private JLabel statusTitleLabel = new JLabel();
	private JLabel elapsedTitleLabel = new JLabel();

	/**
	 * Constructor creates the detached panel with the status information.
	 */
	public DetailedProgressPanel() {
		// Invoked from the constructor, so an overriding buildLayout runs before the subclass's
		// own field initializers and constructor body.
		buildLayout();
	}

	/**
	 * Sets the filename currently being transferred.
	 */
	public void setCurrentFile(String filename) {
		// The counter is advanced before formatting, so once it reaches 3 with a count of 5 the
		// label reads like 'report.txt (3 of 5)', using the localized 'of'.
		fileNumber++;
		final StringBuffer buffer = new StringBuffer();
		buffer.append(abbreviate(filename, 31));
		buffer.append(" (");
		buffer.append(fileNumber);
		buffer.append(" " + Messages.getMessage("of") + " ");
		buffer.append(fileCount);
		buffer.append(")");
		statusLabel.setText(buffer.toString());
	}

    /**
     * Sets the direction label from the mode.
     */
    public final void setMode(int mode) {
		// Mode 1 labels the transfer as a download; every other value is shown as an upload.
		if (mode == 1) {
			directionLabel.setText((Messages.getMessage("download") + ":"));
		}
		else {
			directionLabel.setText((Messages.getMessage("upload") + ":"));
		}
		super.setMode(mode);
	}

	/**
	 * Calls {@link #setCurrentFile(String)} with the name of the file.
	 */
	public final void setCurrentFile(File file, String serverFolder) {
		setCurrentFile(file.getName());
	}

	/**
	 * Updates the bytes and the labels for the progress.
	 * <p>
	 * Sets the elapsed time, remaining time, and etc.
	 */
	public boolean updateProgress(long bytesWritten) {
		// The base dialog's update runs before the rate and time are derived from bytesDone and
		// totalBytes.
		super.updateProgress(bytesWritten);
		elapsedTime = System.currentTimeMillis() - startTime;
		if (elapsedTime != 0) {
			// Bytes per second from milliseconds: 3,000,000 bytes after 1,500 ms gives 2,000,000;
			// a zero elapsed time keeps the last rate and avoids dividing by zero.
			bytesPerSecond = (bytesDone * 1000) / elapsedTime;
		}
		if (bytesPerSecond > 0) {
			// Milliseconds still needed at the current rate: 4,000,000 bytes left at 2,000,000 B/s
			// gives 2,000 ms.
			timeLeft = ((totalBytes - bytesDone) * 1000) / bytesPerSecond;
		}
		else {
			timeLeft = 0;
		}
		elapsedLabel.setText(timeFormat.format(new Date(elapsedTime)));
		final StringBuffer buffer = new StringBuffer();
		// Negative estimates are clamped to zero, and the rate follows as ' ( at <size>/s )'.
		buffer.append(timeFormat.format(new Date(timeLeft < 0 ? 0 : timeLeft)));
		buffer.append(" ( at ");
		buffer.append(formatSize(bytesPerSecond));
		buffer.append("/s )");
		remainingLabel.setText(buffer.toString());
		// statusText comes from updateBytes and already ends with a space.
		transferredLabel.setText(formatSize(bytesDone) + " of " + statusText);
		return running;
	}

	/**
	 * Lays out the labels, the progress bar and the buttons.
	 */
	protected void buildLayout() {
		// Column 0 holds the right-aligned titles and column 1 the left-aligned values; rows 0 to
		// 3 are direction and file, transferred, elapsed and remaining, and row 5 spans both
		// columns for the button panel.
		contentPanel.setLayout(layout);
		final Dimension dim = new Dimension(340, 150);
		contentPanel.setMaximumSize(dim);
		contentPanel.setPreferredSize(dim);
		directionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		directionLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
		statusLabel.setPreferredSize(new Dimension(125, statusLabel.getHeight()));
		transferredLabel.setHorizontalAlignment(SwingConstants.LEFT);
		transferredLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		elapsedTitleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		elapsedTitleLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		elapsedTitleLabel.setText((Messages.getMessage("mess.elapsed") + ":"));
		remainingTitleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		remainingTitleLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		remainingTitleLabel.setText((Messages.getMessage("mess.left") + ":"));
		elapsedLabel.setHorizontalAlignment(SwingConstants.LEFT);
		elapsedLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		remainingLabel.setHorizontalAlignment(SwingConstants.LEFT);
		remainingLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		statusTitleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		statusTitleLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		statusTitleLabel.setText((Messages.getMessage("status") + ":"));
		contentPanel.add(statusLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(4, 4, 0, 0), 0, 0));
		contentPanel.add(directionLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(4, 4, 0, 4), 0, 0));
		contentPanel.add(transferredLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(4, 4, 0, 0), 0, 0));
		contentPanel.add(buttonPanel, new GridBagConstraints(0, 5, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(5, 0, 0, 0), 0, 0));
		// On macOS the bar is wrapped in a horizontal box with a 5-pixel top border before going
		// into the button panel; elsewhere it is added directly.
		if (UploadUtils.isMacOs()) {
			final JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
			panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
			panel.add(progressBar);
			buttonPanel.add(panel);
		}
		else {
			buttonPanel.add(progressBar, null);
		}
		// Added after the progress bar, so it follows the bar in the button panel.
		buttonPanel.add(cancelButton, null);
		buttonPanel.setOpaque(false);
		contentPanel.add(elapsedTitleLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(4, 0, 0, 4), 0, 0));
		contentPanel.add(remainingTitleLabel, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(4, 0, 0, 4), 0, 0));
		contentPanel.add(elapsedLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
		contentPanel.add(remainingLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
		contentPanel.add(statusTitleLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH,
				new Insets(4, 0, 0, 4), 0, 0));
		contentPanel.setOpaque(false);
		frame.getContentPane().add(contentPanel);
		// The frame is sized slightly larger than the 340 by 150 content panel.
		frame.setSize(375, 161);

	}

	/**
     * Sets the total number of bytes and the text showing it.
     */
	public final void updateBytes(long bytesTotal) {
		// Also caches the formatted total with a trailing space, which updateProgress appends to
		// the transferred label.
		totalBytes = bytesTotal;
		statusText = (formatSize(bytesTotal) + " ");
	}

	/**
	 * Alters the labels to show the number of files transferred.
	 *
	 * @see ProgressDialog#showResult
	 */
	public void showResult() {
		super.showResult();
		// When finished, the remaining row is reused: its title is cleared and its value shows how
		// many files setCurrentFile counted, e.g. '4 File(s) Transferred'.
		remainingTitleLabel.setText("");
		remainingLabel.setText((fileNumber + " File(s) Transferred"));
	}
}
