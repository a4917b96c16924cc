package clientapp;
import enums.StandardError;
import gui.ChangeDialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Objects;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;

import jxl.write.WriteException;
import org.jdesktop.swingx.JXDatePicker;
import reports.WriteExcel;
import reports.WriteXML;
import ui.ComboboxRenderer;
import ui.ConfirmDialog;
import ui.InputDialog;
import utils.CommonUtils;

/**
 * Главная форма
 */
public class MainWindow extends javax.swing.JFrame implements TableModelListener {

    static String loggers = "0";
    public static boolean gpios = false;

    public static String[] language = new String[479];
    public String[] languages;
   
        
    private ComboboxRenderer rend;
    
    private final FileFilter firmFilter;

    public static BufferedImage logo;       

    private static final DateFormat df = new SimpleDateFormat("dd.MM.yyyy");

    public static ImageIcon wait = new ImageIcon("pic\\10.gif");
    

    public static String user_name = null;

    public javax.swing.JTextField actualDay;
    public static javax.swing.JCheckBox actualOn;
    public static javax.swing.JCheckBox autoCSQ;
    public javax.swing.JTextField autoTime;

    private static javax.swing.JTextField afterField;

    public static javax.swing.JDialog changeDialog;
    public static javax.swing.JDialog confirmDialog;
    
    private static javax.swing.JTextField mailField;
    private static javax.swing.JTextField delMailSinceHField;
    private static javax.swing.JTextField delMailSinceMField;
    private static javax.swing.JTextField delMailTillHField;
    private static javax.swing.JTextField delMailTillMField;
    private static javax.swing.JCheckBox delTimeCheck2;
    
    private static javax.swing.JCheckBox smsSendBox;
    private static javax.swing.JCheckBox mailSendBox;
    
    public static javax.swing.JTable devicesReportTable;
    public static javax.swing.JTable devicesTable;

    public static javax.swing.JCheckBox enableGpioStateListener;
    
    public static javax.swing.JRadioButton enterRadio;
    
    private static JXDatePicker firstDateField;
    
    public static javax.swing.JDialog gprsReportDialog;
    public static javax.swing.JTable gprsTable;
    
    public static javax.swing.JDialog inputDialog;
    private javax.swing.JLayeredPane jLayeredPane1;
    private javax.swing.JSlider jSlider2;
    public static javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JComboBox languageBox1;
    public static javax.swing.JCheckBox loggirovanie;
    public static javax.swing.JPanel loginPanel;
   
    private javax.swing.JTextField mySqlIpField;
    private javax.swing.JTextField mySqlPortField;
    public static javax.swing.JRadioButton notEnterRadio;
    public static javax.swing.JPanel notSavedPanel;
    private static javax.swing.JCheckBox onlineInfCheck;
    public static javax.swing.JFileChooser openConfFCh;
    private javax.swing.JTextField refreshField;
    public static javax.swing.JCheckBox remBox;
    public static javax.swing.JFileChooser saveReportFileChooser;
    private static JXDatePicker secondDateField;
    private javax.swing.JTextField serverIPField;
    private javax.swing.JTextField serverPortField;
    public static javax.swing.JLabel smsProgrIcon;
    public static javax.swing.JLabel smsProgrLabel;
    private static javax.swing.JFrame smsProgressFrame;
    public static javax.swing.JLabel unsavedLabel;

    private static javax.swing.JDialog updDialog;
    
