package gui;

import channelserver.DBHelper;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import utils.Auth;
import utils.Com0Com;
import utils.LaunchController;
import utils.Logger;
import utils.ParseFiles;
import utils.ServiceControl;
import utils.Visualiser;

/**
 * Drives the tray application. main() builds the single instance, finishes startup and connects
 * the database. The constructor builds the tray icon and popup menu and attaches a listener to
 * each menu item.
 */
public class Tray {

    protected static final String build = "20220830";
    /**
     * Static so that every frame and dialog here shares one configuration frame; it stays null if
     * the constructor returns early because the system tray is unsupported.
     */
    public static ConfigurationFrame confFrame;
    protected LanguageFrame langFrame;
    protected UsersFrame usersFrame;
    protected DataBaseFrame dbFrame;
    protected MailFrame mailFrame;
    protected ComDialog comDialog;
    protected InputDialog passDialog;
    protected ErrorDialog authErrorDialog;

    /**
     * Static and filled exactly once, in the constructor; the order of the add calls there sets
     * the menu layout.
     */
    static java.awt.PopupMenu popup = new java.awt.PopupMenu();
    /**
     * Stays null until ParseFiles returns database parameters; main() polls until that happens and
     * then rereads it before each connection attempt.
     */
    static String[] dbParams = null;
    public static boolean logToFile = false;
    public static Tray tray = null;
    public static TrayIcon trayIcon = null;
    public StatusDialog statusDialog;
    public static RememberMessageDialog helpDialog = new RememberMessageDialog();
    public static boolean serv64;
    /**
     * Days of history parsed in main(); it is static so the queued lambda can read it, and zero
     * skips the scheduler and history update entirely.
     */
    static int newHistDaysVal = 0;
    /**
     * Full path of the dump tool, set by the background search, or the bare command name if none
     * was found.
     */
    public static String mysqlExport;
    /**
     * True while the start-service checks run; the mouse listener reads it to show the start item
     * as busy and disabled.
     */
    static private boolean checkingNow = false;
    public static String mysqlImport;
    public static String mysqlCheck;
    /**
     * Base of the tool search, taken from the SystemDrive environment variable.
     */
    private static final String SystemDrivePath = System.getenv("SystemDrive");

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // The constructor runs first, so logging, the look-and-feel settings and the tray icon
        // exist before any of the startup steps below.
        tray = new Tray();
        Logger.log("Launched version build: " + build);
        
        // Walking the whole Program Files tree can take long, so it runs on its own thread while
        // startup continues; the three tool fields stay unset until it finishes.
        new Thread(() -> {
            long start = System.currentTimeMillis();
            searchMysqlDump(SystemDrivePath + "/Program Files/", 0);
            // A tool that was not found falls back to its bare name, which is then looked up by
            // name when run.
            mysqlImport = mysqlImport == null ? "mysql" : mysqlImport;
            mysqlExport = mysqlExport == null ? "mysqldump" : mysqlExport;
            mysqlCheck = mysqlCheck == null ? "mysqlcheck" : mysqlCheck;
            // Integer division logs whole seconds, so a 2500 ms search logs "2s".
            Logger.log((System.currentTimeMillis() - start) / 1000 + "s");
        }
        ).start();

