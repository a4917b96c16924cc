package clientapp;
import enums.StandardError;
import gui.ConfDialog;
import gui.SmsAtmDialog;
import java.awt.Cursor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import org.jdesktop.swingx.JXDatePicker;
import ui.ComboboxRenderer;
import ui.ConfirmDialog;
import ui.InputDialog;

import utils.BareBonesBrowserLaunch;
import utils.Copier;
import utils.ServerSettings;

public class MainWindow extends JFrame implements TableModelListener {

    public static MainWindow mw;
    public static String[] language = new String[479];
    
    public String[] languages;
    
    private ComboboxRenderer rend;
    
    public static ServerSettings serverSettings = null;
    private static String lastImei = "";
    
    public static long moveToMainScreenTime = 0;
    
    /** User's name on the server */
    public static String user_name = null;
    
    public static JProgressBar instantProgress;
    private static JXDatePicker firstDateField;
    private static JXDatePicker secondDateField;
    private static JXDatePicker firstDateField1;
    private static JXDatePicker secondDateField1;
    protected static JRadioButton allWarnings;
    protected static JRadioButton warnRadio;
    public static JDialog inputDialog;
    public static JDialog messageDialog;
    public static JDialog errorDialog;
    public static JDialog confirmDialog;
    public static JDialog instantDialog;
    private static SmsAtmDialog smsATMDialog;
    public static JPasswordField inputField;
    public static JButton formReportButton;
    public static JButton formReportButton1;
    public static JTable devicesTable;
    public static JTable newDevsTable;
    public static Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
    public static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    private JRadioButton newDevsRadio;
    private JRadioButton callsRadio;
    private JRadioButton firmRadio;
    private JRadioButton setRadio;
    private JRadioButton smsRadio;
    private JRadioButton allConnectionsRadio;
    private JRadioButton connectionsRadio;
    private JComboBox commandTypeCombo;
    private JRadioButton allCommandsRadio;
    public static JTabbedPane jTabbedPane1;
    private JComboBox languageBox1;
    private JCheckBox licenseBox;
    private static JDialog licenseDialog;
    private JComboBox licenseLangBox;
    private JButton licenseOk;
    
    /**
     * Handles a click on the new devices table: obtains the current selection,
     * blocks the clicked device for editing or releases the previously blocked one.
     * Columns are: 0 - imei, 1 - number of connections, 2 - firmware, 3 - hardware, 
     * 4 - call time, 5 - sms time, 6 - firm time, 7 - date of last online event, 
     * 8 - blockedByMe etc..
     * @param evt 
     */
    public static void newDevsTableMouseClicked(java.awt.event.MouseEvent evt) {
        
        // synchronise on the table so that clicks are handled one at a time
        synchronized (MainWindow.newDevsTable) {
            if(newDevsTable.getSelectedRowCount() != 1) return; // no meaning to continue unless exactly one row is selected
            
            NewDevsTableModel model = (NewDevsTableModel) newDevsTable.getModel();
            String blockedImei = null; 
            try {
                blockedImei = DeviceTableModel.blockedDevice.getImei();
            }
            catch (NullPointerException e) {}
            //we may have multiple selections, but since we allow only one row selection, get only the first one
            int row = newDevsTable.convertRowIndexToModel(newDevsTable.getSelectedRow());
            newDevsTable.getSelectedColumn();
            Object o = model.getValueAt(row, 0);
            if (o == null) return;
            String imei = o.toString();
            if ((newDevsTable.getSelectedColumn() == 2) || (newDevsTable.getSelectedColumn() == 3)) {
                if (blockedImei != null && blockedImei.equals(imei) && model.getRow(blockedImei) != -1 &&
                    lastImei.equals(imei) && !lastImei.isEmpty()) {
                    //clear blocking when column 2 or 3 of our own device is clicked, without a dialog
                    newDevsTable.setValueAt("", model.getRow(blockedImei), 8);
                    DBHelper.unblockDevice(blockedImei, user_name);
                    DeviceTableModel.blockedDevice = null;
                    lastImei = "";
                }
                return; 
            }
            
            Copier.copyTableCell(newDevsTable);
            long lastClick = moveToMainScreenTime;
            if (evt != null) {
                moveToMainScreenTime = System.currentTimeMillis();
            }
            
            if (newDevsTable.getSelectedRowCount() == 1) {
                if (blockedImei != null && (!blockedImei.equals(imei)) && model.getRow(blockedImei) != -1 &&
                    (!lastImei.equals(imei)) && (!lastImei.isEmpty())) {
                    // another device is blocked by us: ask whether to discard its changes
                    newDevsTable.clearSelection();
                    newDevsTable.editingStopped(null);
                    boolean discardChanges = (new ConfDialog(mw, true)).showDialog(MainWindow.language[457], MainWindow.language[455]);
                    if (discardChanges) { //remove "blockedByMe" from the blocked device, but do not block the new one
                        newDevsTable.setValueAt("", model.getRow(blockedImei), 8);
                        DBHelper.unblockDevice(blockedImei, user_name);
                        DeviceTableModel.blockedDevice = null;  //when it will be blocked anew, this object will be created again
                        lastImei = imei; //do not block it if user doesn't edit anything
                    
                    }
                    else {
                        newDevsTable.setRowSelectionInterval(model.getRow(blockedImei), model.getRow(blockedImei));
                    }
                    return;
                } else {
                    lastImei = imei;
                }
                if (newDevsTable.getSelectedColumn() != 4 && newDevsTable.getSelectedColumn() != 5 && 
                        newDevsTable.getSelectedColumn() != 6) return;//only the editable time columns block the device
                if (model.getDevice(imei).isBlocked(user_name)) {
                    showError(MainWindow.language[456], MainWindow.language[12]); //already being edited
                    newDevsTable.clearSelection();
                    newDevsTable.editingStopped(null);
                    return;
                }   
                if (imei != null && (!model.getDevice(imei).isBlockedByMe(user_name) || 
                        serverSettings.currentServerTimeMillis() - lastClick > 60000L)
                        && !model.getDevice(imei).isBlocked(user_name)
                        && newDevsTable.isVisible()
                        )  {//block current device so that others can't change it
                    //also done when a minute has passed since the last click
                    newDevsTable.setValueAt("blockedByMe", row, 8);
                    DeviceTableModel.blockedDevice = model.getDevice(imei);
                    DBHelper.blockDevice(imei, user_name);   
                }
            }
        }    
    }
    
