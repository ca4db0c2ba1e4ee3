/*
 * Abstract progress window for an upload or download, shown in a JFrame whose close button does
 * nothing by itself. The cancel button and the window listener both get this object, and onCancel
 * clears the running flag that copy loops poll through isRunning. Subclasses supply setCurrentFile
 * and updateBytes. After setFinished(true), hiding the dialog shows the result instead and turns
 * the button into Exit, so only a second, Exit-driven hide closes the frame.
 */
package unnamed;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public abstract class ProgressDialog {

	/** Frame to display progress info */
	protected JFrame frame;
	protected boolean download = false;
	protected long bytesPerSecond;
	protected long elapsedTime;
	protected long timeLeft;
	protected long startTime;
	protected String statusText = "";
	long totalBytes;
	long bytesDone;
	protected long fileCount;
	protected long fileNumber;
	protected boolean finished = false;
	protected boolean exitRequested = false;
	protected boolean cancelRequested = false;
	protected JButton cancelButton = new JButton();
	protected boolean running = true;
	protected SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	protected NumberFormat numberFormat;
	protected JProgressBar progressBar = new JProgressBar();
	protected JLabel statusLabel = new JLabel("Gathering data ...");
	protected JPanel contentPanel = new JPanel();
	protected Messages messages = new Messages();
	protected int frameHeight;

	protected int frameWidth;
	protected JPanel buttonPanel = new JPanel();
	/** the applet whose context opens the links of the monitor */
	protected Applet applet;

	public ProgressDialog() {
		frame = new JFrame();
		frame.setResizable(false);
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// GMT keeps a millisecond count formatted with HH:mm:ss free of any local zone offset.
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The messages field initializer has already loaded the bundle, so getMessage can be used
		// here.
		cancelButton.setText(Messages.getMessage("cancel"));
		cancelButton.addActionListener(new ActionForwarder(this));
		frame.addWindowListener(new WindowCloseHandler(this));
		progressBar.setMaximumSize(new Dimension(200, 25));
		progressBar.setMinimumSize(new Dimension(200, 25));
		progressBar.setPreferredSize(new Dimension(200, 25));
		progressBar.setStringPainted(true);
		// The bar counts in tenths of a percent, which updateProgress scales to.
		progressBar.setMaximum(1000);
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean value) {
		running = value;
	}

	public void setMode(int mode) {
		// mode 1 is a download
		if (mode == 1) {
			download = true;
			frame.setTitle(Messages.getMessage("title.download"));
		} else {
			frame.setTitle(Messages.getMessage("title.upload"));
		}
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	/**
	 * The Exit command comes from showResult; marking it lets setDialogVisible(false) hide the
	 * frame instead of showing the result again.
	 */
	void onCancel(ActionEvent e) {
		running = false;
		cancelRequested = true;
		if (e.getActionCommand().equals("Exit")) {
			exitRequested = true;
		}
		setDialogVisible(false);
	}

	public void setFileCount(long count) {
		this.fileCount = count;
	}

	public abstract void setCurrentFile(File f, String statusText);

	public void setFinished(boolean b) {
		finished = b;
	}

	public boolean updateProgress(long bytesDone) {
		this.bytesDone = bytesDone;
		if (totalBytes > 0) {
			// For example, 512 of 2048 bytes gives 250, shown as 25%. A result of 0 leaves the bar
			// as it was.
			int progress = (int) ( (this.bytesDone * 1000) / totalBytes);
			if (progress > 0) {
				progressBar.setValue(progress);
			}
		}
		return running;
	}

	public abstract void updateBytes(long totalBytes);

	protected String formatSize(long numBytes) {
		// Over 10,000,000 bytes, 12,345,678 shows as 12 with the mb text. Over 10,240 bytes,
		// 20,480 shows as 20 with kb. Exactly 10,240 bytes shows as a plain byte count.
		if (numBytes > 10000000) {
			return new StringBuffer().append(Long.toString(numBytes / 1000000)).append(Messages.getMessage("mb")).toString();
		} else if (numBytes > 10240) {
			return new StringBuffer().append(Long.toString(numBytes / 1024)).append(Messages.getMessage
					("kb")).
					toString();
		} else {
			return new StringBuffer().append(Long.toString(numBytes)).append(" ").append(Messages.getMessage("bytes")).
					toString();
		}
	}

	public boolean isVisible() {
		if ( (frame != null) && frame.isVisible()) {
			return true;
		} else {
			return false;
		}
	}

	public void setDialogVisible(boolean visible) {
		if (visible) {
			frame.setVisible(visible);
			startTime = System.currentTimeMillis();
			exitRequested = false;
			cancelButton.setActionCommand("cancel");
		} else if (finished && !exitRequested) {
			showResult();
		} else {
			frame.setVisible(visible);
		}
	}

	public void showResult() {
		StringBuffer sb = new StringBuffer();
		sb.append(Messages.getMessage(download ? "download" : "upload"));
		sb.append(" ");
		// If running is still true, nothing cancelled the run, so the bar is filled to its
		// maximum.
		if (running) {
			updateProgress(totalBytes);
			sb.append("Completed");
			statusLabel.setText(Messages.getMessage("completed"));
		} else {
			sb.append("Cancelled");
			statusLabel.setText(Messages.getMessage("cancelled"));
		}
		// The label ends up with the combined text, such as the upload message followed by
		// Completed.
		statusLabel.setText(sb.toString());
		cancelButton.setText(new StringBuffer().append(" ").append(Messages.getMessage("exit")).append(" ").toString());
		cancelButton.setActionCommand("Exit");
		frame.setTitle(sb.toString());
	}

	protected String abbreviate(String path, int length) {
		// Only the path decides the result. A path of 31 or more characters becomes its first 14
		// characters, an ellipsis and its last 14, which is 31 characters.
		if (path.length() < 31) {
			return path;
		}
		StringBuffer abbreviated = new StringBuffer();
		abbreviated.append(path.substring(0, 14));
		abbreviated.append("...");
		abbreviated.append(path.substring(path.length() - 14, path.length()));
		return abbreviated.toString();
	}

	public boolean isCancelRequested() {
		return cancelRequested;
	}

}
