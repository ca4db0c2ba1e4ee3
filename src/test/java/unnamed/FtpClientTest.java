/*
 * Tests FtpClient against a scripted control connection. A local ServerSocket accepts the client,
 * the test writes replies ahead of time, and then it reads back the commands the client sent. The
 * checks cover multi-line replies, login, directory change, SIZE, a passive listing and the PORT
 * argument of active mode.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FtpClientTest {
    ServerSocket control;
    FtpClient client = new FtpClient();
    Socket server;
    BufferedReader commands;

    @BeforeEach
    void connect() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 is enough because connect completes against
        // the listening socket before accept is called.
        control = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        client.setUrl(new URL("ftp://127.0.0.1:" + control.getLocalPort() + "/pub"));
        client.connect();
        server = control.accept();
        commands = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.US_ASCII));
    }

    @AfterEach
    void close() throws Exception {
        server.close();
        control.close();
    }

    /** The server's next replies, written before the client asks. */
    void replies(String text) throws Exception {
        OutputStream out = server.getOutputStream();
        // Replies get CRLF line ends; writing them before the client acts works because they wait
        // in the socket until the client reads.
        out.write(text.replace("\n", "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    @Test
    void repliesOfSeveralLinesGreetingLoginDirectoryAndSize() throws Exception {
        replies("220-Welcome\n220-to the test\n220 ready\n");
        client.readFullReply();
        replies("331 password please\n230-Rules:\n230-be nice\n230 logged in\n215 UNIX Type: L8\n");
        assertTrue(client.login("joe", "pw"));
        assertEquals("user joe", commands.readLine());
        assertEquals("PASS pw", commands.readLine());
        assertEquals("SYST", commands.readLine());

        replies("550 no such directory\n250-changed\n 250 more\n250 ok\n");
        assertTrue(client.changeDirectoryToUrl());
        assertEquals("CWD /pub", commands.readLine());
        assertEquals("CWD pub", commands.readLine());

        replies("213 1048576\n550 not found\n");
        assertEquals(1048576, client.getFileSize("big.bin"));
        // A 213 reply yields the number after the code, and the 550 for the missing file yields
        // -1.
        assertEquals(-1, client.getFileSize("none.bin"));
        assertEquals("SIZE big.bin", commands.readLine());

        replies("331 password please\n530 wrong\n");
        assertTrue(!client.login("joe", "bad"));

        // With the server's output shut down the client reads end of stream, so login fails and
        // the last reply is empty.
        server.shutdownOutput();
        assertTrue(!client.login("joe", "pw"));
        assertEquals("", client.getLastReply());
    }

    @Test
    void passiveListingWithout226AndActivePortArgument() throws Exception {
        try (ServerSocket data = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            int port = data.getLocalPort();
            replies("227 Entering Passive Mode (127,0,0,2," + (port >> 8) + "," + (port & 255) + ")\n"
                + "150 here it comes\n451 aborted\n");
            Thread sender = new Thread(() -> {
                try (Socket s = data.accept()) {
                    s.getOutputStream().write("-rw-r--r-- 1 o g 5 Dec 18 00:20 a.txt\r\n".getBytes());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            sender.start();
            ListingEntry.setOsName("215 UNIX");
            // The transfer ends with 451 instead of 226, and listFiles returns null for it even
            // though a line was sent.
            assertNull(client.listFiles(""));
            sender.join();
            assertEquals("pasv", commands.readLine());
            assertEquals("LIST", commands.readLine());
        }

        client.setTransferMode(1);
        replies("200 PORT ok\n");
        Connection active = client.openDataConnection();
        // The argument is h1,h2,h3,h4,p1,p2; substring(5) drops "PORT ", and the port is p1 * 256
        // + p2, so 195,80 means 50000.
        String[] port = commands.readLine().substring(5).split(",");
        assertEquals("127,0,0,1", String.join(",", port[0], port[1], port[2], port[3]));
        try (Socket s = new Socket("127.0.0.1", Integer.parseInt(port[4]) * 256 + Integer.parseInt(port[5]))) {
            s.getOutputStream().write('x');
            assertEquals('x', active.openInput().read());
        }
    }
}
