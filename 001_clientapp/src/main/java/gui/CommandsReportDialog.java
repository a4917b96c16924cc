package gui;

import clientapp.DBHelper;
import clientapp.DeviceTableModel;
import clientapp.MainWindow;
import clientapp.RemoteReportTableModel;

import enums.StandardError;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import jxl.write.WriteException;

import reports.CommandReportEntry;
import reports.GeneralTableModel;
import reports.WriteExcel;

import ui.ConfirmDialog;
import ui.DefaultTableHeaderCellRenderer;
import ui.GradientButton;
import ui.MyScrollBarUI;

import utils.CommonUtils;
import utils.HexConverter;

/**
 * Окно отчёта по командам устройствам и событиям GPIO/АЦП.
 * Типы: -1 - отправленные команды (обновляется по мере ответов), 1, 2, 3 - команды одного устройства
 * по группам (GPIO, состояние, настройки), 4 - оповещения GPIO/АЦП, 5 - все команды,
 * 6 - все тревоги, 7 - тревоги одного устройства
 */
public class CommandsReportDialog extends javax.swing.JFrame {

    private final int type;
    private final ArrayList<CommandReportEntry> data = new ArrayList<>();
    private final CommandsTableModel model;

    public CommandsReportDialog(int type, ArrayList<CommandReportEntry> data) {
        super();
        this.type = type;
        model = new CommandsTableModel();
        initComponents();
        addData(data);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                if (MainWindow.crd == CommandsReportDialog.this) {
                    MainWindow.crd = null;
                    DBHelper.setRefreshCommandsToNull();
                }
                if (MainWindow.crdg == CommandsReportDialog.this) {
                    MainWindow.crdg = null;
                }
            }
        });
        setSize(getPreferredSize());
        setIconImages(MainWindow.windowIcons);
    }

    private boolean isEventReport() {
        return type == 4 || type == 6 || type == 7;
    }

    private void initComponents() {
        getRootPane().registerKeyboardAction((ActionEvent e) -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        commandsTable = new JTable() {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);
                c.setForeground(new Color(88, 99, 105));
                c.setBackground(row % 2 == 0 ? new Color(231, 233, 234) : Color.WHITE);
                return c;
            }
        };
        toExcelButton = new GradientButton(MainWindow.language[81], null, new Color(239, 239, 239), new Color(202, 202, 202), true);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        setPreferredSize(new Dimension(900, 520));
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jPanel1.setBackground(new Color(242, 245, 236));
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jScrollPane1.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, new Color(160, 159, 159)));
        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane1.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        jScrollPane1.getVerticalScrollBar().setUI(new MyScrollBarUI());
        jScrollPane1.getVerticalScrollBar().setPreferredSize(new Dimension(23, jScrollPane1.getVerticalScrollBar().getPreferredSize().height));

        commandsTable.setFont(new java.awt.Font("Arial", 0, 11));
        commandsTable.setShowHorizontalLines(false);
        commandsTable.setRowSelectionAllowed(false);
        commandsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        commandsTable.setModel(model);
        customizeTableLook();
        jScrollPane1.setViewportView(commandsTable);
        jPanel1.add(jScrollPane1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 11, 874, 420));

        toExcelButton.setFont(new java.awt.Font("Arial", 1, 12));
        toExcelButton.setForeground(new Color(70, 68, 68));
        toExcelButton.setPreferredSize(new Dimension(175, 23));
        toExcelButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        toExcelButton.addActionListener(this::toExcelButtonActionPerformed);
        jPanel1.add(toExcelButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(360, 444, -1, -1));

        getContentPane().add(jPanel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 900, 490));
        pack();
    }

    private void customizeTableLook() {
        commandsTable.getTableHeader().setBackground(new Color(160, 166, 170));
        commandsTable.getTableHeader().setForeground(Color.WHITE);
        commandsTable.getTableHeader().setReorderingAllowed(false);
        int[] width = isEventReport() ? new int[]{130, 170, 170, 230, 150} : new int[]{120, 130, 120, 120, 120, 150, 90};
        DefaultTableCellRenderer centerRenderer = new LineWrapTableCellRenderer();
        centerRenderer.setHorizontalAlignment(JLabel.CENTER);
        DefaultTableHeaderCellRenderer headerRenderer = new DefaultTableHeaderCellRenderer();
        headerRenderer.setFont(new java.awt.Font("Arial", 1, 12));
        for (int i = 0; i < commandsTable.getColumnModel().getColumnCount(); i++) {
            commandsTable.getColumnModel().getColumn(i).setPreferredWidth(width[i]);
            commandsTable.getColumnModel().getColumn(i).setCellRenderer(centerRenderer);
            commandsTable.getColumnModel().getColumn(i).setHeaderRenderer(headerRenderer);
        }
    }

    /**
     * Добавляет записи; запись с тем же номером в базе заменяет прежнюю (пришёл ответ).
     * В окне отправленных команд заголовок показывает число выполненных из всех
     */
    public void addData(ArrayList<CommandReportEntry> entries) {
        for (CommandReportEntry entry : entries) {
            int i = 0;
            while (i < data.size() && data.get(i).entryId != entry.entryId) {
                i++;
            }
            if (i < data.size()) {
                data.set(i, entry);
            } else {
                data.add(entry);
            }
        }
        model.fireTableDataChanged();
        if (MainWindow.crd == this) {
            setTitle(MainWindow.language[386] + " " + getCompleteCount() + "(" + getAllCount() + ")");
        }
    }

    public int getAllCount() {
        return data.size();
    }

    public int getCompleteCount() {
        int complete = 0;
        for (CommandReportEntry entry : data) {
            if (entry.isComplete()) {
                complete++;
            }
        }
        return complete;
    }

    public void setLanguage(String[] language) {
        toExcelButton.setText(language[81]);
        model.fireTableStructureChanged();
        customizeTableLook();
    }

    /** Строки языкового файла с названиями команд 1...21 (channelserver.Command) */
    private static final int[] COMMAND_NAMES = {331, 332, 333, 334, 335, 336, 337, 338, 339, 340, 341,
            343, 344, 345, 346, 347, 348, 366, 367, 368, 369};

    /**
     * Название команды по её номеру (channelserver.Command)
     */
    static String commandName(int comId) {
        return comId >= 1 && comId <= COMMAND_NAMES.length ? MainWindow.language[COMMAND_NAMES[comId - 1]] : String.valueOf(comId);
    }

    private static String formatTime(long serverTime) {
        return serverTime == 0 ? "" : RemoteReportTableModel.df.format(new Date(MainWindow.serverSettings.localTimeMillis(serverTime)));
    }

    /**
     * Текст ответа устройства: состояния GPIO, номер и состояние входа, уровень сигнала, вход и значение АЦП,
     * число или текст ответа; ошибка - по её коду в последнем байте (как при чтении настроек в HostConnection)
     */
    private String answerText(CommandReportEntry entry) {
        byte[] ans = entry.ans == null ? new byte[0] : entry.ans;
        if (entry.error) {
            if (ans.length == 0) {
                return "";
            }
            return MainWindow.language[ans[ans.length - 1] == 4 ? 185 : ans[ans.length - 1] == 3 ? 330 : 12];
        }
        if (type == 4) { // во всплывающем окне ответ уже пересчитан в текст (DBHelper)
            return new String(ans, Charset.forName("Cp1251"));
        }
        switch (entry.comId) {
            case 6: {
                StringBuilder sb = new StringBuilder();
                byte gpio = 1;
                for (int i = 0; i < ans.length; i++, gpio++) {
                    if (((ans[i] >> 6) & 3) == 2 && ((ans[i] >> 2) & 7) == 0) {
                        sb.append(gpioName(gpio)).append(" = ").append((ans[i] & 2) >> 1).append("\n");
                    } else if (((ans[i] >> 6) & 1) != 1 && ((ans[i] >> 2) & 7) <= 3) {
                        i += ((ans[i] >> 2) & 7) == 1 || ((ans[i] >> 2) & 7) == 2 ? 2 : 4;
                    }
                }
                return sb.toString().trim();
            }
            case 8:
                return ans.length < 2 ? "" : gpioName(ans[0]) + " = " + ans[1];
            case 7:
            case 16:
                return HexConverter.bytesToHex(ans);
            case 14:
                return ans.length < 1 ? "" : String.valueOf(ans[0] & 0xFF);
            case 9:
            case 10:
            case 11:
            case 12:
                if (ans.length < 3) {
                    return "";
                }
                int value = Integer.parseInt(HexConverter.bytesToHex(new byte[]{ans[1], ans[2]}), 16);
                return "ADC" + ans[0] + " = " + (entry.comId == 10 || entry.comId == 12 ? String.valueOf(((float) value) / 10) : String.valueOf(value));
            default:
                return new String(ans, Charset.forName("Cp1251"));
        }
    }

    private static String gpioName(byte gpio) {
        String label = DeliveryPanel.getGpioLabel(gpio);
        return label.isEmpty() ? "GPIO" + gpio : label;
    }

    private static String stateText(CommandReportEntry entry) {
        if (entry.error) {
            return MainWindow.language[385];
        } else if (entry.isComplete()) {
            return MainWindow.language[entry.ansDate != 0 ? 384 : 393];
        }
        return MainWindow.language[383];
    }

    private void toExcelButtonActionPerformed(ActionEvent evt) {
        CommonUtils.setFileChooserExcelMode(MainWindow.saveReportFileChooser);
        MainWindow.saveReportFileChooser.setSelectedFile(new File(getTitle().replaceAll("[\\\\/:*?\"<>|]", " ") + ".xls"));
        int returnVal = MainWindow.saveReportFileChooser.showDialog(this, MainWindow.language[90]);
        if (returnVal == javax.swing.JFileChooser.APPROVE_OPTION) {
            File file = MainWindow.saveReportFileChooser.getSelectedFile();
            if (file.exists()) {
                MainWindow.prepareConfirm(MainWindow.language[178], MainWindow.language[179]);
                if (!((ConfirmDialog) MainWindow.confirmDialog).showDialog()) {
                    toExcelButtonActionPerformed(evt);
                    return;
                }
            }
            WriteExcel comRep = new WriteExcel();
            comRep.setOutputFile(file.getAbsolutePath());
            try {
                comRep.writeCommandReport(model);
            } catch (IOException | WriteException ex) {
                MainWindow.log(StandardError.DATA, ex);
                MainWindow.showError(MainWindow.language[136], MainWindow.language[12]);
            }
        }
    }

    /**
     * Модель таблицы отчёта: команды (IMEI, описание, команда, отправлена, ответ получен, ответ, состояние)
     * или события (IMEI, описание, источник, значение, время)
     */
    class CommandsTableModel extends AbstractTableModel implements GeneralTableModel {

        @Override
        public String[] getHeaders() {
            String[] l = MainWindow.language;
            return isEventReport() ? new String[]{l[22], l[78], l[355], l[358], l[357]}
                    : new String[]{l[22], l[78], l[355], l[356], l[357], l[358], l[359]};
        }

        @Override
        public int getColumnCount() {
            return isEventReport() ? 5 : 7;
        }

        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public String getColumnName(int col) {
            return getHeaders()[col];
        }

        @Override
        public Object getValueAt(int row, int col) {
            CommandReportEntry entry = data.get(row);
            switch (col) {
                case 0:
                    return entry.imei;
                case 1:
                    return type == 4 || entry.description == null ? DeviceTableModel.getDeviceNotNull(entry.imei).getDescription() : entry.description;
                case 2:
                    return commandName(entry.comId);
                case 3:
                    return isEventReport() ? answerText(entry) : formatTime(entry.queued);
                case 4:
                    return formatTime(isEventReport() ? (entry.ansDate != 0 ? entry.ansDate : entry.comDate) : entry.ansDate);
                case 5:
                    return answerText(entry);
                default:
                    return stateText(entry);
            }
        }
    }

    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private JTable commandsTable;
    private javax.swing.JButton toExcelButton;
}
