/*
 * Callbacks that are each given a PageEvent, one when an upload starts and one when it ends.
 */
package unnamed;

public interface UploadListener
{
	public void onUploadStart(PageEvent e);
	public void onUploadEnd(PageEvent e);
}
