/*
 * Lets the user view, create and delete virtual COM port pairs, keeping one shared list of ComPair
 * objects in step with what Com0Com reports. updateComs rebuilds that list from Com0Com.getComs,
 * lets DBHelper mark pairs that are in use, and hands it to setComs. setComs installs the list in
 * the JList and refreshes the configuration frame. The create handler refreshes the list first,
 * then checks the two typed numbers against the allowed range, ports the system already has,
 * existing pairs and the configuration frame's ports before calling Com0Com.install. The list
 * renderer, the selection model and the delete handler all read the shared list by index, so list
 * rows and list entries must stay aligned.
 */
package gui;

import channelserver.DBHelper;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ui.MyScrollBarUI;
import utils.Com0Com;
import utils.ComPair;
import utils.Logger;
import utils.ValidationAdapter;

/**
 * Dialog to create virtual COM pairs
 *
 */
public class ComDialog extends JDialog {
    
    /**
     * Localization table read at fixed positions, for example 5, 34, 98–101, and 36, 37 and 22
     * through ConfigurationFrame; initComponents reads index 101, so the array needs at least 102
     * entries.
     */
    private final String[] language;
    /**
     * Backing list for comList: each row index is an index into this list, and the renderer and
     * selection model read its used flags. It stays null until setComs is called, and updateComs
     * replaces it with a new list.
     */
    private ArrayList<ComPair> coms;
    private JTextField com0Field;
    private JTextField com1Field;
    private JList comList;
    private JButton createBut;
    private JLabel createLabel;
    private JButton delBut;
    private JLabel existLabel;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JSeparator jSeparator1;
    private JButton okBut;
    
    /**
     * Constructor.
     * 
     * @param parent Parent frame.
     * @param modal Modal
     * @param language Localization texts.
     */
    ComDialog(Frame parent, boolean modal, String[] language) {
        // Only the widgets are built here; the pair list arrives later through setComs or
        // updateComs.
        super(parent, modal);
        this.language = language;        
        initComponents();
    }
    
    /**
     * Install com list and<br>
     * update Tray and Configuration frames comboboxes.
     *
     * @param coms Array of coms.
     */
    void setComs(ArrayList<ComPair> coms) {
        // The reference is stored, not copied, so the create handler can add a pair to this same
        // list and then pass it back in.
        this.coms = coms;
        // set in parent frame
        Tray.confFrame.setComs();
        // A new model is set on each call so the JList re-reads the size. Rows are read live from
        // the field; for example, a pair with com0 5 and com1 6 shows as "COM5 (COM6)".
        comList.setModel(new AbstractListModel() {
            @Override
            public int getSize() {
                return ComDialog.this.coms.size();
            }
            @Override
            public Object getElementAt(int i) {
                return "COM"+ComDialog.this.coms.get(i).com0+" (COM"+ComDialog.this.coms.get(i).com1+")";
            }
        });
    }
    
