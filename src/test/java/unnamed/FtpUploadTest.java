package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sylaza.dnd.DNDAppletLite;

class FtpUploadTest {
    @TempDir
    File home;
    @TempDir
    File local;
    FtpServer server;
    UserManager users;
    /**
     * Synchronized because the server's session threads add to it while the test thread reads it.
     */
    final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    String address;

    @BeforeEach
    void startServer() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        users = new PropertiesUserManagerFactory().createUserManager();
        users.save(user("user", "secret"));
        users.save(user("anonymous", null));
        factory.setUserManager(users);
        factory.setFtplets(new HashMap<>(Map.of("recorder", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
                commands.add(request.getRequestLine());
                return FtpletResult.DEFAULT;
            }
        })));
        server = factory.createServer();
        server.start();
        // The listener was created with port 0, so the real port is read back from the started
        // server.
        address = "127.0.0.1:" + ((DefaultFtpServer) server).getListener("default").getPort();
        new File(home, "in").mkdir();
        TestHost.closeLeftovers();
    }

    BaseUser user(String name, String password) {
        BaseUser user = new BaseUser();
        user.setName(name);
        user.setPassword(password);
        user.setHomeDirectory(home.getPath());
        user.setAuthorities(List.of(new WritePermission()));
        return user;
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    @Test
    void passiveUploadWithUrlLoginChmodAndListingPage() throws Exception {
        // Credentials come from the URL's user info, perms.file sets the mode sent with SITE CHMOD
        // after the upload, and style names a stylesheet that the listing page must reference.
        DNDAppletLite lite = new TestHost("url", "ftp://user:secret@" + address + "/in", "perms.file", "644",
            "style", "listing.css").start(DNDAppletLite.class);
        File a = TestHost.file(local, "a.txt", 10);
        UploadJobsTest.drop(lite.panel, a);
        TestHost.awaitShown(lite.editor, "Directory listing");
        assertEquals("abcdefghij", Files.readString(new File(home, "in/a.txt").toPath()));
        // With whitespace removed, the name is directly followed by its size of 10 bytes.
        assertTrue(TestHost.shownText(lite.editor).replaceAll("\\s+", "").contains("a.txt10"));
        assertTrue(lite.editor.getText().contains("listing.css"), lite.editor.getText());
        // The whole sequence: login, SYST, binary type, change to /in, pasv before SIZE and STOR,
        // chmod, a second pasv for LIST, then quit.
        assertEquals(List.of("user user", "PASS secret", "SYST", "TYPE I", "CWD /in", "pasv", "SIZE a.txt",
            "STOR a.txt", "SITE CHMOD 644 a.txt", "pasv", "LIST", "quit"), commands);
    }

    @Test
    void activeAnonymousUploadSkipsSameSizeFileAndAppendsTheRestWhenResumable() throws Exception {
        Files.writeString(new File(home, "in/d.txt").toPath(), "abcde");
        Files.writeString(new File(home, "in/b.txt").toPath(), "abc");
        DNDAppletLite lite = new TestHost("url", "ftp://" + address + "/in", "ftp_mode", "active",
            "resumable", "yes").start(DNDAppletLite.class);
        UploadJobsTest.drop(lite.panel, TestHost.file(local, "d.txt", 5), TestHost.file(local, "b.txt", 10));
        TestHost.awaitShown(lite.editor, "Directory listing");
        assertEquals("user anonymous", commands.get(0));
        assertTrue(commands.get(5).startsWith("PORT 127,0,0,1,"), commands.toString());
        assertTrue(commands.contains("APPE b.txt"), commands.toString());
        // b.txt held 3 bytes on the server, so appending only the rest gives exactly the 10-byte
        // content with no repeated prefix.
        assertEquals("abcdefghij", Files.readString(new File(home, "in/b.txt").toPath()));
    }

    @Test
    void refusedAnonymousLoginAsksHostUserAndPassword() throws Exception {
        // Without the anonymous account the login fails, and the applet asks for host, user and
        // password instead.
        users.delete("anonymous");
        DNDAppletLite lite = new TestHost("url", "ftp://" + address + "/").start(DNDAppletLite.class);
        UploadJobsTest.drop(lite.panel, TestHost.file(local, "c.txt", 10));
        JOptionPane dialog = TestHost.inDialog("Connect to:", JOptionPane.class);
        List<JTextField> fields = TestHost.all(dialog, JTextField.class);
        TestHost.onEdt(() -> {
            // The first field takes host:port plus the target directory, since the URL pointed at
            // the root.
            fields.get(0).setText(address + "/in");
            fields.get(1).setText("user");
            fields.get(2).setText("secret");
        });
        TestHost.answer(dialog, "OK");
        TestHost.awaitShown(lite.editor, "c.txt");
        assertTrue(new File(home, "in/c.txt").exists());
        assertTrue(commands.contains("user user"));
    }
}