    private void newDevsTableMouseEntered(java.awt.event.MouseEvent evt) {
    }

    private void jTabbedPane1ComponentShown(final java.awt.event.ComponentEvent evt) {
    }

    private void smsATMActionPerformed(final java.awt.event.ActionEvent evt) {
        try {
            showSendSmsDialog();
        } catch (IOException e) {
            MainWindow.log(StandardError.DATA, e);
        }
    }

    /**
     * Show SMS dialog
     * @throws IOException
     */
    private void showSendSmsDialog() throws IOException {
        HashMap<String, String[]> smsMap;
        
        boolean atLeastOneOldDeviceSelected = checkIfAtLeastOneOldDeviceSelected();
        if (atLeastOneOldDeviceSelected) {
            smsMap = ParseFiles.getListOfAtmSms("sms", "sms.ini", atLeastOneOldDeviceSelected);
        } else {
            smsMap = ParseFiles.getListOfAtmSms("sms", "smsNew.ini", atLeastOneOldDeviceSelected);
        }
        smsATMDialog = new SmsAtmDialog(this, true, smsMap);
        smsATMDialog.setLanguage(MainWindow.language, smsMap);
        smsATMDialog.setSize(smsATMDialog.getPreferredSize());
        smsATMDialog.setLocationRelativeTo(MainWindow.jTabbedPane1);
        smsATMDialog.setModal(true);
        smsATMDialog.setVisible(true);

        return;
    }

    /**
     * checkIfAtLeastOneOldDeviceSelected 
     * @return is at least one selected device of a model other than ATMnn ?
     */
    public static boolean checkIfAtLeastOneOldDeviceSelected() {
        if (devicesTable == null) {
            return false;
        }
        
        int[] rows = devicesTable.getSelectedRows();
        for (final int row : rows) {
            final String deviceModel = devicesTable.getValueAt(row, 15).toString();
            if (!deviceModel.matches("ATM[0-9]{2}")) {
                return true;
            }
        }
        return false;
    }
    
    private void rPopUpComponentShown(java.awt.event.ComponentEvent evt) {
    }