    /**
     * Set two free coms in inputs.
     * 
     * @param pair Free pair, or null to clear and disable the inputs.
     */
    void setFreeComs(ComPair pair) {
        // A null pair means no free numbers were found, so the fields are cleared and the create
        // button is disabled.
        if(pair != null) {
            com0Field.setText(String.valueOf(pair.com0));
            com1Field.setText(String.valueOf(pair.com1));
            com0Field.setEnabled(true);
            com1Field.setEnabled(true);
            createBut.setEnabled(true);
        }else {
            com0Field.setText("");
            com1Field.setText("");
            com0Field.setEnabled(false);
            com1Field.setEnabled(false);
            createBut.setEnabled(false);
        }
    }
    
            
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Builds every widget and the layout; it must run before setComs or setFreeComs, which
        // touch comList, the fields and createBut.
        jPanel1 = new JPanel();
        jSeparator1 = new JSeparator();
        existLabel = new JLabel();
        jScrollPane1 = new JScrollPane();
        comList = new JList<>();
        // GradientButton gets its label from the table here; the same text is set again further
        // down along with font and border.
        delBut = new GradientButton(this.language[34], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        createLabel = new JLabel();
        jLabel3 = new JLabel();
        com0Field = new JTextField();
        jLabel4 = new JLabel();
        com1Field = new JTextField();
        createBut = new GradientButton(this.language[99], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        okBut = new GradientButton(this.language[5], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(this.language[98]);
        setPreferredSize(new java.awt.Dimension(380, 455));
        setResizable(false);
        // Runs each time the dialog is shown, clearing old invalid marks and recomputing whether
        // delete is allowed.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        jPanel1.setBackground(new java.awt.Color(242, 245, 236));
        // AbsoluteLayout places every child at the fixed pixel position given in its
        // AbsoluteConstraints.
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jSeparator1.setPreferredSize(new java.awt.Dimension(200, 10));
        jPanel1.add(jSeparator1, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 270, 334, -1));

        existLabel.setFont(new java.awt.Font("Arial", 1, 13));
        existLabel.setForeground(new java.awt.Color(88, 99, 105));
        existLabel.setText(this.language[101]);
        jPanel1.add(existLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 20, 310, -1));

        comList.setFont(new java.awt.Font("Arial", 0, 13));
        comList.setForeground(new java.awt.Color(88, 99, 105));
        comList.setModel(new AbstractListModel() {
            final String[] strings = new String[0];
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        comList.setSelectionMode(0);
        comList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The custom selection model and renderer both index into coms, so pairs marked used can't
        // be selected and are drawn greyed out.
        comList.setSelectionModel(new DisabledItemSelectionModel());
        comList.setCellRenderer(new DisabledItemListCellRenderer());
        comList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                comListValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(comList);
        jScrollPane1.setBorder(BorderFactory.createCompoundBorder(new RoundBorder( ), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jScrollPane1.getVerticalScrollBar().setUI(new MyScrollBarUI());
        // Widens the custom scrollbar to 23 pixels and keeps its default preferred height.
        Dimension scrollBarDimx = new Dimension( 23, jScrollPane1.getVerticalScrollBar().getPreferredSize().height );
        jScrollPane1.getVerticalScrollBar().setPreferredSize( scrollBarDimx );

        jPanel1.add(jScrollPane1, new org.netbeans.lib.awtextra.AbsoluteConstraints(87, 50, 200, 150));

        delBut.setFont(new java.awt.Font("Arial", 1, 13));
        delBut.setForeground(new java.awt.Color(88, 99, 105));
        delBut.setText(this.language[34]);
        delBut.setBorder(BorderFactory.createCompoundBorder(new RoundBorder( ), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        delBut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The wait cursor covers the whole delete handler, which runs synchronously on
                // this listener's thread before the default cursor comes back.
                setCursor(ConfigurationFrame.waitCursor);
                delButActionPerformed(evt);
                setCursor(ConfigurationFrame.defaultCursor);
            }
        });
        jPanel1.add(delBut, new org.netbeans.lib.awtextra.AbsoluteConstraints(127, 220, 120, 23));

        createLabel.setFont(new java.awt.Font("Arial", 1, 13));
        createLabel.setForeground(new java.awt.Color(88, 99, 105));
        createLabel.setText(this.language[100]); // NOI18N
        jPanel1.add(createLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 290, 330, -1));

        jLabel3.setFont(new java.awt.Font("Arial", 1, 13));
        jLabel3.setForeground(new java.awt.Color(88, 99, 105));
        jLabel3.setText("COM");
        jPanel1.add(jLabel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 325, -1, -1));
        
        initComField(com0Field);
        jPanel1.add(com0Field, new org.netbeans.lib.awtextra.AbsoluteConstraints(55, 320, 35, -1));

        jLabel4.setFont(new java.awt.Font("Arial", 1, 13));
        jLabel4.setForeground(new java.awt.Color(88, 99, 105));
        jLabel4.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel4.setText("COM");
        jPanel1.add(jLabel4, new org.netbeans.lib.awtextra.AbsoluteConstraints(105, 325, 40, -1));
        
        initComField(com1Field);
        jPanel1.add(com1Field, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 320, 35, -1));

        createBut.setFont(new java.awt.Font("Arial", 1, 13));
        createBut.setForeground(new java.awt.Color(88, 99, 105));
        createBut.setText(this.language[99]);
        createBut.setBorder(BorderFactory.createCompoundBorder(new RoundBorder( ), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        createBut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The button stays disabled while the handler runs, so a second click can't start
                // a parallel install.
                createBut.setEnabled(false);
                setCursor(ConfigurationFrame.waitCursor);
                createButActionPerformed(evt);
                createBut.setEnabled(true);
                setCursor(ConfigurationFrame.defaultCursor);
            }
        });
        jPanel1.add(createBut, new org.netbeans.lib.awtextra.AbsoluteConstraints(210, 320, 100, 23));
        
