package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

/**
 * HTTP/1.1 client over a raw socket. Call order: connect, sendRequestHeaders, finishRequest, then
 * readHeaders/readBody.
 */
public class HttpClient
{
	/**
	 * Transfer Encoding header string
	 */
	private String transferEncoding = "";
	/**
	 * CRLF Byte array
	 */
	private static byte[] crlf = {"\r".getBytes()[0], "\n".getBytes()[0]};
	/**
	 * Content length
	 */
	private int contentLength = 0;
	/**
	 * BufferReader object
	 */
	private BufferedReader reader = null;
	/**
	 * true, if reading the body
	 */
	private boolean readingBody = false;
	/**
	 * The number of bytes read
	 */
	private int bytesRead = 0;
	/**
	 * The request method
	 */
	private String method = "POST";

	/**
	 * Whether to close the connection after sending the
	 * request
	 */
	private boolean closeConnection = true;
	/**
	 * The URL
	 */
	protected URL url;    
	/**
	 *The output stream
	 */
	protected OutputStream out;
	/**
	 * InputStream
	 */
	protected InputStream inputStream;
	/**
	 * The socket
	 */
	protected Socket socket;
	/**
	 * auth-token
	 */
	private String authToken;
	/**
	 * Extra headers
	 */
	private static String extraHeader;
	/**
	 * The Response headers
	 */
	private String responseHeaders = null;
	/**
	 * The status code
	 */
	private String statusCode;
	/**
	 * ProxyHost
	 */
	protected static String proxyHost = null;
	/**
	 * Proxy Port
	 */
	protected static int proxyPort;    

	public HttpClient(String url)
	{
		try
		{
			this.url = new URL(url);
		}
		catch (MalformedURLException e)
		{
			// rethrown unchecked, the constructor declares no exceptions
			throw sneakyThrow(e);
		}
	}

	public HttpClient(URL url)
	{
		this.url = url;
	}

	/**
	 * Opens a connection to the http server.
	 * 
	 * @throws IOException
	 */
	public void connect() throws IOException
	{
		socket = new Socket();

		InetSocketAddress address = null;
		// Through a proxy the socket goes to the proxy, and the request line carries the full URL.
		if (proxyHost != null)
		{
			address = new InetSocketAddress(proxyHost, proxyPort);
		}
		else
		{
			// A URL with no port (getPort() is -1) falls back to port 80.
			address = new InetSocketAddress(url.getHost(),
			url.getPort() < 0 ? 80 : url.getPort());
		}
		if (!socket.isConnected())
		{
			socket.connect(address);
			inputStream = socket.getInputStream();
			out = socket.getOutputStream();
		}    
	}

	/**
	 * Writes a line of text + CRLF  to the http server
	 * @param data The line to be written
	 * @throws IOException
	 */

	public final void writeLine(String data) throws IOException
	{
		out.write(data.getBytes());
		out.write(crlf);
	}

	/**
	 * Writes the request headers to the http server
	 * @throws IOException
	 */
	public final void sendRequestHeaders() throws IOException
	{
		String hdr = method + " ";
		if (proxyHost != null)
		{
			// A direct request sends the path plus query, e.g. "POST /u.php?a=1 HTTP/1.1".
			hdr += url;
		}
		else
		{
			hdr += url.getPath();
			
			if (url.getQuery() != null)
				hdr += "?" + url.getQuery();
		}
		hdr += " HTTP/1.1";
		writeLine(hdr);
		writeLine("Host: " + url.getHost());
		if (authToken != null)
		{
			writeLine("Authorization: Basic " + authToken);
		}
		if (extraHeader != null)
		{
			// extraHeader is static, shared by every instance, and written as one raw header line.
			writeLine(extraHeader);
		}
		if (closeConnection)
		{
			writeLine("Connection: close");
		}    
		// Clears the cached headers so readHeaders parses the new response.
		responseHeaders = null;
	}

	/**
	 * Completes the request & sends the CRLF
	 * @throws IOException
	 */
	public final void finishRequest() throws IOException
	{
		// The empty line ends the header block.
		out.write(crlf);
		
		// 240000 ms, i.e. a 4 minute read timeout on the response.
		socket.setSoTimeout(240000);

		// Headers are parsed here only if bytes are already waiting; otherwise readBody reads them
		// later.
		if (inputStream.available() != 0)
		{
			readHeaders();
		}
	}

