package unnamed;

/**
 * One parsed FTP listing line. A null name means the line could not be parsed.
 */
public class ListingEntry implements FtpFile
{
    private static String osName = "";
    private static String serverVersion = "";

    FileInfo fileInfo;
    String name;

    /**
     * Constructor used by subclasses.
     */
    protected ListingEntry(byte marker)
    {
    }

    /**
	 * The constructor.
	 */
    protected ListingEntry()
    {
    }


	/**
	 * Parses a string and creates a listing entry.
	 * 
	 * @param entry The string to be parsed
	 * @return A <code>FtpFile</code> object, or null if the entry could not be parsed
	 */
    public static FtpFile parse(String entry)
    {
    	FtpFile listingEntry = null;
		// An OS name containing "MS" or "Windows" tries the DOS format first and falls back to the
		// Unix parser when it gives no name. The empty default selects Unix.
		boolean windows = (osName.indexOf("MS") != -1) || (osName.indexOf("Windows") != -1);
		// DOS
		if (windows)
		{
			listingEntry = new DosListingEntry(entry);
			if (listingEntry.getName() == null)
			{
				try
				{
					listingEntry = new UnixListEntry(entry);
				} 
				catch (Exception e)
				{
					return null;
				}
			}
		}
		else
		{
			// UNIX
			if (entry.startsWith("total") == false)
			{
				listingEntry = new UnixListEntry(entry);
			}
		}

		// Skipped or unparsed lines both return null.
		if (listingEntry == null || listingEntry.getName() == null)
		{
			return null;
		}
		return listingEntry;
	}

    /**
     * @return Getter for the entry name
     */
    public final String getName()
    {
        return name;
    }

    /**
     * @return The getter for the FileInfo variable fileInfo.
     */
    public final FileInfo getFileInfo()
    {
        return fileInfo;
    }

    /**
     * Setter for private String variable osName
     * @param osName
     */
    public static void setOsName(String osName)
    {
        ListingEntry.osName = osName;
    }

    /**
     * Setter for private String variable serverVersion
     * @param version 
     */
    public static void setServerVersion(String version)
    {
        ListingEntry.serverVersion = version;
    }

    /**
     * Helper method to determine whether the ftp server is WuFtpd
     */
    public static boolean isWuFtpServer()
    {
        // A null version counts as not wu-ftpd. Otherwise it matches on the "Version wu-2"
        // substring.
        if (serverVersion == null)
        {
            return false;
        }

        if (serverVersion.indexOf("Version wu-2") != -1)
        {
            return true;
        }

        return false;
    }    
}
