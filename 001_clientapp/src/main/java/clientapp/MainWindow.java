/*
 * Builds and drives the main Swing window of a desktop client that manages remote devices through
 * HostConnection (the server link) and DBHelper (the database link). The constructor reads the
 * saved language and client settings. initComponents then lays out three working tabs: current
 * devices with their reports, server and warning-delivery settings, and new devices waiting for
 * approval. It also creates every dialog, and setLanguage fills all visible texts from the shared
 * language array. Most widgets and flags are static, so background threads and other classes reach
 * them through MainWindow or through the instance mw. Login runs on authThread and polls both
 * login results before showLogin hides the login panel; report buttons ask DBHelper for data and
 * stay disabled until reportLoaded re-enables them.
 */
package clientapp;

import channelserver.Device;
import channelserver.Gpio;
import enums.ServiceMessageType;
import enums.StandardError;
import gui.ButtonColumn;
import gui.ChangeDialog;
import gui.CommandsReportDialog;
import gui.ConfDialog;
import gui.DeliveryPanel;
import gui.DescriptionCellEditor;
import gui.ExtensionFileFilter;
import gui.LineWrapTableCellRenderer;
import gui.RoundBorder;
import gui.RoundFieldUI;
import gui.RawSmsDialog;
import gui.SavePassDialog;
import gui.SendCommandDialog;
import gui.SetComProgress;
import gui.ShowColumnsDialog;
import gui.SmsAtmDialog;
import gui.UpdDialog;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TimerTask;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.ColorUIResource;
import javax.swing.table.DefaultTableCellRenderer;
import jxl.write.WriteException;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.jdesktop.swingx.JXDatePicker;
import reports.RemoteReportEntry;
import reports.WriteExcel;
import reports.WriteXML;
import ui.CheckboxRenderer;
import ui.ComboboxRenderer;
import ui.ConfirmDialog;
import ui.DefaultTableHeaderCellRenderer;
import ui.InputDialog;
import ui.InvalidBorder;
import ui.VertHeaderRenderer;
import utils.BareBonesBrowserLaunch;
import utils.CommonUtils;
import utils.Copier;
import utils.LaunchController;
import utils.Pair;
import utils.PasswordUtils;
import utils.ServerSettings;
import utils.Validation;

/**
 * Главная форма
 */
public class MainWindow extends javax.swing.JFrame implements TableModelListener {

    /**
     * Runs the once-a-minute task scheduled at the end of the constructor; that task clears the
     * new-devices selection once the tab has been idle for more than two minutes.
     */
    private final java.util.Timer moveToMainScreenTimer = new java.util.Timer();
    /**
     * Keeps the timer of the periodic signal-strength task so that saving the settings can cancel
     * it before scheduling a new one; it stays null when ParseFiles.sIndication was off at
     * start-up.
     */
    private java.util.Timer indicationTimer;

