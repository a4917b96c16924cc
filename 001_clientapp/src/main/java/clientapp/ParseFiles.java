/*
 * Persists the client's settings as small line-based UTF-8 text files under the directory from
 * Writables.getDispatcherAppDir(), mostly in its serv, acc and pass subfolders. Each remember or
 * set method overwrites a whole file, and the matching getter reads it back line by line in the
 * same order, often first creating the file with default contents when it is missing. Most read
 * and write failures are passed to MainWindow.log and replaced by a fallback value instead of
 * being thrown. Some getters also cache what they read in the package-level static fields below,
 * and getColumnsShown refreshes the indication values as a side effect.
 */
package clientapp;

import enums.StandardError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

import utils.PasswordUtils;

public class ParseFiles {

    /**
     * Cached indication flag; getIndication sets it on every call, and sets it to false when the
     * file can't be opened.
     */
    static boolean sIndication = false;
    /**
     * Last extra-set value, written by rememberActual and getExtraSet; getExtraSet resets it to
     * "1" when extraset.ini can't be opened.
     */
    static String sEset = "1";
    /**
     * Set by getActual to whether actualset.ini holds "1"; left unchanged when that read fails.
     */
    static boolean actuals = false;
    /**
     * Indication period, 10 until getIndicationTimer parses a value; an empty timer file leaves
     * the previous value in place.
     */
    static int sIndicationTimer = 10;

