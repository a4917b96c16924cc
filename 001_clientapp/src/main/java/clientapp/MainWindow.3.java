package clientapp;

import channelserver.Device;

import enums.ServiceMessageType;
import enums.StandardError;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import javax.swing.BorderFactory;
import javax.swing.JFileChooser;

import jxl.write.WriteException;
import reports.RemoteReportEntry;
import reports.WriteExcel;
import reports.WriteXML;
import ui.ConfirmDialog;
import ui.InputDialog;
import gui.RoundBorder;
import gui.RoundFieldUI;
import utils.CommonUtils;
import utils.Copier;
import utils.Pair;
import utils.PasswordUtils;
import utils.Validation;

public class MainWindow extends javax.swing.JFrame implements javax.swing.event.TableModelListener {

    private static long lastCheckLogin = 0;
    public static String [] language = new String[479];
    private String tmpDesc = "";
    protected static boolean mainMode = true;

    private final javax.swing.filechooser.FileFilter tc65Filter;
    private final javax.swing.filechooser.FileFilter tu41Filter;
    private final javax.swing.filechooser.FileFilter atm2Filter;

    private static final DateFormat df = new SimpleDateFormat("dd.MM.yyyy");

    public static String user_name = null;

    private static List<String> access_set = null;
    private static String access = null, enc_comm = null,
            mod_modem_set = null, update_set = null,
            add_delete_modem = null, firm_upgrade = null,
            user_pass = null;

    public static javax.swing.JButton SaveDesc;
    private javax.swing.JMenuItem callDevice;
    private javax.swing.JRadioButton commandsRadio;
    protected static javax.swing.JRadioButton warnRadio;
    public static javax.swing.JDialog confirmDialog;
    private javax.swing.JMenuItem deleteDevice;
    public static javax.swing.JTable devicesTable;
    private javax.swing.JMenuItem editDevice;
    public static javax.swing.JRadioButton enterRadio;
    private static org.jdesktop.swingx.JXDatePicker firstDateField;
    public static javax.swing.JButton formReportButton1;
    public static javax.swing.JDialog inputDialog;
    private javax.swing.JMenuItem loadSettings;
    public static javax.swing.JTable newDevsTable;
    public static javax.swing.JRadioButton notEnterRadio;
    public static javax.swing.JPanel notSavedPanel;
    public static javax.swing.JFileChooser openConfFCh;
    public static javax.swing.JPopupMenu rPopUp;
    public static javax.swing.JCheckBox remBox;
    public static javax.swing.JTable remoteReportTable;
    private javax.swing.JMenuItem remoteSettings;
    public static javax.swing.JFileChooser saveReportFileChooser;
    private static org.jdesktop.swingx.JXDatePicker secondDateField;
    public static javax.swing.JTextField selDescription;
    public static javax.swing.JTextField selImei;
    private javax.swing.JMenuItem sendCommand;
    private javax.swing.JMenuItem smsATM;
    public static javax.swing.JLabel unsavedLabel;
    private javax.swing.JMenuItem updateDevice;