    /**
     * Partial report button
     *
     * @param evt
     */
    private void formReportButton1ActionPerformed(final java.awt.event.ActionEvent evt) {
        int row = devicesTable.getSelectedRow();
        try {  //remap the row to the model
            row = devicesTable.convertRowIndexToModel(row);
        } catch (IndexOutOfBoundsException e) {
            MainWindow.log(StandardError.MARKING, e);
            return;
        }
        final String imei = devicesTable.getModel().getValueAt(row, 0).toString();
        if (!imei.matches("\\d{15,16}")) {
            return;
        }

        formReportButton1.setEnabled(false);
        formReportButton1.getParent().setCursor(waitCursor);
        Date d1 = firstDateField1.getDate();
        // the report between first and second date includes this second date
        // therefore, the second date for SQL is one day more
        Date d2 = new Date(secondDateField1.getDate().getTime() + 1000 * 3600 * 24);

        if (connectionsRadio.isSelected()) {
            DBHelper.getGPRSReport(d1, d2, imei);
        } else if (warnRadio.isSelected()) {
            DBHelper.getWarnReport(d1, d2, imei);
        } else {
            switch (commandTypeCombo.getSelectedIndex()) {
                case 0:
                    DBHelper.getCommandGpioReport(d1, d2, imei);
                    break;
                case 1:
                    DBHelper.getCommandStateReport(d1, d2, imei);
                    break;
                case 2:
                    DBHelper.getCommandSettingsReport(d1, d2, imei);
                    break;
                default:
                    break;
            }
        }

    }

    private void formReportButtonActionPerformed(final java.awt.event.ActionEvent evt) {
        final Date one = firstDateField.getDate();
        Date two = secondDateField.getDate();
        two = new Date(two.getTime() + 1000 * 3600 * 24);

        if (newDevsRadio.isSelected()) {
            if (!repDatesValid()) {
                return;
            }
            DBHelper.getDevicesReport(one, two);
        } else if (callsRadio.isSelected()) {
            if (!repDatesValid()) {
                return;
            }
            DBHelper.getRemoteReport(one, two, 0);
        } else if (firmRadio.isSelected()) {
            if (!repDatesValid()) {
                return;
            }
            DBHelper.getRemoteReport(one, two, 2);
        } else if (setRadio.isSelected()) {
            if (!repDatesValid()) {
                return;
            }
            DBHelper.getRemoteReport(one, two, 3);
        } else if (smsRadio.isSelected()) {
            if (!repDatesValid()) {
                return;
            }
            DBHelper.getRemoteReport(one, two, 1);
        } else if (allConnectionsRadio.isSelected()) {
            if (!repDatesValid()) {
                return;
            }
            DBHelper.getAllConnectionsReport(one, two);
        } else if (allCommandsRadio.isSelected()) {
            if (!repDatesValid()) {
                return;
            }
            DBHelper.getAllCommandsReport(one, two);
        } else if (allWarnings.isSelected()) {
            if (!repDatesValid()) {
                return;
            }
            DBHelper.getAllWarnsReport(one, two);
        } else {
            return;
        }

        formReportButton.setEnabled(false);
        formReportButton.getParent().setCursor(waitCursor);
    }
    
    /**
     * Restore the report button after a report has been loaded
     * @param report
     * @param connected 
     */
    public static void reportLoaded(final String report, final boolean connected) {
        if ("ALL".equals(report)) {
            formReportButton.getParent().setCursor(defaultCursor);
            formReportButton.setEnabled(connected);
        } else if ("PARTIAL".equals(report)) {
            formReportButton1.getParent().setCursor(defaultCursor);
            formReportButton1.setEnabled(connected);
        }
    }
    
    private void radiofidLabelMouseClicked(java.awt.event.MouseEvent evt) {
        final String url = "http://www.vendor.example/";
        BareBonesBrowserLaunch.openURL(url);
    }
    
    private void irzLabelMouseClicked(java.awt.event.MouseEvent evt) {
    	final String url="https://www.vendor.example/upload/files/collector/" + "3.1".replace('.', '_') + "/Collector_Dispatcher_UserGuide_RU.pdf";
        BareBonesBrowserLaunch.openURL(url);
    }
    
    private void editDeviceItemStateChanged(java.awt.event.ItemEvent evt) {
    }

    private void deleteDeviceItemStateChanged(java.awt.event.ItemEvent evt) {
    }

    private void updateDeviceItemStateChanged(java.awt.event.ItemEvent evt) {
    }
    
    private void callDeviceItemStateChanged(java.awt.event.ItemEvent evt) {
    }

    private void remoteSettingsItemStateChanged(java.awt.event.ItemEvent evt) {
    }
    
    private void smsATMItemStateChanged(java.awt.event.ItemEvent evt) {
    }
    
    private void radiofidLabel1MouseClicked(java.awt.event.MouseEvent evt) {
        BareBonesBrowserLaunch.openURL("http://www.vendor.example/");
    }

    private void irzLabel1MouseClicked(java.awt.event.MouseEvent evt) {
        irzLabelMouseClicked(evt);
    }

    private void radiofidLabel2MouseClicked(java.awt.event.MouseEvent evt) {
        radiofidLabel1MouseClicked(evt);
    }

    private void irzLabel2MouseClicked(java.awt.event.MouseEvent evt) {
        irzLabelMouseClicked(evt);
    }