        // The import runs only when ParseFiles asks for it; an IOException is logged and startup
        // goes on.
        if (ParseFiles.needImportWritables()) {
            try {
                ParseFiles.importWritables();
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
        serv64 = ParseFiles.isServ64();
        
        if (ParseFiles.needAskLicense()) {
            new LicenseDialog(null, true).showDialog();
        }
            
        // Waits one second between tries, with no limit, so startup blocks here until the
        // parameters can be read.
        while (dbParams == null) {
            dbParams = ParseFiles.getDbParams();
            if (dbParams == null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    Logger.log(ex);
                }
            }
        }

        boolean firstConnect = true;
        while (true) {// retry until the database is connected, pausing after every attempt
            try {
                dbParams = ParseFiles.getDbParams();
                // firstConnect is true only for the first call; a later error only logs, so the
                // error dialog appears at most once.
                DBHelper.connectMySqlDb(dbParams[0], dbParams[1], dbParams[2], dbParams[3], firstConnect);                
                firstConnect = false;
                if (DBHelper.isConnected()) {
                    break;
                }
            } catch (IOException | SQLException e) {
                Logger.log(e);
                if (firstConnect) {
                    firstConnect = false;
                    // The second message depends on the error type: an IOException picks entry
                    // 134, an SQLException picks entry 133.
                    new ErrorDialog().show(ConfigurationFrame.language[50] + ". " + ConfigurationFrame.language[e instanceof IOException ? 134 : 133], ConfigurationFrame.language[102]);
                }
            } finally {
                try {
                    // finally also runs on the successful break, so a connected start still waits
                    // five seconds before going on.
                    Thread.sleep(5000);
                } catch (InterruptedException ex) {
                    Logger.log(ex);
                }
            }
        }
        // Users are loaded only once a connection exists, because the loop above does not exit
        // without one.
        DBHelper.getUsers();

        // A missing, empty or non-numeric setting falls back to DBHelper.defHistDays; for example
        // "30" gives 30 and "abc" gives the default.
        String histDays = ParseFiles.getSetting("histDays");
        try {
            if (histDays == null || histDays.isEmpty()) {
                histDays = "" + DBHelper.defHistDays;
            }
            newHistDaysVal = Integer.parseInt(histDays);
        } catch (NumberFormatException ex) {
            newHistDaysVal = DBHelper.defHistDays;
        }
        if (newHistDaysVal != 0) {
            // Queued on the Swing event thread. The scheduler is switched on before the history
            // days are written, and a notice appears only when turnOnSchedulerIfOff returns true.
            SwingUtilities.invokeLater(() -> {
                try {
                    boolean sched = DBHelper.turnOnSchedulerIfOff();
                    DBHelper.updHistDays(newHistDaysVal);
                    if (sched) {
                        new RememberMessageDialog().centerShow(ConfigurationFrame.language[51], ConfigurationFrame.language[22]);
                    }
                } catch (SQLException sqlEx) {
                    Logger.log(sqlEx);
                }
            });
        }  
    }
    
    // Recursively looks for the MySQL client tools; stops once all three are found.
    private static int searchMysqlDump(final String path, int act) {        
        // act carries the number of tools found so far through the recursion, and each call
        // returns the updated count. listFiles returns null for an unreadable path or a path that
        // is not a directory, so the count comes back unchanged.
        final File  root = new File(path);        
        final File[] list = root.listFiles();

        if (list == null) {
            return act;
        }
        for (final File f : list) {
            if (f.isDirectory()) {                
                // Depth-first: the count returned from the subdirectory replaces act, so finds
                // deep in the tree are counted here too.
                act = searchMysqlDump(f.getAbsolutePath(), act);                
            } else {
                // Only the first file of each name is recorded. A second mysql.exe finds
                // mysqlImport already set, leaves it as is and adds nothing to the count.
                boolean actIncrement = false;
                switch (f.getName()) {
                    case "mysql.exe":
                        actIncrement = mysqlImport == null;
                        mysqlImport = actIncrement ? f.getAbsoluteFile().toString() : mysqlImport;
                        break;
                    case "mysqldump.exe":
                        actIncrement = mysqlExport == null;
                        mysqlExport = actIncrement ? f.getAbsoluteFile().toString() : mysqlExport;
                        break;
                    case "mysqlcheck.exe":
                        actIncrement = mysqlCheck == null;
                        mysqlCheck = actIncrement ? f.getAbsoluteFile().toString() : mysqlCheck;
                        break;
                }
                act += actIncrement ? 1 : 0;
            }
            // Once all three tools are found, each level returns at once, and because the callers
            // see 3 as well, the whole search unwinds.
            if (act == 3){
                return act;
            }
        }
        return act;
    }
    