	/**
	 * Reads the response headers from the server
	 * @return The response headers or null in case of an error
	 */
	public final String readHeaders()
	{
		// The result is cached: repeat calls return the same string until responseHeaders is reset
		// to null.
		if (responseHeaders == null)
		{
			responseHeaders = "";

			contentLength = 0;
			transferEncoding = "";
			try
			{
				// The body must be read through this same reader, since it may already have
				// buffered body bytes; so must the final response after a 100 Continue.
				if (!"100".equals(statusCode))
					reader = new BufferedReader(new InputStreamReader(
					inputStream, "UTF-8"));

				String line;
				while ((line = reader.readLine()) != null)
				{
					line = line.trim();
					responseHeaders += line + "\n";
					// Header names are matched in any case, as HTTP allows.
					if (line.toLowerCase().startsWith("transfer-encoding"))
					{
						String[] arr = line.split(":");
						transferEncoding = arr[1].trim();
						// Any transfer encoding other than chunked returns null, with the headers
						// only partly read.
						if (transferEncoding.endsWith("chunked") == false)
						{
							return null;
						}
					}
					else if (line.startsWith("Content-Type"))
					{
						String[] arr = line.split(":");
						@SuppressWarnings("unused")
						String contentType = arr[1].trim();
					}
					else if (line.toLowerCase().startsWith("content-length"))
					{                        
						String[] arr = line.split(":");
						try 
						{
							// A malformed Content-Length leaves it at 0.
							contentLength = Integer.parseInt(arr[1].trim());
						} 
						catch(NumberFormatException ne) 
						{
						}                          
					}

					// A line starting with "HTTP" is the status line, with the second token as the
					// code: "HTTP/1.1 200 OK" gives "200".
					if (line.startsWith("HTTP"))
					{
						String[] status = line.split(" ");
						statusCode = status[1];

					}

					// A blank line after trim ends the headers.
					if (line.length() == 0)
					{
						break; // body follows
					}
				}

			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				return null;
			}
			bytesRead = 0;
		}
		return responseHeaders;
	}

	/**
	 * Reads the response body from the server
	 * @return The response body
	 */
	public final Object readBody()
	{
		StringBuffer response = new StringBuffer();
		
		if (statusCode == null)
			statusCode = "";
		
		// 204 has no body, so nothing is read.
		if (statusCode.equals("204"))
			return "";
		
		if (responseHeaders != null)
		{
			// For 100 Continue, the interim headers are dropped and the final response's headers
			// are parsed.
			if (statusCode.equals("100"))
			{
				responseHeaders = null;
				readHeaders();
			}
		}
		else
		{
			responseHeaders = null;
			readHeaders();
		}

		char[] buf = new char[1024];
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				// Counts characters without line terminators, so the Content-Length stop only
				// fires on an exact match. Otherwise reading runs to end of stream.
				bytesRead += line.length();

				if (transferEncoding.equals("chunked") && !line.equals(""))
				{
					int len = 0;
					line = line.trim();
					// The chunk size is hex ("1a" is 26); a zero-size chunk ends the body.
					int chunk_len = Integer.parseInt(line, 16);
					if (chunk_len == 0)
						break;

					int i = -1;

					// A char takes up to 3 bytes, so a read of a third of the bytes left (at least
					// one char) cannot pass the end of the chunk.
					while (len < chunk_len
					&& ((i = reader.read(buf, 0, Math.min(1024, Math.max(1, (chunk_len
					- len) / 3)))) != -1))
					{
						String s = new String(buf, 0, i);
						// Counts the bytes in UTF-8, the body's encoding, because the chunk size is
						// given in bytes.
						len += s.getBytes("UTF-8").length;
						response.append(s);
					}
				}
				else
				{
					// readLine drops the line breaks, so a body that is not chunked gets "\n"
					// back between its lines.
					if (response.length() != 0 && !transferEncoding.equals("chunked"))
						response.append('\n');
					response.append(line);
					if (bytesRead == contentLength && bytesRead != 0)
					{
						break;
					}
				}
			}
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// An empty body yields a placeholder text, never "".
		if (response.length() != 0)
			return response.toString();
		else
			return "The document contained no data";
	}


	/**
	 * Returns the output stream of the http connection
	 * @return Getter for private variable out
	 */
	public final OutputStream getOutputStream()
	{
		return out;
	}

	/**
	 * Sets the auth token
	 * * @param authToken Setter fot private variable authToken
	 */
	public final void setAuthToken(String authToken)
	{
		this.authToken = authToken;
	}


	/**
	 * @param host Setter fot private variable proxyHost
	 */
	public static void setProxyHost(String host)
	{
		proxyHost = host;
	}

	/**
	 * @param port Setter fot private variable proxyPort
	 */
	public static void setProxyPort(int port)
	{
		proxyPort = port;
	}

	/**
	 * @return Getter for private variable method
	 */
	public final String getMethod()
	{
		return method;
	}

	/**
	 * @param method Setter fot private variable method
	 */
	public final void setMethod(String method)
	{
		this.method = method;
	}

	/**
	 * @return Getter fot private variable url
	 */
	public final URL getUrl()
	{
		return url;
	}

	/**
	 * @param hdr Setter fot private variable extraHeader
	 */
	public static void setExtraHeader(String hdr)
	{
		extraHeader = hdr;
	}

	/**
	 * @return Getter for private variable statusCode
	 */
	public final String getStatusCode()
	{
		return statusCode;
	}

	/**
	 * Throws the given exception without it being declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
