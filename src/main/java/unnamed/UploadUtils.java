package unnamed;

import java.io.File;
import java.net.URLConnection;
import java.util.Calendar;

import javax.swing.JOptionPane;
import javax.swing.Timer;

public final class UploadUtils
{
    protected int retryCount = 0;
    protected String tempDir = "";
    protected JOptionPane dialog = null;

    public UploadUtils()
    {
        Timer timer = new Timer(1000, new EmptyActionListener(this));
        String tempPath = System.getProperty("java.io.tmpdir") + File.separator +
                "uploader" + Calendar.getInstance().getTimeInMillis();

        URLConnection.getFileNameMap();

    }

    /**
     * Every file is accepted.
     */
    public static boolean accept(File f)
    {
        return true;
    }

    public static boolean isHttpUrl(String url)
    {
        if (!url.startsWith("http://") &&
            !url.startsWith("https://"))
            return false;
        return true;
    }

    public static boolean isMacOs()
    {
        // Requires an exact, case-sensitive match of the os.name property.
        return System.getProperty("os.name").equals("Mac OS X");
    }
}
