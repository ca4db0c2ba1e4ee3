/*
 * Starts both applets through TestHost and checks where their start-up message comes from.
 * DNDAppletLite prints a banner and shows a message setting as plain text, as a loaded page, or as
 * its address when the page fails to load. UploadApplet takes its settings from a props_file URI
 * or, with none given, from thinupload.properties at its code base.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.JEditorPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sylaza.dnd.DNDAppletLite;

class AppletStartTest {
    @TempDir
    File dir;

    @Test
    void liteStartsWithBannerAndShowsMessageAsTextOrPage() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is swapped only while the applet starts, so the banner lands in the
        // buffer; the finally block restores it even if start throws.
        System.setOut(new PrintStream(printed, true));
        DNDAppletLite text;
        try {
            text = new TestHost("message", "Hello from the page").start(DNDAppletLite.class);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Drop Upload Lite. Version 4.10"), printed.toString());
        TestHost.awaitShown(text.editor, "Hello from the page");

        try (TestHost.Web web = new TestHost.Web()) {
            web.pages.put("/welcome.html", "<html><body><p>Welcome page</p></body></html>");
            DNDAppletLite page = new TestHost("message", web.url("/welcome.html")).start(DNDAppletLite.class);
            TestHost.awaitShown(page.editor, "Welcome page");
            // a page that can't be loaded is shown as its address
            DNDAppletLite missing = new TestHost("message", web.url("/gone.html")).start(DNDAppletLite.class);
            // For a path the server has no page for, the editor ends up showing the full URL text.
            TestHost.awaitShown(missing.editor, web.url("/gone.html"));
        }
    }

    @Test
    void thinStartsWithSettingsFromPropsFileOrCodeBase() throws Exception {
        File props = new File(dir, "settings.properties");
        Files.writeString(props.toPath(), "message=Message from the props file\n");
        // props_file is given as the file: URI of the temporary file, and its message line becomes
        // the pane's text.
        UploadApplet fromFile = new TestHost("props_file", props.toURI().toString()).start(UploadApplet.class);
        TestHost.awaitShown(pane(fromFile), "Message from the props file");
        // with no url setting the upload goes to getUploadUrl(), here reached through a proxy
        try (HttpsProxyTest.AuthProxy proxy = new HttpsProxyTest.AuthProxy(null, auth -> true)) {
            UploadJobsTest.drop(UploadJobsTest.panel(fromFile), TestHost.file(dir, "a.txt", 3));
            TestHost.awaitShown(pane(fromFile), "Via proxy ok");
            // passed.get(1) is the second request the proxy let through; its request line must
            // name getUploadUrl() as the absolute target, as requests sent to an HTTP proxy do.
            assertTrue(proxy.passed.get(1).startsWith("POST " + fromFile.getUploadUrl() + " HTTP/1.1"));
        }

        try (TestHost.Web web = new TestHost.Web()) {
            web.pages.put("/thinupload.properties", "message=" + web.url("/start.html") + "\n");
            web.pages.put("/start.html", "<html><body>Start page</body></html>");
            TestHost host = new TestHost();
            // Only the code base is set, with no parameters, so the applet has to resolve its
            // settings file against the server root; the first recorded request shows it did that
            // before anything else.
            host.codeBase = new java.net.URL(web.url(""));
            UploadApplet fromCodeBase = host.start(UploadApplet.class);
            TestHost.awaitShown(pane(fromCodeBase), "Start page");
            assertEquals("/thinupload.properties", web.requests.get(0).uri);
        }
    }

    static JEditorPane pane(UploadApplet applet) {
        return TestHost.all(applet.getContentPane(), JEditorPane.class).get(0);
    }
}
