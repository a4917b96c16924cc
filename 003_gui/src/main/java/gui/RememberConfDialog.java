/*
 * Shows a modal yes/no confirmation whose message is rendered as HTML, with an optional checkbox
 * that turns the answer into a "remember this choice" variant. The boolean constructor records
 * whether the checkbox is shown, makes the dialog modal and builds the form. showDialog then sizes
 * and centres the window, fills in the message and blocks in setVisible until a button handler
 * records the result and disposes the window. After that it returns the recorded YesNoEnum. The
 * button and checkbox fields are static, so they are shared by all instances, and each
 * construction replaces them with its own components.
 */
package gui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.event.HyperlinkEvent;

import utils.BareBonesBrowserLaunch;

public class RememberConfDialog extends javax.swing.JDialog {

    /**
     * Starts as NO and is changed only by the two button handlers, so closing the window from its
     * title bar (DISPOSE_ON_CLOSE) makes showDialog return NO.
     */
    private YesNoEnum result = YesNoEnum.NO;
    /**
     * Only the boolean constructor sets this, so a dialog built with the (Frame, boolean)
     * constructor keeps it false and never returns FORCE_YES or FORCE_NO.
     */
    private boolean rememberBoxVisible = false;

    public enum YesNoEnum {
        YES, NO, FORCE_YES, FORCE_NO;
    }

    private void setResult(YesNoEnum result) {
        this.result = result;
    }

    public RememberConfDialog(boolean rememberCheckbox) {
        // Must be set before initComponents, which reads it to decide whether the checkbox is
        // shown.
        this.rememberBoxVisible = rememberCheckbox;
        setModal(true);
        initComponents();
    }

    public RememberConfDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * The message is wrapped in a centred HTML block before display, so it may contain HTML markup
     * and links.
     */
    public YesNoEnum showDialog(String message, String title) {
        java.awt.Dimension ekran = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        java.awt.Dimension pencereBoyutu = this.getPreferredSize();
        this.setSize(pencereBoyutu);
        confMessage.setText("<html><div style=\"vertical-align: middle;\"><center>"
                + "<p style=\"font-family: 'Times New Roman' Times, serif;\">" + message + "</p>"
                + "</center></div></html>");
        confMessage.setCaretPosition(0);
        // Centres the window on the screen; for a 1920x1080 screen and the 480x211 preferred size,
        // x = (1920-480)/2 = 720 and y = (1080-211)/2 = 434 by integer division.
        this.setBounds((ekran.width - pencereBoyutu.width) / 2, (ekran.height - pencereBoyutu.height) / 2, pencereBoyutu.width, pencereBoyutu.height);
        this.setTitle(title);
        /* Create and display the dialog */
        this.setVisible(true);
        // These statements run only after setVisible returns, which for a modal dialog is after a
        // handler or the close button has disposed it.
        confOk.setText(ConfigurationFrame.language[7]);
        confCancel.setText(ConfigurationFrame.language[8]);
        rememberBox.setText(ConfigurationFrame.language[7]);
        rememberBox.setVisible(rememberBoxVisible);
        return result;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel10 = new javax.swing.JPanel();
        confIcon = new javax.swing.JLabel();
        // Created with the "text/html" content type so that the markup built in showDialog is
        // rendered rather than shown as text.
        confMessage = new javax.swing.JEditorPane("text/html", "");
        // These assignments overwrite the static fields, so after construction they refer to this
        // dialog's buttons and checkbox.
        confOk = new GradientButton(ConfigurationFrame.language[7], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        confCancel = new GradientButton(ConfigurationFrame.language[8], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        rememberBox = new javax.swing.JCheckBox(ConfigurationFrame.language[7]);
        rememberBox.setSelected(false);
        rememberBox.setVisible(rememberBoxVisible);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setPreferredSize(new java.awt.Dimension(480, 211));
        // AbsoluteLayout places each child at fixed pixel coordinates from its
        // AbsoluteConstraints, where -1 means use the component's preferred size.
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jPanel10.setBackground(new java.awt.Color(242, 245, 236));
        jPanel10.setPreferredSize(new java.awt.Dimension(480, 177));
        jPanel10.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        confIcon.setText("");
        confIcon.setPreferredSize(new java.awt.Dimension(49, 88));
        confIcon.setIcon(new ImageIcon("pic/conf.png"));
        jPanel10.add(confIcon, new org.netbeans.lib.awtextra.AbsoluteConstraints(26, 34, -1, -1));

        confMessage.setFont(new Font("Arial", 1, 13)); // NOI18N
        confMessage.setForeground(new Color(88, 99, 105));
        // Swing fires hyperlink events only on a non-editable JEditorPane, so this line is needed
        // for the link listener below to work.
        confMessage.setEditable(false);
        confMessage.setOpaque(false);
        confMessage.setText("");
        // Opens a link in the system browser only when it is clicked (ACTIVATED), not when the
        // mouse enters or leaves it.
        confMessage.addHyperlinkListener((HyperlinkEvent e) -> {
            if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
                BareBonesBrowserLaunch.openURL(e.getURL().toString());
            }
        }
        );

        jPanel10.add(confMessage, new org.netbeans.lib.awtextra.AbsoluteConstraints(112, 0, 345, 110));

        confOk.setFont(new java.awt.Font("Arial", 1, 13));
        confOk.setForeground(new java.awt.Color(88, 99, 105));
        confOk.setPreferredSize(new java.awt.Dimension(100, 21));
        confOk.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        confOk.addActionListener((java.awt.event.ActionEvent evt) -> {
            confOkActionPerformed(evt);
        });
        jPanel10.add(confOk, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 130, -1, -1));

        confCancel.setFont(new java.awt.Font("Arial", 1, 13));
        confCancel.setForeground(new java.awt.Color(88, 99, 105));
        confCancel.setPreferredSize(new java.awt.Dimension(100, 21));
        confCancel.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        confCancel.addActionListener((java.awt.event.ActionEvent evt) -> {
            confCancelActionPerformed(evt);
        });
        jPanel10.add(confCancel, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 130, -1, -1));

