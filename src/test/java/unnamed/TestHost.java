/*
 * Plays the browser's part for applet tests: it is the applet's stub and context, the user who
 * clicks, pastes and answers dialogs, and a recording web server on the local address. Test
 * threads drive the UI through onEdt, which waits for the action to finish, or through later,
 * which queues it the way a user event arrives. They then poll with await until windows, dialogs
 * or requests appear. Window lookups search Window.getWindows(), so they find dialogs opened by
 * any applet instance.
 */
package unnamed;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The host's part in the tests: applet stub and context, the user answering dialogs, and a web
 * server on 127.0.0.1 that records what it receives.
 */
final class TestHost implements AppletStub, AppletContext {
    /**
     * Parameters the applet reads through getParameter; tests may change them between actions, and
     * the applet picks up the new values on its next read.
     */
    final Map<String, String> params = new HashMap<>();
    /**
     * URLs passed to showDocument, in call order; the list is synchronized because the event
     * thread adds to it while test threads read it.
     */
    final List<String> shown = Collections.synchronizedList(new ArrayList<>());
    URL codeBase;

    /**
     * Arguments come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException on
     * the last name.
     */
    TestHost(String... nameValues) throws Exception {
        for (int i = 0; i < nameValues.length; i += 2) {
            params.put(nameValues[i], nameValues[i + 1]);
        }
        codeBase = new URL("http://127.0.0.1:1/");
    }

    /** Creates, places, inits and starts the applet as the host does. */
    <A extends Applet> A start(Class<A> type) throws Exception {
        // The list carries the applet out of the lambda run on the event thread; onEdt has
        // returned by the time it is read.
        List<A> made = new ArrayList<>();
        onEdt(() -> {
            A applet = type.getDeclaredConstructor().newInstance();
            // The stub is set before init so the applet can read its parameters and code base from
            // init on.
            applet.setStub(this);
            JFrame frame = new JFrame("Host of " + type.getSimpleName());
            frame.add(applet);
            frame.setSize(500, 300);
            applet.init();
            // As in a browser, init runs before the frame is shown and start runs after it.
            frame.setVisible(true);
            applet.start();
            made.add(applet);
        });
        return made.get(0);
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return codeBase; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    public void showDocument(URL url) { shown.add(url.toString()); }
    public void showDocument(URL url, String target) { shown.add(url + " " + target); }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }

    interface Task { void run() throws Exception; }

    /**
     * Waits on the event thread with invokeAndWait and rethrows the task's exception on the
     * calling thread, so a failure fails the test; invokeAndWait throws an Error if it is called
     * from the event thread itself.
     */
    static void onEdt(Task task) throws Exception {
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                task.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Runs an action as the event thread runs a user's drop, click or paste: later, not here. */
    static void later(Task task) {
        // A checked exception is wrapped and thrown on the event thread, where it goes to that
        // thread's handler and does not reach the test.
        SwingUtilities.invokeLater(() -> {
            try {
                task.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Polls every 50 ms for up to 60 seconds; on timeout the error lists the showing windows and
     * their messages, so the failure tells what appeared instead.
     */
    static void await(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; showing: " + showing());
            }
            Thread.sleep(50);
        }
    }

    /**
     * Depth first over the whole tree: a matching container is listed and its own children are
     * searched too, so nested matches follow their parent.
     */
    static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    /**
     * Before each upload test: waits for the monitors and dialogs of earlier tests to close, and
     * closes what a failed test left open, so that the tests after it do not fail for it too.
     */
    static void closeLeftovers() throws Exception {
        try {
            await("earlier monitors and dialogs closed", () -> !open(true));
        } catch (AssertionError e) {
            System.err.println("Closing what an earlier test left open: " + e.getMessage());
            // When waiting fails, every window is disposed, the hosts' frames too, so the next
            // test starts with none open.
            onEdt(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
        }
    }

    /** Whether an upload monitor is showing, or with dialogs true, a monitor or any dialog. */
    static boolean open(boolean dialogs) {
        // && binds tighter than ||: a showing dialog counts only when dialogs is true, and a
        // showing frame counts when its title starts with "Upload".
        return Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing()
            && (dialogs && w instanceof Dialog || w instanceof Frame && ((Frame) w).getTitle().startsWith("Upload")));
    }

    /** The showing windows but the hosts' frames, with their titles and their option panes' texts. */
    static List<String> showing() {
        List<String> found = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            // String.valueOf turns a null title into "null", so the startsWith check below cannot
            // throw.
            String title = String.valueOf(w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : "");
            if (w.isShowing() && !title.startsWith("Host of")) {
                StringBuilder messages = new StringBuilder();
                for (JOptionPane pane : all(w, JOptionPane.class)) {
                    // Option panes whose message is not a string, such as a component, are listed
                    // as "form".
                    messages.append(": ").append(pane.getMessage() instanceof String ? pane.getMessage() : "form");
                }
                found.add(title + messages);
            }
        }
        return found;
    }

    /**
     * Waits for a showing dialog with that title (any title when null) that holds a component of
     * the type, and returns that component.
     */
    static <T extends Component> T inDialog(String title, Class<T> type) throws Exception {
        List<T> found = new ArrayList<>();
        // Inside the poll, found gets the first match only once, because the poll returns true at
        // that point; with several matching dialogs, the one that comes first in getWindows()
        // wins.
        await("a dialog " + title + " with " + type.getSimpleName(), () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && (title == null || title.equals(((JDialog) w).getTitle()))
                    && !all((Container) w, type).isEmpty()) {
                    found.add(all((Container) w, type).get(0));
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /** Clicks the button whose text is the given one, as a user does; returns at once. */
    static AbstractButton press(Container root, String text) {
        for (AbstractButton b : all(root, AbstractButton.class)) {
            // Button texts are trimmed before comparing, so padded labels still match; the wanted
            // text itself is not trimmed.
            if (b.getText() != null && text.equals(b.getText().trim())) {
                // The click is queued, so the method returns before it happens; this keeps the
                // test thread free when the click opens a modal dialog.
                later(b::doClick);
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Answers a dialog with the button named, and waits for the dialog to close. */
    static void answer(Container inDialog, String button) throws Exception {
        AbstractButton pressed = press(inDialog, button);
        // Pressing a dialog's button hides the button together with its window, so it no longer
        // showing marks the dialog closed.
        await("the dialog to close", () -> !pressed.isShowing());
    }

    /** A mouse click on the component, as the user's; button 1 or 3. */
    static void click(Component target, int button, int x, int y) {
        int mask = button == 1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
        // One MOUSE_CLICKED event with click count 1; for button 3 it is flagged as a popup
        // trigger, which is what context-menu listeners check.
        later(() -> target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_CLICKED,
            System.currentTimeMillis(), mask, x, y, 1, button == 3, button)));
    }

    /** Waits for a showing window frame with that title. */
    static JFrame frame(String title) throws Exception {
        List<JFrame> found = new ArrayList<>();
        await("a window " + title, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JFrame && w.isShowing() && title.equals(((JFrame) w).getTitle())) {
                    // add always returns true here, so the match ends the wait.
                    return found.add((JFrame) w);
                }
            }
            return false;
        });
        return found.get(0);
    }

    /** What a drop or a copied file list hands on: the files as a java file list. */
    static Transferable files(File... files) {
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                // The requested flavor is ignored; callers ask only for the one flavor offered.
                return Arrays.asList(files);
            }
        };
    }

