/*
 * Swing window for managing user accounts stored through DBHelper. A combo box lists the users,
 * and picking one loads its name, password value, access level and six permission flags into the
 * form, where they can be edited, saved or deleted. A second entry in the combo starts a new
 * account. refreshUsers is the one place that reloads the users list from the database and
 * rebuilds the combo, and it runs each time the window is shown and after each save or delete. The
 * combo indices are shared state: index 0 is a blank entry, index 1 is the new-user entry, and
 * index i from 2 on is row i-2 of users, so the three action handlers all branch on the same three
 * cases.
 */
package gui;

import channelserver.DBHelper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.Logger;
import utils.Validation;
import utils.ValidationAdapter;

/**
 * Permission checkboxes are handled in one fixed order: encCommands, modifiyingModemSettings,
 * updatingSettings, addModemToDB, modifiyngModemDescription, firmwareUpgrade. Rows from
 * DBHelper.getUsers carry them as "1" in columns 3 to 8, and saves send them as "Y"/"N" in a
 * six-slot array.
 */
public class UsersFrame extends JFrame {
    /**
     * Items of accessBox. Index 0 is the level for which accessBoxActionPerformed disables all
     * permission checkboxes, and index 1 the level for which it enables them. The array is reused
     * rather than replaced when the language changes, and its length serves as the count of
     * levels.
     */
    private final String[] model = new String[2];
    /**
     * Text table read by fixed positions and replaced by setLanguage; some texts in initComponents
     * are read from ConfigurationFrame.language instead.
     */
    String[] language;

    /**
     * Rows from DBHelper.getUsers as used here: [0] is the name, [1] is the value put into both
     * password fields, [2] is the access index as a decimal string, and [3] to [8] are permission
     * flags compared with "1". Null until the first refreshUsers.
     */
    private List<String[]> users;
    /**
     * Combo items are a blank, the new-user entry, then each user name in users order, so after
     * refreshUsers names.size() equals users.size() + 2. okButtonActionPerformed also uses this
     * list to reject a name that already exists.
     */
    private List<String> names;

    private JComboBox<String> accessBox;
    private JLabel accessLabel;
    private JTextPane accountsPane;
    private JCheckBox addModemToDB;
    private JButton clearButton;
    private JCheckBox encCommands;
    private JCheckBox firmwareUpgrade;
    private JPanel jPanel1;
    private JPanel jPanel4;
    private JCheckBox modifiyingModemSettings;
    private JCheckBox modifiyngModemDescription;
    private JTextField nameField;
    private JLabel nameLabel;
    private JButton okButton;
    private JPasswordField passField1;
    private JPasswordField passField2;
    private JLabel passLabel;
    private JLabel passLabel2;
    private JLabel savedLabel;
    private JCheckBox updatingSettings;
    private JComboBox<String> userBox;
    private JLabel userLabel;

    /**
     * model is filled before initComponents because accessBox takes that array as its model while
     * being built; the users list is not loaded until the window is shown.
     */
    UsersFrame(String[] language) {
        this.language = language;
        model[0] = language[63];
        model[1] = language[118];
        initComponents();
    }

    /**
     * Rebuilds users and names from the database and replaces the combo model. A new
     * DefaultComboBoxModel selects its first item, so the combo falls back to the blank entry, and
     * the direct call below resets the form to match. Example: three users give five items, and
     * item 4 maps to users.get(2).
     */
    private void refreshUsers() {
        users = DBHelper.getUsers();

        names = new ArrayList<>();
        names.add(" ");
        names.add("+ " + language[33]);

        // i runs from 2 to users.size() + 1 so that i - 2 walks every row from 0. An empty users
        // list adds nothing and leaves only the two fixed items.
        for (int i = 2; i < users.size() + 2; i++) {
            names.add(users.get(i - 2)[0]);
        }

        userBox.setModel(new DefaultComboBoxModel<>(names.toArray(new String[0])));
        // Called directly so the fields and buttons match the newly selected blank entry, whether
        // or not replacing the model fired an action event.
        userBoxActionPerformed(new ActionEvent(userBox, 0, ""));
    }

