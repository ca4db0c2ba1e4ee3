package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * t extends FileUploader to support multipart MIME uploads
 * for http uploads. This class uses the HttpClient class for managing communications
 * between the client and the server. It writes files using the multipart encoding
 * scheme as defined in RFC 1867.
 *
 */
public class t extends FileUploader {
    HttpClient connection;

    /**
     * A counter to keep track of how many files have been written.
     */
    int fileIndex = 0;
    protected List fileParts = new ArrayList();
    private int partIndex = 0;

    /**
     * StringBuffer for writing additional text/html encoded fields.
     */
    private StringBuffer textParts = new StringBuffer();

    /**
     * Builds the multipart header of each accepted file and stores it as a
     * byte array in fileParts; directories are walked recursively.
     *
     * @param files
     */
    protected final void writeFileParts(final Object[] files) {
        // Only headers are stored here. writeFiles streams the bodies later and must visit
        // accepted files in the same order, so partIndex matches.
        try {
            int x = 0;
            ByteArrayOutputStream part = new ByteArrayOutputStream();

            for (x = 0; x < files.length; x++) {
                File file = (File) files[x];

                // Recursion shares fileIndex and fileParts. For example, a.txt followed by a
                // directory holding b.txt gives userfile[0] and userfile[1].
                if (file.isDirectory()) {
                    this.writeFileParts(file.listFiles());
                } else if (UploadUtils.accept(file)) {
                    String relativePath = this.relativePath(file);
                    String headerValue = "name=\"userfile[" + this.fileIndex + "]\"; " +
                        "filename=\"" + (this.encodePath ? URLEncoder.encode(relativePath, "UTF-8") : relativePath) +
                        "\"";
                    String fileHeader = "--" + this.boundary;
                    part.write(fileHeader.getBytes());
                    part.write(crlf);
                    part.write("Content-Disposition: form-data; ".getBytes());
                    part.write(headerValue.getBytes());
                    part.write(crlf);
                    part.write("Content-Type: ".getBytes());
                    // Unknown extensions fall back to application/octet-stream.
                    fileHeader = this.mimeMap.getContentTypeFor(file.getName());

                    if (fileHeader != null) {
                        part.write(fileHeader.getBytes());
                    } else {
                        part.write("application/octet-stream".getBytes());
                    }

                    part.write(crlf);
                    part.write(("Content-Length: " + file.length()).getBytes());
                    part.write(crlf);
                    fileHeader = null;

                    // The stored header ends after Content-Length. writeFiles writes the blank
                    // line that separates it from the data.
                    this.fileParts.add(part.toByteArray());
                    part.reset();
                    this.fileIndex++;
                }
            }
        } catch (IOException exception) {
            //just ignore
        }
    }

    /**
     * Returns the length of the stored file headers plus the closing boundary
     */
    private int computeBodyLength() {
        int totalLength = 0;

        for (int x = 0; x < this.fileParts.size(); x++) {
            byte[] part = (byte[]) this.fileParts.get(x);
            totalLength += part.length + 4;
            // + 4 for extra crlf's
        }

        String footer = "--" + this.boundary + "--";
        // The closing boundary plus its line break. For example, boundary "abc" gives "--abc--", 7
        // + 2 = 9.
        totalLength += footer.getBytes().length + 2;

        return totalLength;
    }

