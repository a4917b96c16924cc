/*
 * Static MySQL access layer shared by a channel server and a configurator. connectMySqlDb must run
 * before anything else. It opens a connection with no default schema, runs src/DB/mydb.sql one
 * line at a time, then reconnects to the irzserver3 schema and prepares the statements held in
 * static fields. The other methods read and write the devices, commands, deviceHistory, sessions
 * and users tables, and keep DispatcherCache in step when devices change. Most of them make two
 * attempts: on SQLNonTransientConnectionException they call reconnect with the saved conParams and
 * run the body again. The exception is rethrown on the second failure or when reconnecting fails.
 * Almost every method is static synchronized on the class, so the shared prepared statements are
 * never bound by two threads at once.
 */
package channelserver;

import com.mysql.cj.jdbc.exceptions.PacketTooBigException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import gui.ConfigurationFrame;
import gui.ErrorDialog;
import gui.RememberMessageDialog;
import service.RemoteDevCommand;

import utils.Com0Com;
import utils.ComPair;
import utils.HexConverter;
import utils.Logger;
import utils.Pair;
import utils.parser.ParseFiles;

public class DBHelper {

    /**
     * Shared connection, replaced by every connect and reconnect. The statement fields below
     * belong to whichever connection prepared them last.
     */
    static Connection cn;
    /**
     * Password written for a new device whose own password is empty; it is used only on insert,
     * never on update.
     */
    final static String DEFAULT_PASSWORD = "5492";
    static final boolean DEBUG_DB = true;
    /**
     * Text lines of the selected language file, filled by loadLanguage. Index 36 is the message
     * logged when no free address can be allocated.
     */
    public static String[] language;
    /**
     * Highest commands.id already handed out by getNewCommands. Later polls ask only for rows
     * above it, so within one process run an unanswered command is returned once. After a restart
     * it is 0 again, and pending rows are read anew subject to the attempts limit.
     */
    private static long lastSelectedCommandId = 0;
    /**
     * authPrep is prepared in connectMySqlDb, but doAuthentication replaces it with a shorter
     * UPDATE on every call.
     */
    private static PreparedStatement authPrep;
    private static PreparedStatement isAuthPrep;
    /**
     * Prepared again inside addDevice on each call; the static field only holds the latest one.
     */
    private static PreparedStatement addDevice;
    private static PreparedStatement getDevices;
    private static PreparedStatement getPortAndIp;
    private static PreparedStatement updCommandAns;
    private static PreparedStatement updCommandAns2;
    private static PreparedStatement insDeviceAns;
    private static PreparedStatement insCommandSms;
    private static PreparedStatement updCommandSent;
    /**
     * The SQL of this statement embeds NIOServer.maxRemAttempts at prepare time. A changed limit
     * takes effect only after the next connect or reconnect.
     */
    private static PreparedStatement getNewCommands;
    private static PreparedStatement checkUser;
    private static PreparedStatement getUserAccess;
    private static PreparedStatement addGprsConnectEntry;
    private static PreparedStatement addGprsDisconnectEntry;
    private static PreparedStatement editDevAddress;
    private static PreparedStatement getPortList;
    private static PreparedStatement firstIpPortExist;
    private static final DateFormat dt = DateFormat.getDateTimeInstance();
    /**
     * Host, port, user and password from the last connect; reconnect needs at least four entries
     * and reuses them.
     */
    private static String[] conParams;
    /**
     * Number of leading columns read from each devices row in getDevices. It is the first block of
     * the per-device string list.
     */
    private static final int devicesCountColumn = 14;

    /**
     * Maps an imei to the generated sessions.id of its latest connect row. The disconnect update
     * then closes exactly that row. It is a plain HashMap and is touched only from synchronized
     * methods.
     */
    private static final Map<String, Integer> lastSession = new HashMap<>();

    static {
        // The language file must supply at least 93 lines, one per slot.
        language = new String[93];
    }