    /** The text that the pane shows, without its markup. */
    static String shownText(JEditorPane pane) throws Exception {
        String[] text = new String[1];
        // The document's text holds only what is shown, so tests can search it for words without
        // the HTML markup.
        onEdt(() -> text[0] = pane.getDocument().getText(0, pane.getDocument().getLength()));
        return text[0];
    }

    static void awaitShown(JEditorPane pane, String text) throws Exception {
        await("pane showing " + text, () -> {
            try {
                // Reading can fail while the pane is replacing its document; that counts as not
                // shown yet, and polling goes on.
                return shownText(pane).contains(text);
            } catch (Exception e) {
                return false;
            }
        });
    }

    static void clipboard(Transferable contents) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(contents, null);
    }

    static File file(File dir, String name, int size) throws Exception {
        File file = new File(dir, name);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Contents run a to z and repeat, so a 10-byte file holds exactly "abcdefghij", which
            // the upload tests look for in the request body.
            data[i] = (byte) ('a' + i % 26);
        }
        Files.write(file.toPath(), data);
        return file;
    }

    /** One request the web server received. */
    static final class Request {
        String method;
        String uri;
        Map<String, List<String>> headers;
        String body;

        String header(String name) {
            List<String> values = headers.get(name);
            // Only the first value of a repeated header is returned; null when the header is
            // absent.
            return values == null ? null : values.get(0);
        }
    }

    /** A web server on 127.0.0.1: serves the pages put in it, and answers an upload with its size. */
    static final class Web implements AutoCloseable {
        final HttpServer server;
        final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
        final Map<String, String> pages = new HashMap<>();

        Web() throws Exception {
            this(null);
        }

        /** With a TLS context, an https server. */
        Web(SSLContext tls) throws Exception {
            // Port 0 lets the system pick a free port; url reads back the port actually bound.
            InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
            if (tls == null) {
                server = HttpServer.create(address, 0);
            } else {
                HttpsServer https = HttpsServer.create(address, 0);
                https.setHttpsConfigurator(new HttpsConfigurator(tls));
                server = https;
            }
            server.createContext("/", this::handle);
            server.start();
        }

        String url(String path) {
            String scheme = server instanceof HttpsServer ? "https" : "http";
            return scheme + "://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        void handle(HttpExchange exchange) throws java.io.IOException {
            Request r = new Request();
            r.method = exchange.getRequestMethod();
            r.uri = exchange.getRequestURI().toString();
            r.headers = exchange.getRequestHeaders();
            // ISO-8859-1 maps each byte to one char, so body.length() equals the byte count the
            // client sent, and "Received N bytes" can be compared with it.
            r.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            requests.add(r);
            String page = pages.get(exchange.getRequestURI().getPath());
            // A GET for a page not put in pages gets 404; any other method gets 200 and a page
            // naming the body's length, which the applets then show.
            int status = page == null && r.method.equals("GET") ? 404 : 200;
            if (page == null) {
                page = "<html><body>Received " + r.body.length() + " bytes</body></html>";
            }
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }

        Request last() throws Exception {
            // Returns once at least one request exists; a test expecting a further request must
            // first wait for the count to grow.
            await("a request", () -> !requests.isEmpty());
            return requests.get(requests.size() - 1);
        }

        public void close() {
            // Stops at once, with no delay for open exchanges.
            server.stop(0);
        }
    }
}
