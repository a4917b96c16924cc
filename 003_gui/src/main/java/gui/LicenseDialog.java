/*
 * Shows the license agreement in a modal dialog that cannot be closed from the title bar, so the
 * user must accept or quit. The HTML text comes from ParseFiles.getLicenseText for the name chosen
 * in the language box. Changing that box applies the language through LanguageFrame.confFrame and
 * rewrites lang/selected.ini, as LanguageFrame's OK does. OK stays disabled until the checkbox is
 * ticked; accepting calls ParseFiles.licenseAsked and centres Tray.confFrame, while Cancel ends
 * the program. The components are static, so each new dialog replaces the previous ones.
 */
package gui;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import ui.ComboboxRenderer;
import ui.MyScrollBarUI;
import utils.Logger;
import utils.ParseFiles;
import utils.Visualiser;

//---------------------------------------------------------------------------------------------------------------------
// License Dialog
class LicenseDialog extends JDialog {

    // Create objects
    private static final ImageIcon unchecked = new ImageIcon("pic/uncheck.png");
    /**
     * ImageIcon resolves these relative paths against the process working directory, and both are
     * loaded once when the class is initialised.
     */
    private static final ImageIcon checked = new ImageIcon("pic/check.png");
    private static JScrollPane jScrollPane9;
    /**
     * Public and static, so each constructor call overwrites these with the newest instance's
     * components.
     */
    public static JCheckBox licenseBox;
    public static JButton licenseCancel;
    public static JComboBox licenseLangBox;
    public static JButton licenseOk;
    public static JTextPane licensePane;
    private JPanel licensePanel;

    //---------------------------------------------------------------------------------------------------------------------

    LicenseDialog(Frame parent, boolean modal) {
        // The modal argument only holds until initComponents calls setModal(true), which makes the
        // dialog modal whatever was passed.
        super(parent, modal);

        // Init components
        initComponents();
    }

