package unnamed;

public final class FileInfo {

	public long size; //The file size
	int links, permissions;
	boolean symlink;
}
