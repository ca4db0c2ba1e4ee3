/*
 * Cancels the shared uploader when the cancel control fires, if its running flag is set or a
 * progress refresh reports the dialog stopped.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelAction implements ActionListener {

	private final FileUploader uploader;

	CancelAction(FileUploader uploader) {
		this.uploader = uploader;
	}

	public final void actionPerformed(ActionEvent e) {
		if (uploader.running || !uploader.progress.updateProgress(uploader.bytesWritten)) {
			uploader.cancel();
		}
	}
}
