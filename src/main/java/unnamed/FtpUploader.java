/*
 * Uploads a list of local files over FTP and reports the result to listeners, with an HTML
 * directory listing on success. setFiles drives the session: login chooses credentials from the
 * connect dialog, the URL's user info, the typed fields or an anonymous login, looping back to the
 * dialog when needed, and uploadFiles then sends STOR or APPE for each file. The progress dialog's
 * running flag is checked between files and before listing. configure must run before setFiles for
 * the resume, stylesheet and transfer-mode settings to apply.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Implementation of the ftp datamover.
 */
public class FtpUploader extends FileUploader {

	FtpClient client;
	boolean resumable = false;
	private String style;
	/**
	 * Passed to the client's setTransferMode; configure sets 1 for 'active' and 0 otherwise.
	 */
	private int ftpMode = 0;
	protected int filePermissions = 0, dirPermissions = 0;

	public final void setFiles(List files) {
		try {
			// A false result with no URL means the user dismissed the connect dialog, which
			// returns without firing events or calling cancel; with a URL it is reported as a
			// login failure through the catch below.
			if (!login()) {
				if (progress != null && progress.isVisible()) {
					progress.setDialogVisible(false);
				}
				if (parentComponent != null) {
					parentComponent.setCursor(null);
				}
				if (url != null) {
					throw new IOException("Login Failed");
				}
				return;
			}
			client.setFileType("I");
			if (!client.changeDirectoryToUrl()) {
				JOptionPane.showMessageDialog(parentComponent, client.getLastReply());
			}
			final OutputStream stream = client.getOutputStream();
			timer.start();

			try {
				final String fileString = settings.getSetting("perms.file");
				// Settings are parsed as decimal integers; any parse failure becomes a single
				// 'Incorrect value for chmod' error that aborts the session.
				if (fileString != null) {
					filePermissions = Integer.parseInt(fileString);
				}
				final String dirString = settings.getSetting("perms.dir");
				if (dirString != null) {
					dirPermissions = Integer.parseInt(dirString);
				}
			}
			catch (Exception e) {
				throw new IOException("Incorrect value for chmod");
			}
			uploadFiles(files.toArray(), stream);
			List list = null;
			// The listing is only fetched while the dialog is still running, so a stopped upload
			// leaves pageEvent.url untouched.
			if (progress.isRunning()) {
				list = client.listFiles("");
			}
			if (list != null) {
				final StringBuffer buffer = new StringBuffer();
				buffer.append("<html><head><title>File Upload Handler</title>");
				if (style != null) {
					buffer.append("<link rel='stylesheet' type='text/css' href='" + style + "'>");
				}
				buffer.append("</head><body>");
				buffer.append("<table border=1 width='99%'>");
				buffer.append("<tr><td colspan='2' class='th'>Directory listing</td></tr>");
				buffer.append("<tr><td class='th2'><nobr>File Name</nobr></td>");
				buffer.append("<td class='th2'><nobr>File size</nobr></td></tr>");
				final Iterator i = list.iterator();
				int j = 0;

				while (i.hasNext()) {
					final ListingEntry e = (ListingEntry) i.next();
					String row = "<tr class='t1'><td>";
					// Rows alternate classes: the first, third and later odd rows use t1, the even
					// rows t2.
					if (j++ % 2 != 0) {
						row = "<tr class='t2'><td>";
					}
					buffer.append(row + escapeHtml(e.getName()) + "</td>");
					buffer.append("<td>" + e.getFileInfo().size + "</td></tr>");
				}
				buffer.append("</table></html>");
				pageEvent.url = buffer.toString();
			}
			writeLine(stream, "quit");
			stream.close();
			client.getInputStream().close();
			// Set only after the whole session completes, so a later CancelAction call cancels
			// directly.
			running = true;
		}
		catch (Exception e) {
			pageEvent.url = null;
			pageEvent.status = -1;
			JOptionPane.showMessageDialog(parentComponent, e.getMessage());
		}

		// Status 0 with fireFinished marks a cancelled run; otherwise fireStarted goes out with 1,
		// or with -1 kept from a caught error.
		if (progress.isCancelRequested()) {
			pageEvent.status = 0;
			fireFinished(pageEvent);
		}
		else {
			// an error keeps its status -1
			if (pageEvent.status != -1) {
				pageEvent.status = 1;
			}
			fireStarted(pageEvent);
		}
		cancel();
	}

