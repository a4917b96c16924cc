package gui;

import channelserver.Command;

import clientapp.DBHelper;
import clientapp.DeviceTableModel;
import clientapp.MainWindow;
import clientapp.ParseFiles;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

import ui.GradientButton;

import utils.Validation;
import utils.ValidationAdapter;

/**
 * Диалог отправки команды выбранным устройствам: запросы состояния GPIO, COM-порта,
 * уровня сигнала, температуры и USSD-запрос. Команда отправляется с сервисным паролем устройства
 * (сохранённым или введённым здесь)
 */
public class SendCommandDialog extends javax.swing.JDialog {

    /** Команды диалога: номер команды и её текст для устройства (USSD дополняется кодом запроса) */
    private static final int[] COMMAND_IDS = {Command.GETGPIOID, Command.GETCOMID, Command.CSQID, Command.TEMPID, Command.USSDID};
    private static final byte[][] COMMAND_TEXTS = {{Command.REQUESTSIGN, 0x02}, {Command.REQUESTSIGN, 0x03},
            {Command.REQUESTSIGN, 0x01}, {Command.REQUESTSIGN, 0x10}, "$ussd=".getBytes(StandardCharsets.US_ASCII)};

    private final ArrayList<String> protocolVersions;

    public SendCommandDialog(java.awt.Frame parent, boolean modal, ArrayList<String> protocolVersions) {
        super(parent, modal);
        this.protocolVersions = protocolVersions;
        initComponents();
        setLanguage(MainWindow.language);
    }

