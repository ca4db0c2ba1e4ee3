/*
 * Forwards every action event to the progress dialog's onCancel handler.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ActionForwarder implements ActionListener
{
    private final ProgressDialog handler;
    ActionForwarder(ProgressDialog handler)
    {
        this.handler = handler;
    }
    public final void actionPerformed(ActionEvent e)
    {
        handler.onCancel(e);
    }
}
