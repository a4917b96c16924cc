/*
 * Shows a modal, scrollable HTML message with a single OK button and an optional checkbox. The
 * caller uses that checkbox to learn whether the user asked to stop seeing the message. show fills
 * in the button and checkbox labels, wraps the message in a fixed-width HTML block, clears the
 * checkbox and blocks in setVisible until OK or the close button disposes the window. It then
 * reports whether the checkbox was visible and ticked. centerShow adds a centring wrapper and
 * delegates to show. The checkbox is a static field shared by every instance, while the other
 * components belong to each dialog.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

import utils.BareBonesBrowserLaunch;

public class RememberMessageDialog extends JDialog {

    /**
     * Set only by the boolean constructor; with the no-argument constructor it stays false, so
     * show always returns false there.
     */
    private boolean rememberBoxVisible = false;

    public RememberMessageDialog(boolean rememberCheckbox) {
        this.rememberBoxVisible = rememberCheckbox;
        setModal(true);
        initComponents();
    }

    /**
     * This constructor does not call setModal, so the dialog is modeless and show returns right
     * after making it visible.
     */
    public RememberMessageDialog() {
        initComponents();
    }

    /**
     * Only adds a centred paragraph around the message; the outer html and width wrapper are added
     * by show.
     */
    public boolean centerShow(String message, String title) {
        return this.show("<div style=\"vertical-align: middle;\"><center>"
                + "<p style=\"font-family: 'Times New Roman' Times, serif;\">" + message + "</p>"
                + "</center></div>",
                title);
    }

    public boolean show(String message, String title) {
        messOk.setText(ConfigurationFrame.language[5]);
        // The width=550 div makes long messages wrap at that width inside the 600-pixel editor
        // area instead of widening it.
        messageText.setText("<html><div align=\"left\" width=550>" + message + "</div></html>");
        rememberBox.setText(ConfigurationFrame.language[7]);
        rememberBox.setVisible(rememberBoxVisible);
        // The checkbox is static and shared, so a tick left from an earlier dialog is cleared
        // before each display.
        rememberBox.setSelected(false);
        this.setTitle(title);
        // Create and display the dialog
        this.setVisible(true);
        messageText.setCaretPosition(0);
        // Read after setVisible returns, so for a modal dialog this reflects the checkbox state
        // when the user closed the window.
        return rememberBoxVisible && rememberBox.isSelected();
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        jPanel12 = new JPanel();
        messOk = new GradientButton(ConfigurationFrame.language[5], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        messageText = new JEditorPane("text/html", "");
        setIconImages(ConfigurationFrame.windowIcons);
        // Fixes the dialog at 680x530 pixels, and setResizable(false) below keeps it from being
        // resized.
        setMaximumSize(new Dimension(630 + 50, 480 + 50));
        setPreferredSize(new Dimension(630 + 50, 480 + 50));
        setResizable(false);
        jPanel12.setBackground(new Color(242, 245, 236));
        jPanel12.setPreferredSize(new Dimension(630 + 50, 480 + 50));
        messOk.setText(ConfigurationFrame.language[5]);
        messOk.setFont(new Font("Arial", 1, 13)); // NOI18N
        messOk.setForeground(new Color(88, 99, 105));
        messOk.setPreferredSize(new Dimension(100, 21));
        messOk.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        messOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                messOkActionPerformed(evt);
            }
        });
        // rememberBox is not recreated here, so the one static checkbox is added to the layout of
        // every new dialog; Swing removes a component from its previous parent when it is added to
        // another.
        rememberBox.setOpaque(false);
        messageText.setFont(new Font("Arial", 1, 13)); // NOI18N
        messageText.setForeground(new Color(88, 99, 105));
        messageText.setEditable(false);
        messageText.setOpaque(false);
        messageText.setText("");
        messageText.setSize(600, -1);
        messageText.addHyperlinkListener((HyperlinkEvent e) -> {
            if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
                BareBonesBrowserLaunch.openURL(e.getURL().toString());
            }
        }
        );

        // The editor is put in a plain JPanel, which uses FlowLayout by default, and that panel is
        // what the scroll pane views.
        JPanel tempPanel = new JPanel();
        tempPanel.add(messageText);
        tempPanel.setSize(600, -1);
        tempPanel.setBackground(new Color(242, 245, 236));

        // Only vertical scrolling is allowed; text too wide for the view is handled by the width
        // set in show.
        scroller = new JScrollPane(tempPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.setSize(600, -1);
        // Scrolls 16 pixels per arrow click or wheel step instead of the default single pixel.
        scroller.getVerticalScrollBar().setUnitIncrement(16);
        GroupLayout jPanel12Layout = new GroupLayout(jPanel12);
        jPanel12.setLayout(jPanel12Layout);
        // The OK button sits 290 pixels from the left with the checkbox 20 pixels to its right;
        // the scroller sits on its own row, 20 pixels in, at a fixed width of 624.
        jPanel12Layout.setHorizontalGroup(
                jPanel12Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel12Layout.createSequentialGroup()
                        .addGroup(jPanel12Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(jPanel12Layout.createSequentialGroup()
                                        .addGap(290, 290, 290)
                                        .addComponent(messOk, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addGap(20, 20, 20)
                                        .addComponent(rememberBox))
                                .addGroup(jPanel12Layout.createSequentialGroup()
                                        .addGap(20, 20, 20)
                                        .addComponent(scroller, GroupLayout.PREFERRED_SIZE, 624, GroupLayout.PREFERRED_SIZE)))
                        .addContainerGap(20, Short.MAX_VALUE))
        );
        // The scroller takes the vertical space (preferred 520) and can grow; the button row below
        // it is centred vertically, with the checkbox level with OK.
        jPanel12Layout.setVerticalGroup(
                jPanel12Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel12Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(scroller, GroupLayout.DEFAULT_SIZE, 520, Short.MAX_VALUE)
                        .addGap(10, 10, 10)
                        .addGroup(jPanel12Layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(messOk, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(rememberBox))
                        .addContainerGap(10, Short.MAX_VALUE))
        );

        getContentPane().add(jPanel12);
        Dimension ekran = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension pencereBoyutu = this.getPreferredSize();
        this.setSize(pencereBoyutu);
        // Centres on screen; for a 1366x768 screen and 680x530, x = (1366-680)/2 = 343 and y =
        // (768-530)/2 = 119.
        this.setBounds((ekran.width - pencereBoyutu.width) / 2, (ekran.height - pencereBoyutu.height) / 2, pencereBoyutu.width, pencereBoyutu.height);

        pack();
    }// </editor-fold>

    /**
     * Disposing the dialog releases a modal show, which then reads the checkbox state.
     */
    private void messOkActionPerformed(ActionEvent evt) {
        this.dispose();
    }
    //<editor-fold defaultstate="collapsed" desc="Değişken Tanımlamaları">
    public static JCheckBox rememberBox = new JCheckBox();
    public JButton messOk;
    private JPanel jPanel12;
    private JScrollPane scroller;
    private JEditorPane messageText;
    // End of variables declaration
    //</editor-fold>
}
