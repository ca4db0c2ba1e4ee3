/*
 * Runs whole uploads through the two applets, started in a TestHost and pointed at a local
 * recording server. Each test acts as the user, by dropping files, pasting, clicking, or choosing
 * in the file chooser. It then inspects the request the server received: its URL, headers and
 * multipart body. It also checks the reply, refusal or cancel message shown afterwards. A server
 * is made before each test and stopped after it; leftover windows from earlier tests are closed
 * first, so that dialog lookups find only this test's windows.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sylaza.dnd.DNDAppletLite;

class UploadJobsTest {
    @TempDir
    File dir;
    TestHost.Web web;

    @BeforeEach
    void startServer() throws Exception {
        web = new TestHost.Web();
        TestHost.closeLeftovers();
    }

    /** Waits until the monitor of an earlier upload has closed. */
    static void noMonitor() throws Exception {
        TestHost.await("earlier monitors closed", () -> !TestHost.open(false));
    }

    @AfterEach
    void stopServer() {
        web.close();
    }

    /**
     * Settings are name/value pairs; the upload URL is put after them, so it overrides any "url"
     * passed in.
     */
    DNDAppletLite lite(String... settings) throws Exception {
        TestHost host = new TestHost(settings);
        host.params.put("url", web.url("/upload.php"));
        return host.start(DNDAppletLite.class);
    }

    static void drop(UploadDropPanel panel, File... files) {
        // Queued on the event thread, like a real drop, so the test thread stays free to answer
        // the dialogs and monitor that the upload opens.
        TestHost.later(() -> panel.handleTransfer(TestHost.files(files)));
    }

    @Test
    void litePasteItemOnRightClickUploadsClipboardPaths() throws Exception {
        DNDAppletLite lite = lite();
        File a = TestHost.file(dir, "a.txt", 10);
        File b = TestHost.file(dir, "b.txt", 20);
        // The clipboard holds plain text with one entry per line, a plain path and a file URI;
        // both must arrive as plain file paths in the filename fields.
        TestHost.clipboard(new StringSelection(a.getPath() + "\n" + b.toURI()));
        // A right click (button 3) on the editor opens the menu held in dropHandler.
        TestHost.click(lite.editor, 3, 20, 20);
        TestHost.await("the menu", lite.dropHandler::isVisible);
        TestHost.press(lite.dropHandler, "Paste");
        String body = web.last().body;
        assertTrue(body.contains("filename=\"" + a.getPath() + "\"") && body.contains("filename=\"" + b.getPath() + "\""));
        // The server's reply names the body length, and the editor must show that reply after the
        // upload.
        TestHost.awaitShown(lite.editor, "Received " + body.length() + " bytes");
    }

    @Test
    void liteAddsSessionIdToTheUrl() throws Exception {
        File a = TestHost.file(dir, "a.txt", 5);
        DNDAppletLite plain = lite("session_id", "S42");
        drop(plain.panel, a);
        // With no query in the URL, session_id starts one with "?"; with a query already there, it
        // is appended with "&".
        assertEquals("/upload.php?session_id=S42", web.last().uri);

        TestHost host = new TestHost("url", web.url("/upload.php?a=1"), "session_id", "S43");
        drop(host.start(DNDAppletLite.class).panel, a);
        // The second request must be waited for, because last() returns at once while the first
        // request is still the latest.
        TestHost.await("second upload", () -> web.requests.size() == 2);
        assertEquals("/upload.php?a=1&session_id=S43", web.last().uri);
    }

    @Test
    void thinBrowseButtonAndClickOnPaneUploadChosenFiles() throws Exception {
        File a = TestHost.file(dir, "a.txt", 10);
        File b = TestHost.file(dir, "b.txt", 20);
        UploadApplet withButton = new TestHost("url", web.url("/upload.php"), "browse", "yes",
            "browse_button", "yes", "browse_text", "Pick").start(UploadApplet.class);
        TestHost.press(withButton.getContentPane(), "Pick");
        choose(a, b);
        String body = web.last().body;
        // Chosen files become parts userfile[0], userfile[1] in selection order, each carrying its
        // full path as the filename.
        assertTrue(body.contains("name=\"userfile[0]\"; filename=\"" + a.getPath()) &&
            body.contains("name=\"userfile[1]\"; filename=\"" + b.getPath()));

        // With no browse_text, the button shows the message for "browse"; cancelling the chooser
        // needs no server.
        UploadApplet defaultText = new TestHost("browse", "yes", "browse_button", "yes").start(UploadApplet.class);
        TestHost.press(defaultText.getContentPane(), Messages.getMessage("browse"));
        TestHost.answer(TestHost.inDialog(null, JFileChooser.class), "Cancel");

        UploadApplet onClick = new TestHost("url", web.url("/upload.php"), "browse", "yes").start(UploadApplet.class);
        // With browse on but no button, a left click on the pane opens the chooser.
        TestHost.click(AppletStartTest.pane(onClick), 1, 20, 20);
        choose(b);
        TestHost.await("second upload", () -> web.requests.size() == 2);
        assertTrue(web.last().body.contains("name=\"userfile[0]\"; filename=\"" + b.getPath()));
    }

    static void choose(File... files) throws Exception {
        // The chooser must allow several files and carry a preview accessory; it is confirmed with
        // the button labelled with the upload message.
        JFileChooser chooser = TestHost.inDialog(null, JFileChooser.class);
        assertTrue(chooser.isMultiSelectionEnabled());
        assertInstanceOf(PreviewPanel.class, chooser.getAccessory());
        TestHost.onEdt(() -> chooser.setSelectedFiles(files));
        TestHost.answer(chooser, Messages.getMessage("upload"));
    }

    @Test
    void thinPasteItemOnRightClickUploadsClipboardFileList() throws Exception {
        UploadApplet thin = new TestHost("url", web.url("/upload.php")).start(UploadApplet.class);
        File a = TestHost.file(dir, "a.txt", 10);
        TestHost.clipboard(TestHost.files(a));
        TestHost.click(AppletStartTest.pane(thin), 3, 20, 20);
        // The applet is not asked for its menu; it is found among the pane's mouse listeners.
        ContextMenu menu = (ContextMenu) java.util.Arrays.stream(AppletStartTest.pane(thin).getMouseListeners())
            .filter(ContextMenu.class::isInstance).findFirst().get();
        TestHost.await("the menu", menu::isVisible);
        TestHost.press(menu, "Paste");
        assertTrue(web.last().body.contains("filename=\"" + a.getPath() + "\""));
    }

    @Test
    void httpUploadSendsMultipartWithHeadersAndShowsReply() throws Exception {
        File props = new File(dir, "thin.properties");
        // The props file's chap value is sent as it is, after "Basic", in the Authorization
        // header.
        java.nio.file.Files.writeString(props.toPath(), "chap=dXNlcjpwdw==\n");
        UploadApplet thin = new TestHost("url", web.url("/upload.php"), "props_file", props.toURI().toString(),
            "extra_header", "X-Extra: 7", "UA", "TestAgent/1").start(UploadApplet.class);
        File a = TestHost.file(dir, "a.txt", 10);
        File b = TestHost.file(dir, "b.bin", 3000);
        drop(panel(thin), a, b);
        TestHost.Request r = web.last();
        assertEquals("POST", r.method);
        assertEquals("Basic dXNlcjpwdw==", r.header("Authorization"));
        assertEquals("7", r.header("X-Extra"));
        assertEquals("TestAgent/1", r.header("User-Agent"));
        // The boundary is taken from the Content-Type header so the body's delimiters can be
        // checked against it.
        String boundary = r.header("Content-Type").split("boundary=")[1];
        int parent = r.body.indexOf("name=\"userfile_parent\"\r\n\r\n" + dir.getParent());
        int first = r.body.indexOf("name=\"userfile[0]\"; filename=\"" + a.getPath() + "\"");
        int second = r.body.indexOf("name=\"userfile[1]\"; filename=\"" + b.getPath() + "\"");
        // The parent-folder field comes first, then the files in drop order; each index must be
        // found (above 0) and later than the one before.
        assertTrue(parent > 0 && first > parent && second > first, r.body);
        // The 10-byte file's contents are followed by CRLF and the next delimiter, and the body
        // ends with the closing delimiter and CRLF.
        assertTrue(r.body.contains("\r\n\r\nabcdefghij\r\n--" + boundary));
        assertTrue(r.body.contains("--" + boundary + "--\r\n"));
        TestHost.awaitShown(AppletStartTest.pane(thin), "Received " + r.body.length() + " bytes");
    }

    static UploadDropPanel panel(UploadApplet thin) {
        return (UploadDropPanel) AppletStartTest.pane(thin).getDropTarget();
    }

    @Test
    void refusalsOfDirectoriesSizesAndEmptyFiles() throws Exception {
        TestHost host = new TestHost("url", web.url("/upload.php"));
        DNDAppletLite lite = host.start(DNDAppletLite.class);
        String refusal = Messages.getMessage("err.noUpload");
        File small = TestHost.file(dir, "small.txt", 200);
        // A drop that includes a directory is refused as a whole with the no-directory message
        // under the refusal title.
        drop(lite.panel, small, dir);
        assertEquals(Messages.getMessage("err.noDir"), dismiss(refusal));

        // 1048577 bytes is one more than 1048576, and with no max_upload that size is refused.
        File big = TestHost.file(dir, "big.bin", 1048577);
        drop(lite.panel, big);
        assertEquals("Maximum upload size exceeded", dismiss(refusal));
        host.params.put("max_upload", "100");
        host.params.put("size_exceeded", "Over the limit");
        // A 200-byte file goes over a max_upload of 100; size_exceeded supplies the message text.
        drop(lite.panel, small);
        assertEquals("Over the limit", dismiss(refusal));
        // With size_exceed and size_exceeded both set, the size_exceed text is the one shown.
        host.params.put("size_exceed", "Too large");
        drop(lite.panel, small);
        assertEquals("Too large", dismiss(refusal));
        web.pages.put("/limit.html", "<html><body>Limit page</body></html>");
        // With max_upload_message set, that page is loaded into the editor instead of a dialog.
        host.params.put("max_upload_message", web.url("/limit.html"));
        drop(lite.panel, small);
        TestHost.awaitShown(lite.editor, "Limit page");

        // A max_upload of 0 lifts the limit; the body is larger than the file because of the
        // multipart headers around it.
        host.params.put("max_upload", "0");
        drop(lite.panel, big);
        TestHost.awaitShown(lite.editor, "Received");
        assertTrue(web.last().body.length() > 1048577);

        noMonitor();
        drop(lite.panel, TestHost.file(dir, "empty.txt", 0));
        // An empty file gets the zero-size error under the generic error title, and its monitor
        // frame stays open until it is cancelled.
        assertEquals(Messages.getMessage("err.zero"), dismiss(Messages.getMessage("err.generic1")));
        TestHost.answer(TestHost.frame(Messages.getMessage("title.upload")), Messages.getMessage("cancel"));
    }

    /**
     * The message is read before OK is pressed, since the pane goes away with its dialog.
     */
    static String dismiss(String title) throws Exception {
        JOptionPane pane = TestHost.inDialog(title, JOptionPane.class);
        String message = String.valueOf(pane.getMessage());
        TestHost.answer(pane, "OK");
        return message;
    }

    @Test
    void cancelDuringUploadShowsCanceledMessage() throws Exception {
        // 16 MiB (16 << 20) is more than the socket buffers hold, so sending blocks on the stalled
        // server and the upload is still running when cancel is pressed.
        File big = TestHost.file(dir, "big.bin", 16 << 20);
        try (ServerSocket stalled = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            String url = "http://127.0.0.1:" + stalled.getLocalPort() + "/upload.php";
            // Without canceled_message, the default text "Upload canceled" is shown.
            TestHost host = new TestHost("url", url, "max_upload", "0", "canceled_message", "Stopped by you");
            DNDAppletLite lite = host.start(DNDAppletLite.class);
            cancel(stalled, lite, big);
            TestHost.awaitShown(lite.editor, "Stopped by you");

            host.params.remove("canceled_message");
            cancel(stalled, lite, big);
            TestHost.awaitShown(lite.editor, "Upload canceled");
        }
    }

    /** Drops a file on a server that reads nothing until Cancel is pressed in the monitor. */
    static void cancel(ServerSocket stalled, DNDAppletLite lite, File big) throws Exception {
        CountDownLatch pressed = new CountDownLatch(1);
        Thread server = new Thread(() -> {
            try (Socket s = stalled.accept()) {
                // The connection is accepted but not read until cancel is pressed, or for 20
                // seconds at most; it is then drained until the end of the stream or a 1-second
                // pause.
                pressed.await(20, TimeUnit.SECONDS);
                s.setSoTimeout(1000);
                InputStream in = s.getInputStream();
                while (in.read(new byte[65536]) != -1) {
                }
            } catch (Exception e) {
                // the client stops sending and keeps the connection open
            }
        });
        server.start();
        drop(lite.panel, big);
        JFrame monitor = TestHost.frame(Messages.getMessage("title.upload"));
        TestHost.answer(monitor, Messages.getMessage("cancel"));
        // Counted down only after the monitor has closed, so the server cannot let the upload
        // finish before the cancel.
        pressed.countDown();
        // Joining ensures the accepted connection is finished before the socket is used for the
        // next upload.
        server.join();
    }

    @Test
    void monitorKindFromSettingsAndKeptVisibleWithResult() throws Exception {
        TestHost host = new TestHost("url", web.url("/upload.php"));
        DNDAppletLite lite = host.start(DNDAppletLite.class);
        String[][] kinds = {
            {"", "", "DetailedProgressPanel"},
            {"small_monitor", "yes", "CompactProgressPanel"}, {"monitor.type", "compact", "CompactProgressPanel"},
            {"simple_monitor", "1", "UploadProgressDialog"}, {"monitor.type", "simple", "UploadProgressDialog"},
            {"show_thumb", "yes", "ProgressPanel"}, {"monitor.type", "thumbnails", "ProgressPanel"},
        };
        for (String[] kind : kinds) {
            // Clearing before each row means only one setting picks the monitor kind; the first
            // row, with an empty name and value, gives the default kind.
            host.params.clear();
            host.params.put(kind[0], kind[1]);
            assertEquals(kind[2], lite.panel.createMonitor().getClass().getSimpleName(), kind[0]);
        }
        host.params.clear();
        host.params.put("monitor.keep_visible", "yes");
        drop(lite.panel, TestHost.file(dir, "a.txt", 10));
        // With keep_visible, the monitor stays as a result window titled with the upload message
        // and "Completed", showing how many files were sent, until Exit is pressed.
        JFrame result = TestHost.frame(Messages.getMessage("upload") + " Completed");
        assertTrue(TestHost.all(result.getContentPane(), javax.swing.JLabel.class).stream()
            .anyMatch(l -> "1 File(s) Transferred".equals(l.getText())));
        TestHost.answer(result.getContentPane(), Messages.getMessage("exit"));
    }

    @Test
    void linksOpenThroughAppletContextInTheirTarget() throws Exception {
        // The first link names a target and the second does not; they must reach the two- and
        // one-argument showDocument, in that order.
        String page = "<html><body><a href='http://127.0.0.1/one' target='side'>one</a> "
            + "<a href='http://127.0.0.1/two'>two</a></body></html>";
        TestHost liteHost = new TestHost("message", page);
        JEditorPane litePane = liteHost.start(DNDAppletLite.class).editor;
        TestHost thinHost = new TestHost("message", page);
        JEditorPane thinPane = AppletStartTest.pane(thinHost.start(UploadApplet.class));
        for (Object[] pair : new Object[][] {{liteHost, litePane}, {thinHost, thinPane}}) {
            TestHost host = (TestHost) pair[0];
            JEditorPane pane = (JEditorPane) pair[1];
            TestHost.awaitShown(pane, "one two");
            for (String word : new String[] {"one", "two"}) {
                // The point one character into each word is converted to pane coordinates, and the
                // click goes to the middle of that line's height so that it lands on the link.
                Rectangle at = pane.modelToView2D(TestHost.shownText(pane).indexOf(word) + 1).getBounds();
                TestHost.click(pane, 1, at.x, at.y + at.height / 2);
            }
            TestHost.await("both links", () -> host.shown.size() == 2);
            assertEquals(java.util.List.of("http://127.0.0.1/one side", "http://127.0.0.1/two"), host.shown);
        }
    }

    @Test
    void fileNamesSentAsFullPathTranslatedAndEncoded() throws Exception {
        TestHost host = new TestHost("url", web.url("/upload.php"), "full_path", "yes", "translate_path", "yes");
        DNDAppletLite lite = host.start(DNDAppletLite.class);
        // A backslash is an ordinary filename character here, so the name holds one.
        File odd = TestHost.file(dir, "back\\slash.txt", 4);
        drop(lite.panel, odd);
        // translate_path turns the backslash into a slash, and full_path sends the directory path
        // before the name.
        String translated = dir.getPath() + "/back/slash.txt";
        assertTrue(web.last().body.contains("filename=\"" + translated + "\""), web.last().body);

        host.params.put("encode_path", "yes");
        drop(lite.panel, odd);
        TestHost.await("second upload", () -> web.requests.size() == 2);
        // encode_path URL-encodes the whole translated path with UTF-8 before it is put in the
        // filename field.
        assertTrue(web.last().body.contains("filename=\"" + URLEncoder.encode(translated, "UTF-8") + "\""));

        host.params.put("full_path", "no");
        drop(lite.panel, odd);
        TestHost.await("third upload", () -> web.requests.size() == 3);
        // With full_path off, only the name is sent: it is not translated, and the backslash is
        // encoded as %5C because encode_path is still set.
        assertTrue(web.last().body.contains("filename=\"back%5Cslash.txt\""), web.last().body);
    }
}
