package gui;

import channelserver.Device;

import clientapp.DBHelper;
import clientapp.DeviceTableModel;
import clientapp.HostConnection;
import clientapp.MainWindow;
import clientapp.SetAddress;

import enums.StandardError;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import ui.GradientButton;

import utils.Validation;
import utils.ValidationAdapter;

/**
 * Диалог изменения устройства, выбранного в списке: описание, адрес (IP:порт сервера
 * или свободная пара COM-портов), телефоны, тип устройства, сервисный пароль.
 * Устройство заблокировано для других пользователей, пока диалог открыт
 */
public class ChangeDialog extends javax.swing.JDialog {

    /** Свободные пары виртуальных COM-портов сервера, "COMa (b)"; null - список ещё не получен */
    public static volatile String[] comPairs = null;

    private final Device device;
    private final String imei;

    /**
     * Запоминает полученные от сервера свободные пары COM-портов
     * @param pairs номера портов парами: a1, b1, a2, b2, ...
     */
    public static void setComPairs(int[] pairs) {
        String[] cp = new String[pairs.length / 2];
        for (int i = 0; i < cp.length; i++) {
            cp[i] = new Device.Address("COM" + pairs[i * 2], pairs[i * 2 + 1]).toString();
        }
        comPairs = cp;
    }

