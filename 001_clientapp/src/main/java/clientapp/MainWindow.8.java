package clientapp;
import enums.StandardError;
import gui.ChangeDialog;
import gui.CommandsReportDialog;
import gui.DeliveryPanel;
import gui.RawSmsDialog;
import gui.SavePassDialog;
import gui.SendCommandDialog;
import gui.SetComProgress;
import gui.SmsAtmDialog;
import gui.UpdDialog;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import org.apache.poi.ss.usermodel.Row;
import org.jdesktop.swingx.JXDatePicker;
import ui.ConfirmDialog;
import ui.DefaultTableHeaderCellRenderer;
import ui.VertHeaderRenderer;

public class MainWindow extends JFrame implements TableModelListener {

    public static MainWindow mw;

    public static String[] language = new String[479];

    static String selectedLang = null;

    private static final int[] deviceReportTableColumnWidths = {110, 97, 97, 227, 45, 37, 122, 80, 80, 110, 37};

    public static SetComProgress scp = null;
    public static CommandsReportDialog crd = null;
    public static CommandsReportDialog crdg = null;
    public static Thread enterButtonTimerThread;

    public static int alive = 0;
    private static Thread checkNewThread;

    private static JTextField afterField;
    protected static JRadioButton allWarnings;
    public static JDialog changeDialog;
    protected static JRadioButton warnRadio;
    public static JDialog confirmDialog;
    public static JLabel curLabel;
    private static JTextField delPhoneField;
    private static JTextField mailField;
    private static JTextField delSinceHField;
    private static JTextField delMailSinceHField;
    private static JTextField delSinceMField;
    private static JTextField delMailSinceMField;
    private static JTextField delTillHField;
    private static JTextField delMailTillHField;
    private static JTextField delTillMField;
    private static JTextField delMailTillMField;
    private static JCheckBox delTimeCheck;
    private static JCheckBox delTimeCheck2;
    private static JCheckBox smsSendBox;
    private static JCheckBox mailSendBox;
    public static JTable devicesReportTable;
    public static JTable devicesTable;
    public static JCheckBox enablePeriodSavingCsqData;
    public static JCheckBox enablePeriodSavingGprsData;
    public static JButton enterButton;
    private static JXDatePicker firstDateField;
    private static JXDatePicker firstDateField1;
    public static JButton formReportButton;
    public static JButton formReportButton1;
    public static JTable gprsTable;
    public static JDialog inputDialog;
    public static JTabbedPane jTabbedPane1;
    public static JPanel loginPanel;
    public static JTable newDevsTable;
    private static JCheckBox onlineInfCheck;
    private static JDialog rawSmsDialog;
    private static JDialog savePassDialog;
    public JTextField savingCsqDataPeriod;
    public JTextField savingGprsDataPeriod;
    private static JXDatePicker secondDateField;
    private static JXDatePicker secondDateField1;
    public static JDialog sendCommandDialog;
    private static JPanel servConnectPanel;
    protected DeliveryPanel servDelTab;
    private static JDialog showColumnsDialog;
    private static SmsAtmDialog smsATMDialog;

    public static JDialog statisticSettingsDialog;
    private static JDialog updDialog;
    public static JLabel validDataLabel;

    public static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

    private void secondDateFieldActionPerformed(java.awt.event.ActionEvent evt) {
        if (firstDateField.getDate() != null) {
            setUpperBoundForDatePicker(firstDateField, secondDateField);
        }
        formReportButton.setEnabled(formReportButtonShouldBeEnabled());
    }

    private void firstDateField1ActionPerformed(java.awt.event.ActionEvent evt) {
        if (firstDateField1.getDate() != null) {
            setLowerBoundForDatePicker(firstDateField1, secondDateField1);
        }
        formReportButton1.setEnabled(formReportButton1ShouldBeEnabled());
    }

    private void secondDateField1ActionPerformed(java.awt.event.ActionEvent evt) {
        if (secondDateField1.getDate() != null) {
            setUpperBoundForDatePicker(firstDateField1, secondDateField1);
        }
        formReportButton1.setEnabled(formReportButton1ShouldBeEnabled());
    }

    private void saveReportFileChooserActionPerformed(java.awt.event.ActionEvent evt) {

    }

    private void enableGpioStateListenerActionPerformed(java.awt.event.ActionEvent evt) {

    }

    private void clearGprsCsqDateButtonActionPerformed(java.awt.event.ActionEvent evt) {

        prepareConfirm(language[431], language[430]);
        boolean res = ((ConfirmDialog) confirmDialog).showDialog();
        if (!res) {
            return;
        }
        if (DBHelper.truncateGprsCsqTables()) {
            showMessage(language[432], language[430]);
        } else {
            showMessage(language[433], language[430]);
        }

    }

