package clientapp;

import channelserver.Device;
import enums.StandardError;
import gui.ChangeDialog;
import gui.CommandsReportDialog;
import gui.ExtensionFileFilter;
import gui.SetComProgress;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.ColorUIResource;
import ui.ComboboxRenderer;
import gui.RoundBorder;
import utils.LaunchController;
import utils.ServerSettings;

public class MainWindow extends javax.swing.JFrame implements TableModelListener {

    private final java.util.Timer moveToMainScreenTimer = new java.util.Timer();

    public static JTable devicesTable;
    public static JTabbedPane jTabbedPane1;
    public static JTable newDevsTable;
    private JPanel tc65Panel;

    public static Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR), defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    public static final String radiofidLableURL = "www.vendor.example";
    private final String version = "3.1", build = "build 20220830";


    private static String ACCEPTED_USER_NAME = "demo_user";


    public static MainWindow mw;

    static InetAddress IP = null; //Глобальные настраиваемы параметры клиента
    static int PORT = 3000;

    static InetAddress SQLIP = null; //Глобальные настраиваемы параметры клиента SQL-сервера
    static int SQLPORT = 5010;

    private final ArrayList<Device> devices = new ArrayList<>();
    static String loggers = "0"; //Надо ли логировать?
    public static boolean gpios = false;
    private final Map<String, Locale> localeMap = Map.of("english", new Locale("en-US"), "русский", new Locale("ru")); // Соответствие названий языков локалям

    static int seconds = 5; //количество секунд ожидания отклика от сервера

    private static long lastCheckLogin = 0; //время последней проверки привилегий сессии
    private static final long loginRefreshPeriod = 1000 * 60L * 5L; //период автоматической проверки привилегий сессии


    public static String[] language = new String[479]; //массив языковых переменных
    public String[] languages; //массив названий языков
    static String selectedLang = null; //устанавливаемый язык при старте
    private String tmpDesc = "";
    private ComboboxRenderer rend;

    protected static boolean mainMode = true;
    public static ServerSettings serverSettings = null;
    private ImageIcon[] languagePics;
    private final FileFilter tc65Filter, tu41Filter, atm2Filter, firmFilter;

    public static BufferedImage logo;
    public static ArrayList<BufferedImage> windowIcons = new ArrayList<>();
    private static final DateFormat df = new SimpleDateFormat("dd.MM.yyyy");

    public static final Color lButStartCol = new Color(250, 250, 250), lButEndCol = new Color(210, 210, 210); //gradient colors-----
    private static String lastImei = "";
    public static ImageIcon radio = new ImageIcon("pic\\radio.png"), radioChecked = new ImageIcon("pic\\radioChecked.png"), wait = new ImageIcon("pic\\10.gif"), unchecked = new ImageIcon("pic\\uncheck.png"), checked = new ImageIcon("pic\\check.png");
    public static ImageIcon left = new ImageIcon("pic\\left.png"), right = new ImageIcon("pic\\right.png");
    public static long moveToMainScreenTime = 0L;
    private HashMap<String, String[]> atmSms;
    static HashMap<String, File> saveLoadedSettings = new HashMap<>();


    public static boolean serv64 = false;

    public static String user_name = null;

    private static final int[] devHeaderWidth = {100, 192, 121, 20, 64, 24, 24, 121, 39, 28, 29, 20, 80, 80, 90, 45, 20, 20, 20, 20};
    private static final int[] deviceReportTableColumnWidths = {110, 97, 97, 227, 45, 37, 122, 80, 80, 110, 37};


    public static SetComProgress scp = null;
    public static CommandsReportDialog crd = null; //окно просмотра отчёта
    public static CommandsReportDialog crdg = null; //окно просмотра отчёта


    public static Thread authThread, enterButtonTimerThread;

    public static int alive = 0;
    private static Thread checkNewThread;

    private static String getDateForLogFile() {
        DateFormat date = new SimpleDateFormat("dd-MM-yyyy");
        return date.format(new Date());
    }

    private static String getDateForLog() {
        return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date());
    }

    public static void log(String message) {
        log(message, null);
    }

    public static void log(StandardError error, Throwable tr) {
        String message = "";
        switch (error) {
            case SERVER -> message = "Server send corrupted data. ";
            case CONNECTION -> message = "Connection with server was broken. ";
            case SYSTEM -> message = "Unexpected system exception. ";
            case JAVA -> message = "Unexpected java exception: ";
            case FILE -> message = "File not found or not available. ";
            case DATA -> message = "Input data is corrupted. ";
            case MARKING -> message = "Marking corrupted. ";
            default -> throw new IllegalStateException("Unexpected value: " + error);
        }
        log(message, tr);
    }

    public static void log(String message, Throwable tr) {
        final String requiredDate = getDateForLog();
        String dateForLogFile = getDateForLogFile();
        final PrintStream systemOut = System.out;
        systemOut.println('[' + requiredDate + "] " + message);
        if (tr != null) tr.printStackTrace();
        if ("1".equals(loggers)) {
            try {
                FileWriter fileWriter = new FileWriter(new File(System.getProperty("user.dir") + "\\logs\\" + dateForLogFile + ".txt"), true);
                fileWriter.append('[').append(requiredDate).append("] ");
                fileWriter.append(message);
                if (tr != null)
                    fileWriter.append(" [").append(tr.toString()).append("] ").append(Arrays.toString(tr.getStackTrace()));
                fileWriter.append("\n");
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates new form MainWindow
     */
    public MainWindow() {
        ACCEPTED_USER_NAME = System.getProperty("user.name");
        ParseFiles.initLogging();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            DBHelper.interrupted();
            HostConnection.interrupted();
            log("Closing request");
            Thread.currentThread().interrupt();
        }));
        LaunchController.control();
        log("Launched version: " + build);

        loadIcons();
        File dir;
        String[] langstemp;

        try {//считываем выбранный язык из ini
            String fileName = Writables.getDispatcherAppDir() + "lang\\selected.ini";
            InputStream is = new FileInputStream(fileName);
            InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr);

            selectedLang = br.readLine();
        } catch (IOException e) {
            log(StandardError.FILE, e);
        }

        try {
            String[] temp = ParseFiles.getClientSettings();
            IP = InetAddress.getByName(temp[0]);
            PORT = Integer.parseInt(temp[1]);
            SQLIP = InetAddress.getByName(temp[0]);
            SQLPORT = Integer.parseInt(temp[1]) + 1;
            seconds = 15;

            serverSettings = new ServerSettings(false, temp[0], 0, 65535, System.currentTimeMillis(), false);
            HostConnection.setResponseWait(seconds);
        } catch (UnknownHostException e) {
            log(StandardError.DATA, e);
        }
        dir = new File("lang/"); // список файлов языков
        langstemp = dir.list();
        if (selectedLang == null)//если нет такого файла, то берём русский
            setLanguage("русский");
        else {
            try {
                setLanguage(selectedLang);
            } catch (Exception e) {
                log(StandardError.DATA, e);
            }
        }
        ArrayList<String> tempLangs = new ArrayList<>();
        ArrayList<ImageIcon> tempLangpics = new ArrayList<>();
        if (langstemp != null) {
            for (int i = 0; i < langstemp.length; i++) {
                if (!langstemp[i].contains("selected")) {
                    // выбранный язык ставится первым в списке
                    if (langstemp[i].split(".ini")[0].equals(selectedLang) && !tempLangs.isEmpty()) {
                        tempLangs.add(tempLangs.get(0));
                        tempLangpics.add(tempLangpics.get(0));

                        tempLangs.set(0, langstemp[i].split(".ini")[0]);
                        tempLangpics.set(0, new ImageIcon("pic\\" + tempLangs.get(0) + ".png"));
                    } else {
                        tempLangs.add(langstemp[i].split(".ini")[0]);
                        tempLangpics.add(new ImageIcon("pic\\" + tempLangs.get(tempLangs.size() - 1) + ".png"));
                    }
                }
            }
        }
        languages = new String[tempLangs.size()];
        languagePics = new ImageIcon[tempLangpics.size()];
        tempLangs.toArray(languages);
        tempLangpics.toArray(languagePics);

        try {
            atmSms = ParseFiles.getListOfAtmSms("sms", "sms.ini", false);
        } catch (IOException ex) {
            log(StandardError.DATA, ex);
            atmSms = null;
        }

        UIManager.put("TabbedPane.contentBorderInsets", new Insets(0, 0, 0, 0));
        UIManager.put("ToolTip.foreground", new Color(122, 121, 121));
        UIManager.put("ToolTip.background", new Color(242, 242, 242));
        UIManager.put("ToolTip.border", BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 2, 1, 2)));
        UIManager.put("ComboBox.Background", new Color(40, 40, 40));
        UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
        UIManager.put("Label.disabledForeground", new javax.swing.plaf.ColorUIResource(153, 153, 153));

        UIManager.put("ProgressBar.border", BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(4, 4, 4, 4, new Color(164, 168, 169)), BorderFactory.createEmptyBorder(-1, -1, -1, -1)));
        UIManager.put("Separator.foreground", new Color(130, 130, 130));

        UIManager.put("Button.margin", new Insets(4, 2, 4, 2));
        UIManager.put("JXMonthView.monthStringBackground", new Color(58, 118, 188));
        UIManager.put("JXMonthView.monthStringForeground", Color.WHITE);

        UIManager.put("JXMonthView.background", new Color(245, 245, 245));
        UIManager.put("JXMonthView.daysOfTheWeekForeground", new Color(70, 70, 70));

        UIManager.put("JXMonthView.font", new java.awt.Font("Arial", 0, 11));
        UIManager.put("JXMonthView.selectedBackground", new Color(22, 74, 138));
        UIManager.put("JXMonthView.selectedForeground", Color.WHITE);
        UIManager.put("JXMonthView.boxPaddingX", 1);
        UIManager.put("JXMonthView.boxPaddingY", 1);
        UIManager.put("JXMonthView.monthDownFileName", left);
        UIManager.put("JXMonthView.monthUpFileName", right);

        UIManager.put("FileChooser.cancelButtonText", language[1]);
        UIManager.put("FileChooser.lookInLabelText", language[292]);
        UIManager.put("FileChooser.fileNameLabelText", language[293]);
        UIManager.put("FileChooser.filesOfTypeLabelText", language[294]);
        UIManager.put("FileChooser.acceptAllFileFilterText", language[295]);
        UIManager.put("FileChooser.openButtonText", language[296]);
        UIManager.put("FileChooser.openDialogTitleText", language[296]);

        this.getContentPane().setPreferredSize(new Dimension(1174, 683));//minFrameW, minFrameH
        this.getContentPane().setMinimumSize(new Dimension(1174, 683));//minFrameW, minFrameH

        initComponents();

        newDevsTable.getSelectionModel().addListSelectionListener(e -> newDevsTableMouseClicked(null));

        newDevsTable.getModel().addTableModelListener(new TableModelListener() {
            public void setPreviousIP(Device dev, int row) {
                javax.swing.SwingUtilities.invokeLater(() -> {
                    if (dev != null && dev.isIp()) {
                        newDevsTable.getModel().setValueAt(dev.getIP().concat(":").concat(String.valueOf(dev.getPort())), row, 6);
                    } else {
                        Device.Address address = SetAddress.getAvailable(serverSettings);
                        newDevsTable.getModel().setValueAt(address == null ? "" : address.toString(), row, 6);
                    }
                });
            }

            @Override
            public void tableChanged(TableModelEvent e) {
                NewDevsTableModel model = (NewDevsTableModel) newDevsTable.getModel();
                if (!NewDevsTableModel.editingTypeConnectionFlag) {
                    if (model.getRowCount() <= 0 || e.getFirstRow() < 0 || newDevsTable.convertRowIndexToModel(e.getFirstRow()) < 0)
                        return;
                    int row = newDevsTable.convertRowIndexToModel(e.getFirstRow()), column = e.getColumn();

                    final String imei = newDevsTable.getModel().getValueAt(row, 0).toString();
                    newDevsTableMouseClicked(null);
                    if (column == 5) {
                        if (!(Boolean) newDevsTable.getModel().getValueAt(row, column)) {
                            Device dev = model.getDevice(newDevsTable.getModel().getValueAt(row, 0).toString());
                            if (dev != null && !dev.isIp()) {
                                newDevsTable.getModel().setValueAt(dev.getIP().concat(" (").concat(String.valueOf(dev.getPort())).concat(")"), row, 6);
                                return;
                            }

                            NewDevsTableModel.editingTypeConnectionFlag = true;

                            MainWindow.this.setCursor(waitCursor);
                            HostConnection.getFreeComs();
                            newDevsTable.getModel().setValueAt("", row, 6); // Display emptiness while COM ports are loading.

                            new Thread(() -> {
                                synchronized (newDevsTable) {
                                    while (ChangeDialog.comPairs == null) {
                                        if (!HostConnection.isConnected()) {
                                            NewDevsTableModel.editingTypeConnectionFlag = false;
                                            MainWindow.this.setCursor(defaultCursor);
                                            return;
                                        }
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException ie) {
                                            log(StandardError.SYSTEM, ie);
                                        }
                                    }

                                    log("coms updated");

                                    int rows = newDevsTable.getModel().getRowCount(), certainRow = row;
                                    boolean set = false;
                                    for (String comPair : ChangeDialog.comPairs) {
                                        boolean exists = false;
                                        for (int i = 0; i < rows; i++) {
                                            if (newDevsTable.getValueAt(i, 6).toString().equals(comPair)) {
                                                exists = true;
                                                break;
                                            }
                                        }
                                        if (exists) continue;

                                        final String newImei = newDevsTable.getModel().getValueAt(row, 0).toString();
                                        if (!newImei.equals(imei)) {
                                            certainRow = model.getRow(imei);
                                            if (certainRow < 0) break;
                                        }

                                        newDevsTable.getModel().setValueAt(comPair, certainRow, 6);
                                        set = true;
                                        break;
                                    }

                                    if (!set && certainRow >= 0) {
                                        newDevsTable.getModel().setValueAt(true, certainRow, 5);
                                        setPreviousIP(dev, certainRow);
                                        showError(language[453], language[12]); //Нет свободных бортов или не удалось загрузить данные о доступных бортах.", "Ошибка!
                                    }
                                    MainWindow.this.setCursor(defaultCursor);
                                    NewDevsTableModel.editingTypeConnectionFlag = false;

                                    log("coms inserted");
                                }
                            }).start();
                        } else {//disable
                            String im = newDevsTable.getModel().getValueAt(row, 0).toString();
                            Device dev = model.getDevice(im);
                            setPreviousIP(dev, row);
                        }
                    }

                }
            }
        });

        if (!mainMode) {
            tc65Panel.setVisible(false);
        }
        jTabbedPane1.remove(tc65Panel);

        tc65Filter = new ExtensionFileFilter("tc65", new String[]{"tc65"});
        atm2Filter = new ExtensionFileFilter("atm2", new String[]{"atm2"});
        tu41Filter = new ExtensionFileFilter("tu41", new String[]{"tu41"});
        firmFilter = new ExtensionFileFilter("bin", new String[]{"bin"});


        if (ParseFiles.sIndication) {
            java.util.Timer IndicationTask = new java.util.Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (DBHelper.connected)
                        HostConnection.sTask();
                }
            };
            IndicationTask.schedule(task, 100, ParseFiles.sIndicationTimer * 1000L * 60L);
        }


        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (jTabbedPane1.getSelectedIndex() == 2 && serverSettings
                                                                    .currentServerTimeMillis() - moveToMainScreenTime > 1000 * 60 * 2 &&
                    moveToMainScreenTime > 0) {
                    newDevsTable.clearSelection();
                    moveToMainScreenTime = 0;
                }
            }
        };
        moveToMainScreenTimer.schedule(task, 0, 60 * 1000);
    }

    private void loadIcons() {
        try {
            logo = ImageIO.read(new File("pic\\icon20.png"));
        } catch (IOException e) {
            log(StandardError.FILE, e);
        }
        try {
            BufferedImage icon20 = ImageIO.read(new File("pic\\icon20.png"));
            BufferedImage icon40 = ImageIO.read(new File("pic\\icon40.png"));
            windowIcons.add(icon20);
            windowIcons.add(icon40);
        } catch (IOException e) {
            log(StandardError.FILE, e);
        }
    }

    // shows the columns named in the list and hides the others
    public static void updColumnsDisp(ArrayList<String> list) {
        int columns[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
        String[] abbrs = {"imei", "descr", "adress", "state", "warn", "server", "csq", "servadr", "firm", "hard", "interf", "sim", "phone1", "phone2", "time", "dev", "delivery", "prot", "call", "block"};

        for (int i = 0; i < columns.length; i++) {
            if (list.contains(abbrs[i]) && (i != 4 || (HostConnection.isConnected() && serverSettings != null && serverSettings.isTerminal()))) {

                devicesTable.getColumnModel().getColumn(columns[i]).setMinWidth(devHeaderWidth[columns[i]]);
                devicesTable.getColumnModel().getColumn(columns[i]).setMaxWidth(devHeaderWidth[columns[i]]);
                devicesTable.getColumnModel().getColumn(columns[i]).setWidth(devHeaderWidth[columns[i]]);
                devicesTable.getColumnModel().getColumn(columns[i]).setPreferredWidth(devHeaderWidth[columns[i]]);
            } else {
                devicesTable.getColumnModel().getColumn(columns[i]).setPreferredWidth(0);
                devicesTable.getColumnModel().getColumn(columns[i]).setWidth(0);
                devicesTable.getColumnModel().getColumn(columns[i]).setMinWidth(0);
                devicesTable.getColumnModel().getColumn(columns[i]).setMaxWidth(0);
            }
        }
    }

    @Override
    public void tableChanged(TableModelEvent e) {
    }


}