    public ChangeDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        int row = MainWindow.devicesTable.convertRowIndexToModel(MainWindow.devicesTable.getSelectedRow());
        imei = MainWindow.devicesTable.getModel().getValueAt(row, DeviceTableModel.IMEIcolumn).toString();
        device = DeviceTableModel.getDeviceNotNull(imei);
        initComponents();
        fillFields();
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancelButton1ActionPerformed(null);
            }
        });
    }

    private void initComponents() {
        getRootPane().registerKeyboardAction(e -> saveButton1ActionPerformed(null),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        getRootPane().registerKeyboardAction(this::cancelButton1ActionPerformed,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        jPanel1 = new javax.swing.JPanel();
        imeiLabel = new JLabel();
        imeiValue = new JLabel();
        descrLabel = new JLabel();
        descrField = new JTextField();
        addrLabel = new JLabel();
        ipRadio = new JRadioButton();
        comRadio = new JRadioButton();
        ipField = new JTextField();
        portField = new JTextField();
        comBox = new javax.swing.JComboBox<>();
        phone1Label = new JLabel();
        phone1Field = new JTextField();
        phone2Label = new JLabel();
        phone2Field = new JTextField();
        typeLabel = new JLabel();
        typeBox = new javax.swing.JComboBox<>();
        passLabel = new JLabel();
        passField = new javax.swing.JPasswordField();
        saveButton1 = new GradientButton(MainWindow.language[202], null, new Color(239, 239, 239), new Color(202, 202, 202), true);
        cancelButton1 = new GradientButton(MainWindow.language[1], null, new Color(239, 239, 239), new Color(202, 202, 202), true);
        ButtonGroup typeGroup = new ButtonGroup();

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(MainWindow.language[222]);
        setPreferredSize(new Dimension(440, 390));
        setResizable(false);
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jPanel1.setBackground(new Color(242, 245, 236));
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        createLabel(imeiLabel, MainWindow.language[22]);
        jPanel1.add(imeiLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 15, 140, 20));
        createLabel(imeiValue, "");
        jPanel1.add(imeiValue, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 15, 260, 20));

        createLabel(descrLabel, MainWindow.language[78]);
        jPanel1.add(descrLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 45, 140, 20));
        createField(descrField);
        descrField.addKeyListener(new ValidationAdapter(descrField, 100, null));
        jPanel1.add(descrField, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 45, 260, 22));

        createLabel(addrLabel, MainWindow.language[200]);
        jPanel1.add(addrLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 75, 140, 20));
        createRadio(ipRadio, MainWindow.language[223]);
        typeGroup.add(ipRadio);
        ipRadio.addActionListener(this::typeRadioActionPerformed);
        jPanel1.add(ipRadio, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 75, 120, 20));
        createRadio(comRadio, MainWindow.language[224]);
        typeGroup.add(comRadio);
        comRadio.addActionListener(this::typeRadioActionPerformed);
        jPanel1.add(comRadio, new org.netbeans.lib.awtextra.AbsoluteConstraints(290, 75, 130, 20));

        createField(ipField);
        ipField.addKeyListener(new ValidationAdapter(ipField, 15, "[0-9.]"));
        jPanel1.add(ipField, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 105, 170, 22));
        createField(portField);
        portField.addKeyListener(new ValidationAdapter(portField, 5, "[0-9]"));
        jPanel1.add(portField, new org.netbeans.lib.awtextra.AbsoluteConstraints(340, 105, 80, 22));
        comBox.setFont(new java.awt.Font("Arial", 0, 13));
        comBox.setForeground(new Color(88, 99, 105));
        comBox.setBackground(Color.WHITE);
        jPanel1.add(comBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 105, 260, 22));

        createLabel(phone1Label, MainWindow.language[101]);
        jPanel1.add(phone1Label, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 140, 140, 20));
        createField(phone1Field);
        phone1Field.addKeyListener(new ValidationAdapter(phone1Field, 16, "[0-9+]"));
        jPanel1.add(phone1Field, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 140, 260, 22));

        createLabel(phone2Label, MainWindow.language[102]);
        jPanel1.add(phone2Label, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 170, 140, 20));
        createField(phone2Field);
        phone2Field.addKeyListener(new ValidationAdapter(phone2Field, 16, "[0-9+]"));
        jPanel1.add(phone2Field, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 170, 260, 22));

        createLabel(typeLabel, MainWindow.language[188]);
        jPanel1.add(typeLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 200, 140, 20));
        typeBox.setFont(new java.awt.Font("Arial", 0, 13));
        typeBox.setForeground(new Color(88, 99, 105));
        typeBox.setBackground(Color.WHITE);
        jPanel1.add(typeBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 200, 260, 22));

        createLabel(passLabel, MainWindow.language[225]);
        jPanel1.add(passLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 230, 140, 20));
        passField.setFont(new java.awt.Font("Arial", 0, 13));
        passField.setForeground(new Color(88, 99, 105));
        passField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)));
        jPanel1.add(passField, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 230, 260, 22));

        ConfDialog.createButton(saveButton1);
        saveButton1.addActionListener(this::saveButton1ActionPerformed);
        jPanel1.add(saveButton1, new org.netbeans.lib.awtextra.AbsoluteConstraints(80, 290, -1, -1));
        ConfDialog.createButton(cancelButton1);
        cancelButton1.addActionListener(this::cancelButton1ActionPerformed);
        jPanel1.add(cancelButton1, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 290, -1, -1));

        getContentPane().add(jPanel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 440, 360));
        pack();
    }

    private static void createLabel(JLabel label, String text) {
        label.setFont(new java.awt.Font("Arial", 1, 13));
        label.setForeground(new Color(88, 99, 105));
        label.setText(text);
    }

    private static void createField(JTextField field) {
        field.setFont(new java.awt.Font("Arial", 0, 13));
        field.setForeground(new Color(88, 99, 105));
        field.setUI(new RoundFieldUI());
        field.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)));
    }

    private static void createRadio(JRadioButton radio, String text) {
        radio.setFont(new java.awt.Font("Arial", 1, 12));
        radio.setForeground(new Color(88, 99, 105));
        radio.setText(text);
        radio.setOpaque(false);
        radio.setIcon(MainWindow.radio);
        radio.setSelectedIcon(MainWindow.radioChecked);
    }


    /**
     * Заполняет поля данными устройства; свободные COM-порты дозагружаются, когда их пришлёт сервер
     */
    private void fillFields() {
        imeiValue.setText(imei);
        descrField.setText(device.getDescription() == null ? "" : device.getDescription());
        phone1Field.setText(device.getPhone1() == null ? "" : device.getPhone1());
        phone2Field.setText(device.getPhone2() == null ? "" : device.getPhone2());
        fillTypes(MainWindow.language);
        Device.Address address = device.getAddress();
        if (device.isIp() && address.ip != null && !address.ip.isEmpty()) {
            ipField.setText(address.ip);
            portField.setText(String.valueOf(address.port));
        } else {
            Device.Address free = MainWindow.serverSettings == null ? null : SetAddress.getAvailable(MainWindow.serverSettings);
            ipField.setText(free == null ? "" : free.ip);
            portField.setText(free == null ? "" : String.valueOf(free.port));
        }
        if (!device.isIp()) {
            comBox.addItem(address.toString());
        }
        ipRadio.setSelected(device.isIp());
        comRadio.setSelected(!device.isIp());
        typeRadioActionPerformed(null);
        new Thread(() -> {
            while (comPairs == null && HostConnection.isConnected() && isDisplayable()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    MainWindow.log(StandardError.SYSTEM, e);
                    return;
                }
            }
            String[] pairs = comPairs;
            if (pairs != null) {
                SwingUtilities.invokeLater(() -> {
                    for (String pair : pairs) {
                        if (!pair.equals(address.toString())) {
                            comBox.addItem(pair);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Типы устройства, как в списке новых устройств: ATM, TC65 и собственный тип устройства, если он другой
     */
    private void fillTypes(String[] language) {
        String devType = device.getDevType() == null ? "" : device.getDevType();
        typeBox.removeAllItems();
        typeBox.addItem(language[190]);
        typeBox.addItem(language[189]);
        boolean tc65 = devType.equalsIgnoreCase("TC65");
        if (!devType.isEmpty() && !tc65) {
            typeBox.addItem(devType);
        }
        typeBox.setSelectedIndex(tc65 ? 1 : (devType.isEmpty() ? 0 : 2));
    }

    private void typeRadioActionPerformed(java.awt.event.ActionEvent evt) {
        ipField.setVisible(ipRadio.isSelected());
        portField.setVisible(ipRadio.isSelected());
        comBox.setVisible(comRadio.isSelected());
    }

    /**
     * Проверяет введённые данные и отправляет изменённое устройство на сервер
     */
    private void saveButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        if (!saveButton1.isEnabled()) {
            return;
        }
        String description = descrField.getText().trim();
        for (char c : description.toCharArray()) {
            if (Validation.isBadCharacter(c)) {
                MainWindow.showError(MainWindow.language[226], MainWindow.language[12]);
                return;
            }
        }
        String phone1 = phone1Field.getText().trim(), phone2 = phone2Field.getText().trim();
        if (!Validation.isPhone(phone1, true) || !Validation.isPhone(phone2, true)) {
            MainWindow.showError(MainWindow.language[227], MainWindow.language[12]);
            return;
        }
        String pass = new String(passField.getPassword());
        if (!pass.isEmpty() && !Validation.isServiceModePassword(pass)) {
            MainWindow.showError(MainWindow.language[228], MainWindow.language[12]);
            return;
        }
        String ip;
        int port;
        if (ipRadio.isSelected()) {
            ip = ipField.getText().trim();
            String p = portField.getText().trim();
            if (!Validation.isIP(ip, true) || !Validation.isPortOrEmpty(p, true) || ip.isEmpty() != p.isEmpty()) {
                MainWindow.showError(MainWindow.language[263] + " '" + ip + ":" + p + "'", MainWindow.language[12]);
                return;
            }
            port = p.isEmpty() ? 0 : Integer.parseInt(p);
            if (!ip.isEmpty() && !SetAddress.checkAvailable(ip, port, imei, MainWindow.serverSettings)) {
                boolean inRange = ip.equals(MainWindow.serverSettings.getIP()) && port >= MainWindow.serverSettings.getPortFirst()
                        && port <= MainWindow.serverSettings.getPortLast();
                MainWindow.showError(MainWindow.language[inRange ? 21 : 452], MainWindow.language[12]);
                return;
            }
        } else {
            if (comBox.getSelectedItem() == null) {
                MainWindow.showError(MainWindow.language[453], MainWindow.language[12]);
                return;
            }
            String pair = comBox.getSelectedItem().toString();
            ip = pair.substring(0, pair.indexOf(" ("));
            port = Integer.parseInt(pair.substring(pair.indexOf("(") + 1, pair.indexOf(")")));
        }
        Device newDev = Device.deserialize(device.serialize());
        newDev.setDescription(description);
        newDev.setPhone1(phone1);
        newDev.setPhone2(phone2);
        newDev.setIP(ip.isEmpty() ? null : ip);
        newDev.setPort(port);
        if (!pass.isEmpty()) {
            newDev.setPassword(pass);
        }
        int type = typeBox.getSelectedIndex();
        newDev.setDevType(type == 1 ? "TC65" : (type == 0 ? "" : device.getDevType()));
        setEnabledButtons(false);
        DBHelper.editDevice(newDev, !pass.isEmpty());
    }

    /**
     * Закрывает диалог без изменений и снимает блокировку устройства
     */
    public void cancelButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        if (isDisplayable()) {
            DBHelper.unblockDevice(imei, MainWindow.user_name);
        }
        dispose();
    }

    public void setEnabledButtons(boolean enabled) {
        saveButton1.setEnabled(enabled);
        cancelButton1.setEnabled(enabled);
    }

    public String getImei() {
        return imei;
    }

    public void setLanguage(String[] language) {
        setTitle(language[222]);
        imeiLabel.setText(language[22]);
        descrLabel.setText(language[78]);
        addrLabel.setText(language[200]);
        ipRadio.setText(language[223]);
        comRadio.setText(language[224]);
        phone1Label.setText(language[101]);
        phone2Label.setText(language[102]);
        typeLabel.setText(language[188]);
        int type = typeBox.getSelectedIndex();
        fillTypes(language);
        typeBox.setSelectedIndex(type);
        passLabel.setText(language[225]);
        saveButton1.setText(language[202]);
        cancelButton1.setText(language[1]);
    }

    private javax.swing.JPanel jPanel1;
    private JLabel imeiLabel;
    private JLabel imeiValue;
    private JLabel descrLabel;
    private JTextField descrField;
    private JLabel addrLabel;
    private JRadioButton ipRadio;
    private JRadioButton comRadio;
    private JTextField ipField;
    private JTextField portField;
    private javax.swing.JComboBox<String> comBox;
    private JLabel phone1Label;
    private JTextField phone1Field;
    private JLabel phone2Label;
    private JTextField phone2Field;
    private JLabel typeLabel;
    private javax.swing.JComboBox<String> typeBox;
    private JLabel passLabel;
    private javax.swing.JPasswordField passField;
    private JButton saveButton1;
    private JButton cancelButton1;
}