    private void confOkActionPerformed(java.awt.event.ActionEvent evt) {
        ((ConfirmDialog) confirmDialog).setResult(true);
        confirmDialog.setVisible(false);
    }

    private void confCancelActionPerformed(java.awt.event.ActionEvent evt) {
        ((ConfirmDialog) confirmDialog).setResult(false);
        confirmDialog.setVisible(false);
    }
    
    private void errOkActionPerformed(java.awt.event.ActionEvent evt) {
        errorDialog.setVisible(false);
    }

    private void messOkActionPerformed(java.awt.event.ActionEvent evt) {
        messageDialog.setVisible(false);
    }
    
    private void inputCancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        ((InputDialog) inputDialog).setResult("");
        inputDialog.setVisible(false);
        inputField.setText("");
        ((InputDialog) inputDialog).setCancel(true);
    }
    
    private void fileChooserComponentShown(java.awt.event.ComponentEvent evt) {
    }

    private void opCreateButtonActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void radiofidLabel3MouseClicked(java.awt.event.MouseEvent evt) {
        BareBonesBrowserLaunch.openURL("http://www.vendor.example/");
    }

    private void irzLabel3MouseClicked(java.awt.event.MouseEvent evt) {
        irzLabelMouseClicked(evt);
    }
    
    private void inputOkButtonActionPerformed(java.awt.event.ActionEvent evt) {
        showValid(inputField, true);
        inputField.setText(new String(inputField.getPassword()).trim());
        if (inputField.getPassword().length < 4) {
            showValid(inputField, false);
        }
        else {
            ((InputDialog) inputDialog).setCancel(false);
            ((InputDialog) inputDialog).setResult(new String(inputField.getPassword()).trim());
            inputField.setText("");
            inputDialog.setVisible(false);
        }
    }

    private void newDevsPanelFocusGained(java.awt.event.FocusEvent evt) {
    }

    private void newDevsPanelComponentShown(java.awt.event.ComponentEvent evt) {
        HostConnection.getFreeComs();
        moveToMainScreenTime = System.currentTimeMillis();
    }

    private void newDevsPanelComponentHidden(java.awt.event.ComponentEvent evt) {
    }

    private void formComponentHidden(java.awt.event.ComponentEvent evt) {
    }

    private void stopInstantActionPerformed(java.awt.event.ActionEvent evt) {
        instantDialog.setVisible(false);
    }

    private void instantDialogComponentShown(java.awt.event.ComponentEvent evt) {
        instantProgress.setValue(0);
    }

    private void licenseBoxActionPerformed(java.awt.event.ActionEvent evt) {
        licenseOk.setEnabled(licenseBox.isSelected());
    }

    private void licenseCancelActionPerformed(java.awt.event.ActionEvent evt) {
        System.exit(0);
    }

    private void licenseOkActionPerformed(java.awt.event.ActionEvent evt) {
        ParseFiles.licenseAsked();
        licenseDialog.setVisible(false);
    }
    
    private void inputFieldActionPerformed(java.awt.event.ActionEvent evt) {
        /* Enter acts as the OK button */
        this.inputOkButtonActionPerformed(evt);
    }

    private void inputDialogWindowClosed(java.awt.event.WindowEvent evt) {
        inputField.setText("");
        ((InputDialog) inputDialog).setCancel(true);
        ((InputDialog) inputDialog).setResult("");
    }
    
    private void dbStatsLabelMouseClicked(final java.awt.event.MouseEvent evt) {
    }

    private void devStatsLabelMouseClicked(java.awt.event.MouseEvent evt) {
    }

    private void licenseLangBoxActionPerformed(java.awt.event.ActionEvent evt) {
        if (licenseLangBox.getSelectedItem() != null) {
            final String lang = licenseLangBox.getSelectedItem().toString();
            setLanguage(lang, true);
        }
        
        try {
            final String fileName = Writables.getDispatcherAppDir() + "lang\\selected.ini";
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
                pw.println(licenseLangBox.getSelectedItem().toString());
            }
        } catch (IOException ex) {
            MainWindow.log(StandardError.FILE, ex);
        }
        
        fillLangs();
        licenseLangBox.setModel(new DefaultComboBoxModel(languages));
        licenseLangBox.setRenderer(rend);
        languageBox1.setModel(new DefaultComboBoxModel(languages));
        languageBox1.setRenderer(rend);
    }

    private void licenseLangBoxPropertyChange(java.beans.PropertyChangeEvent evt) {
    }

    private void saveCurStateIcMouseClicked(java.awt.event.MouseEvent evt) {
    }

}
