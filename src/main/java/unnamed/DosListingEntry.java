/*
 * Parses one DOS-style listing line by fixed columns: the date and time at the start, then "<DIR>"
 * or a size, then the name from column 39 to the end.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public final class DosListingEntry extends ListingEntry
{
    DosListingEntry()
    {
        super((byte) 0);
    }

	public DosListingEntry(String entry)
	{
		super((byte) 0);
		fileInfo = new FileInfo();
		// Directories skip the size, which stays at FileInfo's default; a line shorter than 39
		// characters throws.
		if (!entry.substring(24, 29).equals("<DIR>"))
		{
			String sizing = entry.substring(30, 39);
			if (sizing == null)
				sizing = "0";
			try
			{
				fileInfo.size = Long.parseLong(sizing.trim());
			} 
			catch (Exception e) 
			{
				// An unparsable size returns with name still null, which parse treats as a failed
				// parse.
				return;
			}
		}

		String dateStr = entry.substring(0,9) + entry.substring(10,17);
		SimpleDateFormat sdf = new SimpleDateFormat("MM-DD-yyHH:mm");
		try
		{
			sdf.parse(dateStr);
		} 
		catch(ParseException p) 
		{
		}
		name = entry.substring(39, entry.length());
	}
}
