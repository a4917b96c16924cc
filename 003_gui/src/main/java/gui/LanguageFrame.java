/*
 * Lets the user pick the interface language from one combo box and apply it with OK. The
 * constructor stores the ConfigurationFrame in the static confFrame before building the UI. The OK
 * handler calls its setLanguage, overwrites lang/selected.ini under the server app directory with
 * the chosen name, and hides the frame. Because confFrame is static, LicenseDialog reaches the
 * same ConfigurationFrame through LanguageFrame.confFrame, so a LanguageFrame must be constructed
 * before that dialog's language box is used.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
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
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import ui.ComboboxRenderer;
import utils.Logger;
import utils.ParseFiles;

//---------------------------------------------------------------------------------------------------------------------
// Language Dialog
class LanguageFrame extends JFrame {

    LanguageFrame(ConfigurationFrame cf) {

        // Assigned before initComponents and shared through the static field; each new
        // LanguageFrame replaces the value an earlier one set.
        confFrame = cf;
        // This is a global UIManager default, so it applies to buttons created anywhere in the
        // application afterwards, not only to this frame.
        UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
        initComponents();
        // Closing only hides the frame, so the same instance and its selection survive to be shown
        // again.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    }

    private void initComponents() {

        // Create panels
        jPanel1 = new JPanel();

        // Create checkboxes, buttons
        languageBox = new JComboBox<>();

        okButton = new GradientButton("OK",
                null,
                ConfigurationFrame.lButStartCol,
                ConfigurationFrame.lButEndCol);


        // Window properties
        setTitle(ConfigurationFrame.language[0]);

        setIconImages(ConfigurationFrame.windowIcons);
        // The preferred width of 350 matches the main layout below: two fixed 50-pixel gaps around
        // the panel's preferred width, 50 + 250 + 50.
        setMaximumSize(new Dimension(350, 165));
        setPreferredSize(new Dimension(350, 150));
        setResizable(false);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        // Background colors
        jPanel1.setBackground(new Color(242, 245, 236));
        jPanel1.setForeground(new Color(242, 245, 236));
        jPanel1.setPreferredSize(new Dimension(250, 145));

        languageBox.setFont(new Font("Arial", Font.BOLD, 13));
        languageBox.setForeground(new Color(88, 99, 105));
        languageBox.setBackground(Color.WHITE);
        languageBox.setModel(new DefaultComboBoxModel<>(ConfigurationFrame.langs));
        languageBox.setMinimumSize(new Dimension(30, 20));
        languageBox.setPreferredSize(new Dimension(128, 20));
        languageBox.setUI(ColorArrowUI.createUI(languageBox));
        languageBox.setBorder(new RoundBorder());
        languageBox.setRenderer(new ComboboxRenderer(
                ConfigurationFrame.langpics,
                ConfigurationFrame.langs));
        languageBox.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
                csdComboBoxPopupMenuWillBecomeVisible(evt);
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent evt) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
            }
        });

        okButton.setFont(new Font("Arial", Font.BOLD, 13));
        okButton.setForeground(new Color(88, 99, 105));
        okButton.setPreferredSize(new Dimension(80, 21));
        okButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        okButton.addActionListener(this::okButtonActionPerformed);

        //************* Bot layout ***************
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The combo box sits between two container gaps of at least 61, and 61 + 128 + 61 = 250,
        // the panel's preferred width, so it is centred; the button starts at a fixed 82 with
        // slack only on its right.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                .addContainerGap(61, Short.MAX_VALUE)
                                .addComponent(languageBox, 0, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(61, Short.MAX_VALUE))
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGap(82, 82, 82)
                                .addComponent(okButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(82, Short.MAX_VALUE))
        );
        // The heights add up to the panel height given in the main layout: 27 + 20 (combo) + 30 +
        // 21 (button) + 87 = 185.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                .addGap(27, 27, 27)
                                .addComponent(languageBox, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(30, 30, 30)
                                .addComponent(okButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(87, Short.MAX_VALUE))
        );

        //************* Main layout ***************
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(50, 50, Short.MAX_VALUE)
                                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(50, 50))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 185, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 22, Short.MAX_VALUE))
        );

        // pack uses the frame's preferred size, and setPreferredSize fixed that at 350 x 150
        // instead of the size the layout would compute.
        pack();
    }

    //-----------------------------------------------------------------------------------------------------------------

    private void okButtonActionPerformed(ActionEvent evt) { // When "OK" button pressed

        // The language is applied in memory first, so it stays applied even if saving it below
        // fails; requireNonNull throws if the box has no selection, as with an empty langs array.
        confFrame.setLanguage(Objects.requireNonNull(languageBox.getSelectedItem()).toString());

        try {
            // The directory string is concatenated directly, so it must already end with a
            // separator for the file to land in its lang subfolder.
            String fileName = ParseFiles.getServerAppDir() + "lang/selected.ini";
            // FileOutputStream without the append flag truncates, so the file holds only the
            // latest choice; failures when opening it arrive as IOException, while PrintWriter
            // reports write errors through checkError rather than throwing.
            try (
                    OutputStream os = new FileOutputStream(fileName);
                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))
                    ) {
                pw.println(languageBox.getSelectedItem().toString());
                Logger.log(languageBox.getSelectedItem().toString());
            }
        } catch (IOException ex) {
            Logger.log(ex);
        }
        // Reached whether or not saving succeeded, since the exception is only logged.
        setVisible(false);
    }

    private void formComponentShown(ComponentEvent evt) {
    }

    private void csdComboBoxPopupMenuWillBecomeVisible(PopupMenuEvent evt) {
    }

    // Create objects
    private JPanel jPanel1;

    private JComboBox languageBox;

    private JButton okButton;

    /**
     * Also read by LicenseDialog; stays null until a LanguageFrame is constructed.
     */
    static ConfigurationFrame confFrame;
    static String selectedLang = null;
}
