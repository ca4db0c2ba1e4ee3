package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelAction implements ActionListener {

	private final FileUploader owner;

	CancelAction(FileUploader uploader) {
		owner = uploader;
	}

	public final void actionPerformed(ActionEvent e) {
		if (owner.running || !owner.progress.updateProgress(owner.bytesWritten)) {
			owner.cancel();
		}
	}
}