    public void setFiles(List fileList) {
        // A total of zero bytes is reported as an error without connecting.
        if (this.progress.getTotalBytes() != 0) {
            this.timer.start();
            this.writeFileParts(fileList.toArray());

            try {
                if (this.url.startsWith("https")) {
                    connection = new SslSocketConnection(this.url);
                } else {
                    connection = new HttpClient(this.url);
                }

                this.handleProxy(this.connection);

                this.connection.setAuthToken(this.authToken);
                this.connection.connect();
                this.connection.sendRequestHeaders();
                // This boundary must match the one in every stored part.
                this.connection.writeLine("Content-Type: multipart/form-data; boundary=" + this.boundary);
                this.connection.writeLine("User-Agent: " + this.settings.getSetting("UA"));

                // Text fields must be built before Content-Length, because their length is part of
                // it.
                this.writeTextFields();

                // The text fields, when there are any, are written with a line break of their own.
                long contentLength = this.progress.getTotalBytes() + this.computeBodyLength() +
                    this.requestBody.length() + this.textParts.length() + 4 +
                    (this.textParts.length() != 0 ? crlf.length : 0);
                // The monitor's total becomes the full body length, so progress also covers
                // headers.
                this.progress.updateBytes(contentLength);
                this.connection.writeLine("Content-Length: " + Long.toString(contentLength));

                if (this.extraHeader != null) {
                    this.connection.writeLine(this.extraHeader);
                }

                this.connection.finishRequest();

                OutputStream output = this.connection.getOutputStream();
                this.writeLine(output, this.requestBody.toString());
                if (this.textParts != null && this.textParts.length() != 0) {
                    this.writeLine(output, this.textParts.toString());
                }

                this.writeFiles(fileList.toArray(), output);

                // A canceled upload skips the closing boundary and the response.
                if (!this.progress.isCancelRequested()) {
                    // finish writing request
                    this.writeLine(output, "--" + this.boundary + "--");
                    output.write(crlf);
                    output.flush();

                    // read the response headers
                    this.connection.readHeaders();
                    // read upload response data from server
                    this.running = true;
                    this.responseBody = this.connection.readBody();
                    this.pageEvent.url = (String) this.responseBody;
                }
            } catch (SocketException exception) {
                this.reportInterrupted(exception);
                this.pageEvent.status = -1;
            } catch (IOException exception) {
                this.pageEvent.url = null;
                this.pageEvent.status = -1;

                this.showError(exception);
            }

            // Status codes: -1 error, 0 canceled (reported as finished), 1 done (reported as
            // started); an error is reported as started and keeps its -1.
            if (this.progress.isCancelRequested()) {
                this.pageEvent.status = 0;
                this.fireFinished(this.pageEvent);
            } else {
                if (this.pageEvent.status != -1) {
                    this.pageEvent.status = 1;
                }
                this.fireStarted(this.pageEvent);
            }
        } else {
            this.pageEvent.status = -1;
            this.reportError(Messages.getMessage("err.zero"));
            this.fireStarted(this.pageEvent);
        }
    }

    /**
     * Writes all files selected for upload.
     *
     * @param files the files to write.
     * @param output   an <code>OutputStream</code> object used to write data.
     * @throws IOException if there is a problem while writing to the
     * <code>OutputStream</code>
     */
    public void writeFiles(final Object[] files, final OutputStream output) throws IOException {
        int x = 0;

        // Stops as soon as progress stops running. partIndex advances only for accepted files, in
        // the same order as writeFileParts.
        while (x < files.length && this.progress.isRunning()) {
            File file = (File) files[x];

            if (file.isDirectory()) {
                this.uploadFile(file, output);
                x = x + 1;
            } else if (UploadUtils.accept(file)) {
                output.write((byte[]) this.fileParts.get(this.partIndex));
                output.write(crlf);
                this.uploadFile(file, output);
                output.write(crlf);
                // Counts the header and the two line breaks around the file data.
                this.bytesWritten += ((byte[]) this.fileParts.get(this.partIndex++)).length + 4;

                x = x + 1;
            } else {
                x = x + 1;
            }
        }
    }

    private void writeTextFields() {
        // Form fields come from the "textFields" table in the params. Each becomes its own
        // form-data part.
        Hashtable table = (Hashtable) this.settings.properties.get("textFields");

        if (table != null) {
            // In queue mode ("yes" or "1"), an empty table is checked once more after 150 ms.
            if (table.isEmpty()) {
                String value = this.settings.getSetting("queue");
                if (value != null &&
                    ((value.equals("yes")) || (value.equals("1")))) {
                    // queued mode: wait briefly before checking the fields again
                    try {
                        Thread.sleep(150);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }

                if (table.isEmpty()) {
                    return;
                }
            }

            // Hashtable key order is unspecified, so field order in the request is not fixed.
            for (Enumeration e = table.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();

                // Each field has a boundary line, Content-Disposition, a blank line, then the
                // value. No line break follows the last value here.
                this.textParts.append("--" + this.boundary +
                    new String(crlf));
                this.textParts.append(
                    "Content-Disposition: form-data; name=\"" + key + "\"");
                this.textParts.append(new String(crlf));
                this.textParts.append(new String(crlf));
                this.textParts.append((String) table.get(key));

                if (e.hasMoreElements()) {
                    this.textParts.append(new String(crlf));
                }
            }
        }
    }
}
