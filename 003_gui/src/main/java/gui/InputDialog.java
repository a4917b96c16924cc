/*
 * Modal dialog that asks for a password and leaves the answer in the public superPassField, which
 * the caller reads after showing it. Pressing Enter in the field or using the confirm button hides
 * the dialog and keeps the typed text. Cancelling or closing the window hides it and sets the
 * field to "-1", which marks that no answer was given. setLanguage relabels both buttons with the
 * same language indices that initComponents uses.
 */
package gui;

import javax.swing.GroupLayout;

public class InputDialog extends javax.swing.JDialog
{
    private javax.swing.JButton cancelPassButton;
    private javax.swing.JButton enterPassButton;
    private javax.swing.JPanel jPanel1;
    public javax.swing.JPasswordField superPassField;
    /**
     * Package-private. The toolkit-modal type set in initComponents makes the dialog modal
     * whatever value modal has.
     */
    InputDialog(java.awt.Frame parent, String title, boolean modal)
    {
        super(parent, modal);
        initComponents();
        setTitle(title);
    }
	
    /**
     * Indices 5 and 6 of language label the confirm and cancel buttons.
     */
    public void setLanguage(String[] language, String title)
    {
        enterPassButton.setText(language[5]);
        cancelPassButton.setText(language[6]);
        setTitle(title);
    }

    private void initComponents()
    {
        jPanel1 = new javax.swing.JPanel();
        superPassField = new javax.swing.JPasswordField();
        enterPassButton = new GradientButton(ConfigurationFrame.language[5],null,ConfigurationFrame.lButStartCol,ConfigurationFrame.lButEndCol);
        cancelPassButton = new GradientButton(ConfigurationFrame.language[6],null,ConfigurationFrame.lButStartCol,ConfigurationFrame.lButEndCol);
        // Closing disposes the window; the listener below handles both closing and closed, so the
        // field ends up as "-1" either way.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setModalityType(java.awt.Dialog.ModalityType.TOOLKIT_MODAL);
        setPreferredSize(new java.awt.Dimension(350, 160));
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
        });
        jPanel1.setBackground(new java.awt.Color(242, 245, 236));
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        superPassField.setUI(new RoundPassFieldUI());
        superPassField.setText("");
        // The empty inner border leaves one pixel above and below the text and five on each side.
        superPassField.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(),javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        superPassField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                superPassFieldActionPerformed(evt);
            }
        });
        // Placed at (104, 29), 138 pixels wide, at its preferred height.
        jPanel1.add(superPassField, new org.netbeans.lib.awtextra.AbsoluteConstraints(104, 29, 138, -1));
        enterPassButton.setPreferredSize(new java.awt.Dimension(100, 23));
        enterPassButton.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(),javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        enterPassButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                enterPassButtonActionPerformed(evt);
            }
        });
        jPanel1.add(enterPassButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(55, 78, -1, -1));
        cancelPassButton.setPreferredSize(new java.awt.Dimension(100, 23));
        cancelPassButton.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(),javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        cancelPassButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelPassButtonActionPerformed(evt);
            }
        });
        jPanel1.add(cancelPassButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(188, 78, -1, -1));
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The panel stretches with the width but keeps a fixed height of 143, with a flexible gap
        // of up to 37 below; pack uses the 350 by 160 preferred size.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 270, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 143, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 37, Short.MAX_VALUE))
        );
        pack();
    }

    
    private void enterPassButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Only hides the dialog; the text left in the field is the answer.
        setVisible(false);
    }
    
    private void cancelPassButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        setVisible(false);
        // "-1" is the value a caller tests for to detect a cancelled prompt.
        superPassField.setText("-1");
    }

    private void superPassFieldActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Enter in the field confirms, just like the button.
        enterPassButtonActionPerformed(evt);
    }

    private void formWindowClosed(java.awt.event.WindowEvent evt)
    {
        setVisible(false);
        superPassField.setText("-1");
    }
    

}