        rememberBox.setOpaque(false);
        jPanel10.add(rememberBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 155, -1, -1));

        getContentPane().add(jPanel10, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, -1, 220));

        pack();
    }// </editor-fold>//GEN-END:initComponents

    void confOkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_confOkActionPerformed
        // A ticked but hidden checkbox gives YES; the checkbox must be both visible and ticked to
        // give FORCE_YES.
        setResult(rememberBox.isSelected() && rememberBoxVisible ? YesNoEnum.FORCE_YES : YesNoEnum.YES);
        // Disposing the dialog ends the modal wait in showDialog, which then returns the result
        // set just above.
        this.dispose();
    }//GEN-LAST:event_confOkActionPerformed

    void confCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_confCancelActionPerformed
        // Same rule as the OK handler: FORCE_NO only when the checkbox is visible and ticked,
        // otherwise NO.
        setResult(rememberBox.isSelected() && rememberBoxVisible ? YesNoEnum.FORCE_NO : YesNoEnum.NO);
        this.dispose();
    }//GEN-LAST:event_confCancelActionPerformed
    //<editor-fold defaultstate="collapsed" desc="Değişken Tanımlamaları">
    public static javax.swing.JButton confCancel = new GradientButton(ConfigurationFrame.language[8], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
    public static javax.swing.JCheckBox rememberBox = new javax.swing.JCheckBox();
    private javax.swing.JLabel confIcon;
    private static javax.swing.JEditorPane confMessage;
    public static javax.swing.JButton confOk = new GradientButton(ConfigurationFrame.language[7], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
    private javax.swing.JPanel jPanel10;
    // End of variables declaration//GEN-END:variables
    //</editor-fold>
}
