package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Base64;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * This class handles the actual file uploading.
 */

public class FileUploader {

	protected JTextField usernameField = new JTextField();
	protected JTextField hostField = new JTextField();
	protected JPasswordField passwordField = new JPasswordField();
	protected JPanel authPanel = null;
	boolean credentialsEntered=false;
	long fileBytes=0;
	protected StringBuffer requestBody = new StringBuffer();
	protected String authToken; // the chap setting, sent as Authorization: Basic
	/**
	 * CR LF, the line ending for HTTP headers and multipart parts.
	 */
	protected static final byte[] crlf = {13, 10};
	protected ProgressDialog progress;
	protected boolean running = false;
	private Vector listeners = new Vector();
	protected JComponent parentComponent = null;
	// Current total bytes written to the current output stream
	protected long bytesWritten = 0;

	protected String url = "";
	protected FileNameMap mimeMap;
	protected AppletParams settings;
	/**
	 * Fires every 1000 ms until cancel stops it.
	 */
	protected Timer timer = new Timer(1000, new CancelAction(this));
	/* Sending absolute paths to the server might be a security problem.
	 * If true the full absolute path of the files and directories will be sent */
	private boolean fullPath = true;
	/** if true all backslashes in file or directory paths will be replaced with forward slashes */
	private boolean translatePath = false;
	/** if true the URL of files posted to hosts will be URL Encoded */
	protected boolean encodePath;
	/** contains an extra header line to send with each request */
	protected String extraHeader;
	private String rootPath;
	/** The path of the current parent directory */
	protected String parentPath;
	/**
	 * Multipart separator: each part opens with "--" plus this value, so it must not appear inside
	 * uploaded content.
	 */
	protected String boundary = "---------------------------236946332215246208634955RD39";
	protected Messages messages = new Messages();
	protected Object responseBody;
	PageEvent pageEvent = new PageEvent(this);

	public FileUploader() {
		// Platform table that maps file names to MIME types.
		mimeMap = URLConnection.getFileNameMap();
	}

	/**
	 * Copy-on-write: the vector is cloned, changed and swapped in, so a fire loop already walking
	 * the old vector is unaffected. A listener already present is ignored.
	 */
	public final void addListener(UploadListener listener) {
		Vector v = (listeners == null) ? new Vector(2) : (Vector) listeners.clone();
		if (!v.contains(listener)) {
			v.addElement(listener);
			listeners = v;
		}
	}

	/**
	 * Requires progress to be set.
	 */
	public void cancel() {
		timer.stop();
		progress.setDialogVisible(false);
		running = false;
	}

	/**
	 * Listeners are called in the order they were added, on the caller's thread.
	 */
	public final void fireStarted(PageEvent h) {
		if (listeners != null) {
			int size = listeners.size();
			for (int i = 0; i < size; i++) {
				 ( (UploadListener) listeners.elementAt(i)).onUploadStart(h);
			}
		}
	}

	protected final void fireFinished(PageEvent h) {
		if (listeners != null) {
			int size = listeners.size();
			for (int i = 0; i < size; i++) {
				( (UploadListener) listeners.elementAt(i)).onUploadEnd(h);
			}
		}
	}

	public final void setParentComponent(JComponent component) {
		parentComponent = component;
	}

	/**
	 * Counts the encoded line plus 2 for CR LF, so "abc" adds 5 to bytesWritten. Bytes use the
	 * platform default charset.
	 */
	protected final void writeLine(OutputStream os, String line) throws IOException {
		os.write(line.getBytes());
		os.write(crlf);
		bytesWritten += line.getBytes().length + 2;
	}

	protected void setUrl(String url) {
		this.url = url;
	}

	public void setFiles(List fileList) {
	}

	/**
	 * This method writes the contents of a file to an output stream
	 * @param source input File to upload
	 * @param os stream the file contents are written to
	 */
	protected void uploadFile(File source, OutputStream os) throws IOException {
		uploadFile(source, os, 0);
	}

	/**
	 * Writes the file's contents past its first offset bytes; an offset below 1 skips nothing.
	 */
	protected void uploadFile(File source, OutputStream os, long offset) throws IOException {
		// Directories have no content of their own, so they are rejected before the progress
		// dialog is touched.
		if (source.isDirectory()) {
			throw new IOException(Messages.getMessage("err.noDir"));
		}
		progress.setCurrentFile(source, "");
		FileInputStream fis = new FileInputStream(source);
		try {
			if (offset > 0) {
				fis.skip(offset);
			}
			copyStream(fis, os);
		} finally {
			fis.close();
		}
	}


