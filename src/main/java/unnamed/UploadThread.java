package unnamed;

import java.io.File;
import java.util.List;

final class UploadThread extends Thread {
    private final FileUploader listener;
    private final List files;
    private final UploadDropPanel controller;

    UploadThread(UploadDropPanel controller, FileUploader listener, List files) {
        this.controller = controller;
        this.listener = listener;
        this.files = files;
    }

    public final void run() {
        this.listener.setParentDirectory((File) this.files.get(0));
        final ProgressDialog monitor = this.controller.createMonitor();
        monitor.setFileCount(this.files.size());
        monitor.setDialogVisible(true);
        this.listener.setProgress(monitor);
        this.listener.setFiles(this.files);
    }
}
