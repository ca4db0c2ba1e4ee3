package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * A subclass of <tt>HttpClient</tt> that creates a
 * secure socket for an HTTPS connection.
 */
public final class SslSocketConnection extends HttpClient {
	/** SSLContext used to acquire sockets */
	private SSLContext sslContext = null;

	/**
	 * Class constructor.
	 * <p>
	 * Checks to make sure an <tt>SSLContext</tt> class
	 * can be instantiated and initialized.
	 *
	 * @param url The URL for the connection
	 */
	public SslSocketConnection(String url) {
		super(url);
		try {
			sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, new TrustManager[]{new PromptingTrustManager(null)}, null);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.toString());
		}
	}

	public final void connect() {

		try {
			int port = (url.getPort() < 0) ? 443 : url.getPort();
			String host = url.getHost();
			if (proxyHost == null) {
				//create the socket that will be communicated over
				socket = sslContext.getSocketFactory().createSocket(host, port);
				// Start SSL handshaking.
				startHandshake((SSLSocket) socket);
				//get an input stream from the socket
				inputStream = socket.getInputStream();

				out = socket.getOutputStream();
			}
			else {
				Socket tunnel = new Socket(proxyHost, proxyPort);
				SSLSocketFactory factory = sslContext.getSocketFactory();

				inputStream = tunnel.getInputStream();
				out = tunnel.getOutputStream();

				String msg = "CONNECT " + host + ":" + port + " HTTP/1.1\r\n";

				out.write(msg.getBytes());
				out.write("\r\n".getBytes());

				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

				reader.readLine();

				socket = factory.createSocket(tunnel, host, port, true);
				// Start SSL handshaking.
				startHandshake((SSLSocket) socket);

				out = socket.getOutputStream();

				inputStream = socket.getInputStream();
			}
		}
		catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/** Starts the handshake, in which the certificate must also name the host of the URL. */
	private static void startHandshake(SSLSocket socket) throws IOException {
		SSLParameters params = socket.getSSLParameters();
		params.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(params);
		socket.startHandshake();
	}

	/** Passes any exception on unchanged, checked ones included. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
