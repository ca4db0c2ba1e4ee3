/*
 * Tests ListingEntry.parse on Unix and DOS style listing lines under different OS and
 * server-version settings, checking name, size, symlink flag and permission bits.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ListingEntryTest {
    @AfterEach
    void unixAgain() {
        // Both settings are static, so they are reset after each test to keep one test's values
        // out of the next.
        ListingEntry.setOsName("");
        ListingEntry.setServerVersion("");
    }

    static void assertEntry(String line, String name, long size, boolean symlink, int permissions) {
        ListingEntry entry = (ListingEntry) ListingEntry.parse(line);
        assertEquals(name, entry.getName(), line);
        assertEquals(size, entry.getFileInfo().size, line);
        assertEquals(symlink, entry.getFileInfo().symlink, line);
        assertEquals(permissions, entry.getFileInfo().permissions, line);
    }

    @Test
    void unixListingLines() {
        ListingEntry.setOsName("215 UNIX Type: L8");
        // Permission bits are read three per group: rw- r-- r-- is 6, 4, 4, giving 0644, and
        // drwxr-x--- gives 0750.
        assertEntry("-rw-r--r--   1 owner group     1234 Dec 18 00:20 a.txt", "a.txt", 1234, false, 0644);
        assertEntry("drwxr-x---   2 owner group     4096 Jan  5  2024 sub", "sub", 4096, false, 0750);
        // A symlink keeps only the name before " -> ", and a name with spaces stays whole.
        assertEntry("lrwxrwxrwx   1 owner group        7 Dec 18 00:20 link -> target", "link", 7, true, 0777);
        assertEntry("-rw-r--r--   1 owner group       12 Dec 18 00:20 my holiday photo.jpg", "my holiday photo.jpg",
            12, false, 0644);
        assertNull(ListingEntry.parse("total 12"));
        assertNull(ListingEntry.parse("not a listing line"));

        ListingEntry.setServerVersion("220 FTP server (Version wu-2.6.2) ready.");
        // With this server greeting set, a line with no group column still parses.
        assertEntry("-rw-------   1 admin     1234 Apr 16 18:54 .elm", ".elm", 1234, false, 0600);
    }

    @Test
    void dosListingLinesAndUnixFallback() {
        ListingEntry.setOsName("215 Windows_NT");
        // DOS lines carry no permissions, a <DIR> entry has size 0, and a Unix line still parses
        // under the Windows setting.
        assertEntry("12-18-26  12:20AM       <DIR>          folder", "folder", 0, false, 0);
        assertEntry("12-18-26  12:20AM                 1234 file name.txt", "file name.txt", 1234, false, 0);
        assertEntry("-rw-r--r--   1 owner group     1234 Dec 18 00:20 a.txt", "a.txt", 1234, false, 0644);
    }
}