    private void devicesTableMouseClicked(java.awt.event.MouseEvent evt) {
       if (!devicesTable.isEnabled())
           return;

        newDevsTable.clearSelection();
        DeviceTableModel model = (DeviceTableModel) devicesTable.getModel();
        int row = devicesTable.rowAtPoint(evt.getPoint());
        int col = devicesTable.columnAtPoint(evt.getPoint());
        if (row < 0 || row >= devicesTable.getRowCount() ||
              col < 0 || col >= devicesTable.getColumnCount())
        {
           return;
        }

        boolean found = false;
        int rows[] = devicesTable.getSelectedRows();
        for (int i : rows) {
            if (i == row) {
                found = true;
                break;
            }
        }

        if (!found && ! evt.isControlDown()) {
            devicesTable.clearSelection();
            devicesTable.changeSelection(row, 0, false, false);
            selImei.setText(model.getValueAt(row, 0).toString());
            selDescription.setText(model.getValueAt(row, 1).toString());
            tmpDesc = selDescription.getText();
        }
        Map<String, Device> devices = DeviceTableModel.getDevices(
                Arrays.stream(devicesTable.getSelectedRows()).mapToObj(
                    i -> model.getValueAt(devicesTable.convertRowIndexToModel(i),
                            0).toString()).collect(Collectors.toSet()));

        for (Device device: devices.values()) {
            if (model.isRemoved(device.getImei())
                    || device.isBlocked()
                    )
            {
                return;
            }
        }

        if (access_set == null || access_set.isEmpty() ||
                (System.currentTimeMillis() - lastCheckLogin) > 5*60*1000) {
            try {
                Pair<Map<String, Integer>, List<String>> access_set_query = DBHelper.addQuery(
                        ServiceMessageType.ACCESS,
                        user_name + "@@@" + PasswordUtils.encrypt(user_pass)
                );
                access_set = access_set_query.getValue();
                Map<String, Integer> map = access_set_query.getKey();
                if (access_set.isEmpty()) {
                    log("No such account for addition modem: name=" + user_name);
                    HostConnection.disconnect();
                    if (!isLoginShowing()) {
                        showLogin(true, "mouse clicked");
                    }
                    return;
                }
                String[] values = access_set.get(0).split("###");

                access = DBHelper.getOrDefault(values, map, "access");

                if (access.equals("1")) {
                    enc_comm = DBHelper.getOrDefault(values, map, "enc_com");
                    mod_modem_set = DBHelper.getOrDefault(values, map, "mod_modem_set");
                    update_set = DBHelper.getOrDefault(values, map, "update_set");
                    add_delete_modem = DBHelper.getOrDefault(values, map, "add_delete_modem");
                    firm_upgrade = DBHelper.getOrDefault(values, map, "firm_upgrade");
                }
                lastCheckLogin = System.currentTimeMillis();
            }
            catch (Exception ex) {
                log(StandardError.SERVER, ex);
            }
        }
        editDevice.setEnabled(false); //включает/выключаем кнопки
        callDevice.setEnabled(false);
        deleteDevice.setEnabled(false);
        smsATM.setEnabled(false);
        updateDevice.setEnabled(false);
        remoteSettings.setEnabled(false);
        sendCommand.setEnabled(false);
        loadSettings.setEnabled(false);
        selDescription.setBorder(BorderFactory.createLineBorder(new Color(143,143,143,1))); //сбрасываем рамку
        selDescription.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(),
                BorderFactory.createEmptyBorder(1,5,1,1)));
        selDescription.setUI(new RoundFieldUI());
        int[] r = devicesTable.getSelectedRows();
        if(r.length > 0) {
            r[0] = devicesTable.convertRowIndexToModel(r[0]);
            if (r.length == 1) {
                selImei.setText(model.getValueAt(r[0], 0).toString());
                selDescription.setText(model.getValueAt(r[0], 1).toString());
//device report
                if(formReportButton1ShouldBeEnabled()) {
                    formReportButton1.setEnabled(true);
                }
                tmpDesc = selDescription.getText();
                SaveDesc.setEnabled(false);
            } else {
                selImei.setText("");
                selDescription.setText("");
                formReportButton1.setEnabled(false);
                tmpDesc = "";
            }

            boolean allDev = true, allLast = true, all = true, allCommands = true;
            boolean allHaveFirstConnection = Math.abs(Objects.requireNonNull(
                    devices.get(model.getValueAt(r[0], 0).toString())
                ).getChannel()) == 1;

            all &= !model.getValueAt(r[0], 15).toString().startsWith("ATM");
            allDev = model.getValueAt(r[0], 15).toString().equals(language[189]);

            String prot = model.getValueAt(r[0], 17).toString();
            allCommands = !allDev && !prot.isEmpty() && !all &&
                    Integer.parseInt(prot.substring(0, prot.indexOf("."))) * 1000 +
                            Integer.parseInt(prot.substring(prot.indexOf(".") + 1)) >= 1000;
            for(int i = 1; i < r.length; i++) {
                r[i] = devicesTable.convertRowIndexToModel(r[i]);
                allHaveFirstConnection &= Math.abs(Objects.requireNonNull(
                        devices.get(model.getValueAt(r[i], 0).toString())
                ).getChannel()) == 1;
                boolean allDev1 = model.getValueAt(r[i], 15).toString().equals(language[189]);
                if (allDev != allDev1)
                    allLast = false;
                allDev &= allDev1;
                all &= !model.getValueAt(r[0], 15).toString().startsWith("ATM");
                prot = model.getValueAt(r[i], 17).toString();

                allCommands =
                        allCommands &&
                        !allDev1 && !prot.isEmpty() && !all &&
                                Integer.parseInt(prot.substring(0, prot.indexOf("."))) * 1000 +
                                Integer.parseInt(prot.substring(prot.indexOf(".") + 1)) >= 1000;
            }
            commandsRadio.setEnabled(true);
            warnRadio.setEnabled(true);
            switch (evt.getButton()) {
                case MouseEvent.BUTTON1:
                    Copier.copyTableCell(devicesTable);
                    break;
                default:
                    break;
                case MouseEvent.BUTTON3:
                    Device dev = devices.get(model.getValueAt(r[0], 0).toString());

                    editDevice.setEnabled(
                            r.length == 1 &&
                            (!Objects.requireNonNull(dev).isBlocked() || dev.isBlockedByMe())
                    );
                    callDevice.setEnabled(!all);
                    smsATM.setEnabled(!all && !allDev && allLast);
                    updateDevice.setEnabled(!all && allLast && !allDev);
                    remoteSettings.setEnabled(!all && allLast && !allDev);
                    deleteDevice.setEnabled(true);
                    sendCommand.setEnabled(allCommands && !allDev);
                    loadSettings.setEnabled(allCommands && !allDev);

                    if (Objects.equals(access, "1")) {
                        if (Objects.equals(enc_comm, "0")) {
                            sendCommand.setEnabled(false);
                        }

                        if (Objects.equals(mod_modem_set, "0")) {
                            editDevice.setEnabled(false);
                        }

                        if (Objects.equals(update_set, "0")) {
                            remoteSettings.setEnabled(false);
                        }

                        if (Objects.equals(add_delete_modem, "0")) {
                            deleteDevice.setEnabled(false);
                        }
                        if (Objects.equals(firm_upgrade, "0")) {
                            updateDevice.setEnabled(false);
                        }
                    }

                    if (!mainMode || !allHaveFirstConnection) {
                        remoteSettings.setEnabled(false);
                        updateDevice.setEnabled(false);
                    }
                    rPopUp.show(devicesTable, evt.getX(), evt.getY());
                    break;
            }
            selDescription.setEnabled(false);
            SaveDesc.setEnabled(false);
            if (Objects.equals(access, "1") && Objects.equals(mod_modem_set, "0")) {
                selDescription.setEnabled(false);
                SaveDesc.setEnabled(false);
            }
        }
    }

    /**
     * @param evt событие нажатия по пунктру меню "выйти на связь" во всплывающем из таблицы
     *            списке устройств
     */
    private void callDeviceActionPerformed(java.awt.event.ActionEvent evt) { 
        int[] rows = devicesTable.getSelectedRows();
        if (rows == null || rows.length == 0)
            return;
        for (int i = 0; i < rows.length; i++) {
            rows[i] = devicesTable.convertRowIndexToModel(rows[i]);
        }
        List<String> imeis = new ArrayList<>();
        List<String> errorIms = new ArrayList<>();

        for (int row :
                rows) {
            String imei = devicesTable.getModel().getValueAt(row, 0).toString();
            String sim = devicesTable.getModel().getValueAt(row, 11).toString();
            if ((sim.equals("1") &&
                            Validation.isPhone(devicesTable.getModel().getValueAt(row, 12).toString(), false))
                    || (sim.equals("2") &&
                            Validation.isPhone(devicesTable.getModel().getValueAt(row, 13).toString(), false)))
                imeis.add(imei);
            else
                errorIms.add(imei);
        }

        if (!errorIms.isEmpty()) {
            showMessage(language[444] + " : " + errorIms.get(0) +
                    (errorIms.size() == 1? "." : ",.. (" + errorIms.size() + ")"), language[12]);
        }
        if (!imeis.isEmpty())
            HostConnection.callDevices(imeis, user_name);

    }

    private void remote2excelButtonActionPerformed(java.awt.event.ActionEvent evt)                                                   
    {                                                       
        WriteExcel remoteRep = new WriteExcel();
//установка имени файла по умолчанию
        String type = "";
        switch (((RemoteReportEntry)((RemoteReportTableModel) remoteReportTable.getModel()).
                getData().getFirst()).entryType){
            case -1:
            case 1:
                type = language[87];
                break;
            case 0:
                type = language[197];
                break;
            case 2:
                type = language[198];
                break;
            case 3:
                type = language[199];
                break;
        }
        type = type.replaceAll("</?html>","").replaceAll("<br>"," ");

        CommonUtils.setFileChooserExcelMode(saveReportFileChooser);
        if(!df.format(firstDateField.getDate()).equals(df.format(secondDateField.getDate()))) {
            saveReportFileChooser.setSelectedFile(new File("Reports/" + type + " " +
                    df.format(firstDateField.getDate()) + " - " +
                    df.format(secondDateField.getDate()) + ".xls"));
        } else {
            saveReportFileChooser.setSelectedFile(new File("Reports/" + type + " " +
                    df.format(firstDateField.getDate()) + ".xls"));
        }
        int returnVal = saveReportFileChooser.showDialog(this, language[90]);
        if (returnVal == JFileChooser.APPROVE_OPTION){
            File file = saveReportFileChooser.getSelectedFile();
            if (file.exists()) {
                prepareConfirm(language[178], language[179]);
                boolean res = ((ConfirmDialog)confirmDialog).showDialog();
                if(!res){
                    remote2excelButtonActionPerformed(evt);
                    return;
                }
            }
            remoteRep.setOutputFile(file.getAbsolutePath());                                                                 

            try {
                remoteRep.writeRemoteReport(
                        ((RemoteReportTableModel) remoteReportTable.getModel()).getData(),
                        remoteReportTable.getModel().getColumnName(1));
            } catch (IOException | WriteException ex) {
                log(StandardError.DATA, ex);                
                showError(language[136], language[12]);
            }
        }
    }

    private void remote2xmlButtonActionPerformed(java.awt.event.ActionEvent evt)
    {                                                            
        String type = "";
        switch (((RemoteReportEntry)((RemoteReportTableModel) remoteReportTable.getModel()).
                getData().getFirst()).entryType){
            case -1:
            case 1:
                type = language[87];
                break;
            case 0:
                type = language[197];
                break;
            case 2:
                type = language[198];
                break;
            case 3:
                type = language[199];
                break;
        }
        type = type.replaceAll("</?html>","").replaceAll("<br>"," ");

        CommonUtils.setFileChooserXmlMode(saveReportFileChooser);
        saveReportFileChooser.setSelectedFile(new File("Reports/" + type + " " +
                df.format(firstDateField.getDate()) + " - " +
                df.format(secondDateField.getDate()) + ".xml"));
        int returnVal = saveReportFileChooser.showDialog(this, language[90]);
        if (returnVal == JFileChooser.APPROVE_OPTION){
            File file = saveReportFileChooser.getSelectedFile();
            if (file.exists()) {
                prepareConfirm(language[178], language[179]);
                boolean res = ((ConfirmDialog)confirmDialog).showDialog();
                if(!res){
                    remote2xmlButtonActionPerformed(evt);
                    return;
                }
            }
            WriteXML.setOutputFile(file.getAbsolutePath());

            try {
                WriteXML.writeRemoteReport(((RemoteReportTableModel) remoteReportTable.getModel())
                                .getData(), remoteReportTable.getModel().getColumnName(1).
                        equals(MainWindow.language[77]));
            } catch (FileNotFoundException ex) {
                log(StandardError.FILE, ex);
                showError(language[136], language[12]);
            }
        }

    }

    private void remoteSettingsActionPerformed(java.awt.event.ActionEvent evt)
    {
        int rows[] = devicesTable.getSelectedRows();
        if (rows == null || rows.length < 1)
            return;
        String[] imeis = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = devicesTable.convertRowIndexToModel(rows[i]);
        }

        boolean tc65 = devicesTable.getModel().getValueAt(rows[0], 15).equals(language[189]);
        boolean tu41 = devicesTable.getModel().getValueAt(rows[0], 15).equals("TU41");
        imeis[0] = devicesTable.getModel().getValueAt(rows[0], 0).toString();
        for(int i = 1; i < rows.length; i++) {
            imeis[i] = devicesTable.getModel().getValueAt(rows[i], 0).toString();
            if (devicesTable.getModel().getValueAt(rows[i], 15).equals(language[189]) != tc65) {
                showError(language[2], language[12]);
                return;
            }
        }
        if (tc65)
            openConfFCh.setFileFilter(tc65Filter);
        else
            if (tu41)
                openConfFCh.setFileFilter(tu41Filter);
            else
                openConfFCh.setFileFilter(atm2Filter);
        openConfFCh.setVisible(true);
        int returnVal = openConfFCh.showOpenDialog(this);
        File file;
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            file = openConfFCh.getSelectedFile();
            try (InputStream is = new FileInputStream(file)) {
                byte[] b = new byte[is.available()];
                is.read(b);
                String[] saved = ParseFiles.getServicePass(imeis);
                int notSaved = 0;
                for (String aSaved : saved) {
                    if (aSaved == null) {
                        notSaved++;
                    }
                }
                if (notSaved > 0) {
                    if (notSaved != imeis.length) {
                        unsavedLabel.setText(language[241] + " " + notSaved + " " + language[242]);
                        notSavedPanel.setVisible(true);
                        notEnterRadio.setSelected(true);
                        notEnterRadioActionPerformed(new ActionEvent(notSavedPanel, 0, ""));
                        inputDialog.setPreferredSize(new Dimension(500, 265));
                        inputDialog.setSize(inputDialog.getPreferredSize());
                    } else {
                        notSavedPanel.setVisible(false);
                        enterRadio.setSelected(true);
                        enterRadioActionPerformed(new ActionEvent(notSavedPanel, 0, ""));
                        inputDialog.setPreferredSize(new Dimension(500, 170));
                        inputDialog.setSize(inputDialog.getPreferredSize());
                    }
                    String pass = showInput(language[218]);
                    if (((InputDialog) inputDialog).getCancel()) {
                        return;
                    }
                    int j = 0;
                    if (enterRadio.isSelected()) {
                        String[] newIms = new String[notSaved];
                        for (int i = 0; i < saved.length; i++) {
                            if (saved[i] == null) {
                                saved[i] = pass;
                                newIms[j] = imeis[i];
                                j++;
                            }
                        }
                        if (remBox.isSelected()) {
                            ParseFiles.rememberServicePass(newIms, pass);
                        }
                    } else { //не вводить
                        String[] ims = new String[imeis.length - notSaved];
                        j = 0;
                        for (int i = 0; i < imeis.length; i++) {
                            if (saved[i] != null) {
                                ims[j] = imeis[i];
                                j++;
                            }
                        }
                        imeis = ims;
                    }
                }
                HostConnection.sendRemoteSettings(imeis, b, tc65, saved, user_name + ": "
                        + file.getCanonicalPath());
            }
            catch (IOException e) {
                log(StandardError.FILE, e);
                showError(language[169], language[12]);
            }
        }
    }

    private void newDevsTableComponentShown(java.awt.event.ComponentEvent evt) {
    }
}
