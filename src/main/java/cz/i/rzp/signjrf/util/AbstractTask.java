/*
 * Base for Swing background tasks that write status text into a label. The default doInBackground
 * and done only log, and setMsg moves label updates onto the event dispatch thread when needed.
 */
package cz.i.rzp.signjrf.util;

import java.awt.Color;
import java.awt.EventQueue;

import javax.swing.JLabel;
import javax.swing.SwingWorker;

public abstract class AbstractTask extends SwingWorker<Object, String> {

    protected JLabel msgL;

    public AbstractTask(JLabel aL) {
        msgL = aL;
    }

    @Override
    public Object doInBackground() {
        Log.log.info("doInBackground()");
        return null;
    }

    @Override
    public void done() {
        Log.log.info("done()");
    }

    /**
     * On the event dispatch thread the text is set at once. From any other thread the update is
     * queued there, and only that queued path also resets the text colour to black.
     */
    protected final void setMsg(final String msg) {
        if (EventQueue.isDispatchThread()) {
            Log.log.info("setMsg1 " + msg);
            msgL.setText(msg);
        } else {
            Log.log.info("setMsg2 " + msg);
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    msgL.setForeground(Color.BLACK);
                    msgL.setText(msg);
                }
            });
        }
    }

}
