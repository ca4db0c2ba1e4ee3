package unnamed;

import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Drop target for the HTML pane and listener for upload events. It turns dropped or pasted files
 * into an upload thread and shows the page the upload returns.
 */
public final class UploadDropPanel extends DropTarget implements UploadListener {
    private JScrollPane scrollPane = new JScrollPane();
    private String url;
    private String authToken;
    private int status = 0;
    private long totalSize = 0;

    /** the upload settings */
    private AppletParams settings;

    /** receives the hyperlink events of the html pane */
    private UploadApplet hyperlinkListener;
    protected String pageText;
    private JMenuItem pasteItem = new JMenuItem();
    private ActionListener pasteListener = new PasteAction(this);
    private Messages messages = new Messages();
    protected JEditorPane htmlPane = new PasteEditorPane(this);

    /** Creates the drop panel */
    public UploadDropPanel() {
        // Making this object the pane's drop target sends file drops to drop() and not to the
        // pane's own text handling.
        this.htmlPane.setDropTarget(this);
        this.htmlPane.setDragEnabled(true);
        this.htmlPane.setMargin(new Insets(0, 0, 0, 0));
        this.htmlPane.setEditable(false);
        this.htmlPane.setContentType("text/html");
        this.scrollPane.getViewport().add(this.htmlPane);
        this.scrollPane.setBorder(null);
        this.scrollPane.repaint();
        // Binds this DropTarget to the same pane that setDropTarget registered it on.
        this.setComponent(this.htmlPane);
        this.pasteItem.addActionListener(this.pasteListener);
        this.pasteItem.setText(Messages.getMessage("paste"));
    }

    public final void addToMenu(JPopupMenu contextMenu) {
        contextMenu.add(this.pasteItem);
    }

    public final void setDropHandler(DropHandler dropHandler) {
        this.addToMenu(dropHandler);
    }

    /**
     * Shows the current page text in the JEditorPane and re-enables the
     * upload control
     */
    protected final void refreshPage() {
        this.htmlPane.setVisible(false);
        this.htmlPane.setText(this.pageText);
        this.htmlPane.setVisible(true);
        // A null cursor makes the scroll pane inherit its parent's cursor.
        this.scrollPane.setCursor(null);

        // With an embedded monitor the viewport may hold another component, so the HTML pane is
        // put back before the page is shown.
        if (this.settings.isEnabled("embed_monitor") || this.settings.isEnabled("monitor.embed")) {
            this.scrollPane.getViewport().removeAll();
            this.scrollPane.getViewport().add(this.htmlPane);
            this.scrollPane.revalidate();
        }

        this.scrollPane.repaint();

        // The handler or its upload control may be absent. The control is re-enabled only when
        // both exist.
        if (this.hyperlinkListener != null && this.hyperlinkListener.getBrowseButton() != null) {
            this.hyperlinkListener.getBrowseButton().setEnabled(true);
        }
    }

    /**
     * Shows the page returned by the upload, or an error message when
     * there is none.
     *
     * @param pageEvent
     */
    @Override
    public final void onUploadStart(final PageEvent pageEvent) {
        // pageEvent.url holds the page text to show, not an address. Null means the upload
        // produced no reply.
        this.pageText = pageEvent.url;

        if (this.pageText == null) {
            this.pageText = "An error occurred while uploading, some files may have been transferred";
        } else {
            // The reply's content type is applied only when there is a reply. The error text is
            // shown under the pane's current type.
            this.htmlPane.setContentType(pageEvent.contentType);
        }

        // The page is updated on the event dispatch thread, since this listener may be called from
        // another thread.
        SwingUtilities.invokeLater(new TaskRunner(this));

        if (this.getSetting("jsnotify") != null && this.hyperlinkListener != null) {
        }
    }

    /**
     * Shows the page returned by a canceled upload, or the cancel message
     * when there is none.
     *
     * @param pageEvent
     */
    @Override
    public final void onUploadEnd(final PageEvent pageEvent) {
        this.pageText = pageEvent.url;

        // An empty reply falls back to the canceled_message setting, then to a fixed message.
        if (this.pageText == null || this.pageText.equals("")) {
            this.pageText = this.getSetting("canceled_message");

            if (this.pageText == null || this.pageText.equals("")) {
                this.pageText = "Upload canceled";
                // Plain text, so the fixed message is not parsed as HTML.
                this.htmlPane.setContentType("text/plain");
            }
        } else {
            this.htmlPane.setContentType(pageEvent.contentType);
        }

        this.getSetting("jsnotify");

        SwingUtilities.invokeLater(new PageLoader(this));
    }

