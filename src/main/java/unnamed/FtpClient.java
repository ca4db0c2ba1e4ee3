/*
 * Speaks the FTP control protocol over one socket: commands go out through a writer ending in
 * CRLF, and replies come back line by line through readLine and expectReply. Each reply's text is
 * left in lastReply for callers to inspect. The URL must be set and connect called before any
 * command; readFullReply then gathers the server greeting into responseText, which login hands on
 * with the SYST reply. openDataConnection opens a second connection in passive or active mode, and
 * listFiles reads a directory listing over it.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class FtpClient
{
	protected int transferMode = 0; // PASV mode
	private int timeout = 120000; 
	private static byte[] lineTerminator = { (byte) 0x0d, (byte) 0x0a };
	
	private URL url;
	
	private OutputStream outputStream;
	private Writer writer;
	private InputStream inputStream;
	
	private Socket socket;

	/**
	 * loginMessages collects the intermediate 230- lines after the password, responseText the
	 * greeting, and lastReply the latest reply text, which is null when a one-line read hit end of
	 * stream.
	 */
	private String loginMessages = "", responseText = "", lastReply;
	private PrintStream debugStream = null;
	
	public final void setUrl(URL url) {
		this.url = url;
	}
	
	/**
	 * Tries the path as given and, if refused, once more without its leading slash: "/pub/in"
	 * sends "CWD /pub/in", then "CWD pub/in". A null or empty path sends nothing and counts as
	 * success.
	 */
	public final boolean changeDirectoryToUrl() throws IOException {
		String path = url.getPath();
		if (path != null && !path.equals("")) {
			if (!changeDirectory(path)) {
				if (path.startsWith("/")) {
					return changeDirectory(path.substring(1));
				}
				return false;
			}
		}
		return true;
	}
	
	public final boolean siteChmod(int chmod, String file) throws IOException {
		sendCommand("SITE CHMOD " + chmod + " " + file);
		return expectReply("200");
	}
	
	public final boolean changeDirectory(String directory) throws IOException {
		sendCommand("CWD " + directory);
		return expectReply("250");
	}
	
	public final boolean login(String login, String password) throws IOException {
		sendCommand("user " + login);
		boolean success = expectReply("331") && sendPassword(password);
		if (success) {
			sendCommand("SYST");
			isReplyOk();
			ListingEntry.setOsName(lastReply);
			ListingEntry.setServerVersion(responseText);
		}
		return success;
	}
	
	public final void connect() throws IOException {
		socket = new Socket();
		int port = url.getPort() < 0 ? 21 : url.getPort();
		InetSocketAddress address = new InetSocketAddress(url.getHost(), port);
		socket.connect(address);
		socket.setSoTimeout(timeout);

		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
		writer = new OutputStreamWriter(outputStream);		
	}

	/**
	 * Each "220-" line is appended and reading goes on; the first other line is appended too and
	 * ends the loop unless it starts with a space.
	 */
	public final void readFullReply() {
		while (true) {
			if (expectReply("220-")) {
				responseText = responseText + lastReply;
				continue;
			}
			else {
				responseText = responseText + lastReply;
			}
			if (lastReply == null || !lastReply.startsWith(" ")) {
				break;				
			}
		}
	}
	
	/**
	 * The carriage return stays in the result; callers only test prefixes. Lines longer than 4096
	 * bytes are cut there. At end of stream it returns null, or the part of a line read before it.
	 */
	private String readLine() {
		byte buffer[] = new byte[4096];
		int index = 0;
		try {
			for (; index < buffer.length; index++) {
				int b = inputStream.read();
				if (b == -1) {
					return index == 0 ? null : new String(buffer, 0, index);
				}
				buffer[index] = (byte) b;
				// stop at the line feed, which is left out of the result
				if (buffer[index] == lineTerminator[1]) {
					break;
				}
			}
		}
		catch (IOException e) {
			throw sneakyThrow(e);
		}
		return new String(buffer, 0, index);
	}

	private void sendCommand(String command) throws IOException {
		writer.write(command);
		writer.write("\r\n");
		writer.flush();
	}
	
	public final InputStream getInputStream() {
		return inputStream;
	}
	
	public final OutputStream getOutputStream() {
		return outputStream;
	}
	
	public final boolean isReplyOk() {
		return !(expectReply("500") || lastReply.startsWith("55"));
	}
	
	/**
	 * A four-character code such as "230-" reads exactly one line. A three-digit code reads a
	 * whole reply, gathering lines into lastReply while they start with the code and a hyphen or
	 * with a space, and succeeds when the closing line starts with the code; with "250", the lines
	 * "250-Hi" and "250 OK" both land in lastReply and the result is true.
	 */
	public final boolean expectReply(String code) {
		if (code.length() == 4) {
			lastReply = readLine();
			return lastReply != null && lastReply.startsWith(code);
		}
		lastReply = "";
		String sline = code + "-";
		String line;
		do {
			line = readLine();
			if (line == null) {
				break;
			}
			lastReply += line;
		} while (line.startsWith(sline) || line.startsWith(" "));
		return line != null && line.startsWith(code);
	}
	
	private boolean sendPassword(String password) throws IOException {
		if (password == null) {
			password = "anonymous@localhost";
		}
		sendCommand("PASS" + " " + password);
		if (expectReply("230-")) {
			do {
				loginMessages += lastReply;
				if (expectReply("230")) {
					return true;
				}
				if (lastReply.startsWith("230")) {
					return true;
				}
			}
			while (lastReply.startsWith(" "));
			return false;
		}
		else {
			return lastReply != null && lastReply.startsWith("230");
		}
	}
	
	public final String getLastReply() {
		return lastReply;
	}
	
	public final Connection openDataConnection() throws IOException {
		Connection c = new Connection(this);
		// 1 selects active mode (PORT), anything else passive mode (PASV)
		if (transferMode == 1) {
			ServerSocket server = new ServerSocket(0);
			InetAddress address = socket.getLocalAddress();
			int port = server.getLocalPort();
			byte[] addressBytes = address.getAddress();
			byte[] portBytes = new byte[2];
			portBytes[0] = (byte) (port >> 8);
			portBytes[1] = (byte) port;
			// Address and port go out as six unsigned decimals: port 50000 splits into 195 and 80
			// (195 * 256 + 80), and 195 stored as the signed byte -61 is turned back into 195 by
			// toUnsigned.
			sendCommand("PORT " +
				toUnsigned(addressBytes[0]) + "," +
				toUnsigned(addressBytes[1]) + "," +
				toUnsigned(addressBytes[2]) + "," +
				toUnsigned(addressBytes[3]) + "," +
				toUnsigned(portBytes[0]) + "," +
				toUnsigned(portBytes[1]));
			c.serverSocket = expectReply("200") ? server : null;
		}
		else {
			sendCommand("pasv");
			if (expectReply("227")) {
				int start = lastReply.indexOf('(');
				int end = lastReply.indexOf(')');
				if (end == -1) {
					end = lastReply.length() - 1;
				}
				String ipPort = lastReply.substring(start + 1, end);
				String[] data = ipPort.split(",");
				// Only the fifth and sixth numbers are used, as high and low port bytes:
				// "(10,0,0,5,195,80)" gives port 50000.
				int dataPort = (Integer.parseInt(data[4]) << 8) + Integer.parseInt(data[5]);
				// the data connection goes to the host of the control connection
				c.socket = new Socket(socket.getInetAddress(), dataPort);
			}
			else {
				c.socket = null;
			}
		}
		return c;
	}
	
	private static short toUnsigned(byte b) {
		return b < 0 ? (short) (b + 256) : (short) b;
	}

	public final List listFiles(String mask) throws IOException {
		Connection c = openDataConnection();
		List list = new ArrayList();
		if (c != null) {
			if (mask != null && !mask.equals(""))
				sendCommand("LIST " + mask);
			else
				sendCommand("LIST");
			// Either 150 or 125 opens the transfer; lines ListingEntry cannot parse are dropped,
			// and the list is returned only if the server confirms with 226 after the data ends.
			if (expectReply("150") || lastReply.startsWith("125")) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(c.openInput()));
				String line;
				while ((line = reader.readLine()) != null) {
					FtpFile ftpFile = ListingEntry.parse(line);
					if (ftpFile != null) list.add(ftpFile);
				}
				reader.close();
				return expectReply("226") ? list : null;
			}
		}
		return null;
	}
	
	public final boolean setFileType(String type) throws IOException {
		sendCommand("TYPE " + type);

		try {
			return expectReply("200");
		}
		catch (Exception ex) {
			// readLine passes socket errors on unchecked
			if (ex instanceof IOException) {
				return false;
			}
			throw ex;
		}
	}
	
	public final void setTransferMode(int mode) {
		transferMode = mode;
	}
	
	public final long getFileSize(String file) throws IOException {
		sendCommand("SIZE " + file);
		try {
			if (expectReply("213")) {
				// Skips "213 " and trims the carriage return readLine keeps, so "213 1024\r" gives
				// 1024.
				return Long.parseLong(lastReply.substring(4).trim());
			}
			else {
				if (!lastReply.startsWith("55")) {
					return 0;
				}
			}
		}
		catch (NumberFormatException e) {
			throw new IOException("Could not determine file size");
		}
		return -1;
	}

	/**
	 * The cast to T is unchecked and erased, so the checked exception is thrown unchanged without
	 * being declared; the RuntimeException return type only lets callers write throw before the
	 * call.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