    public static void addEscapeListener(final JDialog dialog) {
        ActionListener escListener = (ActionEvent e) -> {
            dialog.setVisible(false);
        };

        dialog.getRootPane().registerKeyboardAction(escListener,
                KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0),
                javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
    
    private void delTimeCheck2ActionPerformed(java.awt.event.ActionEvent evt) {
        if(delTimeCheck2.isSelected() && mailSendBox.isSelected()) {
            delMailSinceHField.setEnabled(true);
            delMailSinceMField.setEnabled(true);
            delMailTillHField.setEnabled(true);
            delMailTillMField.setEnabled(true);
        }
        else {
            delMailSinceHField.setEnabled(false);
            delMailSinceMField.setEnabled(false);
            delMailTillHField.setEnabled(false);
            delMailTillMField.setEnabled(false);
        }
    }
    
    private void mailBoxActionPerfomed(java.awt.event.ActionEvent evt) {
        if(mailSendBox.isSelected()) {
            mailField.setEnabled(true);
            delTimeCheck2.setEnabled(true);
            afterField.setEnabled(true);
            onlineInfCheck.setEnabled(true);
            delTimeCheck2ActionPerformed(evt);
        }
        else {
            mailField.setEnabled(false);
            delTimeCheck2.setEnabled(false);
            afterField.setEnabled(smsSendBox.isSelected());
            onlineInfCheck.setEnabled(smsSendBox.isSelected());
            delTimeCheck2ActionPerformed(evt);
        }
    }
    
    private void formWindowOpened(java.awt.event.WindowEvent evt) {
        new HostConnection().start();
        new DBHelper().start();
        
    }

    private void serverPortFieldActionPerformed(java.awt.event.ActionEvent evt) {
        
    }

    private void formComponentShown(java.awt.event.ComponentEvent evt) {

    }

    private void devicesTableComponentShown(java.awt.event.ComponentEvent evt) {
     
    }

    private void languageBox1ActionPerformed(java.awt.event.ActionEvent evt) {
        boolean isLoginShown = jLayeredPane1.isVisible() && loginPanel.isVisible();
        
        String lang = Objects.requireNonNull(languageBox1.getSelectedItem()).toString();
        setLanguage(lang, true);       
        
        try {
            String fileName=Writables.getDispatcherAppDir()+"lang\\selected.ini";

            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
                pw.println(languageBox1.getSelectedItem().toString()); //Записываем в файл выбранное значение, чтобы сохранить выбор, и при повторном запуске, программа отображалась на выбранном ранее языке.
            }
        } catch (IOException ex) {
            log(StandardError.FILE, ex);
        }

        fillLangs();
        languageBox1.setModel(new DefaultComboBoxModel<>(languages));
        languageBox1.setRenderer(rend);
        if(isLoginShown) {
            showLogin(true, "language");
        }
    }

    private void languageBox1PropertyChange(java.beans.PropertyChangeEvent evt) {
        
    }