    /**
     * Logging is set up first so that every later step can log. The UIManager defaults are put
     * before any frame is created so the new components use them.
     */
    public Tray() {
        ParseFiles.initLogging();

        LaunchController.control();
        
        UIManager.put("ToolTip.foreground", new Color(0x7a7979));
        UIManager.put("ToolTip.background", new Color(0xf2f2f2));
        UIManager.put("ToolTip.border", BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 2, 1, 2)));
        UIManager.put("PopupMenu.background", new Color(0xf1f1f1));
        UIManager.put("Separator.foreground", new Color(0xACA899));
        if (!SystemTray.isSupported()) {
            Logger.log("no tray supported");
            return;
        }
        
        // The language frame and the password dialog take this frame as their owner, so it is
        // created before them.
        confFrame = new ConfigurationFrame();
        langFrame = new LanguageFrame(confFrame);
        passDialog = new InputDialog(confFrame, ConfigurationFrame.language[58], true);
        usersFrame = new UsersFrame(ConfigurationFrame.language);
        dbFrame = new DataBaseFrame(ConfigurationFrame.language);
        mailFrame = new MailFrame();
        authErrorDialog = new ErrorDialog();
        statusDialog = new StatusDialog();
        // The relative path is resolved against the working directory.
        Image image = Toolkit.getDefaultToolkit().getImage("pic/icon15.png");
        trayIcon = new TrayIcon(image);
        SystemTray st = SystemTray.getSystemTray();

        // Labels go through toRuUnicode before being set; the first, bold item shows the server
        // version and opens the help dialog.
        MenuItem labelItem = new MenuItem(ConfigurationFrame.toRuUnicode(ConfigurationFrame.language[160] + " " + ParseFiles.getServerVersion()));
        labelItem.setFont(new Font("SansSerif", Font.BOLD, 14));
        MenuItem configureItem = new MenuItem(ConfigurationFrame.toRuUnicode(ConfigurationFrame.language[2]));
        MenuItem mailItem = new MenuItem("Email " + ConfigurationFrame.toRuUnicode(ConfigurationFrame.language[2]));
        MenuItem languageItem = new MenuItem(ConfigurationFrame.toRuUnicode(ConfigurationFrame.language[0]));
        MenuItem exitItem = new MenuItem(ConfigurationFrame.toRuUnicode(ConfigurationFrame.language[1]));
        MenuItem usersItem = new MenuItem(ConfigurationFrame.toRuUnicode(ConfigurationFrame.language[57]));
        MenuItem comItem = new MenuItem(ConfigurationFrame.toRuUnicode(ConfigurationFrame.language[98]));
        MenuItem dataBaseItem = new MenuItem(ConfigurationFrame.toRuUnicode(ConfigurationFrame.language[104]));
        MenuItem startService = new MenuItem(ConfigurationFrame.toRuUnicode(ConfigurationFrame.language[90]));
        MenuItem statusItem = new MenuItem(ConfigurationFrame.toRuUnicode(ConfigurationFrame.language[12]));

        popup.add(labelItem);
        popup.addSeparator();
        popup.add(configureItem);
        popup.addSeparator();
        popup.add(mailItem);
        popup.addSeparator();
        popup.add(languageItem);
        popup.addSeparator();
        popup.add(usersItem);
        popup.addSeparator();
        popup.add(dataBaseItem);
        popup.addSeparator();
        popup.add(comItem);
        popup.addSeparator();
        popup.add(startService);
        popup.addSeparator();
        popup.add(statusItem);
        popup.addSeparator();
        popup.add(exitItem);
        trayIcon.setPopupMenu(popup);

        // update the menu item states when the tray icon is clicked
        trayIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Item states are refreshed on each single press, before the menu is used. While
                // checks run, the start item is disabled. If the service is running, the item
                // offers stop and the database and COM items are disabled. If it is stopped, the
                // database item follows the connection state.
                if (e.getClickCount() == 1) {
                    try {
                        startService.setEnabled(true);
                        if (checkingNow) {
                            startService.setLabel(ConfigurationFrame.language[141] + " " + ConfigurationFrame.language[144]);
                            startService.setEnabled(false);
                        } else if (ServiceControl.isRunning()) {
                            startService.setLabel(ConfigurationFrame.language[89]);
                            statusItem.setEnabled(true);
                            dataBaseItem.setEnabled(false);
                            comItem.setEnabled(false);
                        } else {
                            startService.setLabel(ConfigurationFrame.language[90]);
                            dataBaseItem.setEnabled(DBHelper.isConnected());
                            comItem.setEnabled(true);
                        }
                    } catch (IOException ex) {
                        // If the service state cannot be read, both start and status stay usable,
                        // so the user can still act.
                        startService.setEnabled(true);
                        statusItem.setEnabled(true);
                        Logger.log(ex);
                    }
                }
            }

        });

        if (LanguageFrame.selectedLang != null) {
            confFrame.setLanguage(LanguageFrame.selectedLang);
        }
        try {
            // If the icon cannot be added, the process ends with exit status 0.
            st.add(trayIcon);
        } catch (AWTException e) {
            Logger.log(e);
            System.exit(0);
        }

        // the database frame requires authorization unless it is already open
        dataBaseItem.addActionListener((ActionEvent event) -> {
            // Ignored while the password prompt is open. An already showing frame is brought up
            // again without asking. Otherwise processAuthorization runs, thanks to
            // short-circuiting, only when no auth error dialog is visible, and it must return
            // true.
            if (passDialog.isVisible() || ((!dbFrame.isShowing()) && (authErrorDialog.isVisible() || !processAuthorization()))) {
                return;
            }
            dbFrame.setLanguage(dbFrame.language);
            dbFrame.setSize(dbFrame.getPreferredSize());
            Visualiser.visibleAtScreenCenter(dbFrame);
        });
        
        labelItem.addActionListener((ActionEvent event) -> {// shows the version help dialog
            if (!helpDialog.isVisible()) {
                try {
                    // The placeholders are filled as follows: "@1" gets the server version, "@2"
                    // the build, and "@3" the version with dots turned to underscores, so "5.1"
                    // becomes "5_1".
                    helpDialog.show(ConfigurationFrame.language[158].replaceAll("@1", ParseFiles.getServerVersion()).replace("@2", build).replace("@3", ParseFiles.getServerVersion().replace(".", "_")), ConfigurationFrame.language[159]);
                } catch (Exception executionException) {
                    Logger.log(executionException);
                    helpDialog.centerShow(ConfigurationFrame.language[126] + executionException.getMessage(), ConfigurationFrame.language[12]);
                }
            }
            // Runs in every case, so a dialog that is already open is raised again without its
            // text being rebuilt.
            helpDialog.setVisible(true);
        });

        // The configuration, mail and language frames need no authorization; they are only blocked
        // while the password prompt is open.
        configureItem.addActionListener((ActionEvent event) -> {
            if (passDialog.isVisible()) {
                return;
            }
            Visualiser.visibleAtScreenCenter(confFrame);
        });

        mailItem.addActionListener((ActionEvent event) -> {
            if (passDialog.isVisible()) {
                return;
            }
            Visualiser.visibleAtScreenCenter(mailFrame);
        });

        languageItem.addActionListener((ActionEvent event) -> {
            if (passDialog.isVisible()) {
                return;
            }
            Visualiser.visibleAtScreenCenter(langFrame);
        });
        
        // the users frame requires authorization unless it is already open
        usersItem.addActionListener((ActionEvent event) -> {
            if (passDialog.isVisible() || ((!usersFrame.isShowing()) && (authErrorDialog.isVisible() || !processAuthorization()))) {
                return;
            }
            usersFrame.setSize(usersFrame.getPreferredSize());
            Visualiser.visibleAtScreenCenter(usersFrame);
        });
        
        // Exits the tray process at once; the service itself is not stopped here.
        exitItem.addActionListener((ActionEvent event) -> {
            System.exit(0);
        });
        
        statusItem.addActionListener((ActionEvent event) -> {
            // The constructor already creates this dialog; the null check rebuilds it if it is
            // missing.
            if (statusDialog == null) {
                statusDialog = new StatusDialog();
            }            
            statusDialog.updateAndShow();            
        });
        
        startService.addActionListener((ActionEvent event) -> {
            Future<Boolean> dbFuture;
            Future<Boolean> comFuture;
            try {
                // Whether this starts or stops the service is decided by the live state at click
                // time, not by the menu label. Stopping needs a YES answer, checked by the name of
                // the returned constant.
                if (ServiceControl.isRunning()) {
                    boolean res = new RememberConfDialog(confFrame, true).showDialog(ConfigurationFrame.language[9], ConfigurationFrame.language[10]).name().endsWith("YES");
                    if (res) {
                        try {
                            ServiceControl.stop();
                        } catch (IOException ex) {
                            Logger.log(ex);
                            new ErrorDialog().show(ConfigurationFrame.language[88], ConfigurationFrame.language[22]);
                        }
                    }
                } else {
                    dbFrame.setVisible(false);
                    if (comDialog != null) {
                        comDialog.setVisible(false);
                    }
                    // Set before the checks so that a menu opened meanwhile shows the busy state.
                    checkingNow = true;
                    // Both checks start as futures before the port checks, so they run alongside
                    // them; get() below waits for their results.
                    dbFuture = statusDialog.futureTask(statusDialog::isDBConnected);
                    comFuture = statusDialog.futureTask(statusDialog::isLocalModemConnected);
                    boolean res = true;
                    // check system ports
                    List<String> systemPorts = confFrame.checkSystemPorts();
                    if (systemPorts != null && !systemPorts.isEmpty()) {
                        // Takes the text of entry 136 after its first whitespace; a port "COM3"
                        // then becomes "COM3" followed by that text, and the entries are joined
                        // with ". ".
                        String notAv = ConfigurationFrame.language[136].split("\\s", 2)[1];
                        new ErrorDialog().show(systemPorts.stream().map(x -> x.concat(" ").concat(notAv)).collect(Collectors.joining(". ")), ConfigurationFrame.language[22]);
                        res = false;
                    }
                    // the database must be reachable
                    if (!dbFuture.get() || !DBHelper.isConnected()) {
                        new ErrorDialog().show(ConfigurationFrame.language[50], ConfigurationFrame.language[102]);
                        res = false;
                    }
                    // check range ports
                    List<String> rangePorts = confFrame.checkRangePorts();
                    if (rangePorts != null && !rangePorts.isEmpty()) {
                        // The prompt lists at most three ports and adds ".." when there are more,
                        // so 5 ports show the first three. Because of &=, a NO sets res to false,
                        // but a YES cannot undo an earlier failure.
                        res &= new RememberConfDialog (confFrame, true).showDialog(
                                ConfigurationFrame.language[25] + " (" + rangePorts.size() + "): "
                                        + String.join(", ", rangePorts.subList(0, Math.min(rangePorts.size(), 3)))
                                        + (rangePorts.size() > 3 ? ".." : "") + ". "
                                        + ConfigurationFrame.language[138],
                                ConfigurationFrame.language[102]
                        ).name().endsWith("YES");
                    }
                    // Asked only when every earlier check passed, and the answer replaces res.
                    if (!comFuture.get() && res) {
                        res = new RememberConfDialog(confFrame, true).showDialog(
                                ConfigurationFrame.language[137] + " " 
                                + ConfigurationFrame.language[136].split(" ", 2)[1] + " " +
                                ConfigurationFrame.language[145] + ". " +
                                ConfigurationFrame.language[138],
                                ConfigurationFrame.language[10]
                        ).name().endsWith("YES");
                    }
                    // Cleared before the service starts; the finally clause clears it again if an
                    // exception cut the checks short.
                    checkingNow = false;
                    if (res) {
                        ServiceControl.start();
                    }
                }
            } catch (IOException | ExecutionException | InterruptedException ex) {
                Logger.log(ex);
                // The message follows the current label: entry 87 if it shows the start text,
                // otherwise entry 88.
                new ErrorDialog().show(ConfigurationFrame.language[startService.getLabel().equals(ConfigurationFrame.language[90]) ? 87 : 88], ConfigurationFrame.language[22]);
            } finally {
                checkingNow = false;
            }
        });

        comItem.addActionListener((ActionEvent event) -> {
            // A fresh dialog is built on each open. The COM start number is applied before
            // updateComs, so the list uses the current setting.
            if ((comDialog != null && comDialog.isVisible()) || passDialog.isVisible()) {
                return;
            }
            try {
                comDialog = new ComDialog(confFrame, true, ConfigurationFrame.language);
                setComStart();
                comDialog.updateComs(true);
                comDialog.setSize(comDialog.getPreferredSize());
                Visualiser.visibleAtScreenCenter(comDialog);
            } catch (IOException | SQLException ex) {
                Logger.log(ex);
                new ErrorDialog().show(ex.toString(), ConfigurationFrame.language[35]);
            }
        });
        trayIcon.setToolTip(ConfigurationFrame.language[160] + " " + ParseFiles.getServerVersion());
        
        new RememberMessageDialog();
        new ErrorDialog();
        // Applies the stored COM start number once at startup; the COM menu item applies it again
        // each time it opens the dialog.
        setComStart();
    }
    
    /**
     * Static, so other code can query the busy state without holding the Tray instance.
     */
    public static boolean isCheckingNow() {
        return checkingNow;
    }
    
    private void setComStart() {
        // A null or empty setting leaves Com0Com unchanged; "10" sets 10; a non-numeric value is
        // logged and ignored.
        String comStart = ParseFiles.getComStart();
        if (comStart != null && !comStart.isEmpty()) {
            try {
                Com0Com.setComStart(Integer.parseInt(comStart));
            } catch (NumberFormatException ex) {
                Logger.log(ex);
            }
        }
    }

    public boolean processAuthorization() {
        // Passes the shared password and error dialogs to Auth; a true result lets the caller open
        // the protected frame.
        return Auth.processAuthorization(passDialog, authErrorDialog);
    }
    
}
