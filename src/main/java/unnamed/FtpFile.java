package unnamed;

/**
 * A file named in an FTP directory listing.
 */
public interface FtpFile
{
	public String getName();
}
