package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import channelserver.DBHelper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.FileUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import utils.Com0Com;
import utils.ParseFiles;
import utils.ServiceControl;

/**
 * The configurator's jobs, run from its folder as the tray menu runs them, against the local MariaDB, the server's app
 * dir and the stand-ins sc, cmd and setupc.exe. Every confirmation is answered yes; messages and errors are noted.
 */
class ConfiguratorJobsTest {

    private static final String DB = "jdbc:mysql://127.0.0.1:3306/?user=root&serverTimezone=UTC&useSSL=false";
    private static final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private static Thread answering;
    private static volatile String password = "5492";

    @BeforeAll
    static void start() throws Exception {
        mysql("CREATE USER IF NOT EXISTS 'admin'@'127.0.0.1' IDENTIFIED BY '5492';"
                + " GRANT ALL PRIVILEGES ON *.* TO 'admin'@'127.0.0.1' WITH GRANT OPTION;");
        // the class path of the server that the service stand-in starts
        Files.writeString(new File("../target/cp.txt").toPath(), System.getProperty("surefire.test.class.path"));
        new File(ParseFiles.getServerAppDir() + "config/db.ini").delete();
        Tray.dbParams = ParseFiles.getDbParams();
        Tray.mysqlImport = "mysql";
        Tray.mysqlExport = "mysqldump";
        Tray.mysqlCheck = "mysqlcheck";
        DBHelper.connectMySqlDb(Tray.dbParams[0], Tray.dbParams[1], Tray.dbParams[2], Tray.dbParams[3], true);
        // the app dir as the server's first start leaves it (the server tests may have laid it anew)
        new File(ParseFiles.getServerAppDir() + "lang").mkdirs();
        new File(ParseFiles.getServerAppDir() + "temp/pid").delete();
        Tray.tray = new Tray();
        answering = new Thread(() -> {
            while (!Thread.interrupted()) {
                for (Window w : Window.getWindows()) {
                    if (w.isVisible() && w instanceof InputDialog) {
                        SwingUtilities.invokeLater(() -> {
                            ((InputDialog) w).superPassField.setText(password);
                            call(w, "enterPassButtonActionPerformed", (Object) null);
                        });
                    } else if (w.isVisible() && w instanceof RememberConfDialog) {
                        SwingUtilities.invokeLater(() -> ((RememberConfDialog) w).confOkActionPerformed(null));
                    } else if (w.isVisible() && (w instanceof ErrorDialog || w instanceof RememberMessageDialog)) {
                        messages.add(w.getClass().getSimpleName() + ": " + text(w));
                        SwingUtilities.invokeLater(() -> w.setVisible(false));
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        answering.setDaemon(true);
        answering.start();
    }

    @AfterAll
    static void stop() throws Exception {
        answering.interrupt();
        if (ServiceControl.isRunning()) {
            ServiceControl.stop();
        }
    }

    @Test
    void configureAppliesTheSettingsAndRestartsTheServiceOnThem() throws Exception {
        ConfigurationFrame frame = Tray.confFrame;
        call(frame, "formComponentShown", (Object) null);
        int devicePort = freePort(), clientPort = freePort() + 2, from = freePort() + 100;
        text(frame, "devicesAddressField", "" + devicePort);
        text(frame, "clientAddressField", "" + clientPort);
        text(frame, "ipRange1Field", "127.0.0.1");
        text(frame, "portRange1Field", "" + from);
        text(frame, "portRange2Field", "" + (from + 9));
        text(frame, "histDaysField", "5");
        ConfiguratorJobsTest.<AbstractButton>field(frame, "autoRadio").setSelected(true);
        ConfiguratorJobsTest.<AbstractButton>field(frame, "mainMode").setSelected(false);
        ConfiguratorJobsTest.<AbstractButton>field(frame, "onConnRadio").setSelected(true);
        ConfiguratorJobsTest.<JComboBox<?>>field(frame, "csdComboBox").setSelectedIndex(0);
        messages.clear();
        SwingUtilities.invokeAndWait(() -> call(frame, "okButtonActionPerformed", (Object) null));

        assertEquals(List.of(), messages);
        Properties main = new Properties();
        main.load(new FileInputStream(ParseFiles.getServerAppDir() + "config/mainConfig.properties"));
        assertEquals("" + devicePort, main.getProperty("LOCAL_PORT"));
        assertEquals("" + clientPort, main.getProperty("CLIENT_PORT"));
        assertEquals("0", main.getProperty("NEW_DEVICES_BEHAVIOUR"));
        assertEquals("", main.getProperty("DEVICE_LOCAL_COM_PORT"));
        assertEquals(List.of("127.0.0.1", "127.0.0.1", "" + from, "" + (from + 9), "40"), lines("config/ipport.ini"));
        assertEquals(List.of("1"), lines("config/sockets.ini"));
        assertTrue(lines("config.properties").contains("mode=secondary"));
        assertEquals("5", ParseFiles.getSetting("histDays"));
        try (Connection c = DriverManager.getConnection(DB); ResultSet rs = c.createStatement().executeQuery(
                "SELECT EVENT_DEFINITION FROM information_schema.EVENTS WHERE EVENT_NAME='clear_commands_event'")) {
            assertTrue(rs.next());
            assertEquals("call clear_commands(5)", rs.getString(1));
        }
        assertTrue(ServiceControl.isRunning());
        waitListening(devicePort);
        waitListening(clientPort + 1);
        ServiceControl.stop();
    }

    @Test
    void configureWithAnEmptyPortKeepsTheSettingsAndTheServiceRunning() throws Exception {
        if (!ServiceControl.isRunning()) {
            ServiceControl.start();
        }
        byte[] before = Files.readAllBytes(new File(ParseFiles.getServerAppDir() + "config/mainConfig.properties").toPath());
        ConfigurationFrame frame = Tray.confFrame;
        call(frame, "formComponentShown", (Object) null);
        text(frame, "clientAddressField", "");
        messages.clear();
        SwingUtilities.invokeAndWait(() -> call(frame, "okButtonActionPerformed", (Object) null));
        assertEquals(List.of("ErrorDialog: <html><div align=\"center\">" + ConfigurationFrame.language[119] + "</div></html>"), messages);
        assertEquals(new String(before), Files.readString(new File(ParseFiles.getServerAppDir() + "config/mainConfig.properties").toPath()));
        assertTrue(ServiceControl.isRunning());
        ServiceControl.stop();
    }

    @Test
    void serviceIsStartedAndStoppedFromTheMenuAndTheStatusTellsIt() throws Exception {
        if (ServiceControl.isRunning()) {
            ServiceControl.stop();
        }
        String running = ConfigurationFrame.language[141] + " " + ConfigurationFrame.language[142];
        SwingUtilities.invokeAndWait(() -> menu(16));
        assertFalse(text(Tray.tray.statusDialog).contains(running));
        SwingUtilities.invokeAndWait(() -> menu(14));
        assertTrue(ServiceControl.isRunning(), "" + messages);
        SwingUtilities.invokeAndWait(() -> menu(16));
        String report = text(Tray.tray.statusDialog);
        assertTrue(report.contains(ConfigurationFrame.language[104] + ": " + ConfigurationFrame.language[5]), report);
        assertTrue(report.contains(running), report);
        SwingUtilities.invokeAndWait(() -> menu(14));
        assertFalse(ServiceControl.isRunning());
    }

    @Test
    void versionIsShown() throws Exception {
        SwingUtilities.invokeAndWait(() -> menu(0));
        assertTrue(text(Tray.helpDialog).contains("3.1") && text(Tray.helpDialog).contains(Tray.build), text(Tray.helpDialog));
    }

    @Test
    void licenceIsAcceptedOnceAndThenTheSettingsShow() throws Exception {
        new File(ParseFiles.getServerAppDir() + "config/license.ini").delete();
        assertTrue(ParseFiles.needAskLicense());
        LicenseDialog dialog = new LicenseDialog(null, false);
        assertFalse(LicenseDialog.licenseOk.isEnabled());
        SwingUtilities.invokeAndWait(() -> {
            LicenseDialog.licenseBox.doClick();
            LicenseDialog.licenseOk.doClick();
        });
        assertFalse(ParseFiles.needAskLicense());
        assertTrue(Tray.confFrame.isVisible());
        Tray.confFrame.setVisible(false);
        dialog.dispose();
    }

    @Test
    void languageRelabelsTheConfiguratorAndIsKept() throws Exception {
        LanguageFrame frame = Tray.tray.langFrame;
        String before = field(Tray.confFrame, "selectedLang");
        String other = before.equals("english") ? "русский" : "english";
        ConfiguratorJobsTest.<JComboBox<?>>field(frame, "languageBox").setSelectedItem(other);
        SwingUtilities.invokeAndWait(() -> call(frame, "okButtonActionPerformed", (Object) null));
        assertEquals(List.of(other), lines("lang/selected.ini"));
        assertEquals(Files.readAllLines(new File("lang/" + other + ".ini").toPath()).get(1).split(" ", 2)[1],
                ConfigurationFrame.language[1]);
        assertEquals(ConfigurationFrame.language[163], ConfiguratorJobsTest.<JLabel>field(Tray.tray.mailFrame, "hostLabel").getText());
        assertEquals(ConfigurationFrame.language[166], ConfiguratorJobsTest.<AbstractButton>field(Tray.tray.mailFrame, "testButton").getText());
        ConfiguratorJobsTest.<JComboBox<?>>field(frame, "languageBox").setSelectedItem(before);
        SwingUtilities.invokeAndWait(() -> call(frame, "okButtonActionPerformed", (Object) null));
    }

    @Test
    void usersAreAddedEditedAndDeletedAfterTheAdminPassword() throws Exception {
        mysql("DELETE FROM irzserver3.users WHERE name = 'tester'");
        UsersFrame frame = Tray.tray.usersFrame;
        frame.setVisible(false);
        password = "1111";
        messages.clear();
        SwingUtilities.invokeAndWait(() -> menu(8));
        password = "5492";
        assertFalse(frame.isVisible());
        assertEquals(List.of("ErrorDialog: <html><div align=\"center\">" + ConfigurationFrame.language[59] + "</div></html>"), messages);
        SwingUtilities.invokeAndWait(() -> menu(8));
        assertTrue(frame.isVisible());
        JComboBox<?> users = field(frame, "userBox");
        JComboBox<?> access = field(frame, "accessBox");
        SwingUtilities.invokeAndWait(() -> {
            users.setSelectedIndex(1);
            text(frame, "nameField", "tester");
            text(frame, "passField1", "4321");
            text(frame, "passField2", "4321");
            call(frame, "okButtonActionPerformed", (Object) null);
        });
        assertEquals("1 " + DBHelper.md5("4321", false), user("tester"));
        Thread.sleep(500);
        SwingUtilities.invokeAndWait(() -> {
            users.setSelectedItem("tester");
            text(frame, "passField1", "8765");
            text(frame, "passField2", "8765");
            access.setSelectedIndex(0);
            call(frame, "okButtonActionPerformed", (Object) null);
        });
        assertEquals("0 " + DBHelper.md5("8765", false), user("tester"));
        Thread.sleep(500);
        SwingUtilities.invokeAndWait(() -> {
            users.setSelectedItem("tester");
            call(frame, "clearButtonActionPerformed", (Object) null);
        });
        assertEquals(null, user("tester"));
    }

    @Test
    void virtualComPairsAreListedWithTheOnesInUseCreatedAndDeleted() throws Exception {
        mysql("DELETE FROM irzserver3.devices WHERE imei = '860000000000301';"
                + " INSERT INTO irzserver3.devices (imei, IPs, ports) VALUES ('860000000000301', 'COM211', '0')");
        SwingUtilities.invokeLater(() -> menu(12));
        for (int i = 0; i < 100 && (Tray.tray.comDialog == null || !Tray.tray.comDialog.isVisible()); i++) {
            Thread.sleep(100);
        }
        ComDialog dialog = Tray.tray.comDialog;
        for (String[] pair : new String[][]{{"211", "212"}, {"213", "214"}}) {
            text(dialog, "com0Field", pair[0]);
            text(dialog, "com1Field", pair[1]);
            SwingUtilities.invokeAndWait(() -> call(dialog, "createButActionPerformed", (Object) null));
        }
        List<utils.ComPair> coms = field(dialog, "coms");
        assertTrue(coms.contains(new utils.ComPair(211, 212)) && coms.contains(new utils.ComPair(213, 214)), "" + coms);
        assertTrue(coms.get(coms.indexOf(new utils.ComPair(211, 212))).used);
        assertFalse(coms.get(coms.indexOf(new utils.ComPair(213, 214))).used);
        assertTrue(new File("../com0com/COM213").exists());

        for (utils.ComPair pair : List.of(new utils.ComPair(213, 214), new utils.ComPair(211, 212))) {
            ConfiguratorJobsTest.<javax.swing.JList<?>>field(dialog, "comList").setSelectedIndex(coms.indexOf(pair));
            SwingUtilities.invokeAndWait(() -> call(dialog, "delButActionPerformed", (Object) null));
        }
        assertFalse(Com0Com.getComs().stream().anyMatch(p -> p[0] == 213), "the free pair is deleted");
        assertTrue(Com0Com.getComs().stream().anyMatch(p -> p[0] == 211), "the pair in use stays");
        mysql("DELETE FROM irzserver3.devices WHERE imei = '860000000000301'");
        dialog.updateComs(false);
        ConfiguratorJobsTest.<javax.swing.JList<?>>field(dialog, "comList").setSelectedIndex(coms.indexOf(new utils.ComPair(211, 212)));
        SwingUtilities.invokeAndWait(() -> call(dialog, "delButActionPerformed", (Object) null));
        assertFalse(Com0Com.getComs().stream().anyMatch(p -> p[0] == 211));
    }

    @Test
    void databaseIsExportedAndImportedBack() throws Exception {
        mysql("DELETE FROM irzserver3.devices WHERE imei = '860000000000401';"
                + " INSERT INTO irzserver3.devices (imei, IPs, ports) VALUES ('860000000000401', '127.0.0.1', '36401')");
        DataBaseFrame frame = database();
        File dump = new File("../target/exported");
        new File(dump + ".sql").delete();
        ConfiguratorJobsTest.<JFileChooser>field(frame, "exportDB").setSelectedFile(dump);
        choose(frame, "saveListener", "exportDB", ConfigurationFrame.language[110]);
        assertTrue(Files.readString(new File(dump + ".sql").toPath()).contains("860000000000401"));

        mysql("DELETE FROM irzserver3.devices WHERE imei = '860000000000401'");
        ConfiguratorJobsTest.<JFileChooser>field(frame, "importDB").setSelectedFile(new File(dump + ".sql"));
        choose(frame, "openListener", "importDB", ConfigurationFrame.language[109]);
        assertEquals("127.0.0.1 36401", device("860000000000401"));
        mysql("DELETE FROM irzserver3.devices WHERE imei = '860000000000401'");
    }

    @Test
    void legacyDumpIsMigratedOnImport() throws Exception {
        DataBaseFrame frame = database();
        // without its table devactions the migration fails, tells its log and restores the database
        File broken = new File("../target/legacy-broken.sql");
        Files.write(broken.toPath(), Files.readAllLines(new File("../src/test/resources/legacy-irzserver.sql").toPath()).stream()
                .filter(l -> !l.matches("(CREATE TABLE|INSERT INTO) devactions .*")).collect(Collectors.toList()));
        FileUtils.deleteDirectory(new File("logs"));
        messages.clear();
        ConfiguratorJobsTest.<JFileChooser>field(frame, "importDB").setSelectedFile(broken);
        choose(frame, "openListener", "importDB", ConfigurationFrame.language[109]);
        Matcher log = Pattern.compile("href=\"([^\"]+)\"").matcher(String.join("", messages));
        assertTrue(log.find(), "" + messages);
        assertTrue(Files.readString(new File(log.group(1)).toPath()).contains("Unexpected exception"));

        ConfiguratorJobsTest.<JFileChooser>field(frame, "importDB").setSelectedFile(new File("../src/test/resources/legacy-irzserver.sql"));
        messages.clear();
        choose(frame, "openListener", "importDB", ConfigurationFrame.language[109]);
        Thread.sleep(500);
        assertTrue(messages.contains("RememberMessageDialog: " + ConfigurationFrame.language[124]), "" + messages);
        assertMigrated();
    }

    @Test
    void devicesAreImportedFromAFileAndFromAFolder() throws Exception {
        mysql("DELETE FROM irzserver3.devices WHERE imei IN ('860000000000501', '860000000000502', '860000000000503')");
        File dir = new File("../target/devices");
        dir.mkdirs();
        Files.writeString(new File(dir, "one.csv").toPath(), "imei,ips,ports,description\n860000000000501,127.0.0.1,36501,file\n");
        File other = new File("../target/devices-folder");
        other.mkdirs();
        Files.writeString(new File(other, "two.csv").toPath(), "imei;ips;ports\n860000000000502;127.0.0.1;36502\n");
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(new File(other, "three.xlsx"))) {
            XSSFRow head = book.createSheet().createRow(0), row = book.getSheetAt(0).createRow(1);
            for (String col : new String[]{"imei", "ips", "ports"}) {
                head.createCell(head.getPhysicalNumberOfCells()).setCellValue(col);
            }
            row.createCell(0).setCellValue(860000000000503d); // as Excel keeps a typed IMEI
            row.createCell(1).setCellValue("127.0.0.1");
            row.createCell(2).setCellValue(36503);
            book.write(out);
        }
        DataBaseFrame frame = database();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            for (File f : new File[]{new File(dir, "one.csv"), other}) {
                JFileChooser chooser = field(frame, "importFile");
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                chooser.setSelectedFile(f);
                choose(frame, "fileListener", "importFile", ConfigurationFrame.language[109]);
            }
        } finally {
            System.setOut(out);
        }
        assertFalse(printed.toString().contains("Error in reading language file."), printed.toString());
        assertEquals("127.0.0.1 36501", device("860000000000501"));
        assertEquals("127.0.0.1 36502", device("860000000000502"));
        assertEquals("127.0.0.1 36503", device("860000000000503"));
        mysql("DELETE FROM irzserver3.devices WHERE imei IN ('860000000000501', '860000000000502', '860000000000503')");
    }

    @Test
    void migratorCopiesALegacyDatabaseIntoAnSqlFile() throws Exception {
        mysql("CREATE DATABASE IF NOT EXISTS irzservertemp; USE irzservertemp; "
                + Files.readString(new File("../src/test/resources/legacy-irzserver.sql").toPath()));
        File out = new File("../target/migrated.sql");
        com.mi2.Migrator.main(new String[]{"127.0.0.1", "3306", "admin", "5492", out.getPath(), "../target/migration.log"});
        Process p = new ProcessBuilder("mysql", "-uroot", "irzserver3").inheritIO().redirectInput(out).start();
        assertEquals(0, p.waitFor());
        assertMigrated();
    }

    @Test
    void mailSettingsAreKeptAndTheMailsGoOut() throws Exception {
        int port = freePort();
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        smtp.start();
        try {
            SwingUtilities.invokeAndWait(() -> menu(4));
            MailFrame frame = Tray.tray.mailFrame;
            SwingUtilities.invokeAndWait(() -> call(frame, "formComponentShown", (Object) null)); // after the frame's own shown event
            text(frame, "hostField", "127.0.0.1");
            text(frame, "portField", "" + port);
            text(frame, "fromField", "collector@example.com");
            text(frame, "testField", "dispatcher@example.com");
            for (String box : new String[]{"authBox", "starttlsBox", "sslBox"}) {
                ConfiguratorJobsTest.<AbstractButton>field(frame, box).setSelected(false);
            }
            SwingUtilities.invokeAndWait(() -> call(frame, "sendTestMail"));
            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            java.util.concurrent.ConcurrentLinkedDeque<utils.Pair<String, String>> warnings = new java.util.concurrent.ConcurrentLinkedDeque<>();
            warnings.add(new utils.Pair<>("Warning", "device 860000000000001"));
            utils.MailUtil.sendMails(warnings, List.of("dispatcher@example.com"));
            assertTrue(smtp.waitForIncomingEmail(5000, 2));
            assertEquals("Warning", smtp.getReceivedMessages()[1].getSubject());
        } finally {
            smtp.stop();
        }
    }

    // the tray menu's item, as the user chooses it
    private static void menu(int item) {
        for (java.awt.event.ActionListener l : Tray.popup.getItem(item).getActionListeners()) {
            l.actionPerformed(new java.awt.event.ActionEvent(Tray.popup.getItem(item), 0, ""));
        }
    }

    private static DataBaseFrame database() throws Exception {
        SwingUtilities.invokeAndWait(() -> menu(10));
        assertTrue(Tray.tray.dbFrame.isVisible());
        return Tray.tray.dbFrame;
    }

    private static void assertMigrated() throws Exception {
        assertEquals("10.0.0.1 36001", device("860000000000111"));
        assertEquals("COM5 0", device("860000000000112"));
        assertEquals("0 " + DBHelper.md5("5492", false), user("admin"));
        assertEquals("1 " + DBHelper.md5("5492", false), user("oper"));
        DBHelper.connectMySqlDb(Tray.dbParams[0], Tray.dbParams[1], Tray.dbParams[2], Tray.dbParams[3], false);
    }

    // approves the file chooser's choice and waits for the frame's label to tell the end
    private static void choose(DataBaseFrame frame, String listener, String chooser, String done) throws Exception {
        JLabel label = field(frame, "jLabel1");
        label.setText("");
        ConfiguratorJobsTest.<java.awt.event.ActionListener>field(frame, listener).actionPerformed(
                new java.awt.event.ActionEvent(field(frame, chooser), 0, JFileChooser.APPROVE_SELECTION));
        for (int i = 0; i < 600 && !label.getText().equals(done); i++) {
            Thread.sleep(100);
        }
        assertEquals(done, label.getText(), "" + messages);
    }

    private static String device(String imei) throws Exception {
        return query("SELECT CONCAT(IPs, ' ', ports) FROM irzserver3.devices WHERE imei = '" + imei + "'");
    }

    private static String user(String name) throws Exception {
        return query("SELECT CONCAT(access, ' ', password) FROM irzserver3.users WHERE name = '" + name + "'");
    }

    private static String query(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(DB); ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static List<String> lines(String name) throws Exception {
        return Files.readAllLines(new File(ParseFiles.getServerAppDir() + name).toPath(), StandardCharsets.UTF_8);
    }

    private static void mysql(String sql) throws Exception {
        Process p = new ProcessBuilder("mysql", "-uroot", "-e", sql).inheritIO().start();
        assertEquals(0, p.waitFor(), sql);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    // the text of a message or error dialog
    private static String text(Window w) {
        try {
            if (w instanceof ErrorDialog) {
                return ConfiguratorJobsTest.<JLabel>field(w, "errMessage").getText();
            }
            Document d = ConfiguratorJobsTest.<JEditorPane>field(w, "messageText").getDocument();
            return d.getText(0, d.getLength()).trim();
        } catch (Exception e) {
            return e.toString();
        }
    }

    private static void text(Object o, String name, String text) {
        try {
            ConfiguratorJobsTest.<JTextComponent>field(o, name).setText(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object call(Object o, String name, Object... args) {
        try {
            for (Method m : o.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void waitListening(int port) throws Exception {
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("nothing listens on " + port);
    }
}