	/**
	 * Copies in 8192-byte chunks and adds each chunk to both bytesWritten and fileBytes. The input
	 * stream is left open.
	 */
	protected final void copyStream(InputStream inputStream, OutputStream outputStream)
			throws IOException {
		byte[] buf = new byte[8192];
		int len;
		while (true) {
			len = inputStream.read(buf, 0, buf.length);
			// Checked after each read, so on cancel the chunk just read is dropped and the
			// parent's cursor is reset.
			if (!progress.isRunning()) {
				if (this.parentComponent != null) {
					parentComponent.setCursor(null);
				}
				break;
			}
			// The loop ends at end of stream (-1); a shorter read before it goes on reading.
			if (len == -1) {
				break;
			}
			outputStream.write(buf, 0, len);
			bytesWritten += len;
			fileBytes+=len;
		}
	}

	/**
	 * Each report stops progress first, then blocks on a modal error dialog until it is dismissed.
	 */
	public final void showError(Exception ex) {
		progress.setRunning(false);
		ex.printStackTrace();
		JOptionPane.showMessageDialog(this.parentComponent, ex.toString(), Messages.getMessage("err.generic1"),
																	JOptionPane.ERROR_MESSAGE);
	}


	public final void reportError(String message) {
		progress.setRunning(false);
		JOptionPane.showMessageDialog(this.parentComponent, message, Messages.getMessage("err.generic1"),
																																		JOptionPane.ERROR_MESSAGE);

	}

