/*
 * Runs one upload batch on its own thread. It sets the uploader's parent directory from the first
 * file, gets a progress monitor from the drop panel, sizes it to the file count and shows it. Only
 * then does it hand the monitor and the file list to the uploader.
 */
package unnamed;

import java.io.File;
import java.util.List;

final class UploadThread extends Thread {
    private final FileUploader uploader;
    private final List files;
    private final UploadDropPanel controller;

    UploadThread(UploadDropPanel controller, FileUploader uploader, List files) {
        this.controller = controller;
        this.uploader = uploader;
        this.files = files;
    }

    public final void run() {
        // files must not be empty; an empty list throws IndexOutOfBoundsException here.
        this.uploader.setParentDirectory((File) this.files.get(0));
        final ProgressDialog monitor = this.controller.createMonitor();
        monitor.setFileCount(this.files.size());
        monitor.setDialogVisible(true);
        this.uploader.setProgress(monitor);
        this.uploader.setFiles(this.files);
    }
}