    /**
     * Called when a user drops files onto the panel. Accepts the drop as a
     * copy and hands the dropped data on.
     *
     * @param dropEvent
     */
    @Override
    public final void drop(DropTargetDropEvent dropEvent) {
        // The drop must be accepted before its data is read.
        dropEvent.acceptDrop(DnDConstants.ACTION_COPY);
        this.handleTransfer(dropEvent.getTransferable());
        // tells the drag source that the drop is done
        dropEvent.dropComplete(true);
    }

    /**
     * Uploads the files of a dropped or pasted object, given either as a
     * file list or as text with one path per line
     *
     * @param transfer the  <code>Transferable</code> interface from the
     *                     dropped object.
     */
    public final void handleTransfer(Transferable transfer) {
        // Flavors are tried in the order the source lists them. A file-list flavor always ends the
        // loop. A text flavor ends it only if at least one file was found.
        DataFlavor[] flavors = transfer.getTransferDataFlavors();

        for (int i = 0; i < flavors.length; i++) {
            DataFlavor currentFlavor = flavors[i];

            if (DataFlavor.javaFileListFlavor.equals(currentFlavor)) {
                // The dropped data was a list of files
                try {
                    // javaFileListFlavor data is a java.util.List of File objects.
                    List fileList = (List) transfer.getTransferData(currentFlavor);
                    uploadFiles(fileList);
                } catch (IOException exception) {
                    exception.printStackTrace();
                } catch (UnsupportedFlavorException exception) {
                    exception.printStackTrace();
                }

                // Returns even when reading the list failed, so no later flavor is tried.
                return;
            } else if (DataFlavor.stringFlavor.equals(currentFlavor)) {
                try {
                    String dropString = (String) transfer.getTransferData(currentFlavor);
                    // Lines are split on "\n" only, and trim() is applied only to the "file:"
                    // forms.
                    String[] dropStrings = dropString.split("\n");
                    List dropList = new ArrayList(dropStrings.length);

                    for (int j = 0; j < dropStrings.length; j++) {
                        File droppedFile;
                        String fileName;

                        if (dropStrings[j].startsWith("file://")) {
                            fileName = (dropStrings[j].split("file://")[1]).trim();

                            droppedFile = new File(fileName);
                            dropList.add(droppedFile);
                        } else if (System.getProperty("os.name").indexOf("Windows") == -1) {
                            if (dropStrings[j].startsWith("file:")) {
                                // "file:/tmp/a.txt" yields "/tmp/a.txt".
                                fileName = (dropStrings[j].split("file:")[1]).trim();

                                droppedFile = new File(fileName);
                                dropList.add(droppedFile);
                            } else {
                                droppedFile = new File(dropStrings[j]);

                                if (droppedFile.exists()) {
                                    dropList.add(droppedFile);
                                }
                            }
                        }
                    }

                    // If no line named a file, the loop goes on to the next flavor.
                    if (!dropList.isEmpty()) {
                        uploadFiles(dropList);

                        return;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the HTML component of this panel
     */
    public final JComponent getHtmlPane() {
        return this.htmlPane;
    }

    /**
     * Returns the scroll pane holding the HTML component
     */
    public final JScrollPane getScrollPane() {
        return this.scrollPane;
    }

    /**
     * Receives array of files as a list and starts the upload
     */
    public final void uploadFiles(List fileList) {
        // totalSize is reset on every call. createMonitor also reads it for the monitor's byte
        // count.
        this.totalSize = 0;
        Iterator iterator = fileList.iterator();

        while (iterator.hasNext()) {
            File droppedFile = (File) iterator.next();

            // A single directory in the list stops the whole upload before the size check.
            if (droppedFile.isDirectory()) {
                this.showError(Messages.getMessage("err.noDir"));

                return;
            } else {
                this.totalSize += droppedFile.length();
            }
        }

        // the limit in bytes comes from the max_upload setting, 1 MiB when it is unset
        long maxSize = 1048576L;
        String maxUpload = this.getSetting("max_upload");
        if (maxUpload != null) {
            maxSize = Long.parseLong(maxUpload.trim());
        }

        // 1048576 bytes is 1 MiB, and a total of exactly that is still allowed. A maxSize of 0
        // would mean no limit.
        if (maxSize != 0 && this.totalSize > maxSize) {
            System.out.println("SIZE EXCEEDED");

            // Message lookup order: max_upload_message, size_exceed, size_exceeded, then fixed
            // text.
            String message = this.getSetting("max_upload_message");

            if (message == null) {
                message = this.getSetting("size_exceed");
            }

            if (message == null) {
                message = this.getSetting("size_exceeded");
            }

            if (message == null) {
                message = "Maximum upload size exceeded";
            }

            this.showError(message);

            return;
        }

        // The upload runs on its own thread, so the event dispatch thread is not blocked.
        UploadThread uploadThread = new UploadThread(this, this.createUploader(), fileList);
        uploadThread.start();
    }

    /**
     * Returns the ProgressDialog instance used to monitor uploads.
     *
     * @return a <code>ProgressDialog</code> instance.
     */
    protected final ProgressDialog createMonitor() {
        // The monitor is chosen from the legacy boolean flags or from monitor.type. The first
        // matching branch wins, and the detailed panel is the default.
        String monitorType = this.settings.getSetting("monitor.type");

        // A missing monitor.type is treated as empty, so the equals calls below cannot throw.
        if (monitorType == null) {
            monitorType = "";
        }

        ProgressDialog monitorDialog;

        // check both the old flags and the monitor.type setting
        if (this.settings.isEnabled("show_thumb") || monitorType.equals("thumbnails")) {
            monitorDialog = new ProgressPanel();
        } else if (this.settings.isEnabled("small_monitor") || monitorType.equals("compact")) {
            monitorDialog = new CompactProgressPanel();
        } else if (this.settings.isEnabled("simple_monitor") || monitorType.equals("simple")) {
            monitorDialog = new UploadProgressDialog();
        } else {
            monitorDialog = new DetailedProgressPanel();
        }

        // always keep the monitor visible if the user specifies this behavior
        monitorDialog.setFinished(this.settings.isEnabled("monitor_keep_visible") ||
            this.settings.isEnabled("monitor.keep_visible"));
        // Uses the total from the last uploadFiles call, so the monitor must be created after that
        // call.
        monitorDialog.updateBytes(this.totalSize);
        monitorDialog.setMode(2);
        monitorDialog.applet = this.settings.applet;

        return monitorDialog;
    }

    public final void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public final void setHyperlinkListener(UploadApplet hyperlinkListener) {
        this.hyperlinkListener = hyperlinkListener;
        this.htmlPane.addHyperlinkListener(hyperlinkListener);
    }

    public final void setSettings(AppletParams settings) {
        this.settings = settings;

        // A missing or empty url setting is replaced by the handler's default and written back to
        // the settings. setHyperlinkListener must be called first, because this branch uses the
        // handler.
        if ((this.url = settings.getSetting("url")) == null || this.url.equals("")) {
            this.url = this.hyperlinkListener.getUploadUrl();

            if (this.url != null) {
                settings.setSetting("url", this.url);
            }
        }
    }

    private String getSetting(String name) {
        return this.settings.getSetting(name);
    }

    /**
     * Creates an instance of the file uploader class: the FTP uploader for
     * ftp:// urls, else the HTTP multipart uploader.
     *
     * @return <code>FileUploader</code> class for performing upload
     */
    private FileUploader createUploader() {
        FileUploader uploader = null;
        // The url is reread from the settings each time, so changes made after setSettings take
        // effect.
        this.url = this.getSetting("url");

        try {
            if (this.url.startsWith("ftp://")) {
                uploader = (FileUploader) Class.forName("unnamed.FtpUploader").newInstance();
            } else {
                uploader = (FileUploader) Class.forName("unnamed.t").newInstance();
            }

            uploader.configure(this.settings);

            uploader.setParentComponent(this.scrollPane);
            uploader.setRootPath(null);
            uploader.setAuthToken(this.authToken);
            // This panel receives the uploader's start and end events.
            uploader.addListener(this);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return uploader;
    }

    /**
     * Displays an error message dialog
     *
     * @param errorMessage the error message
     */
    private void showError(String errorMessage) {
        // An error message that is an http URL is loaded as a page in the pane instead of being
        // shown in a dialog.
        if (!UploadUtils.isHttpUrl(errorMessage)) {
            JOptionPane.showMessageDialog(this.scrollPane, errorMessage, Messages.getMessage("err.noUpload"),
                JOptionPane.PLAIN_MESSAGE);
        } else {
            SwingUtilities.invokeLater(new ErrorPageTask(this, errorMessage));
        }

        this.scrollPane.setCursor(null);
    }
}
