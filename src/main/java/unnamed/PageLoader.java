/*
 * Refreshes the panel, then loads pageText into htmlPane only if it is an http or https URL; a
 * load failure is dropped silently.
 */
package unnamed;

import java.io.IOException;

final class PageLoader implements Runnable
{
    private final UploadDropPanel panel;
    PageLoader(UploadDropPanel panel)
    {
        this.panel = panel;
    }
    public final void run()
    {
        panel.refreshPage();
        if (!UploadUtils.isHttpUrl(panel.pageText))
        {
        	return;
        }
        
        try
        {
        	panel.htmlPane.setPage(panel.pageText);
        }
        catch (IOException e)
        {
        	return;
        }		
    }
}