    private void initComponents() {

        // Create panels
        licensePanel = new JPanel();

        // Create checkboxes, buttons
        licenseBox = new JCheckBox();

        licenseOk = new GradientButton(ConfigurationFrame.language[53],
                null,
                ConfigurationFrame.lButStartCol,
                ConfigurationFrame.lButEndCol);

        licenseCancel = new GradientButton(ConfigurationFrame.language[6],
                null,
                ConfigurationFrame.lButStartCol,
                ConfigurationFrame.lButEndCol);

        // Create scroll panes, text areas
        jScrollPane9 = new JScrollPane();
        licensePane = new JTextPane();


        // Create comboboxes
        licenseLangBox = new JComboBox<>();

        // With the close box doing nothing, OK and Cancel are the only ways out of the dialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(ConfigurationFrame.language[54]);
        setMaximumSize(new Dimension(600, 710));
        setModal(true);
        // APPLICATION_EXCLUDE keeps this dialog from being blocked by other application-modal
        // dialogs.
        setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        // showDialog reads this size to centre the window, and pack uses it instead of the
        // layout's 590 x 700 panel size.
        setPreferredSize(new Dimension(600, 695));

        /***** license panel******/
        // Background colors
        licensePanel.setBackground(new Color(242, 245, 236));
        licensePanel.setLayout(new AbsoluteLayout());

        licenseBox.setFont(new Font("Arial", Font.BOLD, 13));
        licenseBox.setForeground(new Color(88, 99, 105));
        licenseBox.setText(ConfigurationFrame.language[52]);
        licenseBox.setOpaque(false); // background of checkbox hide = transparent

        // Drawn icon
        licenseBox.setIcon(unchecked);
        // The selected icon is drawn while the box is ticked, the plain one otherwise.
        licenseBox.setSelectedIcon(checked);

        licenseBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                licenseBoxActionPerformed(evt);
            }
        });
        // In AbsoluteConstraints, -1 for width and height means the component keeps its preferred
        // size.
        licensePanel.add(licenseBox, new AbsoluteConstraints(10, 570, -1, -1));

        licenseOk.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        licenseOk.setFont(new Font("Arial", Font.BOLD, 12));
        licenseOk.setForeground(new Color(70, 68, 68));
        licenseOk.setPreferredSize(new Dimension(120, 21));
        // Starts disabled and is enabled only by licenseBoxActionPerformed, so accepting needs an
        // explicit tick.
        licenseOk.setEnabled(false);
        licenseOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                licenseOkActionPerformed(evt);
            }
        });
        licensePanel.add(licenseOk, new AbsoluteConstraints(130, 615, -1, -1));

        licenseCancel.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        licenseCancel.setFont(new Font("Arial", Font.BOLD, 12));
        licenseCancel.setForeground(new Color(70, 68, 68));
        licenseCancel.setPreferredSize(new Dimension(120, 21));
        licenseCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                licenseCancelActionPerformed(evt);
            }
        });
        // Both buttons sit at y 615, 45 below the checkbox at 570, which sits 30 under the text
        // area ending at 40 + 500 = 540.
        licensePanel.add(licenseCancel, new AbsoluteConstraints(310, 615, -1, -1));

        jScrollPane9.setBorder(BorderFactory.createLineBorder(new Color(88, 99, 105)));
        jScrollPane9.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        licensePane.setEditable(false);
        licensePane.setContentType("text/html");
        licensePane.setFont(new Font("Arial", Font.PLAIN, 12));
        jScrollPane9.setViewportView(licensePane);

        // Custom scrollbar
        jScrollPane9.getVerticalScrollBar().setUI(new MyScrollBarUI());
        // Widens the custom scrollbar to 23 while keeping the height its UI prefers.
        Dimension scrollBarDim9 = new Dimension(23, jScrollPane9.getVerticalScrollBar().getPreferredSize().height);
        jScrollPane9.getVerticalScrollBar().setPreferredSize(scrollBarDim9);

        licensePanel.add(jScrollPane9, new AbsoluteConstraints(10, 40, 570, 500));

        licenseLangBox.setFont(new Font("Arial", Font.BOLD, 13));
        licenseLangBox.setForeground(new Color(88, 99, 105));
        licenseLangBox.setModel(new DefaultComboBoxModel<>(ConfigurationFrame.langs));
        licenseLangBox.setMinimumSize(new Dimension(30, 20));
        licenseLangBox.setPreferredSize(new Dimension(127, 20));
        licenseLangBox.setUI(ColorArrowUI.createUI(licenseLangBox));
        licenseLangBox.setBorder(new RoundBorder());
        licenseLangBox.setRenderer(new ComboboxRenderer(ConfigurationFrame.langpics,
                ConfigurationFrame.langs));
        // The listener is attached after setModel, so filling the model above cannot trigger a
        // save; from then on it runs whenever a selection is made.
        licenseLangBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                licenseLangBoxActionPerformed(evt);
            }
        });
        // At x 453 with width 127, the box ends at 580, in line with the text area's right edge at
        // 10 + 570.
        licensePanel.add(licenseLangBox, new AbsoluteConstraints(453, 10, -1, -1));


        //******************* Main panel layout ***********************
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 590, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addGap(0, 0, Short.MAX_VALUE)
                                        .addComponent(licensePanel,
                                                GroupLayout.PREFERRED_SIZE,
                                                590,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addGap(0, 0, Short.MAX_VALUE))));

        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 700, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addGap(0, 0, Short.MAX_VALUE)
                                        .addComponent(licensePanel,
                                                GroupLayout.PREFERRED_SIZE,
                                                700,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addGap(0, 0, Short.MAX_VALUE)))
        );

        pack();
    }

    //---------------- Actions ------------------------------------------------------------------------------------------------

    private void licenseBoxActionPerformed(ActionEvent evt) { // When checkbox in license dialog was selected/deselected

        // Mirrors the tick into OK; showDialog never clears the checkbox, so a tick from an
        // earlier showing carries over.
        licenseOk.setEnabled(licenseBox.isSelected());
    }

    private void licenseOkActionPerformed(ActionEvent evt) { // When "OK" button pressed
        ParseFiles.licenseAsked();
        setVisible(false);

        // Only this path shows Tray.confFrame; Cancel exits before it is ever reached.
        Visualiser.visibleAtScreenCenter(Tray.confFrame);
    }

    private void licenseCancelActionPerformed(ActionEvent evt) { // When button cancel pressed
        // Ends the JVM with status 0, closing every window, not only this dialog.
        System.exit(0);
    }

    private void licenseLangBoxActionPerformed(ActionEvent evt) {

        // Goes through LanguageFrame's static confFrame, so this throws NullPointerException
        // unless a LanguageFrame was constructed first; requireNonNull also throws on an empty
        // selection.
        LanguageFrame.confFrame.setLanguage(Objects.requireNonNull(licenseLangBox.getSelectedItem()).toString());

        try {
            // Same file and format as LanguageFrame's OK handler: opening truncates it and one
            // line with the language name is written; failures are only logged and the dialog
            // stays open.
            String fileName = ParseFiles.getServerAppDir() + "lang/selected.ini";
            try (
                    OutputStream os = new FileOutputStream(fileName);
                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))
            ) {
                pw.println(licenseLangBox.getSelectedItem().toString());
            }
        } catch (IOException ex) {
            Logger.log(ex);
        }
    }

    //---------------------------------------------- CREATE LICENSE DIALOG -------------------------------------------------------------------

    void showDialog() {

        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension window = this.getPreferredSize();
        // Centres with integer division: on a 1920 x 1080 screen with the 600 x 695 preferred
        // size, x = (1920 - 600) / 2 = 660 and y = (1080 - 695) / 2 = 192.
        this.setBounds((scr.width-window.width)/2, (scr.height-window.height)/2, window.width, window.height);

        // Reset before loading text so a reopened dialog does not start at the old scroll
        // position.
        jScrollPane9.getVerticalScrollBar().setValue(0);

        licensePane.setText(getLicenseText());
        // setText replaces the document, so the caret is moved to the start afterwards to keep the
        // view at the top of the new text.
        licensePane.setCaretPosition(0);
        this.setVisible(true);
    }

    /**
     * @return  Return text of license agreement for selected language
     */
    static String getLicenseText() {
        // Static and reading the static box, so it needs a constructed dialog first; it throws if
        // nothing is selected.
        return ParseFiles.getLicenseText(Objects.requireNonNull(licenseLangBox.getSelectedItem()).toString());
    }
}
