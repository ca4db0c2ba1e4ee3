/*
 * Tests HttpClient's request line and response parsing, and the byte count of a multipart upload.
 * The server side is OneShot, a local thread that accepts one connection, keeps every byte until
 * the client goes quiet for 500 ms, then writes a canned response. Each case closes its OneShot,
 * which waits for the thread before closing the listening socket.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpRequestTest {
    @TempDir
    File dir;

    /** Serves one connection: records all the bytes the client sends until it waits, then answers. */
    static final class OneShot extends Thread implements AutoCloseable {
        /**
         * Created in the field initializer, so the socket is already listening when the
         * constructor starts the thread.
         */
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final String response;
        volatile String received;

        OneShot(String response) throws Exception {
            this.response = response;
            start();
        }

        String url() {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/upload.php";
        }

        public void run() {
            try (Socket s = socket.accept()) {
                // The 500 ms read timeout is how the server decides the client has finished and is
                // waiting; bytes sent after such a pause are not recorded.
                s.setSoTimeout(500);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = s.getInputStream();
                byte[] buffer = new byte[8192];
                try {
                    for (int n; (n = in.read(buffer)) != -1;) {
                        bytes.write(buffer, 0, n);
                    }
                } catch (SocketTimeoutException e) {
                    // the client waits for the answer
                }
                // ISO-8859-1 maps each byte to one char, so string lengths equal byte counts,
                // which the Content-Length check relies on.
                received = bytes.toString(StandardCharsets.ISO_8859_1);
                s.getOutputStream().write(response.getBytes(StandardCharsets.ISO_8859_1));
            } catch (Exception e) {
                // On failure the exception text takes the place of the received bytes, so the
                // assertions show it.
                received = e.toString();
            }
        }

        public void close() throws Exception {
            join(10000);
            socket.close();
        }
    }

    @Test
    void responsesWithLengthChunksContinueNoContentAndEmptyBody() throws Exception {
        // Cases: a fixed length; chunks of 5 and 6 bytes joined; a 100 Continue skipped for the
        // 201 after it; 204 with an empty body; a zero Content-Length reported as a message; a
        // lowercase chunked header whose bytes decode as UTF-8; and a body with no length read to
        // the end, its CRLFs becoming \n.
        String[][] cases = {
            {"HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello", "200", "hello"},
            {"HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n", "200",
                "hello world"},
            {"HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 201 Created\r\nContent-Length: 4\r\n\r\ndone", "201", "done"},
            {"HTTP/1.1 204 No Content\r\n\r\n", "204", ""},
            {"HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n", "200", "The document contained no data"},
            {"HTTP/1.1 200 OK\r\ntransfer-encoding: chunked\r\n\r\n6\r\nh\u00c3\u00a9llo\r\n3\r\n \u00c3\u00a9\r\n0\r\n\r\n",
                "200", "h\u00e9llo \u00e9"},
            {"HTTP/1.1 200 OK\r\nServer: BaseHTTP/0.6\r\n\r\nfirst\r\nsecond", "200", "first\nsecond"},
        };
        for (String[] c : cases) {
            try (OneShot server = new OneShot(c[0])) {
                HttpClient client = new HttpClient(server.url());
                client.connect();
                client.sendRequestHeaders();
                client.finishRequest();
                client.readHeaders();
                Object body = client.readBody();
                assertEquals(c[1], client.getStatusCode(), c[0]);
                assertEquals(c[2], body, c[0]);
                // The request line carries only the path, and the Host header carries the bare
                // host without the port.
                assertTrue(server.received.startsWith("POST /upload.php HTTP/1.1\r\nHost: 127.0.0.1\r\n"));
            }
        }
    }

    @Test
    void multipartContentLengthCountsEveryByteSent() throws Exception {
        File a = TestHost.file(dir, "a.txt", 10);
        File b = TestHost.file(dir, "b.txt", 9000);
        Hashtable<String, String> fields = new Hashtable<>();
        fields.put("title", "Holiday");
        fields.put("album", "2026");
        // Runs once with no form fields and once with two, so the length must be right whether or
        // not field parts are sent.
        for (Hashtable<String, String> table : List.of(new Hashtable<String, String>(), fields)) {
            try (OneShot server = new OneShot("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok")) {
                AppletParams settings = new AppletParams();
                settings.properties = new Properties();
                settings.setSetting("url", server.url());
                settings.setSetting("textFields", table);
                t uploader = new t();
                uploader.configure(settings);
                uploader.setParentDirectory(a);
                ProgressDialog monitor = new DetailedProgressPanel();
                monitor.updateBytes(a.length() + b.length());
                uploader.setProgress(monitor);
                uploader.setFiles(List.of(a, b));

                // received is read right after setFiles returns; the server stores it before
                // answering, so this relies on setFiles waiting for the reply.
                String sent = server.received;
                int head = sent.indexOf("\r\n\r\n") + 4;
                String declared = sent.split("Content-Length: ")[1].split("\r\n")[0];
                // The declared Content-Length must equal the number of chars after the blank line
                // that ends the headers.
                assertEquals(sent.length() - head, Integer.parseInt(declared), "fields " + table);
                String body = sent.substring(head);
                String boundary = "--" + uploader.boundary;
                assertTrue(body.startsWith(boundary + "\r\nContent-Disposition: form-data; name=\"userfile_parent\""));
                // Counts parts by splitting on boundary plus CRLF: one userfile_parent part, one
                // per field and one per file, so 5 with the two fields; the closing boundary ends
                // in -- and is not counted.
                assertEquals(1 + table.size() + 2, body.split(boundary + "\r\n", -1).length - 1);
                assertTrue(body.endsWith("\r\n" + boundary + "--\r\n\r\n"));
                for (String key : table.keySet()) {
                    assertTrue(body.contains(boundary + "\r\nContent-Disposition: form-data; name=\"" + key
                        + "\"\r\n\r\n" + table.get(key) + "\r\n"));
                }
            }
        }
    }
}
