/*
 * Holds a string result and a cancel flag for a dialog. showDialog clears the flag, shows the
 * dialog and returns result; for a modal dialog, that is whatever setResult stored before it
 * closed.
 */
package ui;

import javax.swing.JDialog;

public class InputDialog extends JDialog
{
    /**
     * showDialog does not reset this, so a later call returns the previous value unless setResult
     * runs again.
     */
    private String result = "";
    private boolean cancel = false;

    public void setResult(String res)
    {
        this.result = res;
    }

    public String showDialog()
    {
        this.cancel = false;
        this.setVisible(true);
        return result;
    }

    public void setCancel(boolean cancel)
    {
        this.cancel = cancel;
    }

    public boolean getCancel()
    {
        return cancel;
    }
}
