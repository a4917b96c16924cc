package ui;

import javax.swing.JDialog;

public class ConfirmDialog extends JDialog
{
    private boolean result = false;

    public void setResult(boolean res)
    {
        this.result = res;
    }

    public boolean showDialog()
    {
        this.result = false; // закрытие окна крестиком - отказ
        this.setVisible(true);
        return result;
    }
}
