/*
 * Keeps one static JDBC connection to a MySQL server and runs the user, scheduler and device
 * queries on it. connectMySqlDb opens a server-level connection, runs a schema script one line at
 * a time, then reconnects to the irzserver3 schema and seeds a first user when the users table is
 * empty. Most query methods wrap their work in a two-pass loop. On the first pass, a non-transient
 * connection error calls reconnect with the saved conParams and retries. A syntax error calls
 * failedFindingDB, which also reconnects and shows a dialog if that fails. The shared cn and
 * conParams mean connectMySqlDb must succeed before any query method is called, or cn is null.
 */
package channelserver;

import gui.ConfigurationFrame;
import gui.ErrorDialog;
import gui.RememberMessageDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;

import utils.ComPair;
import utils.Logger;

public class DBHelper {

    /**
     * The one connection every query method uses; a failed first connect in connectMySqlDb sets it
     * to null.
     */
    private static Connection cn;
    private static final int TYPECALL = 0;
    private static final int TYPESMS = 1;
    private static final int TYPEUPD = 2;
    private static final int TYPESET = 3;
    private static final DateFormat dt = DateFormat.getDateTimeInstance();
    private static final int ADD = 0;
    private static final int DELETE = 1;
    private static final int EDIT = 2;
    public static int defHistDays = 7;
    /**
     * Holds host, port, user and password at indexes 0 to 3, so reconnect can repeat the last
     * connect without the caller passing them again.
     */
    private static String[] conParams;

