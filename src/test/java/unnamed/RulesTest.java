/*
 * Checks single rules of the upload code with no server or applet running: the digest helper's
 * hashing, how a setting counts as enabled, how each progress monitor formats sizes and shortens
 * paths, and how a finished or cancelled monitor stays on screen until the user closes it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class RulesTest {
    /**
     * Computing the first hash twice must give the same hex string, so computing it leaves no
     * state behind that would change a second result.
     */
    @Test
    void digestHashOfKnownChallengeAndRepeatable() {
        DigestAuth digest = new DigestAuth();
        digest.username = "Mufasa";
        digest.secret = "Circle Of Life";
        digest.realm = "testrealm@host.com";
        assertEquals("939e7578ed9e3c518a452acee763bce9", digest.computeHa1());
        assertEquals("939e7578ed9e3c518a452acee763bce9", digest.computeHa1());
        // Two instances must not share a client nonce, so each new instance makes its own.
        assertNotEquals(digest.cnonce, new DigestAuth().cnonce);
        // The helper's own digest object is fed input directly, and toHex must then render that
        // digest as 32 lowercase hex digits matching the fixed value.
        digest.digest.update("".getBytes());
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", digest.toHex());
    }

    @Test
    void settingEnabledOnlyByYesOrOne() {
        AppletParams params = new AppletParams();
        params.properties = new Properties();
        // Only "yes" and "1" enable a setting, and the value is trimmed first (" 1 " counts); the
        // match is case-sensitive, so "YES" and even "true" leave it disabled.
        String[][] cases = {{"yes", "true"}, {" 1 ", "true"}, {"no", "false"}, {"true", "false"}, {"YES", "false"}};
        for (String[] c : cases) {
            params.setSetting("flag", c[0]);
            assertEquals(Boolean.parseBoolean(c[1]), params.isEnabled("flag"), c[0]);
        }
        // A setting that was never set reads as disabled rather than failing.
        assertFalse(params.isEnabled("unset"));
    }

    @Test
    void monitorsFormatSizesAndShortenPaths() {
        Locale locale = Locale.getDefault();
        // The US locale fixes the decimal point in "1.50"; the finally block restores the
        // machine's locale so later tests see it unchanged.
        Locale.setDefault(Locale.US);
        try {
            String path = "/home/someone/pictures/2026/holiday/beach.jpg";
            ProgressDialog detailed = new DetailedProgressPanel();
            ProgressDialog thumbnails = new ProgressPanel();
            for (ProgressDialog monitor : new ProgressDialog[] {detailed, thumbnails}) {
                // For the detailed and thumbnail monitors, 15000000 shows as 15 MB, 20480 shows as
                // 20 KB (20480 / 1024), and 10240 stays in bytes with a space before the unit.
                assertEquals("15" + Messages.getMessage("mb"), monitor.formatSize(15000000));
                assertEquals("20" + Messages.getMessage("kb"), monitor.formatSize(20480));
                assertEquals("10240 " + Messages.getMessage("bytes"), monitor.formatSize(10240));
                // The 45-character path is cut to 31: its first 14 characters, "...", and its last
                // 14; a 10-character path already fits and comes back unchanged.
                assertEquals("/home/someone/...iday/beach.jpg", monitor.abbreviate(path, 31));
                assertEquals("/tmp/a.txt", monitor.abbreviate("/tmp/a.txt", 31));
            }
            // The compact and simple monitors use two decimals and their own unit words (1572864
            // bytes is 1.5 × 1048576), and they cut the same path to 27 characters: 12 at the
            // head, "...", and 12 at the tail.
            ProgressDialog compact = new CompactProgressPanel();
            assertEquals("1.50MB", compact.formatSize(1572864));
            assertEquals("/home/someon...ay/beach.jpg", compact.abbreviate(path, 31));
            ProgressDialog simple = new UploadProgressDialog();
            assertEquals("1.50Megs", simple.formatSize(1572864));
            assertEquals("/home/someon...ay/beach.jpg", simple.abbreviate(path, 31));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * The same sequence is run on all four monitor kinds: a finished upload hidden by the code
     * stays visible, and only the user's click on its button closes it.
     */
    @Test
    void finishedMonitorKeptVisibleShowsResultUntilExit() throws Exception {
        for (ProgressDialog monitor : new ProgressDialog[] {new DetailedProgressPanel(), new CompactProgressPanel(),
            new UploadProgressDialog(), new ProgressPanel()}) {
            monitor.setFinished(true);
            monitor.updateBytes(100);
            // Swing components are changed on the event thread; hiding right after the last
            // progress update stands for the upload code closing the monitor.
            TestHost.onEdt(() -> {
                monitor.setDialogVisible(true);
                monitor.updateProgress(100);
                monitor.setDialogVisible(false);
            });
            assertTrue(monitor.isVisible());
            assertEquals(Messages.getMessage("upload") + " Completed", monitor.frame.getTitle());
            // A full upload sets the bar to 1000, so the bar's scale runs to 1000 rather than to
            // 100.
            assertEquals(1000, monitor.progressBar.getValue());
            TestHost.onEdt(monitor.cancelButton::doClick);
            assertFalse(monitor.isVisible(), monitor.getClass().getSimpleName());
        }
        // Pressing cancel on a finished, visible monitor first turns its title to Cancelled and
        // keeps it open; a second press closes it.
        ProgressDialog canceled = new DetailedProgressPanel();
        canceled.setFinished(true);
        TestHost.onEdt(() -> {
            canceled.setDialogVisible(true);
            canceled.cancelButton.doClick();
        });
        assertEquals(Messages.getMessage("upload") + " Cancelled", canceled.frame.getTitle());
        assertTrue(canceled.isVisible());
        TestHost.onEdt(canceled.cancelButton::doClick);
        assertFalse(canceled.isVisible());
    }
}