	public final void reportInterrupted(Exception ex) {
		progress.setRunning(false);
		ex.printStackTrace();
		JOptionPane.showMessageDialog(this.parentComponent, ex.toString(), "File Upload Interrupted",
																																		JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The new dialog takes over the total byte count of the one it replaces; on the first call
	 * nothing is carried over.
	 */
	public final void setProgress(ProgressDialog progress) {
		if (this.progress != null) {
			progress.updateBytes(this.progress.getTotalBytes());
		}
		this.progress = progress;
	}

	public final void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public final void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	/**
	 * Posts the parent of the given directory, or the directory itself when it has no parent, as
	 * the userfile_parent form field. Example: /home/u/docs gives the value /home/u.
	 */
	public final void setParentDirectory(File parentDirectory) {
		if (parentDirectory.getParent() != null) {
			parentPath = parentDirectory.getParentFile().getAbsolutePath();
		} else {
			parentPath = parentDirectory.getAbsolutePath();
		}
		if (this.translatePath) {
			parentPath = parentPath.replace('\\', '/');
		}

		// parent directory field
		requestBody.append("--" + boundary + new String(crlf));
		requestBody.append("Content-Disposition: form-data; name=\"userfile_parent\"");
		requestBody.append(new String(crlf));
		requestBody.append(new String(crlf));
		requestBody.append(parentPath);
		// The field is written first, so only parentPath gets the trailing slash: /home/u becomes
		// /home/u/.
		if (!parentPath.endsWith("/")) {
			parentPath = parentPath + "/";
		}
	}

	/**
	 * translate_path is read only when full_path is enabled; otherwise translatePath keeps its
	 * current value. A full_path set to another value sends file names only.
	 */
	public void configure(AppletParams settings) {
		this.settings = settings;

		setUrl(settings.getSetting("url"));
		if (settings.isEnabled("full_path")) {
			fullPath = true;
			if (fullPath)
				translatePath = settings.isEnabled("translate_path");
		} else if (settings.getSetting("full_path") != null) {
			fullPath = false;
		}

		encodePath = settings.isEnabled("encode_path");
		extraHeader = settings.getSetting("extra_header");

	}

	/**
	 * Returns the relative path of this file based on the directory structure
	 * the client sends. If fullPath is true then full absolute path omitting the
	 * rootPath if it is set.
	 */
	protected final String relativePath(File file) {
		// With fullPath, /home/u/docs/a.txt and rootPath /home/u give /docs/a.txt. The match runs
		// after backslash translation, so rootPath must use the same separators.
		String relPath = "";

		// send full path (omitting part of path)
		if (fullPath) {
			relPath = file.getAbsolutePath();
			if (this.translatePath) {
				relPath = relPath.replace('\\', '/');
			}
			// do we need to strip off part of the path?
			if ( (rootPath != null) && (relPath.indexOf(rootPath) != -1)) {
				relPath = relPath.substring(rootPath.length());
			}

		}
		// just the file name
		else {
			relPath = file.getName();
		}
		return relPath;
	}

	/**
	 * Probes the first HTTP proxy that the default ProxySelector returns for the upload URL. On a
	 * 407 reply it asks for credentials and stores a Proxy-Authorization header on HttpClient for
	 * later requests. Proxies without an address, such as direct connections, are skipped. Any
	 * exception is printed and swallowed, and the upload goes ahead without proxy credentials.
	 */
	protected final void handleProxy(HttpClient httpClient) {
		try {
			// get the host information
			URL url = httpClient.getUrl();
			URI uri = url.toURI();
			ProxySelector ps = ProxySelector.getDefault();
			List proxyList = ps.select(uri);
			// go through all the proxies and try to resolve the addresses
			Iterator iter = proxyList.iterator();
			while (iter.hasNext()) {
				Proxy proxy = (Proxy)iter.next();
				InetSocketAddress addr = null;
				if ( (addr = (InetSocketAddress)proxy.address()) != null) {
					String host = addr.getHostName();
					int port = addr.getPort();
					String type = proxy.type().toString().toLowerCase();
					if (type.equals("http")) {
						String method = httpClient.getMethod();
						HttpClient probe = new HttpClient(url.toString());
						probe.setMethod(method);
						// do a request without authentication
						HttpClient.setProxyHost(host);
						HttpClient.setProxyPort(port);
						probe.connect();
						probe.sendRequestHeaders();
						// A POST probe declares an empty body so the proxy does not wait for one.
						if (method.equals("POST")) {
							probe.writeLine("Content-length: " + 0);
						}
						probe.finishRequest();
						String headers = probe.readHeaders();
						// check if this request will need an Authorization
						if (headers != null) {
							// this is the response from the proxy
							if (probe.getStatusCode().equals("407")) {
								// parse headers
								String[] lines = headers.split("\n");
								for (int i = 0; i < lines.length; i++) {
									// Lines without ": " carry no value and are skipped.
									String[] tokens = lines[i].split(": ");
									// does this line have more than one token?
									if (tokens.length > 1) {
										String[] types = tokens[1].split(" ");
										if (lines[i].startsWith("Proxy-Authenticate")) {
											// is it Basic authentication ?
											if (types[0].toLowerCase().equals("basic")) {
												// A Basic challenge without realm= throws here, and
												// the outer catch ends the probe. The realm text
												// keeps any quotes it had.
												showAuthPanel(false, tokens[1].split("realm=")[1]);
												// Encode user/password for BASIC authentication
												Base64.Encoder encoder = Base64.getEncoder();

												// If the prompt is cancelled, the remaining header
												// lines are still scanned.
												if (JOptionPane.showConfirmDialog(this.parentComponent, this.authPanel,
														"Proxy Server Password Required", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {

													String usernameAndPassword = (this.usernameField.getText() + ":" +
															 new String(this.passwordField.getPassword()));
													String encodedPassword = "Basic " +
															encoder.encodeToString(usernameAndPassword.getBytes());
													// trim drops the line break the encoder appends,
													// which must not end up inside the header line.
													encodedPassword = encodedPassword.trim();
													// send back this information and see what happens now
													probe.setMethod(method);

													probe.connect();
													probe.sendRequestHeaders();
													if (method.equals("POST")) {
														probe.writeLine("Content-length: " + 0);
													}
													probe.writeLine("Proxy-Authorization: " + encodedPassword);
													probe.finishRequest();

													// Any readable body counts as success, and the
													// header is kept for all later requests.
													headers = (String) probe.readBody();
													if (headers != null) {
														HttpClient.setExtraHeader("Proxy-Authorization: " +
																										 encodedPassword);

													}
													// we are done
													return;

												}
											} else if (lines[i].startsWith("Proxy-Authenticate") &&
																		 types[0].toLowerCase().equals("digest")) {
												// parse the response headers passed on from the server
												DigestAuth digestAuth = new DigestAuth();
												// Challenge parameters are split on commas, then on
												// the first equals sign, and quotes are removed from
												// the values.
												String[] msgLines = tokens[1].trim().split(",");
												for (int j = 0; j < msgLines.length; j++) {
													String[] nameValue = msgLines[j].trim().split("=", 2);
													// have we got a valid line?
													if (nameValue.length > 1) {
														nameValue[1] = nameValue[1].replace("\"", "");
														// endsWith is used because the first parameter still
														// carries the scheme, as in "Digest realm".
														if (nameValue[0].endsWith("realm")) {
															digestAuth.realm = (nameValue[1]);
														}
														else if (nameValue[0].equals("nonce")) {
															digestAuth.nonce = (nameValue[1]);
														}
													}
												}
												// the user gives the account for the realm, as for Basic
												showAuthPanel(false, digestAuth.realm);
												if (JOptionPane.showConfirmDialog(this.parentComponent, this.authPanel,
														"Proxy Server Password Required", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
													return;
												}
												digestAuth.username = this.usernameField.getText();
												digestAuth.secret = new String(this.passwordField.getPassword());
												// compute ha-1
												digestAuth.computeHa1();
												// compute ha-2
												digestAuth.digest.update((method + ":" + url.getPath()).getBytes());
												digestAuth.ha2 = digestAuth.toHex();
												digestAuth.digest.reset();
												// Compute the final response hash
												digestAuth.digest.update((digestAuth.computeHa1()).getBytes());
												digestAuth.digest.update(":".getBytes());
												digestAuth.digest.update(digestAuth.nonce.getBytes());
												digestAuth.digest.update(":".getBytes());
												digestAuth.digest.update(digestAuth.nonceCount.getBytes());
												digestAuth.digest.update(":".getBytes());
												digestAuth.digest.update(digestAuth.cnonce.getBytes());
												digestAuth.digest.update(":".getBytes());
												digestAuth.digest.update("auth".getBytes());
												digestAuth.digest.update(":".getBytes());
												digestAuth.digest.update(digestAuth.ha2.getBytes());
												String response = digestAuth.toHex();
												digestAuth.response = response;
												// nc is sent unquoted; every other value is quoted.
												response = "Digest username=" + "\"" + digestAuth.username + "\"" +
														", realm=" + "\"" + digestAuth.realm + "\"" +
														", nonce=" + "\"" + digestAuth.nonce + "\"" +
														", uri=" + "\"" + url.getPath() + "\"" +
														", qop=" + "\"auth\"" +
														", nc=" + digestAuth.nonceCount +
														", cnonce=" + "\"" + digestAuth.cnonce + "\"" +
														", response=" + "\"" + response + "\"";
												// we now have a digest response - do a request with sending the response to the server
												HttpClient digestRequest = new HttpClient(httpClient.getUrl());
												digestRequest.setMethod(method);
												digestRequest.connect();
												digestRequest.sendRequestHeaders();
												digestRequest.writeLine("Proxy-Authorization: " + response);
												if (method.equals("POST")) {
													digestRequest.writeLine("Content-length: " + 0);
												}
												digestRequest.finishRequest();
												// did we manage to authenticate?
												digestRequest.readHeaders();
												if (!digestRequest.getStatusCode().equals("407")) {
													HttpClient.setExtraHeader("Proxy-Authorization: " + response);
												}
												// all is done return
												return;
											}

										}

									}
								}


							}

						}
						// only the first HTTP proxy is tried
						return;
					}
				}
			}

		} catch (Exception ex) {
			System.err.println("Proxy gave an error.");
			ex.printStackTrace();
		}
	}


	/**
	 * The panel is built on the first call only; later calls reuse it, so showHost and realm from
	 * that first call stay in place. Callers read usernameField and passwordField after the dialog
	 * closes.
	 */
	public final void showAuthPanel(boolean showHost, String realm) {
		if (authPanel == null) {
			authPanel = new JPanel();

			usernameField.setMinimumSize(new Dimension(120, 20));
			usernameField.setPreferredSize(new Dimension(120, 25));
			hostField.setMinimumSize(new Dimension(120, 20));
			hostField.setPreferredSize(new Dimension(120, 25));
			passwordField.setMinimumSize(new Dimension(120, 20));
			passwordField.setPreferredSize(new Dimension(120, 25));

			authPanel.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.EAST;
			c.gridx = 0;
			c.gridy = 0;
			if (showHost) {
				authPanel.add(new JLabel("Destination ftp://"), c);
				c.gridx++;
				authPanel.add(hostField, c);
				c.gridx = 0;
				c.gridy++;
			} else {
				// The realm label spans both columns above the username and password rows.
				c.gridwidth = 2;
				JLabel realmLabel = new JLabel(realm);
				authPanel.add(realmLabel, c);
				c.gridx = 0;
				c.gridy++;
			}
			// username field
			c.gridwidth = 1;
			authPanel.add(new JLabel("Username "), c);
			c.gridx++;
			authPanel.add(usernameField, c);
			// password field
			c.gridx=0;
			c.gridy++;
			authPanel.add(new JLabel("Password "), c);
			c.gridx++;
			authPanel.add(passwordField, c);
		}
	}

}