    private void excelDevicesReportButtonActionPerformed(java.awt.event.ActionEvent evt) {
        WriteExcel devicesRep = new WriteExcel();
        CommonUtils.setFileChooserExcelMode(saveReportFileChooser);
        saveReportFileChooser.setSelectedFile(new File("Reports/" + language[85] + " " + df.format(firstDateField.getDate()) + " - " + 
                    df.format(secondDateField.getDate())+".xls"));
        int returnVal = saveReportFileChooser.showDialog(this, language[90]);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = saveReportFileChooser.getSelectedFile();
            if(file.exists()) {
                prepareConfirm(language[178], language[179]);
                boolean res = ((ConfirmDialog)confirmDialog).showDialog();
                if(!res) { excelDevicesReportButtonActionPerformed(evt); return; }
            }
            devicesRep.setOutputFile(file.getAbsolutePath());
            try {
                devicesRep.writeDevicesReport(((DevicesReportTableModel)devicesReportTable.getModel()).getData());
            } catch (IOException | WriteException ex) {
                log(StandardError.DATA, ex);
                showError(language[136], language[12]);
            }
        }
    }


    private void firmwareFileChooserActionPerformed(java.awt.event.ActionEvent evt){
        
    }

    private void gprsToExcelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        WriteExcel gprsRep = new WriteExcel();
        CommonUtils.setFileChooserExcelMode(saveReportFileChooser);
        saveReportFileChooser.setSelectedFile(new File(gprsReportDialog.getTitle()+".xls"));
                int returnVal = saveReportFileChooser.showDialog(this, language[90]);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File file = saveReportFileChooser.getSelectedFile();
                    if(file.exists()) {
                        prepareConfirm(language[178], language[179]);
                        boolean res = ((ConfirmDialog)confirmDialog).showDialog();
                        if(!res) { gprsToExcelButtonActionPerformed(evt); return; }
                    }
            gprsRep.setOutputFile(file.getAbsolutePath());
                    try {
                        gprsRep.writeGPRSReport(((GPRSTableModel)gprsTable.getModel()).getData(),
                                ((GPRSTableModel)gprsTable.getModel()).getAllTime(),
                                ((GPRSTableModel)gprsTable.getModel()).getAllTraffic());
                    } catch (IOException | WriteException ex) {
                        log(StandardError.DATA, ex);
                        showError(language[136], language[12]);
                    }
                    
        }
    
    }

    private void gprsToXmlButtonActionPerformed(java.awt.event.ActionEvent evt) {
        CommonUtils.setFileChooserXmlMode(saveReportFileChooser);
        saveReportFileChooser.setSelectedFile(new File(gprsReportDialog.getTitle()+".xml"));
                int returnVal = saveReportFileChooser.showDialog(this, language[90]);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File file = saveReportFileChooser.getSelectedFile();
                    if(file.exists()) {
                        prepareConfirm(language[178], language[179]);
                        boolean res = ((ConfirmDialog)confirmDialog).showDialog();
                        if(!res) { gprsToXmlButtonActionPerformed(evt); return; }
                    }
                    WriteXML.setOutputFile(file.getAbsolutePath());
                    try {
                        WriteXML.writeGPRSReport(((GPRSTableModel)gprsTable.getModel()).getData(), gprsReportDialog.getTitle().substring(gprsReportDialog.getTitle().lastIndexOf(" ") + 1),
                                ((GPRSTableModel)gprsTable.getModel()).getAllTime(),
                                ((GPRSTableModel)gprsTable.getModel()).getAllTraffic());
                    } catch (FileNotFoundException ex) {
                        log(StandardError.FILE, ex);
                        showError(language[136], language[12]);
                    }
        }
    }
    
    private void xmlDevicesReportButtonActionPerformed(java.awt.event.ActionEvent evt) {
        CommonUtils.setFileChooserXmlMode(saveReportFileChooser);
        saveReportFileChooser.setSelectedFile(new File("Reports/" + language[85] + " " + df.format(firstDateField.getDate()) + " - " + 
                    df.format(secondDateField.getDate())+".xml"));
        int returnVal = saveReportFileChooser.showDialog(this, language[90]);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = saveReportFileChooser.getSelectedFile();
            if(file.exists()) {
                prepareConfirm(language[178], language[179]);
                boolean res = ((ConfirmDialog)confirmDialog).showDialog();
                if(!res) { xmlDevicesReportButtonActionPerformed(evt); return; }
            }
            WriteXML.setOutputFile(file.getAbsolutePath());
            try {
                WriteXML.writeDevicesReport(((DevicesReportTableModel)devicesReportTable.getModel()).getData());
            } catch (FileNotFoundException ex) {
                log(StandardError.FILE, ex);
                showError(language[136], language[12]);
            }
        }
    }

    public static void smsSendingStarted(int left) {
        smsProgrLabel.setText(language[281].substring(0,language[281].indexOf("..."))+left+language[281].substring(language[281].indexOf("...")+3));
        smsProgressFrame.setSize(smsProgressFrame.getPreferredSize());
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension window = smsProgressFrame.getSize();
        smsProgressFrame.setLocation((scr.width - window.width) / 2, (scr.height - window.height) / 2);
        smsProgressFrame.setVisible(true);
        smsProgrIcon.setIcon(wait);
    }
    
    static void setSmsProgress(final String val) {
        if(val.trim().equals("0")) {
            CheckNewPassThread.stopProgress();
        }
        else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    smsProgrLabel.setText(language[281].substring(0,language[281].indexOf("..."))+val+language[281].substring(language[281].indexOf("...")+3));
                }
            });
        }
    }

    private void tc65PanelComponentShown(java.awt.event.ComponentEvent evt) {
    
    }

    private void servSetTabComponentShown(java.awt.event.ComponentEvent evt) {
        
        if(HostConnection.isConnected() && DBHelper.isConnected())  HostConnection.getDeliverySet(true);

        String[] temp = ParseFiles.getClientSettings();
        if (temp.length >= 3) {
            serverIPField.setText(temp[0]);
            if (temp[0].equals("1.1.1.1")) {
                serverIPField.setText("127.0.0.1");
            }
            serverPortField.setText(temp[1]);
            refreshField.setText(temp[2]);
            
        } else {
            serverIPField.setText("127.0.0.1");
            serverPortField.setText("5010");
            refreshField.setText("15");
        }
        if (temp.length >= 3 ) {
            mySqlIpField.setText(temp[0]);
            mySqlPortField.setText(Integer.toString(Integer.parseInt(temp[1]) + 1));
        }
        else {
            mySqlIpField.setText("127.0.0.1");
            mySqlPortField.setText("5011");
        }
        mySqlIpField.setEnabled(false);
        mySqlPortField.setEnabled(false);
        loggers = ParseFiles.initLogging() ? "1" : "0";
        loggirovanie.setSelected(ParseFiles.initLogging());
        gpios = ParseFiles.getGpioStateNotification();
        enableGpioStateListener.setSelected(gpios);
        actualOn.setSelected(ParseFiles.getActual());
        actualDay.setText(ParseFiles.getExtraSet());
        autoCSQ.setSelected(ParseFiles.getIndication());
        jSlider2.setValue(ParseFiles.getIndicationTimer());
        autoTime.setText(Integer.toString(ParseFiles.getIndicationTimer()));
    }






    private void editDeviceActionPerformed(java.awt.event.ActionEvent evt) {
        int[] rows = devicesTable.getSelectedRows();
        if(rows.length != 1) {
            return;
        }
        if (devicesTable.getSelectedRow()<0) {
            return;
        }
        else
        {
            String imei = devicesTable.getModel().getValueAt(devicesTable.convertRowIndexToModel(rows[0]), 0).toString();
            DBHelper.blockDevice(imei, user_name);
            HostConnection.getFreeComs();
            changeDialog = new ChangeDialog(this, true);
            ((ChangeDialog)changeDialog).setLanguage(language);
            changeDialog.setIconImage(logo);
            changeDialog.setResizable(false);
            GroupLayout changeDialogLayout = new GroupLayout(changeDialog.getContentPane());
            changeDialog.getContentPane().setLayout(changeDialogLayout);
            changeDialogLayout.setHorizontalGroup(
                changeDialogLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 400, Short.MAX_VALUE)
            );
            changeDialogLayout.setVerticalGroup(
                changeDialogLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 300, Short.MAX_VALUE)
            );
            changeDialog.setSize(changeDialog.getPreferredSize());
            changeDialog.setLocationRelativeTo(jTabbedPane1);
            changeDialog.setVisible(true);
        }
        
    }

    private void deleteDeviceActionPerformed(java.awt.event.ActionEvent evt) {
        int[] rows = devicesTable.getSelectedRows();
        if(rows == null) { return; }
        if(rows.length > 0) {
            for(int i = 0; i < rows.length; i++) {
                rows[i] = devicesTable.convertRowIndexToModel(rows[i]);
            }
            prepareConfirm(language[17], language[18]);
            boolean res = ((ConfirmDialog)confirmDialog).showDialog();
            if(res) {
                synchronized(devicesTable) {
                    String[] imeis = new String[rows.length];
                    for(int i = 0; i < rows.length; i++) {
                        imeis[i] = devicesTable.getModel().getValueAt(rows[i], 0).toString();
                        devicesTable.getModel().setValueAt(language[447], rows[i], 1);
                        DeviceTableModel.addRemoved(imeis[i]);
                    }
                    DBHelper.removeDevices(imeis);
                }
            }
        }
        ((DeviceTableModel)devicesTable.getModel()).fireTableDataChanged();
    }

    private void updateDeviceActionPerformed(java.awt.event.ActionEvent evt) {
        int[] rows = devicesTable.getSelectedRows();
        if(rows == null) { return; }
        boolean tc65First = false;
        if(rows.length > 0) {
            for(int i = 0; i < rows.length; i++) {
                rows[i] = devicesTable.convertRowIndexToModel(rows[i]);
            }
            tc65First = devicesTable.getModel().getValueAt(rows[0], 15).equals(language[189]);
            for(int i = 1; i < rows.length; i++) {
                if(devicesTable.getModel().getValueAt(rows[i], 15).equals(language[189]) != tc65First) {
                    showError(language[2], language[12]);
                    return;
                }
            }
        }
        if(tc65First) {
            updDialog.setSize(updDialog.getPreferredSize());
            updDialog.setLocationRelativeTo(jTabbedPane1);
            updDialog.setModal(true);
            updDialog.setVisible(true);
        }
        else {
            String[] imeis = new String[rows.length];
            for(int i = 0; i < imeis.length; i++) {
                imeis[i] = devicesTable.getModel().getValueAt(rows[i], 0).toString();
            }
            openConfFCh.setFileFilter(firmFilter);
            openConfFCh.setVisible(true);
            int returnVal = openConfFCh.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = openConfFCh.getSelectedFile();
                try {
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
                                unsavedLabel.setText(language[241] + " " + (notSaved) + " " + language[242]);
                                notSavedPanel.setVisible(true);
                                notEnterRadio.setSelected(true);
                                notEnterRadioActionPerformed(new ActionEvent(notSavedPanel,0,""));
                                inputDialog.setPreferredSize(new Dimension(500,265));
                                inputDialog.setSize(inputDialog.getPreferredSize());
                            } else {
                                notSavedPanel.setVisible(false);
                                enterRadio.setSelected(true);
                                enterRadioActionPerformed(new ActionEvent(notSavedPanel,0,""));
                                inputDialog.setPreferredSize(new Dimension(500,170));
                                inputDialog.setSize(inputDialog.getPreferredSize());
                            }
                            String pass = showInput(language[218]);
                            if(((InputDialog)inputDialog).getCancel()) { return; }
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
                            } else {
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
                        HostConnection.firmwareATM(imeis, b, saved, user_name + ": " + file.getCanonicalPath());
                    }
                } catch (IOException e) {
                    log(StandardError.FILE, e);
                    showError(language[169], language[12]);
                }
            }
        }
    }

    /**
     * Объект, в котором хранятся все права доступа пользователя
     */
    private static List<String> access_set = null;
    
    /**
     * Набор элементов доступа, записанный в одну строку
     */
    private static String access = null;
    
    /**
     * Зашифрованная строка с правами доступа
     */
    private static String enc_comm = null;
    
    /**
     * Имя ячейки для проверки"Возможность использования модемов"
     */
    private static String mod_modem_set = null;
    
    /**
     * Имя ячейки для проверки"Возможность изменения расписания обновлений"
     */
    private static String update_set = null;
    
    /**
     * Имя ячейки для проверки"Возможность добавления и удаления модемов"
     */
    private static String add_delete_modem = null;
    
    /**
     * Имя ячейки для проверки"Возможность обновления прошивки"
     */
    private static String firm_upgrade = null;
    
    /**
     * Имя ячейки для проверки"Возможность смены пароля ТС65"
     */
    private static String user_pass = null;

}
