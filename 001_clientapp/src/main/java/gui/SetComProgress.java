package gui;

import clientapp.MainWindow;
import clientapp.SetComProgressTableModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import ui.DefaultTableHeaderCellRenderer;
import ui.GradientButton;
import ui.MyScrollBarUI;

/**
 * Окно хода считывания настроек устройств: строка на устройство
 * (IMEI, описание, состояние, файл настроек)
 */
public class SetComProgress extends javax.swing.JFrame {

    private final ArrayList<String[]> rows;
    private SetComProgressTableModel model;

    public SetComProgress(ArrayList<String[]> data) {
        super();
        rows = new ArrayList<>(data);
        model = new SetComProgressTableModel(rows);
        initComponents();
        setSize(getPreferredSize());
    }

    private void initComponents() {
        getRootPane().registerKeyboardAction(e -> setVisible(false),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        progressTable = new JTable() {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);
                c.setForeground(new Color(88, 99, 105));
                c.setBackground(row % 2 == 0 ? new Color(231, 233, 234) : Color.WHITE);
                return c;
            }
        };
        closeButton = new GradientButton(MainWindow.language[114], null, new Color(239, 239, 239), new Color(202, 202, 202), true);

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setResizable(false);
        setPreferredSize(new Dimension(640, 380));
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jPanel1.setBackground(new Color(242, 245, 236));
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jScrollPane1.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, new Color(160, 159, 159)));
        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane1.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        jScrollPane1.getVerticalScrollBar().setUI(new MyScrollBarUI());
        jScrollPane1.getVerticalScrollBar().setPreferredSize(new Dimension(23, jScrollPane1.getVerticalScrollBar().getPreferredSize().height));

        progressTable.setFont(new java.awt.Font("Arial", 0, 11));
        progressTable.setShowHorizontalLines(false);
        progressTable.setRowSelectionAllowed(false);
        progressTable.setModel(model);
        customizeTableLook();
        jScrollPane1.setViewportView(progressTable);
        jPanel1.add(jScrollPane1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 11, 614, 290));

        closeButton.setFont(new java.awt.Font("Arial", 1, 12));
        closeButton.setForeground(new Color(70, 68, 68));
        closeButton.setPreferredSize(new Dimension(120, 23));
        closeButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        closeButton.addActionListener(evt -> setVisible(false));
        jPanel1.add(closeButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(257, 312, -1, -1));

        getContentPane().add(jPanel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 640, 350));
        pack();
    }

    private void customizeTableLook() {
        progressTable.getTableHeader().setBackground(new Color(160, 166, 170));
        progressTable.getTableHeader().setForeground(Color.WHITE);
        progressTable.getTableHeader().setReorderingAllowed(false);
        int[] width = {130, 160, 120, 200};
        for (int i = 0; i < width.length; i++) {
            progressTable.getColumnModel().getColumn(i).setPreferredWidth(width[i]);
        }
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(JLabel.CENTER);
        DefaultTableHeaderCellRenderer headerRenderer = new DefaultTableHeaderCellRenderer();
        headerRenderer.setFont(new java.awt.Font("Arial", 1, 12));
        for (int i = 0; i < progressTable.getColumnModel().getColumnCount(); i++) {
            progressTable.getColumnModel().getColumn(i).setCellRenderer(centerRenderer);
            progressTable.getColumnModel().getColumn(i).setHeaderRenderer(headerRenderer);
        }
    }

    /**
     * Добавляет устройства, настройки которых запрошены
     */
    public void addData(ArrayList<String[]> data) {
        model.addData(data);
    }

    /**
     * Отмечает результат считывания настроек устройства
     * @param imei IMEI устройства
     * @param state состояние
     * @param path файл, в который записаны настройки
     * @param complete считывание завершено
     */
    public void updState(String imei, String state, String path, boolean complete) {
        model.updState(imei, state, path, complete);
        setTitle(MainWindow.language[328] + " " + getCompleteCount() + "/" + getAllCount());
    }

    public int getCompleteCount() {
        return model.complete;
    }

    public int getAllCount() {
        return model.all;
    }

    public void setLanguage(String[] language) {
        int complete = model.complete;
        model = new SetComProgressTableModel(rows);
        model.complete = complete;
        progressTable.setModel(model);
        customizeTableLook();
        closeButton.setText(language[114]);
        setTitle(language[328] + " " + getCompleteCount() + "/" + getAllCount());
    }

    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private JTable progressTable;
    private javax.swing.JButton closeButton;
}