    /**
     * Reads the chosen language name from lang/selected.ini under the server app directory,
     * creating an empty file there if it is missing. It then loads lang/<name>.ini from the
     * working directory. When selected.ini is empty, readLine returns null and the built-in
     * default name is used. Each line is trimmed and split at its first space, and only the text
     * after the space is kept. For example, "36 Some text" becomes "Some text".
     */
    static synchronized void loadLanguage() {
        String fileName = NIOServer.getServerAppDir() + "lang" + File.separatorChar + "selected.ini";
        File langFile = new File(fileName);
        if (!langFile.exists()) {
            try {
                langFile.createNewFile();
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
        String selectedLang = null;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            selectedLang = br.readLine();
        } catch (IOException ex) {
            Logger.log(ex);
        }
        try (BufferedReader br2 = new BufferedReader(new InputStreamReader(new FileInputStream("lang" + File.separatorChar + (selectedLang == null ? "русский" : selectedLang) + ".ini"), StandardCharsets.UTF_8))) {
            for (int i = 0; i < language.length; i++) {
                // A line without a space makes index 1 out of bounds. A file shorter than the
                // array makes readLine return null. Neither is an IOException, so neither is
                // caught here.
                language[i] = br2.readLine().trim().split(" ", 2)[1];
            }
        } catch (IOException ex) {
            Logger.log(ex);
        }
    }

    /**
     * Asks for one address and allows the fallback to cache-blocked ports (true). Returns null
     * when the port range is exhausted.
     */
    synchronized public static Device.Address getFreeIpAndPort() throws SQLException {
        LinkedList<Device.Address> l = getFreeIpAndPorts(1, true);
        if (l.isEmpty()) {
            return null;
        } else {
            return l.getFirst();
        }
    }

    /**
     * Collects every port number stored in the devices table, whatever its IP, and hands out up to
     * count ports of rulesIp in the range rulesPort1..rulesPort2. A port is handed out only if it
     * is not stored and, unless the fallback is allowed, not blocked in DispatcherCache. The
     * returned list is never null but may hold fewer than count addresses. The whole scan restarts
     * after a successful reconnect. Example: range 5000..5003 with stored ports {5000, 5002} and
     * count 2 yields 5001, then 5003.
     */
    synchronized static LinkedList<Device.Address> getFreeIpAndPorts(int count, boolean withoutBlockedNewPorts) throws SQLException {
        Logger.logd("DB: Get free ip & port", true);
        int port = -1;
        LinkedList<Device.Address> result = new LinkedList<>();
        for (int i = 0; i < 2; i++) {
            try {
                HashSet<Integer> portSet = new HashSet<>();
                try (ResultSet rs = getPortList.executeQuery()) {
                    while (rs.next()) {
                        if (rs.getString(2) == null) {
                            continue;
                        }
                        // The ports column can hold several port numbers separated by newlines or
                        // carriage returns. Each piece must parse as an integer, or a
                        // NumberFormatException leaves the method.
                        String[] s = rs.getString(2).split("\n|\r");
                        Integer[] p = Arrays.stream(s).map(Integer::parseInt).toArray(Integer[]::new);
                        portSet.addAll(Arrays.asList(p));
                    }
                }
                int minPort = WorkerThread.rulesPort1;
                int minBlockedPort = WorkerThread.rulesPort1;
                // The set of ports blocked in the cache for rulesIp. getMinPortWithBlocking merges
                // stored ports into it, and each chosen port is added as well, so one call never
                // hands out the same free port twice.
                Set<Integer> blockedNewPorts = DispatcherCache.getBlockedNewPorts(WorkerThread.rulesIp, "");
                for (int j = 0; j < count; j++) {
                    // The normal search runs only while the fallback search has not advanced
                    // minBlockedPort away from the range start.
                    if (minBlockedPort == WorkerThread.rulesPort1) {
                        port = getMinPortWithBlocking(portSet, blockedNewPorts, minPort, withoutBlockedNewPorts);
                    }
                    if (port != -1) {
                        minPort = port + 1;
                    } else if (withoutBlockedNewPorts) {
                        port = getMinPortWithBlocking(portSet, blockedNewPorts, minBlockedPort, true);
                        minBlockedPort = port + 1;
                    }
                    if (port == -1) {
                        break;
                    }
                    // Stops with a partial list when a port falls outside rulesPort1..rulesPort2.
                    if ((port < WorkerThread.rulesPort1) || (port > WorkerThread.rulesPort2)) {
                        Logger.log("BAD PORT: " + port);
                        Logger.logd("DB: Get free ip & port finished (null)", true);
                        break;
                    }
                    blockedNewPorts.add(port);
                    result.add(new Device.Address(WorkerThread.rulesIp, port));
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }

        Logger.logd("DB: Get free ip & port finished", true);
        return result;
    }

    /**
     * First looks for the lowest port from minPort upward that is neither stored nor blocked; this
     * adds every stored port into blockedNewPorts, which mutates the caller's set. If none is left
     * and the fallback is allowed, it takes the lowest port that is merely not stored. It then
     * tells DispatcherCache to disable that port for rulesIp.
     */
    synchronized private static int getMinPortWithBlocking(Set<Integer> portSet, Set<Integer> blockedNewPorts,
                                                           int minPort, boolean withoutBlockedNewPorts) {
        blockedNewPorts.addAll(portSet);
        int port = getMinPort(blockedNewPorts, minPort);
        if (port == -1 && withoutBlockedNewPorts) {
            port = getMinPort(portSet, minPort);
            if (port != -1) {
                DispatcherCache.disablePort(WorkerThread.rulesIp, port);
            }
        }
        return port;
    }

    /**
     * Walks the set in ascending order and bumps minPort each time it meets an equal value,
     * stopping at the first larger one. The result is the lowest gap at or above the start.
     * Example: set {5000, 5001, 5003} from 5000 gives 5002. Returns -1 when the gap lies beyond
     * rulesPort2.
     */
    synchronized private static int getMinPort(Set<Integer> portSet, int minPort) {
        for (int blockedPort : portSet.stream().sorted().collect(Collectors.toList())) {
            if (blockedPort > minPort) {
                break;
            }
            if (blockedPort == minPort) {
                minPort++;
            }
        }
        return minPort > WorkerThread.rulesPort2 ? -1 : minPort;
    }

    synchronized private static int getMinPort(Set<Integer> portSet) {
        return getMinPort(portSet, WorkerThread.rulesPort1);
    }

    /**
     * Like getFreeIpAndPort but without the fallback, so only ports free both in the table and in
     * the cache are returned. Returns null when there is none.
     */
    synchronized public static Device.Address getNewFreeIpAndPort() throws SQLException, IOException {
        LinkedList<Device.Address> addresses = getNewFreeIpAndPorts(1);
        if (addresses == null || addresses.isEmpty()) {
            return null;
        } else {
            return addresses.getFirst();
        }
    }

    /**
     * Passes false, so cache-blocked ports are never reused here. The returned list may be shorter
     * than count.
     */
    synchronized static LinkedList<Device.Address> getNewFreeIpAndPorts(int count) throws SQLException, IOException {
        Logger.logd("DB: Get new free ip & port", true);
        LinkedList<Device.Address> address = getFreeIpAndPorts(count, false);
        if (address == null) {
            throw new IOException("Diaposon of availible ports too short!");
        } else {
            Logger.logd("DB: Get new free ip & port finished", true);
            return address;
        }
    }

    /**
     * Given the address each imei should get, returns the imeis whose address can be set. The
     * caller's map is not changed, because a copy is edited. Stored rows of devices absent from
     * the request, or already at their requested address, mark that address as used. A device
     * requesting a new address vacates its current one. The remaining requests succeed only if
     * their address is not yet in usedAddress and isGoodAddress accepts it. When two remaining
     * requests want the same address, HashMap iteration order decides which wins.
     */
    synchronized public static Set<String> isPossibleSetAddress(Map<String, Device.Address> imeiAddress) throws SQLException {
        Set<Device.Address> usedAddress = new HashSet<>();
        Set<String> possible = new HashSet<>();
        imeiAddress = new HashMap<>(imeiAddress);
        for (int i = 0; i < 2; i++) {
            try {
                try (ResultSet rs = getPortList.executeQuery()) {
                    while (rs.next()) {
                        String ip = rs.getString(1);
                        // getInt reads the ports text as a number; this comparison therefore
                        // expects a single port in the column.
                        int port = rs.getInt(2);
                        String imei = rs.getString(3);
                        Device.Address address = imeiAddress.get(imei);
                        // A row is taken as occupying its address when its device is not in the
                        // request. It is also taken so when its stored IP text contains the
                        // requested IP and the port matches, meaning the device already sits
                        // there.
                        if (address == null || !(ip == null || !ip.contains(address.ip) || port != address.port)) {
                            usedAddress.add(new Device.Address(ip, port));
                            if (isGoodAddress(address) && imeiAddress.containsKey(imei)) {
                                possible.add(imei);
                            }
                            imeiAddress.remove(imei);
                        }
                    }
                }
                imeiAddress.forEach((imei, address) -> {
                    // HashSet.add is false when an equal address is already used, so the first
                    // claimant of an address wins and later ones are left out.
                    if (usedAddress.add(address) && isGoodAddress(address)) {
                        possible.add(imei);
                    }
                });
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        return possible;
    }

    /**
     * Accepts a null address, a null or empty IP, and any address for which isIp() is false. An IP
     * address passes only if it equals rulesIp and its port lies in rulesPort1..rulesPort2. For
     * example, rulesIp with port rulesPort2 + 1 is rejected.
     */
    private static boolean isGoodAddress(Device.Address address) {
        return address == null || address.ip == null || address.ip.isEmpty() || !address.isIp() ||
                ((address.ip.equals(WorkerThread.rulesIp) && (WorkerThread.rulesPort1 <= address.port) &&
                        (address.port <= WorkerThread.rulesPort2)));
    }

    /**
     * Requires at least four parameters. It stores them, closes the current connection and reruns
     * the full connectMySqlDb, including the schema script and every statement preparation. On
     * failure it logs and returns false, and the old connection stays closed.
     */
    synchronized private static boolean reconnect(String[] db) {
        if (!(db == null || db.length < 4)) {
            conParams = db;
            close();
            try {
                Logger.logd("DB: Reconnect", true);
                connectMySqlDb(db[0], db[1], db[2], db[3]);
                Logger.logd("DB: Reconnect finished", true);
                return true;
            } catch (SQLException | IOException ex) {
                Logger.log(ex);
            }
        }
        return false;
    }

    /**
     * Sequence: load the Connector/J driver, remember the parameters, connect without a default
     * schema and run the schema script. Then reopen the connection on irzserver3 and prepare the
     * shared statements. Reconnect repeats every step of this sequence.
     */
    static void connectMySqlDb(String host, String port, String user, String password) throws SQLException,
            IOException {
        Logger.logd("DB: connectMySqlDb", true);
        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException ex) {
            Logger.log(ex);
        }
        conParams = new String[]{host, port, user, password};
        // allowMultiQueries lets one statement string carry several SQL statements separated by
        // semicolons. The batch path of executeQuery relies on this.
        String conn = "jdbc:mysql://" + host + ":" + port + "/?" +
                "user=" + user + "&password=" + password +
                "&allowMultiQueries=true&serverTimezone=UTC&useSSL=false&verifyServerCertificate=false";
        cn = DriverManager.getConnection(conn);
        // The script is read relative to the working directory. Each line runs as its own
        // statement, so every SQL statement in it must fit on one line. A failing line is logged
        // and the remaining lines still run.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File("src" + File.separatorChar + "DB" + File.separatorChar + "mydb.sql")), StandardCharsets.UTF_8))) {
            String line = br.readLine();
            while (line != null) {
                try (Statement stat = cn.createStatement()) {
                    stat.execute(line.trim());
                } catch (Exception ex) {
                    Logger.log(ex);
                }
                line = br.readLine();
            }

        }
        // The schema-less connection is closed, and the working connection is opened with
        // irzserver3 as its default schema.
        cn.close();
        cn = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/irzserver3?user=" + user
                + "&password=" + password + "&allowMultiQueries=true&serverTimezone=UTC&useSSL=false&verifyServerCertificate=false");
        authPrep = cn.prepareStatement("update devices set state=?, delivery=?, description=?," +
                "isServer=?, serveraddress=?, revision=?, interfaces=?, hardware=?," +
                " encapsulation=?, devtype=?, devGroup=?, callback=? " +
                "where (imei=? AND password=?);");
        isAuthPrep = cn.prepareStatement("SELECT IPs, ports FROM devices WHERE imei=? AND password=?;");
        getDevices = cn.prepareStatement("SELECT * FROM devices;");
        getPortAndIp = cn.prepareStatement("select ips, ports from devices where imei=?;");
        updCommandSent = cn.prepareStatement("UPDATE commands SET com_date=?, attempts = attempts+1 WHERE id=?");
        getNewCommands = cn.prepareStatement("SELECT * FROM commands WHERE id > ? AND NOT command is NULL AND answer is NULL AND attempts < " + NIOServer.maxRemAttempts + ";");
        updCommandAns = cn.prepareStatement("UPDATE commands SET answer=?, error=?, ans_date=? WHERE id=?;");
        // Updates only the newest row, by id, whose command text ends with the given text. A % or
        // _ in that text acts as a LIKE wildcard.
        updCommandAns2 = cn.prepareStatement("UPDATE commands SET answer=?, error=?, ans_date=? WHERE imei=? and command_id=? and command LIKE CONCAT('%', ?) ORDER BY id DESC LIMIT 1;");
        // INSERT ... SELECT copies encapsulation from the devices row, so no command row is
        // written for an imei that is not in devices.
        insDeviceAns = cn.prepareStatement("INSERT INTO commands (imei, command_id, answer, com_date, ans_date, error, encapsulation) SELECT ?, ?, ?, ?, ?, ?, encapsulation FROM devices WHERE devices.imei=?;");
        insCommandSms = cn.prepareStatement("insert into commands (imei, command_id, answer, ans_date, queued, com_date, error, command) values (?, ?, ?, ?, ?, ?, ?, ?);");
        checkUser = cn.prepareStatement("select * from users where name=? AND password=? LIMIT 1;");
        getUserAccess = cn.prepareStatement("select access from users where name=?;");
        // Generated keys are requested so addGPRSConnectionEntry can remember the new session id.
        addGprsConnectEntry = cn.prepareStatement("insert into sessions (conndate, imei, `csq`, sim, balance) values (?, ?, ?, ?, ?);", Statement.RETURN_GENERATED_KEYS);
        // The disdate-is-null guard means a session already closed is never overwritten by a later
        // disconnect.
        addGprsDisconnectEntry = cn.prepareStatement("UPDATE sessions SET sessions.traffic=?, sessions.disdate=? WHERE sessions.id=? and sessions.disdate is null");
        editDevAddress = cn.prepareStatement("UPDATE devices SET IPs=?, ports=?, interfaces=?, password=? WHERE imei=?;");
        getPortList = cn.prepareStatement("select IPs, ports, imei from irzserver3.devices order by ports asc;");
        firstIpPortExist = cn.prepareStatement("SELECT count(*) FROM irzserver3.devices where ips=? AND ports=?;");
        Logger.logd("DB: connectMySqlDb finished", true);
    }

    /**
     * The cache is updated before the database, so it already shows the new "ip:port" even if the
     * UPDATE then fails. The port is stored as text because the ports column holds text lines.
     */
    static void updateDeviceAddress(String imei, Device.Address address) throws SQLException {
        Logger.logd("DB: Update device address", true);
        DispatcherCache.updateDevice(imei, new Pair<>("address", address.ip + ":" + address.port));
        for (int i = 0; i < 2; i++) {
            try (PreparedStatement prep = cn.prepareStatement("UPDATE devices set IPs=?, ports=? WHERE imei=?;")) {
                prep.setString(1, address.ip);
                prep.setString(2, String.valueOf(address.port));
                prep.setString(3, imei);
                prep.executeUpdate();
                Logger.logd("DB: Update device address finished: " + imei, true);
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: Update device address finished", true);
    }

    /**
     * Returns the imeis of all devices whose callback flag is 1, in result-set order.
     */
    static List<String> getCallbackOn() throws SQLException {
        Logger.logd("DB: getCallbackOn", true);
        List<String> callbackOn = new LinkedList<>();
        for (int i = 0; i < 2; i++) {
            try (PreparedStatement prep = cn.prepareStatement("SELECT imei FROM devices WHERE callback = 1;"); ResultSet rs = prep.executeQuery()) {
                while (rs.next()) {
                    callbackOn.add(rs.getString("imei"));
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: getCallbackOn finished", true);
        return callbackOn;
    }

    /**
     * Writes one deviceHistory row with the device's current address, phones, timetable, OTAP,
     * firmware and revision. In the shown code action 0 is used when a device is inserted and
     * action 2 when it is edited. The device is put into the cache first, even if the insert then
     * fails. A null device is ignored.
     */
    public static void addDeviceReportEntry(int action, Device device) throws SQLException {
        if (device == null) {
            return;
        }
        Logger.logd("DB: addDeviceReportEntry", true);
        DispatcherCache.putDevice(device);
        for (int i = 0; i < 2; i++) {
            try (PreparedStatement prep = cn.prepareStatement("insert into deviceHistory (date, action, imei, address, phone1, phone2, timetable, otap, firmware, revision) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
                prep.setLong(1, NIOServer.currentTimeMillis());
                prep.setInt(2, action);
                prep.setString(3, device.getImei());
                prep.setString(4, device.getIP() + ":" + device.getPort());
                prep.setString(5, device.getPhone1());
                prep.setString(6, device.getPhone2());
                prep.setString(7, device.getTimetable());
                prep.setString(8, device.getOTAP());
                prep.setInt(9, device.getFirmware());
                prep.setInt(10, device.getRevision());
                prep.executeUpdate();
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: addDeviceReportEntry finished", true);
    }

    /**
     * Builds the UPDATE text step by step. Text values are bound as parameters in the order they
     * join the params list, while port, state, delivery and callback are written into the SQL
     * directly. An empty IP or a port of 0 falls back to oldDev's value only when oldDev exists
     * and has the same isIp() kind. Otherwise it throws IOException, which always happens when
     * oldDev is null. After the update a history row with action 2 is added. This method has no
     * reconnect retry, so an SQLException propagates.
     */
    synchronized static public void editDeviceReportEntry(Device newDev, Device oldDev) throws SQLException, IOException {
        Logger.logd("DB: editDeviceReportEntry", true);
        String query = "update devices set ";
        // text values are bound as parameters in this order
        List<String> params = new ArrayList<>();
        if ((newDev.getIP() == null) || (newDev.getIP().isEmpty())) {
            if ((oldDev != null) && (newDev.isIp() == oldDev.isIp())) {
                query += "ips=?";
                params.add(String.valueOf(oldDev.getIP()));
            } else {
                throw new IOException("Empty IP address");
            }
        } else {
            query += "ips=?";
            params.add(newDev.getIP());
        }
        query += ",";
        query += "description=?,";
        params.add(String.valueOf(newDev.getDescription()));
        if (newDev.getPort() != 0) {
            query += "ports=" + newDev.getPort();
        } else {
            if ((oldDev != null) && (newDev.isIp() == oldDev.isIp())) {
                query += "ports=" + oldDev.getPort();
            } else {
                throw new IOException("Empty IP port");
            }
        }
        // Negative statuses such as -2 are stored as 0.
        query += ",state=" + Math.max(newDev.getStatus(), 0) + ",";
        query += "delivery=" + newDev.getDelivery() + ",";
        query += "devtype=?,";
        params.add(newDev.getDevType() == null ? "" : newDev.getDevType());
        // The callback flag is written as the quoted text '1' or '0'.
        query += "callback='" + (newDev.getCallback() ? 1 : 0) + "'";

        query += ",password=?";
        params.add(String.valueOf(newDev.getPassword()));

        query += " where imei=? LIMIT 1;";
        params.add(String.valueOf(newDev.getImei()));
        PreparedStatement prep = cn.prepareStatement(query);
        for (int p = 0; p < params.size(); p++) {
            prep.setString(p + 1, params.get(p));
        }
        prep.executeUpdate();
        DBHelper.addDeviceReportEntry(2, newDev);
        Logger.logd("DB: editDeviceReportEntry finished", true);
    }

    /**
     * Groups new unanswered commands by imei into one queue per device. Only rows with a command,
     * no answer and fewer than maxRemAttempts attempts are returned.
     */
    synchronized static public HashMap<String, ConcurrentLinkedQueue<RemoteDevCommand>> getNewCommands() throws SQLException {
        HashMap<String, ConcurrentLinkedQueue<RemoteDevCommand>> res = new HashMap<>();
        Logger.logd("DB: getNewCommands", true);
        for (int i = 0; i < 2; i++) {
            try {
                getNewCommands.setLong(1, lastSelectedCommandId);
                ResultSet rs = getNewCommands.executeQuery();
                while (rs.next()) {
                    res.computeIfAbsent(rs.getString("imei"), k -> new ConcurrentLinkedQueue<>()).add(new RemoteDevCommand(rs.getInt("command_id"), rs.getBytes("command"), rs.getInt("attempts"), rs.getBoolean("interrupt"), rs.getLong("queued"), rs.getLong("id"), rs.getString("encapsulation")));
                    // Moves the lower bound to the id of every row read, so the id of the last row
                    // read becomes the bound for the next call.
                    lastSelectedCommandId = rs.getLong("id");
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: getNewCommands finished", true);
        return res;
    }

    /**
     * Stamps com_date with the current time and increments attempts. This attempts count is what
     * getNewCommands compares with maxRemAttempts. On success the method returns straight away,
     * without the finished log line.
     */
    synchronized static void updCommandSent(long id) throws SQLException {
        Logger.logd("DB: updCommandSent", true);
        for (int i = 0; i < 2; i++) {
            try {
                updCommandSent.setLong(1, NIOServer.currentTimeMillis());
                updCommandSent.setLong(2, id);
                updCommandSent.executeUpdate();
                return;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: updCommandSent finished", true);
    }

    /**
     * Stores the answer at parameter 1 through rsSaveHexAnswer and sets the error flag and answer
     * time. It updates the command row with the given id.
     */
    synchronized static void updCommandAns(int commandId, long id, byte[] answer, boolean error, long ans_date) throws SQLException {
        Logger.logd("DB: updCommandAns", true);
        for (int i = 0; i < 2; i++) {
            try {
                Logger.log("Encapsulation command answer: " + HexConverter.bytesToHex(answer));
                rsSaveHexAnswer(commandId, answer, updCommandAns, 1);
                updCommandAns.setBoolean(2, error);
                updCommandAns.setLong(3, ans_date);
                updCommandAns.setLong(4, id);
                updCommandAns.executeUpdate();
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: updCommandAns finished", true);
    }

    /**
     * For command ids 16, 6 and 7 the answer is bound as the hex text produced by
     * HexConverter.bytesToHex. Every other id binds the raw bytes. The log line decodes the bytes
     * with the platform default charset, and that decoding is used for logging only.
     */
    synchronized private static void rsSaveHexAnswer(
            int commandId, byte[] answer,
            PreparedStatement rs, int index
    ) throws SQLException {
        if ((commandId != 16) && (commandId != 6) && (commandId != 7)) {
            rs.setBytes(index, answer);
            Logger.log("updCommandAnswer: " + new String(answer));
        } else {
            rs.setString(index, HexConverter.bytesToHex(answer));
            Logger.log("updCommandAnswer: " + HexConverter.bytesToHex(answer));
        }
    }

    /**
     * Matches the newest row for this imei and command id whose command text ends with the command
     * bytes. Those bytes are decoded with the platform default charset. The answer text is
     * converted by HexConverter.convertCP1251 before it is stored.
     */
    synchronized static void updCommandAns2(String imei, String answer, int commandId, byte[] command, boolean error, long ans_date) throws SQLException {
        Logger.logd("DB: updCommandAns2", true);
        for (int i = 0; i < 2; i++) {
            try {
                updCommandAns2.setBytes(1, HexConverter.convertCP1251(answer));
                Logger.log("updCommandAnswer: " + answer);
                updCommandAns2.setBoolean(2, error);
                updCommandAns2.setLong(3, ans_date);
                updCommandAns2.setString(4, imei);
                updCommandAns2.setInt(5, commandId);
                updCommandAns2.setString(6, new String(command));
                updCommandAns2.executeUpdate();
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: updCommandAns2 finished", true);
    }

    /**
     * Before inserting, it reads the newest command_id 21 row of this imei and copies that row's
     * queued and com_date values into the new row. When there is no such row, or the lookup fails,
     * which is only logged, both values take ans_date instead.
     */
    synchronized static void insCommandSms(String imei, String answer, int command_id, String command, boolean error, long ans_date) throws SQLException {
        Logger.logd("DB: insCommandSms", true);
        for (int i = 0; i < 2; i++) {
            ResultSet rs = null;
            try {
                PreparedStatement lastSms = cn.prepareStatement("SELECT * FROM commands WHERE command_id=21 AND imei=? ORDER BY id DESC LIMIT 1;");
                lastSms.setString(1, imei);
                rs = lastSms.executeQuery();
            } catch (SQLException ex) {
                Logger.log(ex);
            }
            try {
                insCommandSms.setString(1, imei);
                insCommandSms.setInt(2, command_id);
                insCommandSms.setBytes(3, HexConverter.convertCP1251(answer));
                insCommandSms.setLong(4, ans_date);
                if ((rs != null) && (rs.next())) {
                    insCommandSms.setLong(5, rs.getLong("queued"));
                    insCommandSms.setLong(6, rs.getLong("com_date"));
                } else {
                    insCommandSms.setLong(5, ans_date);
                    insCommandSms.setLong(6, ans_date);
                }
                insCommandSms.setBoolean(7, error);
                insCommandSms.setString(8, command);
                insCommandSms.executeUpdate();
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: insCommandSms finished", true);
    }

    /**
     * Inserts an answer that has no matching command row. Parameter 4 fills com_date with the
     * given ans_date, and parameter 5 fills ans_date with the current time. The answer is encoded
     * by rsSaveHexAnswer just as in updCommandAns.
     */
    synchronized static void insDeviceAns(String imei, int commandId, byte[] answer, long ans_date, boolean error) throws SQLException {
        Logger.logd("DB: insDeviceAns", true);
        for (int i = 0; i < 2; i++) {
            try {
                insDeviceAns.setString(1, imei);
                insDeviceAns.setInt(2, commandId);
                rsSaveHexAnswer(commandId, answer, insDeviceAns, 3);
                insDeviceAns.setLong(4, ans_date);
                insDeviceAns.setLong(5, NIOServer.currentTimeMillis());
                insDeviceAns.setBoolean(6, error);
                insDeviceAns.setString(7, imei);
                insDeviceAns.executeUpdate();
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: insDeviceAns finished", true);
    }

    /**
     * Queues the same insert as insDeviceAns on the shared statement but binds the raw bytes with
     * no hex conversion. Nothing reaches the table until insDeviceAnsBatchCommit runs.
     */
    synchronized static void insDeviceAnsBatch(String imei, int id, byte[] answer, long ans_date, boolean error) throws SQLException {
        Logger.logd("DB: insDeviceAnsBatch", true);
        for (int i = 0; i < 2; i++) {
            try {
                insDeviceAns.setString(1, imei);
                insDeviceAns.setInt(2, id);
                insDeviceAns.setBytes(3, answer);
                insDeviceAns.setLong(4, ans_date);
                insDeviceAns.setLong(5, NIOServer.currentTimeMillis());
                insDeviceAns.setBoolean(6, error);
                insDeviceAns.setString(7, imei);
                insDeviceAns.addBatch();
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: insDeviceAnsBatch finished", true);
    }

    /**
     * Sends whatever has been queued on insCommandSms with addBatch.
     */
    synchronized static void insCommandSmsBatchCommit() throws SQLException {
        Logger.logd("DB: insCommandSmsBatchCommit", true);
        for (int i = 0; i < 2; i++) {
            try {
                insCommandSms.executeBatch();
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: insCommandSmsBatchCommit finished", true);
    }

    /**
     * Sends the rows queued by insDeviceAnsBatch.
     */
    synchronized static void insDeviceAnsBatchCommit() throws SQLException {
        Logger.logd("DB: insDeviceAnsBatchCommit", true);
        for (int i = 0; i < 2; i++) {
            try {
                insDeviceAns.executeBatch();
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: insDeviceAnsBatchCommit finished", true);
    }

    /**
     * Returns the stored address of the imei, taking the port from the ports column as a number.
     * Returns null when the imei is unknown. When imei and password do not match, the device gets
     * status -2, but the address is still returned.
     */
    synchronized static Device.Address isAuthenticated(Device device, String imei, String pass) throws SQLException {
        Logger.logd("DB: isAuthenticated", true);
        String ip = null;
        int port = 0;
        PreparedStatement addressPrep = cn.prepareStatement("SELECT IPs, ports FROM devices WHERE imei=?;");
        addressPrep.setString(1, imei);
        try (ResultSet rs = addressPrep.executeQuery()) {
            if (!rs.next()) {
                Logger.logd("DB: isAuthenticated finished", true);
                return null;
            } else {
                ip = rs.getString(1);
                port = rs.getInt(2);
            }
        }
        for (int i = 0; i < 2; i++) {
            isAuthPrep.setString(1, imei);
            isAuthPrep.setString(2, pass);
            try (ResultSet rs = isAuthPrep.executeQuery()) {
                if (!rs.next()) {
                    device.setStatus(-2);
                }
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: isAuthenticated finished", true);
        return new Device.Address(ip, port);
    }

    /**
     * The UPDATE matches only when both imei and password agree. Zero changed rows means an
     * unknown device or a wrong password, and the method returns null. On a match it returns the
     * stored address and fills in the description if none is stored. It then compares firmware and
     * revision with the newest deviceHistory row. The inner synchronized block holds the monitor
     * of the statement just created.
     */
    synchronized static public Device.Address doAuthentication(Device device) throws SQLException, IOException {
        Logger.logd("DB: doAuthentication", true);
        authPrep = cn.prepareStatement("update devices set state=?, isServer=?, serveraddress=?, interfaces=?, hardware=?, encapsulation=?, devtype=? where (imei=? AND password=?);");
        PreparedStatement firm = cn.prepareStatement("select firmware, revision from deviceHistory where imei=? order by id desc limit 1");
        firm.setString(1, device.getImei());
        for (int i = 0; i < 2; i++) {
            try {
                synchronized (authPrep) {
                    authPrep.setInt(1, Math.max(device.getStatus(), 0));
                    authPrep.setBoolean(2, device.isServer());
                    authPrep.setString(3, device.getServerAddress());
                    authPrep.setString(4, device.get_interface());
                    authPrep.setString(5, device.getHardware());
                    authPrep.setString(6, device.getEncapsulation());
                    authPrep.setString(7, device.getDevType());
                    authPrep.setString(8, device.getImei());
                    authPrep.setString(9, device.getPassword());
                    int q = authPrep.executeUpdate();
                    if (q <= 0) break;
                    Device.Address result = DBHelper.getPortAndIP(device.getImei());
                    DBHelper.updateDeviceDescriptionIfNotExist(device.getImei(), device.getDescription());
                    ResultSet rs = firm.executeQuery();
                    if (rs.next()) {
                        // A change of firmware or revision rewrites the devices row through
                        // editDeviceReportEntry with no old device, which also adds a history row
                        // with action 2. If the device has no IP or a port of 0, that call throws
                        // IOException. No history row at all means no rewrite.
                        if ((rs.getInt("firmware") != device.getFirmware()) || (rs.getInt("revision") != device.getRevision())) {
                            DBHelper.editDeviceReportEntry(device, null);
                        }
                    }
                    Logger.logd("DB: doAuthentication finished", true);
                    return result;
                }

            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i == 1) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: doAuthentication finished", true);
        return null;
    }

    /**
     * Writes the description when the stored one is empty or no row was found; in the latter case
     * the UPDATE matches nothing. Every exception is logged and not passed on.
     */
    private static synchronized void updateDeviceDescriptionIfNotExist(String imei, String desc) {
        Logger.logd("DB: updateDeviceDescriptionIfNotExist", true);
        try (PreparedStatement st = cn.prepareStatement("SELECT description FROM devices WHERE `imei`=?;")) {
            st.setString(1, imei);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    String result = rs.getString(1);
                    if (result.isEmpty()) {
                        DBHelper.updateDeviceDescription(imei, desc);
                    }
                } else {
                    DBHelper.updateDeviceDescription(imei, desc);
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        Logger.logd("DB: updateDeviceDescriptionIfNotExist finished", true);
    }

    /**
     * String.valueOf turns a null description or imei into the text "null".
     */
    private static synchronized void updateDeviceDescription(String imei, String desc) throws SQLException {
        Logger.logd("DB: updateDeviceDescription", true);
        try (PreparedStatement st1 = cn.prepareStatement("UPDATE `devices` SET `description`=? WHERE `imei`=?;")) {
            st1.setString(1, String.valueOf(desc));
            st1.setString(2, String.valueOf(imei));
            st1.executeUpdate();
        }
        Logger.logd("DB: updateDeviceDescription finished", true);
    }

    /**
     * Only devices present in the cache with a cached status other than -1 are changed. The cache
     * is updated first and the database after, with no reconnect retry.
     */
    synchronized static void setState(String imei, int state) throws SQLException {
        Logger.logd("DB: setState - IMEI: " + imei, true);
        Device dev;
        if ((imei != null) && (null != (dev = DispatcherCache.getDevice(imei))) && (dev.getStatus() != -1)) {
            DispatcherCache.updateDevice(imei, new Pair<>("status", Integer.toString(state)));
            try (PreparedStatement st = cn.prepareStatement("UPDATE devices SET state=? WHERE imei=?;")) {
                st.setInt(1, state);
                st.setString(2, imei);
                st.executeUpdate();
            }
            Logger.logd("DB: setState finished - IMEI: " + imei, true);
        } else {
            Logger.logd("DB: setState finished - IMEI: null", true);
        }
    }

    /**
     * True only when the stored delivery value is 1; an unknown imei gives false.
     */
    public synchronized static boolean isDevDeliver(String imei) throws SQLException {
        boolean deliver = false;
        Logger.logd("DB: isDevDeliver", true);
        for (int i = 0; i < 2; i++) {
            try (PreparedStatement stat = cn.prepareStatement("select delivery from devices where imei=?;")) {
                stat.setString(1, imei);
                try (ResultSet rs = stat.executeQuery()) {
                    if ((rs != null) && (rs.next())) {
                        deliver = (rs.getInt("delivery") == 1);
                    }
                    Logger.logd("DB: isDevDeliver finished", true);
                    return deliver;
                }
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: isDevDeliver finished", true);
        return deliver;
    }

    /**
     * The subquery restricts the search to each imei's newest deviceHistory row. Among those rows
     * it keeps the ones whose phone1 or phone2 matches and whose action is not 1, and picks the
     * one with the highest id. The Device comes from the cache, so the result is null when the
     * imei is not cached. A null phone is searched as the text "null".
     */
    public synchronized static Device getDeviceByPhone(String phone) throws SQLException {
        Device device = null;
        Logger.logd("DB: getDeviceByPhone", true);
        for (int i = 0; i < 2; i++) {
            try (PreparedStatement stat = cn.prepareStatement(
                    "select imei from deviceHistory where (phone1=? OR phone2=?" +
                    ") AND id IN (SELECT max(id) FROM deviceHistory GROUP BY imei) AND NOT action=1 " +
                    "ORDER BY id DESC LIMIT 1;")) {
                stat.setString(1, String.valueOf(phone));
                stat.setString(2, String.valueOf(phone));
                try (ResultSet rs = stat.executeQuery()) {
                    if (rs.next()) {
                        device = DispatcherCache.getDevice(rs.getString("imei"));
                        Logger.logd("DB: getDeviceByPhone finished", true);
                        return device;
                    } else {
                        break;
                    }
                }
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: getDeviceByPhone finished", true);
        return device;
    }

    /**
     * Returns every device's IP and imei with only the first line of its ports column as the port.
     * An empty or non-numeric first line throws NumberFormatException.
     */
    synchronized static Device.AddressImei[] getPortsAndIPs() throws SQLException {
        ArrayList<Device.AddressImei> addressImeiList = new ArrayList<>();
        Logger.logd("DB: getPortsAndIPs", true);
        for (int i = 0; i < 2; i++) {
            try (Statement stat = cn.createStatement(); ResultSet rs = stat.executeQuery("select IPs, ports, imei from devices;")) {
                while (rs.next()) {
                    addressImeiList.add(new Device.AddressImei(
                            new Device.Address(rs.getString(1), Integer.parseInt(rs.getString(2).split("\n")[0])),
                            rs.getString(3)));
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Device.AddressImei[] res = new Device.AddressImei[addressImeiList.size()];
        addressImeiList.toArray(res);
        Logger.logd("DB: getPortsAndIPs finished", true);
        return res;
    }

    /**
     * For each row whose IP starts with COM, adds the number after the three-letter prefix of
     * every IPs line, then every number in the ports lines, all into one list. Example: IPs "COM5"
     * with ports "6" adds 5 and 6. The finally block logs the finish on both success and failure.
     */
    public synchronized static List<Integer> getBusyComPorts() throws SQLException {
        ArrayList<Integer> ports = new ArrayList<>();
        Logger.logd("DB: getBusyComPorts", true);
        for (int i = 0; i < 2; i++) {
            try (Statement stat = cn.createStatement();
                 ResultSet rs = stat.executeQuery("select IPs, ports from devices where IPs LIKE 'COM%';")) {
                while (rs.next()) {
                    String s = rs.getString(1);
                    ports.addAll(Arrays.asList(Arrays.stream(
                            s.split("\n|\r")).map(s2 -> Integer.parseInt(s2.substring(3))).toArray(Integer[]::new)));
                    s = rs.getString(2);
                    ports.addAll(Arrays.asList(Arrays.stream(s.split("\n|\r")).map(Integer::parseInt).toArray(Integer[]::new)));
                }
                return ports;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            } finally {
                Logger.logd("DB: getBusyComPorts finished", true);
            }
        }
        return null;
    }

    /**
     * Returns the IP and the first port line of the imei, or null when there is no such row.
     */
    synchronized static private Device.Address getPortAndIP(String imei) throws SQLException {
        Device.Address address = null;
        Logger.logd("DB: getPortAndIP", true);
        for (int i = 0; i < 2; i++) {
            synchronized (getPortAndIp) {
                getPortAndIp.setString(1, imei);
                try (ResultSet rs = getPortAndIp.executeQuery()) {
                    if (rs.next()) {
                        address = new Device.Address(rs.getString(1), Integer.parseInt(rs.getString(2).split("\n")[0]));
                    }
                    break;
                } catch (SQLNonTransientConnectionException ex) {
                    Logger.log(ex);
                    if ((i != 0) || !reconnect(conParams)) {
                        throw ex;
                    }
                }
            }
        }
        Logger.logd("DB: getPortAndIP finished", true);
        return address;
    }

    /**
     * A device whose IP is null, empty or "0" first gets a free address, but only if rulesIp is
     * set. When none is available, the message at language[36] is logged and nothing is stored.
     * With openServerSocketsOnStart, a COM thread or a listening socket is started for the
     * address. The device is then inserted, or its stored address, interfaces and password are
     * updated, and the matching history row is added.
     */
    synchronized static void addDevice(Device newDevice) throws SQLException {
        Logger.logd("DB: addDevice", true);
        if (newDevice.getIP() == null || newDevice.getIP().isEmpty() || newDevice.getIP().equals("0")) {
            Device.Address deviceAddress = null;
            if (WorkerThread.rulesIp != null) {
                deviceAddress = getFreeIpAndPort();
            }
            if (deviceAddress == null) {
                NIOServer.startLogLine(36, language[36]);
                return;
            }
            newDevice.setIP(deviceAddress.ip);
            newDevice.setPort(deviceAddress.port);
        }
        if (WorkerThread.openServerSocketsOnStart) {
            if (!newDevice.isIp()) {
                WorkerThread.startAppCOMThread(newDevice, null);
            } else {
                try {
                    NIOAppServer.addServerSocket(new Device.Address(newDevice.getIP(), newDevice.getPort()));
                } catch (IOException ex) {
                    Logger.log(ex);
                }
            }
        }
        Logger.logd("DB: addDevice", true);
        addDevice = cn.prepareStatement("insert into devices (imei, description, IPs, ports, state, password, delivery, devtype, interfaces, isServer, serveraddress, encapsulation, hardware, callback) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        // The cached device is read before putDevice replaces it, so the insert/update choice
        // reflects the state before this call. A cached status of -1 is handled like a missing
        // device.
        Device oldDev = DispatcherCache.getDevice(newDevice.getImei());
        DispatcherCache.putDevice(newDevice);
        for (int i = 0; i < 2; i++) {
            try {
                if ((oldDev == null) || (oldDev.getStatus() == -1)) {
                    addDevice.setString(1, newDevice.getImei());
                    addDevice.setString(2, newDevice.getDescription());
                    addDevice.setString(3, newDevice.getIP());
                    addDevice.setString(4, String.valueOf(newDevice.getPort()));
                    addDevice.setInt(5, Math.max(newDevice.getStatus(), 0));
                    // Only here is an empty password replaced by DEFAULT_PASSWORD; the update
                    // branch stores the password as given.
                    addDevice.setString(6, newDevice.getPassword().isEmpty() ? DEFAULT_PASSWORD : newDevice.getPassword());
                    addDevice.setBoolean(7, newDevice.getDelivery());
                    addDevice.setString(8, newDevice.getDevType());
                    addDevice.setString(9, newDevice.get_interface());
                    addDevice.setBoolean(10, newDevice.isServer());
                    addDevice.setString(11, newDevice.getServerAddress());
                    addDevice.setString(12, newDevice.getEncapsulation());
                    addDevice.setString(13, newDevice.getHardware());
                    addDevice.setBoolean(14, newDevice.getCallback());
                    addDevice.executeUpdate();
                    DBHelper.addDeviceReportEntry(0, newDevice);
                } else {
                    editDevAddress.setString(1, newDevice.getIP());
                    editDevAddress.setString(2, String.valueOf(newDevice.getPort()));
                    editDevAddress.setString(3, newDevice.get_interface());
                    editDevAddress.setString(4, newDevice.getPassword());
                    editDevAddress.setString(5, newDevice.getImei());
                    editDevAddress.executeUpdate();
                    DBHelper.addDeviceReportEntry(2, newDevice);
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: addDevice finished", true);
    }

    /**
     * Adds a sessions row for a new connection, storing connect time, imei, csq, sim and balance.
     * The new row's id is remembered in lastSession for the matching disconnect.
     */
    synchronized static void addGPRSConnectionEntry(String imei, int csq, int sim, String balance, long connTime) throws SQLException {
        Logger.logd("DB: addGPRSConnectionEntry1. Time - " + connTime, true);
        // -1 marks a missing or unparsable balance, which is then stored as NULL. A real balance
        // of exactly -1 is stored as NULL too.
        float b = -1F;
        if (!balance.isEmpty()) {
            try {
                b = Float.parseFloat(balance);
            } catch (NumberFormatException ex) {
                Logger.log(ex);
            }
        }

        // Boolean.parseBoolean is true only for the text "true", ignoring case. Any other value,
        // including a missing setting, deletes every earlier session of the imei, so only the
        // newest row remains.
        boolean storeGprsData = Boolean.parseBoolean(ParseFiles.getStatisticDataSettings("ENABLE_GPRS_DATA_STORE"));
        if (!storeGprsData) {
            try (PreparedStatement deleteOldRow = cn.prepareStatement("delete from sessions where imei=?;")) {
                deleteOldRow.setString(1, imei);
                deleteOldRow.execute();
            } catch (SQLException ex) {
                Logger.log(ex);
            }
        }

        for (int i = 0; i < 2; i++) {
            try {
                addGprsConnectEntry.setLong(1, connTime);
                addGprsConnectEntry.setString(2, imei);
                addGprsConnectEntry.setInt(3, csq);
                addGprsConnectEntry.setInt(4, sim);
                if (b == -1F) {
                    addGprsConnectEntry.setNull(5, Types.FLOAT);
                } else {
                    addGprsConnectEntry.setFloat(5, b);
                }
                addGprsConnectEntry.executeUpdate();
                try (ResultSet rs = addGprsConnectEntry.getGeneratedKeys()) {
                    if (rs.next()) {
                        lastSession.put(imei, rs.getInt(1));
                    }
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: addGPRSConnectionEntry1 finished", true);
    }

    /**
     * Closes the session remembered for the imei with its traffic and end time. Nothing happens
     * without traffic or without a remembered session. With batch true the update is only queued,
     * and executeBatchDisconnect sends it.
     */
    synchronized static void addGPRSDisconnectionEntry(String imei, Integer traffic, long disconnectionDate, boolean batch) throws SQLException {
        if (traffic == null || lastSession.get(imei) == null) {
            return;
        }
        Logger.logd("DB: addGPRSConnectionEntry2 - IMEI: " + imei, true);
        for (int i = 0; i < 2; i++) {
            try {
                addGprsDisconnectEntry.setInt(1, traffic);
                addGprsDisconnectEntry.setLong(2, disconnectionDate);
                addGprsDisconnectEntry.setInt(3, lastSession.get(imei));
                if (!batch) {
                    addGprsDisconnectEntry.executeUpdate();
                } else {
                    addGprsDisconnectEntry.addBatch();
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: addGPRSConnectionEntry2 finished - IMEI: " + imei, true);
    }

    /**
     * Sends the queued disconnect updates. An ArrayIndexOutOfBoundsException from executeBatch is
     * logged and not passed on.
     */
    synchronized static void executeBatchDisconnect() throws SQLException {
        Logger.logd("DB: executeBatchDisconnect", true);
        try {
            addGprsDisconnectEntry.executeBatch();
        } catch (ArrayIndexOutOfBoundsException ex) {
            Logger.log(ex);
        }
        Logger.logd("DB: executeBatchDisconnect finished", true);
    }

    /**
     * For every online channel, queues a disconnect with the channel's current traffic and the
     * current time, then sends the batch. Channels with no traffic entry are skipped. Because the
     * update only touches sessions whose disdate is null, each session is closed at most once.
     */
    synchronized static void flushGPRSStats() throws SQLException {
        Logger.logd("DB: flushGPRSStats", true);
        if ((NIOServer.imeiOnline != null) && (NIOServer.traffic != null)) {
            String imei;
            for (int i = 0; i < 2; i++) {
                try {
                    for (Map.Entry<SocketChannel, String> entry : NIOServer.imeiOnline.entrySet()) {
                        imei = entry.getValue();
                        addGPRSDisconnectionEntry(imei, NIOServer.traffic.get(entry.getKey()), NIOServer.currentTimeMillis(), true);
                    }
                    executeBatchDisconnect();
                    break;
                } catch (SQLNonTransientConnectionException ex) {
                    Logger.log(ex);
                    if ((i != 0) || !reconnect(conParams)) {
                        throw ex;
                    }
                }
            }
        }
        Logger.logd("DB: flushGPRSStats finished", true);
    }

    /**
     * Logs a settings event as a commands row with command_id 25. The answer holds the description
     * and result text, encoded by HexConverter.convertCP1251. com_date and ans_date come from two
     * separate clock reads. A null imei is ignored.
     */
    public static synchronized void addSettingsEntry(String imei, String description, int result) throws SQLException {
        if (imei == null) {
            return;
        }
        Logger.logd("DB: addSettingsEntry", true);
        for (int i = 0; i < 2; i++) {
            try (PreparedStatement prep = cn.prepareStatement("insert into commands (com_date, imei, answer, ans_date, command_id) values (?, ?, ?, ?, ?);")) {
                prep.setLong(1, NIOServer.currentTimeMillis());
                prep.setLong(4, NIOServer.currentTimeMillis());
                prep.setString(2, imei);
                prep.setBytes(3, HexConverter.convertCP1251(List.of("description:", description, "result:" + result)));
                prep.setInt(5, 25);
                prep.execute();
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: addSettingsEntry finished", true);
    }

    /**
     * Same pattern as addSettingsEntry with command_id 23, keyed by the device's imei; a null
     * device is ignored.
     */
    public static synchronized void addSMSEntry(Device dev, String descr, int result) throws SQLException {
        if (dev == null) {
            return;
        }
        Logger.logd("DB: addSMSEntry", true);
        for (int i = 0; i < 2; i++) {
            try (PreparedStatement prep = cn.prepareStatement("insert into commands (com_date, imei, answer, ans_date, command_id) values (?, ?, ?, ?, ?);")) {
                prep.setLong(1, NIOServer.currentTimeMillis());
                prep.setLong(4, NIOServer.currentTimeMillis());
                prep.setString(2, dev.getImei());
                prep.setBytes(3, HexConverter.convertCP1251(List.of("description:", descr, "result:" + result)));
                prep.setInt(5, 23);
                prep.execute();
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: addSMSEntry finished", true);
    }

    /**
     * Same pattern with command_id 24. The row is inserted while the ans_date query's result set
     * is still open.
     */
    public static synchronized void addUpdateFirmwareEntry(String imei, String descr, int result) throws SQLException {
        Logger.logd("DB: addUpdateFirmwareEntry: " + descr, true);
        for (int i = 0; i < 2; i++) {
            try (PreparedStatement stat = cn.prepareStatement(
                    "SELECT ans_date FROM commands WHERE imei=? ORDER BY ans_date DESC LIMIT 1")) {
                stat.setString(1, imei);
                try (ResultSet rs = stat.executeQuery()) {
                    long last = 0;
                    try (PreparedStatement prep = cn.prepareStatement("insert into commands (com_date, imei, answer, ans_date, command_id) values (?, ?, ?, ?, ?);")) {
                        prep.setLong(1, NIOServer.currentTimeMillis());
                        prep.setLong(4, NIOServer.currentTimeMillis());
                        prep.setString(2, imei);
                        prep.setBytes(3, HexConverter.convertCP1251(List.of("description:", descr, "result:" + result)));
                        prep.setInt(5, 24);
                        prep.execute();
                    }
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: addUpdateFirmwareEntry finished", true);
    }

    /**
     * Same pattern with command_id 22 for a device; a null device is ignored.
     */
    public static synchronized void addCallEntry(Device dev, String descr, int result) throws SQLException {
        if (dev == null) {
            return;
        }
        Logger.logd("DB: addCallEntry", true);
        for (int i = 0; i < 2; i++) {
            try (PreparedStatement prep = cn.prepareStatement("insert into commands (com_date, imei, answer, ans_date, command_id) values (?, ?, ?, ?, ?);")) {
                prep.setLong(1, NIOServer.currentTimeMillis());
                prep.setLong(4, NIOServer.currentTimeMillis());
                prep.setString(2, dev.getImei());
                prep.setBytes(3, HexConverter.convertCP1251(List.of("description:", descr, "result:" + result)));
                prep.setInt(5, 22);
                prep.execute();
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: addCallEntry finished", true);
    }

    /**
     * Maps each imei to the balance of its session with the latest conndate. When two sessions
     * share that conndate, the one read last overwrites the other. A NULL balance maps to null.
     */
    public synchronized static HashMap<String, String> getAllBalance() throws SQLException {
        HashMap<String, String> res = new HashMap<>();
        Logger.logd("DB: getAllBalance", true);
        for (int i = 0; i < 2; i++) {
            try (Statement stat = cn.createStatement(); ResultSet rs = stat.executeQuery("SELECT imei, balance, conndate FROM sessions s WHERE conndate = (SELECT max(conndate) FROM sessions WHERE imei = s.imei)")) {
                if ((rs != null) && (rs.next())) {
                    do {
                        res.put(rs.getString("imei"), rs.getString("balance"));
                    } while (rs.next());
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: getAllBalance finished", true);
        return res;
    }

    /**
     * Returns the balance text of the imei's newest session by id, or null when there is no
     * session or the value is NULL.
     */
    public synchronized static String getBalance(String imei) throws SQLException {
        Logger.logd("DB: getBalance", true);
        for (int i = 0; i < 2; i++) {
            try (PreparedStatement stat = cn.prepareStatement("SELECT balance FROM sessions WHERE imei=? ORDER BY id DESC LIMIT 1")) {
                stat.setString(1, imei);
                try (ResultSet rs = stat.executeQuery()) {
                    if ((rs != null) && (rs.next())) {
                        Logger.logd("DB: getBalance finished", true);
                        return rs.getString("balance");
                    } else {
                        break;
                    }
                }
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: getBalance finished", true);
        return null;
    }

    /**
     * Returns csq of the newest session by id. Returns 99 when the imei has no session, and 0 when
     * the value is NULL.
     */
    public synchronized static int getSignalLevel(String imei) throws SQLException {
        Logger.logd("DB: getSignalLevel", true);
        for (int i = 0; i < 2; i++) {
            try (PreparedStatement stat = cn.prepareStatement("SELECT `csq` FROM sessions WHERE imei=? ORDER BY id DESC LIMIT 1")) {
                stat.setString(1, imei);
                try (ResultSet rs = stat.executeQuery()) {
                    if ((rs != null) && (rs.next())) {
                        Logger.logd("DB: getSignalLevel finished", true);
                        return rs.getInt("csq");
                    } else {
                        break;
                    }
                }
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: getSignalLevel finished", true);
        return 99;
    }

    /**
     * Same latest-conndate rule as getAllBalance, but collecting csq as text.
     */
    public synchronized static HashMap<String, String> getAllSignals() throws SQLException {
        HashMap<String, String> res = new HashMap<>();
        Logger.logd("DB: getAllSignals", true);
        for (int i = 0; i < 2; i++) {
            try (Statement stat = cn.createStatement(); ResultSet rs = stat.executeQuery("SELECT imei, `csq`, conndate FROM sessions s WHERE conndate = (SELECT max(conndate) FROM sessions WHERE imei = s.imei)")) {
                if ((rs != null) && (rs.next())) {
                    do {
                        res.put(rs.getString("imei"), rs.getString("csq"));
                    } while (rs.next());
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: getAllSignals finished", true);
        return res;
    }

    /**
     * Reads each row into a list of size strings, with NULL stored as "". In put mode the list is
     * stored under the imei at imeiIndex. Otherwise the list is appended to an existing device's
     * list, but only for the first row seen per imei. The updated set records which imeis already
     * got one. Rows arrive newest first, so the newest row per device is kept. Returns the
     * smallest id, from column 0, among rows merged here, or Long.MAX_VALUE if none.
     */
    synchronized private static long putComputeCortege(Map<String, List<String>> devicesMap, ResultSet rs,
                                                       Set<String> updated, int imeiIndex, int size, boolean put) throws SQLException {
        String value, removingDeviceQuery;
        List<String> list = new ArrayList<String>();
        long minId = Long.MAX_VALUE;
        while (rs.next()) {
            List<String> cortege = new ArrayList<>();
            for (int j = 1; j <= size; j++) {
                value = rs.getString(j);
                cortege.add(value == null ? "" : value);
            }
            if (put) {
                devicesMap.put(cortege.get(imeiIndex), cortege);
            } else {
                try {
                    // imeiIndex 3 is used only for deviceHistory. When a device's newest history
                    // row has action 1, the device is dropped from the map and queued for deletion
                    // from all tables. Rows with a bad number or a missing value are skipped.
                    if ((imeiIndex == 3) && !updated.contains(cortege.get(imeiIndex)) &&
                            (Integer.parseInt(cortege.get(2)) == 1)) {
                        list.add(cortege.get(imeiIndex));
                        devicesMap.remove(cortege.get(imeiIndex));
                    } else if (updated.add(cortege.get(imeiIndex))) {
                        minId = Math.min(minId, Long.parseLong(cortege.get(0)));
                        devicesMap.computeIfPresent(cortege.get(imeiIndex), (s, existing) -> {
                            existing.addAll(cortege);
                            return existing;
                        });
                    }
                } catch (NullPointerException | NumberFormatException ex) {
                    continue;
                }
            }
        }
        // Imeis are deleted in chunks of at most 500, so 1200 imeis become chunks of 500, 500 and
        // 200. Each imei is single-quoted, with backslashes doubled and quotes doubled, to form
        // the IN list that removeDevices expects.
        for (int beginIndex = 0; beginIndex < list.size(); beginIndex += 500) {
            List<String> imeisSubList = list.subList(beginIndex, beginIndex + Math.min(list.size() - beginIndex, 500));
            removingDeviceQuery = imeisSubList.stream()
                    .map(s -> "'" + s.replace("\\", "\\\\").replace("'", "''") + "'")
                    .collect(Collectors.joining(","));
            removeDevices(removingDeviceQuery);
        }
        return minId;
    }

    /**
     * Builds one string list per device from the devices table: 14 columns, extended by 11 from
     * its newest deviceHistory row and 8 from its newest sessions row, for 33 in all. Devices
     * without any history row stay at 14 entries and are left out of the result. Every resulting
     * Device gets an empty GPIO list, and the list then passes through markErrorDevicesAddresses.
     */
    synchronized public static List<Device> getDevices() throws SQLException {
        Map<String, List<String>> devicesMap = new HashMap<>();
        Logger.logd("DB: getDevices", true);
        for (int i = 0; i < 2; i++) {
            try {
                Logger.log("D");
                try (ResultSet rs = getDevices.executeQuery()) {
                    putComputeCortege(devicesMap, rs, new HashSet<>(), 0, devicesCountColumn, true);
                }
                Logger.log("DH");
                getDevicesDataFromTable(devicesMap, "deviceHistory", 3, 11, false);
                Logger.log("S");
                getDevicesDataFromTable(devicesMap, "sessions", 7, 8, false);
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: getDevices finished", true);
        // A device with history but no session has 25 entries. It is padded to 33 with fixed
        // values, taking entries 15 and 0 of its own list at the positions shown.
        List<List<String>> list = devicesMap.values().stream().filter(strings -> strings.size() == 25)
                .map(strings -> Stream.concat(strings.stream(), Arrays.stream(new String[]{"0", strings.get(15), "0", "", "1",
                        strings.get(15), "0", strings.get(0)})).collect(Collectors.toList())).collect(Collectors.toList());
        // The raw map values of size 25 fail the size-33 filter, so each padded device appears
        // exactly once.
        List<Device> devices = Stream.concat(list.stream(), devicesMap.values().stream())
                .filter(e -> e.size() == 33).map(Device::deviceFromCortege).peek(d -> d.setGPIO(new ArrayList<>())).collect(Collectors.toList());
        return markErrorDevicesAddresses(devices);
    }

    /**
     * Reads a table newest first in pages of NIOServer.maxRow rows with ids below index, merging
     * rows into devicesMap through putComputeCortege. It stops at the first empty page.
     */
    synchronized private static void getDevicesDataFromTable(Map<String, List<String>> devicesMap,
            String table, int imeiIndex, int size, boolean put) throws SQLException {
        ResultSet rsHistory;
        long index = Long.MAX_VALUE;
        Set<String> upd = new HashSet<>();
        for (int k = NIOServer.maxRow; ; ) {
            try (PreparedStatement prepH = cn.prepareStatement("SELECT * FROM " + table
                    + " WHERE id < " + index + " ORDER BY id DESC LIMIT " + k + ";")) {
                rsHistory = prepH.executeQuery();
                if (!rsHistory.next()) {
                    return;
                }
                // Steps back after the emptiness check so that putComputeCortege's loop starts at
                // the first row.
                rsHistory.previous();
                // The next bound is the lower of index minus the page size and the smallest id
                // merged from this page. A page that merges nothing lowers the bound by the page
                // size only.
                index = Math.min(index - k, putComputeCortege(devicesMap, rsHistory, upd, imeiIndex, size, put));
            }
        }
    }

    /**
     * Single-device form of markErrorDevicesAddresses.
     */
    synchronized private static Device markErrorDeviceAddress(Device device) {
        return markErrorDevicesAddresses(Collections.singletonList(device)).get(0);
    }

    /**
     * Marks devices whose stored address is unusable with status -2, then tries to give them a
     * free address and save them. It changes and returns the same Device objects it was given.
     */
    synchronized private static List<Device> markErrorDevicesAddresses(List<Device> devices) {
        List<Pair<Integer, Integer>> coms = new ArrayList<>();

        try {
            // Pairs of COM numbers reported by Com0Com, kept only when both ends are at least
            // rulesCom. A COM device is valid only if its two numbers form one of these pairs.
            coms = Com0Com.getComs().stream().map(x -> new Pair<>(x[0], x[1]))
                    .filter(p -> p.getKey() >= WorkerThread.rulesCom)
                    .filter(p -> p.getValue() >= WorkerThread.rulesCom).collect(Collectors.toList());
        } catch (IOException ex) {
            Logger.log(ex);
        }
        Set<String> addressInUse = new HashSet<>();
        Set<Pair<String, Integer>> addressPairs = new HashSet<>();
        List<Device> errorDevices = new ArrayList<>();
        // Sorting by descending status means that when two devices share an address, the one with
        // the higher status keeps it and the later one is marked.
        for (Device device : devices.stream().sorted(Comparator.comparingInt(Device::getStatus).reversed()).collect(Collectors.toList())) {
            // An address is wrong when the IP is null, the status is -11, or an earlier device
            // already holds the same address text.
            boolean isAddressError = (device.getIP() == null) || (device.getStatus() == -11) ||
                    !addressInUse.add(device.getAddress().toString());
            if (!isAddressError) {
                if (device.isIp()) {
                    isAddressError = !device.getIP().equals(WorkerThread.rulesIp);
                    isAddressError |= (device.getPort() < WorkerThread.rulesPort1) || (WorkerThread.rulesPort2 < device.getPort());
                } else {
                    // The COM number follows the three-letter prefix of the IP text; both numbers
                    // must lie between rulesCom and 255.
                    int port1 = Integer.parseInt(device.getIP().substring(3));
                    isAddressError = (port1 < WorkerThread.rulesCom) || (255 < port1);
                    isAddressError |= (device.getPort() < WorkerThread.rulesCom) || (255 < device.getPort());
                    isAddressError |= !coms.contains(new Pair<>(port1, device.getPort()));
                }
            }
            // Marked devices move to rulesIp, and COM devices also get port -1, so each is then
            // handled as an IP address in the repair loop below.
            if (isAddressError) {
                device.setStatus(-2);
                if (!device.isIp()) {
                    device.setPort(-1);
                }
                device.setIP(WorkerThread.rulesIp);
                errorDevices.add(device);
            }
        }
        Logger.log("Devices marked/all: " + errorDevices.size() + "/" + devices.size());
        try {
            // Requests as many free addresses as there are marked devices, without falling back to
            // cache-blocked ports. Fewer may come back.
            LinkedList<Device.Address> addresses = getNewFreeIpAndPorts(errorDevices.size());
            boolean firstLog = true;
            Iterator<Device> it = errorDevices.listIterator();
            while (it.hasNext()) {
                Device device = it.next();
                boolean deviceWithoutPort = device.getPort() == 0;
                // A marked device keeps its port when the port is in range and the rulesIp:port
                // text is not yet taken. Example: a device at another IP with port 5001, where
                // 5001 is not used elsewhere, becomes rulesIp:5001 and is saved with status 0.
                boolean goodPort = ((WorkerThread.rulesPort1 <= device.getPort()) &&
                        (device.getPort() <= WorkerThread.rulesPort2) && addressInUse.add(device.getAddress().toString()));

                if (deviceWithoutPort || !goodPort) {
                    Device.Address address = addresses.poll();
                    // When free addresses run out, the message is logged once, and the device
                    // keeps port 0 and status -2.
                    if (address == null) {
                        if (firstLog) {
                            NIOServer.startLogLine(36, language[36]);
                            firstLog = false;
                        }
                        device.setPort(0);
                        continue;
                    }
                    device.setIP(address.ip);
                    device.setPort(address.port);
                }
                // Only devices that had port 0, or kept a good port, are saved. A device whose old
                // port was out of range receives the new address only in memory and stays at -2.
                if (!deviceWithoutPort && !goodPort) continue;
                device.setStatus(0);
                try {
                    // A successful save removes the device from the error list. A failure, for
                    // example an IOException for an empty IP, puts status -2 back.
                    DBHelper.editDeviceReportEntry(device, null);
                    it.remove();
                } catch (Exception ex) {
                    Logger.logd(ex.getMessage(), true);
                    device.setStatus(-2);
                }

            }
        } catch (IOException | SQLException ex) {
            Logger.log("Updating error address catch exception with DB: " + ex.getMessage());
        }
        Logger.log("Devices error/all: " + errorDevices.size() + "/" + devices.size());
        return devices;
    }

    /**
     * ims must be a ready-quoted, comma-separated imei list, as built by putComputeCortege; an
     * empty string does nothing. The device's rows are deleted from devices, commands,
     * deviceHistory and sessions in that order. executeQuery reports errors as return text, so a
     * failed delete is only logged.
     */
    synchronized static public void removeDevices(String ims) throws SQLException {
        Logger.logd("DB: removeDevices", true);
        if (ims.isEmpty()) {
            return;
        }
        executeQuery("DELETE FROM devices WHERE imei in (" + ims + ");");
        executeQuery("DELETE FROM commands WHERE imei IN (" + ims + ");");
        executeQuery("DELETE FROM deviceHistory WHERE imei IN (" + ims + ");");
        executeQuery("DELETE FROM sessions WHERE imei IN (" + ims + ");");
        Logger.logd("DB: removeDevices finished", true);
    }

    /**
     * Sets every device with a positive state to 0 and closes every open session with disdate
     * equal to conndate and zero traffic. With b true, the cache is reloaded afterwards.
     */
    synchronized static void setAllOffline(boolean b) throws SQLException {
        Logger.logd("DB: setAllOffline", true);
        for (int i = 0; i < 2; i++) {
            try (
                    PreparedStatement prep = cn.prepareStatement("update devices set state=0 where state>0;");
                    PreparedStatement ps = cn.prepareStatement("update sessions set disdate=conndate, traffic=0 where disdate is NULL;")
            ) {
                prep.execute();
                ps.execute();
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if ((i != 0) || !reconnect(conParams)) {
                    throw ex;
                }
            }
        }
        if (b) {
            DispatcherCache.updateDevices();
        }
        Logger.logd("DB: setAllOffline finished", true);
    }

    /**
     * oldmode returns the raw digest bytes decoded as UTF-8 text. Byte sequences that are not
     * valid UTF-8 become replacement characters, so this form only matches text produced the same
     * way. Returns null only when MD5 is unavailable.
     */
    public synchronized static String md5(String st, boolean oldmode) {
        try {
            // instance of the MessageDigest object
            // called with MD5 algorithm object
            MessageDigest md = MessageDigest.getInstance("MD5");
            if (oldmode) {
                //create digest with the MessageDigest
                byte[] messageDigest = md.digest(st.getBytes(StandardCharsets.UTF_8));
                // string creation from digest
                return new String(messageDigest, StandardCharsets.UTF_8);
            } else {
                md.update(st.getBytes(StandardCharsets.UTF_8));
                // digest as a 32-digit hex number
                return String.format("%032x", new BigInteger(1, md.digest()));
            }
        } // for specifying wrong message digest algorithms
        catch (NoSuchAlgorithmException ex) {
            Logger.log(ex);
        }
        return null;
    }

    /**
     * Stores the new-style MD5 hex of the password. Each permission flag is true when its argument
     * starts with 'Y', and an empty argument throws StringIndexOutOfBoundsException. Access is
     * bound as text.
     */
    synchronized static void addUser(String name, String password, int access, String encCom, String modModemSet, String updateSet, String addDeleteModem, String modModemDes, String firmUpgrade) throws SQLException {
        Logger.logd("DB: addUser", true);
        password = md5(password, false);
        for (int i = 0; i < 2; i++) {
            try (PreparedStatement prep = cn.prepareStatement("insert into users (name, password, access, enc_com, mod_modem_set, update_set, add_delete_modem, mod_modem_des, firm_upgrade) values (?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
                prep.setString(1, name);
                prep.setString(2, password);
                prep.setString(3, access + "");
                prep.setBoolean(4, encCom.charAt(0) == 'Y');
                prep.setBoolean(5, modModemSet.charAt(0) == 'Y');
                prep.setBoolean(6, updateSet.charAt(0) == 'Y');
                prep.setBoolean(7, addDeleteModem.charAt(0) == 'Y');
                prep.setBoolean(8, modModemDes.charAt(0) == 'Y');
                prep.setBoolean(9, firmUpgrade.charAt(0) == 'Y');
                prep.executeUpdate();
                Logger.logd("DB: addUser finished", true);
                return;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if (!((i == 0) && reconnect(conParams))) {
                    throw ex;
                }
            }
        }
        Logger.logd("DB: addUser finished", true);
    }

    /**
     * Returns true if the stored hash matches either the hex MD5 or, on the second pass, the
     * old-mode MD5. After a failed first pass, hexPass switches to the old form. After a match,
     * the second pass repeats the same query and the answer stays true. A connection loss in the
     * first pass leaves answer false, so the second pass then tries only the old form. Any
     * SQLException gives false.
     */
    synchronized public static boolean checkUser(String name, String password) {
        Logger.logd("DB: checkUser", true);
        String hexPass = md5(password, false);
        try {
            boolean answer = false;
            for (int i = 0; i < 2; i++) {
                // Locks the statement object current at the start of each pass; reconnect may
                // replace checkUser between passes.
                synchronized (checkUser) {
                    checkUser.setString(1, name);
                    checkUser.setString(2, hexPass);
                    try (ResultSet rs = checkUser.executeQuery()) {
                        answer = ((rs != null) && (rs.next()));
                    } catch (SQLNonTransientConnectionException ex) {
                        Logger.log(ex);
                        if ((i != 0) || !reconnect(conParams)) {
                            throw ex;
                        }
                    }
                    if (!answer) {
                        hexPass = md5(password, true);
                    }
                }
            }
            Logger.logd("DB: checkUser finished", true);
            return answer;
        } catch (SQLException ex) {
            Logger.log(ex);
        }
        Logger.logd("DB: checkUser finished", true);
        return false;
    }

    /**
     * Names of users currently online, guarded by its own monitor in getOfflineUserName.
     */
    static public final Set<String> names = new HashSet<>();

    /**
     * With setOnline, the user is registered and the name returned, or null if the user was
     * already online. Without it, the name is returned only when the user is not online, and
     * nothing is changed.
     */
    synchronized public static String getOfflineUserName(String user, boolean setOnline) {
        synchronized (names) {
            if (setOnline) {
                return names.add(user) ? user : null;
            } else {
                return names.contains(user) ? null : user;
            }
        }
    }

    /**
     * Compares each name's int hashCode, widened to long, with hash. A name with hashCode -5
     * matches only -5L, never 4294967291L. With colliding hashes, the first name in HashSet
     * iteration order is returned.
     */
    synchronized public static String getUserByHash(long hash) {
        for (String entry : names) {
            if (entry.hashCode() == hash) return entry;
        }
        return null;
    }

    synchronized public static void unregister(String name) {
        if (name != null) names.remove(name);
    }

    /**
     * True when the users table has no rows. On an SQL error it returns false, so a failed check
     * never leads to creating the default user.
     */
    synchronized static boolean isUsersEmpty() {
        Logger.logd("DB: isUsersEmpty", true);
        try {
            for (int i = 0; i < 2; i++) {
                try (Statement stat = cn.createStatement(); ResultSet rs = stat.executeQuery("select * from users;")) {
                    Logger.logd("DB: isUsersEmpty finished", true);
                    return (rs == null) || (!rs.next());
                } catch (SQLNonTransientConnectionException ex) {
                    Logger.log(ex);
                    if ((i != 0) || !reconnect(conParams)) {
                        throw ex;
                    }
                }
            }
        } catch (SQLException ex) {
            Logger.log(ex);
        }
        Logger.logd("DB: isUsersEmpty finished", true);
        return false;
    }

    /**
     * Returns the access value of the named user, or -1 when the user is unknown or the query
     * fails.
     */
    synchronized public static int getUserAccess(String name) {
        Logger.logd("DB: getUserAccess", true);
        try {
            for (int i = 0; i < 2; i++) {
                synchronized (getUserAccess) {
                    getUserAccess.setString(1, name);
                    try (ResultSet rs = getUserAccess.executeQuery()) {
                        Logger.logd("DB: getUserAccess finished", true);
                        return ((rs != null) && (rs.next())) ? rs.getInt(1) : -1;
                    } catch (SQLNonTransientConnectionException ex) {
                        Logger.log(ex);
                        if ((i != 0) || !reconnect(conParams)) {
                            throw ex;
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            Logger.log(ex);
        }
        Logger.logd("DB: getUserAccess finished", true);
        return -1;
    }

    /**
     * Runs raw SQL text and encodes the outcome as a string instead of throwing. The text must end
     * with ";" or "ERROR" is returned. The first word, up to the first space, chooses between the
     * SELECT path and the update path. "###" is a marker that is removed before execution.
     */
    synchronized public static String executeQuery(String query) {
        if (!query.endsWith(";")) return "ERROR";
        String typeQuery = query.substring(0, query.indexOf(' '));
        // "###;" hides a terminator from the count. "A###;" counts as one statement, while
        // "A;B###;" counts two and goes to the batch path, which returns "OK".
        boolean isBatch = (query.replaceAll("###;", "").split(";").length > 1);
        query = query.replaceAll("###", "");
        StringBuilder answer = new StringBuilder();
        try {
            if (isBatch) {
                try (PreparedStatement prep = cn.prepareStatement(query)) {
                    prep.executeUpdate();
                    answer = new StringBuilder("OK");
                }
            } else if (typeQuery.equalsIgnoreCase("SELECT")) {
                try (PreparedStatement prep = cn.prepareStatement(query); ResultSet rs = prep.executeQuery()) {
                    ResultSetMetaData rsmd = rs.getMetaData();
                    int columnCount = rsmd.getColumnCount();
                    // The cursor jumps to the last row only to count rows. Zero rows give "NONE",
                    // and more than NIOServer.maxRow give "PACKETTOOBIG~~" before any data is
                    // read.
                    rs.last();
                    int rowCount = rs.getRow();
                    if (rowCount == 0) return "NONE";
                    if (rowCount > NIOServer.maxRow) return "PACKETTOOBIG~~";
                    boolean hasNext = rs.first();
                    while (hasNext) {
                        for (int index = 1; index <= columnCount; index++) {
                            String value = rs.getString(index);
                            try {
                                // Columns whose label contains "answer" are decoded from their
                                // bytes as Cp1251. For a NULL answer the NullPointerException is
                                // ignored, and the plain getString value, null, is appended as
                                // "null".
                                if (rsmd.getColumnLabel(index).contains("answer")) {
                                    value = new String(rs.getBytes(index), Charset.forName("Cp1251"));
                                    Logger.log("ISO: " + value + " " + HexConverter.bytesToHex(rs.getBytes(index)));
                                }
                            } catch (NullPointerException nullPointerException) {
                            }
                            // Values within a row are joined by "###", and each row ends with
                            // "%%%".
                            answer.append(value).append((index == columnCount ? "%%%" : "###"));
                        }
                        hasNext = rs.next();
                    }
                    StringBuilder prefix = new StringBuilder();
                    for (int index = 1; index <= columnCount; index++)
                        prefix.append(rsmd.getColumnLabel(index)).append(index == columnCount ? ":" : "###");
                    answer.insert(0, prefix);
                }
            } else {
                // Non-SELECT statements return "id:" followed by each generated key and "%%%". A
                // statement that generates no key returns just "id:".
                try (PreparedStatement prep = cn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
                    prep.executeUpdate();
                    try (ResultSet rs = prep.getGeneratedKeys()) {
                        answer = new StringBuilder("id:");
                        while ((rs != null) && (rs.next())) answer.append(rs.getString(1)).append("%%%");
                    }
                }
            }
        } catch (PacketTooBigException | OutOfMemoryError ex) {
            Logger.log(ex);
            Logger.log("Reconnect");
            reconnect(conParams);
            return "PACKETTOOBIG~~";
        } catch (SQLSyntaxErrorException ex) {
            Logger.log(ex);
            return "ERROR";
        } catch (SQLException ex) {
            Logger.log(ex);
            Logger.log("Reconnect");
            reconnect(conParams);
            return (ex.getMessage().contains("Java heap space") ? "PACKETTOOBIG~~" : "ERROR");
        }
        return answer.toString();
    }

    /**
     * Closes the shared connection if there is one. An error on close is only logged.
     */
    synchronized static void close() {
        try {
            if (cn != null) {
                cn.close();
            }
        } catch (SQLException ex) {
            Logger.log(ex);
        }
    }

    // configurator's members

    public static int defHistDays = 7;

    /**
     * Configurator version of the connect sequence. When either connect fails, it shows an error
     * dialog if log is true, and no exception is thrown. In the first phase it then sets cn to
     * null and returns. In the second phase cn is set to null only when log is true. It prepares
     * only checkUser, not the other shared statements. Reconnect calls the four-argument version,
     * not this one.
     */
    public static void connectMySqlDb(String host, String port, String user,
            String password, boolean log) throws SQLException, IOException {

        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException ex) {
            Logger.log(ex);
        }
        conParams = new String[]{host, port, user, password};
        try {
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
        cn.close();

        try {
            cn = DriverManager.getConnection("jdbc:mysql://" + host + ":"
                    + port + "/irzserver3?user=" + user + "&password=" + password
                    + "&allowMultiQueries=true"
                    + "&serverTimezone=UTC"
                    + "&useSSL=false"
                    + "&verifyServerCertificate=false");
            checkUser = cn.prepareStatement("select * from users where name=? AND password=? LIMIT 1;");
            try {
                // When the users table is empty, a first user "admin" with access 0 is created.
                // The access_set array is not read for access 0.
                if (isUsersEmpty()) {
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
     * Reads event_scheduler and switches it on unless its value is "ON", in any case, or "1".
     * Returns true when it had to switch it on. A syntax error on the first pass calls
     * failedFindingDB, which reconnects or shows a dialog, and retries if reconnecting worked.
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

    public static void updHistDays(int days) throws SQLException {
        Logger.log("updHistDays start");
        for (int i = 0; i < 2; i++) {
            try (Statement stat = cn.createStatement()) {
                // The event is created with 7 days only if it does not exist yet. The ALTER then
                // always sets the procedure argument to days, so the final value comes from the
                // caller.
                stat.execute("CREATE EVENT IF NOT EXISTS clear_commands_event "
                        + "ON SCHEDULE "
                        + "EVERY 1 HOUR "
                        + "STARTS '2014-01-01 00:00:01' "
                        + "ON COMPLETION PRESERVE "
                        + "DO "
                        + "call clear_commands(" + 7 + ");");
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
        // Example: "COM12" skips C, O and M, reads the run "12" and returns 12. "COM" has no
        // digits and gives -1.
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
     * For each stored device whose IP starts with COM, marks the first ComPair whose com0 equals
     * the number in that IP as used. Returns the same list with the flags set. The ports column is
     * selected but not read.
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
     * Returns one array of nine strings per user in this order: name, password hash, access and
     * six permission flags. If the opening query fails, the list is empty.
     */
    public static ArrayList<String[]> getUsers() {
        ArrayList<String[]> res = new ArrayList<>();

        try (Statement st = cn.createStatement();
                ResultSet rs = st.executeQuery("select * from users;")) {

            for (int i = 0; i < 2; i++) {
                try {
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
     * Inserts the user with the hex MD5 of the password and the access value as text. Access 0
     * then sets all six permission flags to '1'. Access 1 takes them from access_set, which needs
     * six entries and counts an entry as true when it starts with "Y". After a connection loss it
     * rethrows if reconnect worked and returns false if it did not. After a syntax error it
     * returns false if failedFindingDB reconnected and rethrows otherwise.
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
            prep.addBatch();
            prep.executeBatch();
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
            if (reconnect(conParams)) {
                prep.close();
                throw ex;
            } else {
                return false;
            }
        } catch (SQLSyntaxErrorException ex) {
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

    public static void editUser(String name, String password, int access,
            String[] access_set) {
        // Looks up the stored hash so that a password identical to it is left unhashed. Any other
        // value is hashed as a new password.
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

            // access_set needs six entries, and an entry starting with "Y" sets its flag. Errors
            // are only logged.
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
     * Returns the stored password hash of the user, or null when the user is unknown or the query
     * fails.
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
     * Deletes the named user. A syntax error reconnects through failedFindingDB, and other SQL
     * errors are only logged.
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
     * Reconnects with the saved parameters and returns whether that worked. On failure it shows a
     * dialog built from ConfigurationFrame.language entries.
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
     * Logs the message, SQL state and vendor code of the syntax error before trying to reconnect.
     */
    private static boolean failedFindingDB(SQLSyntaxErrorException ex) {
        Logger.log(ex);
        Logger.log("SQLException: " + ex.getMessage());
        Logger.log("SQLState: " + ex.getSQLState());
        Logger.log("VendorError: " + ex.getErrorCode());
        return failedFindingDB();
    }

    /**
     * True when the connection exists, is open and a statement can be prepared on it. The
     * statement is never executed.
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
}
