/*
 * Event with a page URL, a content type (text/html by default) and a status.
 */
package unnamed;

import java.util.EventObject;

public final class PageEvent extends EventObject
{
    public String url;
    public String contentType = "text/html";
    public int status = 0;
    public PageEvent(Object obj)
    {
        super(obj);
    }
}