    /**
     * Connects in two stages: first without a schema to run the script, then to irzserver3. The
     * log flag only controls whether dialogs are shown and details logged. A failure in the first
     * stage sets cn to null and returns before the script runs. A missing script file throws
     * IOException out of the method.
     */
    public static void connectMySqlDb(String host, String port, String user,
            String password, boolean log) throws SQLException, IOException {

        try {
            // Loading the class registers the MySQL driver with DriverManager; if it is absent the
            // error is only logged, and the getConnection call below then fails with an
            // SQLException.
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException ex) {
            Logger.log(ex);
        }
        // Saved before the attempt, so reconnect can retry with the same values even when this
        // connect fails.
        conParams = new String[]{host, port, user, password};
        try {
            // No schema follows the slash, so this connection works at server level before
            // irzserver3 is selected; allowMultiQueries lets a single execute run several
            // semicolon-separated statements.
            String conn = "jdbc:mysql://" + host
                    + ":" + port + "/"
                    + "?user=" + user + "&password=" + password + ""
                    + "&allowMultiQueries=true"
                    + "&serverTimezone=UTC"
                    + "&useSSL=false"
                    + "&verifyServerCertificate=false";
            cn = DriverManager.getConnection(conn);

        } catch (SQLInvalidAuthorizationSpecException ex) {
            if (log) {
                new ErrorDialog().show(
                        ConfigurationFrame.language[50] + ". "
                        + ConfigurationFrame.language[129] + " "
                        + ConfigurationFrame.language[131],
                        ConfigurationFrame.language[22]);
                Logger.log(ex);
                Logger.log("SQLException: " + ex.getMessage());
                Logger.log("SQLState: " + ex.getSQLState());
                Logger.log("VendorError: " + ex.getErrorCode());
            }
            cn = null;
            return;
        } catch (SQLException ex) {
            if (log) {
                new ErrorDialog().show(
                        ConfigurationFrame.language[50] + ". "
                        + ConfigurationFrame.language[129] + " "
                        + ConfigurationFrame.language[130] + " "
                        + ConfigurationFrame.language[131],
                        ConfigurationFrame.language[22]);
                Logger.log(ex);
                Logger.log("SQLException: " + ex.getMessage());
                Logger.log("SQLState: " + ex.getSQLState());
                Logger.log("VendorError: " + ex.getErrorCode());
            }
            cn = null;
            return;
        }

        String line;

        // run the schema script line by line
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(
                new File("src/DB/mydb.sql")), StandardCharsets.UTF_8))) {
            // Each line is executed as its own statement, so every statement in the script must
            // fit on a single line.
            line = br.readLine();
            while (line != null) {
                try (Statement stat = cn.createStatement()) {
                    stat.execute(line.trim());
                } catch (Exception e) {
                    Logger.log(e);
                }
                line = br.readLine();
            }
        }
        // The server-level connection is closed before the schema-level one replaces it in cn.
        cn.close();

        try {
            cn = DriverManager.getConnection("jdbc:mysql://" + host + ":"
                    + port + "/irzserver3?user=" + user + "&password=" + password
                    + "&allowMultiQueries=true"
                    + "&serverTimezone=UTC"
                    + "&useSSL=false"
                    + "&verifyServerCertificate=false");
            try {
                // Seeds a default user with access 0 only when the table has no rows; isUsersEmpty
                // returns false on errors, so a failed check never seeds.
                if (isUsersEmpty()) {
                    // addUser ignores access_set for access 0, so this array of five nulls is
                    // never read.
                    String[] access_set = new String[5];
                    addUser("admin", "5492", 0, access_set);
                }
            } catch (SQLException e) {
                Logger.log(e);
            }

        } catch (SQLInvalidAuthorizationSpecException ex) {
            if (log) {
                new ErrorDialog().show(
                        ConfigurationFrame.language[50] + ". "
                        + ConfigurationFrame.language[129]
                        + ConfigurationFrame.language[131],
                        ConfigurationFrame.language[22]);
                Logger.log(ex);
                Logger.log("SQLException: " + ex.getMessage());
                Logger.log("SQLState: " + ex.getSQLState());
                Logger.log("VendorError: " + ex.getErrorCode());
                cn = null;
            }
        } catch (SQLSyntaxErrorException ex) {
            if (log) {
                new ErrorDialog().show(
                        ConfigurationFrame.language[50] + ". "
                        + ConfigurationFrame.language[134],
                        ConfigurationFrame.language[22]);
                Logger.log(ex);
                Logger.log("SQLException: " + ex.getMessage());
                Logger.log("SQLState: " + ex.getSQLState());
                Logger.log("VendorError: " + ex.getErrorCode());
                cn = null;
            }
        } catch (SQLException ex) {
            if (log) {
                new ErrorDialog().show(
                        ConfigurationFrame.language[50] + ". "
                        + ConfigurationFrame.language[129]
                        + ConfigurationFrame.language[130],
                        ConfigurationFrame.language[22]);
                Logger.log(ex);
                Logger.log("SQLException: " + ex.getMessage());
                Logger.log("SQLState: " + ex.getSQLState());
                Logger.log("VendorError: " + ex.getErrorCode());
                cn = null;
            }
        }
    }

    /**
     * Needs at least four entries, matching the order of conParams. It closes the current
     * connection and repeats the full connectMySqlDb with log false, so the schema script runs
     * again and no dialog appears. The result is isConnected, which also checks that the users
     * table can be prepared against.
     */
    private static boolean reconnect(String[] db) {
        if (db == null || db.length < 4) {
            return false;
        }
        conParams = db;
        close();
        try {
            connectMySqlDb(db[0], db[1], db[2], db[3], false);
            return isConnected();
        } catch (SQLException | IOException e) {
            Logger.log(e);
            return false;
        }
    }

    /**
     * Reads the global event_scheduler setting and counts "ON" in any case, or "1", as on;
     * otherwise it sets it to ON. Returns true when it had to switch the scheduler on. For
     * example, a Value of "OFF" leaves isOn false, the SET runs and true is returned. If the query
     * returns no row, isOn stays false and the SET still runs.
     */
    public static boolean turnOnSchedulerIfOff() throws SQLException {
        boolean isOn = false;
        Logger.log("TurnOn start");
        for (int i = 0; i < 2; i++) {
            try (Statement stat = cn.createStatement();
                    ResultSet rs = stat.executeQuery("SHOW GLOBAL VARIABLES LIKE 'event_scheduler';");
                    Statement stat2 = cn.createStatement()) {
                if (rs.next()) {
                    isOn = rs.getString("Value").equalsIgnoreCase("on")
                            || rs.getString("Value").equals("1");
                }

                if (!isOn) {
                    stat2.executeQuery("SET GLOBAL event_scheduler = ON;");
                }
                // Leaves the retry loop after one successful pass. The second pass either breaks
                // or rethrows, so the loop never ends silently.
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                } else {
                    throw ex;
                }
            } catch (SQLSyntaxErrorException ex) {
                if (i == 0 && failedFindingDB(ex)) {
                    continue;
                } else {
                    throw ex;
                }
            }
        }
        Logger.log("TurnOn finish");
        return !isOn;
    }

    /**
     * Makes sure an hourly event exists that calls clear_commands, then points it at the given
     * number of days.
     */
    public static void updHistDays(int days) throws SQLException {
        Logger.log("updHistDays start");
        for (int i = 0; i < 2; i++) {
            try (Statement stat = cn.createStatement()) {
                // IF NOT EXISTS means the literal 7 only applies when the event is first created;
                // the ALTER below always replaces it with days.
                stat.execute("CREATE EVENT IF NOT EXISTS clear_commands_event "
                        + "ON SCHEDULE "
                        + "EVERY 1 HOUR "
                        + "STARTS '2014-01-01 00:00:01' "
                        + "ON COMPLETION PRESERVE "
                        + "DO "
                        + "call clear_commands(" + 7 + ");");
                // days is an int, so concatenating it cannot break the statement text.
                stat.executeUpdate("ALTER EVENT clear_commands_event "
                        + "DO call clear_commands(" + days + ");");
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                } else {
                    throw ex;
                }
            } catch (SQLSyntaxErrorException ex) {
                if (i == 0 && failedFindingDB(ex)) {
                    continue;
                } else {
                    throw ex;
                }
            }
        }
        Logger.log("updHistDays finish");
    }

    // first run of digits in s as a number, or -1 if there is none
    private static int parseInt(String s) {
        // For example, "COM12" skips C, O and M one at a time and returns 12. "abc" and "" return
        // -1, and "-5" returns 5 because a minus sign is not a digit. A digit run too long for an
        // int makes Integer.parseInt throw NumberFormatException.
        int indStart = 0;
        for (int i = 0; i < s.length(); i++) {
            indStart = i;
            for (; i < s.length() && Character.isDigit(s.charAt(i)); i++);
            if (i == indStart) {
                continue;
            }
            return Integer.parseInt(s.substring(indStart, i));

        }
        return -1;
    }

    /**
     * Marks as used each entry of coms whose com0 matches the number in a device address beginning
     * with COM. It changes the entries in place and returns the same list. For example, a device
     * row "COM3" sets used on the first pair with com0 equal to 3, and the break stops at that
     * first match. An address without digits yields -1, which only matches a com0 of -1.
     */
    public static ArrayList<ComPair> markBusyComs(ArrayList<ComPair> coms)
            throws SQLException {
        for (int i = 0; i < 2; i++) {
            try (Statement stat = cn.createStatement();
                    ResultSet rs = stat.executeQuery("select IPs, ports from devices where IPs LIKE 'COM%';");) {

                while (rs.next()) {
                    for (ComPair cc : coms) {
                        if (cc.com0 == parseInt(rs.getString(1))) {
                            cc.used = true;
                            break;
                        }
                    }

                }
                return coms;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                } else {
                    throw ex;
                }
            } catch (SQLSyntaxErrorException ex) {
                if (i == 0 && failedFindingDB(ex)) {
                    continue;
                } else {
                    throw ex;
                }
            }
        }
        return coms;
    }

    /**
     * Returns one nine-element array per user: name, stored password hash, access, then the six
     * permission columns in the same order addUser and editUser write them. SQL errors are logged
     * or passed to failedFindingDB rather than thrown, so callers get the rows read so far,
     * possibly none.
     */
    public static ArrayList<String[]> getUsers() {
        ArrayList<String[]> res = new ArrayList<>();

        try (Statement st = cn.createStatement();
                ResultSet rs = st.executeQuery("select * from users;")) {

            for (int i = 0; i < 2; i++) {
                try {
                    // next() moves to the first row before the do block reads it, and the while
                    // condition advances through the rest.
                    if (rs != null && rs.next()) {
                        do {
                            String[] user = new String[9];
                            user[0] = rs.getString("name");
                            user[1] = rs.getString("password");
                            user[2] = rs.getString("access");
                            user[3] = rs.getString("enc_com");
                            user[4] = rs.getString("mod_modem_set");
                            user[5] = rs.getString("update_set");
                            user[6] = rs.getString("add_delete_modem");
                            user[7] = rs.getString("mod_modem_des");
                            user[8] = rs.getString("firm_upgrade");

                            res.add(user);
                        } while (rs.next());
                    }
                    break;

                } catch (SQLNonTransientConnectionException ex) {
                    Logger.log(ex);
                    if (i == 0 && reconnect(conParams)) {
                        continue;
                    } else {
                        throw ex;
                    }
                } catch (SQLSyntaxErrorException ex) {
                    if (i == 0) {
                        failedFindingDB(ex);
                    }
                }
            }
        } catch (SQLSyntaxErrorException ex) {
            failedFindingDB(ex);
        } catch (SQLException e) {
            Logger.log(e);
        }
        return res;
    }

    /**
     * With oldmode false, returns the MD5 digest as 32 lowercase hex characters. BigInteger with
     * signum 1 keeps the value positive, and %032x restores leading zeros, so a digest starting
     * with byte 0x0f gives "0f…". With oldmode true, the raw 16 digest bytes are decoded as UTF-8
     * text instead; checkUser uses this to match stored values in that form. Returns null only
     * when MD5 is unavailable.
     */
    public static String md5(String value, boolean oldmode) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            if (oldmode) {
                return new String(md.digest(value.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            }
            md.update(value.getBytes(StandardCharsets.UTF_8));
            value = String.format("%032x", new BigInteger(1, md.digest()));
            return value;
        } catch (NoSuchAlgorithmException e) {
            Logger.log(e);
        }
        return null;

    }

    /**
     * Inserts the user with an MD5 hex password, then fills the six permission columns. Access 0
     * sets them all to '1', and access 1 copies them from access_set, which then needs six
     * entries; an entry starting with "Y" counts as true. Other SQLExceptions propagate, and the
     * finally block closes the statement either way.
     */
    public static boolean addUser(String name, String password, int access,
            String[] access_set) throws SQLException {
        String query;
        password = md5(password, false);

        PreparedStatement prep = null;
        try {
            prep = cn.prepareStatement(
                    "insert into users (name, password, access) values (?, ?, ?)");

            prep.setString(1, name);
            prep.setString(2, password);
            prep.setString(3, "" + access);
            // The insert runs as a one-item batch, so executeBatch is what sends it.
            prep.addBatch();
            prep.executeBatch();
            // The insert statement is closed here because prep is about to be reassigned to the
            // update statement, which the finally block closes.
            prep.close();

            if (access == 0) {
                query = "update users set "
                        + "enc_com = '1',"
                        + "mod_modem_set = '1',"
                        + "update_set = '1',"
                        + "add_delete_modem = '1',"
                        + "mod_modem_des = '1',"
                        + "firm_upgrade = '1'"
                        + " where name = ?";
                prep = cn.prepareStatement(query);
                prep.setString(1, name);
            } else if (access == 1) {
                query = "update users set "
                        + "enc_com = ?,"
                        + "mod_modem_set = ?,"
                        + "update_set = ?,"
                        + "add_delete_modem = ?,"
                        + "mod_modem_des = ?,"
                        + "firm_upgrade = ?"
                        + " where name = ?";
                prep = cn.prepareStatement(query);

                prep.setBoolean(1, access_set[0].startsWith("Y"));
                prep.setBoolean(2, access_set[1].startsWith("Y"));
                prep.setBoolean(3, access_set[2].startsWith("Y"));
                prep.setBoolean(4, access_set[3].startsWith("Y"));
                prep.setBoolean(5, access_set[4].startsWith("Y"));
                prep.setBoolean(6, access_set[5].startsWith("Y"));
                prep.setString(7, name);
            }

            prep.addBatch();
            prep.executeBatch();
            return true;
        } catch (SQLNonTransientConnectionException ex) {
            Logger.log(ex);
            // After a successful reconnect the original error is rethrown so the caller can repeat
            // the call; if reconnecting fails, false is returned instead.
            if (reconnect(conParams)) {
                prep.close();
                throw ex;
            } else {
                return false;
            }
        } catch (SQLSyntaxErrorException ex) {
            // failedFindingDB returns true when its reconnect worked, so a syntax error returns
            // false after a successful reconnect and is rethrown after a failed one.
            if (failedFindingDB(ex)) {
                return false;
            } else {
                prep.close();
                throw ex;
            }
        } finally {
            try {
                if (prep != null) {
                    prep.close();
                }
            } catch (SQLException | NullPointerException e) {
                Logger.log(e);
            }

        }
    }

    /**
     * Writes the password, access and all six permission flags in one update, so access_set needs
     * six entries whatever the access value is. SQL errors are only logged.
     */
    public static void editUser(String name, String password, int access,
            String[] access_set) {
        String passInDB = getHashedPassword(name);
        // an unchanged password arrives already hashed
        if (!passInDB.equals(password)) {
            password = md5(password, false);
        }
        try (PreparedStatement prep = cn.prepareStatement("update users set "
                + "password=?, access=?,"
                + "enc_com = ?,"
                + "mod_modem_set = ?,"
                + "update_set = ?,"
                + " add_delete_modem = ?,"
                + "mod_modem_des = ?,"
                + "firm_upgrade = ? "
                + " where name=?;")) {
            prep.setString(1, password);
            prep.setInt(2, access);

            prep.setBoolean(3, access_set[0].startsWith("Y"));
            prep.setBoolean(4, access_set[1].startsWith("Y"));
            prep.setBoolean(5, access_set[2].startsWith("Y"));
            prep.setBoolean(6, access_set[3].startsWith("Y"));
            prep.setBoolean(7, access_set[4].startsWith("Y"));
            prep.setBoolean(8, access_set[5].startsWith("Y"));

            prep.setString(9, name);

            prep.execute();
        } catch (SQLException e) {
            Logger.log(e);
        }
    }

    /**
     * Returns the stored hash for name, or null when no row matches or an SQL error is logged.
     */
    public static String getHashedPassword(String name) {
        String pass = null;
        try (PreparedStatement stat = cn.prepareStatement("select password from users where name=?;")) {
            stat.setString(1, name);
            try (ResultSet rs = stat.executeQuery()) {
                for (int i = 0; i < 2; i++) {
                    try {
                        if (rs != null && rs.next()) {
                            pass = rs.getString("password");
                        }
                        break;
                    } catch (SQLNonTransientConnectionException ex) {
                        Logger.log(ex);
                        if (i == 0 && reconnect(conParams)) {
                            continue;
                        } else {
                            throw ex;
                        }
                    } catch (SQLSyntaxErrorException ex) {
                        if (i == 0) {
                            failedFindingDB(ex);
                        }
                    }
                }
            }
        } catch (SQLSyntaxErrorException ex) {
            failedFindingDB(ex);
        } catch (SQLException e) {
            Logger.log(e);
        }
        return pass;
    }

    /**
     * A name with no matching row deletes nothing and raises no error; SQL errors are logged, not
     * thrown.
     */
    public static void deleteUser(String name) {
        try (PreparedStatement prep = cn.prepareStatement("DELETE FROM users where name=?;")) {
            prep.setString(1, name);
            for (int i = 0; i < 2; i++) {
                try {
                    prep.execute();
                    break;
                } catch (SQLNonTransientConnectionException ex) {
                    Logger.log(ex);
                    if (i == 0 && reconnect(conParams)) {
                        continue;
                    } else {
                        throw ex;
                    }
                } catch (SQLSyntaxErrorException ex) {
                    if (i == 0) {
                        failedFindingDB(ex);
                    }
                }
            }
        } catch (SQLSyntaxErrorException ex) {
            failedFindingDB(ex);
        } catch (SQLException e) {
            Logger.log(e);
        }
    }

    /**
     * Reconnects first, so every check starts on a freshly made connection and the schema script
     * runs again. If that leaves no working connection, failedFindingDB tries once more. A
     * successful retry still returns false for this call, while a failed one with cn null throws.
     */
    public static boolean checkUser(String name, String password) throws SQLException {
        reconnect(conParams);
        if (!isConnected() && failedFindingDB()) {
            return false;
        } else if (cn == null) {
            throw new SQLException("NO Connect");
        }
        boolean answer;
        String hexPass = md5(password, false);
        try (PreparedStatement stat = cn.prepareStatement("select * from users where name=? AND password=?;")) {
            answer = false;
            // The first pass checks the hex hash. If it finds no match, the second pass checks the
            // raw-byte form from md5 with oldmode true. A match on the first pass is queried again
            // unchanged, so answer stays true.
            for (int i = 0; i < 2; i++) {
                stat.setString(1, name);
                stat.setString(2, hexPass);
                try (ResultSet rs = stat.executeQuery()) {
                    answer = rs != null && rs.next();
                } catch (SQLNonTransientConnectionException ex) {
                    Logger.log(ex);
                    // Rethrows on the second pass, or when reconnect fails on the first.
                    if (i != 0 || !reconnect(conParams)) {
                        throw ex;
                    }
                } catch (SQLSyntaxErrorException ex) {
                    if (i == 0) {
                        failedFindingDB(ex);
                    }
                }
                // fall back to the legacy hash format
                if (!answer) {
                    hexPass = md5(password, true);
                }
            }
            return answer;
        } catch (SQLSyntaxErrorException ex) {
            failedFindingDB(ex);
            return false;
        } catch (SQLException e) {
            Logger.log(e);
            reconnect(conParams);
            return false;
        }
    }

    /**
     * True when the users table has no rows. Any error ends in false, so a failed check counts as
     * not empty.
     */
    public static boolean isUsersEmpty() {
        try (Statement stat = cn.createStatement();
                ResultSet rs = stat.executeQuery("select * from users;");) {
            for (int i = 0; i < 2; i++) {
                try {
                    return rs == null || !rs.next();
                } catch (SQLNonTransientConnectionException ex) {
                    Logger.log(ex);
                    if (i == 0 && reconnect(conParams)) {
                        continue;
                    } else {
                        throw ex;
                    }
                } catch (SQLSyntaxErrorException ex) {
                    if (i == 0) {
                        failedFindingDB(ex);
                    }
                }
            }
        } catch (SQLSyntaxErrorException ex) {
            failedFindingDB(ex);
        } catch (SQLException e) {
            Logger.log(e);
        }
        return false;
    }

    /**
     * cn is not set to null, so isConnected afterwards relies on isClosed to report the closed
     * connection.
     */
    public static void close() {
        try {
            if (cn != null) {
                cn.close();
            }
        } catch (SQLException ex) {
            Logger.log(ex);
        }
    }

    /**
     * Returns whether reconnecting with the saved parameters worked; only a failure shows the
     * dialog. Callers treat true as permission to retry.
     */
    private static boolean failedFindingDB() {
        boolean con = reconnect(conParams);
        if (!con) {
            new RememberMessageDialog().centerShow(
                    ConfigurationFrame.language[50] + ". "
                    + ConfigurationFrame.language[132],
                    ConfigurationFrame.language[22]);
        }
        return con;
    }

    /**
     * Logs the syntax error's message, state and vendor code, then reconnects as above.
     */
    private static boolean failedFindingDB(SQLSyntaxErrorException ex) {
        Logger.log(ex);
        Logger.log("SQLException: " + ex.getMessage());
        Logger.log("SQLState: " + ex.getSQLState());
        Logger.log("VendorError: " + ex.getErrorCode());
        return failedFindingDB();
    }

    /**
     * True only when cn exists, is open, and a statement against the users table can be prepared.
     * The statement is never executed; it is closed at once.
     */
    public static boolean isConnected() {
        boolean isConnected = false;
        try {
            if (cn != null) {
                if (!cn.isClosed()) {
                    try (PreparedStatement pr = cn.prepareStatement("select 1 from users;")) {
                        isConnected = true;
                    }

                }
            }
        } catch (SQLException e) {
            Logger.log(e);
        }

        return isConnected;
    }

    /**
     * Returns the shared connection as is, which may be null or closed; closing it affects every
     * method here until the next connect.
     */
    public static Connection getConnection() {
        return cn;
    }

}
