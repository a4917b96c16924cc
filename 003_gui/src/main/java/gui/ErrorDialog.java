/*
 * Builds a fixed-size error dialog and shows a caller's message in it. The constructor lays out
 * the widgets once. Each show call then logs the message, puts it into the message label as
 * centred HTML and makes the dialog visible, either centred on the screen or placed over a parent
 * window with modality turned on. The OK button only hides the dialog, so one instance can be
 * shown again.
 */
package gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;

import utils.Logger;

public class ErrorDialog extends javax.swing.JDialog {
    private javax.swing.JLabel confIcon1;
    public javax.swing.JLabel errLabel;
    private javax.swing.JLabel errMessage;
    /**
     * Static, so it holds the button of the most recently constructed dialog; each constructor
     * call replaces it.
     */
    public static javax.swing.JButton errOk;
    private javax.swing.JPanel jPanel11;
    public ErrorDialog() {
        initComponents();
    }

    /**
     * Centres the dialog on the screen without setting modality. Example: on a 1920 by 1080 screen
     * with the 480 by 205 preferred size, x = (1920 - 480) / 2 = 720 and y = (1080 - 205) / 2 =
     * 437 after integer division.
     */
    public void show(String message, String title)
    {
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        java.awt.Dimension window = getPreferredSize();
        setSize(window);
        Logger.log(message);
        // The HTML wrapper lets the label wrap long text and centre it; characters such as < in
        // the message are read as markup.
        errMessage.setText("<html><div align=\"center\">" + message + "</div></html>");
        setBounds((scr.width - window.width) / 2, (scr.height - window.height) / 2, window.width, window.height);
        setTitle(title);
        setVisible(true);
    }

    /**
     * Makes the dialog modal before showing it, so setVisible blocks until OK hides the dialog;
     * modality stays on for later two-argument show calls on this instance.
     */
    public void show(String message, String title, Component parent)
    {
        setSize(getPreferredSize());
        setLocationRelativeTo(parent);
        setModal(true);
        Logger.log(message);
        errMessage.setText("<html><div align=\"center\">" + message + "</div></html>");
        setTitle(title);
        setVisible(true);
    }

    private void initComponents()
    {
        jPanel11 = new javax.swing.JPanel();
        confIcon1 = new javax.swing.JLabel();
        errMessage = new javax.swing.JLabel();
        // The label text and gradient colours are read from ConfigurationFrame's static arrays,
        // which must already hold these entries.
        errOk = new GradientButton(ConfigurationFrame.language[5],null,ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        errLabel = new javax.swing.JLabel();
        setIconImage(null);
        setIconImages(ConfigurationFrame.windowIcons);
        setMaximumSize(new java.awt.Dimension(480, 220));
        // pack and both show methods size the window from this preferred size.
        setPreferredSize(new java.awt.Dimension(480, 205));
        setResizable(false);
        jPanel11.setBackground(new java.awt.Color(242, 245, 236));
        jPanel11.setPreferredSize(new java.awt.Dimension(480, 177));
        // Absolute layout puts each child at fixed pixel coordinates; -1 as width or height in the
        // constraints means the child's preferred size.
        jPanel11.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        confIcon1.setText("");
        confIcon1.setPreferredSize(new java.awt.Dimension(49, 88));
        // A relative path, resolved against the working directory at run time.
        confIcon1.setIcon(new ImageIcon("pic/conf.png"));
        jPanel11.add(confIcon1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 37, -1, -1));
        errMessage.setFont(new java.awt.Font("Arial", 1, 13));
        errMessage.setForeground(new java.awt.Color(88, 99, 105));
        errMessage.setText("");
        errMessage.setPreferredSize(new java.awt.Dimension(318, 116));
        errMessage.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jPanel11.add(errMessage, new org.netbeans.lib.awtextra.AbsoluteConstraints(152, 11, -1, -1));
        errOk.setFont(new java.awt.Font("Arial", 1, 13));
        errOk.setForeground(new java.awt.Color(88, 99, 105));
        errOk.setPreferredSize(new java.awt.Dimension(100, 21));
        errOk.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(),javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        errOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                errOkActionPerformed(evt);
            }
        });
        jPanel11.add(errOk, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 130, -1, -1));
        errLabel.setFont(new java.awt.Font("Arial", 1, 13));
        errLabel.setForeground(new java.awt.Color(255, 0, 0));
        errLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        errLabel.setText(ConfigurationFrame.language[45]+":");
        errLabel.setPreferredSize(new java.awt.Dimension(81, 116));
        jPanel11.add(errLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(65, 11, -1, -1));
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jPanel11, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel11, GroupLayout.PREFERRED_SIZE, 226, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        pack();
    }

    private void errOkActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Hiding keeps the dialog for reuse and also lets a modal show call return.
        setVisible(false);
    }


}
