/*
 * Shows upload progress in a fixed-size panel: a status line, a progress bar beside a cancel
 * button, and an estimate of the time left. updateProgress derives the transfer rate from bytes
 * done and the time since startTime, then rewrites the remaining-time label on each call.
 * setCurrentFile only counts files and resets the status text. buildLayout arranges the inherited
 * components and sizes the frame per platform.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Font;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

public final class UploadProgressDialog extends DetailedProgressPanel
{
	private JEditorPane infoPane;
	
	public UploadProgressDialog() {
		// Formatting milliseconds as a date in GMT makes them read as a plain duration of minutes
		// and seconds, so 125000 ms shows as "02min 05sec".
		timeFormat = new SimpleDateFormat("mm'min' ss'sec'");
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		numberFormat = NumberFormat.getInstance();
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setMaximumFractionDigits(2);
	}
	public final boolean updateProgress(long bytesRead) {
		super.updateProgress(bytesRead);
		elapsedTime = System.currentTimeMillis() - startTime;
		// timeLeft is in milliseconds. E.g. 2000000
		// bytes in 4000 ms gives 500000 B/s, and 3000000 bytes left gives 6000 ms.
		if (elapsedTime != 0) bytesPerSecond = 1000 * bytesDone / elapsedTime;
		// When elapsedTime is zero the earlier rate is kept; with no positive rate the estimate is
		// 0.
		if (bytesPerSecond > 0) timeLeft = 1000 * (totalBytes - bytesDone) / bytesPerSecond;
		else timeLeft = 0;
		StringBuffer sb = new StringBuffer("<html><b>");
		sb.append(Messages.getMessage("mess.left"));
		sb.append("</b><html>: ");
		// Estimates from 1 to 59999 ms show a fixed phrase, while zero and longer estimates go
		// through timeFormat, with negatives shown as zero.
		if (timeLeft != 0 && timeLeft < 60000) {
			sb.append("Less than a minute");
		}
		else {
			sb.append(timeFormat.format(new Date(timeLeft < 0 ? 0 : timeLeft)));
		}
		remainingLabel.setText(sb.toString());
		return running;
	}
	public final void setCurrentFile(String file) {
		// fileNumber counts files here; the file name is not shown.
		fileNumber += 1;
		statusLabel.setText("Please wait while your upload completes");
		contentPanel.revalidate();
	}

	protected final void buildLayout() {
		infoPane = new JEditorPane();
		infoPane.setEditable(false);
		infoPane.setPreferredSize(new Dimension(330, 25));
		infoPane.setMaximumSize(new Dimension(330, 25));
		infoPane.setBorder(null);
		infoPane.setOpaque(false);
		infoPane.addHyperlinkListener(new HyperlinkHandler(this));
		
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		Dimension d = new Dimension(400, 180);
		contentPanel.setMaximumSize(d);
		contentPanel.setMinimumSize(d);
		contentPanel.setPreferredSize(d);
		contentPanel.setOpaque(false);

		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		// On macOS the progress bar sits in its own panel with a 5-pixel top margin; elsewhere it
		// is fixed at 210 by 25 pixels.
		if (UploadUtils.isMacOs()) {
			JPanel progressPanel = new JPanel();
			progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.X_AXIS));
			progressPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
			progressPanel.add(progressBar);
			buttonPanel.add(progressPanel);
		} else {
			d = new Dimension(210, 25);
			progressBar.setMaximumSize(d);
			progressBar.setMinimumSize(d);
			progressBar.setPreferredSize(d);
			progressBar.setFont(null);
			buttonPanel.add(progressBar);
		}
		buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		buttonPanel.add(cancelButton);
		buttonPanel.setOpaque(false);
		buttonPanel.setMaximumSize(new Dimension(330, 30));

		contentPanel.setAlignmentX(Box.CENTER_ALIGNMENT);
		statusLabel.setAlignmentX(Box.CENTER_ALIGNMENT);
		transferredLabel.setAlignmentX(Box.CENTER_ALIGNMENT);
		remainingLabel.setAlignmentX(Box.CENTER_ALIGNMENT);
		elapsedLabel.setAlignmentX(Box.CENTER_ALIGNMENT);
		buttonPanel.setAlignmentX(Box.CENTER_ALIGNMENT);
		infoPane.setAlignmentX(Box.CENTER_ALIGNMENT);

		// Top to bottom: the status line, the row of progress bar and cancel button, and then the
		// remaining-time row, with 10-pixel gaps between them.
		contentPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		contentPanel.add(statusLabel);
		contentPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		contentPanel.add(buttonPanel);
		JPanel timePanel = new JPanel();
		timePanel.add(remainingTitleLabel);
		timePanel.add(remainingLabel);
		contentPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		contentPanel.add(timePanel);

		frame.getContentPane().add(contentPanel);

		Font font = contentPanel.getFont();
		contentPanel.setFont(font.deriveFont(Font.PLAIN, font.getSize() + 2));
		// A null font makes the button take its container's font, so it follows the enlarged panel
		// font.
		cancelButton.setFont(null);
		cancelButton.setText("Cancel");
		if (!UploadUtils.isMacOs()) {
			frame.setSize(400, 160);
		} else {
			frame.setSize(360, 145);
		}
	}

	protected final String abbreviate(String path, int maxSize) {
		// Paths under 31 characters come back whole; longer ones keep their first and last 12
		// characters around "...", 27 characters in all.
		if (path.length() < 31) {
			return path;
		}
		StringBuffer result = new StringBuffer();
		result.append(path.substring(0, 12));
		result.append("...");
		result.append(path.substring(path.length() - 12, path.length()));
		return result.toString();
	}			
	protected final String formatSize(long size) {
		// Divides by 1048576 and shows two decimals, so 5242880 bytes gives "5.00Megs" in locales
		// that use a dot.
		return new StringBuffer().append(numberFormat.format((float) size / (1024 * 1024))).append("Megs").toString();
	}
}