	/**
	 * Replaces the five HTML-special characters so names show as text, e.g. a<b&c becomes
	 * a&lt;b&amp;c; null stays null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		final StringBuffer out = new StringBuffer(text.length());
		for (int k = 0; k < text.length(); k++) {
			final char c = text.charAt(k);
			switch (c) {
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	public void uploadFiles(Object[] files, OutputStream stream) {
		final PrintWriter writer = new PrintWriter(stream);

		for (int i = 0; i < files.length && progress.isRunning(); i++) {
			try {
				final File file = (File) files[i];
				if (file.isDirectory()) {
					uploadFile(file, stream);
				}
				else {
					if (!UploadUtils.accept(file)) {
						continue;
					}
					final Connection connection = client.openDataConnection();
					if (connection != null) {
						final long remoteSize = client.getFileSize(file.getName());
						long offset = 0;
						// With resume on and a smaller remote copy, APPE continues from its size
						// (local 1000, remote 400 gives offset 400); an equal size is skipped but
						// counted as progress; anything else is sent with STOR.
						if (resumable && remoteSize < file.length()) {
							writer.write("APPE " + file.getName());
							offset = remoteSize;
						}
						else if (remoteSize == file.length()) {
							progress.updateProgress(remoteSize);
							continue;
						}
						else {
							writer.write("STOR " + file.getName());
						}
						writer.write("\r\n");
						writer.flush();
						// The command must be accepted before the data stream is opened, and the
						// 226 reply after closing it confirms the transfer.
						if (client.isReplyOk()) {
							final OutputStream out = connection.openOutput();
							uploadFile(file, out, offset);
							out.close();
							if (!client.expectReply("226")) {
								progress.setRunning(false);
								JOptionPane.showMessageDialog(parentComponent, client.getLastReply(), Messages
										.getMessage("err.noUpload"), JOptionPane.ERROR_MESSAGE);
								return;
							}
							else if (filePermissions != 0) {
								client.siteChmod(filePermissions, file.getName());
							}
							continue;
						}
					}
					// Reached when no data connection opened or the command was refused; the run
					// stops and the server's last reply is shown.
					progress.setRunning(false);
					JOptionPane.showMessageDialog(parentComponent, client.getLastReply(), Messages
							.getMessage("err.noUpload"), JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			catch (SocketException e) {
				// Socket and I/O errors are reported per file and the loop moves on to the next
				// file.
				reportInterrupted(e);
			}
			catch (IOException e) {
				showError(e);
			}
		}
	}

	private String askServerUrl() {
		// Accepts only on OK with at least one field filled; the URL is built from the host field
		// alone.
		if (JOptionPane.showConfirmDialog(parentComponent, authPanel, "Connect to:", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION
				&& (!usernameField.getText().equals("") || !passwordField.getText().equals("") || !hostField
						.getText().equals(""))) {
			credentialsEntered = true;
			return "ftp://" + hostField.getText();
		}
		return null;
	}

	private boolean login() throws IOException {

		while (true) {
			if (url == null) {
				showAuthPanel(true, null);
				url = askServerUrl();
				if (url == null) {
					return false;
				}
			}
			else {
				URL ftpUrl = new URL(url);
				client = new FtpClient();
				client.setUrl(ftpUrl);
				client.setTransferMode(ftpMode);
				client.connect();
				client.readFullReply();

				// Credentials typed in the connect dialog take priority over any in the URL.
				if (credentialsEntered) {//credentials were entered in the connect dialog
					return client.login(usernameField.getText(), passwordField.getText());
				}
				String userInfo = ftpUrl.getUserInfo();
				if (userInfo != null && userInfo.length() >= 2 ) {
					//if url contain username in it, use it.
					final String[] values = userInfo.split(":");
					boolean login = client.login(values[0], (values.length == 1 ? "" : values[1]));
					// If the raw user info fails and contains %40, the encoded '@', it is decoded
					// and the login retried with the decoded name and password.
					if (!login && userInfo.indexOf("%40") != -1) {
						final String user = URLDecoder.decode(userInfo, "UTF-8");
						final String[] split = user.split(":");
						login = client.login(split[0], (split.length == 1 ? "" : split[1]));
					}
					return login;
				}
				else if (!usernameField.getText().equals("") || !passwordField.getText().equals("")) {
					//if user wrote his username and/or password
					return client.login(usernameField.getText(), passwordField.getText());
				}
				else if (client.login("anonymous", "pass")) {
					break;
				}
				// When anonymous login is refused, the dialog reopens prefilled with host and
				// path, and the loop reconnects with the new URL.
				showAuthPanel(true, null);
				//if server refuse to allow user connect with anonymous login
				hostField.setText(ftpUrl.getHost() + ftpUrl.getPath());
				url = askServerUrl();
				if (url == null) {
					return false;
				}
			}
		}
		return true;
	}

	public final void configure(AppletParams params) {
		super.configure(params);
		resumable = params.isEnabled("resumable");
		style = params.getSetting("style");
		final String mode = params.getSetting("ftp_mode");
		//"active" selects mode 1, any other value selects mode 0
		if (mode != null) {
			ftpMode = mode.equals("active") ? 1 : 0;
		}
	}
}