    /**
     * Creates every control and places it on jPanel1 with absolute bounds, wires the listeners to
     * the handlers below, and packs the frame around the fixed 600x560 panel. The name and
     * password fields start disabled until userBoxActionPerformed enables them.
     */
    private void initComponents() {
        jPanel1 = new JPanel();
        userBox = new JComboBox<>();
        nameLabel = new JLabel();
        passLabel = new JLabel();
        accessLabel = new JLabel();
        nameField = new JTextField();
        accessBox = new JComboBox<>();
        passField1 = new JPasswordField();
        passField2 = new JPasswordField();
        okButton = new GradientButton(ConfigurationFrame.language[64], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        clearButton = new GradientButton(ConfigurationFrame.language[65], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        passLabel2 = new JLabel();
        userLabel = new JLabel();
        savedLabel = new JLabel();
        jPanel4 = new JPanel();
        accountsPane = new JTextPane();
        addModemToDB = new JCheckBox();
        firmwareUpgrade = new JCheckBox();
        updatingSettings = new JCheckBox();
        encCommands = new JCheckBox();
        modifiyingModemSettings = new JCheckBox();
        modifiyngModemDescription = new JCheckBox();

        setTitle(ConfigurationFrame.language[57]);
        setIconImages(ConfigurationFrame.windowIcons);
        setPreferredSize(new Dimension(600, 590));
        setResizable(false);
        // Each time the window becomes visible, formComponentShown reloads the users, so accounts
        // changed elsewhere show up when the window is reopened.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        jPanel1.setBackground(new Color(242, 245, 236));
        jPanel1.setPreferredSize(new Dimension(600, 560));
        // With a null layout, each child below must be given setBounds to be visible, and moving a
        // control means editing its bounds.
        jPanel1.setLayout(null);

        userBox.setFont(new Font("Arial", Font.PLAIN, 12));
        userBox.setForeground(new Color(88, 99, 105));
        userBox.setUI(ColorArrowUI.createUI(userBox));
        userBox.setBorder(new RoundBorder());
        userBox.setRenderer(new IndentedRenderer(false));
        userBox.addActionListener(this::userBoxActionPerformed);
        jPanel1.add(userBox);
        userBox.setBounds(280, 120, 161, 21);

        nameLabel.setFont(new Font("Arial", Font.BOLD, 13));
        nameLabel.setForeground(new Color(88, 99, 105));
        nameLabel.setText(ConfigurationFrame.language[60]);
        jPanel1.add(nameLabel);
        nameLabel.setBounds(20, 170, 135, 15);

        passLabel.setFont(new Font("Arial", Font.BOLD, 13));
        passLabel.setForeground(new Color(88, 99, 105));
        passLabel.setText(ConfigurationFrame.language[61]);
        jPanel1.add(passLabel);
        passLabel.setBounds(20, 210, 135, 15);

        accessLabel.setFont(new Font("Arial", Font.BOLD, 13));
        accessLabel.setForeground(new Color(88, 99, 105));
        accessLabel.setText(ConfigurationFrame.language[62]);
        jPanel1.add(accessLabel);
        accessLabel.setBounds(20, 250, 135, 15);

        nameField.setUI(new RoundFieldUI());
        nameField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        nameField.setFont(new Font("Arial", Font.PLAIN, 12));
        nameField.setForeground(new Color(88, 99, 105));
        nameField.setText("");
        nameField.setEnabled(false);
        nameField.setDisabledTextColor(new Color(150, 150, 150));
        jPanel1.add(nameField);
        nameField.setBounds(170, 170, 190, 21);
        // ValidationAdapter is given the field, 32 and a pattern of ASCII letters and digits; both
        // password fields receive the same arguments.
        nameField.addKeyListener(new ValidationAdapter(nameField, 32, "[a-zA-Z0-9]"));

        accessBox.setFont(new Font("Arial", Font.PLAIN, 12));
        accessBox.setForeground(new Color(88, 99, 105));
        // The model array holds exactly two levels; setLanguage rewrites its content.
        accessBox.setModel(new DefaultComboBoxModel<>(model));
        accessBox.setUI(ColorArrowUI.createUI(accessBox));
        accessBox.setBorder(new RoundBorder());
        accessBox.setRenderer(new IndentedRenderer(false));
        ((JTextField) accessBox.getEditor().getEditorComponent()).setDisabledTextColor(new Color(230, 230, 230));
        // Changing the access level toggles the permission checkboxes through
        // accessBoxActionPerformed, including when code calls setSelectedIndex on this combo.
        accessBox.addActionListener(this::accessBoxActionPerformed);
        jPanel1.add(accessBox);
        accessBox.setBounds(170, 250, 190, 21);

        passField1.setText("");
        passField1.setEnabled(false);
        passField1.setUI(new RoundPassFieldUI());
        passField1.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(passField1);
        passField1.setBounds(170, 210, 120, 20);
        passField1.addKeyListener(new ValidationAdapter(passField1, 32, "[a-zA-Z0-9]"));

        passField2.setText("");
        passField2.setEnabled(false);
        passField2.setUI(new RoundPassFieldUI());
        passField2.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(passField2);
        passField2.setBounds(430, 210, 120, 20);
        passField2.addKeyListener(new ValidationAdapter(passField2, 32, "[a-zA-Z0-9]"));

        okButton.setFont(new Font("Arial", Font.BOLD, 13));
        okButton.setForeground(new Color(88, 99, 105));
        okButton.setPreferredSize(new Dimension(120, 23));
        okButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        okButton.addActionListener(this::okButtonActionPerformed);
        jPanel1.add(okButton);
        okButton.setBounds(130, 510, 120, 23);

        clearButton.setFont(new Font("Arial", Font.BOLD, 13));
        clearButton.setForeground(new Color(88, 99, 105));
        clearButton.setPreferredSize(new Dimension(120, 23));
        clearButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        clearButton.addActionListener(this::clearButtonActionPerformed);
        jPanel1.add(clearButton);
        clearButton.setBounds(320, 510, 120, 23);

        passLabel2.setFont(new Font("Arial", Font.BOLD, 13));
        passLabel2.setForeground(new Color(88, 99, 105));
        passLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
        passLabel2.setText(ConfigurationFrame.language[66]);
        jPanel1.add(passLabel2);
        passLabel2.setBounds(300, 210, 120, 15);

        userLabel.setFont(new Font("Arial", Font.BOLD, 13));
        userLabel.setForeground(new Color(88, 99, 105));
        userLabel.setText(ConfigurationFrame.language[67]);
        jPanel1.add(userLabel);
        userLabel.setBounds(130, 120, 130, 15);

        savedLabel.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 13));
        savedLabel.setForeground(new Color(88, 99, 105));
        savedLabel.setHorizontalAlignment(SwingConstants.CENTER);
        savedLabel.setText(language[68]);
        // Hidden until a save succeeds; the save handlers then show it for about three seconds.
        savedLabel.setVisible(false);
        jPanel1.add(savedLabel);
        savedLabel.setBounds(140, 470, 300, 15);

        jPanel4.setBackground(new Color(230, 230, 230));
        jPanel4.setBorder(BorderFactory.createLineBorder(new Color(154, 154, 154)));
        jPanel4.setPreferredSize(new Dimension(825, 50));

        accountsPane.setEditable(false);
        accountsPane.setBackground(new Color(230, 230, 230));
        accountsPane.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        accountsPane.setContentType("text/html");
        accountsPane.setForeground(new Color(88, 99, 105));
        // The pane renders HTML, so the text is wrapped in html and font tags; setLanguage
        // rebuilds the same markup with the new text.
        accountsPane.setText("<html><font size=\"3\" face=\"Arial\" color=\"#586369\">" + language[70] + "</font></html>");

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel4Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(accountsPane, GroupLayout.DEFAULT_SIZE, 488, Short.MAX_VALUE)
                        .addContainerGap())
        );
        jPanel4Layout.setVerticalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                        .addGap(8, 8, 8)
                        .addComponent(accountsPane, GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE)
                        .addGap(8, 8, 8))
        );

        jPanel1.add(jPanel4);
        jPanel4.setBounds(30, 20, 510, 80);

        addModemToDB.setFont(new Font("Arial", Font.BOLD, 13));
        addModemToDB.setForeground(new Color(88, 99, 105));
        addModemToDB.setText(language[112]);
        addModemToDB.setOpaque(false);
        addModemToDB.setIcon(new ImageIcon("pic/uncheck.png"));
        addModemToDB.setSelectedIcon(new ImageIcon("pic/check.png"));
        jPanel1.add(addModemToDB);
        addModemToDB.setBounds(320, 310, 270, 40);

        firmwareUpgrade.setFont(new Font("Arial", Font.BOLD, 13));
        firmwareUpgrade.setForeground(new Color(88, 99, 105));
        firmwareUpgrade.setText(language[113]);
        firmwareUpgrade.setOpaque(false);
        firmwareUpgrade.setIcon(new ImageIcon("pic/uncheck.png"));
        firmwareUpgrade.setSelectedIcon(new ImageIcon("pic/check.png"));
        jPanel1.add(firmwareUpgrade);
        firmwareUpgrade.setBounds(320, 360, 270, 40);

        updatingSettings.setFont(new Font("Arial", Font.BOLD, 13));
        updatingSettings.setForeground(new Color(88, 99, 105));
        updatingSettings.setText(language[114]);
        updatingSettings.setOpaque(false);
        updatingSettings.setIcon(new ImageIcon("pic/uncheck.png"));
        updatingSettings.setSelectedIcon(new ImageIcon("pic/check.png"));
        jPanel1.add(updatingSettings);
        updatingSettings.setBounds(20, 410, 300, 40);

        encCommands.setFont(new Font("Arial", Font.BOLD, 13));
        encCommands.setForeground(new Color(88, 99, 105));
        encCommands.setText(language[115]);
        encCommands.setOpaque(false);
        encCommands.setIcon(new ImageIcon("pic/uncheck.png"));
        encCommands.setSelectedIcon(new ImageIcon("pic/check.png"));
        jPanel1.add(encCommands);
        encCommands.setBounds(20, 310, 290, 40);

        modifiyingModemSettings.setFont(new Font("Arial", Font.BOLD, 13));
        modifiyingModemSettings.setForeground(new Color(88, 99, 105));
        modifiyingModemSettings.setText(language[116]);
        modifiyingModemSettings.setOpaque(false);
        modifiyingModemSettings.setIcon(new ImageIcon("pic/uncheck.png"));
        modifiyingModemSettings.setSelectedIcon(new ImageIcon("pic/check.png"));
        jPanel1.add(modifiyingModemSettings);
        modifiyingModemSettings.setBounds(20, 360, 300, 40);

        modifiyngModemDescription.setFont(new Font("Arial", Font.BOLD, 13));
        modifiyngModemDescription.setForeground(new Color(88, 99, 105));
        modifiyngModemDescription.setText(language[117]);
        modifiyngModemDescription.setOpaque(false);
        modifiyngModemDescription.setIcon(new ImageIcon("pic/uncheck.png"));
        modifiyngModemDescription.setSelectedIcon(new ImageIcon("pic/check.png"));
        // No code in this class makes this checkbox visible again, yet its flag is still loaded,
        // cleared and saved along with the other five.
        modifiyngModemDescription.setVisible(false);
        jPanel1.add(modifiyngModemDescription);
        modifiyngModemDescription.setBounds(320, 410, 270, 40);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 600, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 560, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE))
        );

        // pack sizes the frame from the preferred sizes set above, since the frame itself cannot
        // be resized.
        pack();
    }

    /**
     * Runs on every show: it reloads the list, which resets the form to the blank entry, and calls
     * ConfigurationFrame.showValid with true on both password fields so any marking from an
     * earlier failed save is replaced.
     */
    private void formComponentShown(ComponentEvent evt) {
        refreshUsers();
        ConfigurationFrame.showValid(passField1, true);
        ConfigurationFrame.showValid(passField2, true);
    }

    /**
     * Sets the form to one of three modes by combo index: an existing user (above 1), the new-user
     * entry (1) or the blank entry (0). It is called by the combo listener, by refreshUsers and by
     * clearButtonActionPerformed.
     */
    private void userBoxActionPerformed(ActionEvent evt) {
        int ind = userBox.getSelectedIndex();
        // Existing user: the name is shown but locked, since saving and deleting identify the
        // account by the combo item, not by nameField.
        if (ind > 1) {
            nameField.setEnabled(false);
            passField1.setEnabled(true);
            passField2.setEnabled(true);
            // The entry named admin cannot be deleted or have its access level changed here. Its
            // permission checkboxes are also not reloaded below, so they keep whatever they last
            // showed.
            if (Objects.requireNonNull(userBox.getSelectedItem()).toString().equals("admin")) {
                clearButton.setEnabled(false);
                accessBox.setEnabled(false);
            } else {
                clearButton.setEnabled(true);
                accessBox.setEnabled(true);
            }
            nameField.setText(users.get(ind - 2)[0]);
            passField1.setText(users.get(ind - 2)[1]);
            passField2.setText(users.get(ind - 2)[1]);
            // Column 2 must parse as 0 or 1, the only indices accessBox has. Selecting it triggers
            // accessBoxActionPerformed, which enables or disables the checkboxes.
            accessBox.setSelectedIndex(Integer.parseInt(users.get(ind - 2)[2]));
            if (!userBox.getSelectedItem().toString().equals("admin")) {
                // All flags are cleared first so that only columns holding exactly "1" end up
                // selected; any other value, such as "0", leaves the box unchecked.
                encCommands.setSelected(false);
                firmwareUpgrade.setSelected(false);
                modifiyingModemSettings.setSelected(false);
                addModemToDB.setSelected(false);
                modifiyngModemDescription.setSelected(false);
                updatingSettings.setSelected(false);
                if (users.get(ind - 2)[3].equals("1")) {
                    encCommands.setSelected(true);
                }
                if (users.get(ind - 2)[4].equals("1")) {
                    modifiyingModemSettings.setSelected(true);
                }
                if (users.get(ind - 2)[5].equals("1")) {
                    updatingSettings.setSelected(true);
                }
                if (users.get(ind - 2)[6].equals("1")) {
                    addModemToDB.setSelected(true);
                }
                if (users.get(ind - 2)[7].equals("1")) {
                    modifiyngModemDescription.setSelected(true);
                }
                if (users.get(ind - 2)[8].equals("1")) {
                    firmwareUpgrade.setSelected(true);
                }
            }
            okButton.setText(language[64]);
            // In this mode the clear button deletes the selected account in
            // clearButtonActionPerformed, so its text switches to index 34.
            clearButton.setText(language[34]);
        } else if (ind == 1) {
            nameField.setEnabled(true);
            passField1.setEnabled(true);
            passField2.setEnabled(true);
            clearButton.setEnabled(true);

            nameField.setText("");
            passField1.setText("");
            passField2.setText("");
            accessBox.setSelectedIndex(model.length - 1);
            accessBox.setEnabled(true);

            encCommands.setSelected(false);
            firmwareUpgrade.setSelected(false);
            modifiyingModemSettings.setSelected(false);
            addModemToDB.setSelected(false);
            modifiyngModemDescription.setSelected(false);
            updatingSettings.setSelected(false);

            okButton.setText(language[33]);
            clearButton.setText(language[65]);
        } else {
            nameField.setEnabled(false);
            passField1.setEnabled(false);
            passField2.setEnabled(false);
            clearButton.setEnabled(true);

            nameField.setText("");
            passField1.setText("");
            passField2.setText("");
            accessBox.setEnabled(false);
            accessBox.setSelectedIndex(0);
        }
    }

    /**
     * On the new-user entry this only empties the form. On an existing user it deletes that user
     * by name and reloads the list. On the blank entry it does nothing. The admin entry never
     * reaches the delete because userBoxActionPerformed disables this button for it.
     */
    private void clearButtonActionPerformed(ActionEvent evt) {
        if (userBox.getSelectedIndex() == 1) {
            nameField.setText("");
            passField1.setText("");
            passField2.setText("");
            accessBox.setSelectedIndex(model.length - 1);

            addModemToDB.setSelected(false);
            firmwareUpgrade.setSelected(false);
            updatingSettings.setSelected(false);
            encCommands.setSelected(false);
            modifiyingModemSettings.setSelected(false);
            modifiyngModemDescription.setSelected(false);

        } else if (userBox.getSelectedIndex() != 0) {
            // The account is deleted by the combo item text, which is the name from column 0 of
            // its users row.
            DBHelper.deleteUser(Objects.requireNonNull(userBox.getSelectedItem()).toString());

            // refreshUsers resets the selection to the blank entry and already updates the form;
            // the next call repeats that update for the same index 0.
            refreshUsers();
            userBoxActionPerformed(evt);
        }
    }

    /**
     * Saves the form. For an existing user (index above 1) it edits that account; for the new-user
     * entry (index 1) it validates the input and inserts a new account; on the blank entry it does
     * nothing.
     */
    private void okButtonActionPerformed(ActionEvent evt) {
        if (userBox.getSelectedIndex() > 1) {
            String entered = new String(passField1.getPassword());
            String entered2 = new String(passField2.getPassword());
            String hashedInDB = DBHelper.getHashedPassword(Objects.requireNonNull(userBox.getSelectedItem()).toString());
            // Rejected when the two fields differ, or when the text both differs from what
            // getHashedPassword returns for this user and fails Validation.isUserPassword. Text
            // equal to that stored value is therefore accepted without the format check. Example:
            // "abc" and "abd" fail at once, while matching fields equal to the stored value skip
            // the format check.
            if (!entered.equals(entered2) || (!hashedInDB.equals(entered) && !Validation.isUserPassword(entered))) {
                ConfigurationFrame.showValid(passField1, false);
                ConfigurationFrame.showValid(passField2, false);
            } else {
                ConfigurationFrame.showValid(passField1, true);
                ConfigurationFrame.showValid(passField2, true);
                // The slots follow the column order of users rows 3 to 8, but are written as
                // "Y"/"N" instead of the "1" that is read back.
                String[] access_set = new String[6];
                if (encCommands.isSelected()) {
                    access_set[0] = "Y";
                } else {
                    access_set[0] = "N";
                }
                if (modifiyingModemSettings.isSelected()) {
                    access_set[1] = "Y";
                } else {
                    access_set[1] = "N";
                }
                if (updatingSettings.isSelected()) {
                    access_set[2] = "Y";
                } else {
                    access_set[2] = "N";
                }
                if (addModemToDB.isSelected()) {
                    access_set[3] = "Y";
                } else {
                    access_set[3] = "N";
                }
                if (modifiyngModemDescription.isSelected()) {
                    access_set[4] = "Y";
                } else {
                    access_set[4] = "N";
                }
                if (firmwareUpgrade.isSelected()) {
                    access_set[5] = "Y";
                } else {
                    access_set[5] = "N";
                }
                // The account is identified by the selected combo name; the access level is sent
                // as the accessBox index and the password as typed.
                DBHelper.editUser(userBox.getSelectedItem().toString(), new String(passField1.getPassword()), accessBox.getSelectedIndex(), access_set);

                // The worker thread only sleeps; each Swing change is posted with invokeLater so
                // it runs on the event thread. refreshUsers here resets the combo to the blank
                // entry, and the label is hidden three seconds later even if the sleep is
                // interrupted.
                new Thread(() -> {
                    SwingUtilities.invokeLater(() -> {
                        savedLabel.setText(language[68]);
                        refreshUsers();
                        savedLabel.setVisible(true);
                    });
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ex) {
                        Logger.log(ex);
                    }
                    SwingUtilities.invokeLater(() -> savedLabel.setVisible(false));
                }).start();
            }
        } else if (userBox.getSelectedIndex() != 0) {
            // A name already in the combo list is rejected with an error dialog. The comparison
            // uses the field text exactly as typed, while addUser later receives it trimmed. names
            // is null only if the list was never loaded.
            if (names != null && names.contains(nameField.getText())) {
                new ErrorDialog().show(ConfigurationFrame.language[71], ConfigurationFrame.language[22], jPanel1);
            } else {
                // All three checks are evaluated first, then each failing group is marked on its
                // own so the user sees which fields are wrong; a password problem marks both
                // password fields.
                if (!new String(passField1.getPassword()).equals(new String(passField2.getPassword())) || !Validation.isUser(nameField.getText()) || !Validation.isUserPassword(new String(passField1.getPassword()))) {
                    if (!new String(passField1.getPassword()).equals(new String(passField2.getPassword())) || !Validation.isUserPassword(new String(passField1.getPassword()))) {
                        ConfigurationFrame.showValid(passField1, false);
                        ConfigurationFrame.showValid(passField2, false);
                    }
                    if (!Validation.isUser(nameField.getText())) {
                        ConfigurationFrame.showValid(nameField, false);
                    }
                } else {
                    ConfigurationFrame.showValid(passField1, true);
                    ConfigurationFrame.showValid(passField2, true);
                    ConfigurationFrame.showValid(nameField, true);
                    try {
                        String[] access_set = new String[6];
                        if (encCommands.isSelected()) {
                            access_set[0] = "Y";
                        } else {
                            access_set[0] = "N";
                        }
                        if (modifiyingModemSettings.isSelected()) {
                            access_set[1] = "Y";
                        } else {
                            access_set[1] = "N";
                        }
                        if (updatingSettings.isSelected()) {
                            access_set[2] = "Y";
                        } else {
                            access_set[2] = "N";
                        }
                        if (addModemToDB.isSelected()) {
                            access_set[3] = "Y";
                        } else {
                            access_set[3] = "N";
                        }
                        if (modifiyngModemDescription.isSelected()) {
                            access_set[4] = "Y";
                        } else {
                            access_set[4] = "N";
                        }
                        if (firmwareUpgrade.isSelected()) {
                            access_set[5] = "Y";
                        } else {
                            access_set[5] = "N";
                        }
                        // The account is saved under the trimmed name. The saved message uses
                        // index 69 instead of 68, and it appears only when addUser returns true; a
                        // false result gives no feedback here.
                        if (DBHelper.addUser(nameField.getText().trim(), new String(passField1.getPassword()), accessBox.getSelectedIndex(), access_set)) {
                            new Thread(() -> {
                                SwingUtilities.invokeLater(() -> {
                                    savedLabel.setText(language[69]);
                                    refreshUsers();
                                    savedLabel.setVisible(true);
                                });
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException ex) {
                                    Logger.log(ex);
                                }
                                SwingUtilities.invokeLater(() -> savedLabel.setVisible(false));
                            }).start();
                        }
                    } catch (SQLException ex) {
                        Logger.log(ex);
                        // A database uniqueness error is recognised by the text "not unique" in
                        // its message and shown with the same dialog as the in-memory duplicate
                        // check; other SQL errors are only logged.
                        if (ex.getMessage().contains("not unique")) {
                            new ErrorDialog().show(ConfigurationFrame.language[71], ConfigurationFrame.language[22], jPanel1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Index 0 disables all six permission checkboxes and index 1 enables them; any other index,
     * such as -1 with nothing selected, changes nothing. Selections are kept, so disabled boxes
     * still carry their state into a save.
     */
    private void accessBoxActionPerformed(ActionEvent evt) {
        if (accessBox.getSelectedIndex() == 0) {
            encCommands.setEnabled(false);
            modifiyingModemSettings.setEnabled(false);
            updatingSettings.setEnabled(false);
            addModemToDB.setEnabled(false);
            modifiyngModemDescription.setEnabled(false);
            firmwareUpgrade.setEnabled(false);
        } else if (accessBox.getSelectedIndex() == 1) {
            encCommands.setEnabled(true);
            modifiyingModemSettings.setEnabled(true);
            updatingSettings.setEnabled(true);
            addModemToDB.setEnabled(true);
            modifiyngModemDescription.setEnabled(true);
            firmwareUpgrade.setEnabled(true);
        }
    }

    /**
     * Both selected indices are read before any model is replaced, because a new
     * DefaultComboBoxModel selects its first item; they are restored afterwards. The button texts
     * are reset to indices 64 and 65 whichever entry is selected.
     */
    public void setLanguage(String[] language) {
        int selectedUser = userBox.getSelectedIndex();
        int selectedAccess = accessBox.getSelectedIndex();
        this.language = language;

        setTitle(language[57]);
        accountsPane.setText("<html><font size=\"3\" face=\"Arial\" color=\"#586369\">" + language[70] + "</font></html>");
        userLabel.setText(language[67]);
        nameLabel.setText(language[60]);
        passLabel.setText(language[61]);
        passLabel2.setText(language[66]);
        accessLabel.setText(language[62]);
        savedLabel.setText(language[68]);

        okButton.setText(language[64]);
        clearButton.setText(language[65]);

        model[0] = language[63];
        model[1] = language[118];
        // The same array is passed again after its two slots are rewritten, and then the saved
        // level is restored.
        accessBox.setModel(new DefaultComboBoxModel<>(model));
        accessBox.setSelectedIndex(selectedAccess);

        // names is null until the window has been shown once. After that only the new-user label
        // at index 1 needs translating, because the remaining items are user names taken from the
        // data.
        if (names != null) {
            names.set(1, "+ " + language[33]);
            userBox.setModel(new DefaultComboBoxModel<>(names.toArray(new String[0])));
            userBox.setSelectedIndex(selectedUser);
        }

        encCommands.setText(language[115]);
        modifiyingModemSettings.setText(language[116]);
        updatingSettings.setText(language[114]);
        addModemToDB.setText(language[112]);
        modifiyngModemDescription.setText(language[117]);
        firmwareUpgrade.setText(language[113]);
    }
}