    private void statisticSettingsCancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        statisticSettingsDialog.dispose();
    }

    private void enablePeriodSavingGprsDataActionPerformed(java.awt.event.ActionEvent evt) {

    }

    private void savingCsqDataPeriodActionPerformed(java.awt.event.ActionEvent evt) {

    }

    private void enablePeriodSavingCsqDataActionPerformed(java.awt.event.ActionEvent evt) {
        if (!enablePeriodSavingCsqData.isSelected()) {
            showMessage(language[435], language[429]);
        }
    }

    private void statisticSettingsSaveButtonActionPerformed(java.awt.event.ActionEvent evt) {
        ParseFiles.setStatisticDataSettings(String.valueOf(enablePeriodSavingGprsData.isSelected()), String.valueOf(enablePeriodSavingCsqData.isSelected()), savingGprsDataPeriod.getText(), savingCsqDataPeriod.getText());
        statisticSettingsDialog.dispose();
    }

    private void statisticSettingsDialogButtonActionPerformed(java.awt.event.ActionEvent evt) {
        enablePeriodSavingGprsData.setSelected(Boolean.valueOf(ParseFiles.getStatisticDataSettings("ENABLE_GPRS_DATA_STORE")));
        enablePeriodSavingCsqData.setSelected(Boolean.valueOf(ParseFiles.getStatisticDataSettings("ENABLE_CSQ_DATA_STORE")));
        savingCsqDataPeriod.setText(ParseFiles.getStatisticDataSettings("CSQ_DATA_PERIOD_STORE"));
        savingGprsDataPeriod.setText(ParseFiles.getStatisticDataSettings("GPRS_DATA_PERIOD_STORE"));

        statisticSettingsDialog.setLocationRelativeTo(MainWindow.this);
        statisticSettingsDialog.setModal(true);
        statisticSettingsDialog.setVisible(true);
    }

    private void savingGprsDataPeriodActionPerformed(java.awt.event.ActionEvent evt) {

    }

    private void allCommandsRadioActionPerformed(java.awt.event.ActionEvent evt) {

    }

    // Writes an "hour:minutes" label into the cell, moving negative minute offsets back into the previous hour.
    private void ColumnTime(int time, String Minutes, int Cell1, Row R) {
        if (!"50".equals(Minutes)) {
            for (int i = 0; i < 6; i++) {
                if ("-10".equals(Minutes)) {
                    Minutes = "50";
                    if (time != 0) {
                        time--;
                    } else {
                        time = 23;
                    }
                }
                if ("-20".equals(Minutes)) {
                    Minutes = "40";
                    if (time != 0) {
                        time--;
                    } else {
                        time = 23;
                    }
                }
                if ("-30".equals(Minutes)) {
                    Minutes = "30";
                    if (time != 0) {
                        time--;
                    } else {
                        time = 23;
                    }
                }
                if ("-40".equals(Minutes)) {
                    Minutes = "20";
                    if (time != 0) {
                        time--;
                    } else {
                        time = 23;
                    }
                }
                if ("-50".equals(Minutes)) {
                    Minutes = "10";
                    if (time != 0) {
                        time--;
                    } else {
                        time = 23;
                    }
                }
                if ("0".equals(Minutes)) {
                    R.createCell(Cell1).setCellValue(time + ":00");
                } else {
                    R.createCell(Cell1).setCellValue(time + ":" + Minutes);
                }
            }
        } else {
            R.createCell(Cell1).setCellValue(time + ":" + Minutes);
        }
    }

    static void updSettingsLoaded(String imei, String state, String path) {
        if (scp != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    scp.updState(imei, state, path, true);
                }
            });
        }
    }

    static void fillDelSet(LinkedList<String> res) {
        Iterator<String> it = res.iterator();
        smsSendBox.setSelected(it.next().equals("+"));
        delPhoneField.setText(it.next());
        delPhoneField.setEnabled(smsSendBox.isSelected());
        delTimeCheck.setEnabled(smsSendBox.isSelected());
        String tt = it.next();
        if (tt != null && !tt.isEmpty()) {
            delTimeCheck.setSelected(true);
            String[] st = tt.split("-");
            delTillHField.setText(st[0].split(":")[0]);
            delTillMField.setText(st[0].split(":")[1]);
            delSinceHField.setText(st[1].split(":")[0]);
            delSinceMField.setText(st[1].split(":")[1]);
            mw.delTimeCheckActionPerformed(null);
        }
        mailSendBox.setSelected(it.next().equals("+"));
        mailField.setText(it.next());
        mailField.setEnabled(mailSendBox.isSelected());
        delTimeCheck2.setEnabled(mailSendBox.isSelected());
        tt = it.next();
        if (tt != null && !tt.isEmpty()) {
            delTimeCheck2.setSelected(true);
            String[] st = tt.split("-");
            delMailTillHField.setText(st[0].split(":")[0]);
            delMailTillMField.setText(st[0].split(":")[1]);
            delMailSinceHField.setText(st[1].split(":")[0]);
            delMailSinceMField.setText(st[1].split(":")[1]);
            mw.delTimeCheck2ActionPerformed(null);
        }
        onlineInfCheck.setEnabled(smsSendBox.isSelected() || mailSendBox.isSelected());
        onlineInfCheck.setSelected(it.next().equals("+"));
        mw.deliveryOnActionPerformed(new ActionEvent(onlineInfCheck, 0, null));
        mw.mailBoxActionPerfomed(new ActionEvent(onlineInfCheck, 0, null));
        afterField.setEnabled(smsSendBox.isSelected() || mailSendBox.isSelected());
        afterField.setText(it.next());
    }

    static void clearDelSet() {
        smsSendBox.setSelected(false);
        delPhoneField.setText("");
        mw.deliveryOnActionPerformed(null);
        delTimeCheck.setSelected(false);
        delTillHField.setText("");
        delTillMField.setText("");
        delSinceHField.setText("");
        delSinceMField.setText("");
        mailSendBox.setSelected(false);
        mailField.setText("");
        mw.mailBoxActionPerfomed(null);
        delTimeCheck2.setSelected(false);
        delMailTillHField.setText("");
        delMailTillMField.setText("");
        delMailSinceHField.setText("");
        delMailSinceMField.setText("");
        onlineInfCheck.setSelected(false);
        afterField.setText("");
    }

    private static boolean showing = true;

    public static boolean isLoginShowing() {
        return showing;
    }

    public static void showLoginStat(boolean show, String s) {
        mw.showLogin(show, s);
    }

    public synchronized void showLogin(final boolean show, String s) {
        showing = show;
        SwingUtilities.invokeLater(() -> {
            if (show) {
                jTabbedPane1.remove(servDelTab);
                allWarnings.setVisible(false);
                warnRadio.setVisible(false);
                ((NewDevsTableModel) newDevsTable.getModel()).abortRows();
                ((DeviceTableModel) devicesTable.getModel()).setDataVector(new ArrayList<>(), true, true);
                curLabel.setForeground(new Color(70, 68, 68));
                curLabel.setText(language[71]);
                validDataLabel.setVisible(false);
                if (changeDialog != null) {
                    ((ChangeDialog) changeDialog).cancelButton1ActionPerformed(null);
                }
                if (sendCommandDialog != null) {
                    ((SendCommandDialog) sendCommandDialog).commandCancelButtonActionPerformed(null);
                }
                if (crd != null) {
                    crd.dispose();
                    crd.setVisible(false);
                    crd = null;
                }
                if (crdg != null) {
                    crdg.dispose();
                    crdg.setVisible(false);
                    crdg = null;
                }
                if (rawSmsDialog != null) {
                    ((RawSmsDialog) rawSmsDialog).smsCancelButtonActionPerformed(null);
                }
                if (savePassDialog != null) {
                    ((SavePassDialog) savePassDialog).passCancelButtonActionPerformed(null);
                }
                if (showColumnsDialog != null) {
                    showColumnsDialog.setVisible(false);
                }
                if (smsATMDialog != null) {
                    smsATMDialog.smsCancelButtonActionPerformed(null);
                }
                if (updDialog != null) {
                    ((UpdDialog) updDialog).updCancelActionPerformed(null);
                }
                if (inputDialog != null) {
                    inputDialog.setVisible(false);
                }
                if (confirmDialog != null) {
                    confirmDialog.setVisible(false);
                }
            } else {
                curLabel.setForeground(Color.RED);
                curLabel.setText(language[448]);
            }
            devicesTable.setVisible(!show);
            devicesTable.clearSelection();
            newDevsTable.clearSelection();
            servConnectPanel.setVisible(show);
            loginPanel.setVisible(show);
            loginPanel.setCursor(defaultCursor);
            servConnectPanel.updateUI();
            loginPanel.updateUI();
            servConnectPanel.setVisible(show);
            formReportButton1.setEnabled(false);
        });
        if (show && alive == 0 && !s.equals("language")) {
            alive = 1;
            interruptThread(enterButtonTimerThread);
            enterButtonTimerThread = new Thread(MainWindow::stopEnterButtonEnable);
            enterButtonTimerThread.start();
        } else {
            enterButton.setEnabled(!show || alive == 0);
        }
    }

    public static void startRefreshing() {
        interruptThread(checkNewThread);
        checkNewThread = new CheckNewPassThread();
        checkNewThread.start();
    }

    public static void main(String args[]) {
        EventQueue.invokeLater(() -> {
            boolean importedWritables = false;
            if (Writables.needImportWritables()) {
                importedWritables = true;
                try {
                    Writables.importWritableElements();
                } catch (IOException ex) {
                    log(StandardError.DATA, ex);
                }
            }
            mw = new MainWindow();
            mw.setMinimumSize(new Dimension(1225, 722));
            if (importedWritables || ParseFiles.askLicense()) {
                showLicense();
            }
            Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension window = mw.getSize();
            mw.setLocation((scr.width - window.width) / 2, (scr.height - window.height) / 2);
            mw.setVisible(true);
            if (args != null && args.length != 0) {
                args[0] = new String(args[0].getBytes(StandardCharsets.ISO_8859_1), Charset.defaultCharset());
                jTabbedPane1.setSelectedIndex(2);
            }
        });
    }

    final void setLanguage(String lang) {
        selectedLang = lang;
        String fileName = "lang\\" + lang + ".ini";
        try (InputStream is = new FileInputStream(fileName); InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8); BufferedReader br = new BufferedReader(isr);) {
            for (int i = 0; i < language.length; i++) {
                String s = br.readLine();
                if (s == null) {
                    language[i] = "";
                } else {
                    language[i] = s.trim().split(" ", 2)[1];
                }
            }
        } catch (IOException ex) {
            log(StandardError.FILE, ex);
            if (!"english".equals(lang)) {
                setLanguage("english");
            }
        }
    }

    public static void selectRows(JTable table, List<Integer> r) {
        for (Object r1 : r) {
            int i = (Integer) r1;
            i = table.convertRowIndexToView(i);
            table.getSelectionModel().addSelectionInterval(i, i);
        }
    }

    static void resetDevicesReportHeader() {
        devicesReportTable.getTableHeader().setBackground(new Color(160, 166, 170));
        devicesReportTable.getTableHeader().setForeground(Color.WHITE);
        devicesReportTable.getTableHeader().setFont(new Font("Arial", 0, 12));
        devicesReportTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for (int i = 0; i < deviceReportTableColumnWidths.length; i++) {
            devicesReportTable.getColumnModel().getColumn(i).setPreferredWidth(deviceReportTableColumnWidths[i]);
        }

        devicesReportTable.getTableHeader().setResizingAllowed(false);
        devicesReportTable.getTableHeader().setReorderingAllowed(false);
        devicesReportTable.getColumnModel().getColumn(4).setHeaderRenderer(new VertHeaderRenderer());
        devicesReportTable.getColumnModel().getColumn(5).setHeaderRenderer(new VertHeaderRenderer());
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        for (int i = 0; i < devicesReportTable.getColumnModel().getColumnCount(); i++) {
            devicesReportTable.getColumnModel().getColumn(i).setCellRenderer(centerRenderer);
        }
        DefaultTableHeaderCellRenderer headerRenderer = new DefaultTableHeaderCellRenderer();
        headerRenderer.setFont(new Font("Arial", Font.BOLD, 12));
        int[] headerRendererColumns = {0, 1, 2, 3, 6, 7, 8, 9, 10};
        for (int column : headerRendererColumns) {
            devicesReportTable.getColumnModel().getColumn(column).setHeaderRenderer(headerRenderer);
        }
    }

    static void resetGPRSHeader() {
        gprsTable.getTableHeader().setBackground(new Color(160, 166, 170));
        gprsTable.getTableHeader().setForeground(Color.WHITE);
        gprsTable.getTableHeader().setFont(new Font("Arial", 0, 12));
        int[] widths = new int[]{105, 57, 131, 71, 60, 131, 98, 150};
        gprsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for (int i = 0; i < widths.length; i++) {
            gprsTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }

        gprsTable.getTableHeader().setResizingAllowed(false);
        gprsTable.getTableHeader().setReorderingAllowed(false);

        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        for (int i = 0; i < gprsTable.getColumnModel().getColumnCount(); i++) {
            gprsTable.getColumnModel().getColumn(i).setCellRenderer(centerRenderer);
        }
        DefaultTableHeaderCellRenderer headerRenderer = new DefaultTableHeaderCellRenderer();
        headerRenderer.setFont(new Font("Arial", Font.BOLD, 12));
        for (int i = 0; i < gprsTable.getColumnModel().getColumnCount(); i++) {
            gprsTable.getColumnModel().getColumn(i).setHeaderRenderer(headerRenderer);
        }
        gprsTable.setRowSelectionAllowed(false);
    }

}
