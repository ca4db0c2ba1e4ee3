package unnamed;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Specifies a line item in the listing of ftp directory contents.
 *
 */
public final class UnixListEntry extends ListingEntry {

	/**
	 * Parses one line of a Unix style directory listing.
	 *
	 * @param lines The listing line.
	 */
	public UnixListEntry(String lines) {
		super((byte) 0);
		final String lineArray[] = lines.split(" ");
		final Calendar cal = Calendar.getInstance();
		int index = 0;
		String dating = "";

		//Check to make sure there are enough fields in the
		//line to create a valid entry.
		if (lineArray.length < 8) {
			name = null;
			return;
		}
		for (int i = 0; i < lineArray.length; i++) {
			if (lineArray[i].trim().equals("")) {
				// repeated spaces give empty fields, just ignore them and move along
				continue;
			}
			switch (index) {
				case 0:
					fileInfo = new FileInfo();
					//just fill the FileInfo object with permissions, symlink status etc.
					final String line = lineArray[i]; //permissions line looks like:       drwxrwxrwx
					fileInfo.symlink = (line.charAt(0) == 'l');
					if (line.charAt(1) == 'r') {
						fileInfo.permissions |= 4; // 4 means readable 
					}
					if (line.charAt(2) == 'w') {
						fileInfo.permissions |= 2; // 2 means writable
					}
					if (line.charAt(3) == 'x') {
						fileInfo.permissions |= 1; // 1 means executable
					}
					fileInfo.permissions <<= 3;
					if (line.charAt(4) == 'r') {
						fileInfo.permissions |= 4; // 4 means readable 
					}
					if (line.charAt(5) == 'w') {
						fileInfo.permissions |= 2; // 2 means writable
					}
					if (line.charAt(6) == 'x') {
						fileInfo.permissions |= 1; // 1 means executable
					}
					fileInfo.permissions <<= 3;
					if (line.charAt(7) == 'r') {
						fileInfo.permissions |= 4; // 4 means readable 
					}
					if (line.charAt(8) == 'w') {
						fileInfo.permissions |= 2; // 2 means writable
					}
					if (line.charAt(9) == 'x') {
						fileInfo.permissions |= 1; // 1 means executable
					}
					break;
				case 1:
					try {
						Integer.parseInt(lineArray[i]);
					}
					catch (NumberFormatException ex) {
					}
					break;
				case 2:
					try {
						Integer.parseInt(lineArray[i]); //ignore owner
					}
					catch (NumberFormatException ex) {
					}
					break;
				case 3:
					try {
						fileInfo.links = Integer.parseInt(lineArray[i]);
					}
					catch (NumberFormatException ex) {
						fileInfo.links = 0;
					}
					break;
				case 4:
					try {
						fileInfo.size = Long.parseLong(lineArray[i]);
					}
					catch (NumberFormatException ex) {
						//
						// the file length field may be empty:
						// take the previous value as the length
						// and treat this field again as the next entry
						//
						// example of target entry...
						//
						// -rw-------    1 admin    root            0   16 Apr 18:54 .elm
						//
						if ( isWuFtpServer() ) {
							fileInfo.size = fileInfo.links;
							fileInfo.links = 0;
							i--;
						}
					}
					break;
				case 5:
					final int index1 = lineArray[i + 2].indexOf(":");
				case 6:
					dating += (lineArray[i] + " ");
					break;
				case 7:
					dating += (lineArray[i]);
					try {
						if (lineArray[i].indexOf(":") != -1) {
							final SimpleDateFormat format = new SimpleDateFormat("yyyy MMM dd HH:mm");
							dating = (cal.get(Calendar.YEAR) + " " + dating);
							format.parse(dating);
						}
						else {
							final SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy");
							format.parse(dating);
						}
					}
					catch (Exception ex) {
						System.err.println("unparsable data for " + lines);
					}
					break;
				case 8:
					name = lineArray[i] == null ? "" : lineArray[i];
					break;
				case 9:
					if (i > 8) {
						while (i < lineArray.length) {
							if (fileInfo.symlink && lineArray[i].trim().equals("->")) {
								//this is the symlink case
								i++;
								break;
							} //in some rare cases there may be a filename with spaces
							name += (" " + lineArray[i++]);
						}
					}
					break;
			}
			index++;
		}
		name = name.trim(); //trim leading and trailing spaces.
	}

	UnixListEntry() {
		super((byte) 0);
	}
}
