package gui;

import channelserver.Device;

import clientapp.DeviceTableModel;
import clientapp.HostConnection;
import clientapp.MainWindow;

import comport.PDU;

import enums.StandardError;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.table.TableModel;

import ui.GradientButton;

public class UpdDialog extends javax.swing.JDialog {

    /**
     * Создает новый диалог
     * @param parent фрейм, из которого был вызван
     * @param modal признак модальности диалога
     */
    public UpdDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * Инициализирует поля 
     */
    private void initComponents() {
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Закрытие окна по нажатию Enter и Escape
        this.getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        this.getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        // Создаем необходимые компоненты
        jPanel15 = new javax.swing.JPanel();
        jadURLLabel = new javax.swing.JLabel();
        httpUserLabel = new javax.swing.JLabel();
        httpPassLabel = new javax.swing.JLabel();
        netApnLabel = new javax.swing.JLabel();
        netUserLabel = new javax.swing.JLabel();
        netPassLabel = new javax.swing.JLabel();
        jadURLField = new javax.swing.JTextField();
        httpUserField = new javax.swing.JTextField();
        httpPassField = new javax.swing.JTextField();
        netApnField = new javax.swing.JTextField();
        netUserField = new javax.swing.JTextField();
        netPassField = new javax.swing.JTextField();
        updStart = new GradientButton(MainWindow.language[103], null, new Color(239, 239, 239), new Color(202, 202, 202), true);
        updCancel = new GradientButton(MainWindow.language[1], null, new Color(239, 239, 239), new Color(202, 202, 202), true);
        
        // Настраиваем окно и панель
        this.setTitle(MainWindow.language[91]);
        this.setPreferredSize(new java.awt.Dimension(330, 370));
        this.setResizable(false);
        jPanel15.setBackground(new java.awt.Color(242, 245, 236));
        jPanel15.setPreferredSize(new java.awt.Dimension(340, 350));

        // Настраиваем надписи
        jadURLLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        jadURLLabel.setForeground(new java.awt.Color(88, 99, 105));
        jadURLLabel.setText(MainWindow.language[105]);
        jadURLLabel.setPreferredSize(new java.awt.Dimension(125, 14));
        httpUserLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        httpUserLabel.setForeground(new java.awt.Color(88, 99, 105));
        httpUserLabel.setText(MainWindow.language[106]);
        httpUserLabel.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
        httpUserLabel.setPreferredSize(new java.awt.Dimension(125, 14));
        httpPassLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        httpPassLabel.setForeground(new java.awt.Color(88, 99, 105));
        httpPassLabel.setText(MainWindow.language[107]);
        httpPassLabel.setPreferredSize(new java.awt.Dimension(125, 14));
        netApnLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        netApnLabel.setForeground(new java.awt.Color(88, 99, 105));
        netApnLabel.setText(MainWindow.language[29] + " *");
        netApnLabel.setPreferredSize(new java.awt.Dimension(125, 14));
        netUserLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        netUserLabel.setForeground(new java.awt.Color(88, 99, 105));
        netUserLabel.setText(MainWindow.language[30]);
        netUserLabel.setPreferredSize(new java.awt.Dimension(125, 14));
        netPassLabel.setFont(new java.awt.Font("Arial", 1, 13)); // NOI18N
        netPassLabel.setForeground(new java.awt.Color(88, 99, 105));
        netPassLabel.setText(MainWindow.language[31]);
        netPassLabel.setPreferredSize(new java.awt.Dimension(125, 14));
        
        // Настраиваем текстовые поля
        jadURLField.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        jadURLField.setForeground(new java.awt.Color(88, 99, 105));
        jadURLField.setBorder(null);
        jadURLField.setPreferredSize(new java.awt.Dimension(150, 20));
        jadURLField.setUI(new RoundFieldUI());
        jadURLField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),
                                                                 BorderFactory.createEmptyBorder(1, 5, 1, 1)));
        httpUserField.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        httpUserField.setForeground(new java.awt.Color(88, 99, 105));
        httpUserField.setBorder(null);
        httpUserField.setPreferredSize(new java.awt.Dimension(150, 20));
        httpUserField.setUI(new RoundFieldUI());
        httpUserField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),
                                                                   BorderFactory.createEmptyBorder(1, 5, 1, 1)));
        httpPassField.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        httpPassField.setForeground(new java.awt.Color(88, 99, 105));
        httpPassField.setBorder(null);
        httpPassField.setPreferredSize(new java.awt.Dimension(150, 20));
        httpPassField.setUI(new RoundFieldUI());
        httpPassField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),
                                                                   BorderFactory.createEmptyBorder(1, 5, 1, 1)));
        netApnField.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        netApnField.setForeground(new java.awt.Color(88, 99, 105));
        netApnField.setBorder(null);
        netApnField.setPreferredSize(new java.awt.Dimension(150, 20));
        netApnField.setUI(new RoundFieldUI());
        netApnField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),
                                                                 BorderFactory.createEmptyBorder(1, 5, 1, 1)));
        netApnField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                netApnFieldActionPerformed(evt);
            }
        });
        netUserField.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        netUserField.setForeground(new java.awt.Color(88, 99, 105));
        netUserField.setBorder(null);
        netUserField.setPreferredSize(new java.awt.Dimension(150, 20));
        netUserField.setUI(new RoundFieldUI());
        netUserField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),
                                                                  BorderFactory.createEmptyBorder(1, 5, 1, 1)));
        netUserField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                netUserFieldActionPerformed(evt);
            }
        });
        netPassField.setFont(new java.awt.Font("Arial", 0, 13)); // NOI18N
        netPassField.setForeground(new java.awt.Color(88, 99, 105));
        netPassField.setBorder(null);
        netPassField.setPreferredSize(new java.awt.Dimension(150, 20));
        netPassField.setUI(new RoundFieldUI());
        netPassField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),
                                                                  BorderFactory.createEmptyBorder(1, 5, 1, 1)));
                
        // Настраиваем кнопки запуска и отмены
        updStart.setFont(new java.awt.Font("Arial", 1, 12)); // NOI18N
        updStart.setForeground(new java.awt.Color(70, 68, 68));
        updStart.setText(MainWindow.language[103]);
        updStart.setPreferredSize(new java.awt.Dimension(145, 23));
        updStart.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),
                                                              BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        updStart.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updStartActionPerformed(evt);
            }
        });
        updCancel.setFont(new java.awt.Font("Arial", 1, 12)); // NOI18N
        updCancel.setForeground(new java.awt.Color(70, 68, 68));
        updCancel.setText(MainWindow.language[1]);
        updCancel.setPreferredSize(new java.awt.Dimension(100, 23));
        updCancel.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),
                                                               BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        updCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updCancelActionPerformed(evt);
            }
        });
        
        // Выставляем лейаут 
        javax.swing.GroupLayout jPanel15Layout = new javax.swing.GroupLayout(jPanel15);
        jPanel15.setLayout(jPanel15Layout);
        jPanel15Layout.setHorizontalGroup(
            jPanel15Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel15Layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addGroup(jPanel15Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel15Layout.createSequentialGroup()
                        .addComponent(httpUserLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(jPanel15Layout.createSequentialGroup()
                        .addComponent(updStart, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 41, Short.MAX_VALUE)
                        .addComponent(updCancel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(34, 34, 34))))
            .addGroup(jPanel15Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanel15Layout.createSequentialGroup()
                    .addGap(20, 20, 20)
                    .addGroup(jPanel15Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                        .addComponent(netPassLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(netUserLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(netApnLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(httpPassLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jadURLLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGap(15, 15, 15)
                    .addGroup(jPanel15Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                        .addComponent(jadURLField, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(httpUserField, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(httpPassField, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(netApnField, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(netUserField, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(netPassField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addContainerGap(30, Short.MAX_VALUE)))
        );
        jPanel15Layout.setVerticalGroup(
            jPanel15Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel15Layout.createSequentialGroup()
                .addGap(64, 64, 64)
                .addComponent(httpUserLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 206, Short.MAX_VALUE)
                .addGroup(jPanel15Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(updStart, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(updCancel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(50, 50, 50))
            .addGroup(jPanel15Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanel15Layout.createSequentialGroup()
                    .addGap(25, 25, 25)
                    .addGroup(jPanel15Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(jadURLLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jadURLField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGap(27, 27, 27)
                    .addComponent(httpUserField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGap(27, 27, 27)
                    .addGroup(jPanel15Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(httpPassLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(httpPassField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGap(20, 20, 20)
                    .addGroup(jPanel15Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(netApnLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(netApnField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGap(20, 20, 20)
                    .addGroup(jPanel15Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(netUserLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(netUserField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGap(20, 20, 20)
                    .addGroup(jPanel15Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(netPassLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(netPassField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addContainerGap(118, Short.MAX_VALUE)))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel15, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel15, javax.swing.GroupLayout.PREFERRED_SIZE, 377, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 22, Short.MAX_VALUE))
        );

        pack();
    }

    private void netApnFieldActionPerformed(java.awt.event.ActionEvent evt) {
        
    }

    private void netUserFieldActionPerformed(java.awt.event.ActionEvent evt) {
        
    }

    private void updStartActionPerformed(java.awt.event.ActionEvent evt) {
        this.setVisible(false);
        
        int[] rows = MainWindow.devicesTable.getSelectedRows();
        for (int i = 0; i < rows.length; i++) 
            rows[i] = MainWindow.devicesTable.convertRowIndexToModel(rows[i]);
        String[] imeis = new String[rows.length];
        TableModel model = MainWindow.devicesTable.getModel();
        for (int i = 0; i < rows.length; i++) 
            imeis[i] = model.getValueAt(rows[i], 12).toString().isEmpty() || model.getValueAt(rows[i], 13).toString().isEmpty() ? null : model.getValueAt(rows[i], 0).toString();
        ArrayList<String> atcommands = new ArrayList<>();
        for (String imei : imeis)
        { 
            if (imei == null) continue;
            Device dev = DeviceTableModel.getDeviceNotNull(imei);
            String[] messages = PDU.makeOTAPMessages(
                               dev.getOTAP(),
                               jadURLField.getText(),
                               httpUserField.getText(),
                               httpPassField.getText(),
                               netApnField.getText(),
                               netUserField.getText(),
                               netPassField.getText());
            for (String message : messages)  
                atcommands.add(PDU.encodePDU(message, dev.getPhone1()));
        }
        HostConnection.pduSMSDevices(atcommands);
        dispose();
    }

    public void updCancelActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }
    
    public void setLanguage(String[] language) {
        this.setTitle(language[91]);
        jadURLLabel.setText(language[105]);
        httpUserLabel.setText(language[106]);
        httpPassLabel.setText(language[107]);
        netApnLabel.setText(language[29] + " *");
        netUserLabel.setText(language[30]);
        netPassLabel.setText(language[31]);
        updStart.setText(language[103]);
        updCancel.setText(language[1]);
    }
  
    public static void main(String args[]) {
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | javax.swing.UnsupportedLookAndFeelException | IllegalAccessException | InstantiationException ex) {
            MainWindow.log(StandardError.SYSTEM, ex);
        }
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                UpdDialog dialog = new UpdDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setSize(dialog.getPreferredSize());
                dialog.setVisible(true);
            }
        });
    }

    private javax.swing.JTextField httpPassField;
    private javax.swing.JLabel httpPassLabel;
    private javax.swing.JTextField httpUserField;
    private javax.swing.JLabel httpUserLabel;
    private javax.swing.JPanel jPanel15;
    private javax.swing.JTextField jadURLField;
    private javax.swing.JLabel jadURLLabel;
    private javax.swing.JTextField netApnField;
    private javax.swing.JLabel netApnLabel;
    private javax.swing.JTextField netPassField;
    private javax.swing.JLabel netPassLabel;
    private javax.swing.JTextField netUserField;
    private javax.swing.JLabel netUserLabel;
    private javax.swing.JButton updCancel;
    private javax.swing.JButton updStart;
}