        okBut.setFont(new java.awt.Font("Arial", 1, 13));
        okBut.setForeground(new java.awt.Color(88, 99, 105));
        okBut.setText(this.language[5]);
        okBut.setBorder(BorderFactory.createCompoundBorder(new RoundBorder( ), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        okBut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButActionPerformed(evt);
            }
        });
        jPanel1.add(okBut, new org.netbeans.lib.awtextra.AbsoluteConstraints(127, 375, 120, 23));

        jLabel1.setFont(new java.awt.Font("Arial", 1, 13));
        jLabel1.setForeground(new java.awt.Color(88, 99, 105));
        jLabel1.setText("(");
        jPanel1.add(jLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(110, 324, -1, -1));

        jLabel2.setFont(new java.awt.Font("Arial", 1, 13));
        jLabel2.setForeground(new java.awt.Color(88, 99, 105));
        jLabel2.setText(")");
        jPanel1.add(jLabel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(187, 324, -1, -1));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 424, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 475, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );

        pack();
    }

    /**
     * Shared setup for both number fields; the parameter name is just a local name. The field is
     * given a ValidationAdapter with the limit 3 and the pattern [0-9].
     */
    private void initComField(JTextField com0Field) {
        com0Field.setFont(new java.awt.Font("Arial", 0, 13));
        com0Field.setForeground(new java.awt.Color(88, 99, 105));
        com0Field.setText("");
        com0Field.setPreferredSize(new java.awt.Dimension(83, 23));
        com0Field.setUI(new RoundFieldUI( ));
        com0Field.addKeyListener(new ValidationAdapter(com0Field, 3, "[0-9]"));
        com0Field.setBorder(BorderFactory.createCompoundBorder(new RoundBorder( ), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
    }

/**
 * Validation stops at the first problem: that field is marked invalid and nothing is installed.
 * Checks run in order: refresh, range, inequality, existing system ports, existing pairs, then the
 * configuration frame's ports.
 */
private void createButActionPerformed(ActionEvent evt) {//GEN-FIRST:event_createButActionPerformed
    // update coms
    try {
        // Refreshes from the driver and database first so the checks below see current pairs.
        // false keeps the user's typed numbers in place.
        updateComs(false);
    }catch(IOException|SQLException e) {
        Logger.log(e);
        new ErrorDialog().show(ConfigurationFrame.language[36],
                                ConfigurationFrame.language[22], jPanel1);
        return;
    }
    // validate coms
    ConfigurationFrame.showValid(com0Field, true);
    ConfigurationFrame.showValid(com1Field, true);
    int[] nums = new int[2];
    try {
        nums[0] = Integer.parseInt(com0Field.getText().trim());
        // Only 1 to 256 is accepted. "0", "300" or "ab" all end in this catch, since
        // NumberFormatException is caught with the range error, and only this field is marked.
        if(nums[0] < 1 || nums[0] > 256)
            throw new IllegalArgumentException("wrong number");
    }catch(Exception ex) {
        Logger.log(ex);
        ConfigurationFrame.showValid(com0Field, false);
        return;
    }
    try {
        nums[1] = Integer.parseInt(com1Field.getText().trim());
        if(nums[1] < 1 || nums[1] > 256)
            throw new IllegalArgumentException("wrong number");
    }catch(Exception ex) {
        Logger.log(ex);
        ConfigurationFrame.showValid(com1Field, false);
        return;
    }
    // A pair needs two different ports; for example, 5 and 5 marks both fields invalid.
    if(nums[0] == nums[1]) {
        ConfigurationFrame.showValid(com0Field, false);
        ConfigurationFrame.showValid(com1Field, false);
        return;
    }
    // check for coms are busy
    try {
        // If getPortIdentifier finds the name, the port already exists and the number is rejected.
        // NoSuchPortException is the expected case that means the number is free, so its catch is
        // empty and checking continues.
        CommPortIdentifier.getPortIdentifier("COM"+nums[0]);
        ConfigurationFrame.showValid(com0Field, false);
        return; // port already exists
    }catch(NoSuchPortException e) {}
    try {
        CommPortIdentifier.getPortIdentifier("COM"+nums[1]);
        ConfigurationFrame.showValid(com1Field, false);
        return; // port already exists
    }catch(NoSuchPortException e) {}// ok, is free
    // check yet created coms
    for(ComPair cp: coms) {
        if(cp.com0 == nums[0] || cp.com1 == nums[0]) {
            ConfigurationFrame.showValid(com0Field, false);
            return; // already used
        }
        if(cp.com0 == nums[1] || cp.com1 == nums[1]) {
            ConfigurationFrame.showValid(com1Field, false);
            return; // already used
        }
    }
    // check other coms (not from driver)
    for(String c: Tray.confFrame.coms) {
        if(!c.startsWith("COM"))
            continue;
        int com = Integer.parseInt(c.substring(3));
        if(com == nums[0]) {
            ConfigurationFrame.showValid(com0Field, false);
            return; // already used
        }
        if(com == nums[1]) {
            ConfigurationFrame.showValid(com1Field, false);
            return; // already used
        }
    }        
    // create
    try {
        // Com0Com.install reports through its returned text. Text containing CANCEL or ERROR
        // leaves the list and fields unchanged.
        String result = Com0Com.install(nums[0], nums[1]);
        // is cancelled ?
        if(result.contains("CANCEL") || result.contains("ERROR"))
            return;
        // The in-memory list is updated directly instead of re-querying. setComs then redraws the
        // list and notifies the configuration frame, and a new free pair is proposed.
        coms.add(new ComPair(nums[0], nums[1]));
        // update coms view
        setComs(coms);
        // update free coms
        setFreeComs(Com0Com.getFreePair(coms));
    }catch(IOException ex) {
        Logger.log(ex);
        new ErrorDialog().show(ConfigurationFrame.language[36],
                                ConfigurationFrame.language[22], jPanel1);
    }
}//GEN-LAST:event_createButActionPerformed

private void okButActionPerformed(ActionEvent evt) {//GEN-FIRST:event_okButActionPerformed
    // Closes and releases the dialog; it is disposed rather than hidden, as the window close
    // operation also does.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    dispose();
}//GEN-LAST:event_okButActionPerformed

private void delButActionPerformed(ActionEvent evt) {//GEN-FIRST:event_delButActionPerformed
    // Depends on delete being enabled only while a selectable row is selected; see
    // comListValueChanged.
    int ind = comList.getSelectedIndex();
    try {
        // The pair is read before the refresh because updateComs swaps in a new list. It is then
        // found again by equality through contains and indexOf.
        ComPair cp = coms.get(ind);
        Logger.log(cp.com0+" - "+cp.com1);
        // update coms
        updateComs(false);
        if(!coms.contains(cp))
            throw new IOException("unable to delete pair");
        // Takes the refreshed object, whose used flag came from DBHelper.markBusyComs, and its
        // index in the new list.
        cp = coms.get(ind=coms.indexOf(cp));
        // Pairs still in use are never removed; this is reported through the same error dialog.
        if(cp.used)
            throw new IOException("unable to delete pair");
        // remove com via setup dll
        if(!Com0Com.remove(cp.com0, cp.com1))
            throw new IOException("unable to delete pair");
        // update memory
        coms.remove(ind);
        Logger.log(ind+" Removed");
        // update com list
        setComs(coms);
    }catch(IOException|SQLException ex){
        Logger.log(ex);
        new ErrorDialog().show(ConfigurationFrame.language[37],
                                ConfigurationFrame.language[22], jPanel1);
    }
}//GEN-LAST:event_delButActionPerformed

/**
 * Builds a fresh list from the int pairs Com0Com.getComs returns, with element 0 as com0 and
 * element 1 as com1. It keeps the list DBHelper.markBusyComs returns and installs it with setComs.
 * The local variable shadows the field until setComs assigns it. Pass true to also propose a free
 * pair in the inputs.
 */
public void updateComs(boolean updateInputs) throws IOException, SQLException {
    ArrayList<ComPair> coms = new ArrayList<>();
    for (int[] pair : Com0Com.getComs())
        coms.add(new ComPair(pair[0], pair[1]));
    // mark busy coms
    coms = DBHelper.markBusyComs(coms);
    // update free coms
    if(updateInputs)
        setFreeComs(Com0Com.getFreePair(coms));
    // update link
    setComs(coms);
}

// disable combo item
private class DisabledItemListCellRenderer extends DefaultListCellRenderer {
    /**
     * Calls the default renderer with selection and focus forced off, then applies its own colors.
     * Used pairs are light grey and disabled. A selected row that also has focus is white on dark
     * blue. Any other row uses the normal text color.
     */
    @Override
    public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus) {
        Component comp = super.getListCellRendererComponent(list, value, index, false, false);
        if(coms.get(index).used) {
            comp.setForeground(new java.awt.Color(230, 230, 230));
            comp.setEnabled(false);
        }else
        if(isSelected & cellHasFocus) {
            comp.setForeground(Color.WHITE);
            comp.setBackground(new java.awt.Color(17, 79, 143));
        }else {
            comp.setForeground(new Color(88, 99, 105));
        }
        return comp;
    }
}

private void comListValueChanged(ListSelectionEvent evt) {//GEN-FIRST:event_comListValueChanged
    // Delete is enabled only when a row is selected and its pair is not in use. The event is never
    // read, which is why formComponentShown can pass null.
    int ind = comList.getSelectedIndex();
    delBut.setEnabled(ind > -1 && !coms.get(ind).used);
}//GEN-LAST:event_comListValueChanged

private void formComponentShown(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_formComponentShown
    // Resets both fields to valid each time the dialog appears, so marks from a previous session
    // don't linger.
    ConfigurationFrame.showValid(com0Field, true);
    ConfigurationFrame.showValid(com1Field, true);
    comListValueChanged(null);
}//GEN-LAST:event_formComponentShown

@SuppressWarnings("rawtypes")
private class DisabledItemSelectionModel extends DefaultListSelectionModel {

    // Automatically skip disabled elements.
    @Override
    public void addSelectionInterval(int index0, int index1) {
        // Only index0 is used, so at most one row is selected per call. If that pair is in use,
        // the search moves down when the anchor is above index0 and up otherwise, picking the
        // first free pair. For example, with row 2 in use, row 3 free and anchor at 1, clicking
        // row 2 selects row 3. If no free pair is found in that direction, nothing is selected.
        if (!coms.get(index0).used) {
            super.addSelectionInterval(index0, index0);
        } else if (getAnchorSelectionIndex() < index0) {
            // Scroll down to the next element that is selectable.
            for(int i = index0; i < coms.size(); i++) {
                if(!coms.get(i).used) {
                    super.addSelectionInterval(i, i);
                    return;
                }
            }
        } else {
            // Scroll up to the next element that is selectable.
            for(int i = index0; i >= 0; i--) {
                if(!coms.get(i).used) {
                    super.addSelectionInterval(i, i);
                    return;
                }
            }
        }
    }
}

}
