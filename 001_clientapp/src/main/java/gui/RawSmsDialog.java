package gui;

import clientapp.HostConnection;
import clientapp.MainWindow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ui.GradientButton;

import utils.Validation;

/**
 * Диалог отправки произвольного текста SMS на номера выбранных устройств
 * (список номеров можно изменить)
 */
public class RawSmsDialog extends javax.swing.JDialog {

    private static final int MAX_SMS_LENGTH = 160;

    public RawSmsDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        getRootPane().registerKeyboardAction(this::smsCancelButtonActionPerformed,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        jPanel1 = new javax.swing.JPanel();
        numbersLabel = new JLabel();
        numbersField = new javax.swing.JTextField();
        smsLabel = new JLabel();
        smsCountLabel = new JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        smsTextArea = new javax.swing.JTextArea();
        smsSendButton = new GradientButton(MainWindow.language[273], null, new Color(239, 239, 239), new Color(202, 202, 202), true);
        smsCancelButton = new GradientButton(MainWindow.language[1], null, new Color(239, 239, 239), new Color(202, 202, 202), true);

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle(MainWindow.language[278]);
        setPreferredSize(new Dimension(440, 320));
        setResizable(false);
        addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {
                numbersField.setText(String.join(", ", SmsAtmDialog.getSelectedNumbers()));
                smsTextArea.setText("");
                smsTextArea.requestFocusInWindow();
            }
        });
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jPanel1.setBackground(new Color(242, 245, 236));
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        numbersLabel.setFont(new java.awt.Font("Arial", 1, 13));
        numbersLabel.setForeground(new Color(88, 99, 105));
        numbersLabel.setText(MainWindow.language[280]);
        jPanel1.add(numbersLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 12, 405, 20));

        numbersField.setFont(new java.awt.Font("Arial", 0, 13));
        numbersField.setForeground(new Color(88, 99, 105));
        numbersField.setUI(new RoundFieldUI());
        numbersField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)));
        jPanel1.add(numbersField, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 36, 405, 22));

        smsLabel.setFont(new java.awt.Font("Arial", 1, 13));
        smsLabel.setForeground(new Color(88, 99, 105));
        smsLabel.setText(MainWindow.language[279]);
        jPanel1.add(smsLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 66, 300, 20));

        smsCountLabel.setFont(new java.awt.Font("Arial", 0, 12));
        smsCountLabel.setForeground(new Color(88, 99, 105));
        smsCountLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        smsCountLabel.setText("0/" + MAX_SMS_LENGTH);
        jPanel1.add(smsCountLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(320, 66, 100, 20));

        smsTextArea.setFont(new java.awt.Font("Arial", 0, 13));
        smsTextArea.setForeground(new Color(88, 99, 105));
        smsTextArea.setLineWrap(true);
        smsTextArea.setWrapStyleWord(true);
        smsTextArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                smsTextChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                smsTextChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                smsTextChanged();
            }
        });
        jScrollPane1.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(2, 4, 2, 2)));
        jScrollPane1.setViewportView(smsTextArea);
        jPanel1.add(jScrollPane1, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 90, 405, 130));

        ConfDialog.createButton(smsSendButton);
        smsSendButton.addActionListener(this::smsSendButtonActionPerformed);
        jPanel1.add(smsSendButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(80, 235, -1, -1));

        ConfDialog.createButton(smsCancelButton);
        smsCancelButton.addActionListener(this::smsCancelButtonActionPerformed);
        jPanel1.add(smsCancelButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 235, -1, -1));

        getContentPane().add(jPanel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 440, 290));
        pack();
    }


    private void smsTextChanged() {
        int length = smsTextArea.getText().length();
        smsCountLabel.setText(length + "/" + MAX_SMS_LENGTH);
        smsCountLabel.setForeground(length > MAX_SMS_LENGTH ? Color.RED : new Color(88, 99, 105));
        smsSendButton.setEnabled(length > 0 && length <= MAX_SMS_LENGTH);
    }

    private void smsSendButtonActionPerformed(java.awt.event.ActionEvent evt) {
        String sms = smsTextArea.getText().trim();
        if (sms.isEmpty() || sms.length() > MAX_SMS_LENGTH) {
            return;
        }
        ArrayList<String> numbers = new ArrayList<>();
        for (String number : numbersField.getText().trim().split("[,; ]+")) {
            if (!Validation.isPhone(number, false)) {
                MainWindow.showError(MainWindow.language[277], MainWindow.language[12]);
                return;
            }
            numbers.add(number);
        }
        HostConnection.smsDevices(numbers, sms, true);
        setVisible(false);
    }

    public void smsCancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setVisible(false);
    }

    public void setLanguage(String[] language) {
        setTitle(language[278]);
        numbersLabel.setText(language[280]);
        smsLabel.setText(language[279]);
        smsSendButton.setText(language[273]);
        smsCancelButton.setText(language[1]);
    }

    private javax.swing.JPanel jPanel1;
    private JLabel numbersLabel;
    private javax.swing.JTextField numbersField;
    private JLabel smsLabel;
    private JLabel smsCountLabel;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea smsTextArea;
    private JButton smsSendButton;
    private JButton smsCancelButton;
}