    private void initComponents() {
        getRootPane().registerKeyboardAction(e -> commandSendButtonActionPerformed(null),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        getRootPane().registerKeyboardAction(this::commandCancelButtonActionPerformed,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        jPanel1 = new javax.swing.JPanel();
        commandLabel = new JLabel();
        commandBox = new javax.swing.JComboBox<>();
        paramLabel = new JLabel();
        paramField = new javax.swing.JTextField();
        protLabel = new JLabel();
        interruptCheck = new JCheckBox();
        passLabel = new JLabel();
        passField = new javax.swing.JPasswordField();
        remPassCheck = new JCheckBox();
        commandSendButton = new GradientButton(MainWindow.language[273], null, new Color(239, 239, 239), new Color(202, 202, 202), true);
        commandCancelButton = new GradientButton(MainWindow.language[1], null, new Color(239, 239, 239), new Color(202, 202, 202), true);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setPreferredSize(new Dimension(460, 330));
        setResizable(false);
        setIconImage(MainWindow.logo);
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jPanel1.setBackground(new Color(242, 245, 236));
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        createLabel(commandLabel);
        jPanel1.add(commandLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 15, 150, 20));
        commandBox.setFont(new java.awt.Font("Arial", 0, 12));
        commandBox.setForeground(new Color(88, 99, 105));
        commandBox.setBackground(Color.WHITE);
        commandBox.addActionListener(this::commandBoxActionPerformed);
        jPanel1.add(commandBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 15, 270, 22));

        createLabel(paramLabel);
        jPanel1.add(paramLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 47, 150, 20));
        paramField.setFont(new java.awt.Font("Arial", 0, 13));
        paramField.setForeground(new Color(88, 99, 105));
        paramField.setUI(new RoundFieldUI());
        paramField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)));
        paramField.addKeyListener(new ValidationAdapter(paramField, 20, "[0-9*#]"));
        jPanel1.add(paramField, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 47, 270, 22));

        protLabel.setFont(new java.awt.Font("Arial", 0, 12));
        protLabel.setForeground(new Color(88, 99, 105));
        jPanel1.add(protLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 79, 425, 20));

        createCheck(interruptCheck);
        jPanel1.add(interruptCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 107, 425, -1));

        createLabel(passLabel);
        jPanel1.add(passLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 145, 150, 20));
        passField.setFont(new java.awt.Font("Arial", 0, 13));
        passField.setForeground(new Color(88, 99, 105));
        passField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)));
        jPanel1.add(passField, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 145, 270, 22));

        createCheck(remPassCheck);
        jPanel1.add(remPassCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(165, 175, 275, -1));

        ConfDialog.createButton(commandSendButton);
        commandSendButton.addActionListener(this::commandSendButtonActionPerformed);
        jPanel1.add(commandSendButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 240, -1, -1));
        ConfDialog.createButton(commandCancelButton);
        commandCancelButton.addActionListener(this::commandCancelButtonActionPerformed);
        jPanel1.add(commandCancelButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(250, 240, -1, -1));

        getContentPane().add(jPanel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 460, 300));
        pack();
    }

    private static void createLabel(JLabel label) {
        label.setFont(new java.awt.Font("Arial", 1, 13));
        label.setForeground(new Color(88, 99, 105));
    }

    private static void createCheck(JCheckBox check) {
        check.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
        check.setForeground(new Color(88, 99, 105));
        check.setOpaque(false);
        check.setIcon(MainWindow.unchecked);
        check.setSelectedIcon(MainWindow.checked);
    }


    private void commandBoxActionPerformed(java.awt.event.ActionEvent evt) {
        boolean ussd = commandBox.getSelectedIndex() >= 0 && COMMAND_IDS[commandBox.getSelectedIndex()] == Command.USSDID;
        paramLabel.setEnabled(ussd);
        paramField.setEnabled(ussd);
    }

    /**
     * Собирает команду и сервисные пароли выбранных устройств и ставит команду в очередь отправки
     */
    private void commandSendButtonActionPerformed(java.awt.event.ActionEvent evt) {
        int index = commandBox.getSelectedIndex();
        if (index < 0) {
            return;
        }
        byte[] command = COMMAND_TEXTS[index];
        if (COMMAND_IDS[index] == Command.USSDID) {
            String code = paramField.getText().trim();
            if (code.isEmpty()) {
                MainWindow.showError(MainWindow.language[361], MainWindow.language[12]);
                return;
            }
            command = ("$ussd=" + code + "\r").getBytes(StandardCharsets.US_ASCII);
        }
        int[] rows = MainWindow.devicesTable.getSelectedRows();
        String[] imeis = new String[rows.length];
        String[] prots = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            int row = MainWindow.devicesTable.convertRowIndexToModel(rows[i]);
            imeis[i] = MainWindow.devicesTable.getModel().getValueAt(row, DeviceTableModel.IMEIcolumn).toString();
            prots[i] = MainWindow.devicesTable.getModel().getValueAt(row, DeviceTableModel.protColumn).toString();
        }
        String[] pass = ParseFiles.getServicePass(imeis);
        String typed = new String(passField.getPassword());
        ArrayList<String> unsaved = new ArrayList<>();
        ArrayList<String[]> imPass = new ArrayList<>();
        for (int i = 0; i < imeis.length; i++) {
            if (pass[i] == null) {
                if (!Validation.isServiceModePassword(typed)) {
                    MainWindow.showError(MainWindow.language[362], MainWindow.language[12]);
                    return;
                }
                pass[i] = typed;
                unsaved.add(imeis[i]);
            }
            imPass.add(new String[]{imeis[i], pass[i], DeviceTableModel.getDeviceNotNull(imeis[i]).getDescription(), prots[i]});
        }
        if (remPassCheck.isSelected() && !unsaved.isEmpty()) {
            ParseFiles.rememberServicePass(unsaved.toArray(new String[0]), typed);
        }
        DBHelper.sendCommandToDevs(imPass, command, COMMAND_IDS[index], interruptCheck.isSelected(), true);
        dispose();
    }

    public void commandCancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

    public void setLanguage(String[] language) {
        int selected = Math.max(commandBox.getSelectedIndex(), 0);
        commandBox.removeAllItems();
        for (int id : COMMAND_IDS) {
            commandBox.addItem(CommandsReportDialog.commandName(id));
        }
        commandBox.setSelectedIndex(selected);
        setTitle(language[360]);
        commandLabel.setText(language[355]);
        paramLabel.setText(language[363]);
        protLabel.setText(language[364] + " " + String.join(", ", protocolVersions));
        interruptCheck.setText(language[365]);
        passLabel.setText(language[31]);
        remPassCheck.setText(language[238]);
        commandSendButton.setText(language[273]);
        commandCancelButton.setText(language[1]);
    }

    private javax.swing.JPanel jPanel1;
    private JLabel commandLabel;
    private javax.swing.JComboBox<String> commandBox;
    private JLabel paramLabel;
    private javax.swing.JTextField paramField;
    private JLabel protLabel;
    private JCheckBox interruptCheck;
    private JLabel passLabel;
    private javax.swing.JPasswordField passField;
    private JCheckBox remPassCheck;
    private JButton commandSendButton;
    private JButton commandCancelButton;
}
