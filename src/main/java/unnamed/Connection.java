/*
 * Supplies the data streams for an FTP transfer. When the client's transferMode is 1, each call
 * blocks until a peer connects to serverSocket and uses that new socket; otherwise it reuses the
 * connected socket.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public final class Connection
{
	ServerSocket serverSocket;
	Socket socket;
	private final FtpClient client;

	public Connection(FtpClient client)
	{
		this.client = client;
	}

	public final InputStream openInput() throws IOException
	{
		if (client.transferMode == 1)
			return serverSocket.accept().getInputStream();
		else 
			return socket.getInputStream();
	}

	public final OutputStream openOutput() throws IOException
	{
		if (client.transferMode == 1)
			return serverSocket.accept().getOutputStream();
		else 
			return socket.getOutputStream();
	}
}
