package gui;

import clientapp.DeviceTableModel;
import clientapp.MainWindow;
import clientapp.ParseFiles;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;

import ui.GradientButton;

/**
 * Диалог сохранённых сервисных паролей выбранных устройств (pass/<imei>.ini):
 * отмеченным устройствам пароль сохраняется (новый - из поля ввода), у остальных удаляется
 */
public class SavePassDialog extends javax.swing.JDialog {

    private final ArrayList<String> imeis = new ArrayList<>();

    public SavePassDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        getRootPane().registerKeyboardAction(e -> passSaveButtonActionPerformed(null),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        getRootPane().registerKeyboardAction(this::passCancelButtonActionPerformed,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        passTable = new JTable();
        newPassLabel = new JLabel();
        newPassField = new javax.swing.JPasswordField();
        passSaveButton = new GradientButton(MainWindow.language[210], null, new Color(239, 239, 239), new Color(202, 202, 202), true);
        passCancelButton = new GradientButton(MainWindow.language[1], null, new Color(239, 239, 239), new Color(202, 202, 202), true);

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle(MainWindow.language[297]);
        setPreferredSize(new Dimension(480, 360));
        setResizable(false);
        addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {
                formComponentShown(evt);
            }
        });
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jPanel1.setBackground(new Color(242, 245, 236));
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        passTable.setFont(new java.awt.Font("Arial", 0, 12));
        passTable.setForeground(new Color(88, 99, 105));
        passTable.getTableHeader().setBackground(new Color(160, 166, 170));
        passTable.getTableHeader().setForeground(Color.WHITE);
        passTable.getTableHeader().setReorderingAllowed(false);
        jScrollPane1.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(160, 159, 159)));
        jScrollPane1.setViewportView(passTable);
        jPanel1.add(jScrollPane1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 11, 454, 200));

        newPassLabel.setFont(new java.awt.Font("Arial", 1, 13));
        newPassLabel.setForeground(new Color(88, 99, 105));
        newPassLabel.setText(MainWindow.language[298]);
        jPanel1.add(newPassLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 228, 260, 20));

        newPassField.setFont(new java.awt.Font("Arial", 0, 13));
        newPassField.setForeground(new Color(88, 99, 105));
        newPassField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)));
        jPanel1.add(newPassField, new org.netbeans.lib.awtextra.AbsoluteConstraints(285, 228, 175, 20));

        ConfDialog.createButton(passSaveButton);
        passSaveButton.addActionListener(this::passSaveButtonActionPerformed);
        jPanel1.add(passSaveButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(100, 275, -1, -1));

        ConfDialog.createButton(passCancelButton);
        passCancelButton.addActionListener(this::passCancelButtonActionPerformed);
        jPanel1.add(passCancelButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(260, 275, -1, -1));

        getContentPane().add(jPanel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 480, 330));
        pack();
    }


    /**
     * Заполняет таблицу выбранными в списке устройствами и признаком сохранённого пароля
     */
    private void formComponentShown(java.awt.event.ComponentEvent evt) {
        imeis.clear();
        int[] rows = MainWindow.devicesTable.getSelectedRows();
        for (int row : rows) {
            imeis.add(MainWindow.devicesTable.getModel().getValueAt(MainWindow.devicesTable.convertRowIndexToModel(row), DeviceTableModel.IMEIcolumn).toString());
        }
        String[] pass = ParseFiles.getServicePass(imeis.toArray(new String[0]));
        DefaultTableModel model = new DefaultTableModel(new Object[]{MainWindow.language[22], MainWindow.language[78], MainWindow.language[299]}, 0) {
            @Override
            public Class<?> getColumnClass(int column) {
                return column == 2 ? Boolean.class : String.class;
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                return column == 2;
            }
        };
        for (int i = 0; i < imeis.size(); i++) {
            model.addRow(new Object[]{imeis.get(i), DeviceTableModel.getDeviceNotNull(imeis.get(i)).getDescription(), pass[i] != null});
        }
        passTable.setModel(model);
        passTable.getColumnModel().getColumn(0).setPreferredWidth(130);
        passTable.getColumnModel().getColumn(1).setPreferredWidth(214);
        passTable.getColumnModel().getColumn(2).setPreferredWidth(110);
        newPassField.setText("");
    }

    /**
     * Сохраняет новый пароль отмеченным устройствам без пароля и удаляет пароли неотмеченных
     */
    private void passSaveButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (passTable.isEditing()) {
            passTable.getCellEditor().stopCellEditing();
        }
        String[] pass = ParseFiles.getServicePass(imeis.toArray(new String[0]));
        ArrayList<String> forget = new ArrayList<>();
        ArrayList<String> remember = new ArrayList<>();
        for (int i = 0; i < imeis.size(); i++) {
            boolean keep = (Boolean) passTable.getModel().getValueAt(i, 2);
            if (!keep && pass[i] != null) {
                forget.add(imeis.get(i));
            } else if (keep && pass[i] == null) {
                remember.add(imeis.get(i));
            }
        }
        String newPass = new String(newPassField.getPassword());
        if (!remember.isEmpty() && newPass.isEmpty()) {
            MainWindow.showError(MainWindow.language[300], MainWindow.language[12]);
            return;
        }
        ParseFiles.deleteServicePass(forget.toArray(new String[0]));
        if (!remember.isEmpty()) {
            ParseFiles.rememberServicePass(remember.toArray(new String[0]), newPass);
        }
        setVisible(false);
    }

    public void passCancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setVisible(false);
    }

    public void setLanguage(String[] language) {
        setTitle(language[297]);
        newPassLabel.setText(language[298]);
        passSaveButton.setText(language[210]);
        passCancelButton.setText(language[1]);
        if (passTable.getColumnCount() == 3) {
            passTable.getColumnModel().getColumn(0).setHeaderValue(language[22]);
            passTable.getColumnModel().getColumn(1).setHeaderValue(language[78]);
            passTable.getColumnModel().getColumn(2).setHeaderValue(language[299]);
            passTable.getTableHeader().repaint();
        }
    }

    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private JTable passTable;
    private JLabel newPassLabel;
    private javax.swing.JPasswordField newPassField;
    private JButton passSaveButton;
    private JButton passCancelButton;
}
