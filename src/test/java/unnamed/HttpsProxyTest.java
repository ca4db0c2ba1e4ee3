/*
 * Tests the Lite applet's HTTPS and proxy handling against local servers. selfSigned makes
 * throwaway certificates with keytool. AuthProxy installs itself as the default ProxySelector and
 * either tunnels CONNECT or answers plain proxy requests itself after checking
 * Proxy-Authorization. One test covers refusing and accepting an untrusted certificate and
 * tunnelling; the others log in to the proxy as alice with Basic and Digest.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sylaza.dnd.DNDAppletLite;

class HttpsProxyTest {
    @TempDir
    File dir;

    @BeforeEach
    void closeLeftovers() throws Exception {
        TestHost.closeLeftovers();
    }

    /** A TLS context with a new self-signed certificate for the host given as a subjectAltName. */
    SSLContext selfSigned(String name, String san) throws Exception {
        File store = new File(dir, name + ".p12");
        // keytool from the running JDK writes a PKCS12 store with a new RSA key pair, self-signed
        // for the given name and subjectAltName and valid for 2 days; a non-zero exit fails the
        // test.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", name, "-keyalg", "RSA", "-dname", "CN=" + name, "-ext", "san=" + san, "-validity", "2",
            "-storetype", "PKCS12",
            "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are set, so the context serves the certificate, while null trust
        // managers and random source leave the defaults.
        tls.init(managers.getKeyManagers(), null, null);
        return tls;
    }

    @Test
    void httpsAsksAboutUntrustedCertificateAndRemembersYes() throws Exception {
        File a = TestHost.file(dir, "a.txt", 10);
        // refused by the user, then accepted by the user but made for another host
        for (String[] c : new String[][] {{"No", "ip:127.0.0.1"}, {"Yes", "dns:other.example"}}) {
            try (TestHost.Web refused = new TestHost.Web(selfSigned(c[0], c[1]))) {
                UploadJobsTest.noMonitor();
                DNDAppletLite lite = new TestHost("url", refused.url("/upload.php")).start(DNDAppletLite.class);
                UploadJobsTest.drop(lite.panel, a);
                TestHost.answer(TestHost.inDialog("Invalid Certificate", JOptionPane.class), c[0]);
                assertTrue(UploadJobsTest.dismiss(Messages.getMessage("err.generic1")).contains("SSLHandshakeException"));
                assertTrue(refused.requests.isEmpty());
            }
        }
        try (TestHost.Web accepted = new TestHost.Web(selfSigned("accepted", "ip:127.0.0.1"))) {
            DNDAppletLite lite = new TestHost("url", accepted.url("/upload.php")).start(DNDAppletLite.class);
            for (int upload = 1; upload <= 2; upload++) {
                UploadJobsTest.noMonitor();
                UploadJobsTest.drop(lite.panel, a);
                // Only the first upload asks; the second must reach the server with no dialog,
                // which shows the Yes was remembered for this certificate.
                if (upload == 1) {
                    JOptionPane prompt = TestHost.inDialog("Invalid Certificate", JOptionPane.class);
                    TestHost.answer(prompt, "Yes");
                }
                int count = upload;
                TestHost.await("upload " + upload, () -> accepted.requests.size() == count);
            }
            // This proxy accepts everything, so the third upload reaches the HTTPS server through
            // its CONNECT tunnel.
            try (AuthProxy tunnel = new AuthProxy(null, auth -> true)) {
                UploadJobsTest.noMonitor();
                UploadJobsTest.drop(lite.panel, a);
                TestHost.await("upload through the proxy's tunnel", () -> accepted.requests.size() == 3);
            }
            // The shown text must carry the length of the last body the server received.
            TestHost.awaitShown(lite.editor, "Received " + accepted.last().body.length() + " bytes");
        }
    }

    /**
     * The default proxy while open: an HTTP proxy on 127.0.0.1 that answers 407 with the challenge
     * until a request passes the check, and tunnels a CONNECT.
     */
    static final class AuthProxy implements AutoCloseable {
        final ServerSocket socket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        final ProxySelector defaultSelector = ProxySelector.getDefault();
        final List<String> passed = Collections.synchronizedList(new ArrayList<>());
        final Thread thread;

        AuthProxy(String challenge, Predicate<String> check) throws IOException {
            // Every URI maps to this proxy, so anything consulting the default selector sends even
            // loopback and HTTPS traffic through it.
            ProxySelector.setDefault(new ProxySelector() {
                public List<Proxy> select(URI uri) {
                    return List.of(new Proxy(Proxy.Type.HTTP, socket.getLocalSocketAddress()));
                }

                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
            thread = new Thread(() -> {
                while (!socket.isClosed()) {
                    try (Socket s = socket.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(),
                            StandardCharsets.ISO_8859_1));
                        String line = in.readLine();
                        String request = line;
                        String auth = null;
                        int length = 0;
                        while ((line = in.readLine()) != null && !line.isEmpty()) {
                            if (line.toLowerCase().startsWith("content-length:")) {
                                length = Integer.parseInt(line.substring(15).trim());
                            } else if (line.startsWith("Proxy-Authorization: ")) {
                                // Proxy-Authorization is matched case-sensitively, unlike
                                // Content-Length; 21 is the length of the header name, colon and
                                // space.
                                auth = line.substring(21);
                            }
                        }
                        OutputStream out = s.getOutputStream();
                        if (request.startsWith("CONNECT")) {
                            // what the client sent after the request goes on too, the buffered part first
                            Socket target = new Socket("127.0.0.1", Integer.parseInt(request.split("[: ]")[2]));
                            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                            // The reader may already hold bytes the client sent after the CONNECT
                            // headers, such as the start of the TLS handshake, and these must
                            // reach the server before the raw stream copy starts.
                            while (in.ready()) {
                                target.getOutputStream().write(in.read());
                            }
                            // A second thread copies server to client and closes the client socket
                            // when the server ends, while this thread copies client to server; the
                            // accept loop takes no other connection until the client side ends.
                            new Thread(() -> {
                                try {
                                    target.getInputStream().transferTo(out);
                                    s.close();
                                } catch (IOException e) {
                                    // closed
                                }
                            }).start();
                            s.getInputStream().transferTo(target.getOutputStream());
                            continue;
                        }
                        // The body is skipped unread, since only the request line and its length
                        // are recorded.
                        in.skip(length);
                        if (check.test(auth)) {
                            passed.add(request + " " + length);
                            out.write(("HTTP/1.1 200 OK\r\nContent-Length: 12\r\n\r\nVia proxy ok").getBytes());
                        } else {
                            // The 407 carries the challenge given to the constructor; a null
                            // challenge would print as "null", but the tests that pass null use an
                            // always-true check.
                            out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: " + challenge
                                + "\r\nContent-Length: 0\r\n\r\n").getBytes());
                        }
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
            thread.start();
        }

        public void close() throws Exception {
            // Closing the socket makes accept throw and the loop end, so join returns. Then the
            // selector and HttpClient's static proxy host and extra header are reset so later
            // tests start with no proxy state.
            socket.close();
            thread.join();
            ProxySelector.setDefault(defaultSelector);
            HttpClient.setProxyHost(null);
            HttpClient.setExtraHeader(null);
        }
    }

    @Test
    void proxyBasicLoginAskedAndSentWithUpload() throws Exception {
        // The expected header is Basic followed by the base64 of alice:wonder.
        String basic = "Basic " + Base64.getEncoder().encodeToString("alice:wonder".getBytes());
        try (AuthProxy proxy = new AuthProxy("Basic realm=\"proxy\"", basic::equals)) {
            loginAsAlice();
            // After the login a first request with a zero-length body passes, then the upload;
            // port 9 is never dialled, since the proxy answers both itself.
            assertEquals("POST http://127.0.0.1:9/upload.php HTTP/1.1 0", proxy.passed.get(0));
            assertTrue(proxy.passed.get(1).startsWith("POST http://127.0.0.1:9/upload.php HTTP/1.1 "));
        }
    }

    /** Drops a file on a new Lite and answers the proxy's login dialog as alice; waits for the reply. */
    DNDAppletLite loginAsAlice() throws Exception {
        DNDAppletLite lite = new TestHost("url", "http://127.0.0.1:9/upload.php").start(DNDAppletLite.class);
        UploadJobsTest.drop(lite.panel, TestHost.file(dir, "a.txt", 10));
        JOptionPane login = TestHost.inDialog("Proxy Server Password Required", JOptionPane.class);
        List<JTextField> fields = TestHost.all(login, JTextField.class);
        TestHost.onEdt(() -> {
            fields.get(0).setText("alice");
            fields.get(1).setText("wonder");
        });
        TestHost.answer(login, "OK");
        TestHost.awaitShown(lite.editor, "Via proxy ok");
        return lite;
    }

    @Test
    void proxyDigestResponseComputedAndSentWithUpload() throws Exception {
        String challenge = "Digest realm=\"proxy\", nonce=\"MTc2NjAxMjM0NQ==\", qop=\"auth\"";
        try (AuthProxy proxy = new AuthProxy(challenge, HttpsProxyTest::validDigest)) {
            loginAsAlice();
            assertEquals(2, proxy.passed.size());
            assertTrue(proxy.passed.get(1).startsWith("POST http://127.0.0.1:9/upload.php HTTP/1.1 "));
        }
    }

    /** The proxy's check of a Digest answer (RFC 2617, qop auth, first use of the nonce) for alice. */
    static boolean validDigest(String auth) {
        if (auth == null || !auth.startsWith("Digest username=\"alice\"")) {
            return false;
        }
        // Takes the hex cnonce the client chose; if none is found the whole string remains and the
        // response cannot match.
        String cnonce = auth.replaceAll(".*cnonce=\"([0-9a-f]+)\".*", "$1");
        // The expected response is md5 of HA1, nonce, nonce count 00000001, cnonce, qop auth and
        // HA2, where HA1 is md5 of alice:proxy:wonder and HA2 is md5 of POST:/upload.php; the
        // fixed count passes only a first use of the nonce.
        String expected = md5(md5("alice:proxy:wonder") + ":MTc2NjAxMjM0NQ==:00000001:" + cnonce + ":auth:"
            + md5("POST:/upload.php"));
        // The uri must be the path alone, not the absolute URL from the request line.
        return auth.contains("uri=\"/upload.php\"") && auth.contains("response=\"" + expected + "\"");
    }

    static String md5(String text) {
        try {
            // Lower-case hex of the MD5 digest of the text's default-charset bytes; a missing MD5
            // algorithm becomes an AssertionError.
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