    /**
     * Shared cursors set on panels and buttons while a report, login or save is in progress and
     * reset when it ends.
     */
    public static Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR), defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    public static final String radiofidLableURL = "www.vendor.example";
    /**
     * Shown in the login panel, the window and licence titles and the startup log line;
     * irzLabelMouseClicked also builds the user-guide path from version with dots turned into
     * underscores, so "3.1" becomes "3_1".
     */
    private final String version = "3.1", build = "build 20220830";


    /**
     * Replaced in the constructor by the operating-system account name, so the literal only holds
     * until a window is built.
     */
    private static String ACCEPTED_USER_NAME = "demo_user";


    /**
     * The single window created in main; static helpers such as fillDelSet, clearDelSet and
     * showLoginStat call instance methods through it, so they must not run before main assigns it.
     */
    public static MainWindow mw;

    /**
     * Server address and port; the constructor reads them from the client settings and
     * saveSysButton1ActionPerformed replaces them and copies them into HostConnection.
     */
    static InetAddress IP = null; //Глобальные настраиваемы параметры клиента
    static int PORT = 3000;

    /**
     * Database address and port; both are derived from the server entry with the port one higher,
     * so a server at port 5010 gives a database port of 5011.
     */
    static InetAddress SQLIP = null; //Глобальные настраиваемы параметры клиента SQL-сервера
    static int SQLPORT = 5010;

    private final ArrayList<Device> devices = new ArrayList<>();
    /**
     * Holds "1" when log lines must also be appended to a daily file; any other value keeps
     * logging on standard output only. servSetTabComponentShown refreshes it from
     * ParseFiles.initLogging.
     */
    static String loggers = "0"; //Надо ли логировать?
    public static boolean gpios = false;
    /**
     * Maps the language names shown in the combo boxes to locales for the date pickers;
     * setLanguage(lang, true) falls back to the system default locale for any name missing here.
     */
    private final Map<String, Locale> localeMap = Map.of("english", new Locale("en-US"), "русский", new Locale("ru")); // Соответствие названий языков локалям

    /**
     * Seconds to wait for a server reply; both the constructor and the settings save set it to 15
     * and pass it to HostConnection.setResponseWait.
     */
    static int seconds = 5; //количество секунд ожидания отклика от сервера

    /**
     * Time in milliseconds of the last access-rights query; zero forces the next device click or
     * addModem call to ask the database again. Otherwise those callers re-query once the value is
     * older than five minutes.
     */
    private static long lastCheckLogin = 0; //время последней проверки привилегий сессии
    /**
     * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
     */
    private static final long loginRefreshPeriod = 1000 * 60L * 5L; //период автоматической проверки привилегий сессии


    /**
     * Texts of the current language; entry i comes from line i of the language file, so every
     * caller depends on the fixed line order. The size of 479 covers the highest index used, 478.
     */
    public static String[] language = new String[479]; //массив языковых переменных
    /**
     * Language names for the combo boxes, with the selected language first; fillLangs and the
     * constructor rebuild it from the lang directory.
     */
    public String[] languages; //массив названий языков
    static String selectedLang = null; //устанавливаемый язык при старте
    /**
     * Description of the selected device as it was loaded; selDescriptionKeyPressed and
     * SaveDescActionPerformed compare the field with it to detect unsaved edits.
     */
    private String tmpDesc = "";
    /**
     * Combo-box renderer built by fillLangs from languagePics and languages; it must be rebuilt
     * whenever languages changes, or the icons and names drift apart.
     */
    private ComboboxRenderer rend;

    /**
     * While false, devicesTableMouseClicked disables the remote-settings and firmware-update menu
     * items; the login thread sets it to false.
     */
    protected static boolean mainMode = true;
    /**
     * Created by the constructor from the server host; the rest of the code reads server time from
     * it through currentServerTimeMillis and checks isTerminal to decide whether the warning
     * column and tab 3 apply.
     */
    public static ServerSettings serverSettings = null;
    private ImageIcon[] languagePics;
    /**
     * File filters for openConfFCh: remote settings pick tc65Filter, tu41Filter or atm2Filter by
     * device type, and firmware updates use firmFilter for .bin files.
     */
    private final FileFilter tc65Filter, tu41Filter, atm2Filter, firmFilter;

    /**
     * Small icon used as the image of the change dialog and the settings-progress window; it stays
     * null if pic/icon20.png cannot be read.
     */
    public static BufferedImage logo;
    /**
     * Window icons, 20 and 40 pixels in that order, shared by the frame and every dialog built in
     * initComponents.
     */
    public static ArrayList<BufferedImage> windowIcons = new ArrayList<>();
    /**
     * Day.month.year pattern with four-digit year, used in report file names and by every date
     * picker; one instance is shared by all callers.
     */
    private static final DateFormat df = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Start and end colours of the gradient buttons built in initComponents.
     */
    public static final Color lButStartCol = new Color(250, 250, 250), lButEndCol = new Color(210, 210, 210); //gradient colors-----
    /**
     * IMEI last clicked in the new-devices table; an empty string means none.
     * newDevsTableMouseClicked compares it with the clicked row to tell a new device from a repeat
     * click.
     */
    private static String lastImei = "";
    public static ImageIcon radio = new ImageIcon("pic/radio.png"), radioChecked = new ImageIcon("pic/radioChecked.png"), wait = new ImageIcon("pic/10.gif"), unchecked = new ImageIcon("pic/uncheck.png"), checked = new ImageIcon("pic/check.png");
    public static ImageIcon left = new ImageIcon("pic/left.png"), right = new ImageIcon("pic/right.png");
    /**
     * Time of the last click on, or showing of, the new-devices tab; the constructor's minute task
     * compares it with server time, and 0 switches that check off.
     */
    public static long moveToMainScreenTime = 0L;
    /**
     * SMS templates loaded at startup from sms/sms.ini; it becomes null when loading fails.
     */
    private HashMap<String, String[]> atmSms;
    /**
     * Maps each IMEI whose settings are being downloaded to the file or directory the user chose
     * in loadSettingsActionPerformed.
     */
    static HashMap<String, File> saveLoadedSettings = new HashMap<>();


    /**
     * Flag kept for other classes of the client.
     */
    public static boolean serv64 = false;

    /**
     * Name entered at login; it is sent with the access query and with device blocking, calling
     * and firmware requests.
     */
    public static String user_name = null;

    /**
     * Fixed width of each of the 20 devices-table columns; index i belongs to column i and to
     * abbreviation i in updColumnsDisp.
     */
    private static final int[] devHeaderWidth = {100, 192, 121, 20, 64, 24, 24, 121, 39, 28, 29, 20, 80, 80, 90, 45, 20, 20, 20, 20};
    /**
     * Preferred widths of the 11 columns of the devices report, applied by
     * resetDevicesReportHeader.
     */
    private static final int[] deviceReportTableColumnWidths = {110, 97, 97, 227, 45, 37, 122, 80, 80, 110, 37};


    /**
     * Progress window of settings downloads; loadSettingsActionPerformed creates it on first use
     * and later appends rows through addData, and updSettingsLoaded updates its rows.
     */
    public static SetComProgress scp = null;
    /**
     * Command report windows that showLogin disposes and nulls when the session ends; setLanguage
     * relabels them while they exist.
     */
    public static CommandsReportDialog crd = null; //окно просмотра отчёта
    public static CommandsReportDialog crdg = null; //окно просмотра отчёта


    /**
     * Threads of the running login attempt and of the login-button countdown; each is interrupted
     * before a replacement starts.
     */
    public static Thread authThread, enterButtonTimerThread;

    /**
     * Token of the running login-button countdown. 0 means no countdown, 1 marks one being started
     * by showLogin, and any other value is the random token of the running stopEnterButtonEnable
     * loop.
     */
    public static int alive = 0;
    /**
     * Background thread started by startRefreshing; each call interrupts the previous one before
     * starting a new one.
     */
    private static Thread checkNewThread;

    /**
     * Names one log file per day in day-month-year form, so all lines of one day go to the same
     * file.
     */
    private static String getDateForLogFile() {
        DateFormat date = new SimpleDateFormat("dd-MM-yyyy");
        return date.format(new Date());
    }

    /**
     * Timestamp with milliseconds, put in brackets at the start of every log line.
     */
    private static String getDateForLog() {
        return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date());
    }

    /**
     * Logs a plain message with no stack trace.
     */
    public static void log(String message) {
        log(message, null);
    }

    /**
     * Turns an error category into a fixed English prefix and logs it with the throwable; a
     * category with no case here throws IllegalStateException instead of logging.
     */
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

    /**
     * Always prints the timestamped line to standard output and the stack trace through
     * printStackTrace. Only when loggers is "1" does it also append the line, the throwable text
     * and its stack frames to logs/<date>.txt under the working directory. A failed file write
     * only prints its own trace and never reaches the caller.
     */
    public static void log(String message, Throwable tr) {
        final String requiredDate = getDateForLog();
        String dateForLogFile = getDateForLogFile();
        final PrintStream systemOut = System.out;
        systemOut.println('[' + requiredDate + "] " + message);
        if (tr != null) tr.printStackTrace();
        if ("1".equals(loggers)) {
            try {
                // The writer is opened in append mode and closed for every line, so lines from
                // several calls pile up in one daily file.
                FileWriter fileWriter = new FileWriter(new File(System.getProperty("user.dir") + "/logs/" + dateForLogFile + ".txt"), true);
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
        // From here on the accepted user name is the operating-system account name.
        ACCEPTED_USER_NAME = System.getProperty("user.name");
        ParseFiles.initLogging();
        // On JVM exit, the hook interrupts the database and host connection workers and logs the
        // close request.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            DBHelper.interrupted();
            HostConnection.interrupted();
            log("Closing request");
            Thread.currentThread().interrupt();
        }));
        // Hands ParseFiles' process-id getter and setter to LaunchController.control.
        LaunchController.control(ParseFiles.getPid(), ParseFiles::setPid); // свой файл pid, трей не закрывается
        log("Launched version: " + build);

        loadIcons();
        File dir;
        String[] langstemp;

        // Reads the language chosen last time; if the file is missing, selectedLang stays null and
        // the Russian language file is loaded below.
        try {//считываем выбранный язык из ini
            String fileName = Writables.getDispatcherAppDir() + "lang/selected.ini";
            InputStream is = new FileInputStream(fileName);
            InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr);

            // Only the first line of selected.ini is used.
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

            // Server settings start with the configured host and a 0..65535 range; their clock is
            // based on the local time at construction.
            serverSettings = new ServerSettings(false, temp[0], 0, 65535, System.currentTimeMillis(), false);
            HostConnection.setResponseWait(seconds);
        } catch (UnknownHostException e) {
            log(StandardError.DATA, e);
        }
        // Lists the language files; the result is null when the lang directory is missing, and
        // then the language lists stay empty.
        dir = new File("lang/"); // список файлов языков
        langstemp = dir.list();
        // With no saved choice, the Russian file is loaded; errors while loading a saved choice
        // are logged and the array keeps whatever was read.
        if (selectedLang == null)//если нет такого файла, то берём русский
            setLanguage("русский");
        else {
            try {
                setLanguage(selectedLang);
            } catch (Exception e) {
                log(StandardError.DATA, e);
            }
        }
        // Builds the language list with the selected language first: when it is found after other
        // entries, the current head moves to the end and the selection takes slot 0. With files
        // english.ini and русский.ini and selection русский, the list becomes [русский, english];
        // each icon is pic/<name>.png.
        ArrayList<String> tempLangs = new ArrayList<>();
        ArrayList<ImageIcon> tempLangpics = new ArrayList<>();
        if (langstemp != null) {
            for (int i = 0; i < langstemp.length; i++) {
                // selected.ini shares the lang directory and is skipped as a language.
                if (!langstemp[i].contains("selected")) {
                    // выбранный язык ставится первым в списке
                    if (langstemp[i].split(".ini")[0].equals(selectedLang) && !tempLangs.isEmpty()) {
                        tempLangs.add(tempLangs.get(0));
                        tempLangpics.add(tempLangpics.get(0));

                        tempLangs.set(0, langstemp[i].split(".ini")[0]);
                        tempLangpics.set(0, new ImageIcon("pic/" + tempLangs.get(0) + ".png"));
                    } else {
                        tempLangs.add(langstemp[i].split(".ini")[0]);
                        tempLangpics.add(new ImageIcon("pic/" + tempLangs.get(tempLangs.size() - 1) + ".png"));
                    }
                }
            }
        }
        languages = new String[tempLangs.size()];
        languagePics = new ImageIcon[tempLangpics.size()];
        tempLangs.toArray(languages);
        tempLangpics.toArray(languagePics);

        // SMS templates are optional: a read error is logged and atmSms becomes null.
        try {
            atmSms = ParseFiles.getListOfAtmSms("sms", "sms.ini", false);
        } catch (IOException ex) {
            log(StandardError.DATA, ex);
            atmSms = null;
        }

        // Look-and-feel defaults must be put before initComponents creates the widgets, since
        // components read UIManager values when their UI is installed.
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

        // File-chooser captions come from the language loaded above; setLanguage puts them again
        // after each language change.
        UIManager.put("FileChooser.cancelButtonText", language[1]);
        UIManager.put("FileChooser.lookInLabelText", language[292]);
        UIManager.put("FileChooser.fileNameLabelText", language[293]);
        UIManager.put("FileChooser.filesOfTypeLabelText", language[294]);
        UIManager.put("FileChooser.acceptAllFileFilterText", language[295]);
        UIManager.put("FileChooser.openButtonText", language[296]);
        UIManager.put("FileChooser.openDialogTitleText", language[296]);

        // Minimum working area of the content pane; formComponentResized lays everything out
        // relative to the current size.
        this.getContentPane().setPreferredSize(new Dimension(1174, 683));//minFrameW, minFrameH
        this.getContentPane().setMinimumSize(new Dimension(1174, 683));//minFrameW, minFrameH

        // The saved settings are shown in the settings tab right after building it, before the tab
        // is ever displayed.
        initComponents();
        servSetTabComponentShown(null); // сохранённые настройки действуют с запуска
        // A saved account file fills the login fields and ticks the remember box, so the user only
        // has to press the login button.
        if (new File(Writables.getDispatcherAppDir() + "acc/serv.ini").exists()) { // запомненная учётная запись
            nameField.setText(ParseFiles.getServerAccountLogin());
            passField.setText(ParseFiles.getServerAccountPass());
            saveCheck.setSelected(true);
        }

        // Selection changes run the same blocking logic as a click; the null event leaves
        // moveToMainScreenTime unchanged.
        newDevsTable.getSelectionModel().addListSelectionListener(e -> newDevsTableMouseClicked(null));

        // Reacts to edits of the new-devices table: column 5 switches a device between IP and
        // serial-port connection, and column 6 shows its address.
        newDevsTable.getModel().addTableModelListener(new TableModelListener() {
            // Restores column 6 on the event thread: a device already on IP shows "ip:port",
            // otherwise the first free address from SetAddress is shown, or an empty cell when
            // none is free.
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
                // The listener's own setValueAt calls fire further events; this flag ignores them
                // while a port is being chosen.
                if (!NewDevsTableModel.editingTypeConnectionFlag) {
                    // Header-only or structure events have no valid first row and are ignored, as
                    // is an empty model.
                    if (model.getRowCount() <= 0 || e.getFirstRow() < 0 || newDevsTable.convertRowIndexToModel(e.getFirstRow()) < 0)
                        return;
                    int row = newDevsTable.convertRowIndexToModel(e.getFirstRow()), column = e.getColumn();

                    final String imei = newDevsTable.getModel().getValueAt(row, 0).toString();
                    newDevsTableMouseClicked(null);
                    if (column == 5) {
                        // Unticking column 5 means the device should use a serial-port pair
                        // instead of IP.
                        if (!(Boolean) newDevsTable.getModel().getValueAt(row, column)) {
                            Device dev = model.getDevice(newDevsTable.getModel().getValueAt(row, 0).toString());
                            // A device that is already on a serial port keeps its own address,
                            // shown as "ip (port)".
                            if (dev != null && !dev.isIp()) {
                                newDevsTable.getModel().setValueAt(dev.getIP().concat(" (").concat(String.valueOf(dev.getPort())).concat(")"), row, 6);
                                return;
                            }

                            // Set before the request and cleared on every exit path of the worker
                            // below, so a later event is not ignored forever.
                            NewDevsTableModel.editingTypeConnectionFlag = true;

                            MainWindow.this.setCursor(waitCursor);
                            // The request answers asynchronously; ChangeDialog.comPairs stays null
                            // until the list arrives, and the cell shows empty meanwhile.
                            HostConnection.getFreeComs();
                            newDevsTable.getModel().setValueAt("", row, 6); // Display emptiness while COM ports are loading.

                            // The worker polls every 100 ms until the port list arrives. If the
                            // host connection drops, it gives up and restores the cursor. It holds
                            // the same newDevsTable lock that newDevsTableMouseClicked uses, so
                            // clicks wait until the port is chosen.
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
                                    // Takes the first port pair not shown in column 6 of any row.
                                    // If the rows moved meanwhile, the edited row is found again
                                    // by IMEI. With pairs A and B where row 0 already shows A, B
                                    // goes into the edited row.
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

                                    // When no pair is free, the switch is put back to IP, the
                                    // previous address is restored and an error is shown.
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
                            // Ticking column 5 puts the device back on IP and restores its
                            // address.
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
        // The TC65 panel is built but taken out of the tabs, so the tab count stays at three.
        jTabbedPane1.remove(tc65Panel);

        tc65Filter = new ExtensionFileFilter("tc65", new String[]{"tc65"});
        atm2Filter = new ExtensionFileFilter("atm2", new String[]{"atm2"});
        tu41Filter = new ExtensionFileFilter("tu41", new String[]{"tu41"});
        firmFilter = new ExtensionFileFilter("bin", new String[]{"bin"});


        // When signal-strength indication is enabled, HostConnection.sTask runs 100 ms after start
        // and then every sIndicationTimer minutes, as long as the database is connected; 15
        // minutes gives a period of 900000 ms.
        if (ParseFiles.sIndication) {
            java.util.Timer IndicationTask = new java.util.Timer();
            indicationTimer = IndicationTask;
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (DBHelper.connected)
                        HostConnection.sTask();
                }
            };
            IndicationTask.schedule(task, 100, ParseFiles.sIndicationTimer * 1000L * 60L);
        }


        // Every minute, if the new-devices tab is selected and more than two minutes (120000 ms)
        // of server time have passed since the last click, the selection is cleared and the timer
        // is disarmed by zeroing the time.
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

    /**
     * This method is called from within the constructor to initialize the form.
     * Texts come from the language file: setLanguage(selectedLang, true) at the end.
     */
    private void initComponents() {
        // The language list and renderer must exist before the combo boxes below are configured.
        fillLangs();

        // Every component is created first and configured afterwards, because several builders
        // take many components at once.
        jLayeredPane4 = new JLayeredPane();
        jTabbedPane1 = new JTabbedPane();
        jPanel1 = new JPanel();
        curPanel = new ui.GradientPanel(false, false, false);
        curLabel = new JLabel();
        saveCurStateIc = new JLabel();
        showColumnsBut = new JLabel();
        searchField = new JTextField();
        searchButton = new JLabel();
        searchSetButton = new JLabel();
        languageBox1 = new JComboBox<>();
        jLayeredPane1 = new JLayeredPane();
        jScrollPane1 = new JScrollPane();
        devicesTable = new JTable();
        loginPanel = new JPanel();
        servConnectPanel = new JPanel();
        servConnectLabel = new JLabel();
        nameLabel = new JLabel();
        nameField = new JTextField();
        passLabel = new JLabel();
        passField = new JPasswordField();
        saveCheck = new JCheckBox();
        enterButton = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        noConnLabel = new JLabel();
        sqlConnectPanel = new JPanel();
        servConnectLabel1 = new JLabel();
        sqlNameLabel = new JLabel();
        sqlNameField = new JTextField();
        sqlPassLabel = new JLabel();
        sqlPassField = new JPasswordField();
        sqlSaveCheck = new JCheckBox();
        sqlNoConnLabel = new JLabel();
        buildVersion = new Label();
        validDataLabel = new JLabel();
        reportsPanel = new JPanel();
        reportHeaderPanel = new ui.GradientPanel(true, false, false);
        dbStatsLabel = new JLabel();
        report2HeaderPanel = new ui.GradientPanel(true, false, false);
        devStatsLabel = new JLabel();
        report1Panel = new JPanel();
        reportLabel = new JLabel();
        fromLabel = new JLabel();
        firstDateField = new JXDatePicker();
        tillLabel = new JLabel();
        secondDateField = new JXDatePicker();
        newDevsRadio = new JRadioButton();
        callsRadio = new JRadioButton();
        firmRadio = new JRadioButton();
        smsRadio = new JRadioButton();
        setRadio = new JRadioButton();
        allConnectionsRadio = new JRadioButton();
        allCommandsRadio = new JRadioButton();
        allWarnings = new JRadioButton();
        formReportButton = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        report1Panel1 = new JPanel();
        reportLabel1 = new JLabel();
        selImeiLabel = new JLabel();
        selImei = new JTextField();
        selDescrLabel = new JLabel();
        selDescription = new JTextField();
        SaveDesc = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        fromLabel1 = new JLabel();
        firstDateField1 = new JXDatePicker();
        tillLabel1 = new JLabel();
        secondDateField1 = new JXDatePicker();
        commandsRadio = new JRadioButton();
        commandTypeCombo = new JComboBox<>();
        connectionsRadio = new JRadioButton();
        warnRadio = new JRadioButton();
        formReportButton1 = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        radiofidLabel = new JLabel();
        irzLabel = new JLabel();
        support = new JLabel();
        noIrzConnLabel = new JLabel();

        servSetTab = new JPanel();
        servHeaderPanel = new ui.GradientPanel(false, false, false);
        servHeaderLabel1 = new JLabel();
        servHeaderLabel2 = new JLabel();
        servSetInTab = new JPanel();
        jPanel23 = new JPanel();
        jLabel20 = new JLabel();
        jLabel21 = new JLabel();
        addrLabel = new JLabel();
        serverIPField = new JTextField();
        jLabel6 = new JLabel();
        serverPortField = new JTextField();
        refreshLabel = new JLabel();
        refreshField = new JTextField();
        sekLabel = new JLabel();
        jSeparator2 = new JSeparator();
        mySqlLabel = new JLabel();
        mySqlIpLabel = new JLabel();
        addrLabel1 = new JLabel();
        mySqlIpField = new JTextField();
        mySqlPortLabel = new JLabel();
        mySqlPortField = new JTextField();
        jSeparator4 = new JSeparator();
        paramsPanel = new JPanel();
        actualOn = new JCheckBox();
        actualDay = new JTextField();
        mySqlPortLabel1 = new JLabel();
        autoCSQ = new JCheckBox();
        addrLabel3 = new JLabel();
        jSlider2 = new JSlider();
        autoTime = new JTextField();
        addrLabel2 = new JLabel();
        generateCsqReport = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        generateCsqReportWithinLabel = new JLabel();
        jSlider3 = new JSlider();
        autoTime1 = new JTextField();
        AutoCSQLabel1 = new JLabel();
        AutoCSQLabel12 = new JLabel();
        AutoCSQLabel2 = new JLabel();
        jSeparator13 = new JSeparator();
        loggirovanie = new JCheckBox();
        enableGpioStateListener = new JCheckBox();
        statisticSettingsDialogButton = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        saveSysButton1 = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        settingsSavedLabel = new JLabel();
        delPanel = new JPanel();
        deliveryHeaderLabel = new JLabel();
        deliveryPanel = new JPanel();
        smsSendBox = new JCheckBox();
        delPhoneText = new JLabel();
        delPhoneField = new JTextField();
        telExample = new JLabel();
        delTimeCheck = new JCheckBox();
        since2 = new JLabel();
        clockLabel = new JLabel();
        delSinceHField = new JTextField();
        jLabel9 = new JLabel();
        delSinceMField = new JTextField();
        till2 = new JLabel();
        clockLabel1 = new JLabel();
        delTillHField = new JTextField();
        jLabel11 = new JLabel();
        delTillMField = new JTextField();
        mailSendBox = new JCheckBox();
        mailField = new JTextField();
        delTimeCheck2 = new JCheckBox();
        jLabel7 = new JLabel();
        clockLabel2 = new JLabel();
        delMailSinceHField = new JTextField();
        delMailSinceMField = new JTextField();
        jLabel10 = new JLabel();
        clockLabel3 = new JLabel();
        delMailTillHField = new JTextField();
        delMailTillMField = new JTextField();
        afterText = new JLabel();
        afterField = new JTextField();
        afterMin = new JLabel();
        onlineInfCheck = new JCheckBox();
        saveDelSetBut = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        delSetSavedLabel = new JLabel();
        radiofidLabel1 = new JLabel();
        irzLabel1 = new JLabel();
        support1 = new JLabel();

        newDevsPanel = new JPanel();
        curNewPanel = new ui.GradientPanel(false, false, false);
        searchNewField = new JTextField();
        searchNewButton = new JLabel();
        addAllButton = new JLabel();
        rejAllButton = new JLabel();
        rawSmsBut = new JLabel();
        jScrollPane3 = new JScrollPane();
        newDevsTable = new JTable();
        radiofidLabel2 = new JLabel();
        irzLabel2 = new JLabel();
        support2 = new JLabel();

        tc65Panel = new JPanel();
        radiofidLabel3 = new JLabel();
        irzLabel3 = new JLabel();
        support3 = new JLabel();

        rPopUp = new JPopupMenu();
        editDevice = new JMenuItem();
        callDevice = new JMenuItem();
        deleteDevice = new JMenuItem();
        smsATM = new JMenuItem();
        updateDevice = new JMenuItem();
        remoteSettings = new JMenuItem();
        sendCommand = new JMenuItem();
        loadSettings = new JMenuItem();
        setPass = new JMenuItem();
        operPopup = new JPopupMenu();
        jMenuItem1 = new JMenuItem();

        inputDialog = new InputDialog();
        jPanel13 = new JPanel();
        notSavedPanel = new JPanel();
        unsavedLabel = new JLabel();
        enterRadio = new JRadioButton();
        notEnterRadio = new JRadioButton();
        passPanel = new JPanel();
        inputField = new JPasswordField();
        remBox = new JCheckBox();
        inputOkButton = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        inputCancelButton = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        confirmDialog = new ConfirmDialog();
        jPanel10 = new JPanel();
        confIcon = new JLabel();
        confMessage = new JLabel();
        confOk = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        confCancel = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        errorDialog = new JDialog(this);
        jPanel11 = new JPanel();
        confIcon1 = new JLabel();
        errLabel = new JLabel();
        errMessage = new JLabel();
        errOk = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        messageDialog = new JDialog(this);
        jPanel12 = new JPanel();
        messageText = new JLabel();
        messOk = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        licenseDialog = new JDialog(this, true);
        licensePanel = new JPanel();
        jScrollPane9 = new JScrollPane();
        licensePane = new JTextPane();
        licenseLangBox = new JComboBox<>();
        licenseBox = new JCheckBox();
        licenseOk = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        licenseCancel = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        searchSetDialog = new JDialog(this, true);
        jPanel22 = new JPanel();
        imeiCheck = new JCheckBox();
        descrCheck = new JCheckBox();
        connCheck = new JCheckBox();
        addressCheck = new JCheckBox();
        servAddressCheck = new JCheckBox();
        firmCheck = new JCheckBox();
        simCheck = new JCheckBox();
        phoneCheck = new JCheckBox();
        timeCheck = new JCheckBox();
        otapCheck = new JCheckBox();
        devCheck = new JCheckBox();
        ccidCheck = new JCheckBox();
        saveSearchSet = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        statisticSettingsDialog = new JDialog(this);
        jPanelStatisticSettings = new JPanel();
        enablePeriodSavingGprsData = new JCheckBox();
        savingPeriodLabel = new JLabel();
        savingGprsDataPeriod = new JTextField();
        savingGprsDataPeriodLabel = new JLabel();
        enablePeriodSavingCsqData = new JCheckBox();
        savingPeriodLabel1 = new JLabel();
        savingCsqDataPeriod = new JTextField();
        savingCsqDataPeriodLabel = new JLabel();
        clearGprsCsqDateButton = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        statisticSettingsSaveButton = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        statisticSettingsCancelButton = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        devicesReportDialog = new JDialog(this);
        jPanel14 = new JPanel();
        jScrollPane2 = new JScrollPane();
        devicesReportTable = new JTable();
        excelDevicesReportButton = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        xmlDevicesReportButton = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        gprsReportDialog = new JDialog(this);
        jPanel16 = new JPanel();
        scrollPanes = new JScrollPane();
        gprsTable = new JTable();
        trafficWarning = new JLabel();
        gprsToExcelButton = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        gprsToXmlButton = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        remoteDialog = new JDialog(this);
        jPanel15 = new JPanel();
        jScrollPane6 = new JScrollPane();
        remoteReportTable = new JTable();
        remote2excelButton = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        remote2xmlButton = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        instantDialog = new JDialog(this);
        jPanel17 = new JPanel();
        instantProgress = new JProgressBar();
        stopInstant = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        operCreateDialog = new JDialog(this, true);
        operCreatePanel = new JPanel();
        opNameLabel = new JLabel();
        opNameField = new JTextField();
        balNumberLabel = new JLabel();
        balNumberField = new JTextField();
        opApnLabel = new JLabel();
        opApnField = new JTextField();
        opLoginLabel = new JLabel();
        opLoginField = new JTextField();
        opPassLabel = new JLabel();
        opPassField = new JTextField();
        opCreateButton = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        opCancelButton = new ui.GradientButton("", null, lButStartCol, lButEndCol);
        waitDialog = new JDialog(this);
        jPanel3 = new JPanel();
        smsProgressFrame = new JFrame();
        jPanel20 = new JPanel();
        smsProgrIcon = new JLabel();
        smsProgrLabel = new JLabel();
        fileChooser = new JDialog(this, true);
        jPanel9 = new JPanel();
        firmwareFileChooser = new JFileChooser();
        openConfFCh = new JFileChooser();
        saveReportFileChooser = new JFileChooser();
        saveConfigFileChooser = new JFileChooser();
        commandsReportDialog = new JDialog(this);
        jPanel27 = new JPanel();
        jPanel21 = new JPanel();
        jPanel26 = new JPanel();

        buttonGroup1 = new ButtonGroup();
        conTypeGroup = new ButtonGroup();
        csdGroup = new ButtonGroup();
        delModeGroup = new ButtonGroup();
        identGroup = new ButtonGroup();
        immedGroup = new ButtonGroup();
        modeGroup = new ButtonGroup();
        passButtonGroup = new ButtonGroup();
        passGroup = new ButtonGroup();
        reportGroup = new ButtonGroup();
        servNumGroup = new ButtonGroup();
        singleReportGroup = new ButtonGroup();
        sysConfButtonGroup = new ButtonGroup();
        tc65Group = new ButtonGroup();
        updButtonGroup = new ButtonGroup();
        updButtonGroup1 = new ButtonGroup();

        // Closing the main window ends the program, which runs the shutdown hook added in the
        // constructor.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setIconImages(windowIcons);
        // The host and database worker threads start only after the window opens.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });
        addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent evt) {
                formComponentResized(evt);
            }

            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {
                formComponentShown(evt);
            }

            @Override
            public void componentHidden(java.awt.event.ComponentEvent evt) {
                formComponentHidden(evt);
            }
        });
        getContentPane().setBackground(new Color(247, 247, 248));
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jTabbedPane1.setBackground(new Color(247, 247, 248));
        jTabbedPane1.setFont(new Font("Arial", 1, 13));
        jTabbedPane1.setForeground(new Color(70, 68, 68));
        jTabbedPane1.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {
                jTabbedPane1ComponentShown(evt);
            }
        });

        /***** current state: the devices, the login panel over them, the reports *****/
        jPanel1.setBackground(new Color(247, 247, 248));
        // Absolute positioning; formComponentResized moves these children whenever the window size
        // changes.
        jPanel1.setLayout(null);

        languageBox1.setFont(new Font("Arial", 1, 12));
        languageBox1.setForeground(new Color(88, 99, 105));
        languageBox1.setBorder(new RoundBorder());
        languageBox1.setModel(new DefaultComboBoxModel<>(languages));
        languageBox1.setRenderer(rend);
        languageBox1.addActionListener(this::languageBox1ActionPerformed);
        languageBox1.addPropertyChangeListener(this::languageBox1PropertyChange);
        jPanel1.add(languageBox1);
        // Initial position of the language box; formComponentResized keeps it 50 pixels from the
        // right edge of curPanel.
        languageBox1.setBounds(987, 13, 130, 26);

        curPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(160, 159, 159)));
        curPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        curLabel.setFont(new Font("Arial", 1, 13));
        curLabel.setForeground(new Color(70, 68, 68));
        curPanel.add(curLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(12, 0, 420, 34));

        saveCurStateIc.setIcon(new ImageIcon("pic/excel.png"));
        saveCurStateIc.setPreferredSize(new Dimension(24, 24));
        saveCurStateIc.setCursor(new Cursor(Cursor.HAND_CURSOR));
        saveCurStateIc.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                saveCurStateIcMouseClicked(evt);
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                saveCurStateIcMouseReleased(evt);
            }
        });
        curPanel.add(saveCurStateIc, new org.netbeans.lib.awtextra.AbsoluteConstraints(450, 5, 24, 24));

        showColumnsBut.setIcon(new ImageIcon("pic/columns.png"));
        showColumnsBut.setPreferredSize(new Dimension(24, 24));
        showColumnsBut.setCursor(new Cursor(Cursor.HAND_CURSOR));
        showColumnsBut.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent evt) {
                showColumnsButMouseReleased(evt);
            }
        });
        curPanel.add(showColumnsBut, new org.netbeans.lib.awtextra.AbsoluteConstraints(480, 5, 24, 24));

        createField(searchField);
        searchField.addActionListener(this::searchFieldActionPerformed);
        curPanel.add(searchField, new org.netbeans.lib.awtextra.AbsoluteConstraints(600, 5, 250, 24));

        searchButton.setIcon(new ImageIcon("pic/search.png"));
        searchButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        searchButton.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                searchButtonMouseClicked(evt);
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                searchButtonMouseReleased(evt);
            }
        });
        curPanel.add(searchButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(855, 5, 24, 24));

        searchSetButton.setIcon(new ImageIcon("pic/searchSet.png"));
        searchSetButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        searchSetButton.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                searchSetButtonMouseClicked(evt);
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                searchSetButtonMouseReleased(evt);
            }
        });
        curPanel.add(searchSetButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(882, 5, 24, 24));

        jPanel1.add(curPanel);
        curPanel.setBounds(7, 8, 1160, 36);

        // the devices table; the login panel lies over it while nobody is logged in
        devicesTable.setModel(new DeviceTableModel());
        createTable(devicesTable);
        devicesTable.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                devicesTableMouseClicked(evt);
            }
        });
        devicesTable.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {
                devicesTableComponentShown(evt);
            }
        });
        jScrollPane1.setViewportView(devicesTable);
        jScrollPane1.setPreferredSize(new Dimension(1160, 390));
        jScrollPane1.getVerticalScrollBar().setUI(new ui.MyScrollBarUI());
        // The scroll pane sits on the default layer and the login panel on the palette layer above
        // it, so the login panel covers the table while nobody is logged in.
        jLayeredPane1.add(jScrollPane1, JLayeredPane.DEFAULT_LAYER);
        jScrollPane1.setBounds(0, 0, 1160, 390);

        loginPanel.setBackground(new Color(242, 245, 236));
        loginPanel.setBorder(BorderFactory.createLineBorder(new Color(160, 159, 159)));
        loginPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        loginPanel.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {
                loginPanelComponentShown(evt);
            }
        });

        servConnectPanel.setOpaque(false);
        servConnectPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        createLabel(servConnectLabel, true);
        servConnectLabel.setHorizontalAlignment(SwingConstants.CENTER);
        servConnectLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                servConnectLabelMouseClicked(evt);
            }
        });
        servConnectPanel.add(servConnectLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 12, 420, 20));
        noConnLabel.setFont(new Font("Arial", 1, 12));
        noConnLabel.setForeground(Color.RED);
        noConnLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // Shown by showNoIrzConn when the connection is lost.
        noConnLabel.setVisible(false);
        servConnectPanel.add(noConnLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 36, 420, 18));
        createLabel(nameLabel, true);
        nameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        servConnectPanel.add(nameLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 64, 120, 26));
        createField(nameField);
        nameField.addActionListener(this::nameFieldActionPerformed);
        nameField.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(java.awt.event.FocusEvent evt) {
                nameFieldFocusLost(evt);
            }
        });
        servConnectPanel.add(nameField, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 64, 220, 26));
        createLabel(passLabel, true);
        passLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        servConnectPanel.add(passLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 100, 120, 26));
        createField(passField);
        passField.addActionListener(this::passFieldActionPerformed);
        servConnectPanel.add(passField, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 100, 220, 26));
        createCheck(saveCheck, false);
        servConnectPanel.add(saveCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 136, -1, -1));
        // createButton only styles the button; its action is attached on the next line.
        createButton(enterButton, 140);
        enterButton.addActionListener(this::enterButtonActionPerformed);
        servConnectPanel.add(enterButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 172, 160, 24));
        buildVersion.setFont(new Font("Arial", 0, 11));
        buildVersion.setForeground(new Color(134, 134, 134));
        buildVersion.setText(version + " " + build);
        servConnectPanel.add(buildVersion, new org.netbeans.lib.awtextra.AbsoluteConstraints(290, 222, 125, 18));
        loginPanel.add(servConnectPanel, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 420, 245));

        // the database takes the account of the server login; its own panel stays hidden
        sqlConnectPanel.setOpaque(false);
        // The database login uses the server account, so this panel stays hidden; its fields are
        // built only to keep their handlers and texts.
        sqlConnectPanel.setVisible(false);
        sqlConnectPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        createLabel(servConnectLabel1, true);
        servConnectLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        servConnectLabel1.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                servConnectLabel1MouseClicked(evt);
            }
        });
        sqlConnectPanel.add(servConnectLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 12, 420, 20));
        sqlNoConnLabel.setFont(new Font("Arial", 1, 12));
        sqlNoConnLabel.setForeground(Color.RED);
        sqlConnectPanel.add(sqlNoConnLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 36, 420, 18));
        createLabel(sqlNameLabel, true);
        sqlNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        sqlConnectPanel.add(sqlNameLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 64, 120, 26));
        createField(sqlNameField);
        sqlNameField.addActionListener(this::sqlNameFieldActionPerformed);
        sqlNameField.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(java.awt.event.FocusEvent evt) {
                sqlNameFieldFocusLost(evt);
            }
        });
        sqlConnectPanel.add(sqlNameField, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 64, 220, 26));
        createLabel(sqlPassLabel, true);
        sqlPassLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        sqlConnectPanel.add(sqlPassLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 100, 120, 26));
        createField(sqlPassField);
        sqlPassField.addActionListener(this::sqlPassFieldActionPerformed);
        sqlConnectPanel.add(sqlPassField, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 100, 220, 26));
        createCheck(sqlSaveCheck, false);
        sqlConnectPanel.add(sqlSaveCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 136, -1, -1));
        loginPanel.add(sqlConnectPanel, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 420, 245));

        jLayeredPane1.add(loginPanel, JLayeredPane.PALETTE_LAYER);
        loginPanel.setBounds(370, 40, 420, 245);
        jPanel1.add(jLayeredPane1);
        jLayeredPane1.setBounds(7, 44, 1160, 390);

        validDataLabel.setFont(new Font("Arial", 1, 12));
        validDataLabel.setForeground(Color.RED);
        validDataLabel.setVisible(false);
        jPanel1.add(validDataLabel);
        validDataLabel.setBounds(7, 437, 600, 18);

        // the reports: of all devices on the left, of the selected device on the right
        reportsPanel.setOpaque(false);
        reportsPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        reportHeaderPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        createLabel(dbStatsLabel, true);
        dbStatsLabel.setHorizontalAlignment(SwingConstants.CENTER);
        dbStatsLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        dbStatsLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                dbStatsLabelMouseClicked(evt);
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                dbStatsLabelMouseReleased(evt);
            }
        });
        reportHeaderPanel.add(dbStatsLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 520, 25));
        reportsPanel.add(reportHeaderPanel, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 520, 25));

        report2HeaderPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        createLabel(devStatsLabel, true);
        devStatsLabel.setHorizontalAlignment(SwingConstants.CENTER);
        devStatsLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        devStatsLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                devStatsLabelMouseClicked(evt);
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                devStatsLabelMouseReleased(evt);
            }
        });
        report2HeaderPanel.add(devStatsLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 520, 25));
        reportsPanel.add(report2HeaderPanel, new org.netbeans.lib.awtextra.AbsoluteConstraints(540, 0, 520, 25));

        report1Panel.setBackground(new Color(241, 241, 241));
        report1Panel.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, new Color(160, 159, 159)));
        report1Panel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        createLabel(reportLabel, true);
        report1Panel.add(reportLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 6, 500, 20));
        createLabel(fromLabel, true);
        report1Panel.add(fromLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 32, 40, 24));
        createDatePicker(firstDateField, secondDateField);
        firstDateField.addActionListener(this::firstDateFieldActionPerformed);
        report1Panel.add(firstDateField, new org.netbeans.lib.awtextra.AbsoluteConstraints(55, 32, 130, 24));
        createLabel(tillLabel, true);
        report1Panel.add(tillLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 32, 40, 24));
        createDatePicker(secondDateField, null);
        secondDateField.addActionListener(this::secondDateFieldActionPerformed);
        report1Panel.add(secondDateField, new org.netbeans.lib.awtextra.AbsoluteConstraints(245, 32, 130, 24));
        // Lays the eight report radios in two columns of four: i < 4 goes to x 10, the rest to x
        // 200, and y is 66 + (i % 4) * 26. Radio 5 (all connections) lands at (200, 92).
        JRadioButton[] reportRadios = {newDevsRadio, callsRadio, firmRadio, smsRadio, setRadio, allConnectionsRadio, allCommandsRadio, allWarnings};
        for (int i = 0; i < reportRadios.length; i++) {
            createCheck(reportRadios[i], true);
            reportGroup.add(reportRadios[i]);
            report1Panel.add(reportRadios[i], new org.netbeans.lib.awtextra.AbsoluteConstraints(i < 4 ? 10 : 200, 66 + (i % 4) * 26, -1, -1));
        }
        // The devices report is preselected so that formReportButtonActionPerformed always finds a
        // selected branch.
        newDevsRadio.setSelected(true);
        allConnectionsRadio.addActionListener(this::allConnectionsRadioActionPerformed);
        allCommandsRadio.addActionListener(this::allCommandsRadioActionPerformed);
        // The warning reports start hidden; showLogin hides them again on logout.
        allWarnings.setVisible(false);
        createButton(formReportButton, 130);
        formReportButton.addActionListener(this::formReportButtonActionPerformed);
        report1Panel.add(formReportButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(380, 150, 130, 24));
        reportsPanel.add(report1Panel, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 25, 520, 185));

        report1Panel1.setBackground(new Color(241, 241, 241));
        report1Panel1.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, new Color(160, 159, 159)));
        report1Panel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        createLabel(reportLabel1, true);
        report1Panel1.add(reportLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 6, 500, 20));
        createLabel(selImeiLabel, true);
        report1Panel1.add(selImeiLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 30, 50, 24));
        createField(selImei);
        // The IMEI of the selected device is display-only, and its description stays disabled
        // until exactly one device is chosen.
        selImei.setEditable(false);
        report1Panel1.add(selImei, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 30, 140, 24));
        createLabel(selDescrLabel, true);
        selDescrLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        report1Panel1.add(selDescrLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(205, 30, 80, 24));
        createField(selDescription);
        selDescription.setEnabled(false);
        selDescription.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                selDescriptionKeyPressed(evt);
            }
        });
        report1Panel1.add(selDescription, new org.netbeans.lib.awtextra.AbsoluteConstraints(290, 30, 130, 24));
        createButton(SaveDesc, 85);
        SaveDesc.setEnabled(false);
        SaveDesc.addActionListener(this::SaveDescActionPerformed);
        report1Panel1.add(SaveDesc, new org.netbeans.lib.awtextra.AbsoluteConstraints(425, 30, 85, 24));
        createLabel(fromLabel1, true);
        report1Panel1.add(fromLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 62, 40, 24));
        createDatePicker(firstDateField1, secondDateField1);
        firstDateField1.addActionListener(this::firstDateField1ActionPerformed);
        report1Panel1.add(firstDateField1, new org.netbeans.lib.awtextra.AbsoluteConstraints(55, 62, 130, 24));
        createLabel(tillLabel1, true);
        report1Panel1.add(tillLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 62, 40, 24));
        createDatePicker(secondDateField1, null);
        secondDateField1.addActionListener(this::secondDateField1ActionPerformed);
        report1Panel1.add(secondDateField1, new org.netbeans.lib.awtextra.AbsoluteConstraints(245, 62, 130, 24));
        createCheck(commandsRadio, true);
        commandsRadio.setSelected(true);
        commandsRadio.addActionListener(this::commandsRadioActionPerformed);
        report1Panel1.add(commandsRadio, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 96, -1, -1));
        commandTypeCombo.setFont(new Font("Arial", 1, 12));
        commandTypeCombo.setForeground(new Color(88, 99, 105));
        commandTypeCombo.setBorder(new RoundBorder());
        report1Panel1.add(commandTypeCombo, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 94, 175, 24));
        createCheck(connectionsRadio, true);
        connectionsRadio.addActionListener(this::connectionsRadioActionPerformed);
        report1Panel1.add(connectionsRadio, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 122, -1, -1));
        createCheck(warnRadio, true);
        warnRadio.setVisible(false);
        report1Panel1.add(warnRadio, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 148, -1, -1));
        singleReportGroup.add(commandsRadio);
        singleReportGroup.add(connectionsRadio);
        singleReportGroup.add(warnRadio);
        createButton(formReportButton1, 130);
        // The per-device report stays disabled until a single device is clicked and both dates are
        // set.
        formReportButton1.setEnabled(false);
        formReportButton1.addActionListener(this::formReportButton1ActionPerformed);
        report1Panel1.add(formReportButton1, new org.netbeans.lib.awtextra.AbsoluteConstraints(380, 150, 130, 24));
        reportsPanel.add(report1Panel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(540, 25, 520, 185));
        jPanel1.add(reportsPanel);
        reportsPanel.setBounds(57, 458, 1060, 210);

        // Each tab gets its own copy of the logo, guide and support links, placed again by
        // formComponentResized.
        createLinks(jPanel1, radiofidLabel, irzLabel, support);
        addLinkListener(radiofidLabel, this::radiofidLabelMouseClicked, this::radiofidLabelMouseEntered, this::radiofidLabelMouseExited);
        addLinkListener(irzLabel, this::irzLabelMouseClicked, this::irzLabelMouseEntered, this::irzLabelMouseExited);
        addLinkListener(support, this::supportMouseClicked, this::supportMouseEntered, this::supportMouseExited);
        noIrzConnLabel.setFont(new Font("Arial", 1, 13));
        noIrzConnLabel.setForeground(Color.RED);
        noIrzConnLabel.setHorizontalAlignment(SwingConstants.CENTER);
        noIrzConnLabel.setVisible(false);
        jPanel1.add(noIrzConnLabel);
        noIrzConnLabel.setBounds(437, 631, 300, 20);

        // Tab 0 holds the current devices and the reports.
        jTabbedPane1.addTab("", jPanel1);

        /***** settings: the server and the client on the left, the delivery of warnings on the right *****/
        servSetTab.setBackground(new Color(247, 247, 248));
        // Settings tab; showing it reloads the saved settings through servSetTabComponentShown.
        servSetTab.setLayout(null);
        servSetTab.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {
                servSetTabComponentShown(evt);
            }
        });
        servSetTab.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusGained(java.awt.event.FocusEvent evt) {
                servSetTabFocusGained(evt);
            }
        });

        servHeaderPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(160, 159, 159)));
        servHeaderPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        servHeaderLabel1.setFont(new Font("Arial", 1, 13));
        servHeaderLabel1.setForeground(new Color(70, 68, 68));
        servHeaderLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        servHeaderPanel.add(servHeaderLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(1, 1, 520, 24));
        servHeaderLabel2.setFont(new Font("Arial", 1, 13));
        servHeaderLabel2.setForeground(new Color(70, 68, 68));
        servHeaderLabel2.setHorizontalAlignment(SwingConstants.CENTER);
        servHeaderPanel.add(servHeaderLabel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(520, 0, 520, 24));
        servSetTab.add(servHeaderPanel);
        servHeaderPanel.setBounds(69, 10, 1043, 26);

        servSetInTab.setBackground(new Color(241, 241, 241));
        servSetInTab.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, new Color(129, 128, 128)));
        servSetInTab.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jPanel23.setOpaque(false);
        jPanel23.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        createLabel(jLabel20, false);
        jPanel23.add(jLabel20, new org.netbeans.lib.awtextra.AbsoluteConstraints(172, 10, 150, 18));
        createLabel(jLabel21, false);
        jPanel23.add(jLabel21, new org.netbeans.lib.awtextra.AbsoluteConstraints(332, 10, 80, 18));
        createLabel(addrLabel, true);
        addrLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        jPanel23.add(addrLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 30, 150, 26));
        createField(serverIPField);
        serverIPField.addActionListener(this::serverIPFieldActionPerformed);
        jPanel23.add(serverIPField, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 30, 150, 26));
        createLabel(jLabel6, true);
        jLabel6.setText(":");
        jPanel23.add(jLabel6, new org.netbeans.lib.awtextra.AbsoluteConstraints(323, 30, 6, 26));
        createField(serverPortField);
        serverPortField.addActionListener(this::serverPortFieldActionPerformed);
        jPanel23.add(serverPortField, new org.netbeans.lib.awtextra.AbsoluteConstraints(330, 30, 70, 26));
        createLabel(refreshLabel, true);
        refreshLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        jPanel23.add(refreshLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 66, 150, 26));
        createField(refreshField);
        jPanel23.add(refreshField, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 66, 60, 26));
        sekLabel.setIcon(new ImageIcon("pic/clock2.png"));
        jPanel23.add(sekLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(236, 66, 26, 26));
        jPanel23.add(jSeparator2, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 104, 500, 2));
        createLabel(mySqlLabel, true);
        jPanel23.add(mySqlLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(36, 112, 470, 22));
        mySqlIpLabel.setIcon(new ImageIcon("pic/data.png"));
        jPanel23.add(mySqlIpLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 112, 22, 22));
        createLabel(addrLabel1, true);
        addrLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
        jPanel23.add(addrLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 140, 150, 26));
        createField(mySqlIpField);
        jPanel23.add(mySqlIpField, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 140, 150, 26));
        createLabel(mySqlPortLabel, true);
        mySqlPortLabel.setText(":");
        jPanel23.add(mySqlPortLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(323, 140, 6, 26));
        createField(mySqlPortField);
        mySqlPortField.addActionListener(this::mySqlPortFieldActionPerformed);
        jPanel23.add(mySqlPortField, new org.netbeans.lib.awtextra.AbsoluteConstraints(330, 140, 70, 26));
        jPanel23.add(jSeparator4, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 178, 500, 2));

        paramsPanel.setOpaque(false);
        paramsPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        createLabel(addrLabel3, true);
        paramsPanel.add(addrLabel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 0, 500, 22));
        createCheck(actualOn, false);
        actualOn.addActionListener(this::ActualOnActionPerformed);
        paramsPanel.add(actualOn, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 24, 310, -1));
        createField(actualDay);
        actualDay.addActionListener(this::ActualDayActionPerformed);
        paramsPanel.add(actualDay, new org.netbeans.lib.awtextra.AbsoluteConstraints(330, 22, 50, 26));
        createLabel(mySqlPortLabel1, false);
        paramsPanel.add(mySqlPortLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(386, 22, 125, 26));
        createLabel(addrLabel2, true);
        paramsPanel.add(addrLabel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 54, 500, 22));
        createCheck(autoCSQ, false);
        autoCSQ.addActionListener(this::AutoCSQActionPerformed);
        paramsPanel.add(autoCSQ, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 78, 500, -1));
        createLabel(AutoCSQLabel12, false);
        AutoCSQLabel12.setHorizontalAlignment(SwingConstants.RIGHT);
        paramsPanel.add(AutoCSQLabel12, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 104, 150, 26));
        // Indication period in minutes from 1 to 60, starting at 15; autoTime only mirrors the
        // slider and is not editable.
        createSlider(jSlider2, 1, 60, 15);
        jSlider2.addChangeListener(this::jSlider2StateChanged);
        paramsPanel.add(jSlider2, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 104, 150, 26));
        createField(autoTime);
        autoTime.setEditable(false);
        autoTime.setText("15");
        autoTime.addActionListener(this::AutoTimeActionPerformed);
        paramsPanel.add(autoTime, new org.netbeans.lib.awtextra.AbsoluteConstraints(330, 104, 50, 26));
        createLabel(AutoCSQLabel2, false);
        paramsPanel.add(AutoCSQLabel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(386, 104, 125, 26));
        createButton(generateCsqReport, 250);
        generateCsqReport.addActionListener(this::generateCsqReportActionPerformed);
        paramsPanel.add(generateCsqReport, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 142, 250, 24));
        createLabel(generateCsqReportWithinLabel, false);
        generateCsqReportWithinLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        paramsPanel.add(generateCsqReportWithinLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 174, 150, 26));
        // Range of the signal-strength report in hours from 1 to 24; autoTime1 and AutoCSQLabel1
        // follow it.
        createSlider(jSlider3, 1, 24, 1);
        jSlider3.addChangeListener(this::jSlider3StateChanged);
        paramsPanel.add(jSlider3, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 174, 150, 26));
        createField(autoTime1);
        autoTime1.setEditable(false);
        autoTime1.setText("1");
        autoTime1.addActionListener(this::AutoTime1ActionPerformed);
        paramsPanel.add(autoTime1, new org.netbeans.lib.awtextra.AbsoluteConstraints(330, 174, 50, 26));
        createLabel(AutoCSQLabel1, false);
        paramsPanel.add(AutoCSQLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(386, 174, 125, 26));
        paramsPanel.add(jSeparator13, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 212, 500, 2));
        createCheck(loggirovanie, false);
        paramsPanel.add(loggirovanie, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 220, 500, -1));
        createCheck(enableGpioStateListener, false);
        enableGpioStateListener.addActionListener(this::enableGpioStateListenerActionPerformed);
        paramsPanel.add(enableGpioStateListener, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 248, 500, -1));
        jPanel23.add(paramsPanel, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 184, 520, 280));

        createButton(statisticSettingsDialogButton, 250);
        statisticSettingsDialogButton.addActionListener(this::statisticSettingsDialogButtonActionPerformed);
        jPanel23.add(statisticSettingsDialogButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 472, 250, 24));
        settingsSavedLabel.setFont(new Font("Arial", 1, 12));
        settingsSavedLabel.setForeground(new Color(0, 128, 0));
        settingsSavedLabel.setHorizontalAlignment(SwingConstants.CENTER);
        settingsSavedLabel.setVisible(false);
        // Shown for three seconds after a save by a helper thread in
        // saveSysButton1ActionPerformed.
        jPanel23.add(settingsSavedLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 500, 140, 18));
        createButton(saveSysButton1, 140);
        saveSysButton1.addActionListener(this::saveSysButton1ActionPerformed);
        jPanel23.add(saveSysButton1, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 522, 140, 24));
        servSetInTab.add(jPanel23, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 520, 560));

        delPanel.setOpaque(false);
        delPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, new Color(160, 159, 159)));
        delPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        delPanel.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {
                delPanelComponentShown(evt);
            }
        });
        createLabel(deliveryHeaderLabel, true);
        delPanel.add(deliveryHeaderLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 500, 20));

        deliveryPanel.setOpaque(false);
        deliveryPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        createCheck(smsSendBox, false);
        smsSendBox.addActionListener(this::deliveryOnActionPerformed);
        deliveryPanel.add(smsSendBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 5, -1, 26));
        createLabel(delPhoneText, true);
        delPhoneText.setHorizontalAlignment(SwingConstants.RIGHT);
        deliveryPanel.add(delPhoneText, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 5, 140, 26));
        createField(delPhoneField);
        // Delivery fields start disabled; deliveryOnActionPerformed and mailBoxActionPerfomed
        // enable them when their channel is ticked.
        delPhoneField.setEnabled(false);
        deliveryPanel.add(delPhoneField, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 5, 310, 26));
        telExample.setFont(new Font("Arial", 0, 11));
        telExample.setForeground(new Color(134, 134, 134));
        telExample.setText("+79001234567, +79007654321");
        deliveryPanel.add(telExample, new org.netbeans.lib.awtextra.AbsoluteConstraints(195, 32, 305, 16));
        // Row of the SMS time window: a check box at y 55, then since hh:mm and till hh:mm at y
        // 85.
        createDeliveryTime(deliveryPanel, 55, delTimeCheck, since2, clockLabel, delSinceHField, jLabel9, delSinceMField,
                till2, clockLabel1, delTillHField, jLabel11, delTillMField);
        delTimeCheck.addActionListener(this::delTimeCheckActionPerformed);
        createCheck(mailSendBox, false);
        mailSendBox.setText("E-mail");
        mailSendBox.addActionListener(this::mailBoxActionPerfomed);
        deliveryPanel.add(mailSendBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 130, 170, 26));
        createField(mailField);
        mailField.setEnabled(false);
        deliveryPanel.add(mailField, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 130, 310, 26));
        // The mail time window uses fresh labels for its colons, since nothing else needs to reach
        // them.
        createDeliveryTime(deliveryPanel, 170, delTimeCheck2, jLabel7, clockLabel2, delMailSinceHField, new JLabel(), delMailSinceMField,
                jLabel10, clockLabel3, delMailTillHField, new JLabel(), delMailTillMField);
        delTimeCheck2.addActionListener(this::delTimeCheck2ActionPerformed);
        createLabel(afterText, true);
        afterText.setHorizontalAlignment(SwingConstants.RIGHT);
        deliveryPanel.add(afterText, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 250, 170, 26));
        createField(afterField);
        afterField.setEnabled(false);
        afterField.addActionListener(this::afterFieldActionPerformed);
        deliveryPanel.add(afterField, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 250, 60, 26));
        createLabel(afterMin, false);
        deliveryPanel.add(afterMin, new org.netbeans.lib.awtextra.AbsoluteConstraints(256, 250, 120, 26));
        createCheck(onlineInfCheck, false);
        onlineInfCheck.setEnabled(false);
        deliveryPanel.add(onlineInfCheck, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 286, 460, -1));
        delPanel.add(deliveryPanel, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 36, 521, 420));

        delSetSavedLabel.setFont(new Font("Arial", 1, 12));
        delSetSavedLabel.setForeground(new Color(0, 128, 0));
        delSetSavedLabel.setHorizontalAlignment(SwingConstants.CENTER);
        delSetSavedLabel.setVisible(false);
        delPanel.add(delSetSavedLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 500, 140, 18));
        createButton(saveDelSetBut, 140);
        saveDelSetBut.addActionListener(this::saveDelSetButActionPerformed);
        delPanel.add(saveDelSetBut, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 522, 140, 24));
        servSetInTab.add(delPanel, new org.netbeans.lib.awtextra.AbsoluteConstraints(521, 0, 521, 560));
        servSetTab.add(servSetInTab);
        servSetInTab.setBounds(69, 36, 1043, 560);

        createLinks(servSetTab, radiofidLabel1, irzLabel1, support1);
        addLinkListener(radiofidLabel1, this::radiofidLabel1MouseClicked, this::radiofidLabel1MouseEntered, this::radiofidLabel1MouseExited);
        addLinkListener(irzLabel1, this::irzLabel1MouseClicked, this::irzLabel1MouseEntered, this::irzLabel1MouseExited);
        addLinkListener(support1, this::support1MouseClicked, this::support1MouseEntered, this::support1MouseExited);
        // Tab 1 holds the settings.
        jTabbedPane1.addTab("", servSetTab);

        /***** new devices waiting for approval *****/
        newDevsPanel.setBackground(new Color(247, 247, 248));
        newDevsPanel.setLayout(null);
        newDevsPanel.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {
                newDevsPanelComponentShown(evt);
            }

            @Override
            public void componentHidden(java.awt.event.ComponentEvent evt) {
                newDevsPanelComponentHidden(evt);
            }
        });
        newDevsPanel.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusGained(java.awt.event.FocusEvent evt) {
                newDevsPanelFocusGained(evt);
            }
        });

        curNewPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(160, 159, 159)));
        curNewPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        createField(searchNewField);
        searchNewField.addActionListener(this::searchNewFieldActionPerformed);
        curNewPanel.add(searchNewField, new org.netbeans.lib.awtextra.AbsoluteConstraints(12, 5, 250, 24));
        searchNewButton.setIcon(new ImageIcon("pic/search.png"));
        searchNewButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        searchNewButton.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent evt) {
                searchNewButtonMouseReleased(evt);
            }
        });
        curNewPanel.add(searchNewButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(267, 5, 24, 24));
        // The three text buttons sit 215 pixels apart starting at x 500 and share the hover
        // colours handled by rawButMouseEntered, rawButMouseExited and rawButMousePressed.
        JLabel[] newDevsButtons = {addAllButton, rejAllButton, rawSmsBut};
        for (int i = 0; i < newDevsButtons.length; i++) {
            JLabel button = newDevsButtons[i];
            button.setFont(new Font("Arial", 1, 13));
            button.setForeground(new Color(157, 157, 157));
            button.setHorizontalAlignment(SwingConstants.CENTER);
            button.setCursor(new Cursor(Cursor.HAND_CURSOR));
            button.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent evt) {
                    rawButMouseEntered(button);
                }

                @Override
                public void mouseExited(MouseEvent evt) {
                    rawButMouseExited(button);
                }

                @Override
                public void mousePressed(MouseEvent evt) {
                    rawButMousePressed(button);
                }
            });
            curNewPanel.add(button, new org.netbeans.lib.awtextra.AbsoluteConstraints(500 + i * 215, 7, 210, 20));
        }
        // The actions are separate listeners that run on release, after the pressed colour has
        // been shown.
        addAllButton.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent evt) {
                addButMouseReleased(evt);
            }
        });
        rejAllButton.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent evt) {
                rejButMouseReleased(evt);
            }
        });
        rawSmsBut.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent evt) {
                rawSmsButMouseReleased(evt);
            }
        });
        newDevsPanel.add(curNewPanel);
        curNewPanel.setBounds(7, 8, 1160, 36);

        newDevsTable.setModel(new NewDevsTableModel(new ArrayList<>()));
        createTable(newDevsTable);
        // Single selection is required: newDevsTableMouseClicked acts only when exactly one row is
        // selected.
        newDevsTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        newDevsTable.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                newDevsTableMouseClicked(evt);
            }

            @Override
            public void mouseEntered(MouseEvent evt) {
                newDevsTableMouseEntered(evt);
            }
        });
        newDevsTable.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {
                newDevsTableComponentShown(evt);
            }
        });
        jScrollPane3.setViewportView(newDevsTable);
        jScrollPane3.setPreferredSize(new Dimension(1160, 420));
        jScrollPane3.getVerticalScrollBar().setUI(new ui.MyScrollBarUI());
        newDevsPanel.add(jScrollPane3);
        jScrollPane3.setBounds(7, 50, 1160, 420);

        createLinks(newDevsPanel, radiofidLabel2, irzLabel2, support2);
        addLinkListener(radiofidLabel2, this::radiofidLabel2MouseClicked, this::radiofidLabel2MouseEntered, this::radiofidLabel2MouseExited);
        addLinkListener(irzLabel2, this::irzLabel2MouseClicked, this::irzLabel2MouseEntered, this::irzLabel2MouseExited);
        addLinkListener(support2, this::support2MouseClicked, this::support2MouseEntered, this::support2MouseExited);
        // Tab 2 holds the new devices; it is disabled below until the client is connected.
        jTabbedPane1.addTab("", newDevsPanel);

        /***** TC65 (taken out of the tabs by the constructor) *****/
        tc65Panel.setBackground(new Color(247, 247, 248));
        tc65Panel.setLayout(null);
        tc65Panel.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {
                tc65PanelComponentShown(evt);
            }
        });
        createLinks(tc65Panel, radiofidLabel3, irzLabel3, support3);
        addLinkListener(radiofidLabel3, this::radiofidLabel3MouseClicked, this::radiofidLabel3MouseEntered, this::radiofidLabel3MouseExited);
        addLinkListener(irzLabel3, this::irzLabel3MouseClicked, this::irzLabel3MouseEntered, this::irzLabel3MouseExited);
        addLinkListener(support3, this::support3MouseClicked, this::support3MouseEntered, this::support3MouseExited);
        // Added as tab 3 only to be removed again by the constructor.
        jTabbedPane1.addTab("TC65", tc65Panel);
        jTabbedPane1.setEnabledAt(2, false);

        jLayeredPane4.add(jTabbedPane1, JLayeredPane.DEFAULT_LAYER);
        jTabbedPane1.setBounds(0, 0, 1174, 683);
        jLayeredPane4.setPreferredSize(new Dimension(1174, 683));
        getContentPane().add(jLayeredPane4, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, -1, -1));

        /***** the pop-up menu of the devices table *****/
        rPopUp.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {
                rPopUpComponentShown(evt);
            }
        });
        // The order here is the order of the devices-table pop-up menu.
        JMenuItem[] deviceItems = {editDevice, callDevice, deleteDevice, smsATM, updateDevice, remoteSettings, sendCommand, loadSettings, setPass};
        for (JMenuItem item : deviceItems) {
            item.setFont(new Font("Arial", 1, 12));
            item.setForeground(new Color(70, 68, 68));
            rPopUp.add(item);
        }
        editDevice.addActionListener(this::editDeviceActionPerformed);
        editDevice.addItemListener(this::editDeviceItemStateChanged);
        callDevice.addActionListener(this::callDeviceActionPerformed);
        callDevice.addItemListener(this::callDeviceItemStateChanged);
        deleteDevice.addActionListener(this::deleteDeviceActionPerformed);
        deleteDevice.addItemListener(this::deleteDeviceItemStateChanged);
        smsATM.addActionListener(this::smsATMActionPerformed);
        smsATM.addItemListener(this::smsATMItemStateChanged);
        updateDevice.addActionListener(this::updateDeviceActionPerformed);
        updateDevice.addItemListener(this::updateDeviceItemStateChanged);
        remoteSettings.addActionListener(this::remoteSettingsActionPerformed);
        remoteSettings.addItemListener(this::remoteSettingsItemStateChanged);
        sendCommand.addActionListener(this::sendCommandActionPerformed);
        loadSettings.addActionListener(this::loadSettingsActionPerformed);
        setPass.addActionListener(this::setPassActionPerformed);
        operPopup.add(jMenuItem1);

        /***** input of a password *****/
        inputDialog.setModal(true);
        inputDialog.setIconImages(windowIcons);
        inputDialog.setResizable(false);
        inputDialog.setPreferredSize(new Dimension(500, 170));
        inputDialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        inputDialog.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent evt) {
                inputDialogWindowClosed(evt);
            }
        });
        jPanel13.setBackground(new Color(242, 245, 236));
        jPanel13.setLayout(new java.awt.BorderLayout());
        jPanel13.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {
                jPanel13ComponentShown(evt);
            }

            @Override
            public void componentHidden(java.awt.event.ComponentEvent evt) {
                jPanel13ComponentHidden(evt);
            }
        });
        notSavedPanel.setOpaque(false);
        notSavedPanel.setPreferredSize(new Dimension(500, 95));
        notSavedPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        createLabel(unsavedLabel, true);
        notSavedPanel.add(unsavedLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 10, 460, 22));
        createCheck(enterRadio, true);
        enterRadio.addActionListener(this::enterRadioActionPerformed);
        notSavedPanel.add(enterRadio, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 38, -1, -1));
        createCheck(notEnterRadio, true);
        notEnterRadio.addActionListener(this::notEnterRadioActionPerformed);
        notSavedPanel.add(notEnterRadio, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 64, -1, -1));
        // Enter-or-skip choice shown when only some selected devices lack a saved service
        // password.
        passGroup.add(enterRadio);
        passGroup.add(notEnterRadio);
        enterRadio.setSelected(true);
        jPanel13.add(notSavedPanel, java.awt.BorderLayout.NORTH);
        passPanel.setOpaque(false);
        passPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        createField(inputField);
        inputField.addActionListener(this::inputFieldActionPerformed);
        inputField.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent evt) {
                inputFieldKeyTyped(evt);
            }

            @Override
            public void keyReleased(KeyEvent evt) {
                inputFieldKeyReleased(evt);
            }
        });
        passPanel.add(inputField, new org.netbeans.lib.awtextra.AbsoluteConstraints(100, 14, 300, 26));
        createCheck(remBox, false);
        passPanel.add(remBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(100, 46, -1, -1));
        createButton(inputOkButton, 100);
        inputOkButton.addActionListener(this::inputOkButtonActionPerformed);
        passPanel.add(inputOkButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(130, 82, 100, 21));
        createButton(inputCancelButton, 100);
        inputCancelButton.addActionListener(this::inputCancelButtonActionPerformed);
        passPanel.add(inputCancelButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(270, 82, 100, 21));
        jPanel13.add(passPanel, java.awt.BorderLayout.CENTER);
        inputDialog.getContentPane().add(jPanel13);
        inputDialog.pack();

        /***** confirmation, error and message *****/
        confirmDialog.setModal(true);
        createMessageDialog(confirmDialog, jPanel10);
        confIcon.setIcon(new ImageIcon("pic/conf.png"));
        jPanel10.add(confIcon, new org.netbeans.lib.awtextra.AbsoluteConstraints(26, 34, 49, 88));
        createMessageLabel(confMessage);
        jPanel10.add(confMessage, new org.netbeans.lib.awtextra.AbsoluteConstraints(112, 11, 345, 100));
        createButton(confOk, 100);
        confOk.addActionListener(this::confOkActionPerformed);
        jPanel10.add(confOk, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 130, 100, 21));
        createButton(confCancel, 100);
        confCancel.addActionListener(this::confCancelActionPerformed);
        jPanel10.add(confCancel, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 130, 100, 21));

        // errorDialog and messageDialog close with Escape; confirmDialog does not register Escape
        // here.
        errorDialog.setModal(true);
        createMessageDialog(errorDialog, jPanel11);
        addEscapeListener(errorDialog);
        confIcon1.setIcon(new ImageIcon("pic/conf.png"));
        jPanel11.add(confIcon1, new org.netbeans.lib.awtextra.AbsoluteConstraints(26, 34, 49, 88));
        errLabel.setFont(new Font("Arial", 1, 13));
        errLabel.setForeground(Color.RED);
        jPanel11.add(errLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(112, 11, 345, 20));
        createMessageLabel(errMessage);
        jPanel11.add(errMessage, new org.netbeans.lib.awtextra.AbsoluteConstraints(112, 31, 345, 90));
        createButton(errOk, 100);
        errOk.addActionListener(this::errOkActionPerformed);
        jPanel11.add(errOk, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 130, 100, 21));

        messageDialog.setModal(true);
        createMessageDialog(messageDialog, jPanel12);
        addEscapeListener(messageDialog);
        createMessageLabel(messageText);
        jPanel12.add(messageText, new org.netbeans.lib.awtextra.AbsoluteConstraints(26, 11, 430, 100));
        createButton(messOk, 100);
        messOk.addActionListener(this::messOkActionPerformed);
        jPanel12.add(messOk, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 130, 100, 21));

        /***** the licence: accepted or the program ends *****/
        licenseDialog.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        licenseDialog.setTitle(language[10] + " " + version);
        licenseDialog.setIconImages(windowIcons);
        licenseDialog.setModal(true);
        // Excluded from application modality so that it still works while other modal dialogs are
        // open.
        licenseDialog.setModalExclusionType(java.awt.Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        licenseDialog.setPreferredSize(new Dimension(600, 695));
        licensePanel.setBackground(new Color(242, 245, 236));
        licensePanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        licenseLangBox.setFont(new Font("Arial", 1, 12));
        licenseLangBox.setForeground(new Color(88, 99, 105));
        licenseLangBox.setBorder(new RoundBorder());
        licenseLangBox.setModel(new DefaultComboBoxModel<>(languages));
        licenseLangBox.setRenderer(rend);
        licenseLangBox.addActionListener(this::licenseLangBoxActionPerformed);
        licenseLangBox.addPropertyChangeListener(this::licenseLangBoxPropertyChange);
        licensePanel.add(licenseLangBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(430, 10, 150, 26));
        licensePane.setEditable(false);
        licensePane.setContentType("text/html");
        licensePane.setFont(new Font("Arial", 0, 12));
        licensePane.setForeground(new Color(70, 68, 68));
        jScrollPane9.setBorder(BorderFactory.createLineBorder(new Color(88, 99, 105)));
        jScrollPane9.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane9.setViewportView(licensePane);
        jScrollPane9.getVerticalScrollBar().setUI(new ui.MyScrollBarUI());
        licensePanel.add(jScrollPane9, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 45, 570, 515));
        createCheck(licenseBox, false);
        licenseBox.addActionListener(this::licenseBoxActionPerformed);
        licensePanel.add(licenseBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 570, -1, -1));
        createButton(licenseOk, 120);
        // OK becomes usable only once the acceptance box is ticked.
        licenseOk.setEnabled(false);
        licenseOk.addActionListener(this::licenseOkActionPerformed);
        licensePanel.add(licenseOk, new org.netbeans.lib.awtextra.AbsoluteConstraints(130, 615, 120, 21));
        createButton(licenseCancel, 120);
        licenseCancel.addActionListener(this::licenseCancelActionPerformed);
        licensePanel.add(licenseCancel, new org.netbeans.lib.awtextra.AbsoluteConstraints(330, 615, 120, 21));
        licenseDialog.getContentPane().add(licensePanel);
        licenseDialog.pack();

        /***** what the search looks at *****/
        searchSetDialog.setIconImages(windowIcons);
        searchSetDialog.setResizable(false);
        searchSetDialog.setPreferredSize(new Dimension(460, 290));
        addEscapeListener(searchSetDialog);
        searchSetDialog.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {
                searchSetDialogComponentShown(evt);
            }
        });
        jPanel22.setBackground(new Color(242, 245, 236));
        jPanel22.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        // Twelve search options in two columns of six; their order matches the boolean array of
        // ParseFiles.getSearch and rememberSearchSettings.
        JCheckBox[] searchChecks = {imeiCheck, descrCheck, connCheck, addressCheck, servAddressCheck, firmCheck, simCheck,
                phoneCheck, timeCheck, otapCheck, devCheck, ccidCheck};
        for (int i = 0; i < searchChecks.length; i++) {
            createCheck(searchChecks[i], false);
            jPanel22.add(searchChecks[i], new org.netbeans.lib.awtextra.AbsoluteConstraints(i < 6 ? 20 : 230, 15 + (i % 6) * 30, 210, -1));
        }
        devCheck.addActionListener(this::devCheckActionPerformed);
        createButton(saveSearchSet, 120);
        saveSearchSet.addActionListener(this::saveSearchSetActionPerformed);
        jPanel22.add(saveSearchSet, new org.netbeans.lib.awtextra.AbsoluteConstraints(165, 205, 120, 21));
        searchSetDialog.getContentPane().add(jPanel22);
        searchSetDialog.pack();

        /***** keeping of the statistic data *****/
        statisticSettingsDialog.setIconImages(windowIcons);
        statisticSettingsDialog.setResizable(false);
        statisticSettingsDialog.setPreferredSize(new Dimension(430, 280));
        addEscapeListener(statisticSettingsDialog);
        jPanelStatisticSettings.setBackground(new Color(242, 245, 236));
        jPanelStatisticSettings.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        createCheck(enablePeriodSavingGprsData, false);
        enablePeriodSavingGprsData.addActionListener(this::enablePeriodSavingGprsDataActionPerformed);
        jPanelStatisticSettings.add(enablePeriodSavingGprsData, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 400, -1));
        createLabel(savingPeriodLabel, false);
        jPanelStatisticSettings.add(savingPeriodLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 38, 200, 26));
        createField(savingGprsDataPeriod);
        savingGprsDataPeriod.addActionListener(this::savingGprsDataPeriodActionPerformed);
        jPanelStatisticSettings.add(savingGprsDataPeriod, new org.netbeans.lib.awtextra.AbsoluteConstraints(245, 38, 50, 26));
        createLabel(savingGprsDataPeriodLabel, false);
        jPanelStatisticSettings.add(savingGprsDataPeriodLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 38, 110, 26));
        createCheck(enablePeriodSavingCsqData, false);
        enablePeriodSavingCsqData.addActionListener(this::enablePeriodSavingCsqDataActionPerformed);
        jPanelStatisticSettings.add(enablePeriodSavingCsqData, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 76, 400, -1));
        createLabel(savingPeriodLabel1, false);
        jPanelStatisticSettings.add(savingPeriodLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 104, 200, 26));
        createField(savingCsqDataPeriod);
        savingCsqDataPeriod.addActionListener(this::savingCsqDataPeriodActionPerformed);
        jPanelStatisticSettings.add(savingCsqDataPeriod, new org.netbeans.lib.awtextra.AbsoluteConstraints(245, 104, 50, 26));
        createLabel(savingCsqDataPeriodLabel, false);
        jPanelStatisticSettings.add(savingCsqDataPeriodLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 104, 110, 26));
        createButton(clearGprsCsqDateButton, 300);
        clearGprsCsqDateButton.addActionListener(this::clearGprsCsqDateButtonActionPerformed);
        jPanelStatisticSettings.add(clearGprsCsqDateButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 148, 300, 24));
        createButton(statisticSettingsSaveButton, 120);
        statisticSettingsSaveButton.addActionListener(this::statisticSettingsSaveButtonActionPerformed);
        jPanelStatisticSettings.add(statisticSettingsSaveButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(75, 195, 120, 21));
        createButton(statisticSettingsCancelButton, 120);
        statisticSettingsCancelButton.addActionListener(this::statisticSettingsCancelButtonActionPerformed);
        jPanelStatisticSettings.add(statisticSettingsCancelButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(225, 195, 120, 21));
        statisticSettingsDialog.getContentPane().add(jPanelStatisticSettings);
        statisticSettingsDialog.pack();

        /***** the reports *****/
        devicesReportTable.setModel(new DevicesReportTableModel(new ArrayList<>()));
        // The three report dialogs share one layout: a 1000 by 420 table with Excel and XML export
        // buttons under it.
        createReportDialog(devicesReportDialog, jPanel14, jScrollPane2, devicesReportTable, excelDevicesReportButton, xmlDevicesReportButton);
        excelDevicesReportButton.addActionListener(this::excelDevicesReportButtonActionPerformed);
        xmlDevicesReportButton.addActionListener(this::xmlDevicesReportButtonActionPerformed);

        gprsTable.setModel(new GPRSTableModel(new ArrayList<>(), 0, 0));
        createReportDialog(gprsReportDialog, jPanel16, scrollPanes, gprsTable, gprsToExcelButton, gprsToXmlButton);
        gprsToExcelButton.addActionListener(this::gprsToExcelButtonActionPerformed);
        gprsToXmlButton.addActionListener(this::gprsToXmlButtonActionPerformed);
        trafficWarning.setFont(new Font("Arial", 0, 11));
        trafficWarning.setForeground(new Color(134, 134, 134));
        jPanel16.add(trafficWarning, new org.netbeans.lib.awtextra.AbsoluteConstraints(330, 442, 680, 20));

        // Starts empty; DBHelper fills the report model, and the export buttons read its first
        // entry.
        remoteReportTable.setModel(new RemoteReportTableModel(new LinkedList(), 0));
        createReportDialog(remoteDialog, jPanel15, jScrollPane6, remoteReportTable, remote2excelButton, remote2xmlButton);
        remote2excelButton.addActionListener(this::remote2excelButtonActionPerformed);
        remote2xmlButton.addActionListener(this::remote2xmlButtonActionPerformed);

        /***** progress of an instant job, SMS progress, waiting *****/
        instantDialog.setIconImages(windowIcons);
        instantDialog.setPreferredSize(new Dimension(400, 130));
        instantDialog.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {
                instantDialogComponentShown(evt);
            }
        });
        jPanel17.setBackground(new Color(242, 245, 236));
        jPanel17.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        instantProgress.setForeground(new Color(58, 118, 188));
        instantProgress.setStringPainted(true);
        jPanel17.add(instantProgress, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 15, 360, 26));
        createButton(stopInstant, 100);
        // Its text is set here because setLanguage does not relabel this button.
        stopInstant.setText(language[1]);
        stopInstant.addActionListener(this::stopInstantActionPerformed);
        jPanel17.add(stopInstant, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 55, 100, 21));
        instantDialog.getContentPane().add(jPanel17);
        instantDialog.pack();

        smsProgressFrame.setIconImages(windowIcons);
        smsProgressFrame.setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        smsProgressFrame.setPreferredSize(new Dimension(420, 110));
        smsProgressFrame.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentHidden(java.awt.event.ComponentEvent evt) {
                smsProgressFrameComponentHidden(evt);
            }
        });
        jPanel20.setBackground(new Color(242, 245, 236));
        jPanel20.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        jPanel20.add(smsProgrIcon, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 20, 32, 32));
        createLabel(smsProgrLabel, true);
        jPanel20.add(smsProgrLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(65, 20, 330, 32));
        smsProgressFrame.getContentPane().add(jPanel20);
        smsProgressFrame.pack();

        waitDialog.setPreferredSize(new Dimension(300, 90));
        jPanel3.setBackground(new Color(242, 245, 236));
        jPanel3.setLayout(new java.awt.BorderLayout());
        jPanel3.add(new JLabel(wait), java.awt.BorderLayout.CENTER);
        waitDialog.getContentPane().add(jPanel3);
        waitDialog.pack();

        /***** a new operator *****/
        operCreateDialog.setIconImages(windowIcons);
        operCreateDialog.setPreferredSize(new Dimension(420, 270));
        jPanel21.setBackground(new Color(242, 245, 236));
        jPanel21.setLayout(new java.awt.BorderLayout());
        operCreatePanel.setOpaque(false);
        operCreatePanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        // Five label and field pairs of the operator form, placed 34 pixels apart.
        JLabel[] operLabels = {opNameLabel, balNumberLabel, opApnLabel, opLoginLabel, opPassLabel};
        JTextField[] operFields = {opNameField, balNumberField, opApnField, opLoginField, opPassField};
        for (int i = 0; i < operLabels.length; i++) {
            createLabel(operLabels[i], true);
            operLabels[i].setHorizontalAlignment(SwingConstants.RIGHT);
            operCreatePanel.add(operLabels[i], new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 12 + i * 34, 150, 26));
            createField(operFields[i]);
            operCreatePanel.add(operFields[i], new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 12 + i * 34, 220, 26));
        }
        createButton(opCreateButton, 120);
        opCreateButton.addActionListener(this::opCreateButtonActionPerformed);
        operCreatePanel.add(opCreateButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(75, 190, 120, 21));
        createButton(opCancelButton, 120);
        opCancelButton.addActionListener(this::opCancelButtonActionPerformed);
        operCreatePanel.add(opCancelButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(225, 190, 120, 21));
        jPanel21.add(operCreatePanel, java.awt.BorderLayout.CENTER);
        operCreateDialog.getContentPane().add(jPanel21);
        operCreateDialog.pack();

        /***** the file choosers *****/
        firmwareFileChooser.addActionListener(this::firmwareFileChooserActionPerformed);
        saveReportFileChooser.addActionListener(this::saveReportFileChooserActionPerformed);
        // Both report and configuration choosers open as save dialogs.
        saveReportFileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        saveConfigFileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        fileChooser.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {
                fileChooserComponentShown(evt);
            }
        });
        jPanel9.setLayout(new java.awt.BorderLayout());
        jPanel9.add(firmwareFileChooser, java.awt.BorderLayout.CENTER);
        fileChooser.getContentPane().add(jPanel9);
        fileChooser.pack();

        commandsReportDialog.setIconImages(windowIcons);
        jPanel27.setBackground(new Color(242, 245, 236));
        jPanel26.setOpaque(false);
        jPanel27.add(jPanel26);
        commandsReportDialog.getContentPane().add(jPanel27);

        /***** the dialogs of their own classes *****/
        updDialog = new UpdDialog(this, true);
        showColumnsDialog = new ShowColumnsDialog(this, true);
        rawSmsDialog = new RawSmsDialog(this, true);
        savePassDialog = new SavePassDialog(this, true);
        savePassDialog.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown(java.awt.event.ComponentEvent evt) {
                savePassDialogComponentShown(evt);
            }
        });
        // The delivery panel is created but not added to the tabs; showLogin removes it from the
        // tabs on logout.
        servDelTab = new DeliveryPanel();

        // Packing first gives every component its size; setLanguage then fills all texts and the
        // column layout.
        pack();
        setLanguage(selectedLang, true);
    }

    // looks of the buttons of the window
    private static void createButton(JButton button, int width) {
        // Shared look of every button; the height is always 21 pixels.
        button.setFont(new Font("Arial", 1, 12));
        button.setForeground(new Color(70, 68, 68));
        button.setPreferredSize(new Dimension(width, 21));
        button.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
    }

    // looks of the text fields of the window
    private static void createField(JTextField field) {
        // Password fields keep their default UI, since the rounded UI is set only on plain text
        // fields.
        field.setFont(new Font("Arial", 0, 12));
        field.setForeground(new Color(88, 99, 105));
        field.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        if (!(field instanceof JPasswordField)) {
            field.setUI(new RoundFieldUI());
        }
    }

    // looks of the labels of the window
    private static void createLabel(JLabel label, boolean bold) {
        label.setFont(new Font("Arial", bold ? 1 : 0, 13));
        label.setForeground(new Color(88, 99, 105));
    }

    // the message of a confirmation, error or message dialog
    private static void createMessageLabel(JLabel label) {
        label.setFont(new Font("Arial", 1, 13));
        label.setForeground(new Color(88, 99, 105));
        label.setHorizontalAlignment(SwingConstants.CENTER);
    }

    // looks of the check boxes and the radio buttons of the window
    private static void createCheck(javax.swing.AbstractButton box, boolean isRadio) {
        box.setFont(new Font("Arial", 1, 13));
        box.setForeground(new Color(88, 99, 105));
        box.setOpaque(false);
        box.setFocusPainted(false);
        // Radio buttons and check boxes both use the program's own icons, chosen by isRadio.
        box.setIcon(isRadio ? radio : unchecked);
        box.setSelectedIcon(isRadio ? radioChecked : checked);
    }

    private static void createSlider(JSlider slider, int min, int max, int value) {
        slider.setOpaque(false);
        slider.setMinimum(min);
        slider.setMaximum(max);
        slider.setValue(value);
        slider.setUI(new ui.MySliderUI(slider));
    }

    /**
     * A start picker gets the two-picker UI linked to its end picker; the end picker gets the
     * single form. Both begin at today, with today as the latest allowed day.
     */
    private static void createDatePicker(JXDatePicker picker, JXDatePicker till) {
        picker.setUI(till == null ? new ui.MyDatePickerUI(picker) : new ui.MyDatePickerUI(picker, till));
        picker.setFormats(df);
        picker.setDate(new Date());
        picker.getMonthView().setUpperBound(new Date());
    }

    private static void createTable(JTable table) {
        table.setFont(new Font("Arial", 0, 12));
        table.setForeground(new Color(70, 68, 68));
        table.setRowHeight(20);
        table.setGridColor(new Color(210, 210, 210));
        table.setSelectionBackground(new Color(190, 205, 222));
        table.setSelectionForeground(new Color(40, 40, 40));
        table.getTableHeader().setReorderingAllowed(false);
    }

    // the links at the foot of a tab: the vendor's logo, the user guide and the support
    private static void createLinks(JPanel tab, JLabel logoLabel, JLabel guideLabel, JLabel supportLabel) {
        logoLabel.setIcon(new ImageIcon("pic/radiofid.png"));
        tab.add(logoLabel);
        logoLabel.setBounds(10, 631, 120, 24);
        createLabel(guideLabel, true);
        guideLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        tab.add(guideLabel);
        guideLabel.setBounds(860, 631, 300, 24);
        createLabel(supportLabel, true);
        tab.add(supportLabel);
        supportLabel.setBounds(160, 633, 250, 20);
    }

    /**
     * Lets each link label pass its click, enter and exit events to three separate handlers.
     */
    private static void addLinkListener(JLabel label, java.util.function.Consumer<MouseEvent> clicked,
            java.util.function.Consumer<MouseEvent> entered, java.util.function.Consumer<MouseEvent> exited) {
        label.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                clicked.accept(evt);
            }

            @Override
            public void mouseEntered(MouseEvent evt) {
                entered.accept(evt);
            }

            @Override
            public void mouseExited(MouseEvent evt) {
                exited.accept(evt);
            }
        });
    }

    // a row of the delivery: the check box of the time limit, then since hh:mm till hh:mm
    private static void createDeliveryTime(JPanel panel, int y, JCheckBox timeBox, JLabel sinceLabel, JLabel sinceClock,
            JTextField sinceH, JLabel sinceColon, JTextField sinceM, JLabel tillLabel, JLabel tillClock, JTextField tillH,
            JLabel tillColon, JTextField tillM) {
        createCheck(timeBox, false);
        timeBox.setEnabled(false);
        panel.add(timeBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, y, 460, -1));
        JComponent[] row = {sinceLabel, sinceClock, sinceH, sinceColon, sinceM, tillLabel, tillClock, tillH, tillColon, tillM};
        int[] x = {60, 100, 124, 162, 168, 240, 280, 304, 342, 348};
        int[] w = {38, 22, 36, 6, 36, 38, 22, 36, 6, 36};
        for (int i = 0; i < row.length; i++) {
            if (row[i] instanceof JTextField) {
                createField((JTextField) row[i]);
                row[i].setEnabled(false);
            } else {
                createLabel((JLabel) row[i], true);
            }
            panel.add(row[i], new org.netbeans.lib.awtextra.AbsoluteConstraints(x[i], y + 30, w[i], 26));
        }
        sinceClock.setIcon(new ImageIcon("pic/clock2.png"));
        tillClock.setIcon(new ImageIcon("pic/clock2.png"));
        sinceColon.setText(":");
        tillColon.setText(":");
    }

    // the frame of a confirmation, error or message dialog
    private static void createMessageDialog(JDialog dialog, JPanel panel) {
        dialog.setIconImages(windowIcons);
        dialog.setResizable(false);
        dialog.setPreferredSize(new Dimension(480, 211));
        panel.setBackground(new Color(242, 245, 236));
        panel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        dialog.getContentPane().add(panel);
        dialog.pack();
    }

    // a report: its table and the export to Excel and XML
    private static void createReportDialog(JDialog dialog, JPanel panel, JScrollPane scroll, JTable table, JButton excel, JButton xml) {
        dialog.setIconImages(windowIcons);
        dialog.setPreferredSize(new Dimension(1030, 510));
        addEscapeListener(dialog);
        panel.setBackground(new Color(242, 245, 236));
        panel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        createTable(table);
        scroll.setViewportView(table);
        scroll.getVerticalScrollBar().setUI(new ui.MyScrollBarUI());
        panel.add(scroll, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 1000, 420));
        createButton(excel, 140);
        panel.add(excel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 440, 140, 24));
        createButton(xml, 140);
        panel.add(xml, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 440, 140, 24));
        dialog.getContentPane().add(panel);
        dialog.pack();
    }

    /**
     * The logo and the window icons are read separately; if either window icon fails, neither is
     * added, because both are read before the first add.
     */
    private void loadIcons() {
        try {
            logo = ImageIO.read(new File("pic/icon20.png"));
        } catch (IOException e) {
            log(StandardError.FILE, e);
        }
        try {
            BufferedImage icon20 = ImageIO.read(new File("pic/icon20.png"));
            BufferedImage icon40 = ImageIO.read(new File("pic/icon40.png"));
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

                // Minimum and maximum are both pinned, so the user cannot resize a shown column.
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
    
    /**
     * Escape only hides the dialog; it is not disposed and can be shown again.
     */
    public static void addEscapeListener(final JDialog dialog) {
        ActionListener escListener = (ActionEvent e) -> {
            dialog.setVisible(false);
        };

        dialog.getRootPane().registerKeyboardAction(escListener,
                KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0),
                javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
    
    /**
     * The mail time fields are editable only while both the mail channel and its time limit are
     * ticked.
     */
    private void delTimeCheck2ActionPerformed(java.awt.event.ActionEvent evt) {
        if(delTimeCheck2.isSelected() && mailSendBox.isSelected()) {
            delMailSinceHField.setEnabled(true);
            delMailSinceMField.setEnabled(true);
            delMailTillHField.setEnabled(true);
            delMailTillMField.setEnabled(true);
        }
        else {
            delMailSinceHField.setEnabled(false);
            delMailSinceMField.setEnabled(false);
            delMailTillHField.setEnabled(false);
            delMailTillMField.setEnabled(false);
        }
    }
    
    /**
     * afterField and onlineInfCheck serve both channels, so unticking mail leaves them enabled
     * while SMS is still ticked. The time fields are then resynchronised through
     * delTimeCheck2ActionPerformed.
     */
    private void mailBoxActionPerfomed(java.awt.event.ActionEvent evt) {
        if(mailSendBox.isSelected()) {
            mailField.setEnabled(true);
            delTimeCheck2.setEnabled(true);
            afterField.setEnabled(true);
            onlineInfCheck.setEnabled(true);
            delTimeCheck2ActionPerformed(evt);
        }
        else {
            mailField.setEnabled(false);
            delTimeCheck2.setEnabled(false);
            afterField.setEnabled(smsSendBox.isSelected());
            onlineInfCheck.setEnabled(smsSendBox.isSelected());
            delTimeCheck2ActionPerformed(evt);
        }
    }
    
    /**
     * The host and database worker threads start only once the window is open.
     */
    private void formWindowOpened(java.awt.event.WindowEvent evt) {
        new HostConnection().start();
        new DBHelper().start();
        
    }

    private void serverPortFieldActionPerformed(java.awt.event.ActionEvent evt) {
        
    }

    private void formComponentShown(java.awt.event.ComponentEvent evt) {

    }

    private void devicesTableComponentShown(java.awt.event.ComponentEvent evt) {
     
    }

    /**
     * Applies the chosen language, saves it to selected.ini for the next start, and rebuilds the
     * list so the new choice comes first. The login panel is shown again with the reason
     * "language" so that no countdown starts.
     */
    private void languageBox1ActionPerformed(java.awt.event.ActionEvent evt) {
        // Read before setLanguage, which changes texts while the login panel may be showing.
        boolean isLoginShown = jLayeredPane1.isVisible() && loginPanel.isVisible();
        
        String lang = Objects.requireNonNull(languageBox1.getSelectedItem()).toString();
        setLanguage(lang, true);       
        
        try {
            String fileName=Writables.getDispatcherAppDir()+"lang/selected.ini";

            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
                pw.println(languageBox1.getSelectedItem().toString()); //Записываем в файл выбранное значение, чтобы сохранить выбор, и при повторном запуске, программа отображалась на выбранном ранее языке.
            }
        } catch (IOException ex) {
            log(StandardError.FILE, ex);
        }

        fillLangs();
        languageBox1.setModel(new DefaultComboBoxModel<>(languages));
        languageBox1.setRenderer(rend);
        if(isLoginShown) {
            showLogin(true, "language");
        }
    }

    private void languageBox1PropertyChange(java.beans.PropertyChangeEvent evt) {
        
    }

    /**
     * Exports the devices report to .xls. The default name is Reports/<title> <from> - <till>.xls.
     * Refusing to overwrite an existing file reopens the chooser, and Cancel in the chooser ends
     * the export.
     */
    private void excelDevicesReportButtonActionPerformed(java.awt.event.ActionEvent evt) {
        WriteExcel devicesRep = new WriteExcel();
        CommonUtils.setFileChooserExcelMode(saveReportFileChooser);
        saveReportFileChooser.setSelectedFile(new File("Reports/" + language[85] + " " + df.format(firstDateField.getDate()) + " - " + 
                    df.format(secondDateField.getDate())+".xls"));
        int returnVal = saveReportFileChooser.showDialog(this, language[90]);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = saveReportFileChooser.getSelectedFile();
            if(file.exists()) {
                prepareConfirm(language[178], language[179]);
                boolean res = ((ConfirmDialog)confirmDialog).showDialog();
                // Declining the overwrite calls the handler again so the user can pick another
                // name.
                if(!res) { excelDevicesReportButtonActionPerformed(evt); return; }
            }
            devicesRep.setOutputFile(file.getAbsolutePath());
            try {
                devicesRep.writeDevicesReport(((DevicesReportTableModel)devicesReportTable.getModel()).getData());
            } catch (IOException | WriteException ex) {
                log(StandardError.DATA, ex);
                showError(language[136], language[12]);
            }
        }
    }


    private void firmwareFileChooserActionPerformed(java.awt.event.ActionEvent evt){
        
    }

    /**
     * Exports the traffic report, naming the file after the report dialog title.
     */
    private void gprsToExcelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        WriteExcel gprsRep = new WriteExcel();
        CommonUtils.setFileChooserExcelMode(saveReportFileChooser);
        saveReportFileChooser.setSelectedFile(new File(gprsReportDialog.getTitle()+".xls"));
                int returnVal = saveReportFileChooser.showDialog(this, language[90]);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File file = saveReportFileChooser.getSelectedFile();
                    if(file.exists()) {
                        prepareConfirm(language[178], language[179]);
                        boolean res = ((ConfirmDialog)confirmDialog).showDialog();
                        if(!res) { gprsToExcelButtonActionPerformed(evt); return; }
                    }
            gprsRep.setOutputFile(file.getAbsolutePath());
                    try {
                        gprsRep.writeGPRSReport(((GPRSTableModel)gprsTable.getModel()).getData(),
                                ((GPRSTableModel)gprsTable.getModel()).getAllTime(),
                                ((GPRSTableModel)gprsTable.getModel()).getAllTraffic());
                    } catch (IOException | WriteException ex) {
                        log(StandardError.DATA, ex);
                        showError(language[136], language[12]);
                    }
                    
        }
    
    }

    /**
     * XML export of the traffic report; the last space-separated word of the dialog title is
     * passed to WriteXML as a separate value.
     */
    private void gprsToXmlButtonActionPerformed(java.awt.event.ActionEvent evt) {
        CommonUtils.setFileChooserXmlMode(saveReportFileChooser);
        saveReportFileChooser.setSelectedFile(new File(gprsReportDialog.getTitle()+".xml"));
                int returnVal = saveReportFileChooser.showDialog(this, language[90]);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File file = saveReportFileChooser.getSelectedFile();
                    if(file.exists()) {
                        prepareConfirm(language[178], language[179]);
                        boolean res = ((ConfirmDialog)confirmDialog).showDialog();
                        if(!res) { gprsToXmlButtonActionPerformed(evt); return; }
                    }
                    WriteXML.setOutputFile(file.getAbsolutePath());
                    try {
                        WriteXML.writeGPRSReport(((GPRSTableModel)gprsTable.getModel()).getData(), gprsReportDialog.getTitle().substring(gprsReportDialog.getTitle().lastIndexOf(" ") + 1),
                                ((GPRSTableModel)gprsTable.getModel()).getAllTime(),
                                ((GPRSTableModel)gprsTable.getModel()).getAllTraffic());
                    } catch (FileNotFoundException ex) {
                        log(StandardError.FILE, ex);
                        showError(language[136], language[12]);
                    }
        }
    }
    
    /**
     * XML export of the devices report, with the same default name and overwrite check as the
     * Excel export.
     */
    private void xmlDevicesReportButtonActionPerformed(java.awt.event.ActionEvent evt) {
        CommonUtils.setFileChooserXmlMode(saveReportFileChooser);
        saveReportFileChooser.setSelectedFile(new File("Reports/" + language[85] + " " + df.format(firstDateField.getDate()) + " - " + 
                    df.format(secondDateField.getDate())+".xml"));
        int returnVal = saveReportFileChooser.showDialog(this, language[90]);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = saveReportFileChooser.getSelectedFile();
            if(file.exists()) {
                prepareConfirm(language[178], language[179]);
                boolean res = ((ConfirmDialog)confirmDialog).showDialog();
                if(!res) { xmlDevicesReportButtonActionPerformed(evt); return; }
            }
            WriteXML.setOutputFile(file.getAbsolutePath());
            try {
                WriteXML.writeDevicesReport(((DevicesReportTableModel)devicesReportTable.getModel()).getData());
            } catch (FileNotFoundException ex) {
                log(StandardError.FILE, ex);
                showError(language[136], language[12]);
            }
        }
    }

    /**
     * The text of language[281] must contain "..."; it is replaced by the number of messages left,
     * so "Left ... SMS" with 3 becomes "Left 3 SMS". The frame is then centred on the screen.
     */
    public static void smsSendingStarted(int left) {
        smsProgrLabel.setText(language[281].substring(0,language[281].indexOf("..."))+left+language[281].substring(language[281].indexOf("...")+3));
        smsProgressFrame.setSize(smsProgressFrame.getPreferredSize());
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension window = smsProgressFrame.getSize();
        smsProgressFrame.setLocation((scr.width - window.width) / 2, (scr.height - window.height) / 2);
        smsProgressFrame.setVisible(true);
        smsProgrIcon.setIcon(wait);
    }
    
    /**
     * A value of "0" ends the SMS progress through CheckNewPassThread; any other value updates the
     * counter on the event thread, with the same "..." substitution as smsSendingStarted.
     */
    static void setSmsProgress(final String val) {
        if(val.trim().equals("0")) {
            CheckNewPassThread.stopProgress();
        }
        else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    smsProgrLabel.setText(language[281].substring(0,language[281].indexOf("..."))+val+language[281].substring(language[281].indexOf("...")+3));
                }
            });
        }
    }

    private void tc65PanelComponentShown(java.awt.event.ComponentEvent evt) {
    
    }

    /**
     * Refreshes the settings tab from the saved files. The constructor calls it with a null event
     * and showing the tab calls it again. Delivery settings are requested from the server only
     * while both connections are up.
     */
    private void servSetTabComponentShown(java.awt.event.ComponentEvent evt) {
        
        if(HostConnection.isConnected() && DBHelper.isConnected())  HostConnection.getDeliverySet(true);

        String[] temp = ParseFiles.getClientSettings();
        if (temp.length >= 3) {
            serverIPField.setText(temp[0]);
            if (temp[0].equals("1.1.1.1")) {
                serverIPField.setText("127.0.0.1");
            }
            serverPortField.setText(temp[1]);
            refreshField.setText(temp[2]);
            
        } else {
            serverIPField.setText("127.0.0.1");
            serverPortField.setText("5010");
            refreshField.setText("15");
        }
        // The database fields follow the server: same host and port + 1, so 5010 shows 5011. They
        // are disabled because they are not edited directly.
        if (temp.length >= 3 ) {
            mySqlIpField.setText(temp[0]);
            mySqlPortField.setText(Integer.toString(Integer.parseInt(temp[1]) + 1));
        }
        else {
            mySqlIpField.setText("127.0.0.1");
            mySqlPortField.setText("5011");
        }
        mySqlIpField.setEnabled(false);
        mySqlPortField.setEnabled(false);
        // The logging flag is refreshed here from the settings file as well as shown in its check
        // box.
        loggers = ParseFiles.initLogging() ? "1" : "0";
        loggirovanie.setSelected(ParseFiles.initLogging());
        gpios = ParseFiles.getGpioStateNotification();
        enableGpioStateListener.setSelected(gpios);
        actualOn.setSelected(ParseFiles.getActual());
        actualDay.setText(ParseFiles.getExtraSet());
        autoCSQ.setSelected(ParseFiles.getIndication());
        jSlider2.setValue(ParseFiles.getIndicationTimer());
        autoTime.setText(Integer.toString(ParseFiles.getIndicationTimer()));
    }






    /**
     * Edits exactly one selected device. It first blocks the device in the database under the
     * current user so that others cannot change it, then asks for the free ports the change dialog
     * needs, and opens the dialog modally.
     */
    private void editDeviceActionPerformed(java.awt.event.ActionEvent evt) {
        int[] rows = devicesTable.getSelectedRows();
        if(rows.length != 1) {
            return;
        }
        if (devicesTable.getSelectedRow()<0) {
            return;
        }
        else
        {
            // Selection indexes are view rows and must be converted before reading the model,
            // since the table may be sorted.
            String imei = devicesTable.getModel().getValueAt(devicesTable.convertRowIndexToModel(rows[0]), DeviceTableModel.IMEIcolumn).toString();
            DBHelper.blockDevice(imei, user_name);
            HostConnection.getFreeComs();
            changeDialog = new ChangeDialog(this, true);
            ((ChangeDialog)changeDialog).setLanguage(language);
            changeDialog.setIconImage(logo);
            changeDialog.setResizable(false);
            changeDialog.setSize(changeDialog.getPreferredSize());
            changeDialog.setLocationRelativeTo(jTabbedPane1);
            changeDialog.setVisible(true);
        }
        
    }

    /**
     * Deletes the selected devices after confirmation. View rows are converted to model rows
     * before the modal dialog, since the view may change while it is open.
     */
    private void deleteDeviceActionPerformed(java.awt.event.ActionEvent evt) {
        int[] rows = devicesTable.getSelectedRows();
        if(rows == null) { return; }
        if(rows.length > 0) {
            for(int i = 0; i < rows.length; i++) {
                rows[i] = devicesTable.convertRowIndexToModel(rows[i]);
            }
            prepareConfirm(language[17], language[18]);
            boolean res = ((ConfirmDialog)confirmDialog).showDialog();
            if(res) {
                synchronized(devicesTable) {
                    String[] imeis = new String[rows.length];
                    for(int i = 0; i < rows.length; i++) {
                        imeis[i] = devicesTable.getModel().getValueAt(rows[i], DeviceTableModel.IMEIcolumn).toString();
                        // The description cell shows language[447] at once, and addRemoved makes
                        // later clicks on these rows do nothing until the database removal
                        // completes.
                        devicesTable.getModel().setValueAt(language[447], rows[i], 1);
                        DeviceTableModel.addRemoved(imeis[i]);
                    }
                    DBHelper.removeDevices(imeis);
                }
            }
        }
        ((DeviceTableModel)devicesTable.getModel()).fireTableDataChanged();
    }

    /**
     * Firmware update of the selected devices. Every selected row must share the result of the
     * language[189] type test. Devices of that type go through UpdDialog; the others get a chosen
     * .bin file sent with their service passwords.
     */
    private void updateDeviceActionPerformed(java.awt.event.ActionEvent evt) {
        int[] rows = devicesTable.getSelectedRows();
        if(rows == null) { return; }
        boolean tc65First = false;
        if(rows.length > 0) {
            for(int i = 0; i < rows.length; i++) {
                rows[i] = devicesTable.convertRowIndexToModel(rows[i]);
            }
            // The first row decides the kind; any row that differs stops the update with an error.
            tc65First = devicesTable.getModel().getValueAt(rows[0], DeviceTableModel.devTypeColumn).equals(language[189]);
            for(int i = 1; i < rows.length; i++) {
                if(devicesTable.getModel().getValueAt(rows[i], DeviceTableModel.devTypeColumn).equals(language[189]) != tc65First) {
                    showError(language[2], language[12]);
                    return;
                }
            }
        }
        if(tc65First) {
            updDialog.setSize(updDialog.getPreferredSize());
            updDialog.setLocationRelativeTo(jTabbedPane1);
            updDialog.setModal(true);
            updDialog.setVisible(true);
        }
        else {
            String[] imeis = new String[rows.length];
            for(int i = 0; i < imeis.length; i++) {
                imeis[i] = devicesTable.getModel().getValueAt(rows[i], DeviceTableModel.IMEIcolumn).toString();
            }
            openConfFCh.setFileFilter(firmFilter);
            openConfFCh.setVisible(true);
            int returnVal = openConfFCh.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = openConfFCh.getSelectedFile();
                try {
                    try (InputStream is = new FileInputStream(file)) {
                        byte[] b = new byte[is.available()];
                        is.read(b);
                        // getServicePass returns one entry per IMEI, null when none is saved;
                        // notSaved counts the nulls.
                        String[] saved = ParseFiles.getServicePass(imeis);
                        int notSaved = 0;
                        for (String aSaved : saved) {
                            if (aSaved == null) {
                                notSaved++;
                            }
                        }
                        if (notSaved > 0) {
                            // If only some passwords are missing, the dialog offers entering one
                            // or skipping those devices, with skipping preselected, and grows to
                            // 265 pixels. If all are missing, the choice is hidden and a password
                            // is required.
                            if (notSaved != imeis.length) {
                                unsavedLabel.setText(language[241] + " " + (notSaved) + " " + language[242]);
                                notSavedPanel.setVisible(true);
                                notEnterRadio.setSelected(true);
                                notEnterRadioActionPerformed(new ActionEvent(notSavedPanel,0,""));
                                inputDialog.setPreferredSize(new Dimension(500,265));
                                inputDialog.setSize(inputDialog.getPreferredSize());
                            } else {
                                notSavedPanel.setVisible(false);
                                enterRadio.setSelected(true);
                                enterRadioActionPerformed(new ActionEvent(notSavedPanel,0,""));
                                inputDialog.setPreferredSize(new Dimension(500,170));
                                inputDialog.setSize(inputDialog.getPreferredSize());
                            }
                            String pass = showInput(language[218]);
                            // Cancelling or closing the password dialog abandons the update.
                            if(((InputDialog)inputDialog).getCancel()) { return; }
                            int j = 0;
                            // Entering fills every missing slot with the same password, and it is
                            // saved for those IMEIs only when the remember box is ticked.
                            if (enterRadio.isSelected()) {
                                String[] newIms = new String[notSaved];
                                for (int i = 0; i < saved.length; i++) {
                                    if (saved[i] == null) {
                                        saved[i] = pass;
                                        newIms[j] = imeis[i];
                                        j++;
                                    }
                                }
                                if (remBox.isSelected()) {
                                    ParseFiles.rememberServicePass(newIms, pass);
                                }
                            } else {
                                // Skipping keeps only the devices that have a saved password; with
                                // three selected and one missing, two IMEIs remain.
                                String[] ims = new String[imeis.length - notSaved];
                                j = 0;
                                for (int i = 0; i < imeis.length; i++) {
                                    if (saved[i] != null) {
                                        ims[j] = imeis[i];
                                        j++;
                                    }
                                }
                                imeis = ims;
                            }
                        }
                        // The log text sent along names the user and the full path of the firmware
                        // file.
                        HostConnection.firmwareATM(imeis, b, saved, user_name + ": " + file.getCanonicalPath());
                    }
                } catch (IOException e) {
                    log(StandardError.FILE, e);
                    showError(language[169], language[12]);
                }
            }
        }
    }

    /**
     * Объект, в котором хранятся все права доступа пользователя
     */
    private static List<String> access_set = null;
    
    /**
     * Набор элементов доступа, записанный в одну строку
     */
    private static String access = null;
    
    /**
     * Зашифрованная строка с правами доступа
     */
    private static String enc_comm = null;
    
    /**
     * Имя ячейки для проверки"Возможность использования модемов"
     */
    private static String mod_modem_set = null;
    
    /**
     * Имя ячейки для проверки"Возможность изменения расписания обновлений"
     */
    private static String update_set = null;
    
    /**
     * Имя ячейки для проверки"Возможность добавления и удаления модемов"
     */
    private static String add_delete_modem = null;
    
    /**
     * Имя ячейки для проверки"Возможность обновления прошивки"
     */
    private static String firm_upgrade = null;
    
    /**
     * Имя ячейки для проверки"Возможность смены пароля ТС65"
     */
    private static String user_pass = null;

    /**
     * Handles clicks on the devices table. It updates the selection, refreshes the access rights,
     * and enables the pop-up menu items and report controls allowed for the selection. A left
     * click copies the clicked cell and a right click opens the pop-up menu.
     */
    private void devicesTableMouseClicked(java.awt.event.MouseEvent evt) {
       // The table is disabled while the database connection is lost, and clicks are then ignored.
       if (!devicesTable.isEnabled())
           return;

        newDevsTable.clearSelection();
        DeviceTableModel model = (DeviceTableModel) devicesTable.getModel();
        // rowAtPoint and columnAtPoint give view indexes; clicks outside the cells stop here.
        int row = devicesTable.rowAtPoint(evt.getPoint());
        int col = devicesTable.columnAtPoint(evt.getPoint());
        if (row < 0 || row >= devicesTable.getRowCount() ||
              col < 0 || col >= devicesTable.getColumnCount())
        {
           return;
        }

        boolean found = false;
        int rows[] = devicesTable.getSelectedRows();
        for (int i : rows) {
            if (i == row) {
                found = true;
                break;
            }
        }

        // A click outside the current selection without Ctrl selects only the clicked row, so a
        // right click acts on what the user pointed at.
        if (!found && ! evt.isControlDown()) {
            devicesTable.clearSelection();
            devicesTable.changeSelection(row, 0, false, false);
            selImei.setText(model.getValueAt(row, 0).toString());
            selDescription.setText(model.getValueAt(row, 1).toString());
            tmpDesc = selDescription.getText();
        }
        // Device objects are looked up by the IMEI in column 0 of each selected row.
        Map<String, Device> devices = DeviceTableModel.getDevices(
                Arrays.stream(devicesTable.getSelectedRows()).mapToObj(
                    i -> model.getValueAt(devicesTable.convertRowIndexToModel(i),
                            0).toString()).collect(Collectors.toSet()));

        // If any selected device is being removed or is blocked by another user, nothing is
        // enabled and no menu opens.
        for (Device device: devices.values()) {
            if (model.isRemoved(device.getImei())
                    || device.isBlocked(user_name)
                    )
            {
                return;
            }
        }

        // Rights are fetched again when unknown, empty or older than five minutes. The query sends
        // the user name, "@@@" and an encrypted value; an empty answer means the account is gone,
        // so the client disconnects and shows the login.
        if (access_set == null || access_set.isEmpty() ||
                (System.currentTimeMillis() - lastCheckLogin) > 5*60*1000) {
            try {
                Pair<Map<String, Integer>, List<String>> access_set_query = DBHelper.addQuery(
                        ServiceMessageType.ACCESS,
                        user_name + "@@@" + PasswordUtils.encrypt(user_pass)
                );
                access_set = access_set_query.getValue();
                Map<String, Integer> map = access_set_query.getKey();
                if (access_set.isEmpty()) {
                    log("No such account for addition modem: name=" + user_name);
                    HostConnection.disconnect();
                    if (!isLoginShowing()) {
                        showLogin(true, "mouse clicked");
                    }
                    return;
                }
                // Each answer row joins its values with "###"; getOrDefault finds a value through
                // the column-name map.
                String[] values = access_set.get(0).split("###");

                access = DBHelper.getOrDefault(values, map, "access");

                // An access value of "1" means restricted rights, so the five permission flags are
                // read; with other values they keep their previous values.
                if (access.equals("1")) {
                    enc_comm = DBHelper.getOrDefault(values, map, "enc_com");
                    mod_modem_set = DBHelper.getOrDefault(values, map, "mod_modem_set");
                    update_set = DBHelper.getOrDefault(values, map, "update_set");
                    add_delete_modem = DBHelper.getOrDefault(values, map, "add_delete_modem");
                    firm_upgrade = DBHelper.getOrDefault(values, map, "firm_upgrade");
                }
                lastCheckLogin = System.currentTimeMillis();
            }
            catch (Exception ex) {
                log(StandardError.SERVER, ex);
            }
        }
        // Every item starts disabled and is enabled below only when the selection allows it.
        editDevice.setEnabled(false); //включает/выключаем кнопки
        callDevice.setEnabled(false);
        deleteDevice.setEnabled(false);
        smsATM.setEnabled(false);
        updateDevice.setEnabled(false);
        remoteSettings.setEnabled(false);
        sendCommand.setEnabled(false);
        loadSettings.setEnabled(false);
        // The red unsaved border is replaced by the normal rounded one.
        selDescription.setBorder(BorderFactory.createLineBorder(new Color(143,143,143,1))); //сбрасываем рамку
        selDescription.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(),
                BorderFactory.createEmptyBorder(1,5,1,1)));
        selDescription.setUI(new RoundFieldUI());
        int[] r = devicesTable.getSelectedRows();
        if(r.length > 0) {
            r[0] = devicesTable.convertRowIndexToModel(r[0]);
            // A single selection fills the IMEI and description fields and enables the per-device
            // report when both dates are set; several selections clear them.
            if (r.length == 1) {
                selImei.setText(model.getValueAt(r[0], 0).toString());
                selDescription.setText(model.getValueAt(r[0], 1).toString());
//device report
                if(formReportButton1ShouldBeEnabled()) {
                    formReportButton1.setEnabled(true);
                }
                tmpDesc = selDescription.getText();
                SaveDesc.setEnabled(false);
            } else {
                selImei.setText("");
                selDescription.setText("");
                formReportButton1.setEnabled(false);
                tmpDesc = "";
            }

            boolean allDev = true, allLast = true, all = true, allCommands = true;
            // True only when every selected device has a channel of 1 or -1; remote settings and
            // firmware updates need this.
            boolean allHaveFirstConnection = Math.abs(Objects.requireNonNull(
                    devices.get(model.getValueAt(r[0], 0).toString())
                ).getChannel()) == 1;

            // all stays true only while no row seen so far has a device type starting with "ATM";
            // allDev checks the language[189] type.
            all &= !model.getValueAt(r[0], 15).toString().startsWith("ATM");
            allDev = model.getValueAt(r[0], 15).toString().equals(language[189]);

            // Commands need a protocol of at least 1.0, computed as major * 1000 + minor, so "1.2"
            // gives 1002 and passes while "0.9" gives 9 and fails. A non-empty protocol must
            // contain a dot, and an empty one fails without being parsed.
            String prot = model.getValueAt(r[0], 17).toString();
            allCommands = !allDev && !prot.isEmpty() && !all &&
                    Integer.parseInt(prot.substring(0, prot.indexOf("."))) * 1000 +
                            Integer.parseInt(prot.substring(prot.indexOf(".") + 1)) >= 1000;
            for(int i = 1; i < r.length; i++) {
                r[i] = devicesTable.convertRowIndexToModel(r[i]);
                allHaveFirstConnection &= Math.abs(Objects.requireNonNull(
                        devices.get(model.getValueAt(r[i], 0).toString())
                ).getChannel()) == 1;
                // allLast stays true only while every row agrees with the running allDev value on
                // the language[189] type test.
                boolean allDev1 = model.getValueAt(r[i], 15).toString().equals(language[189]);
                if (allDev != allDev1)
                    allLast = false;
                allDev &= allDev1;
                all &= !model.getValueAt(r[i], 15).toString().startsWith("ATM");
                prot = model.getValueAt(r[i], 17).toString();

                allCommands =
                        allCommands &&
                        !allDev1 && !prot.isEmpty() && !all &&
                                Integer.parseInt(prot.substring(0, prot.indexOf("."))) * 1000 +
                                Integer.parseInt(prot.substring(prot.indexOf(".") + 1)) >= 1000;
            }
            commandsRadio.setEnabled(true);
            warnRadio.setEnabled(true);
            // A left click copies the clicked cell to the clipboard; a right click prepares and
            // shows the pop-up menu; other buttons only update the fields.
            switch (evt.getButton()) {
                case MouseEvent.BUTTON1:
                    Copier.copyTableCell(devicesTable);
                    break;
                default:
                    break;
                case MouseEvent.BUTTON3:
                    Device dev = devices.get(model.getValueAt(r[0], 0).toString());

                    // Editing needs exactly one device that is free or already blocked by this
                    // user.
                    editDevice.setEnabled(
                            r.length == 1 &&
                            (!Objects.requireNonNull(dev).isBlocked(user_name) || dev.isBlockedByMe(user_name))
                    );
                    callDevice.setEnabled(!all);
                    smsATM.setEnabled(!all && !allDev && allLast);
                    updateDevice.setEnabled(!all && allLast && !allDev);
                    remoteSettings.setEnabled(!all && allLast && !allDev);
                    deleteDevice.setEnabled(true);
                    sendCommand.setEnabled(allCommands && !allDev);
                    loadSettings.setEnabled(allCommands && !allDev);

                    // With restricted rights, each flag equal to "0" switches off its menu item
                    // even when the selection would allow it.
                    if (Objects.equals(access, "1")) {
                        if (Objects.equals(enc_comm, "0")) {
                            sendCommand.setEnabled(false);
                        }

                        if (Objects.equals(mod_modem_set, "0")) {
                            editDevice.setEnabled(false);
                        }

                        if (Objects.equals(update_set, "0")) {
                            remoteSettings.setEnabled(false);
                        }

                        if (Objects.equals(add_delete_modem, "0")) {
                            deleteDevice.setEnabled(false);
                        }
                        if (Objects.equals(firm_upgrade, "0")) {
                            updateDevice.setEnabled(false);
                        }
                    }

                    // Remote settings and firmware update also need mainMode and a channel of ±1
                    // on every selected device.
                    if (!mainMode || !allHaveFirstConnection) {
                        remoteSettings.setEnabled(false);
                        updateDevice.setEnabled(false);
                    }
                    rPopUp.show(devicesTable, evt.getX(), evt.getY());
                    break;
            }
            // The description can be edited only for a single device, and not when modem changes
            // are forbidden.
            selDescription.setEnabled(r.length == 1);
            SaveDesc.setEnabled(r.length == 1);
            if (Objects.equals(access, "1") && Objects.equals(mod_modem_set, "0")) {
                selDescription.setEnabled(false);
                SaveDesc.setEnabled(false);
            }
        }
    }

    /**
     * @param evt событие нажатия по пунктру меню "выйти на связь" во всплывающем из таблицы
     *            списке устройств
     */
    private void callDeviceActionPerformed(java.awt.event.ActionEvent evt) { 
        // Asks the server to contact the selected devices. A device qualifies when its active SIM
        // (column simColumn, "1" or "2") has a valid phone number in the matching phone column.
        int[] rows = devicesTable.getSelectedRows();
        if (rows == null || rows.length == 0)
            return;
        for (int i = 0; i < rows.length; i++) {
            rows[i] = devicesTable.convertRowIndexToModel(rows[i]);
        }
        List<String> imeis = new ArrayList<>();
        List<String> errorIms = new ArrayList<>();

        for (int row :
                rows) {
            String imei = devicesTable.getModel().getValueAt(row, DeviceTableModel.IMEIcolumn).toString();
            String sim = devicesTable.getModel().getValueAt(row, DeviceTableModel.simColumn).toString();
            if ((sim.equals("1") &&
                            Validation.isPhone(devicesTable.getModel().getValueAt(row, DeviceTableModel.phone1Column).toString(), false))
                    || (sim.equals("2") &&
                            Validation.isPhone(devicesTable.getModel().getValueAt(row, DeviceTableModel.phone2Column).toString(), false)))
                imeis.add(imei);
            else
                errorIms.add(imei);
        }

        // Reports the first failing IMEI, and with several failures also their count, such as
        // "imei,.. (3)"; the valid devices are still contacted.
        if (!errorIms.isEmpty()) {
            showMessage(language[444] + " : " + errorIms.get(0) +
                    (errorIms.size() == 1? "." : ",.. (" + errorIms.size() + ")"), language[12]);
        }
        if (!imeis.isEmpty())
            HostConnection.callDevices(imeis, user_name);

    }

    /**
     * Exports the remote-actions report to .xls, naming it after the kind of the first entry. The
     * report must hold at least one entry, since getFirst is read.
     */
    private void remote2excelButtonActionPerformed(java.awt.event.ActionEvent evt)                                                   
    {                                                       
        WriteExcel remoteRep = new WriteExcel();
//установка имени файла по умолчанию
        String type = "";
        // entryType -1 and 1 map to language[87], 0 to language[197], 2 to language[198] and 3 to
        // language[199]; other values leave the name part empty.
        switch (((RemoteReportEntry)((RemoteReportTableModel) remoteReportTable.getModel()).
                getData().getFirst()).entryType){
            case -1:
            case 1:
                type = language[87];
                break;
            case 0:
                type = language[197];
                break;
            case 2:
                type = language[198];
                break;
            case 3:
                type = language[199];
                break;
        }
        // HTML tags are stripped and line breaks become spaces so the label can be used in a file
        // name.
        type = type.replaceAll("</?html>","").replaceAll("<br>"," ");

        CommonUtils.setFileChooserExcelMode(saveReportFileChooser);
        // A one-day range names the file with a single date instead of "from - till".
        if(!df.format(firstDateField.getDate()).equals(df.format(secondDateField.getDate()))) {
            saveReportFileChooser.setSelectedFile(new File("Reports/" + type + " " +
                    df.format(firstDateField.getDate()) + " - " +
                    df.format(secondDateField.getDate()) + ".xls"));
        } else {
            saveReportFileChooser.setSelectedFile(new File("Reports/" + type + " " +
                    df.format(firstDateField.getDate()) + ".xls"));
        }
        int returnVal = saveReportFileChooser.showDialog(this, language[90]);
        if (returnVal == JFileChooser.APPROVE_OPTION){
            File file = saveReportFileChooser.getSelectedFile();
            if (file.exists()) {
                prepareConfirm(language[178], language[179]);
                boolean res = ((ConfirmDialog)confirmDialog).showDialog();
                if(!res){
                    remote2excelButtonActionPerformed(evt);
                    return;
                }
            }
            remoteRep.setOutputFile(file.getAbsolutePath());                                                                 

            try {
                remoteRep.writeRemoteReport(
                        ((RemoteReportTableModel) remoteReportTable.getModel()).getData(),
                        remoteReportTable.getModel().getColumnName(1));
            } catch (IOException | WriteException ex) {
                log(StandardError.DATA, ex);                
                showError(language[136], language[12]);
            }
        }
    }

    /**
     * XML export of the remote-actions report; WriteXML gets a flag telling whether column 1 is
     * titled language[77].
     */
    private void remote2xmlButtonActionPerformed(java.awt.event.ActionEvent evt)
    {                                                            
        String type = "";
        switch (((RemoteReportEntry)((RemoteReportTableModel) remoteReportTable.getModel()).
                getData().getFirst()).entryType){
            case -1:
            case 1:
                type = language[87];
                break;
            case 0:
                type = language[197];
                break;
            case 2:
                type = language[198];
                break;
            case 3:
                type = language[199];
                break;
        }
        type = type.replaceAll("</?html>","").replaceAll("<br>"," ");

        CommonUtils.setFileChooserXmlMode(saveReportFileChooser);
        saveReportFileChooser.setSelectedFile(new File("Reports/" + type + " " +
                df.format(firstDateField.getDate()) + " - " +
                df.format(secondDateField.getDate()) + ".xml"));
        int returnVal = saveReportFileChooser.showDialog(this, language[90]);
        if (returnVal == JFileChooser.APPROVE_OPTION){
            File file = saveReportFileChooser.getSelectedFile();
            if (file.exists()) {
                prepareConfirm(language[178], language[179]);
                boolean res = ((ConfirmDialog)confirmDialog).showDialog();
                if(!res){
                    remote2xmlButtonActionPerformed(evt);
                    return;
                }
            }
            WriteXML.setOutputFile(file.getAbsolutePath());

            try {
                WriteXML.writeRemoteReport(((RemoteReportTableModel) remoteReportTable.getModel())
                                .getData(), remoteReportTable.getModel().getColumnName(1).
                        equals(MainWindow.language[77]));
            } catch (FileNotFoundException ex) {
                log(StandardError.FILE, ex);
                showError(language[136], language[12]);
            }
        }

    }

    /**
     * Sends a settings file to the selected devices. The first row's type chooses the file filter:
     * the language[189] type uses tc65Filter, "TU41" uses tu41Filter and every other type uses
     * atm2Filter. Only the language[189] test must match across the rows.
     */
    private void remoteSettingsActionPerformed(java.awt.event.ActionEvent evt)
    {
        int rows[] = devicesTable.getSelectedRows();
        if (rows == null || rows.length < 1)
            return;
        String[] imeis = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = devicesTable.convertRowIndexToModel(rows[i]);
        }

        boolean tc65 = devicesTable.getModel().getValueAt(rows[0], DeviceTableModel.devTypeColumn).equals(language[189]);
        boolean tu41 = devicesTable.getModel().getValueAt(rows[0], DeviceTableModel.devTypeColumn).equals("TU41");
        imeis[0] = devicesTable.getModel().getValueAt(rows[0], DeviceTableModel.IMEIcolumn).toString();
        for(int i = 1; i < rows.length; i++) {
            imeis[i] = devicesTable.getModel().getValueAt(rows[i], DeviceTableModel.IMEIcolumn).toString();
            if (devicesTable.getModel().getValueAt(rows[i], DeviceTableModel.devTypeColumn).equals(language[189]) != tc65) {
                showError(language[2], language[12]);
                return;
            }
        }
        if (tc65)
            openConfFCh.setFileFilter(tc65Filter);
        else
            if (tu41)
                openConfFCh.setFileFilter(tu41Filter);
            else
                openConfFCh.setFileFilter(atm2Filter);
        openConfFCh.setVisible(true);
        int returnVal = openConfFCh.showOpenDialog(this);
        File file;
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            file = openConfFCh.getSelectedFile();
            try (InputStream is = new FileInputStream(file)) {
                byte[] b = new byte[is.available()];
                is.read(b);
                // Same password flow as the firmware update: missing service passwords are entered
                // once for all such devices or, when only some are missing, those devices may be
                // skipped.
                String[] saved = ParseFiles.getServicePass(imeis);
                int notSaved = 0;
                for (String aSaved : saved) {
                    if (aSaved == null) {
                        notSaved++;
                    }
                }
                if (notSaved > 0) {
                    if (notSaved != imeis.length) {
                        unsavedLabel.setText(language[241] + " " + notSaved + " " + language[242]);
                        notSavedPanel.setVisible(true);
                        notEnterRadio.setSelected(true);
                        notEnterRadioActionPerformed(new ActionEvent(notSavedPanel, 0, ""));
                        inputDialog.setPreferredSize(new Dimension(500, 265));
                        inputDialog.setSize(inputDialog.getPreferredSize());
                    } else {
                        notSavedPanel.setVisible(false);
                        enterRadio.setSelected(true);
                        enterRadioActionPerformed(new ActionEvent(notSavedPanel, 0, ""));
                        inputDialog.setPreferredSize(new Dimension(500, 170));
                        inputDialog.setSize(inputDialog.getPreferredSize());
                    }
                    String pass = showInput(language[218]);
                    if (((InputDialog) inputDialog).getCancel()) {
                        return;
                    }
                    int j = 0;
                    if (enterRadio.isSelected()) {
                        String[] newIms = new String[notSaved];
                        for (int i = 0; i < saved.length; i++) {
                            if (saved[i] == null) {
                                saved[i] = pass;
                                newIms[j] = imeis[i];
                                j++;
                            }
                        }
                        if (remBox.isSelected()) {
                            ParseFiles.rememberServicePass(newIms, pass);
                        }
                    } else { //не вводить
                        String[] ims = new String[imeis.length - notSaved];
                        j = 0;
                        for (int i = 0; i < imeis.length; i++) {
                            if (saved[i] != null) {
                                ims[j] = imeis[i];
                                j++;
                            }
                        }
                        imeis = ims;
                    }
                }
                // The tc65 flag tells HostConnection which kind of settings file is being sent.
                HostConnection.sendRemoteSettings(imeis, b, tc65, saved, user_name + ": "
                        + file.getCanonicalPath());
            }
            catch (IOException e) {
                log(StandardError.FILE, e);
                showError(language[169], language[12]);
            }
        }
    }

    private void newDevsTableComponentShown(java.awt.event.ComponentEvent evt) {
    }
    
    /**
     * Handles a click on the new devices table: obtains the current selection,
     * blocks the clicked device for editing or releases the previously blocked one.
     * Columns are: 0 - imei, 1 - number of connections, 2 - firmware, 3 - hardware, 
     * 4 - call time, 5 - sms time, 6 - firm time, 7 - date of last online event, 
     * 8 - blockedByMe etc..
     * @param evt 
     */
    public static void newDevsTableMouseClicked(java.awt.event.MouseEvent evt) {
        
        // synchronise on the table so that clicks are handled one at a time
        synchronized (MainWindow.newDevsTable) {
            // Runs under the table lock, shared with the port-choosing worker in the constructor,
            // and only when exactly one row is selected.
            if(newDevsTable.getSelectedRowCount() != 1) return; // no meaning to continue unless exactly one row is selected
            
            NewDevsTableModel model = (NewDevsTableModel) newDevsTable.getModel();
            String blockedImei = null; 
            // With no device blocked, blockedDevice is null and the exception leaves blockedImei
            // null.
            try {
                blockedImei = DeviceTableModel.blockedDevice.getImei();
            }
            catch (NullPointerException e) {}
            //we may have multiple selections, but since we allow only one row selection, get only the first one
            int row = newDevsTable.convertRowIndexToModel(newDevsTable.getSelectedRow());
            newDevsTable.getSelectedColumn();
            Object o = model.getValueAt(row, 0);
            if (o == null) return;
            String imei = o.toString();
            // Columns 2 and 3 hold the approve and reject buttons set up in resetNewDevsHeader.
            // Clicking one on the device this user last blocked releases the block without a
            // dialog.
            if ((newDevsTable.getSelectedColumn() == 2) || (newDevsTable.getSelectedColumn() == 3)) {
                if (blockedImei != null && blockedImei.equals(imei) && model.getRow(blockedImei) != -1 &&
                    lastImei.equals(imei) && !lastImei.isEmpty()) {
                    //clear blocking when column 2 or 3 of our own device is clicked, without a dialog
                    newDevsTable.setValueAt("", model.getRow(blockedImei), 8);
                    DBHelper.unblockDevice(blockedImei, user_name);
                    DeviceTableModel.blockedDevice = null;
                    lastImei = "";
                }
                return; 
            }
            
            Copier.copyTableCell(newDevsTable);
            // The previous click time is kept for the one-minute check below; a null event from
            // the selection listener does not count as a click.
            long lastClick = moveToMainScreenTime;
            if (evt != null) {
                moveToMainScreenTime = System.currentTimeMillis();
            }
            
            if (newDevsTable.getSelectedRowCount() == 1) {
                // Moving to another row while a different device is still blocked by this user
                // asks whether to discard its changes. Discarding releases the old block without
                // blocking the new row; keeping reselects the blocked row.
                if (blockedImei != null && (!blockedImei.equals(imei)) && model.getRow(blockedImei) != -1 &&
                    (!lastImei.equals(imei)) && (!lastImei.isEmpty())) {
                    // another device is blocked by us: ask whether to discard its changes
                    newDevsTable.clearSelection();
                    newDevsTable.editingStopped(null);
                    boolean discardChanges = (new ConfDialog(mw, true)).showDialog(MainWindow.language[457], MainWindow.language[455]);
                    if (discardChanges) { //remove "blockedByMe" from the blocked device, but do not block the new one
                        newDevsTable.setValueAt("", model.getRow(blockedImei), 8);
                        DBHelper.unblockDevice(blockedImei, user_name);
                        DeviceTableModel.blockedDevice = null;  //when it will be blocked anew, this object will be created again
                        lastImei = imei; //do not block it if user doesn't edit anything
                    
                    }
                    else {
                        newDevsTable.setRowSelectionInterval(model.getRow(blockedImei), model.getRow(blockedImei));
                    }
                    return;
                } else {
                    lastImei = imei;
                }
                // Only the editable columns 4, 5 and 6 block a device; other columns just select
                // it.
                if (newDevsTable.getSelectedColumn() != 4 && newDevsTable.getSelectedColumn() != 5 && 
                        newDevsTable.getSelectedColumn() != 6) return;//only the editable time columns block the device
                // A device blocked by someone else cannot be edited, so the selection is dropped.
                if (model.getDevice(imei).isBlocked(user_name)) {
                    showError(MainWindow.language[456], MainWindow.language[12]); //already being edited
                    newDevsTable.clearSelection();
                    newDevsTable.editingStopped(null);
                    return;
                }   
                // Blocks the device when this user does not hold it yet, or when more than 60
                // seconds have passed since the previous click, which renews the block. For
                // example, a click 90 seconds after the last one blocks again. Column 8 shows
                // "blockedByMe".
                if (imei != null && (!model.getDevice(imei).isBlockedByMe(user_name) || 
                        serverSettings.currentServerTimeMillis() - lastClick > 60000L)
                        && !model.getDevice(imei).isBlocked(user_name)
                        && newDevsTable.isVisible()
                        )  {//block current device so that others can't change it
                    //also done when a minute has passed since the last click
                    newDevsTable.setValueAt("blockedByMe", row, 8);
                    DeviceTableModel.blockedDevice = model.getDevice(imei);
                    DBHelper.blockDevice(imei, user_name);   
                }
            }
        }    
    }
    
    private void newDevsTableMouseEntered(java.awt.event.MouseEvent evt) {
    }

    private void jTabbedPane1ComponentShown(final java.awt.event.ComponentEvent evt) {
    }

    private void smsATMActionPerformed(final java.awt.event.ActionEvent evt) {
        try {
            showSendSmsDialog();
        } catch (IOException e) {
            MainWindow.log(StandardError.DATA, e);
        }
    }

    /**
     * Show SMS dialog
     * @throws IOException
     */
    private void showSendSmsDialog() throws IOException {
        // Devices outside the "ATM" plus two digits pattern use the older sms.ini list; otherwise
        // smsNew.ini is used.
        HashMap<String, String[]> smsMap;
        
        boolean atLeastOneOldDeviceSelected = checkIfAtLeastOneOldDeviceSelected();
        if (atLeastOneOldDeviceSelected) {
            smsMap = ParseFiles.getListOfAtmSms("sms", "sms.ini", atLeastOneOldDeviceSelected);
        } else {
            smsMap = ParseFiles.getListOfAtmSms("sms", "smsNew.ini", atLeastOneOldDeviceSelected);
        }
        smsATMDialog = new SmsAtmDialog(this, true, smsMap);
        smsATMDialog.setLanguage(MainWindow.language, smsMap);
        smsATMDialog.setSize(smsATMDialog.getPreferredSize());
        smsATMDialog.setLocationRelativeTo(MainWindow.jTabbedPane1);
        smsATMDialog.setModal(true);
        smsATMDialog.setVisible(true);

        return;
    }

    /**
     * checkIfAtLeastOneOldDeviceSelected 
     * @return is at least one selected device of a model other than ATMnn ?
     */
    public static boolean checkIfAtLeastOneOldDeviceSelected() {
        // The table is null before initComponents, and then no device counts as selected.
        if (devicesTable == null) {
            return false;
        }
        
        int[] rows = devicesTable.getSelectedRows();
        for (final int row : rows) {
            // Reads column 15 through the view, matching the view rows returned by
            // getSelectedRows. "ATM21" counts as new; "ATM2" or "TU41" counts as old.
            final String deviceModel = devicesTable.getValueAt(row, 15).toString();
            if (!deviceModel.matches("ATM[0-9]{2}")) {
                return true;
            }
        }
        return false;
    }
    
    private void rPopUpComponentShown(java.awt.event.ComponentEvent evt) {
    }

    /**
     * Partial report button
     *
     * @param evt
     */
    private void formReportButton1ActionPerformed(final java.awt.event.ActionEvent evt) {
        // With no selection getSelectedRow is -1, conversion throws, and the request is logged and
        // dropped.
        int row = devicesTable.getSelectedRow();
        try {  //remap the row to the model
            row = devicesTable.convertRowIndexToModel(row);
        } catch (IndexOutOfBoundsException e) {
            MainWindow.log(StandardError.MARKING, e);
            return;
        }
        final String imei = devicesTable.getModel().getValueAt(row, DeviceTableModel.IMEIcolumn).toString();
        // Only a 15- or 16-digit IMEI is sent.
        if (!imei.matches("\\d{15,16}")) {
            return;
        }

        // The button stays disabled and the wait cursor stays on until reportLoaded("PARTIAL")
        // runs.
        formReportButton1.setEnabled(false);
        formReportButton1.getParent().setCursor(waitCursor);
        // The end date is moved forward by 86400000 ms so the whole last day is included.
        Date d1 = firstDateField1.getDate();
        // the report between first and second date includes this second date
        // therefore, the second date for SQL is one day more
        Date d2 = new Date(secondDateField1.getDate().getTime() + 1000 * 3600 * 24);

        if (connectionsRadio.isSelected()) {
            DBHelper.getGPRSReport(d1, d2, imei);
        } else if (warnRadio.isSelected()) {
            DBHelper.getWarnReport(d1, d2, imei);
        } else {
            // Combo index 0 asks for the GPIO report, 1 for the state report and 2 for the
            // settings report.
            switch (commandTypeCombo.getSelectedIndex()) {
                case 0:
                    DBHelper.getCommandGpioReport(d1, d2, imei);
                    break;
                case 1:
                    DBHelper.getCommandStateReport(d1, d2, imei);
                    break;
                case 2:
                    DBHelper.getCommandSettingsReport(d1, d2, imei);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Requests the report chosen by the radio buttons over the dates, with the end moved forward a
     * day so it is included. Each branch first checks the dates, and the button waits for
     * reportLoaded("ALL").
     */
    private void formReportButtonActionPerformed(final java.awt.event.ActionEvent evt) {
        final Date one = firstDateField.getDate();
        Date two = secondDateField.getDate();
        two = new Date(two.getTime() + 1000 * 3600 * 24);

        if (newDevsRadio.isSelected()) {
            if (!repDatesValid()) {
                return;
            }
            DBHelper.getDevicesReport(one, two);
        } else if (callsRadio.isSelected()) {
            if (!repDatesValid()) {
                return;
            }
            // Remote-action report kinds: 0 calls, 2 firmware, 3 settings and 1 SMS, matching the
            // entryType names in the export handlers.
            DBHelper.getRemoteReport(one, two, 0);
        } else if (firmRadio.isSelected()) {
            if (!repDatesValid()) {
                return;
            }
            DBHelper.getRemoteReport(one, two, 2);
        } else if (setRadio.isSelected()) {
            if (!repDatesValid()) {
                return;
            }
            DBHelper.getRemoteReport(one, two, 3);
        } else if (smsRadio.isSelected()) {
            if (!repDatesValid()) {
                return;
            }
            DBHelper.getRemoteReport(one, two, 1);
        } else if (allConnectionsRadio.isSelected()) {
            if (!repDatesValid()) {
                return;
            }
            DBHelper.getAllConnectionsReport(one, two);
        } else if (allCommandsRadio.isSelected()) {
            if (!repDatesValid()) {
                return;
            }
            DBHelper.getAllCommandsReport(one, two);
        } else if (allWarnings.isSelected()) {
            if (!repDatesValid()) {
                return;
            }
            DBHelper.getAllWarnsReport(one, two);
        } else {
            return;
        }

        formReportButton.setEnabled(false);
        formReportButton.getParent().setCursor(waitCursor);
    }
    
    /**
     * Restore the report button after a report has been loaded
     * @param report
     * @param connected 
     */
    public static void reportLoaded(final String report, final boolean connected) {
        // "ALL" restores the report for all devices and "PARTIAL" the per-device report; the
        // button is usable again only when still connected.
        if ("ALL".equals(report)) {
            formReportButton.getParent().setCursor(defaultCursor);
            formReportButton.setEnabled(connected);
        } else if ("PARTIAL".equals(report)) {
            formReportButton1.getParent().setCursor(defaultCursor);
            formReportButton1.setEnabled(connected);
        }
    }
    
    /**
     * Opens the site in the default browser.
     */
    private void radiofidLabelMouseClicked(java.awt.event.MouseEvent evt) {
        BareBonesBrowserLaunch.openURL("http://www.vendor.example/");
    }
    
    /**
     * Opens the user guide, whose path includes the version with dots replaced by underscores.
     */
    private void irzLabelMouseClicked(java.awt.event.MouseEvent evt) {
        BareBonesBrowserLaunch.openURL("https://www.vendor.example/upload/files/collector/" + version.replace('.', '_') + "/Collector_Dispatcher_UserGuide_RU.pdf");
    }
    
    private void editDeviceItemStateChanged(java.awt.event.ItemEvent evt) {
    }

    private void deleteDeviceItemStateChanged(java.awt.event.ItemEvent evt) {
    }

    private void updateDeviceItemStateChanged(java.awt.event.ItemEvent evt) {
    }
    
    private void callDeviceItemStateChanged(java.awt.event.ItemEvent evt) {
    }

    private void remoteSettingsItemStateChanged(java.awt.event.ItemEvent evt) {
    }
    
    private void smsATMItemStateChanged(java.awt.event.ItemEvent evt) {
    }
    
    private void radiofidLabel1MouseClicked(java.awt.event.MouseEvent evt) {
        BareBonesBrowserLaunch.openURL("http://www.vendor.example/");
    }

    private void irzLabel1MouseClicked(java.awt.event.MouseEvent evt) {
        irzLabelMouseClicked(evt);
    }

    private void radiofidLabel2MouseClicked(java.awt.event.MouseEvent evt) {
        radiofidLabel1MouseClicked(evt);
    }

    private void irzLabel2MouseClicked(java.awt.event.MouseEvent evt) {
        irzLabelMouseClicked(evt);
    }

    /**
     * The confirm dialog returns the stored result from its blocking showDialog once it is hidden.
     */
    private void confOkActionPerformed(java.awt.event.ActionEvent evt) {
        ((ConfirmDialog) confirmDialog).setResult(true);
        confirmDialog.setVisible(false);
    }

    private void confCancelActionPerformed(java.awt.event.ActionEvent evt) {
        ((ConfirmDialog) confirmDialog).setResult(false);
        confirmDialog.setVisible(false);
    }
    
    private void errOkActionPerformed(java.awt.event.ActionEvent evt) {
        errorDialog.setVisible(false);
    }

    private void messOkActionPerformed(java.awt.event.ActionEvent evt) {
        messageDialog.setVisible(false);
    }
    
    /**
     * Cancelling stores an empty result and raises the cancel flag, which callers test through
     * getCancel after showInput returns.
     */
    private void inputCancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        ((InputDialog) inputDialog).setResult("");
        inputDialog.setVisible(false);
        inputField.setText("");
        ((InputDialog) inputDialog).setCancel(true);
    }
    
    private void fileChooserComponentShown(java.awt.event.ComponentEvent evt) {
    }

    private void opCreateButtonActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void radiofidLabel3MouseClicked(java.awt.event.MouseEvent evt) {
        BareBonesBrowserLaunch.openURL("http://www.vendor.example/");
    }

    private void irzLabel3MouseClicked(java.awt.event.MouseEvent evt) {
        irzLabelMouseClicked(evt);
    }
    
    /**
     * A password shorter than 4 characters is marked invalid and the dialog stays open.
     * inputFieldKeyReleased caps input at 6, so accepted passwords have 4 to 6 characters after
     * trimming.
     */
    private void inputOkButtonActionPerformed(java.awt.event.ActionEvent evt) {
        showValid(inputField, true);
        inputField.setText(new String(inputField.getPassword()).trim());
        if (inputField.getPassword().length < 4) {
            showValid(inputField, false);
        }
        else {
            ((InputDialog) inputDialog).setCancel(false);
            ((InputDialog) inputDialog).setResult(new String(inputField.getPassword()).trim());
            inputField.setText("");
            inputDialog.setVisible(false);
        }
    }

    private void newDevsPanelFocusGained(java.awt.event.FocusEvent evt) {
    }

    /**
     * Showing the new-devices tab refreshes the free ports and starts the two-minute inactivity
     * clock.
     */
    private void newDevsPanelComponentShown(java.awt.event.ComponentEvent evt) {
        HostConnection.getFreeComs();
        moveToMainScreenTime = System.currentTimeMillis();
    }

    private void newDevsPanelComponentHidden(java.awt.event.ComponentEvent evt) {
    }

    private void formComponentHidden(java.awt.event.ComponentEvent evt) {
    }

    private void stopInstantActionPerformed(java.awt.event.ActionEvent evt) {
        instantDialog.setVisible(false);
    }

    /**
     * The progress bar restarts from 0 each time the dialog appears.
     */
    private void instantDialogComponentShown(java.awt.event.ComponentEvent evt) {
        instantProgress.setValue(0);
    }

    private void licenseBoxActionPerformed(java.awt.event.ActionEvent evt) {
        licenseOk.setEnabled(licenseBox.isSelected());
    }

    /**
     * Refusing the licence ends the program.
     */
    private void licenseCancelActionPerformed(java.awt.event.ActionEvent evt) {
        System.exit(0);
    }

    /**
     * Acceptance is recorded so that main asks again only when ParseFiles.askLicense says so.
     */
    private void licenseOkActionPerformed(java.awt.event.ActionEvent evt) {
        ParseFiles.licenseAsked();
        licenseDialog.setVisible(false);
    }
    
    private void inputFieldActionPerformed(java.awt.event.ActionEvent evt) {
        /* Enter acts as the OK button */
        this.inputOkButtonActionPerformed(evt);
    }

    /**
     * Closing the dialog window counts as a cancel.
     */
    private void inputDialogWindowClosed(java.awt.event.WindowEvent evt) {
        inputField.setText("");
        ((InputDialog) inputDialog).setCancel(true);
        ((InputDialog) inputDialog).setResult("");
    }
    
    private void dbStatsLabelMouseClicked(final java.awt.event.MouseEvent evt) {
    }

    private void devStatsLabelMouseClicked(java.awt.event.MouseEvent evt) {
    }

    /**
     * Same as the main language box, and it also rebuilds languageBox1 so both lists show the new
     * choice first.
     */
    private void licenseLangBoxActionPerformed(java.awt.event.ActionEvent evt) {
        if (licenseLangBox.getSelectedItem() != null) {
            final String lang = licenseLangBox.getSelectedItem().toString();
            setLanguage(lang, true);
        }
        
        try {
            final String fileName = Writables.getDispatcherAppDir() + "lang/selected.ini";
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
                pw.println(licenseLangBox.getSelectedItem().toString());
            }
        } catch (IOException ex) {
            MainWindow.log(StandardError.FILE, ex);
        }
        
        fillLangs();
        licenseLangBox.setModel(new DefaultComboBoxModel(languages));
        licenseLangBox.setRenderer(rend);
        languageBox1.setModel(new DefaultComboBoxModel(languages));
        languageBox1.setRenderer(rend);
    }

    private void licenseLangBoxPropertyChange(java.beans.PropertyChangeEvent evt) {
    }

    private void saveCurStateIcMouseClicked(java.awt.event.MouseEvent evt) {
    }

	/**
	 * True while the login panel is showing; showLogin writes it first, and
	 * enterButtonActionPerformed clears it as soon as a login starts.
	 */
	private static boolean showing = true;

	/**
	 * Re-lays out the tabs for the new size. Headers, settings panels and the new-devices table
	 * are centred with x = (width - panel width) / 2, so a 1225-pixel width with a 1160-pixel
	 * panel gives x 32. The reports sit at the bottom and the devices table takes the height left
	 * between them and the header.
	 */
	private void formComponentResized(java.awt.event.ComponentEvent evt) {

		int w = getContentPane().getSize().width;
		int h = getHeight();

		jLayeredPane4.setPreferredSize(new Dimension(w, h));
		jLayeredPane4.setSize(jLayeredPane4.getPreferredSize());
		jTabbedPane1.setPreferredSize(new Dimension(w, h));
		jTabbedPane1.setSize(jTabbedPane1.getPreferredSize());

		curPanel.setLocation((w - curPanel.getWidth()) / 2, curPanel.getLocation().y);
		curNewPanel.setLocation((w - curNewPanel.getWidth()) / 2, curNewPanel.getLocation().y);
		languageBox1.setLocation(curPanel.getLocation().x + curPanel.getWidth() - languageBox1.getWidth() - 50,
				languageBox1.getLocation().y);
		jLayeredPane1.setLocation(curPanel.getLocation().x, jLayeredPane1.getLocation().y);

		Dimension contSize = getContentPane().getSize();

		// The reports end 25 pixels above the links: y = height - 25 - link height - reports
		// height.
		reportsPanel.setLocation(curPanel.getLocation().x + 50,
				contSize.height - 25 - radiofidLabel.getHeight() - reportsPanel.getHeight());
		validDataLabel.setLocation(curPanel.getLocation().x,
				contSize.height - 25 - radiofidLabel.getHeight() - reportsPanel.getHeight() - 20);

		jLayeredPane1.setSize(jScrollPane1.getPreferredSize().width, contSize.height - 25 - radiofidLabel.getHeight()
				- reportsPanel.getHeight() - 20 - 13 - curPanel.getHeight());
		jScrollPane1.setSize(jLayeredPane1.getSize());
		// With the report panels collapsed, the reports drop by their height and the table grows
		// by the same amount, keeping the state set by dbStatsLabelMouseReleased.
		if (!report1Panel.isVisible()) {
			reportsPanel.setLocation(reportsPanel.getLocation().x, reportsPanel.getLocation().y + report1Panel.getHeight());
			validDataLabel.setLocation(curPanel.getLocation().x,
					contSize.height - 25 - radiofidLabel.getHeight() - reportsPanel.getHeight() - 20 + report1Panel.getHeight());
			jLayeredPane1.setSize(jLayeredPane1.getWidth(), jLayeredPane1.getHeight() + report1Panel.getHeight());
			jScrollPane1.setSize(jLayeredPane1.getSize());

		}

		int x = 10;
		// Links sit 28 pixels above the bottom: the logo at the left, the guide flush right, the
		// support link 30 pixels right of the logo.
		int y = contSize.height - radiofidLabel.getHeight() - 28;
		int ix = contSize.width - irzLabel.getSize().width - 10;
		int sx = 10 + radiofidLabel.getSize().width + 30;
		int ex = w / 2 - noIrzConnLabel.getSize().width / 2;

		radiofidLabel.setLocation(x, y);
		irzLabel.setLocation(ix, y);
		support.setLocation(sx, y + 2);
		noIrzConnLabel.setLocation(ex, y + 3);

		servHeaderPanel.setLocation((w - servHeaderPanel.getWidth()) / 2, servHeaderPanel.getLocation().y);

		servSetInTab.setLocation((w - servSetInTab.getWidth()) / 2, servSetInTab.getLocation().y);

		servDelTab.setInnerLocation(w);

		radiofidLabel1.setLocation(x, y);
		irzLabel1.setLocation(ix, y);
		support1.setLocation(sx, y + 2);
		radiofidLabel3.setLocation(x, y);
		irzLabel3.setLocation(ix, y);
		support3.setLocation(sx, y + 2);

		jScrollPane3.setLocation((w - jScrollPane3.getWidth()) / 2, jScrollPane3.getLocation().y);
		// The new-devices table keeps its size while it fits in height - 165 with 20 pixels to
		// spare; otherwise its pane is set to height - 125.
		if (newDevsTable.getHeight() + 20 < h - 165)
			jScrollPane3.setPreferredSize(new Dimension(jScrollPane3.getPreferredSize().width, jScrollPane3.getPreferredSize().height));
		else
			jScrollPane3.setPreferredSize(new Dimension(jScrollPane3.getPreferredSize().width, h - 125));
		jScrollPane3.setSize(jScrollPane3.getPreferredSize());

		radiofidLabel2.setLocation(x, y);
		irzLabel2.setLocation(ix, y);
		support2.setLocation(sx, y + 2);

	}

	private void searchSetButtonMouseClicked(java.awt.event.MouseEvent evt) {
	}

	private void devCheckActionPerformed(java.awt.event.ActionEvent evt) {
	}

	/**
	 * The twelve values are saved in the order that searchSetDialogComponentShown reads them back.
	 */
	private void saveSearchSetActionPerformed(java.awt.event.ActionEvent evt) {
		ParseFiles.rememberSearchSettings(imeiCheck.isSelected(), descrCheck.isSelected(), connCheck.isSelected(),
				addressCheck.isSelected(), servAddressCheck.isSelected(), firmCheck.isSelected(), simCheck.isSelected(),
				phoneCheck.isSelected(), timeCheck.isSelected(), otapCheck.isSelected(), devCheck.isSelected(), ccidCheck.isSelected());
		searchSetDialog.setVisible(false);
	}

	private void searchButtonMouseClicked(java.awt.event.MouseEvent evt) {
	}

	/**
	 * Loads the saved search options into the twelve boxes by index.
	 */
	private void searchSetDialogComponentShown(java.awt.event.ComponentEvent evt) {
		searchSetDialog.setSize(searchSetDialog.getPreferredSize());
		boolean[] s = ParseFiles.getSearch();
		imeiCheck.setSelected(s[0]);
		descrCheck.setSelected(s[1]);
		connCheck.setSelected(s[2]);
		addressCheck.setSelected(s[3]) ;
		servAddressCheck.setSelected(s[4]);
		firmCheck.setSelected(s[5]);
		simCheck.setSelected(s[6]);
		phoneCheck.setSelected(s[7]);
		timeCheck.setSelected(s[8]);
		otapCheck.setSelected(s[9]);
		devCheck.setSelected(s[10]);
		ccidCheck.setSelected(s[11]);
	}

	private void searchFieldActionPerformed(java.awt.event.ActionEvent evt) {
		// Enter in the search field runs the same search as the button, through a synthetic
		// release event.
		searchButtonMouseReleased(new MouseEvent(searchField, 1, 0, 1, 1, 1, 1, true));
	}

	private void searchNewFieldActionPerformed(java.awt.event.ActionEvent evt) {
		searchNewButtonMouseReleased(new MouseEvent(searchNewField, 1, 0, 1, 1, 1, 1, true));
	}

	private void opCancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
		operCreateDialog.setVisible(false);
	}

	/**
	 * Skipping the password empties and disables the field and clears the remember box, so nothing
	 * can be saved by mistake.
	 */
	private void notEnterRadioActionPerformed(java.awt.event.ActionEvent evt) {

		inputField.setText("");
		inputField.setEnabled(false);
		remBox.setEnabled(false);
		remBox.setSelected(false);

	}
	private void enterRadioActionPerformed(java.awt.event.ActionEvent evt) {

		inputField.setEnabled(true);
		remBox.setEnabled(true);

	}

	private void setPassActionPerformed(java.awt.event.ActionEvent evt) {
		savePassDialog.setSize(savePassDialog.getPreferredSize());
		savePassDialog.setModal(true);
		savePassDialog.setVisible(true);
	}

	private void savePassDialogComponentShown(java.awt.event.ComponentEvent evt) {
	}

	private void servConnectLabelMouseClicked(java.awt.event.MouseEvent evt) {
	}

	/**
	 * User login.
	 *
	 */
	private void enterButtonActionPerformed(java.awt.event.ActionEvent evt) {

		// Marked as no longer showing before the checks, so connection-state handlers do not bring
		// the panel back during the attempt.
		showing = false;

		String name = nameField.getText().trim();
		String pass = (new String(passField.getPassword())).trim();
		// The entered values are kept even when validation fails below.
		user_name = name;
		user_pass = pass;

		if (name.isEmpty() || pass.isEmpty()) {
			if (name.isEmpty())
				showValid(nameField, false);
			if (pass.isEmpty())
				showValid(passField, false);
			return;
		} else {
			showValid(nameField, true);
			showValid(passField, true);
		}

		// The button stays disabled during the attempt; showLogin decides when it is enabled
		// again.
		enterButton.setEnabled(false);

		try {
			ParseFiles.rememberLastUser(name, name);
		} catch (IOException e) {
			log(StandardError.DATA, e);

		}

		loginPanel.setCursor(waitCursor);

		// The credentials are handed to HostConnection, and any earlier login thread is
		// interrupted first.
		HostConnection.rememberLoginData(user_name, user_pass);
		interruptThread(authThread);

		Runnable r = () -> {

			Thread t = null;
			// Zero forces a fresh rights query on the next device click.
			lastCheckLogin = 0;
			mainMode = false;
			HostConnection.login(user_name, user_pass, true);
			((NewDevsTableModel) newDevsTable.getModel()).abortRows();					
			((DeviceTableModel) devicesTable.getModel()).setDataVector(new ArrayList<>(), true, true);

			try {

				// The database login runs on its own thread with the server credentials, the
				// database host and the derived port.
				t = new Thread(() -> {
					try {
						DBHelper.setDbParams(new String[] { SQLIP.getHostAddress(), Integer.toString(SQLPORT), user_name, user_pass }, false);
						DBHelper.connectMySqlDb(System.currentTimeMillis());
					} catch (IOException | NumberFormatException ex) {
						log(StandardError.SERVER, ex);
					}

				});
				t.start();

				// wait up to 10 s for both the host and the database login to succeed
				for (int count = 0; count < 50; count++) {

					if( DBHelper.loginResult == 1 && HostConnection.loginResult == 3 )
						break;
					Thread.sleep(200);

					
				}

				log("Status: " + HostConnection.loginResult + " / " + DBHelper.loginResult);
				loginPanel.setCursor(defaultCursor);

				// On success, the login is hidden, delivery and server settings are requested and
				// the data listeners start. The account is also saved when the remember box is
				// ticked.
				if (DBHelper.loginResult == 1 && HostConnection.loginResult == 3) {

					showNoIrzConn(false);
					showSqlConnLost(false);

					showLogin(false, "loginOK");

					HostConnection.getDeliverySet(true);

					DBHelper.RefreshCommands.startListenGpioAndAdcData();
					DBHelper.RefreshCommands.startListenSmsUssdData();

					HostConnection.getServerSettings();

					allowUpdateTimeColumn.start();

					if (saveCheck.isSelected())
						try {
							ParseFiles.rememberServerAccount(user_name, user_pass);
						} catch (Exception e) {
							log(StandardError.DATA, e);
						}

				} else
					HostConnection.disconnect();

			} catch (InterruptedException e) {

				// Interrupting the login also interrupts the database connection thread.
				interruptThread(t);
				log( StandardError.SYSTEM, e);
				loginPanel.setCursor(defaultCursor);
			}

		};
		authThread = new Thread(r);
		authThread.start();

	}

	/**
	 * Only a live thread is interrupted; null is allowed.
	 */
	public static void interruptThread(Thread thread) {
		if (thread != null && thread.isAlive())
			thread.interrupt();
	}

	static boolean allowUpdateTimeColumnFlag = false;
	
	/**
	 * Ten seconds after a successful login, this timer sets allowUpdateTimeColumnFlag and keeps
	 * setting it every 10 seconds, since Swing timers repeat by default.
	 */
	static Timer allowUpdateTimeColumn = new Timer( 10000, e -> allowUpdateTimeColumnFlag = true );

	private void nameFieldFocusLost(java.awt.event.FocusEvent evt) {
	}

	/**
	 * Enter in the password field submits the login.
	 */
	private void passFieldActionPerformed(java.awt.event.ActionEvent evt) {
		enterButtonActionPerformed(evt);
	}

	private void loginPanelComponentShown(java.awt.event.ComponentEvent evt) {

	}

	private void jPanel13ComponentHidden(java.awt.event.ComponentEvent evt) {

	}

	/**
	 * After switching to screen.
	 * 
	 * @param evt
	 */
	private void jPanel13ComponentShown(java.awt.event.ComponentEvent evt) {

		enterRadio.setSelected(true);

	}

	/**
	 * Collapses or expands both report panels. The reports move by 185 pixels, the panel height,
	 * and the table, its scroll pane and the layered pane grow or shrink by the same amount.
	 */
	private void dbStatsLabelMouseReleased(java.awt.event.MouseEvent evt) {
		if (report1Panel.isVisible()) {
			report1Panel.setVisible(false);
			report1Panel1.setVisible(false);
			Point r = reportsPanel.getLocation();
			r.y += 185;
			reportsPanel.setLocation(r);
			validDataLabel.setLocation(curPanel.getLocation().x, r.y - 21);
			jScrollPane1.setSize(jScrollPane1.getWidth(), jScrollPane1.getHeight() + 185);
			devicesTable.setSize(devicesTable.getWidth(), devicesTable.getHeight() + 185);
			jLayeredPane1.setSize(jLayeredPane1.getWidth(), jLayeredPane1.getHeight() + 185);
		} else {
			report1Panel.setVisible(true);
			report1Panel1.setVisible(true);
			Point r = reportsPanel.getLocation();
			r.y -= 185;
			reportsPanel.setLocation(r);
			validDataLabel.setLocation(curPanel.getLocation().x, r.y - 21);
			jScrollPane1.setSize(jScrollPane1.getWidth(), jScrollPane1.getHeight() - 185);
			devicesTable.setSize(devicesTable.getWidth(), devicesTable.getHeight() - 185);
			jLayeredPane1.setSize(jLayeredPane1.getWidth(), jLayeredPane1.getHeight() - 185);
		}
	}

	private void devStatsLabelMouseReleased(java.awt.event.MouseEvent evt) {
		dbStatsLabelMouseReleased(evt);
	}

	/**
	 * Selects every devices row whose data matches the search and scrolls to the first match; an
	 * empty search does nothing. search returns model indexes, which selectRows converts to view
	 * rows.
	 */
	private void searchButtonMouseReleased(java.awt.event.MouseEvent evt) {

		final String search = searchField.getText().trim();

		if (search.isEmpty())
			return;

		devicesTable.clearSelection();
		formReportButton1.setEnabled(false);
		List<Integer> r = ((DeviceTableModel) devicesTable.getModel()).search(search);
		selectRows(devicesTable, r);

		if (r.size() > 0)
			devicesTable.scrollRectToVisible(new Rectangle(devicesTable.getCellRect(devicesTable.convertRowIndexToView(r.get(0)), 0, true)));

	}

	private void searchNewButtonMouseReleased(java.awt.event.MouseEvent evt) {

		final String search = searchNewField.getText().trim();

		if (search.isEmpty())
			return;

		newDevsTable.clearSelection();
		List<Integer> r = ((NewDevsTableModel) newDevsTable.getModel()).search(search);
		selectRows(newDevsTable, r);

		if (r.size() > 0)
			newDevsTable.scrollRectToVisible(new Rectangle(newDevsTable.getCellRect(newDevsTable.convertRowIndexToView(r.get(0)), 0, true)));

	}

	private void searchSetButtonMouseReleased(java.awt.event.MouseEvent evt) {
		searchSetDialog.setSize(searchSetDialog.getPreferredSize());
		searchSetDialog.setLocationRelativeTo(this);
		searchSetDialog.setVisible(true);

	}

	/**
	 * Saves the current state of all devices to .xls, named after language[13] and today's date.
	 */
	private void saveCurStateIcMouseReleased(java.awt.event.MouseEvent evt) {

		CommonUtils.setFileChooserExcelMode( MainWindow.saveReportFileChooser );
		MainWindow.saveReportFileChooser.setSelectedFile( new File( MainWindow.language[13] + " " + MainWindow.df.format( new Date( ) ) + ".xls" ) );

		final int returnVal = MainWindow.saveReportFileChooser.showDialog( this, MainWindow.language[90] );
		if (returnVal == JFileChooser.APPROVE_OPTION) {

			File file = MainWindow.saveReportFileChooser.getSelectedFile();
			if (file.exists()) {

				prepareConfirm( MainWindow.language[178], MainWindow.language[179] );
				boolean res = ((ConfirmDialog) MainWindow.confirmDialog).showDialog( );
				if( res == false ) {
					saveCurStateIcMouseReleased( evt );
					return;
				}
			}

			WriteExcel cur = new WriteExcel( );
			cur.setOutputFile( file.getAbsolutePath( ) );

			try {
				cur.writeCurrentReport( DeviceTableModel.devices );

			} catch (IOException | WriteException ex) {
				log(StandardError.DATA, ex);
				
				MainWindow.showError( MainWindow.language[136], MainWindow.language[12] );
 
			}
		}
	}

  /**
   * Checks the warning-delivery form and sends it to the server. Every border is reset first, and
   * only the ticked channels are checked.
   */
  private void saveDelSetButActionPerformed(java.awt.event.ActionEvent evt) {
    servSetTab.setCursor(waitCursor);
    boolean valid = true;
    showValid(afterField, true);
    showValid(delPhoneField, true);
    showValid(delTillHField, true);
    showValid(delTillMField, true);
    showValid(delSinceHField, true);
    showValid(delSinceMField, true);
    showValid(mailField, true);
    showValid(delMailTillHField, true);
    showValid(delMailTillMField, true);
    showValid(delMailSinceHField, true);
    showValid(delMailSinceMField, true);
    if (smsSendBox.isSelected()) {
      if (delTimeCheck.isSelected()) {
        if (!Validation.isTime(delSinceHField.getText(),
            delSinceMField.getText(), false)) {
          showValid(delSinceHField, false);
          showValid(delSinceMField, false);
          valid = false;
        }
        if (!Validation.isTime(delTillHField.getText(),
            delTillMField.getText(), false)) {
          showValid(delTillHField, false);
          showValid(delTillMField, false);
          valid = false;
        }
      }
      // Numbers are split on commas with optional spaces, so "a, b" gives two entries, and each
      // must be a valid phone number.
      String[] phones = delPhoneField.getText().trim().split(",[\\s]*");
      for (String n : phones) {
        if (!Validation.isPhone(n.trim(), false)) {
          showValid(delPhoneField, false);
          valid = false;
          break;
        }
      }
    }
    if (mailSendBox.isSelected()) {
      if (delTimeCheck2.isSelected()) {
        if (!Validation.isTime(delMailSinceHField.getText(),
            delMailSinceMField.getText(), false)) {
          showValid(delMailSinceHField, false);
          showValid(delMailSinceMField, false);
          valid = false;
        }
        if (!Validation.isTime(delMailTillHField.getText(),
            delMailTillMField.getText(), false)) {
          showValid(delMailTillHField, false);
          showValid(delMailTillMField, false);
          valid = false;
        }
      }
      String[] mailes = mailField.getText().trim().split(",[\\s]*");
      for (String n : mailes) {
        if (!Validation.isEmail(n.trim())) {
          showValid(mailField, false);
          valid = false;
          break;
        }
      }
    }
    // The delay must be a whole number from 2 to 10080, the number of minutes in seven days (7 *
    // 24 * 60).
    if (smsSendBox.isSelected() || mailSendBox.isSelected()) {
      try {
        int symb = Integer.parseInt(afterField.getText().trim());
        if (symb < 2 || symb > 10080) {
          throw new NumberFormatException();
        }
      } catch (NumberFormatException e) {
        log(StandardError.DATA, e);
        showValid(afterField, false);
        valid = false;
      }
    }
    if (!valid) {
      servSetTab.setCursor(defaultCursor);
      showError(language[53], language[12]);
      return;
    }
    // The list order is fixed and must match fillDelSet: SMS flag, phones, SMS window, mail flag,
    // addresses, mail window, online flag and delay. Flags are "+" or "-", and an unused window is
    // an empty string.
    LinkedList<String> set = new LinkedList<String>();
    if (smsSendBox.isSelected()) {
      set.add("+");
    } else {
      set.add("-");
    }
    set.add(delPhoneField.getText());
    if (delTimeCheck.isSelected()) {
      // A window is stored as "tillH:tillM-sinceH:sinceM"; till 08:00 and since 20:00 give
      // "08:00-20:00".
      String tt = delTillHField.getText() + ":" + delTillMField.getText() + "-"
          + delSinceHField.getText() + ":" + delSinceMField.getText();
      set.add(tt);
    } else {
      set.add("");
    }
    if (mailSendBox.isSelected()) {
      set.add("+");
    } else {
      set.add("-");
    }
    set.add(mailField.getText());
    if (delTimeCheck2.isSelected()) {
      String tt = delMailTillHField.getText() + ":"
          + delMailTillMField.getText() + "-" + delMailSinceHField.getText()
          + ":" + delMailSinceMField.getText();
      set.add(tt);
    } else {
      set.add("");
    }
    if (onlineInfCheck.isSelected()) {
      set.add("+");
    } else {
      set.add("-");
    }
    set.add(afterField.getText());
    if (HostConnection.isConnected()) {
      HostConnection.setDeliverySet(set);
    } else {
      showError(language[53], language[12]);
      servSetTab.setCursor(defaultCursor);
    }
  }

  private void delPanelComponentShown(java.awt.event.ComponentEvent evt) {

  }

  /**
   * Mirror of mailBoxActionPerfomed for the SMS channel; the shared delay and online fields stay
   * enabled while mail is still ticked.
   */
  private void deliveryOnActionPerformed(java.awt.event.ActionEvent evt) {
    if (smsSendBox.isSelected()) {
      delPhoneField.setEnabled(true);
      delTimeCheck.setEnabled(true);
      afterField.setEnabled(true);
      onlineInfCheck.setEnabled(true);
      delTimeCheckActionPerformed(evt);
    } else {
      delPhoneField.setEnabled(false);
      delTimeCheck.setEnabled(false);
      afterField.setEnabled(mailSendBox.isSelected());
      onlineInfCheck.setEnabled(mailSendBox.isSelected());
      delTimeCheckActionPerformed(evt);
    }
  }

  private void delTimeCheckActionPerformed(java.awt.event.ActionEvent evt) {
    if (delTimeCheck.isSelected() && smsSendBox.isSelected()) {
      delSinceHField.setEnabled(true);
      delSinceMField.setEnabled(true);
      delTillHField.setEnabled(true);
      delTillMField.setEnabled(true);
    } else {
      delSinceHField.setEnabled(false);
      delSinceMField.setEnabled(false);
      delTillHField.setEnabled(false);
      delTillMField.setEnabled(false);
    }
  }

  private void servSetTabFocusGained(java.awt.event.FocusEvent evt) {

  }

  /**
   * Opens the raw-SMS dialog when either connection is up.
   */
  private void rawSmsButMouseReleased(java.awt.event.MouseEvent evt) {
    if ((HostConnection.isConnected() || DBHelper.isConnected())) {
      rawSmsDialog.setSize(rawSmsDialog.getPreferredSize());
      rawSmsDialog.setLocationRelativeTo(this);
      rawSmsDialog.setModal(true);
      rawSmsDialog.setVisible(true);
      rawSmsBut.setForeground(new java.awt.Color(134, 134, 134));
    }
  }

  /**
   * Approves every new device after confirmation.
   */
  private void addButMouseReleased(java.awt.event.MouseEvent evt) {
    prepareConfirm(language[476], language[477]);
    boolean res = ((ConfirmDialog) confirmDialog).showDialog();
    if (res && (HostConnection.isConnected() || DBHelper.isConnected())) {
      HostConnection.muchApproveDevices();
      addAllButton.setForeground(new java.awt.Color(134, 134, 134));
    }
  }

  /**
   * Rejects the new devices after confirmation; an empty list is what this handler sends.
   */
  private void rejButMouseReleased(java.awt.event.MouseEvent evt) {
    prepareConfirm(language[17], language[18]);
    boolean res = ((ConfirmDialog) confirmDialog).showDialog();
    if (res && (HostConnection.isConnected() || DBHelper.isConnected())) {
      HostConnection.removeDevices(Collections.emptyList());
      rejAllButton.setForeground(new java.awt.Color(134, 134, 134));
    }
  }

  /**
   * Hiding the SMS progress window also stops the progress run.
   */
  private void smsProgressFrameComponentHidden(java.awt.event.ComponentEvent evt) {
    CheckNewPassThread.stopProgress();
  }

  /**
   * Hover colour of the text buttons; 157 grey is the idle colour and 112 the pressed one.
   */
  private void rawButMouseEntered(javax.swing.JComponent component) {
    component.setForeground(new java.awt.Color(134, 134, 134));
  }

  private void rawButMouseExited(javax.swing.JComponent component) {
    component.setForeground(new java.awt.Color(157, 157, 157));
  }

  private void rawButMousePressed(javax.swing.JComponent component) {
    component.setForeground(new java.awt.Color(112, 112, 112));
  }

  private void afterFieldActionPerformed(java.awt.event.ActionEvent evt) {
  }

  /**
   * Collects the distinct protocol versions (column 17) of the selected devices, so the command
   * dialog offers only commands they support.
   */
  private void sendCommandActionPerformed(java.awt.event.ActionEvent evt) {
    // Получить версию протокола выбранных устройств
    ArrayList<String> protVers = new ArrayList<String>();
    int[] r = devicesTable.getSelectedRows();
    for (int i = 0; i < r.length; i++) {
      r[i] = devicesTable.convertRowIndexToModel(r[i]);
      if (!protVers.contains(devicesTable.getModel()
          .getValueAt(r[i], 17).toString())) {
        protVers.add(devicesTable.getModel()
            .getValueAt(r[i], 17).toString());
      }
    }
    sendCommandDialog = new gui.SendCommandDialog(this, true, protVers);
    sendCommandDialog.setSize(sendCommandDialog.getPreferredSize());
    sendCommandDialog.setLocationRelativeTo(this);
    sendCommandDialog.setVisible(true);
  }

  private void mySqlPortFieldActionPerformed(java.awt.event.ActionEvent evt) {

  }

  private void servConnectLabel1MouseClicked(java.awt.event.MouseEvent evt) {

  }

  private void nameFieldActionPerformed(java.awt.event.ActionEvent evt) {

  }

  private void sqlPassFieldActionPerformed(java.awt.event.ActionEvent evt) {

  }

  private void sqlNameFieldActionPerformed(java.awt.event.ActionEvent evt) {

  }

  private void sqlNameFieldFocusLost(java.awt.event.FocusEvent evt) {
  }

  private void showColumnsButMouseReleased(java.awt.event.MouseEvent evt) {
    showColumnsDialog.setSize(showColumnsDialog.getPreferredSize());
    showColumnsDialog.setLocationRelativeTo(this);
    showColumnsDialog.setVisible(true);
  }

  /**
   * Downloads the settings of the selected devices. One device is saved to <imei>.atm2 and several
   * to a chosen directory. Service passwords are gathered as in the firmware update, and each
   * device gets a row in the progress window.
   */
  private void loadSettingsActionPerformed(java.awt.event.ActionEvent evt) {
    // Собираем таблицу имей - пароль
    int[] rows = devicesTable.getSelectedRows();
    if (null != rows && rows.length >= 1) {
      for (int i = 0; i < rows.length; i++) {
        rows[i] = devicesTable.convertRowIndexToModel(rows[i]);
      }
      if (rows.length > 1) {
        saveConfigFileChooser.resetChoosableFileFilters();
        saveConfigFileChooser.setFileSelectionMode(
            javax.swing.JFileChooser.DIRECTORIES_ONLY);
      } else {
        utils.CommonUtils.setFileChooserAtmSettingsMode(saveConfigFileChooser);
        String selectedDeviceImei = devicesTable.getModel()
            .getValueAt(rows[0], 0).toString();
        saveConfigFileChooser.setSelectedFile(
            new java.io.File(selectedDeviceImei + ".atm2"));
      }
      saveConfigFileChooser.setVisible(true);
      int returnVal = saveConfigFileChooser
          .showDialog(this, MainWindow.language[210]);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        java.io.File f = saveConfigFileChooser.getSelectedFile();
        ArrayList<String[]> tableModel = new ArrayList<String[]>();
        int notSaved = 0;
        ArrayList<String[]> imPass = new ArrayList<String[]>();
        for (int i = 0; i < rows.length; i++) {
          String[] pair = new String[2];
          pair[0] = devicesTable.getModel().getValueAt(rows[i], DeviceTableModel.IMEIcolumn).toString();
          // Passwords are looked up one IMEI at a time and kept as [imei, password] pairs.
          pair[1] = ParseFiles.getServicePass(new String[]{pair[0]})[0];
          imPass.add(pair);
          if (null == pair[1]) {
            notSaved++;
          }
        }
        if (0 < notSaved) {
          if (notSaved != rows.length) {
            unsavedLabel.setText(
                language[241]
                    + " " + notSaved + " "
                    + language[242]
            );
            notSavedPanel.setVisible(true);
            notEnterRadio.setSelected(true);
            notEnterRadioActionPerformed(
                new java.awt.event.ActionEvent(notSavedPanel, 0, ""));
            inputDialog.setPreferredSize(new java.awt.Dimension(500, 265));
            inputDialog.setSize(inputDialog.getPreferredSize());
          } else {
            notSavedPanel.setVisible(false);
            enterRadio.setSelected(true);
            enterRadioActionPerformed(
                new java.awt.event.ActionEvent(notSavedPanel, 0, ""));
            inputDialog.setPreferredSize(new java.awt.Dimension(500, 170));
            inputDialog.setSize(inputDialog.getPreferredSize());
          }
          String inpPass = showInput(language[218]);
          log("PASS: ***");
          if (((ui.InputDialog) inputDialog).getCancel()) {
            return;
          }
          int j = 0;
          if (MainWindow.enterRadio.isSelected()) {
            String[] newIms = new String[notSaved];
            for (int i = 0; i < rows.length; i++) {
              if (null == imPass.get(i)[1]) {
                imPass.get(i)[1] = inpPass;
                newIms[j] = imPass.get(i)[0];
                j++;
              }
            }
            if (MainWindow.remBox.isSelected()) {
              ParseFiles.rememberServicePass(newIms, inpPass);
            }
          } else {
            // Skipping removes the pairs without a password, so those devices are not asked for
            // their settings.
            Iterator<String[]> it = imPass.iterator();
            while (it.hasNext()) {
              if (null == it.next()[1]) {
                it.remove();
              }
            }
          }
        }
        // Each progress row holds the IMEI, the description, the language[326] status and an empty
        // last cell.
        for (String[] imP : imPass) {
          String[] row = new String[4];
          row[0] = imP[0];
          row[1] = DeviceTableModel.getDeviceNotNull(imP[0]).getDescription();
          row[2] = language[326];
          row[3] = "";
          tableModel.add(row);
          saveLoadedSettings.put(row[0], f);
        }
        // The progress window is reused across downloads; its title shows completed over total
        // counts.
        if (null == scp) {
          scp = new SetComProgress(tableModel);
          scp.setLocationRelativeTo(this);
          scp.setIconImage(logo);
        } else {
          scp.addData(tableModel);
        }
        scp.setVisible(true);
        scp.setTitle(language[328] + " "
            + scp.getCompleteCount() + "/" + scp.getAllCount());
        // Просим настройки устройств
        HostConnection.getDevSettings(imPass);
      }
    }
  }

  private void commandsRadioActionPerformed(java.awt.event.ActionEvent evt) {
    commandTypeCombo.setEnabled(true);
  }

  private void connectionsRadioActionPerformed(java.awt.event.ActionEvent evt) {
    commandTypeCombo.setEnabled(false);
  }

  private void allConnectionsRadioActionPerformed(java.awt.event.ActionEvent evt) {

  }

  /**
   * Кликнули ссылку Тех. поддержки.
   */
  private void supportMouseClicked(java.awt.event.MouseEvent evt) {
    // Opens the support page in the default browser.
    BareBonesBrowserLaunch
        .openURL("http://vendor.example/support/contact/");
  }

  /**
   * Навели указатель мыши на ссылку Тех. поддержки.
   */
  private void supportMouseEntered(java.awt.event.MouseEvent evt) {
    support.setForeground(new java.awt.Color(68, 79, 85));
    support.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  private void supportMouseExited(java.awt.event.MouseEvent evt) {
    support.setForeground(new java.awt.Color(88, 99, 105));
    support.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  private void radiofidLabelMouseEntered(java.awt.event.MouseEvent evt) {
    radiofidLabel.setForeground(new java.awt.Color(68, 79, 85));
    radiofidLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  private void radiofidLabelMouseExited(java.awt.event.MouseEvent evt) {
    radiofidLabel.setForeground(new java.awt.Color(88, 99, 105));
    radiofidLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  private void irzLabelMouseEntered(java.awt.event.MouseEvent evt) {
    irzLabel.setForeground(new java.awt.Color(68, 79, 85));
    irzLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  private void irzLabelMouseExited(java.awt.event.MouseEvent evt) {
    irzLabel.setForeground(new java.awt.Color(88, 99, 105));
    irzLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  private void support1MouseClicked(java.awt.event.MouseEvent evt) {
    BareBonesBrowserLaunch
        .openURL("http://vendor.example/support/contact/");
  }

  private void support1MouseEntered(java.awt.event.MouseEvent evt) {
    support1.setForeground(new java.awt.Color(68, 79, 85));
    support1.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  private void support1MouseExited(java.awt.event.MouseEvent evt) {
    support1.setForeground(new java.awt.Color(88, 99, 105));
    support1.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  private void radiofidLabel1MouseEntered(java.awt.event.MouseEvent evt) {
    radiofidLabel1.setForeground(new java.awt.Color(68, 79, 85));
    radiofidLabel1.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  private void radiofidLabel1MouseExited(java.awt.event.MouseEvent evt) {
    radiofidLabel1.setForeground(new java.awt.Color(88, 99, 105));
    radiofidLabel1
        .setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  private void irzLabel1MouseEntered(java.awt.event.MouseEvent evt) {
    irzLabel1.setForeground(new java.awt.Color(68, 79, 85));
    irzLabel1.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  private void irzLabel1MouseExited(java.awt.event.MouseEvent evt) {
    irzLabel1.setForeground(new java.awt.Color(88, 99, 105));
    irzLabel1.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  private void support2MouseClicked(java.awt.event.MouseEvent evt) {
    BareBonesBrowserLaunch
        .openURL("http://vendor.example/support/contact/");
  }

  private void support2MouseEntered(java.awt.event.MouseEvent evt) {
    support2.setForeground(new java.awt.Color(68, 79, 85));
    support2.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  private void support2MouseExited(java.awt.event.MouseEvent evt) {
    support2.setForeground(new java.awt.Color(88, 99, 105));
    support2.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  private void radiofidLabel3MouseEntered(java.awt.event.MouseEvent evt) {
    radiofidLabel3.setForeground(new java.awt.Color(68, 79, 85));
    radiofidLabel3.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  private void radiofidLabel3MouseExited(java.awt.event.MouseEvent evt) {
    radiofidLabel3.setForeground(new java.awt.Color(88, 99, 105));
    radiofidLabel3
        .setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  private void irzLabel3MouseEntered(java.awt.event.MouseEvent evt) {
    irzLabel3.setForeground(new java.awt.Color(68, 79, 85));
    irzLabel3.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  private void irzLabel3MouseExited(java.awt.event.MouseEvent evt) {
    irzLabel3.setForeground(new java.awt.Color(88, 99, 105));
    irzLabel3.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  private void support3MouseClicked(java.awt.event.MouseEvent evt) {
    BareBonesBrowserLaunch
        .openURL("http://vendor.example/support/contact/");
  }

  private void support3MouseEntered(java.awt.event.MouseEvent evt) {
    support3.setForeground(new java.awt.Color(68, 79, 85));
    support3.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  private void support3MouseExited(java.awt.event.MouseEvent evt) {
    support3.setForeground(new java.awt.Color(88, 99, 105));
    support3.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  private void radiofidLabel2MouseEntered(java.awt.event.MouseEvent evt) {
    radiofidLabel2.setForeground(new java.awt.Color(68, 79, 85));
    radiofidLabel2.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }

  private void radiofidLabel2MouseExited(java.awt.event.MouseEvent evt) {
    radiofidLabel2.setForeground(new java.awt.Color(88, 99, 105));
    radiofidLabel2
        .setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  private void irzLabel2MouseEntered(java.awt.event.MouseEvent evt) {
    irzLabel2.setForeground(new java.awt.Color(68, 79, 85));
    irzLabel2.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
  }
	
	private void irzLabel2MouseExited(MouseEvent evt) {
		irzLabel2.setForeground(new java.awt.Color(88,99,105));
		irzLabel2.setCursor(new java.awt.Cursor(Cursor.DEFAULT_CURSOR));
	}		

	private void inputFieldKeyTyped(KeyEvent evt) {
		
	}	
	
	/**
	 * Caps the password at its first 6 characters after each key release.
	 */
	private void inputFieldKeyReleased(KeyEvent evt) {
		if(inputField.getPassword().length>6){
			inputField.setText(new String(Arrays.copyOf(inputField.getPassword(), 6)));
		}
	}
	
	private void serverIPFieldActionPerformed(ActionEvent evt) {
		
	}
	
	private void ActualOnActionPerformed(ActionEvent evt) {
		
	}
	
	private void ActualDayActionPerformed(ActionEvent evt) {
		
	}
	
	private void AutoCSQActionPerformed(ActionEvent evt) {
		
	}
	
	private void AutoTimeActionPerformed(ActionEvent evt) {
		
	}
	
	/**
	 * Picks a plural form by the last two digits: 11 to 19 give str3, a last digit from 1 to 4
	 * gives str2, anything else gives str3. For example 1, 3 and 21 give str2, while 5 and 12 give
	 * str3.
	 */
	private String translit(Long n, String str1, String str2, String str3){
		n = Math.abs(n) % 100;
		long n1 = n % 10;
		if (n > 10 && n < 20) return str3;
		if (n1 >= 1 && n1 < 5) return str2;
		return str3;
	}
	
	private void jSlider2StateChanged(ChangeEvent evt) {
		Object source = evt.getSource();
		JSlider theJSlider = (JSlider) source;
		// The text follows the slider only when the user releases it, not during the drag.
		if (!theJSlider.getValueIsAdjusting()) {
			autoTime.setText(Integer.toString(theJSlider.getValue()));
		}
	}
	
	private void AutoTime1ActionPerformed(ActionEvent evt) {
		
	}
	
	private void jSlider3StateChanged(ChangeEvent evt) {
		Object source = evt.getSource();
		JSlider theJSlider = (JSlider) source;
		if (!theJSlider.getValueIsAdjusting()) {
			autoTime1.setText(Integer.toString(theJSlider.getValue()));
			// The hours label is chosen with translit, so 1 hour and 12 hours get different word
			// forms.
			AutoCSQLabel1.setText(translit(Long.parseLong(autoTime1.getText()), language[409], language[413], language[410]));
		}
	}
	
	/**
	 * Saves the server and client settings and reconnects with them after confirmation. The host
	 * must be an IP, the port valid or empty, and the actuality days digits only.
	 */
	private void saveSysButton1ActionPerformed(ActionEvent evt) {
		boolean result = new ConfDialog(this, true).showDialog(language[458] + " " + language[235] + "?", language[202]);
		if (!result) {
            return;
        }
		final String ip = serverIPField.getText().trim();
		final String port = serverPortField.getText().trim();
		String actDay = actualDay.getText().trim();
		
		showValid(serverIPField, true);
		showValid(serverPortField, true);
		showValid(actualDay, true);
		
		if (Validation.isIP(ip, false) && Validation.isPortOrEmpty(port, false) && actDay.matches("\\d*")) {
			saveSysButton1.setCursor(waitCursor);		
			// Any login in progress is stopped before the address changes.
			interruptThread(authThread);
			interruptThread(HostConnection.loginTherad);
			loginPanel.setCursor(defaultCursor);
			mySqlIpField.setText(ip);
			mySqlIpField.updateUI();
			// The database follows the server: same host and port + 1.
			mySqlPortField.setText(Integer.toString(Integer.parseInt(port) + 1));
            mySqlPortField.updateUI();
			final String sqlIp = mySqlIpField.getText().trim();
			final String sqlPort = mySqlPortField.getText().trim();
			seconds =  15;
			HostConnection.setResponseWait(seconds);
			// The client is disconnected first; the table is hidden, new devices are dropped and
			// tab 2 is disabled until the next login.
			HostConnection.disconnect();
			log("disconnected");
			devicesTable.setVisible(false);
			((NewDevsTableModel) newDevsTable.getModel()).abortRows();
			jTabbedPane1.setEnabledAt(2, false);
			curLabel.setForeground(Color.RED);
			curLabel.setText(language[448]);
			// Addresses are resolved and the files written on a background thread. Whatever
			// happens there, finally shows the login panel with the reason "settings".
			new Thread(() -> {
				try{
					IP = InetAddress.getByName(ip);
					PORT = Integer.parseInt(port);					
					SQLIP = InetAddress.getByName(sqlIp);
					SQLPORT = Integer.parseInt(sqlPort);		
					HostConnection.IP = IP;
					HostConnection.PORT = PORT;
					gpios = enableGpioStateListener.isSelected();
					try {
						log("Saving dispatcher settings");
						log("MYSQL: " + mySqlIpField.getText() + " " + mySqlPortField.getText() + " Server: " + serverIPField.getText() + " " + serverPortField.getText());
						log("Device actuality ?: " + actualOn.isSelected() + " Days: " + actualDay.getText());
						log("Signal strength indication ?: " + autoCSQ.isSelected() + " Each: " + autoTime.getText() + " minutes");
						
						ParseFiles.rememberClientSettings(ip, port, refreshField.getText().trim());
						ParseFiles.rememberActual(actualOn.isSelected(), actualDay.getText());
						ParseFiles.rememberIndication(autoCSQ.isSelected(), Integer.toString(jSlider2.getValue()));
						
						ParseFiles.getExtraSet();
						ParseFiles.getActual();
						ParseFiles.getIndication();
						ParseFiles.getIndicationTimer();
						ParseFiles.rememberLoggers();
						ParseFiles.rememberGpioStateNotification(gpios);
					} catch (IOException ex) {
						log(StandardError.DATA, ex);
					}
					ParseFiles.rememberDbParams(sqlIp, sqlPort);
					
					DBHelper.setRefreshPeriod(seconds);
					DBHelper.setIpPort(sqlIp, sqlPort, true);
					
					// Cleared so that the connection with the new address counts as a first one.
					HostConnection.wasConnectedOnce = false;
				} catch (UnknownHostException ex) {
					log(StandardError.DATA, ex);
					showError(language[41], language[12]);
					return;
				} catch (IOException e) {
					log(StandardError.SERVER, e);
					DBHelper.forgetTasks();
					return;
				} finally {
					showLogin(true, "settings");
				}
			}).start();
			// Shows the saved label for three seconds without blocking the event thread.
			new Thread(() -> {				
				saveSysButton1.setCursor(defaultCursor);	
				settingsSavedLabel.setVisible(true);
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					log(StandardError.SYSTEM, e);
				}
				settingsSavedLabel.setVisible(false);
			}).start(); 
			// When signal-strength indication is on, the periodic task is cancelled and scheduled
			// again with the saved period in minutes.
			if (autoCSQ.isSelected()){
				showMessage(language[416], language[418]);				
				if (ParseFiles.sIndication) {
					if (indicationTimer != null) {
						indicationTimer.cancel();
					}
					java.util.Timer IndicationTask = new java.util.Timer();
					indicationTimer = IndicationTask;
					TimerTask task;
					task = new TimerTask() {

						@Override
						public void run() {
							if (DBHelper.connected) {
								HostConnection.sTask();
							}
						}
					};
					IndicationTask.schedule(task, 100L, ParseFiles.sIndicationTimer * 1000L*60);					
				}
			}
			return;
		} else {
			if (!Validation.isIP(ip, false)) {
				showValid(serverIPField, false);
			}
			// Port 65535 is also marked invalid here.
			if (!Validation.isPortOrEmpty(port, false) || Integer.parseInt(port) == 65535) {
				showValid(serverPortField, false);
			}	
			if (!actDay.matches("\\d*")) {
				showValid(actualDay, false);
			}
		}
	}	
	
	/**
	 * Runs on its own thread. It keeps the login button disabled for up to 20 seconds, showing the
	 * remaining seconds as "Login (20)" down to "(1)". A newer call or showLogin changes alive to
	 * stop it; only the caller whose token is still current re-enables the button and resets alive
	 * to 0.
	 */
	public static void stopEnterButtonEnable() {
		enterButton.setEnabled(false);
		int alive_local = new Random().nextInt();
		alive = alive_local;
		log("STOPENTERBUTTONSTART");
		int x = 20;
		while (x > 0 && alive == alive_local) {
			enterButton.setText(language[250] + " (" + x-- + ")");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				log(StandardError.SYSTEM, e);
				x = -1;
			}
		}
		if (alive == alive_local) {
			enterButton.setText(language[250]);
			log("STOPENTERBUTTONEND");
			enterButton.setEnabled(true);
            alive = 0;
		}
	}
	
	/**
	 * Builds a signal-strength workbook for the last jSlider3 hours. It has one row per IMEI and
	 * one column per 10-minute slot, and the user chooses where to save it.
	 */
	private void generateCsqReportActionPerformed(ActionEvent evt) {
        generateCsqReport.setCursor(waitCursor);
        generateCsqReport.setEnabled(false);
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {//Excel book
			// Start of the window in server milliseconds: now - hours * 3600000, so 2 hours go
			// back 7200000 ms.
			String ago = "(" + (serverSettings.currentServerTimeMillis() - jSlider3.getValue() * 60L * 60L * 1000L) + ");";
			
			Pair<Map<String, Integer>, List<String>> sessionsPair = DBHelper.addQuery("SELECT imei, csq, conndate FROM sessions WHERE conndate > " + ago);
			Pair<Map<String, Integer>, List<String>> commandsPair = DBHelper.addQuery(	"SELECT imei, answer, ans_date FROM commands WHERE command_id = 14 and ans_date > " + ago);
			
			log("NOW: " + serverSettings.currentServerTimeMillis());
			
			List<String[]> imeis = sessionsPair.getValue().stream()
					.map(row1 -> row1.split("###"))
					.collect(Collectors.toList());
			
			// Answers to command 14 are added only when the answer and date are present and the
			// date is not "0". The first byte of the answer is used as the signal value.
			imeis.addAll(commandsPair.getValue().stream()
					.map(row1 -> row1.split("###"))
					.filter(values ->
							!DBHelper.getOrDefault(values, commandsPair.getKey(), "answer").isEmpty() &&
							!DBHelper.getOrDefault(values, commandsPair.getKey(), "ans_date").isEmpty() &&
							!DBHelper.getOrDefault(values, commandsPair.getKey(), "ans_date").equals("0"))
					.map(values -> new String[]{
						DBHelper.getOrDefault(values, commandsPair.getKey(), "imei"),
						Integer.toString(DBHelper.getOrDefault(values, commandsPair.getKey(), "answer").getBytes()[0]),
						DBHelper.getOrDefault(values, commandsPair.getKey(), "ans_date")
					})
					.collect(Collectors.toList()));
			
			// Rows are sorted by time, and merge appends in that order, so each IMEI's list runs
			// from oldest to newest.
			imeis.sort(Comparator.comparingLong(a -> Long.parseLong(a[2])));
			
			List<String> imeisGroup =  imeis.stream().map(x -> x[0]).distinct().collect(Collectors.toList());
			Map<String, List<Pair<String, String>>> igs = new HashMap<>();
			imeis.stream()
					.map(values -> new Pair<>(values[0], new Pair<>(values[1], values[2])))
					.forEach(p1 -> igs.merge(
							p1.getKey(),
							List.of(p1.getValue()),
							(a, b) -> Stream.concat(a.stream(), Stream.of(p1.getValue()))
									.collect(Collectors.toList())
					));

			// Row 0 holds "Imei" and then the slot headers, written as hour:minutes without a
			// leading zero on the hour.
			HSSFSheet sheet = workbook.createSheet("FirstSheet");
			HSSFRow rowhead = sheet.createRow(0);
			rowhead.createCell(0).setCellValue("Imei");
			int t = 1;
			try {
				Date date = new Date();			
				String hours = new SimpleDateFormat("HH").format(date);
				String minutes = new SimpleDateFormat("mm").format(date);
				int column;
				int time = Integer.parseInt(hours);
				int min = Integer.parseInt(minutes) / 10 * 10;

				// Each hour adds six columns going back from the current 10-minute slot. The t !=
				// 217 test stops after 36 hours, beyond the slider's maximum of 24.
				for (column = 0; column < jSlider3.getValue()&& t != 217; column++) {
					ColumnTime(time, Integer.toString(min), t, rowhead);
					ColumnTime(time, Integer.toString(min - 10), t + 1, rowhead);
					ColumnTime(time, Integer.toString(min - 20), t + 2, rowhead);
					ColumnTime(time, Integer.toString(min - 30), t + 3, rowhead);
					ColumnTime(time, Integer.toString(min - 40), t + 4, rowhead);
					ColumnTime(time, Integer.toString(min - 50), t + 5, rowhead);
					t = t + 6;
					if (--time < 0) time = 23;
				}
				HSSFRow row;
				
				t = 1;			
				for (Map.Entry<String, List<Pair<String, String>>> ig : igs.entrySet()) {
					row = sheet.createRow((short) t++);
					row.createCell(0).setCellValue(ig.getKey());
					for (Pair<String, String> p : ig.getValue()) {
						// A value goes to the column whose header equals its slot: 14:37 becomes
						// "14:30", and 09:05 becomes "9:00" because the hour is parsed as a
						// number. Values with no matching header are dropped, and a later value in
						// the same slot replaces an earlier one.
						date = new Date(Long.parseLong(p.getValue()));
						hours = new SimpleDateFormat("HH").format(date);
						minutes = new SimpleDateFormat("mm").format(date);
						int times = Integer.parseInt(hours);
						int mins = Integer.parseInt(minutes) / 10 * 10;
						String STime = times + ":" + (mins == 0 ? "00" : mins);
						int columnNo = 0;
						int rowNo = 0;
						
						for (Cell cel : rowhead) {
							String cellV = cel.getStringCellValue();
							if (cellV.equals(STime) && columnNo == 0) {
								columnNo = cel.getColumnIndex();
							}
						}

						if (columnNo != 0) {
							row.createCell(columnNo).setCellValue(p.getKey());
						}
					}
				}
				sheet.autoSizeColumn(0);

				CommonUtils.setFileChooserExcelMode(saveReportFileChooser);
				int returnVal = saveReportFileChooser.showDialog(this, language[90]);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = saveReportFileChooser.getSelectedFile();
					if (file.exists()) {
						prepareConfirm(language[178], language[179]);
						boolean res = ((ConfirmDialog) confirmDialog).showDialog();
						if (!res) {
							showError(language[136], language[12]);
							return;
						}
					}

					try {
						String path = file.getAbsolutePath();
						// ".xls" is appended when the chosen name lacks it.
						FileOutputStream fileOut = new FileOutputStream(path + (path.endsWith(".xls") ? "" : ".xls"));
						workbook.write(fileOut);
						fileOut.close();
					} catch (FileNotFoundException ex) {
						log(StandardError.FILE, ex);
					} catch (IOException ex) {
						log(StandardError.FILE, ex);
						showError(language[136], language[12]);
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				log(StandardError.SYSTEM, e);
				showError(language[420], language[12]);
			}
		}   catch (NullPointerException | IOException ex) {
			log(StandardError.SERVER, ex);
		} finally {		
			generateCsqReport.setCursor(defaultCursor);
			// The button is usable again only while the database is connected.
			generateCsqReport.setEnabled(DBHelper.isConnected());
		}			
	}
	
	
	/**
	 * Marks the description field red once its text differs from the loaded description.
	 */
	private void selDescriptionKeyPressed(KeyEvent evt) {
		if (!tmpDesc.equals(selDescription.getText())) {
			selDescription.setBorder(BorderFactory.createMatteBorder(4, 4, 4, 4, Color.red));
		}
	}
	
	/**
	 * Saves a changed description. It reads the device row joined with the latest deviceHistory
	 * and sessions rows, rebuilds the Device with the new text, and passes it to
	 * DBHelper.editDevice; apostrophes in the IMEI are doubled for the SQL literal.
	 */
	private void SaveDescActionPerformed(ActionEvent evt) {
		if (tmpDesc == null ? selDescription.getText() != null : !tmpDesc.equals(selDescription.getText())) {
			try {
				selDescription.setBorder(BorderFactory.createLineBorder(new Color(143, 143, 143, 1)));
				selDescription.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
				selDescription.setUI(new RoundFieldUI());
				String imei = selImei.getText();
				String newDescription = selDescription.getText();
				Pair<Map<String, Integer>, List<String>> prep = DBHelper.addQuery(
						ServiceMessageType.DEVICEINFO,
						"SELECT devices.*, deviceHistory.*, sessions.* FROM devices JOIN deviceHistory ON devices.imei = deviceHistory.imei JOIN sessions ON devices.imei = sessions.imei WHERE devices.imei='"
								+ (imei == null ? null : imei.replace("'", "''")) + "'"
								+ "AND deviceHistory.id IN (SELECT max(id) FROM deviceHistory GROUP BY imei)"
								+ "AND sessions.id IN (SELECT max(id) FROM sessions GROUP BY imei);");
				
				Map<String, Integer> map = prep.getKey();
				List<String> rows = prep.getValue();
				
				if (rows.size() > 0) {
					String[] values = rows.get(0).split("###");
					// For state 0 the stored disconnection date is kept; otherwise the current
					// server time is used.
					int state = Integer.parseInt(DBHelper.getOrDefault(values, map, "state"));
					Device newDevice = new Device(
							DBHelper.getOrDefault(values, map, "imei"),
							DBHelper.getOrDefault(values, map, "ips"),
							newDescription, //update
							state,
							Integer.parseInt(DBHelper.getOrDefault(values, map, "ports")),
							Byte.parseByte(DBHelper.getOrDefault(values, map, "channel")),
							Integer.parseInt(DBHelper.getOrDefault(values, map, "firmware")),
							Integer.parseInt(DBHelper.getOrDefault(values, map, "sim")),
							DBHelper.getOrDefault(values, map, "phone1"),
							DBHelper.getOrDefault(values, map, "phone2"),
							DBHelper.getOrDefault(values, map, "otap"),
							DBHelper.getOrDefault(values, map, "csq"),
							DBHelper.getOrDefault(values, map, "timetable"),
							DBHelper.getOrDefault(values, map, "password"),
							Boolean.parseBoolean(DBHelper.getOrDefault(values, map, "isserver")),
							DBHelper.getOrDefault(values, map, "serveraddress"),
							Boolean.parseBoolean(DBHelper.getOrDefault(values, map, "delivery")),
							Integer.parseInt(DBHelper.getOrDefault(values, map, "revision")),
							DBHelper.getOrDefault(values, map, "interfaces"),
							DBHelper.getOrDefault(values, map, "hardware"),
							DBHelper.getOrDefault(values, map, "encapsulation"),
							DBHelper.getOrDefault(values, map, "devtype"),
							Boolean.parseBoolean(DBHelper.getOrDefault(values, map, "callback")),
							state == 0 ? DBHelper.getOrDefault(values, map, "disdate") : Long.toString(serverSettings.currentServerTimeMillis()),
							Long.parseLong(DBHelper.getOrDefault(values, map, "blocked")),
							Gpio.parse(DBHelper.getOrDefault(values, map, "gpio", "")));
					
					DBHelper.editDevice(newDevice, false);
				}
			} catch (NullPointerException ex) {
				log(StandardError.SERVER, ex);
			}
		}
	}
	
	/**
	 * A start date becomes the earliest day the end picker allows; the report button works only
	 * while both dates are set.
	 */
	private void firstDateFieldActionPerformed(java.awt.event.ActionEvent evt) {
		if (firstDateField.getDate() != null) {
			setLowerBoundForDatePicker(firstDateField,secondDateField);
		}
		formReportButton.setEnabled(formReportButtonShouldBeEnabled());
	}

    /**
     * The start picker may not go past the end date or today, whichever is earlier.
     */
    private void secondDateFieldActionPerformed(java.awt.event.ActionEvent evt) {
        if (firstDateField.getDate() != null) {
            setUpperBoundForDatePicker(firstDateField, secondDateField);
        }
        formReportButton.setEnabled(formReportButtonShouldBeEnabled());
    }

    private void firstDateField1ActionPerformed(java.awt.event.ActionEvent evt) {
        if (firstDateField1.getDate() != null) {
            setLowerBoundForDatePicker(firstDateField1, secondDateField1);
        }
        formReportButton1.setEnabled(formReportButton1ShouldBeEnabled());
    }

    private void secondDateField1ActionPerformed(java.awt.event.ActionEvent evt) {
        if (secondDateField1.getDate() != null) {
            setUpperBoundForDatePicker(firstDateField1, secondDateField1);
        }
        formReportButton1.setEnabled(formReportButton1ShouldBeEnabled());
    }

    private void saveReportFileChooserActionPerformed(java.awt.event.ActionEvent evt) {

    }

    private void enableGpioStateListenerActionPerformed(java.awt.event.ActionEvent evt) {

    }

    /**
     * Empties the traffic and signal-strength tables after confirmation and reports the outcome.
     */
    private void clearGprsCsqDateButtonActionPerformed(java.awt.event.ActionEvent evt) {

        prepareConfirm(language[431], language[430]);
        boolean res = ((ConfirmDialog) confirmDialog).showDialog();
        if (!res) {
            return;
        }
        if (DBHelper.truncateGprsCsqTables()) {
            showMessage(language[432], language[430]);
        } else {
            showMessage(language[433], language[430]);
        }

    }

    private void statisticSettingsCancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        statisticSettingsDialog.dispose();
    }

    private void enablePeriodSavingGprsDataActionPerformed(java.awt.event.ActionEvent evt) {

    }

    private void savingCsqDataPeriodActionPerformed(java.awt.event.ActionEvent evt) {

    }

    /**
     * Unticking signal-strength storage shows a warning message.
     */
    private void enablePeriodSavingCsqDataActionPerformed(java.awt.event.ActionEvent evt) {
        if (!enablePeriodSavingCsqData.isSelected()) {
            showMessage(language[435], language[429]);
        }
    }

    /**
     * Stores the two flags as "true" or "false" with their two periods as typed.
     */
    private void statisticSettingsSaveButtonActionPerformed(java.awt.event.ActionEvent evt) {
        ParseFiles.setStatisticDataSettings(String.valueOf(enablePeriodSavingGprsData.isSelected()), String.valueOf(enablePeriodSavingCsqData.isSelected()), savingGprsDataPeriod.getText(), savingCsqDataPeriod.getText());
        statisticSettingsDialog.dispose();
    }

    /**
     * Loads the four statistic settings by key before showing the modal dialog.
     */
    private void statisticSettingsDialogButtonActionPerformed(java.awt.event.ActionEvent evt) {
        enablePeriodSavingGprsData.setSelected(Boolean.valueOf(ParseFiles.getStatisticDataSettings("ENABLE_GPRS_DATA_STORE")));
        enablePeriodSavingCsqData.setSelected(Boolean.valueOf(ParseFiles.getStatisticDataSettings("ENABLE_CSQ_DATA_STORE")));
        savingCsqDataPeriod.setText(ParseFiles.getStatisticDataSettings("CSQ_DATA_PERIOD_STORE"));
        savingGprsDataPeriod.setText(ParseFiles.getStatisticDataSettings("GPRS_DATA_PERIOD_STORE"));

        statisticSettingsDialog.setLocationRelativeTo(MainWindow.this);
        statisticSettingsDialog.setModal(true);
        statisticSettingsDialog.setVisible(true);
    }

    private void savingGprsDataPeriodActionPerformed(java.awt.event.ActionEvent evt) {

    }

    private void allCommandsRadioActionPerformed(java.awt.event.ActionEvent evt) {

    }

    // Writes an "hour:minutes" label into the cell, moving negative minute offsets back into the previous hour.
    private void ColumnTime(int time, String Minutes, int Cell1, Row R) {
        // A "50" label is written as is. Otherwise negative offsets move into the previous hour,
        // with hour 0 wrapping to 23. At 14:20 the six columns become 14:20, 14:10, 14:00, 13:50,
        // 13:40 and 13:30, and "0" is written as ":00".
        if (!"50".equals(Minutes)) {
            for (int i = 0; i < 6; i++) {
                if ("-10".equals(Minutes)) {
                    Minutes = "50";
                    if (time != 0) {
                        time--;
                    } else {
                        time = 23;
                    }
                }
                if ("-20".equals(Minutes)) {
                    Minutes = "40";
                    if (time != 0) {
                        time--;
                    } else {
                        time = 23;
                    }
                }
                if ("-30".equals(Minutes)) {
                    Minutes = "30";
                    if (time != 0) {
                        time--;
                    } else {
                        time = 23;
                    }
                }
                if ("-40".equals(Minutes)) {
                    Minutes = "20";
                    if (time != 0) {
                        time--;
                    } else {
                        time = 23;
                    }
                }
                if ("-50".equals(Minutes)) {
                    Minutes = "10";
                    if (time != 0) {
                        time--;
                    } else {
                        time = 23;
                    }
                }
                if ("0".equals(Minutes)) {
                    R.createCell(Cell1).setCellValue(time + ":00");
                } else {
                    R.createCell(Cell1).setCellValue(time + ":" + Minutes);
                }
            }
        } else {
            R.createCell(Cell1).setCellValue(time + ":" + Minutes);
        }
    }

    /**
     * Updates a row of the settings progress window on the event thread, and does nothing while
     * that window has never been created.
     */
    static void updSettingsLoaded(String imei, String state, String path) {
        if (scp != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    scp.updState(imei, state, path, true);
                }
            });
        }
    }

    /**
     * Fills the delivery form from the eight server values, in the order
     * saveDelSetButActionPerformed writes them. A window "08:00-20:00" sets till 08:00 and since
     * 20:00, and a shorter list throws when the iterator runs out.
     */
    static void fillDelSet(LinkedList<String> res) {
        Iterator<String> it = res.iterator();
        smsSendBox.setSelected(it.next().equals("+"));
        delPhoneField.setText(it.next());
        delPhoneField.setEnabled(smsSendBox.isSelected());
        delTimeCheck.setEnabled(smsSendBox.isSelected());
        String tt = it.next();
        if (tt != null && !tt.isEmpty()) {
            delTimeCheck.setSelected(true);
            String[] st = tt.split("-");
            delTillHField.setText(st[0].split(":")[0]);
            delTillMField.setText(st[0].split(":")[1]);
            delSinceHField.setText(st[1].split(":")[0]);
            delSinceMField.setText(st[1].split(":")[1]);
            mw.delTimeCheckActionPerformed(null);
        }
        mailSendBox.setSelected(it.next().equals("+"));
        mailField.setText(it.next());
        mailField.setEnabled(mailSendBox.isSelected());
        delTimeCheck2.setEnabled(mailSendBox.isSelected());
        tt = it.next();
        if (tt != null && !tt.isEmpty()) {
            delTimeCheck2.setSelected(true);
            String[] st = tt.split("-");
            delMailTillHField.setText(st[0].split(":")[0]);
            delMailTillMField.setText(st[0].split(":")[1]);
            delMailSinceHField.setText(st[1].split(":")[0]);
            delMailSinceMField.setText(st[1].split(":")[1]);
            mw.delTimeCheck2ActionPerformed(null);
        }
        onlineInfCheck.setEnabled(smsSendBox.isSelected() || mailSendBox.isSelected());
        onlineInfCheck.setSelected(it.next().equals("+"));
        // The change handlers are run through mw so the enabled state of every field matches the
        // loaded flags.
        mw.deliveryOnActionPerformed(new ActionEvent(onlineInfCheck, 0, null));
        mw.mailBoxActionPerfomed(new ActionEvent(onlineInfCheck, 0, null));
        afterField.setEnabled(smsSendBox.isSelected() || mailSendBox.isSelected());
        afterField.setText(it.next());
    }

    /**
     * Empties the delivery form; the handlers are called with null events, which they do not read.
     */
    static void clearDelSet() {
        smsSendBox.setSelected(false);
        delPhoneField.setText("");
        mw.deliveryOnActionPerformed(null);
        delTimeCheck.setSelected(false);
        delTillHField.setText("");
        delTillMField.setText("");
        delSinceHField.setText("");
        delSinceMField.setText("");
        mailSendBox.setSelected(false);
        mailField.setText("");
        mw.mailBoxActionPerfomed(null);
        delTimeCheck2.setSelected(false);
        delMailTillHField.setText("");
        delMailTillMField.setText("");
        delMailSinceHField.setText("");
        delMailSinceMField.setText("");
        onlineInfCheck.setSelected(false);
        afterField.setText("");
    }

    public static boolean isLoginShowing() {
        return showing;
    }

    public static void showLoginStat(boolean show, String s) {
        mw.showLogin(show, s);
    }

    /**
     * showing changes at once, while the widget changes run later on the event thread. Showing the
     * panel closes every open dialog, empties both tables and drops the delivery tab.
     */
    public synchronized void showLogin(final boolean show, String s) {
        showing = show;
        SwingUtilities.invokeLater(() -> {
            if (show) {
                jTabbedPane1.remove(servDelTab);
                allWarnings.setVisible(false);
                warnRadio.setVisible(false);
                ((NewDevsTableModel) newDevsTable.getModel()).abortRows();
                ((DeviceTableModel) devicesTable.getModel()).setDataVector(new ArrayList<>(), true, true);
                curLabel.setForeground(new Color(70, 68, 68));
                curLabel.setText(language[71]);
                validDataLabel.setVisible(false);
                if (changeDialog != null) {
                    ((ChangeDialog) changeDialog).cancelButton1ActionPerformed(null);
                }
                if (sendCommandDialog != null) {
                    ((SendCommandDialog) sendCommandDialog).commandCancelButtonActionPerformed(null);
                }
                if (crd != null) {
                    crd.dispose();
                    crd.setVisible(false);
                    crd = null;
                }
                if (crdg != null) {
                    crdg.dispose();
                    crdg.setVisible(false);
                    crdg = null;
                }
                if (rawSmsDialog != null) {
                    ((RawSmsDialog) rawSmsDialog).smsCancelButtonActionPerformed(null);
                }
                if (savePassDialog != null) {
                    ((SavePassDialog) savePassDialog).passCancelButtonActionPerformed(null);
                }
                if (showColumnsDialog != null) {
                    showColumnsDialog.setVisible(false);
                }
                if (smsATMDialog != null) {
                    smsATMDialog.smsCancelButtonActionPerformed(null);
                }
                if (updDialog != null) {
                    ((UpdDialog) updDialog).updCancelActionPerformed(null);
                }
                if (inputDialog != null) {
                    inputDialog.setVisible(false);
                }
                if (confirmDialog != null) {
                    confirmDialog.setVisible(false);
                }
            } else {
                curLabel.setForeground(Color.RED);
                curLabel.setText(language[448]);
            }
            devicesTable.setVisible(!show);
            devicesTable.clearSelection();
            newDevsTable.clearSelection();
            servConnectPanel.setVisible(show);
            loginPanel.setVisible(show);
            loginPanel.setCursor(defaultCursor);
            servConnectPanel.updateUI();
            loginPanel.updateUI();
            servConnectPanel.setVisible(show);
            formReportButton1.setEnabled(false);
        });
        // Showing the login for any reason but a language change starts the 20-second countdown
        // unless one is already running; alive is set to 1 before the thread starts, so a second
        // call does not start another.
        if (show && alive == 0 && !s.equals("language")) {
            alive = 1;
            interruptThread(enterButtonTimerThread);
            enterButtonTimerThread = new Thread(MainWindow::stopEnterButtonEnable);
            enterButtonTimerThread.start();
        } else {
            // Otherwise the button is enabled when the login is hidden or no countdown is running.
            enterButton.setEnabled(!show || alive == 0);
        }
    }

    /**
     * At most one refresh thread runs, since the previous one is interrupted first.
     */
    public static void startRefreshing() {
        interruptThread(checkNewThread);
        checkNewThread = new CheckNewPassThread();
        checkNewThread.start();
    }

    public static void main(String args[]) {
        // Everything runs on the event thread. Writable files are imported on first use, the
        // window is built, and the licence is shown after an import or when the settings ask for
        // it.
        EventQueue.invokeLater(() -> {
            boolean importedWritables = false;
            if (Writables.needImportWritables()) {
                importedWritables = true;
                try {
                    Writables.importWritableElements();
                } catch (IOException ex) {
                    log(StandardError.DATA, ex);
                }
            }
            mw = new MainWindow();
            mw.setMinimumSize(new Dimension(1225, 722));
            if (importedWritables || ParseFiles.askLicense()) {
                showLicense();
            }
            Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension window = mw.getSize();
            mw.setLocation((scr.width - window.width) / 2, (scr.height - window.height) / 2);
            mw.setVisible(true);
            // An argument is decoded again from ISO-8859-1 bytes into the default charset, and the
            // new-devices tab is selected.
            if (args != null && args.length != 0) {
                args[0] = new String(args[0].getBytes(StandardCharsets.ISO_8859_1), Charset.defaultCharset());
                jTabbedPane1.setSelectedIndex(2);
            }
        });
    }

    /**
     * Loads only the text array: each line is "key text", and split(" ", 2)[1] keeps the text, so
     * "12 Ошибка!" gives "Ошибка!". Missing lines become empty. If the file cannot be read,
     * english is tried once.
     */
    final void setLanguage(String lang) {
        selectedLang = lang;
        String fileName = "lang/" + lang + ".ini";
        try (InputStream is = new FileInputStream(fileName); InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8); BufferedReader br = new BufferedReader(isr);) {
            for (int i = 0; i < language.length; i++) {
                String s = br.readLine();
                if (s == null) {
                    language[i] = "";
                } else {
                    language[i] = s.trim().split(" ", 2)[1];
                }
            }
        } catch (IOException ex) {
            log(StandardError.FILE, ex);
            if (!"english".equals(lang)) {
                setLanguage("english");
            }
        }
    }

    /**
     * Adds the given model rows to the current selection after converting them to view rows; the
     * existing selection is not cleared.
     */
    public static void selectRows(JTable table, List<Integer> r) {
        for (Object r1 : r) {
            int i = (Integer) r1;
            i = table.convertRowIndexToView(i);
            table.getSelectionModel().addSelectionInterval(i, i);
        }
    }

    /**
     * Fixes the look of the devices report: fixed column widths, vertical headers on columns 4 and
     * 5, centred cells, and bold headers on the remaining columns.
     */
    static void resetDevicesReportHeader() {
        devicesReportTable.getTableHeader().setBackground(new Color(160, 166, 170));
        devicesReportTable.getTableHeader().setForeground(Color.WHITE);
        devicesReportTable.getTableHeader().setFont(new Font("Arial", 0, 12));
        devicesReportTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for (int i = 0; i < deviceReportTableColumnWidths.length; i++) {
            devicesReportTable.getColumnModel().getColumn(i).setPreferredWidth(deviceReportTableColumnWidths[i]);
        }

        devicesReportTable.getTableHeader().setResizingAllowed(false);
        devicesReportTable.getTableHeader().setReorderingAllowed(false);
        devicesReportTable.getColumnModel().getColumn(4).setHeaderRenderer(new VertHeaderRenderer());
        devicesReportTable.getColumnModel().getColumn(5).setHeaderRenderer(new VertHeaderRenderer());
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        for (int i = 0; i < devicesReportTable.getColumnModel().getColumnCount(); i++) {
            devicesReportTable.getColumnModel().getColumn(i).setCellRenderer(centerRenderer);
        }
        DefaultTableHeaderCellRenderer headerRenderer = new DefaultTableHeaderCellRenderer();
        headerRenderer.setFont(new Font("Arial", Font.BOLD, 12));
        int[] headerRendererColumns = {0, 1, 2, 3, 6, 7, 8, 9, 10};
        for (int column : headerRendererColumns) {
            devicesReportTable.getColumnModel().getColumn(column).setHeaderRenderer(headerRenderer);
        }
    }

    /**
     * Fixes the eight column widths of the traffic report; cells and headers are centred and rows
     * cannot be selected.
     */
    static void resetGPRSHeader() {
        gprsTable.getTableHeader().setBackground(new Color(160, 166, 170));
        gprsTable.getTableHeader().setForeground(Color.WHITE);
        gprsTable.getTableHeader().setFont(new Font("Arial", 0, 12));
        int[] widths = new int[]{105, 57, 131, 71, 60, 131, 98, 150};
        gprsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for (int i = 0; i < widths.length; i++) {
            gprsTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }

        gprsTable.getTableHeader().setResizingAllowed(false);
        gprsTable.getTableHeader().setReorderingAllowed(false);

        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        for (int i = 0; i < gprsTable.getColumnModel().getColumnCount(); i++) {
            gprsTable.getColumnModel().getColumn(i).setCellRenderer(centerRenderer);
        }
        DefaultTableHeaderCellRenderer headerRenderer = new DefaultTableHeaderCellRenderer();
        headerRenderer.setFont(new Font("Arial", Font.BOLD, 12));
        for (int i = 0; i < gprsTable.getColumnModel().getColumnCount(); i++) {
            gprsTable.getColumnModel().getColumn(i).setHeaderRenderer(headerRenderer);
        }
        gprsTable.setRowSelectionAllowed(false);
    }

//metod dlya ispravleniya ugolkov nazvanij tablic-otchetov
public static void resetDevicesTable()
  {
   // Runs on the event thread. Narrow columns get vertical headers, columns 3 and 4 keep their own
   // renderers, the rest are centred, and the main columns get bold headers.
   SwingUtilities.invokeLater (new Runnable()
      {
      public void run()
         {
         //ustanovka vertikal'nyh rendererov zagolovkov
         devicesTable.getColumnModel().getColumn (3).setHeaderRenderer (new VertHeaderRenderer());
         devicesTable.getColumnModel().getColumn (5).setHeaderRenderer (new VertHeaderRenderer());
         devicesTable.getColumnModel().getColumn (8).setHeaderRenderer (new VertHeaderRenderer());
         devicesTable.getColumnModel().getColumn (6).setHeaderRenderer (new VertHeaderRenderer());
         devicesTable.getColumnModel().getColumn (9).setHeaderRenderer (new VertHeaderRenderer());
         devicesTable.getColumnModel().getColumn (10).setHeaderRenderer (new VertHeaderRenderer());
         devicesTable.getColumnModel().getColumn (11).setHeaderRenderer (new VertHeaderRenderer());
         devicesTable.getColumnModel().getColumn (15).setHeaderRenderer (new VertHeaderRenderer());
         devicesTable.getColumnModel().getColumn (16).setHeaderRenderer (new VertHeaderRenderer());
         devicesTable.getColumnModel().getColumn (17).setHeaderRenderer (new VertHeaderRenderer());
         devicesTable.getColumnModel().getColumn (18).setHeaderRenderer (new VertHeaderRenderer());
         devicesTable.getColumnModel().getColumn (19).setHeaderRenderer (new VertHeaderRenderer());

         //ustanovka vredera
         int [] hor = {0, 1, 2, 4, 7, 12, 13, 14};

         DefaultTableHeaderCellRenderer dth = new DefaultTableHeaderCellRenderer();
         dth.setFont (new Font ("Arial", Font.BOLD, 12));
         DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
         centerRenderer.setHorizontalAlignment (SwingConstants.CENTER);
         for (int i = 0; i < devicesTable.getColumnModel().getColumnCount(); i++)
             {
             //stolbcy 3 i 4 ostavlyaem s rendererom po umolchaniyu
             if (i == 3 || i == 4) continue;

             devicesTable.getColumnModel().getColumn (i).setCellRenderer (centerRenderer);
             }
         for (int aHor : hor)
             {
             devicesTable.getColumnModel().getColumn (aHor).setHeaderRenderer (dth);
             }
         devicesTable.getTableHeader().setBackground (new Color (160, 166, 170));
         devicesTable.getTableHeader().setForeground (Color.WHITE);
         devicesTable.setAutoResizeMode (JTable.AUTO_RESIZE_ALL_COLUMNS);
         }
      });
  } // end of resetDevicesTable

// ustanovka uglovkov dlya novyh ustrojstv
static void resetNewDevsHeader()
  {
   SwingUtilities.invokeLater (new Runnable()
      {
      public void run()
         {
         DefaultTableHeaderCellRenderer dth5 = new DefaultTableHeaderCellRenderer();
         dth5.setFont (new Font ("Arial", Font.BOLD, 12));
         DefaultTableCellRenderer centerRenderer5 = new DefaultTableCellRenderer();
         centerRenderer5.setHorizontalAlignment (SwingConstants.CENTER);
         for (int i = 0; i < newDevsTable.getColumnModel().getColumnCount(); i++)
             {
             if (i == 5) continue;
             newDevsTable.getColumnModel().getColumn (i).setCellRenderer (centerRenderer5);
             }
         for (int i2 = 0; i2 < newDevsTable.getColumnCount(); i2++)
             {
             newDevsTable.getColumnModel().getColumn (i2).setHeaderRenderer (dth5);
             }
         newDevsTable.getTableHeader().setBackground (new Color (160, 166, 170));
         newDevsTable.getTableHeader().setForeground (Color.WHITE);
         int[] width5 = {106, 150, 60, 60, 239, 115, 128, 100, 70};
         newDevsTable.setAutoResizeMode (JTable.AUTO_RESIZE_ALL_COLUMNS);
         for (int i3 = 0; i3 < width5.length; i3++)
             newDevsTable.getColumnModel().getColumn (i3).setPreferredWidth (width5[i3]);
         newDevsTable.getColumnModel().getColumn (4).setCellEditor (new DescriptionCellEditor (100, null));
         newDevsTable.getColumnModel().getColumn (6).setCellEditor (new DescriptionCellEditor (22, "[0-9.:]"));
         newDevsTable.getColumnModel().getColumn (5).setCellRenderer (new CheckboxRenderer());
         newDevsTable.getTableHeader().setReorderingAllowed (false);

         //knopki naznachaem tol'ko v tom sluchae, esli tekushchij polzovatel' avtorizovan
         if (!loginPanel.isVisible() && addModem())
             {
             new ButtonColumn (newDevsTable, HostConnection.addAction, 2, true);
             new ButtonColumn (newDevsTable, HostConnection.rejAction, 3, false);
             }
         }
      });
  }

static boolean flagModem = false;

// metod dostupa
public static boolean addModem()
    {
    if (user_name != null && user_pass != null && System.currentTimeMillis() - lastCheckLogin > 5 * 60 * 1000)
        {
        try
            {
            Pair<Map<String, Integer>, List<String>> access_set_query = DBHelper.addQuery (ServiceMessageType.ACCESS, user_name + "@@@" + PasswordUtils.encrypt (user_pass));
            access_set = access_set_query.getValue();
            Map<String, Integer> map = access_set_query.getKey();
            if (access_set.isEmpty())
                {
                log ("No such account for addition modem: name=" + user_name);
                HostConnection.disconnect();
                if (!isLoginShowing()) showLoginStat (true, "add modem");
                return false;
                }
            else
                {
                String[] values = access_set.get (0).split("###");
                access = DBHelper.getOrDefault (values, map, "access");
                // Restricted rights ("1") allow it only when add_delete_modem is "1"; unrestricted
                // rights ("0") always allow it; other values refuse.
                if (access.equals ("1"))
                    {
                    enc_comm = DBHelper.getOrDefault (values, map, "enc_com");
                    mod_modem_set = DBHelper.getOrDefault (values, map, "mod_modem_set");
                    update_set = DBHelper.getOrDefault (values, map, "update_set");
                    add_delete_modem = DBHelper.getOrDefault (values, map, "add_delete_modem");
                    firm_upgrade = DBHelper.getOrDefault (values, map, "firm_upgrade");
                    if (add_delete_modem.equals ("1"))
                        {
                        lastCheckLogin = System.currentTimeMillis();
                        return true;
                        }
                    return false;
                    }
                else if (access.equals ("0"))
                    {
                    lastCheckLogin = System.currentTimeMillis();
                    return true;
                    }
                else return false;
                }
            }
        catch (Exception ex)
            {
            log (StandardError.SERVER, ex);
            return false;
            }
        }
    else
        {
        // Cached answer: add_delete_modem equal to "1", or access equal to "0".
        return add_delete_modem != null && add_delete_modem.equals ("1") || "0".equals (access);
        }
    }

public JTextField actualDay;
public static JCheckBox actualOn;
public static JCheckBox autoCSQ;
private JLabel AutoCSQLabel1;
private JLabel AutoCSQLabel12;
private JLabel AutoCSQLabel2;
public JTextField autoTime;
public JTextField autoTime1;
public static JButton SaveDesc;
private JLabel addrLabel;
private JLabel addrLabel1;
private JLabel addrLabel2;
private JLabel addrLabel3;
private JCheckBox addressCheck;
private static JTextField afterField;
private JLabel afterMin;
private JLabel afterText;
private JRadioButton allCommandsRadio;
private JRadioButton allConnectionsRadio;
protected static JRadioButton allWarnings;
private JTextField balNumberField;
private JLabel balNumberLabel;
private Label buildVersion;
private ButtonGroup buttonGroup1;
private JMenuItem callDevice;
private JRadioButton callsRadio;
private JCheckBox ccidCheck;
public static JDialog changeDialog;
private JButton clearGprsCsqDateButton;
private JLabel clockLabel;
private JLabel clockLabel1;
private JLabel clockLabel2;
private JLabel clockLabel3;
private JComboBox commandTypeCombo;
private JRadioButton commandsRadio;
protected static JRadioButton warnRadio;
public static JDialog commandsReportDialog;
private ButtonGroup conTypeGroup;
private JButton confCancel;
private JLabel confIcon;
private JLabel confIcon1;
private static JLabel confMessage;
private JButton confOk;
public static JDialog confirmDialog;
private JCheckBox connCheck;
private JRadioButton connectionsRadio;
private ButtonGroup csdGroup;
public static JLabel curLabel;
private JPanel curPanel;
private JPanel curNewPanel;
private JLabel dbStatsLabel;
private ButtonGroup delModeGroup;
private JPanel delPanel;
private static JTextField delPhoneField;
private static JTextField mailField;
private JLabel delPhoneText;
public static JLabel delSetSavedLabel;
private static JTextField delSinceHField;
private static JTextField delMailSinceHField;
private static JTextField delSinceMField;
private static JTextField delMailSinceMField;
private static JTextField delTillHField;
private static JTextField delMailTillHField;
private static JTextField delTillMField;
private static JTextField delMailTillMField;
private static JCheckBox delTimeCheck;
private static JCheckBox delTimeCheck2;
private JMenuItem deleteDevice;
private JLabel deliveryHeaderLabel;
private static JCheckBox smsSendBox;
private static JCheckBox mailSendBox;
protected JPanel deliveryPanel;
private JCheckBox descrCheck;
private JCheckBox devCheck;
private JLabel devStatsLabel;
public static JDialog devicesReportDialog;
public static JTable devicesReportTable;
/**
 * Static so that models, helpers and other windows reach the devices table; it is assigned in
 * initComponents.
 */
public static JTable devicesTable;
private JMenuItem editDevice;
public static JCheckBox enableGpioStateListener;
public static JCheckBox enablePeriodSavingCsqData;
public static JCheckBox enablePeriodSavingGprsData;
public static JButton enterButton;
public static JRadioButton enterRadio;
private JLabel errLabel;
private static JLabel errMessage;
private JButton errOk;
public static JDialog errorDialog;
private JButton excelDevicesReportButton;
public static JDialog fileChooser;
private JCheckBox firmCheck;
private JRadioButton firmRadio;
public static JFileChooser firmwareFileChooser;
private static JXDatePicker firstDateField;
private static JXDatePicker firstDateField1;
public static JButton formReportButton;
public static JButton formReportButton1;
private JLabel fromLabel;
private JLabel fromLabel1;
private JButton generateCsqReport;
private JLabel generateCsqReportWithinLabel;
public static JDialog gprsReportDialog;
public static JTable gprsTable;
private JButton gprsToExcelButton;
private JButton gprsToXmlButton;
private ButtonGroup identGroup;
private JCheckBox imeiCheck;
private ButtonGroup immedGroup;
public static JButton inputCancelButton;
public static JDialog inputDialog;
public static JPasswordField inputField;
public static JButton inputOkButton;
public static JDialog instantDialog;
public static JProgressBar instantProgress;
private JLabel irzLabel;
private JLabel irzLabel1;
private JLabel irzLabel2;
private JLabel irzLabel3;
private JLabel jLabel10;
private JLabel jLabel11;
private JLabel jLabel20;
private JLabel jLabel21;
private JLabel jLabel6;
private JLabel jLabel7;
private JLabel jLabel9;
private JLabel since2;
private JLabel till2;
private JLayeredPane jLayeredPane1;
private JLayeredPane jLayeredPane4;
private JMenuItem jMenuItem1;
private JPanel jPanel1;
private JPanel jPanel10;
private JPanel jPanel11;
private JPanel jPanel12;
private JPanel jPanel13;
private JPanel jPanel14;
private JPanel jPanel15;
private JPanel jPanel16;
private JPanel jPanel17;
private JPanel jPanel20;
private JPanel jPanel21;
private JPanel jPanel22;
private JPanel jPanel23;
private JPanel jPanel26;
private JPanel jPanel27;
private JPanel jPanel3;
private JPanel jPanel9;
private JPanel jPanelStatisticSettings;
public static JScrollPane jScrollPane1;
private JScrollPane jScrollPane2;
public static JScrollPane jScrollPane3;
public static JScrollPane jScrollPane6;
private static JScrollPane jScrollPane9;
private JSeparator jSeparator13;
private JSeparator jSeparator2;
private JSeparator jSeparator4;
private JSlider jSlider2;
private JSlider jSlider3;
public static JTabbedPane jTabbedPane1;
private JComboBox languageBox1;
private JCheckBox licenseBox;
private JButton licenseCancel;
private static JDialog licenseDialog;
private JComboBox licenseLangBox;
private JButton licenseOk;
private static JTextPane licensePane;
private JPanel licensePanel;
private JMenuItem loadSettings;
public static JCheckBox loggirovanie;
public static JPanel loginPanel;
private JButton messOk;
public static JDialog messageDialog;
private static JLabel messageText;
private ButtonGroup modeGroup;
private JTextField mySqlIpField;
private JLabel mySqlIpLabel;
private JLabel mySqlLabel;
private JTextField mySqlPortField;
private JLabel mySqlPortLabel;
private JLabel mySqlPortLabel1;
private JTextField nameField;
private JLabel nameLabel;
public static JPanel newDevsPanel;
private JRadioButton newDevsRadio;
/**
 * Its lock is shared by newDevsTableMouseClicked and the port-choosing worker, which keeps them
 * from running at the same time.
 */
public static JTable newDevsTable;
public static JLabel noConnLabel;
public static JLabel noIrzConnLabel;
public static JRadioButton notEnterRadio;
public static JPanel notSavedPanel;
private static JCheckBox onlineInfCheck;
private JTextField opApnField;
private JLabel opApnLabel;
private JButton opCancelButton;
private JButton opCreateButton;
private JTextField opLoginField;
private JLabel opLoginLabel;
private JTextField opNameField;
private JLabel opNameLabel;
private JTextField opPassField;
private JLabel opPassLabel;
public static JFileChooser openConfFCh;
private JDialog operCreateDialog;
private JPanel operCreatePanel;
private JPopupMenu operPopup;
private JCheckBox otapCheck;
private JPanel paramsPanel;
private ButtonGroup passButtonGroup;
private JPasswordField passField;
private ButtonGroup passGroup;
private JLabel passLabel;
public static JPanel passPanel;
private JCheckBox phoneCheck;
public static JPopupMenu rPopUp;
private JLabel radiofidLabel;
private JLabel radiofidLabel1;
private JLabel radiofidLabel2;
private JLabel radiofidLabel3;
private JLabel rawSmsBut;
private JLabel addAllButton;
private JLabel rejAllButton;
private static JDialog rawSmsDialog;
private JTextField refreshField;
private JLabel refreshLabel;
public static JCheckBox remBox;
private JButton remote2excelButton;
private JButton remote2xmlButton;
public static JDialog remoteDialog;
public static JTable remoteReportTable;
private JMenuItem remoteSettings;
private JPanel report1Panel;
private JPanel report1Panel1;
private JPanel report2HeaderPanel;
private ButtonGroup reportGroup;
private JPanel reportHeaderPanel;
private JLabel reportLabel;
private JLabel reportLabel1;
private JPanel reportsPanel;
private static JCheckBox saveCheck;
public static JFileChooser saveConfigFileChooser;
private JLabel saveCurStateIc;
private JButton saveDelSetBut;
private static JDialog savePassDialog;
public static JFileChooser saveReportFileChooser;
private JButton saveSearchSet;
private JButton saveSysButton1;
public JTextField savingCsqDataPeriod;
private JLabel savingCsqDataPeriodLabel;
public JTextField savingGprsDataPeriod;
private JLabel savingGprsDataPeriodLabel;
private JLabel savingPeriodLabel;
private JLabel savingPeriodLabel1;
private JScrollPane scrollPanes;
private JLabel searchButton;
private JLabel searchNewButton;
private JTextField searchField;
private JTextField searchNewField;
private JLabel searchSetButton;
private JDialog searchSetDialog;
private static JXDatePicker secondDateField;
private static JXDatePicker secondDateField1;
private JLabel sekLabel;
private JLabel selDescrLabel;
public static JTextField selDescription;
public static JTextField selImei;
private JLabel selImeiLabel;
private JMenuItem sendCommand;
public static JDialog sendCommandDialog;
private JCheckBox servAddressCheck;
private JLabel servConnectLabel;
private JLabel servConnectLabel1;
private static JPanel servConnectPanel;
private JLabel servHeaderLabel1;
private JLabel servHeaderLabel2;
private JPanel servHeaderPanel;
private ButtonGroup servNumGroup;
private JPanel servSetInTab;
protected JPanel servSetTab;
protected DeliveryPanel servDelTab;
private JTextField serverIPField;
private JTextField serverPortField;
private JMenuItem setPass;
private JRadioButton setRadio;
private JLabel settingsSavedLabel;
private JLabel showColumnsBut;
private static JDialog showColumnsDialog;
private JCheckBox simCheck;
private ButtonGroup singleReportGroup;
private JMenuItem smsATM;
private static SmsAtmDialog smsATMDialog;
public static JLabel smsProgrIcon;
public static JLabel smsProgrLabel;
static JFrame smsProgressFrame;
private JRadioButton smsRadio;
private static JPanel sqlConnectPanel;
private JTextField sqlNameField;
private JLabel sqlNameLabel;
public static JLabel sqlNoConnLabel;
private JPasswordField sqlPassField;
private JLabel sqlPassLabel;
private JCheckBox sqlSaveCheck;
private JButton statisticSettingsCancelButton;
public static JDialog statisticSettingsDialog;
private JButton statisticSettingsDialogButton;
private JButton statisticSettingsSaveButton;
private JButton stopInstant;
private JLabel support;
private JLabel support1;
private JLabel support2;
private JLabel support3;
private ButtonGroup sysConfButtonGroup;
private ButtonGroup tc65Group;
private JPanel tc65Panel;
private JLabel telExample;
private JLabel tillLabel;
private JLabel tillLabel1;
private JCheckBox timeCheck;
private JLabel trafficWarning;
public static JLabel unsavedLabel;
private ButtonGroup updButtonGroup;
private ButtonGroup updButtonGroup1;
private static JDialog updDialog;
private JMenuItem updateDevice;
public static JLabel validDataLabel;
private JDialog waitDialog;
private JButton xmlDevicesReportButton;

	/**
	 * Runs on the event thread: fixed widths for four columns, wrapped and centred cells, and bold
	 * headers.
	 */
	static void resetRemoteHeader(){		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				remoteReportTable.getTableHeader().setBackground(new Color(160, 166, 170));
				remoteReportTable.getTableHeader().setForeground(Color.WHITE);
				remoteReportTable.getTableHeader().setFont(new Font("Arial", Font.PLAIN, 12));
				int[] width4 = new int[] {126, 110, 247, 201};
				remoteReportTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
				for (int i = 0; i < width4.length; i++) {
					remoteReportTable.getColumnModel().getColumn(i).setPreferredWidth(width4[i]);
					remoteReportTable.getColumnModel().getColumn(i).setWidth(width4[i]);
				}
				DefaultTableCellRenderer centerRenderer4 = new LineWrapTableCellRenderer();
				centerRenderer4.setHorizontalAlignment(JLabel.CENTER);
				for (int i = 0; i < remoteReportTable.getColumnModel().getColumnCount(); i++) {
					remoteReportTable.getColumnModel().getColumn(i).setCellRenderer(centerRenderer4);
				}
				DefaultTableHeaderCellRenderer dth4 = new DefaultTableHeaderCellRenderer();
				dth4.setFont(new Font("Arial", Font.BOLD, 12));
				for (int i = 0; i < remoteReportTable.getColumnModel().getColumnCount(); i++) {
					remoteReportTable.getColumnModel().getColumn(i).setHeaderRenderer(dth4);	
				}
			}
		});
	}
	

		
	/**
	 * Applies a language to the whole window: it loads the texts into the language array, sets
	 * every label, menu, dialog and chooser caption, and sets the locale of the date pickers.
	 */
	private void setLanguage(String lang, boolean flag) {
		 
		Locale currentLocale = localeMap.getOrDefault(lang, Locale.getDefault()); 
		log(currentLocale.toString());
		selectedLang = lang;
		// Captured first, so a login panel that was showing is made visible again at the end.
		boolean loginVisible = loginPanel.isVisible();
		String fileName = "lang/" + lang + ".ini";
		
		// Same file format as setLanguage(String), but a failed read only logs and keeps the old
		// texts.
		try (InputStream is = new FileInputStream(fileName);
			InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
			BufferedReader br = new BufferedReader(isr)) {
			String s;
			
			// each line holds a key, a space, then the text; missing lines become empty
			for (int i = 0; i < language.length; i++) {
				s = br.readLine();
				if (s != null)
					language[i] = s.trim().split(" ", 2)[1];
				else
					language[i] = "";
			}
		} catch (IOException ex) {
			log(StandardError.FILE, ex);
		}
		curLabel.setForeground(Color.RED);
		curLabel.setText(language[448]);

		if (MainWindow.showColumnsDialog != null)
			((ShowColumnsDialog) MainWindow.showColumnsDialog).setLanguage();
		jTabbedPane1.setTitleAt(2, language[33]);
		rawSmsBut.setText(language[60]);
		addAllButton.setText(language[180] + " " + language[475]);
		rejAllButton.setText(language[4] + " " + language[475]);
		support.setText(language[395]);
		support1.setText(language[395]);
		support2.setText(language[395]);
		support3.setText(language[395]);
		imeiCheck.setText(language[22]);
		descrCheck.setText(language[78]);
		connCheck.setText(language[253]);
		addressCheck.setText(language[254]);
		servAddressCheck.setText(language[256]);
		firmCheck.setText(language[95]);
		simCheck.setText(language[98]);
		phoneCheck.setText(language[157]);
		timeCheck.setText(language[209]);
		otapCheck.setText(language[253] + " №");
		devCheck.setText(language[188]);
		ccidCheck.setText(language[239]);
		saveSearchSet.setText(language[210]);
		searchSetDialog.setTitle(language[240]);
		irzLabel.setText(language[478]);
		irzLabel1.setText(language[478]);
		irzLabel2.setText(language[478]);
		irzLabel3.setText(language[478]);
		remoteSettings.setText(language[42]);
		callDevice.setText(language[186]);
		updateDevice.setText(language[91]);
		deleteDevice.setText(language[4]);
		editDevice.setText(language[3]);
		smsATM.setText(language[60]);
		setPass.setText(language[244]);
		sendCommand.setText(language[303]);
		loadSettings.setText(language[342]);
		jTabbedPane1.setTitleAt(1, language[32]);
		servHeaderLabel2.setText(language[401]);
		firstDateField.setLocale(currentLocale);
		firstDateField1.setLocale(currentLocale);
		secondDateField.setLocale(currentLocale);	
		secondDateField1.setLocale(currentLocale);	
		validDataLabel.setText(language[100]);
		noIrzConnLabel.setText(language[323]);
		fromLabel1.setText(language[94]);
		tillLabel1.setText(language[97]);
		formReportButton1.setText(language[126]);
		selDescrLabel.setText(language[78]);
		selImeiLabel.setText(language[22]);
		reportLabel1.setText(language[93]);
		commandTypeCombo.setModel(new DefaultComboBoxModel<>(new String[] { language[349], language[350],
				language[351] }));
		newDevsRadio.setText(language[74]);
		callsRadio.setText(language[197]);
		firmRadio.setText(language[198]);
		smsRadio.setText(language[99]);
		setRadio.setText(language[199]);
		allConnectionsRadio.setText(language[324]);
		allWarnings.setText(language[459]);
		warnRadio.setText(language[459]);
		allCommandsRadio.setText(language[439]);
		commandsRadio.setText(language[309].replace("<br>", " "));
		connectionsRadio.setText(language[324].replace("<br>", " "));
		tillLabel.setText(language[97]);
		fromLabel.setText(language[94]);
		reportLabel.setText(language[93]);
		formReportButton.setText(language[126]);
		((DeviceTableModel) devicesTable.getModel()).modelChanged();
		dbStatsLabel.setText(language[204]);
		devStatsLabel.setText(language[205]);
		setTitle(language[10] + " " + version);
		jTabbedPane1.setTitleAt(0, language[13]);
		((NewDevsTableModel) newDevsTable.getModel()).modelChanged();
		if (MainWindow.rawSmsDialog != null)
			((RawSmsDialog) MainWindow.rawSmsDialog).setLanguage(language);
		if (MainWindow.changeDialog != null)
			((gui.ChangeDialog) MainWindow.changeDialog).setLanguage(language);
		addrLabel.setText("<html><div align=\"right\">" + language[200] + "</div></html>");
		jTabbedPane1.setTitleAt(2, language[33]);
		
		// Tab 3 is titled only while the server is a terminal and connected.
		if (serverSettings != null && serverSettings.isTerminal() && HostConnection.isConnected())
			if (jTabbedPane1.getTabCount() > 3)
				jTabbedPane1.setTitleAt(3, language[460]);	
		jLabel20.setText(language[37]);
		jLabel21.setText(language[38]);	
		refreshLabel.setText("<html><div align=\"right\">" + language[47] + "</div></html>");
		addrLabel1.setText(language[200]);
		mySqlLabel.setText(language[314]);
		generateCsqReport.setText(language[411]);
		servHeaderLabel1.setText(language[203]);
		settingsSavedLabel.setText(language[145]);
		delSetSavedLabel.setText(language[145]);
		waitDialog.setTitle(language[45]);
		devicesReportDialog.setTitle(language[39]);
		excelDevicesReportButton.setText(language[81]);
		xmlDevicesReportButton.setText(language[135]);
		((DevicesReportTableModel) devicesReportTable.getModel()).modelChanged();
		remote2xmlButton.setText(language[135]);
		remote2excelButton.setText(language[81]);
		((RemoteReportTableModel) remoteReportTable.getModel()).modelChanged();
		saveReportFileChooser.setDialogTitle(language[90]);
		if (updDialog != null)
			((UpdDialog) updDialog).setLanguage(language);
		gprsReportDialog.setTitle(language[43]);
		trafficWarning.setText(language[392]);
		gprsToExcelButton.setText(language[81]);
		gprsToXmlButton.setText(language[135]);
		((GPRSTableModel) gprsTable.getModel()).modelChanged();
		
		instantDialog.setTitle(language[54]);
		opNameLabel.setText(language[214]);
		balNumberLabel.setText(language[215]);		
		opApnLabel.setText(language[29]);
		opLoginLabel.setText(language[30]);
		opPassLabel.setText(language[31]);
		operCreateDialog.setTitle(language[129]);
		opCreateButton.setText(language[213]);
		opCancelButton.setText(language[1]);
		confOk.setText(language[15]);
		confCancel.setText(language[16]);
		errLabel.setText(language[216] + ":");
		errOk.setText(language[114]);
		messOk.setText(language[114]);
		unsavedLabel.setText(language[241] + " " + language[242]);
		enterRadio.setText(language[184]);
		notEnterRadio.setText(language[243]);
		remBox.setText(language[238]);
		inputOkButton.setText(language[114]);
		inputCancelButton.setText(language[1]);
		saveReportFileChooser.setDialogTitle(language[90]);
		licenseBox.setText(language[234]);
		licenseOk.setText(language[235]);
		licenseCancel.setText(language[1]);
		licensePane.setText(ParseFiles.getLicenseText());
		if (savePassDialog != null)
			((SavePassDialog) savePassDialog).setLanguage(language);
		saveCheck.setText(language[238]);
		passLabel.setText(language[31]);
		nameLabel.setText(language[30]);
		servConnectLabel.setText(language[249]);
		sqlNameLabel.setText(language[30]);
		sqlPassLabel.setText(language[31]);
		servConnectLabel1.setText(language[316]);
		sqlSaveCheck.setText(language[238]);
		enterButton.setText(language[250]);
		smsSendBox.setText("");
		delPhoneText.setText("<html><div align=\"right\">" + language[267] + "</div></html>");
		delTimeCheck.setText(language[265]);
		delTimeCheck2.setText(language[469]);
		till2.setText(language[97]);
		since2.setText(language[94]);
		jLabel7.setText(language[94]);
		jLabel10.setText(language[97]);
		afterText.setText("<html><div align=\"right\">" + language[262] + "</html>");
		afterMin.setText(language[154]);
		onlineInfCheck.setText(language[264]);
		deliveryHeaderLabel.setText(language[266]);
		saveDelSetBut.setText(language[202]);
		smsProgrLabel.setText(language[281]);
		smsProgressFrame.setTitle(language[282]);
		if (MainWindow.rawSmsDialog != null)
			((RawSmsDialog) MainWindow.rawSmsDialog).setLanguage(language);
		
		if (MainWindow.scp != null)
			scp.setLanguage(language);
		if (crd != null)			
			crd.setLanguage(language);
		if (crdg != null)
			crdg.setLanguage(language);
		UIManager.put("FileChooser.cancelButtonText", language[1]);
		UIManager.put("FileChooser.lookInLabelText", language[292]);
		UIManager.put("FileChooser.fileNameLabelText", language[293]);
		UIManager.put("FileChooser.filesOfTypeLabelText", language[294]);
		UIManager.put("FileChooser.acceptAllFileFilterText", language[295]);
		UIManager.put("FileChooser.openButtonText", language[296]);
		UIManager.put("FileChooser.openDialogTitleText", language[296]);
		actualOn.setText(language[403]);
		mySqlPortLabel1.setText(language[404]);
		addrLabel3.setText(language[405]);
		autoCSQ.setText(language[406]);
		AutoCSQLabel12.setText(language[414]);
		generateCsqReportWithinLabel.setText(language[438]);
		AutoCSQLabel2.setText(language[408]);
		addrLabel2.setText(language[407]);
		AutoCSQLabel1.setText(language[413]);
		saveSysButton1.setText(language[202]);
	    SaveDesc.setText(language[415]);
		loggirovanie.setText(language[419]);
		enableGpioStateListener.setText(language[425]);
		statisticSettingsDialogButton.setText(language[429]);
		statisticSettingsSaveButton.setText(language[210]);
		statisticSettingsCancelButton.setText(language[1]);
		
		enablePeriodSavingGprsData.setText(language[426]);
    	enablePeriodSavingCsqData.setText(language[427]);
    	savingCsqDataPeriodLabel.setText(language[404]);
    	savingGprsDataPeriodLabel.setText(language[404]);
    	clearGprsCsqDateButton.setText(language[428]);
    	statisticSettingsDialog.setTitle(language[429]);
    	savingPeriodLabel.setText(language[434]);
    	savingPeriodLabel1.setText(language[434]);
    	noConnLabel.setText(language[6]);
    	if (MainWindow.sendCommandDialog != null)
    		((SendCommandDialog) MainWindow.sendCommandDialog).setLanguage(language);

        // Reapplies the column visibility, since column 4 depends on the connection and server
        // type.
        updColumnsDisp(ParseFiles.getColumnsShown());

        
		formReportButton1.setEnabled(false);
		DeliveryPanel.setLanguage();
		
		
		if (loginVisible) {
			loginPanel.setVisible(true);
			loginPanel.updateUI();
		}

	}

    /**
     * Reads the saved choice again and rebuilds the language list with it first, the same way the
     * constructor does. It also rebuilds rend so icons and names stay aligned.
     */
    private void fillLangs() {
//fill languages and their icons for the language combobox, selected language first
        String fileName = Writables.getDispatcherAppDir() + "lang/selected.ini";
        try (InputStream is = new FileInputStream(fileName);
                InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
                BufferedReader br = new BufferedReader(isr)) {
            selectedLang = br.readLine();
        } catch (IOException e) {
            log(StandardError.FILE, e);
        }
        File dir = new File("lang");
        String[] langstemp = dir.list();
        ArrayList<String> tempLangs = new ArrayList<>();
        ArrayList<ImageIcon> tempLangpics = new ArrayList<>();
        if (langstemp != null) {
            for (int i = 0; i < langstemp.length; i++) {
                if (!langstemp[i].contains("selected")) {
                    if (langstemp[i].split(".ini")[0].equals(selectedLang) && !tempLangs.isEmpty()) {
                        tempLangs.add(tempLangs.get(0));
                        tempLangpics.add(tempLangpics.get(0));
                        tempLangs.set(0, langstemp[i].split(".ini")[0]);
                        tempLangpics.set(0, new ImageIcon("pic/" + tempLangs.get(0) + ".png"));
                    } else {
                        tempLangs.add(langstemp[i].split(".ini")[0]);
                        tempLangpics.add(new ImageIcon("pic/" + tempLangs.get(tempLangs.size() - 1) + ".png"));
                    }
                }
            }
        }
        languages = new String[tempLangs.size()];
        languagePics = new ImageIcon[tempLangpics.size()];
        tempLangs.toArray(languages);
        tempLangpics.toArray(languagePics);
        rend = new ComboboxRenderer(languagePics, languages);
    }

    /**
     * Centres the licence, scrolls it to the top and blocks until the user accepts or exits.
     */
    private static void showLicense() {
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension window = licenseDialog.getPreferredSize();
        jScrollPane9.getVerticalScrollBar().setValue(0);
        licenseDialog.setBounds((scr.width - window.width) / 2, (scr.height - window.height) / 2, window.width, window.height);
        licensePane.setText(ParseFiles.getLicenseText());
        licensePane.setCaretPosition(0);
        licenseDialog.setVisible(true);
    }

    /**
     * Runs on the event thread, so background threads may call it. Wrapping the message in html
     * lets long text wrap inside the fixed dialog.
     */
    public static void showError(String message, String title) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                MainWindow.errorDialog.setSize(MainWindow.errorDialog.getPreferredSize());
                MainWindow.errMessage.setText("<html>" + message + "</html>");
                MainWindow.errorDialog.setTitle(title);
                MainWindow.errorDialog.setLocationRelativeTo(JFrame.getFrames()[0]);
                MainWindow.errorDialog.setVisible(true);
            }
        });
    }

    /**
     * Switches a field between the invalid red border and its normal one. Combo boxes, detected by
     * a cast, get their own border style. When a field is invalid, every tab pane holding it
     * selects the tab that contains it, so a bad server port brings the settings tab forward.
     */
    public static void showValid(JComponent c, boolean valid) {
        boolean combo = true;
        try {
            JComboBox box = (JComboBox) c;
        } catch (Exception e) {
            combo = false;
        }
        if (!valid) {
            if (!combo) {
                c.setBorder(
                        BorderFactory.createCompoundBorder(new ui.InvalidBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
            } else {
                c.setBorder(
                        BorderFactory.createMatteBorder(4, 4, 4, 4, Color.red));
            }
        } else {
            if (!combo) {
                c.setBorder(
                        BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
            } else {
                c.setBorder(new RoundBorder());
            }
        }
        if (!valid) {
            // bring every tab that holds the invalid component into view
            Container parent = c.getParent();
            Container panel = c;
            for (; parent != null; parent = parent.getParent()) {
                boolean tab = true;
                JTabbedPane tp = null;
                try {
                    tp = (JTabbedPane) parent;
                } catch (Exception e) {
                    tab = false;
                }
                if (tab) {
                    tp.setSelectedComponent(panel);
                }
                panel = parent;
            }
        }

    }

    /**
     * Shows or hides the lost-connection label and keeps the login panel in step with it.
     */
    private static void showNoIrzConn(boolean show) {
        SwingUtilities.invokeLater(() -> {
            noConnLabel.setVisible(show);
            if (isLoginShowing() != show) {
                showLoginStat(show, "disconnectDB");
            }
        });
    }

    /**
     * show or hide the lost database connection state
     *
     * @param show - true if the connection is lost
     */
    static void showSqlConnLost(boolean show) {
        // When the database is lost, the login is shown, both report buttons are disabled and the
        // table is locked. When it returns, the main report button follows its dates and the table
        // is enabled again with an empty selection.
        SwingUtilities.invokeLater(() -> {
            if (isLoginShowing() != show) {
                showLoginStat(show, "disconnectDB");
            }
            showNoIrzConn(show);
            if (show) {
                formReportButton1.setEnabled(false);
                formReportButton.setEnabled(false);
                curLabel.setForeground(new Color(70, 68, 68));
                curLabel.setText(language[71]);
            } else {
                if (devicesTable.getSelectedRowCount() == 1) {
                    formReportButton1.setEnabled(false);
                }
                formReportButton.setEnabled(formReportButtonShouldBeEnabled());
            }
            devicesTable.clearSelection();
            devicesTable.setEnabled(!show);
        });
    }

    /**
     * Unlike showError this runs on the calling thread and, being modal, blocks until the dialog
     * closes.
     */
    public static void showMessage(String message, String title) {
        messageDialog.setSize(messageDialog.getPreferredSize());
        messageText.setText("<html>" + message + "</html>");
        messageDialog.setTitle(title);
        messageDialog.setLocationRelativeTo(JFrame.getFrames()[0]);
        messageDialog.setVisible(true);
    }

    /**
     * Clears the field and the result, then blocks until the dialog is hidden. The result is empty
     * after a cancel, so callers also check getCancel.
     */
    public static String showInput(String title) {
        inputDialog.setTitle(title);
        inputDialog.setSize(inputDialog.getPreferredSize());
        inputDialog.setLocationRelativeTo(JFrame.getFrames()[0]);
        inputField.setText("");
        ((InputDialog) inputDialog).setResult("");
        return ((InputDialog) inputDialog).showDialog();
    }

    /**
     * change message and title text in confirmDialog
     *
     * @param message - text message
     * @param header - title header
     */
    public static void prepareConfirm(String message, String header) {
        confirmDialog.setSize(confirmDialog.getPreferredSize());
        confMessage.setText("<html>" + message + "</html>");
        confirmDialog.setTitle(header);
        confirmDialog.setLocationRelativeTo(JFrame.getFrames()[0]);
    }

    /**
     * The start picker may not go past the end date, or past today when the end is later.
     */
    private void setUpperBoundForDatePicker(JXDatePicker dateFrom, JXDatePicker dateTo) {
        Calendar calendar = dateFrom.getMonthView().getCalendar();
        calendar.setTime(dateTo.getDate());
        Date today = new Date();
        dateFrom.getMonthView().setUpperBound(calendar.getTime().after(today) ? today : calendar.getTime());
        dateTo.getMonthView().setUpperBound(new Date());
    }

    /**
     * The end picker may not go before the start date, nor past today.
     */
    private void setLowerBoundForDatePicker(JXDatePicker dateFrom, JXDatePicker dateTo) {
        Calendar calendar = dateTo.getMonthView().getCalendar();
        calendar.setTime(dateFrom.getDate());
        dateTo.getMonthView().setLowerBound(calendar.getTime());
        dateTo.getMonthView().setUpperBound(new Date());
    }

    private static boolean formReportButton1ShouldBeEnabled() {
        return firstDateField1.getDate() != null && secondDateField1.getDate() != null;
    }

    private static boolean formReportButtonShouldBeEnabled() {
        return firstDateField.getDate() != null && secondDateField.getDate() != null;
    }

    /**
     * Marks unparsable dates, or an end date before the start, in pink and refuses the report;
     * valid dates get a white background again.
     */
    private boolean repDatesValid() {
        if (!firstDateField.isEditValid()) {
            firstDateField.setBackground(Color.PINK);
            return false;
        }
        if (!secondDateField.isEditValid()) {
            secondDateField.setBackground(Color.PINK);
            return false;
        }
        firstDateField.setBackground(Color.WHITE);
        secondDateField.setBackground(Color.WHITE);
        Date one = firstDateField.getDate(),
                two = secondDateField.getDate();
        if (two.before(one)) {
            secondDateField.setBackground(Color.PINK);
            firstDateField.setBackground(Color.PINK);
            return false;
        }
        return true;
    }


}