    /**
     * Returns the trimmed lines of columns.ini in file order, one column entry per line.
     */
    public static ArrayList<String> getColumnsShown() {
        ArrayList<String> list = new ArrayList<>();

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(Writables.getDispatcherAppDir() + "serv/columns.ini"), StandardCharsets.UTF_8));
        } catch (FileNotFoundException ex) {
            MainWindow.log(StandardError.FILE, ex);
        }
        // When the file is missing, br stays null, so the loop runs once with c still null and
        // ends, and an empty list is returned.
        String c = null;
        do {
            try {
                if (br != null) {
                    c = br.readLine();
                }
                if (c != null) {
                    list.add(c.trim());
                }
            } catch (IOException ex) {
                MainWindow.log(StandardError.FILE, ex);
            }
        } while (c != null);
        // Reloads the cached sIndication and sIndicationTimer fields whenever the column list is
        // loaded.
        getIndication();
        getIndicationTimer();
        return list;
    }

    /**
     * Overwrites columns.ini with one entry per line, in the order getColumnsShown reads them
     * back.
     */
    public static void rememberColumnsShow(ArrayList<String> list) {
        String fileName = Writables.getDispatcherAppDir() + "serv/columns.ini";
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
            for (String aList : list) {
                pw.println(aList);
            }
        } catch (IOException e) {
            MainWindow.log(StandardError.FILE, e);
        }
    }

    /**
     * Stores the logging checkbox state as "1" or "0" and copies the same value into
     * MainWindow.loggers, which initLogging reads back from this file on the next start.
     */
    static void rememberLoggers() {
        try (OutputStream os = new FileOutputStream(Writables.getDispatcherAppDir() + "serv/loggers.ini");
             PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
            if (MainWindow.loggirovanie.isSelected()) {
                pw.println("1");
                MainWindow.loggers = "1";
            } else {
                pw.println("0");
                MainWindow.loggers = "0";
            }
        } catch (IOException ex) {
            MainWindow.log(StandardError.FILE, ex);
        }
    }

    /**
     * Writes "1" or "0" to gpio.ini; getGpioStateNotification treats only "1" as enabled.
     */
    static void rememberGpioStateNotification(boolean enabled) {
        try (OutputStream os = new FileOutputStream(Writables.getDispatcherAppDir() + "serv/gpio.ini");
             PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
            if (enabled)
                pw.println("1");
            else pw.println("0");
        } catch (IOException ex) {
            MainWindow.log(StandardError.FILE, ex);
        }
    }

    /**
     * Decides whether logging is on. A missing loggers.ini is first created holding "1". Its first
     * line is then copied into MainWindow.loggers, and an empty file counts as "1". The result is
     * false only when that line is exactly "0".
     */
    static boolean initLogging() {
        String loggersFileName = Writables.getDispatcherAppDir() + "serv/loggers.ini";
        File loggersFile = new File(loggersFileName);
        if (!loggersFile.exists()) {
            try {
                loggersFile.createNewFile();
                FileWriter fw = new FileWriter(loggersFile);
                fw.write("1");
                fw.close();
            } catch (IOException e) {
                MainWindow.log(StandardError.FILE, e);
            }
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(loggersFileName), StandardCharsets.UTF_8))) {
            String line = br.readLine();
            MainWindow.loggers = line == null ? "1" : line.trim();

            // Makes sure a logs folder exists under the working directory; mkdir creates only the
            // last path level.
            String logDirPath = System.getProperty("user.dir") + "/logs/";
            File logDir = new File(logDirPath);
            if (!logDir.exists()) {
                logDir.mkdir();
            }
            return !"0".equals(MainWindow.loggers);
        } catch (IOException | NumberFormatException ex) {
            MainWindow.log(StandardError.FILE, ex);
            // On a read failure logging stays enabled.
            return true;
        }
    }

    /**
     * Returns host and port from db.ini as a two-element array, first creating the file with a
     * local default host and port when it is absent.
     */
    static String[] getDbParams() {
        String fileName = Writables.getDispatcherAppDir() + "serv/db.ini";
        String[] res = new String[2];
        int i = 0;
        File db = new File(fileName);
        if (db.exists()) {
            i = readDBParams(fileName, res, i);
        } else {
            try {
                db.createNewFile();
                FileWriter db_fw = new FileWriter(db);
                db_fw.write("127.0.0.1\r\n5010\r\n");
                db_fw.close();
                i = readDBParams(fileName, res, i);
            } catch (IOException ex) {
                MainWindow.log(StandardError.FILE, ex);
            }
        }
        // A file with fewer than two lines gives null, not a half-filled array. For example, a
        // db.ini holding only a host leaves i = 1, which is less than 2.
        if (i < res.length) {
            return null;
        }
        return res;
    }

    /**
     * Fills res from index i with trimmed lines until the file ends or res is full, then returns
     * the next free index. The caller uses that count to see how many values were read. An I/O
     * error keeps whatever was filled so far.
     */
    private static int readDBParams(String fileName, String[] res, int i) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            String line;
            do {
                line = br.readLine();
                if (line != null) {
                    res[i] = line.trim();
                    i++;
                }
            } while (line != null && i < res.length);
        } catch (IOException e) {
            MainWindow.log(StandardError.FILE, e);
        }
        return i;
    }

    /**
     * Overwrites db.ini with host, then port, the order getDbParams expects.
     */
    static void rememberDbParams(String host, String port) {
        try {
            String fileName = Writables.getDispatcherAppDir() + "serv/db.ini";
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
                pw.println(host);
                pw.println(port);
            }
        } catch (IOException ex) {
            MainWindow.log(StandardError.FILE, ex);
        }
    }

    /**
     * Writes IP, port and seconds in the three-line order that getClientSettings reads; unlike
     * most setters here, it lets I/O errors propagate to the caller.
     */
    static void rememberClientSettings(String ip, String port, String seconds) throws IOException {
        String fileName = Writables.getDispatcherAppDir() + "serv/serverclient.ini";
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
            pw.println(ip);
            pw.println(port);
            pw.println(seconds);
        }
    }

    /**
     * Persists two settings in two files: the status as "1" or "0" in actualset.ini and the day
     * text in extraset.ini. The cached sEset is updated only after the second file has been opened
     * and written.
     */
    static void rememberActual(Boolean Status, String Day) throws IOException {
        String fileName = Writables.getDispatcherAppDir() + "serv/actualset.ini";
        String st;
        if (Status) {
            st = "1";
        } else {
            st = "0";
        }
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
            pw.println(st);
        }
        String fileName2 = Writables.getDispatcherAppDir() + "serv/extraset.ini";
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName2), StandardCharsets.UTF_8))) {
            pw.println(Day);
            sEset = Day;
        }
    }

    /**
     * Writes the indication flag and its timer text to separate files, which getIndication and
     * getIndicationTimer read. The cached fields are not updated here, so they change only on the
     * next read.
     */
    static void rememberIndication(Boolean Status, String Time) throws IOException {
        String fileName = Writables.getDispatcherAppDir() + "serv/indication.ini";
        String st;
        if (Status) {
            st = "1";
        } else {
            st = "0";
        }
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
            pw.println(st);
        }
        String fileName2 = Writables.getDispatcherAppDir() + "serv/indication_timer.ini";
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName2), StandardCharsets.UTF_8))) {
            pw.println(Time);
        }
    }

    /**
     * Stores the server login and password on two lines, each passed through
     * PasswordUtils.encrypt; getServerAccountLogin and getServerAccountPass read them back in that
     * order.
     */
    static void rememberServerAccount(String name, String pass) throws Exception {
        String fileName = Writables.getDispatcherAppDir() + "acc/serv.ini";
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
            String secureLogin = PasswordUtils.encrypt(name);
            String securePassword = PasswordUtils.encrypt(pass);
            pw.println(secureLogin);
            pw.println(securePassword);
        }
    }

    /**
     * Same two-line layout as rememberServerAccount, but written to acc/db.ini for the SQL account
     * getters.
     */
    static void rememberSqlAccount(String name, String pass) throws Exception {
        String fileName = Writables.getDispatcherAppDir() + "acc/db.ini";
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
            String secureLogin = PasswordUtils.encrypt(name);
            String securePassword = PasswordUtils.encrypt(pass);
            pw.println(secureLogin);
            pw.println(securePassword);
        }
    }

    /**
     * Overwrites lastuser.ini with the user name on the first line and the SQL name on the second.
     */
    static void rememberLastUser(String name, String sqlName) throws IOException {
        String fileName = Writables.getDispatcherAppDir() + "serv/lastuser.ini";
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
            pw.println(name);
            pw.println(sqlName);
        }
    }

    /**
     * Looks up one of four named settings by its fixed line position in statisticDataSettings.ini.
     * If the file is missing, it is first written with defaults: two flags and two periods. An
     * unknown name or a read error returns "1", and a line missing from a short file comes back as
     * null.
     */
    static String getStatisticDataSettings(String param) {
        String fileName = Writables.getDispatcherAppDir() + "serv/statisticDataSettings.ini";
        File setFile = new File(fileName);
        if (!setFile.exists()) {
            try {
                setFile.createNewFile();
                try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
                    pw.println("true");
                    pw.println("true");
                    pw.println("10");
                    pw.println("10");
                }
            } catch (IOException e) {
                MainWindow.log(StandardError.FILE, e);
            }
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            ArrayList<String> set = new ArrayList<>();
            set.add(br.readLine());
            set.add(br.readLine());
            set.add(br.readLine());
            set.add(br.readLine());
            // Each key maps to a line index. For example, CSQ_DATA_PERIOD_STORE returns the fourth
            // line, which is "10" in a freshly created file.
            switch (param) {
                case "ENABLE_GPRS_DATA_STORE":
                    return (set.get(0));
                case "ENABLE_CSQ_DATA_STORE":
                    return (set.get(1));
                case "GPRS_DATA_PERIOD_STORE":
                    return (set.get(2));
                case "CSQ_DATA_PERIOD_STORE":
                    return (set.get(3));
            }
        } catch (IOException e) {
            MainWindow.log(StandardError.FILE, e);
        }
        return "1";
    }

    /**
     * Writes the four values in the line order getStatisticDataSettings expects, with both flags
     * before both periods.
     */
    static void setStatisticDataSettings(String varGprs, String varCsq, String varGprsVal, String varCsqVal) {
        String fileName = Writables.getDispatcherAppDir() + "serv/statisticDataSettings.ini";
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
            pw.println(varGprs);
            pw.println(varCsq);
            pw.println(varGprsVal);
            pw.println(varCsqVal);
        } catch (FileNotFoundException e) {
            MainWindow.log(StandardError.FILE, e);
        }
    }

    /**
     * Returns the second line of acc/serv.ini, first creating the file with the built-in default
     * account if needed. A line without the "==:" marker is returned unchanged; otherwise it goes
     * through PasswordUtils.decrypt. Any exception, including a missing line, falls back to the
     * built-in default password.
     */
    static String getServerAccountPass() {
        String serverFileName = Writables.getDispatcherAppDir() + "acc/serv.ini";
        File serverFile = new File(serverFileName);
        String defPwd = "5492";
        try {
            if (!serverFile.exists()) {
                createServerAccountFile();
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(serverFileName), StandardCharsets.UTF_8));
            // Skips the login line so the next read gets the password.
            br.readLine();
            String encryptedPwd = br.readLine();
            if (!encryptedPwd.contains("==:")) {
                return encryptedPwd;
            }
            return PasswordUtils.decrypt(encryptedPwd);
        } catch (Exception e) {
            MainWindow.log("Error creating serv.ini file; set default server account password", e);
        }
        return defPwd;
    }

    /**
     * Reads the first line of acc/serv.ini and returns it, decrypting it when it has the "==:"
     * marker; "admin" is returned when anything fails.
     */
    static String getServerAccountLogin() {
        String serverFileName = Writables.getDispatcherAppDir() + "acc/serv.ini";
        File serverFile = new File(serverFileName);
        String defLogin = "admin";
        try {
            if (!serverFile.exists()) {
                createServerAccountFile();
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(serverFileName), StandardCharsets.UTF_8));
            String encryptedLogin = br.readLine();
            if (!encryptedLogin.contains("==:")) {
                return encryptedLogin;
            }
            return PasswordUtils.decrypt(encryptedLogin);
        } catch (Exception e) {
            MainWindow.log("Error creating serv.ini file; set default server account login", e);
        }
        return defLogin;
    }

    /**
     * Writes the default account into acc/serv.ini through createAccount.
     */
    private static void createServerAccountFile() throws Exception {
        String serverFileName = Writables.getDispatcherAppDir() + "acc/serv.ini";
        File sqlFile = new File(serverFileName);
        String defLogin = "admin";
        createAccount(sqlFile, defLogin);
    }

    /**
     * Writes the login and the built-in password, each passed through PasswordUtils.encrypt, on
     * two lines separated by CRLF. This is the layout that the account getters read with readLine.
     */
    private static void createAccount(File sqlFile, String defLogin) throws Exception {
        String defPwd = "5492";
        sqlFile.createNewFile();
        try (FileWriter fw = new FileWriter(sqlFile)) {
            String secureLogin = PasswordUtils.encrypt(defLogin);
            String securePassword = PasswordUtils.encrypt(defPwd);
            fw.write(secureLogin);
            fw.write("\r\n");
            fw.write(securePassword);
        }
    }

    /**
     * Counterpart of getServerAccountPass for acc/db.ini: second line, decrypted only when it has
     * the "==:" marker, with the built-in password when anything fails.
     */
    public static String getSqlAccountPass() {
        String sqlFileName = Writables.getDispatcherAppDir() + "acc/db.ini";
        File sqlFile = new File(sqlFileName);
        String defPwd = "5492";
        try {
            if (!sqlFile.exists()) {
                createSqlAccountFile();
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(sqlFileName), StandardCharsets.UTF_8));
            br.readLine();
            String encryptedPwd = br.readLine();
            if (!encryptedPwd.contains("==:")) {
                return encryptedPwd;
            }
            return PasswordUtils.decrypt(encryptedPwd);
        } catch (Exception e) {
            MainWindow.log("Error creating db.ini file; set default DB password", e);
        }
        return defPwd;
    }

    /**
     * Counterpart of getServerAccountLogin for acc/db.ini, returning "admin" when anything fails.
     */
    public static String getSqlAccountLogin() {
        String sqlFileName = Writables.getDispatcherAppDir() + "acc/db.ini";
        File sqlFile = new File(sqlFileName);
        try {
            if (!sqlFile.exists()) {
                createSqlAccountFile();
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(sqlFileName), StandardCharsets.UTF_8));
            String encryptedLogin = br.readLine();
            if (!encryptedLogin.contains("==:")) {
                return encryptedLogin;
            }
            return PasswordUtils.decrypt(encryptedLogin);
        } catch (Exception e) {
            MainWindow.log("Error creating db.ini file; set default DB login", e);
        }
        return "admin";
    }

    /**
     * Writes the default account into acc/db.ini through createAccount.
     */
    private static void createSqlAccountFile() throws Exception {
        String sqlFileName = Writables.getDispatcherAppDir() + "acc/db.ini";
        File sqlFile = new File(sqlFileName);
        String defLogin = "admin";
        createAccount(sqlFile, defLogin);
    }

    /**
     * Writes one "+" or "-" line per flag, twelve in all, in parameter order. getSearch maps line
     * i back to res[i], so both orders must match.
     */
    static void rememberSearchSettings(boolean imei, boolean descr, boolean conn, boolean address, boolean servAddress, boolean firm, boolean sim, boolean phone, boolean time, boolean otap, boolean dev, boolean ccid) {
        try {
            String fileName = Writables.getDispatcherAppDir() + "serv/search.ini";
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
                if (imei) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
                if (descr) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
                if (conn) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
                if (address) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
                if (servAddress) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
                if (firm) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
                if (sim) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
                if (phone) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
                if (time) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
                if (otap) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
                if (dev) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
                if (ccid) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
            }
        } catch (IOException ex) {
            MainWindow.log(StandardError.FILE, ex);
        }
    }

    /**
     * Returns twelve search flags; they are all true when search.ini can't be opened, since that
     * exception is thrown before the array is replaced.
     */
    public static boolean[] getSearch() {
        boolean[] res = new boolean[12];
        res[0] = true;
        res[1] = true;
        res[2] = true;
        res[3] = true;
        res[4] = true;
        res[5] = true;
        res[6] = true;
        res[7] = true;
        res[8] = true;
        res[9] = true;
        res[10] = true;
        res[11] = true;
        try {
            String fileName = Writables.getDispatcherAppDir() + "serv/search.ini";
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
                // Once the file is open, the defaults are replaced by an all-false array. With a
                // short file, the flags read before the missing line keep their values and the
                // rest stay false. For example, a five-line file gives five read flags and seven
                // false ones.
                res = new boolean[12];
                for (int i = 0; i < res.length; i++) {
                    res[i] = br.readLine().trim().equals("+");
                }
            } catch (NullPointerException exx) {
                MainWindow.log(StandardError.FILE, exx);
            }
        } catch (IOException ex) {
            MainWindow.log(StandardError.FILE, ex);
        }
        return res;
    }

    /**
     * Returns IP, port and seconds from serverclient.ini, first creating the file with a local
     * default host and port and a seconds value of 5. Entries that can't be read stay null.
     */
    static String[] getClientSettings() {
        String[] s = new String[3];
        String fileName = Writables.getDispatcherAppDir() + "serv/serverclient.ini";
        File serverclient = new File(fileName);
        if (serverclient.exists()) {
            readDataFromFile(s, fileName);
        } else {
            try {
                serverclient.createNewFile();
                FileWriter serverclient_fw = new FileWriter(serverclient);
                serverclient_fw.write("127.0.0.1\r\n5010\r\n5\r\n");
                serverclient_fw.close();
                readDataFromFile(s, fileName);
            } catch (IOException ex) {
                MainWindow.log(StandardError.FILE, ex);
            }
        }
        return s;
    }

    /**
     * Reads exactly three trimmed lines into s; a short file stops at the missing line, leaving
     * the later slots null.
     */
    private static void readDataFromFile(String[] s, String fileName) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            for (int i = 0; i < 3; i++) {
                s[i] = br.readLine().trim();
            }
        } catch (NullPointerException | IOException exx) {
            MainWindow.log(StandardError.FILE, exx);
        }
    }

    /**
     * Returns the first line of extraset.ini and caches it in sEset; when the file can't be
     * opened, both become "1".
     */
    public static String getExtraSet() {
        try {
            String fileName = Writables.getDispatcherAppDir() + "serv/extraset.ini";
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8));
            String s = br.readLine().trim();
            sEset = s;
            return s;
        } catch (IOException ex) {
            MainWindow.log(StandardError.FILE, ex);
        }
        sEset = "1";
        return "1";
    }

    /**
     * True only when the first line of actualset.ini is "1", and the same result is cached in
     * actuals. A read error returns false without touching actuals.
     */
    public static Boolean getActual() {
        try {
            String fileName = Writables.getDispatcherAppDir() + "serv/actualset.ini";
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8));
            String s = br.readLine().trim();
            actuals = "1".equals(s);
            return "1".equals(s);
        } catch (IOException ex) {
            MainWindow.log(StandardError.FILE, ex);
        }
        return false;
    }

    /**
     * Caches in sIndication whether the first line of indication.ini is exactly "1"; any other
     * content or an unopenable file gives false.
     */
    public static Boolean getIndication() {
        try {
            String fileName = Writables.getDispatcherAppDir() + "serv/indication.ini";
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8));
            String s = br.readLine().trim();
            if ("1".equals(s)) {
                sIndication = true;
                return true;
            }
            sIndication = false;
            return false;
        } catch (IOException ex) {
            MainWindow.log(StandardError.FILE, ex);
        }
        sIndication = false;
        return false;
    }

    /**
     * Reads the indication period from indication_timer.ini, creating the file with 10 if it is
     * absent. An empty file is rewritten with 10, but this call returns the current cached value.
     * Text that isn't a number, or an I/O error, resets the cache and returns 10.
     */
    static int getIndicationTimer() {
        try {
            String s = null;
            String fileName = Writables.getDispatcherAppDir() + "serv/indication_timer.ini";
            File indicationTimerFile = new File(fileName);
            if (!indicationTimerFile.exists()) {
                try {
                    indicationTimerFile.createNewFile();
                    FileWriter fw = new FileWriter(indicationTimerFile);
                    fw.write("10");
                    fw.close();
                } catch (IOException e) {
                    MainWindow.log(StandardError.FILE, e);
                }
            }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
                s = br.readLine().trim();
            } catch (NullPointerException ex) {
                FileWriter fw = new FileWriter(indicationTimerFile);
                fw.write("10");
                fw.close();
            }
            if (s != null) {
                sIndicationTimer = Integer.parseInt(s);
            }
            return sIndicationTimer;
        } catch (IOException | NumberFormatException ex) {
            MainWindow.log(StandardError.FILE, ex);
        }
        sIndicationTimer = 10;
        return 10;
    }

    /**
     * True only if the first line of gpio.ini is "1". A missing file is first created holding "0",
     * and a read failure gives false.
     */
    public static boolean getGpioStateNotification() {
        try {
            String fileName = Writables.getDispatcherAppDir() + "serv/gpio.ini";
            File gpioFile = new File(fileName);
            if (!gpioFile.exists()) {
                try {
                    gpioFile.createNewFile();
                    FileWriter fw = new FileWriter(gpioFile);
                    fw.write("0");
                    fw.close();
                } catch (IOException e) {
                    MainWindow.log(StandardError.FILE, e);
                }
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8));
            String s = br.readLine().trim();
            return "1".equals(s);
        } catch (IOException ex) {
            MainWindow.log(StandardError.FILE, ex);
        }
        return false;
    }

    /**
     * Stores one password per device in pass/<imei>.ini, overwriting earlier entries. A failure
     * for one device is logged, and the loop moves on to the next device.
     */
    public static void rememberServicePass(String[] imeis, String pass) {
        for (String imei : imeis) {
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(Writables.getDispatcherAppDir() + "pass/" + imei + ".ini"), StandardCharsets.UTF_8))) {
                String securePassword = PasswordUtils.encrypt(pass);
                pw.println(securePassword);
            } catch (Exception e) {
                MainWindow.log(StandardError.FILE, e);
            }
        }
    }

    /**
     * Deletes each device's password file; FileUtils.deleteQuietly skips missing files without
     * error.
     */
    public static void deleteServicePass(String[] imeis) {
        for (String imei : imeis) {
            FileUtils.deleteQuietly(new File(Writables.getDispatcherAppDir() + "pass/" + imei + ".ini"));
        }
    }

    /**
     * Returns decrypted passwords aligned with imeis by index. A device with no file, or whose
     * file fails to read or decrypt, leaves its slot null.
     */
    public static String[] getServicePass(String[] imeis) {
        String[] pass = new String[imeis.length];
        for (int i = 0; i < imeis.length; i++) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(Writables.getDispatcherAppDir() + "pass/" + imeis[i] + ".ini"), StandardCharsets.UTF_8))) {
                String encryptedPassword = br.readLine().trim();
                pass[i] = PasswordUtils.decrypt(encryptedPassword);
            } catch (FileNotFoundException e) {
                // no stored password for this device
            } catch (Exception e) {
                MainWindow.log(StandardError.FILE, e);
            }
        }
        return pass;
    }

    /**
     * Builds a map from each bracketed code, brackets included, to a three-slot array. Slot 0
     * holds the text from the code list file, and slots 1 and 2 hold the type and hint from a
     * translation file. For example, a line "[12]Door open" gives key "[12]" with slot 0 set to
     * "Door open".
     */
    static HashMap<String, String[]> getListOfAtmSms(String folder, String fileName, boolean oldDevice) throws IOException {
        HashMap<String, String[]> result = new HashMap<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(folder + "/" + fileName), StandardCharsets.UTF_8))) {
            String s;
            while ((s = br.readLine()) != null) {
                s = s.trim();
                // Both indexOf calls find the first bracket pair, so the key keeps its brackets
                // and everything after "]" becomes the text.
                String code = s.substring(s.indexOf("["), s.indexOf("]") + 1);
                code = code.trim();
                result.put(code, new String[3]);
                result.get(code)[0] = s.substring(s.indexOf("]") + 1);
            }
        }
        // Uses the fixed fallback translation file unless a file named after
        // MainWindow.selectedLang exists in folder; when oldDevice is false, that name gets the
        // New suffix.
        String translatePath = folder + "/русский.ini";
        if (new File(folder + "/" + MainWindow.selectedLang + (oldDevice ? "" : "New") + ".ini").exists()) {
            translatePath = folder + "/" + MainWindow.selectedLang + (oldDevice ? "" : "New") + ".ini";
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(translatePath), StandardCharsets.UTF_8))) {
            String temp;
            StringBuilder s = new StringBuilder();
            String begin = "";
            // Groups the file into records. A line containing "[" starts a record, and the
            // following lines without "[" are its hint lines. A record is parsed when the next
            // header arrives, which is held in begin and re-added on the next pass, or at the end
            // of the file.
            while (true) {
                if (!begin.isEmpty()) {
                    s.append(begin).append("%%%");
                    begin = "";
                }
                if ((temp = br.readLine()) != null) {

                    // Continuation lines are joined with the "!!!" separator, which later becomes
                    // "<br>".
                    if (s.length() > 0 && !temp.contains("[")) {
                        s.append(temp).append("!!!");
                        continue;
                    }
                    // The first header gets "%%%" appended so the type ends where the hint begins.
                    if (s.length() <= 0) {
                        s.append(temp).append("%%%");
                        continue;
                    }
                    begin = temp;
                }
                // For example, the lines "[12]Alarm", "line one" and "line two" build
                // "[12]Alarm%%%line one!!!line two!!!". That becomes code "[12]", type "Alarm" and
                // hint "line one<br>line two", once the trailing four-character "<br>" is cut.
                s = new StringBuilder(s.toString().replaceAll("!!!", "<br>"));

                String code = s.substring(s.indexOf("["), s.indexOf("]") + 1);
                String type = s.substring(s.indexOf("]") + 1, s.indexOf("%%%"));
                String hint = s.substring(s.indexOf("%%%") + 3, s.length() - 4);
                // The code is looked up among the keys built from the first file, and its array is
                // filled in place.
                result.get(code)[1] = type;
                result.get(code)[2] = hint;
                s = new StringBuilder();
                // Stops only after the record pending at the end of the file has been parsed.
                if (temp == null)
                    break;
            }
        }
        return result;
    }

    /**
     * True until licenseAsked has created the marker file; only the file's existence is checked.
     */
    static boolean askLicense() {
        return !new File(Writables.getDispatcherAppDir() + "serv/license.ini").exists();
    }

    static void licenseAsked() {
        try {
            new File(Writables.getDispatcherAppDir() + "serv/license.ini").createNewFile();
        } catch (IOException e) {
            MainWindow.log(StandardError.FILE, e);
        }
    }

    /**
     * Reads the whole license text for the selected language from a path relative to the working
     * directory and decodes it with the platform default charset. An error returns an empty
     * string.
     */
    static String getLicenseText() {
        String fileName = "license/" + MainWindow.selectedLang + ".ini";
        String result = "";
        try (InputStream is = new FileInputStream(new File(fileName))) {
            byte[] b = new byte[is.available()];
            is.read(b);
            result = new String(b, Charset.defaultCharset());
        } catch (IOException e) {
            MainWindow.log(StandardError.FILE, e);
        }
        return result;
    }

    /**
     * Pid file for the current OS user in the temp folder, resolved once when the class is loaded.
     */
    private static final String pidFileName = Writables.getDispatcherAppDir() + "temp" + File.separatorChar + System.getProperty("user.name") + ".pid";

    /**
     * Returns the pid file's content, or an empty string when the file doesn't exist yet.
     */
    public static String getPid() {
        String result = "";
        try (InputStream is = new FileInputStream(new File(pidFileName))) {
            byte[] b = new byte[is.available()];
            is.read(b);
            result = new String(b, Charset.defaultCharset());
        } catch (FileNotFoundException e) {
            // no pid file yet
        } catch (IOException e) {
            MainWindow.log(StandardError.FILE, e);
        }
        return result;
    }

    public static void setPid(String pid) {
        try (OutputStream os = new FileOutputStream(new File(pidFileName))) {
            // Keeps only the part before the first "@", so "4120@host" is stored as "4120",
            // encoded with the platform default charset.
            os.write(pid.split("@")[0].getBytes());
        } catch (IOException e) {
            MainWindow.log(StandardError.FILE, e);
        }
    }
}
