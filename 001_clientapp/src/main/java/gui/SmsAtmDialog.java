package gui;

import channelserver.Device;

import clientapp.DeviceTableModel;
import clientapp.HostConnection;
import clientapp.MainWindow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

import ui.GradientButton;

/**
 * Диалог отправки SMS-команды выбранным устройствам: команда выбирается из списка
 * файлов sms/*.ini ([КОД] -> {команда, название, подсказка})
 */
public class SmsAtmDialog extends javax.swing.JDialog {

    private final TreeMap<String, String[]> smsMap = new TreeMap<>();

    public SmsAtmDialog(java.awt.Frame parent, boolean modal, HashMap<String, String[]> smsMap) {
        super(parent, modal);
        this.smsMap.putAll(smsMap);
        initComponents();
    }

    private void initComponents() {
        getRootPane().registerKeyboardAction(e -> smsSendButtonActionPerformed(null),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        getRootPane().registerKeyboardAction(this::smsCancelButtonActionPerformed,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        jPanel1 = new javax.swing.JPanel();
        smsTypeLabel = new JLabel();
        smsTypeBox = new javax.swing.JComboBox<>();
        smsHintLabel = new JLabel();
        smsTextLabel = new JLabel();
        smsTextField = new javax.swing.JTextField();
        smsSendButton = new GradientButton(MainWindow.language[273], null, new Color(239, 239, 239), new Color(202, 202, 202), true);
        smsCancelButton = new GradientButton(MainWindow.language[1], null, new Color(239, 239, 239), new Color(202, 202, 202), true);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(MainWindow.language[274]);
        setPreferredSize(new Dimension(480, 330));
        setResizable(false);
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jPanel1.setBackground(new Color(242, 245, 236));
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        createLabel(smsTypeLabel, MainWindow.language[275]);
        jPanel1.add(smsTypeLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 15, 130, 20));

        smsTypeBox.setFont(new java.awt.Font("Arial", 0, 12));
        smsTypeBox.setForeground(new Color(88, 99, 105));
        smsTypeBox.setBackground(Color.WHITE);
        smsTypeBox.addActionListener(this::smsTypeBoxActionPerformed);
        jPanel1.add(smsTypeBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 15, 310, 22));

        smsHintLabel.setFont(new java.awt.Font("Arial", 0, 12));
        smsHintLabel.setForeground(new Color(88, 99, 105));
        smsHintLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        smsHintLabel.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(3, 5, 3, 5)));
        jPanel1.add(smsHintLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 50, 445, 120));

        createLabel(smsTextLabel, MainWindow.language[276]);
        jPanel1.add(smsTextLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 185, 130, 20));

        smsTextField.setFont(new java.awt.Font("Arial", 0, 13));
        smsTextField.setForeground(new Color(88, 99, 105));
        smsTextField.setUI(new RoundFieldUI());
        smsTextField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)));
        jPanel1.add(smsTextField, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 185, 310, 22));

        ConfDialog.createButton(smsSendButton);
        smsSendButton.addActionListener(this::smsSendButtonActionPerformed);
        jPanel1.add(smsSendButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(100, 240, -1, -1));

        ConfDialog.createButton(smsCancelButton);
        smsCancelButton.addActionListener(this::smsCancelButtonActionPerformed);
        jPanel1.add(smsCancelButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(260, 240, -1, -1));

        getContentPane().add(jPanel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 480, 300));
        pack();
    }

    private static void createLabel(JLabel label, String text) {
        label.setFont(new java.awt.Font("Arial", 1, 13));
        label.setForeground(new Color(88, 99, 105));
        label.setText(text);
    }


    /**
     * Название команды в списке: перевод, если он есть, иначе код
     */
    private static String typeName(Map.Entry<String, String[]> e) {
        return e.getValue()[1] == null || e.getValue()[1].isEmpty() ? e.getKey() : e.getValue()[1];
    }

    private void smsTypeBoxActionPerformed(java.awt.event.ActionEvent evt) {
        int index = smsTypeBox.getSelectedIndex();
        if (index < 0) {
            return;
        }
        String[] sms = new ArrayList<>(smsMap.values()).get(index);
        smsHintLabel.setText("<html>" + (sms[2] == null ? "" : sms[2]) + "</html>");
        smsTextField.setText(sms[0]);
    }

    /**
     * Номера телефонов выбранных в списке устройств: номер текущей SIM-карты, иначе другой
     */
    public static ArrayList<String> getSelectedNumbers() {
        ArrayList<String> numbers = new ArrayList<>();
        for (int row : MainWindow.devicesTable.getSelectedRows()) {
            String imei = MainWindow.devicesTable.getModel().getValueAt(MainWindow.devicesTable.convertRowIndexToModel(row), DeviceTableModel.IMEIcolumn).toString();
            Device dev = DeviceTableModel.getDeviceNotNull(imei);
            String phone1 = dev.getPhone1() == null ? "" : dev.getPhone1().trim();
            String phone2 = dev.getPhone2() == null ? "" : dev.getPhone2().trim();
            String number = (dev.getSim() == 2 && !phone2.isEmpty()) || phone1.isEmpty() ? phone2 : phone1;
            if (!number.isEmpty() && !numbers.contains(number)) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    private void smsSendButtonActionPerformed(java.awt.event.ActionEvent evt) {
        String sms = smsTextField.getText().trim();
        if (sms.isEmpty()) {
            return;
        }
        ArrayList<String> numbers = getSelectedNumbers();
        if (numbers.isEmpty()) {
            MainWindow.showError(MainWindow.language[277], MainWindow.language[12]);
            return;
        }
        HostConnection.smsDevices(numbers, sms, false);
        dispose();
    }

    public void smsCancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

    public void setLanguage(String[] language, HashMap<String, String[]> smsMap) {
        this.smsMap.clear();
        this.smsMap.putAll(smsMap);
        setTitle(language[274]);
        smsTypeLabel.setText(language[275]);
        smsTextLabel.setText(language[276]);
        smsSendButton.setText(language[273]);
        smsCancelButton.setText(language[1]);
        smsTypeBox.removeAllItems();
        for (Map.Entry<String, String[]> e : this.smsMap.entrySet()) {
            smsTypeBox.addItem(typeName(e));
        }
    }

    private javax.swing.JPanel jPanel1;
    private JLabel smsTypeLabel;
    private javax.swing.JComboBox<String> smsTypeBox;
    private JLabel smsHintLabel;
    private JLabel smsTextLabel;
    private javax.swing.JTextField smsTextField;
    private JButton smsSendButton;
    private JButton smsCancelButton;
}
