package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import utils.Logger;
import utils.MailUtil;
import utils.ParseFiles;

//---------------------------------------------------------------------------------------------------------------------
// E-mail settings of the warnings (config/mail.properties, read by utils.MailUtil)
public class MailFrame extends JFrame {

    private static final String protocol = "smtp";
    private static final String prefix = "mail." + protocol + ".";

    public MailFrame() {
        initComponents();
        setLanguage();
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    }

    private void initComponents() {
        jPanel1 = new JPanel(new GridLayout(0, 2, 10, 6));
        hostField = new JTextField();
        portField = new JTextField();
        userField = new JTextField();
        fromField = new JTextField();
        passField = new JPasswordField();
        authBox = new JCheckBox("auth");
        starttlsBox = new JCheckBox("STARTTLS");
        sslBox = new JCheckBox("SSL");
        testField = new JTextField();
        okButton = new GradientButton("OK", null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        testButton = new GradientButton("", null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        cancelButton = new GradientButton("Cancel", null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);

        setTitle("Email");
        setIconImages(ConfigurationFrame.windowIcons);
        setPreferredSize(new Dimension(420, 360));
        setResizable(false);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        jPanel1.setBackground(new Color(242, 245, 236));
        jPanel1.setBorder(BorderFactory.createEmptyBorder(15, 15, 5, 15));
        hostLabel = addRow(hostField);
        portLabel = addRow(portField);
        userLabel = addRow(userField);
        fromLabel = addRow(fromField);
        passLabel = addRow(passField);
        addRow(authBox);
        addRow(starttlsBox);
        addRow(sslBox);
        testLabel = addRow(testField);

        JPanel buttons = new JPanel(new FlowLayout());
        buttons.setBackground(new Color(242, 245, 236));
        for (JButton b : new JButton[]{okButton, testButton, cancelButton}) {
            b.setFont(new Font("Arial", Font.BOLD, 13));
            b.setForeground(new Color(88, 99, 105));
            b.setPreferredSize(new Dimension(90, 21));
            b.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),
                    BorderFactory.createEmptyBorder(1, 5, 1, 5)));
            buttons.add(b);
        }
        okButton.addActionListener(evt -> {
            rememberSettings();
            setVisible(false);
        });
        testButton.addActionListener(evt -> sendTestMail());
        cancelButton.addActionListener(evt -> setVisible(false));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(jPanel1, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    private JLabel addRow(JComponent field) {
        JLabel jLabel = new JLabel();
        jLabel.setFont(new Font("Arial", Font.BOLD, 13));
        jLabel.setForeground(new Color(88, 99, 105));
        field.setBackground(Color.WHITE);
        field.setOpaque(field instanceof JTextField);
        jPanel1.add(jLabel);
        jPanel1.add(field);
        return jLabel;
    }

    public void setLanguage() {
        setTitle("Email " + ConfigurationFrame.language[2]);
        okButton.setText(ConfigurationFrame.language[5]);
        cancelButton.setText(ConfigurationFrame.language[6]);
        testButton.setText(ConfigurationFrame.language[166]);
        hostLabel.setText(ConfigurationFrame.language[163]);
        portLabel.setText(ConfigurationFrame.language[43]);
        userLabel.setText(ConfigurationFrame.language[67]);
        fromLabel.setText(ConfigurationFrame.language[164]);
        passLabel.setText(ConfigurationFrame.language[61]);
        testLabel.setText(ConfigurationFrame.language[165]);
    }

    private static String getMailConfigPath() {
        return ParseFiles.getServerAppDir() + "config/mail.properties";
    }

    private void formComponentShown(ComponentEvent evt) {
        Properties p = new Properties();
        File file = new File(getMailConfigPath());
        if (file.exists()) {
            try (InputStream is = new FileInputStream(file)) {
                p.load(is);
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
        hostField.setText(p.getProperty(prefix + "host", ""));
        portField.setText(p.getProperty(prefix + "port", ""));
        userField.setText(p.getProperty(prefix + "user", ""));
        fromField.setText(p.getProperty(prefix + "from", ""));
        passField.setText(p.getProperty(prefix + "pass", ""));
        authBox.setSelected(Boolean.parseBoolean(p.getProperty(prefix + "auth", "true")));
        starttlsBox.setSelected(Boolean.parseBoolean(p.getProperty(prefix + "starttls.enable", "true")));
        sslBox.setSelected(Boolean.parseBoolean(p.getProperty(prefix + "ssl.enable", "true")));
    }

    private void rememberSettings() {
        Properties p = new Properties();
        p.setProperty("mail.transport.protocol", protocol);
        p.setProperty(prefix + "host", hostField.getText().trim());
        if (!portField.getText().trim().isEmpty()) {
            p.setProperty(prefix + "port", portField.getText().trim());
        }
        p.setProperty(prefix + "user", userField.getText().trim());
        if (!fromField.getText().trim().isEmpty()) {
            p.setProperty(prefix + "from", fromField.getText().trim());
        }
        p.setProperty(prefix + "pass", new String(passField.getPassword()));
        p.setProperty(prefix + "auth", String.valueOf(authBox.isSelected()));
        p.setProperty(prefix + "starttls.enable", String.valueOf(starttlsBox.isSelected()));
        p.setProperty(prefix + "ssl.enable", String.valueOf(sslBox.isSelected()));
        try (OutputStream os = new FileOutputStream(getMailConfigPath())) {
            p.store(os, null);
        } catch (IOException ex) {
            Logger.log(ex);
            new ErrorDialog().show(ex.getMessage(), ConfigurationFrame.language[22], jPanel1);
        }
    }

    private void sendTestMail() {
        rememberSettings();
        try {
            MailUtil.sendMail(getTitle(), ConfigurationFrame.language[160] + " " + ParseFiles.getServerVersion(),
                    Arrays.asList(testField.getText().trim().split("[,;\\s]+")));
            new RememberMessageDialog().centerShow("OK", getTitle());
        } catch (IOException | MessagingException ex) {
            Logger.log(ex);
            new ErrorDialog().show(ex.getMessage(), ConfigurationFrame.language[22], jPanel1);
        }
    }

    private JPanel jPanel1;
    private JTextField hostField;
    private JTextField portField;
    private JTextField userField;
    private JTextField fromField;
    private JPasswordField passField;
    private JCheckBox authBox;
    private JCheckBox starttlsBox;
    private JCheckBox sslBox;
    private JTextField testField;
    private JLabel hostLabel;
    private JLabel portLabel;
    private JLabel userLabel;
    private JLabel fromLabel;
    private JLabel passLabel;
    private JLabel testLabel;
    private JButton okButton;
    private JButton testButton;
    private JButton cancelButton;
}
