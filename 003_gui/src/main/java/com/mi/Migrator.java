/*
 * Copies data from one MySQL schema into a newly rebuilt second schema and reshapes rows on the
 * way. migrate drops and recreates the target schema, loads its structure through loadDbFromDump,
 * then walks migrateTablesFromTo in list order, reading each source table in keyed pages and
 * sending converted rows to the target as batched inserts. Device and session rows fill a
 * timestamp-ordered map of firmware and revision observations; later devactions rows read it
 * through fillFirmRev to write extra history rows, so devices and gprs must come before devactions
 * in the list. Callers poll progress, error count and exit code through getters while log appends
 * timestamped lines to one shared file.
 */
package com.mi;

import utils.Pair;
import com.model.Report;
import channelserver.DBHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A migration holds the connection parameters and the counters for one run; migrate does all of
 * the work in a single blocking call.
 */
public class Migrator {
    /**
     * Percentage of source rows handled so far, kept between 0 and 99 while running; completion is
     * shown by exitCode, not by this value reaching 100.
     */
    protected int progress = 0;
    /**
     * Counts rows whose conversion threw; each such row is logged and skipped, and the migration
     * goes on.
     */
    protected int errors = 0;
    /**
     * Holds host, port, user and password in that order; migrate reads them by these positions.
     */
    protected String[] arguments;
    /**
     * Static, so every instance writes to the file given to the most recently built Migrator.
     */
    protected static File fileLog;

    /**
     * Eleven-parameter insert into the commands table, shared by the commands source table and the
     * four command-like tables set, firm, sms and calls.
     */
    private static final String INSERT_VALUES = " (imei, queued, com_date, attempts, answer, ans_date, error, interrupt, command_id, encapsulation, command) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

    // source table -> (target table, column list with placeholders)
    private static final List<Pair<String, Pair<String, String>>> migrateTablesFromTo = Arrays.asList(
            new Pair<>("users", new Pair<>("users", " (name, password, access, enc_com, mod_modem_set, update_set, add_delete_modem, mod_modem_des, firm_upgrade) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);")),
            new Pair<>("commands_list", new Pair<>("commands_list", " (id, command, comGroup) VALUES (?, ?, ?);")),
            new Pair<>("devices", new Pair<>("devices", " (imei, description, state, IPs, ports, password, delivery, devtype, interfaces, isServer, serveraddress, encapsulation, hardware, callback) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")),
            new Pair<>("gprs", new Pair<>("sessions", " (imei, conndate, csq, balance, sim, disdate, traffic) VALUES (?, ?, ?, ?, ?, ?, ?);")),
            new Pair<>("commands", new Pair<>("commands", INSERT_VALUES)),
            new Pair<>("`set`", new Pair<>("commands", INSERT_VALUES)),
            new Pair<>("firm", new Pair<>("commands", INSERT_VALUES)),
            new Pair<>("sms", new Pair<>("commands", INSERT_VALUES)),
            new Pair<>("calls", new Pair<>("commands", INSERT_VALUES)),
            new Pair<>("devactions", new Pair<>("deviceHistory", " (imei, date, action, address, phone1, phone2, timetable, otap, firmware, revision) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);"))
    );

    /**
     * Opens the file in append mode on each call, so no writer stays open between messages; an I/O
     * failure is printed to stderr and not thrown.
     */
    protected static void log(String message)
    {
        try(FileWriter fileWriter = new FileWriter(fileLog, true))
        {
            // A new SimpleDateFormat is built per call, giving a prefix like "[2000.01.31
            // 13:05:07.042] " before the message.
            fileWriter.append("[").append(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date())).
                    append("] ").append(message).append("\n");
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stays -1 unless migrate reaches its end without an exception, in which case it becomes 0.
     */
    protected int exitCode = -1;

    public int getExitCode()
    {
        return exitCode;
    }
    /**
     * Only stores the settings; no connection is opened until migrate runs.
     */
    public Migrator(String host, String port, String user, String password, File fileLog)
    {
        this.arguments = new String[] {host, port, user, password};
        Migrator.fileLog = fileLog;
    }

    /**
     * When mode is true, commands_list, commands and the set, firm, sms and calls tables are
     * copied; when false they are skipped, and only the first devactions row and the first gprs
     * row per imei are kept, tracked in the history map.
     */
    public void migrate(boolean mode)
    {
        String host = arguments[0];
        String port = arguments[1];
        String user = arguments[2];
        String password = arguments[3];
        // Source connection, bound to the source schema; it stays open for the whole run and all
        // reads go through it.
        try (Connection oldConnection = DriverManager.getConnection("jdbc:mysql://" +
                host + ":" + port + "/irzservertemp?user=" + user + "&password=" +
                password + "&allowMultiQueries=true&serverTimezone=UTC&useSSL=false&verifyServerCertificate=false");)
        {
            // Server-level connection with no default schema, needed because the target schema is
            // dropped and recreated here.
            try (Connection newConnection = DriverManager.getConnection("jdbc:mysql://" +
                    host + ":" + port + "/?user=" + user + "&password=" +
                    password + "&allowMultiQueries=true&serverTimezone=UTC&useSSL=false&verifyServerCertificate=false"))
            {
                try {
                    // A failed drop, for example when the schema does not exist yet, is only
                    // logged so the create below still runs.
                    newConnection.createStatement().executeUpdate("DROP DATABASE irzserver3;");
                } catch (SQLException e) {
                    log("Can not drop database");
                }
                newConnection.createStatement().executeUpdate("CREATE DATABASE IF NOT EXISTS irzserver3 CHARACTER SET = utf8;");
                // A failed structure load throws; the outer catch logs it and exitCode stays -1.
                if(!loadDbFromDump(newConnection))
                    throw new RuntimeException("Now database structure file");
            }
            // Second connection, opened only after the structure load and bound to the new schema;
            // it receives every insert.
            try (Connection newConnection = DriverManager.getConnection("jdbc:mysql://" +
                    host + ":" + port + "/irzserver3?user=" + user + "&password=" +
                    password + "&allowMultiQueries=true&serverTimezone=UTC&useSSL=false&verifyServerCertificate=false"))
            {
                long sum = 0;
                long ind = 0;
                // Total row count for the progress estimate; INFORMATION_SCHEMA.TABLE_ROWS is an
                // estimate for InnoDB, which is one reason progress is capped at 99.
                try(ResultSet rs = oldConnection.prepareStatement("SELECT SUM(TABLE_ROWS) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'irzservertemp';").executeQuery())
                {
                    if (rs.next())
                        sum = rs.getBigDecimal(1).longValue();
                }
                // Forcing at least 1 keeps the progress division from dividing by zero when the
                // source reports no rows.
                sum = sum <= 0 ? 1 : sum;
                // Number of device rows batched, used later to cap how many firmware changes each
                // device may record from gprs.
                int devcount = 0;
                // Maps a unique timestamp to (imei, (firmware, revision)). The devices and gprs
                // cases fill it, and devactions reads it in time order.
                TreeMap<Long, Pair<Long, Pair<Integer, Integer>>> revFirm = new TreeMap<>();
                // Per imei: how many changes were recorded from gprs, and the last recorded
                // (firmware, revision) to compare the next session against.
                Map<Long, Pair<Integer, Pair<Integer, Integer>>> imeiRevFirmCount = new HashMap<>();
                // Per imei: whether a devactions row and whether a gprs row were already kept;
                // only read and written when mode is false.
                Map<Long, Pair<Boolean, Boolean>> history = new HashMap<>();
                Iterator<Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>>> revFirmIterator = revFirm.entrySet().iterator();
                Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>> element = null;
                boolean revFirmPrepared = false;
                // Latest known device state from devactions rows, in the same eight-field layout
                // as lastInfoByImei; a null value means the last action was 1.
                Map<Long, List<String>> currentInfoByImei = new HashMap<>();
                // Final state per device taken from the devices table, with fields ip, port,
                // phone1, phone2, timetable, otap, firmware and revision; it is written as closing
                // history rows after the last devactions row.
                Map<Long, List<String>> lastInfoByImei = new HashMap<>();
                // The same observations as revFirm, grouped by imei, so that a devactions row can
                // find the firmware in effect at its date.
                HashMap<Long, TreeMap<Long, Pair<Integer, Integer>>> revFirmByImei = new HashMap<>();
                for (Pair<String, Pair<String, String>> pair : migrateTablesFromTo) {
                    // Keyset cursor: the largest key value copied so far, written as SQL text;
                    // users are keyed by a quoted name, the others start from 0.
                    String index = pair.key.equals("users") ? "''" : "0";
                    // Sort key per table: name for users, imei for devices, date for devactions
                    // and the four command-like tables, id otherwise (commands, commands_list,
                    // gprs).
                    String key = pair.key.equals("users") ? "name" :
                            pair.key.equals("devices") ? "imei" :
                            (!pair.key.equals("commands") && pair.value.key.equals("commands")) || pair.key.equals("devactions") ? "date" : "id";
                    // Rows per page; each page is fetched, converted and written before the next
                    // is read.
                    int batchSize = 100000;
                    while (true) {
                        // Selects both schemas again before each page, because the queries below
                        // use table names without a schema.
                        oldConnection.createStatement().execute("USE irzservertemp;");
                        newConnection.createStatement().execute("USE irzserver3;");
                        // Page query: rows with a key greater than the cursor, in key order, so
                        // the loop ends once a query returns no rows.
                        try (ResultSet rs = oldConnection.createStatement().executeQuery("SELECT * FROM " + pair.key + " WHERE " + key + " > " + index + " ORDER BY " + key + " LIMIT " + batchSize + ";");
                             PreparedStatement ps = newConnection.prepareStatement("INSERT INTO " + pair.value.key + pair.value.value);) {
                            // Moves to the end to count the page's rows, then back to the first
                            // row before processing.
                            rs.last();
                            int rowCount = rs.getRow();
                            boolean hasNextRow = rs.first();
                            if (!hasNextRow || rowCount == 0)
                                break;
                            log("Table update: " + pair.value.key + ". Count of rows: " + rowCount);
                            while (hasNextRow) {
                                try {
                                    switch (pair.key) {
                                        case "devices" -> {
                                            long imei = rsGet(0L, rs, "imei");
                                            // Serial-type devices (type false) get their address
                                            // prefixed with "COM", so ip "3" becomes "COM3".
                                            String ip = (rsGet(false, rs, "type") ? "" : "COM") +
                                                    rsGet("", rs, "ip");
                                            String portVal = String.valueOf(rsGet(0, rs, "port"));
                                            ps.setLong(1, imei);
                                            ps.setString(2, rsGet("", rs, "description"));
                                            ps.setInt(3, rsGet(0, rs, "state"));
                                            ps.setString(4, ip);
                                            ps.setString(5, portVal);
                                            ps.setString(6, rsGet("", rs, "password"));
                                            ps.setBoolean(7, rsGet(false, rs, "delivery"));
                                            ps.setString(8, rsGet("", rs, "devtype"));
                                            ps.setString(9, rsGet("", rs, "interf"));
                                            ps.setBoolean(10, rsGet(false, rs, "mode"));
                                            ps.setString(11, rsGet("", rs, "serveraddress"));
                                            ps.setString(12, rsGet("", rs, "encapsulation"));
                                            ps.setString(13, rsGet("", rs, "hardware"));
                                            ps.setBoolean(14, rsGet(false, rs, "callback"));
                                            // Only devices with a non-empty, non-"null" con_time
                                            // add final state and a firmware observation; the
                                            // value must parse as a long, otherwise the row throws
                                            // and is counted in errors.
                                            String time = getNullValue(rsGet("", rs, "con_time"));
                                            if (time != null && !time.isEmpty()) {
                                                lastInfoByImei.put(imei, List.of(ip, portVal,
                                                        rsGet("", rs, "phone1"),
                                                        rsGet("", rs,  "phone2"),
                                                        rsGet("", rs, "timetable"),
                                                        rsGet("", rs, "otap"),
                                                        String.valueOf(getOrDefault(rsGet(0, rs, "firmware"), 0)),
                                                        String.valueOf(getOrDefault(rsGet(0, rs, "revision"), 0))));
                                                // find a free timestamp slot for this device
                                                long t;
                                                // Moves forward to the first unused timestamp so
                                                // devices sharing a time keep separate entries: with
                                                // 1000 and 1001 taken, a con_time of 1000 is stored
                                                // at 1002.
                                                for (t = Long.parseLong(time); revFirm.containsKey(t); t++){}
                                                revFirm.put(t, new Pair<>(rsGet(0L, rs, "imei"), new Pair<>(rsGet(0, rs, "firmware"), rsGet(0, rs, "revision"))));
                                            }
                                            devcount++;
                                            ps.addBatch();
                                        }
                                        case "users" -> {
                                            ps.setString(1, rsGet("", rs, "name"));
                                            // Every migrated user gets the same password, hashed
                                            // by DBHelper.md5 from a fixed literal; the source
                                            // password column is not read.
                                            ps.setString(2, DBHelper.md5("5492", false));
                                            ps.setInt(3, rsGet(0, rs, "access"));
                                            ps.setBoolean(4, rsGet(false, rs, "enc_com"));
                                            ps.setBoolean(5, rsGet(false, rs, "mod_modem_set"));
                                            ps.setBoolean(6, rsGet(false, rs, "update_set"));
                                            ps.setBoolean(7, rsGet(false, rs, "add_delete_modem"));
                                            ps.setBoolean(8, rsGet(false, rs, "mod_modem_des"));
                                            ps.setBoolean(9, rsGet(false, rs, "firm_upgrade"));
                                            ps.addBatch();
                                        }
                                        case "commands_list" -> {
                                            try {
                                                if (mode) {
                                                    long id = rsGet(0L, rs, "id");
                                                    // Ids up to 21 are not copied and ids 22 to 25 move
                                                    // up by 4, so 23 becomes 27; break only leaves the
                                                    // switch, so the cursor still advances.
                                                    if (id <= 21)
                                                        break;
                                                    else if (id <= 25)
                                                        id += 4;
                                                    ps.setLong(1, id);
                                                    ps.setBinaryStream(2, rsGet(new ByteArrayInputStream(new byte[0]), rs, "command"));
                                                    ps.setInt(3, rsGet(0, rs, "group"));
                                                    ps.addBatch();
                                                }
                                            } catch (SQLException e) {
                                                // A primary key clash is ignored; any other
                                                // SQLException reaches the per-row catch and is
                                                // counted.
                                                if (!e.getMessage().contains("PRIMARY KEY"))
                                                    throw e;
                                            }
                                        }
                                        case "commands" -> {
                                            if (mode) {
                                                int com_id = rsGet(0, rs, "command_id");
                                                // The same shift as in commands_list for command ids
                                                // 21 to 25, so 21 becomes 25 and 25 becomes 29.
                                                if (21 <= com_id && com_id <= 25)
                                                    com_id += 4;
                                                ps.setLong(1, rsGet(0L, rs, "imei"));
                                                ps.setLong(2, rsGet(0L, rs, "queued"));
                                                ps.setLong(3, rsGet(0L, rs, "com_date"));
                                                ps.setInt(4, rsGet(0, rs, "attempts"));
                                                ps.setBinaryStream(5, rsGet(new ByteArrayInputStream(new byte[0]), rs, "answer"));
                                                ps.setLong(6, rsGet(0L, rs, "ans_date"));
                                                ps.setInt(7, rsGet(false, rs, "error") ? 1 : 0);
                                                ps.setInt(8, rsGet(false, rs, "interrupt") ? 1 : 0);
                                                ps.setInt(9, com_id);
                                                ps.setString(10, rsGet("", rs, "encapsulation"));
                                                ps.setBinaryStream(11, rsGet(new ByteArrayInputStream(new byte[0]), rs, "command"));
                                                ps.addBatch();
                                            }
                                        }
                                        case "devactions" -> {
                                            // (devactions seen, gprs seen) for this imei; when
                                            // mode is false, a second devactions row for the same
                                            // device is skipped.
                                            Pair<Boolean, Boolean> historyImei = history.getOrDefault(rsGet(0L, rs, "imei"), new Pair<>(false, false));
                                            if (!mode && historyImei.key)
                                                break;
                                            // Runs once, at the first devactions row, when devices
                                            // and gprs have already filled revFirm; it starts the
                                            // time-ordered iterator and builds the per-device
                                            // index.
                                            if(!revFirmPrepared)
                                            {
                                                revFirmPrepared = true;
                                                revFirmIterator = revFirm.entrySet().iterator();
                                                if(revFirmIterator.hasNext())
                                                    element = revFirmIterator.next();
                                                // group firmware/revision changes by device
                                                for(Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>> it : revFirm.entrySet())
                                                {
                                                    TreeMap<Long, Pair<Integer, Integer>> t = new TreeMap<>();
                                                    t.put(it.getKey(), it.getValue().value);
                                                    // Merges each single-entry map into the device's
                                                    // existing map, so each imei ends with all of its
                                                    // observations sorted by time.
                                                    revFirmByImei.merge(it.getValue().key, t, (map1, map2) ->
                                                    {
                                                        map1.putAll(map2);
                                                        return map1;
                                                    });
                                                }
                                            }
                                            // Before this row is batched, writes history rows for
                                            // all observations dated earlier than this row's date
                                            // plus 3000, and keeps the first later observation for
                                            // the next call.
                                            element = fillFirmRev(element, currentInfoByImei, revFirmIterator, rs, ps, false);
                                            List<String> lastInfo = new ArrayList<>();
                                            lastInfo.add(rsGet("", rs, "ip"));
                                            // Port is read through getObject, so its toString is
                                            // whatever type the driver returns; it becomes the
                                            // part after ':' in the address.
                                            lastInfo.add(rsGet(0, rs, "port").toString());
                                            lastInfo.add(rsGet("", rs, "phone1"));
                                            lastInfo.add(rsGet("", rs, "phone2"));
                                            lastInfo.add(rsGet("", rs, "timetable"));
                                            lastInfo.add(rsGet("", rs, "otap"));
                                            Long imei = rsGet(0L, rs, "imei"), date = rsGet(0L, rs, "date");
                                            ps.setLong(1, imei);
                                            ps.setLong(2, date);
                                            ps.setLong(3, rsGet(0L, rs, "action"));
                                            insertList(ps, lastInfo);
                                            Pair<Integer, Integer> p = new Pair<>(0, 0);
                                            TreeMap<Long, Pair<Integer, Integer>> tmp;
                                            // Finds firmware and revision for the row: the latest
                                            // observation at or before date plus 3000, else the
                                            // device's earliest one, else 0 and 0. With
                                            // observations at 10000 and 20000, date 18000 picks
                                            // 10000 and date 5000 falls back to 10000.
                                            if ((tmp = revFirmByImei.getOrDefault(imei, new TreeMap<>())).size() != 0) {
                                                Map.Entry<Long, Pair<Integer, Integer>> temp = tmp.floorEntry(date + 3000);
                                                p = (temp == null ? tmp.firstEntry() : temp).getValue();
                                                p = Pair.of(p.key == null ? 0 : p.key, p.value == null ? 0 : p.value);
                                            }
                                            ps.setInt(9, p.key);
                                            ps.setInt(10, p.value);
                                            lastInfo.add(Integer.toString(p.key));
                                            lastInfo.add(Integer.toString(p.value));
                                            // Action 1 clears the device's current state, so
                                            // fillFirmRev writes no rows for it until a later row
                                            // sets it again.
                                            currentInfoByImei.put(rsGet(0L, rs, "imei"), rsGet(0L, rs, "action") == 1 ? null :
                                                    lastInfo);
                                            ps.addBatch();
                                            // At the last row of the fetched page: send the batch,
                                            // write history rows for all remaining observations,
                                            // then one action-2 row per device with its final
                                            // state, dated now.
                                            if (rs.isLast()) {
                                                ps.executeBatch();
                                                fillFirmRev(element, currentInfoByImei, revFirmIterator, rs, ps, true);
                                                // Only devices whose devices-table con_time was set
                                                // appear here; list entries 6 and 7 hold firmware
                                                // and revision.
                                                for(Map.Entry<Long, List<String>> entry : lastInfoByImei.entrySet()) {
                                                    List<String> list = entry.getValue();
                                                    ps.setLong(1, entry.getKey());
                                                    ps.setLong(2, System.currentTimeMillis());
                                                    ps.setLong(3, 2);
                                                    insertList(ps, entry.getValue());
                                                    ps.setInt(9, getIntValue(list.get(6)));
                                                    ps.setInt(10, getIntValue(list.get(7)));
                                                    ps.addBatch();
                                                }
                                                ps.executeBatch();
                                            }
                                            if(!mode)
                                                history.put(rsGet(0L, rs, "imei"), new Pair<>(true, historyImei.value));
                                        }
                                        case "gprs" -> {
                                            // When mode is false, only the first gprs row per imei
                                            // (in id order) is kept.
                                            Pair<Boolean, Boolean> historyImei = history.getOrDefault(rsGet(0L, rs, "imei"), new Pair<>(false, false));
                                            if (!mode && historyImei.value)
                                                break;
                                            long t = rsGet(0L, rs, "conndate");
                                            ps.setLong(1, rsGet(0L, rs, "imei"));
                                            ps.setLong(2, t);
                                            ps.setInt(3, rsGet(0, rs, "signal"));
                                            ps.setFloat(4, rsGet(0f, rs, "balance"));
                                            // SIM flag true is stored as 1 and false as 2.
                                            ps.setInt(5, rsGet(false, rs, "sim") ? 1 : 2);
                                            // getLong gives 0 for SQL NULL, so conndate is used
                                            // only when reading disdate fails.
                                            ps.setLong(6, rsGet(t, rs, "disdate"));
                                            ps.setInt(7, rsGet(0, rs, "traffic"));
                                            ps.addBatch();
                                            // Last recorded (count, (firmware, revision)) for the
                                            // device, defaulting to 0 and (0, 0), so the first
                                            // session with non-zero firmware is always recorded.
                                            Pair<Integer, Pair<Integer, Integer>> p = imeiRevFirmCount.getOrDefault(rsGet(0L, rs, "imei"), new Pair<>(0, new Pair<>(0, 0)));
                                            int frm = p.value.key, rev = p.value.value;
                                            // record a firmware/revision change, limited per device
                                            if (p.key < 100000 / Math.max(devcount, 1) && (frm != rsGet(0, rs, "firmware") || rev != rsGet(0, rs, "revision"))) {
                                                // Records a change only if the device is under its
                                                // quota of 100000 divided by the device count, for
                                                // example 250 per device with 400 devices, and
                                                // firmware or revision differs from the last
                                                // recorded pair.
                                                for (; revFirm.containsKey(t); t++){}
                                                Pair<Integer, Integer> revFrm = new Pair<>(rsGet(0, rs, "firmware"), rsGet(0, rs, "revision"));
                                                revFirm.put(t, new Pair<>(rsGet(0L, rs, "imei"), revFrm));
                                                // Increments the device's count and replaces its
                                                // last pair, so only changes between sessions are
                                                // recorded, not every session.
                                                imeiRevFirmCount.compute(rsGet(0L, rs, "imei"), (imei1, v) -> v == null ? new Pair<>(1, revFrm) : new Pair<>(v.key + 1, revFrm));
                                            }
                                            if(!mode)
                                                history.put(rsGet(0L, rs, "imei"), new Pair<>(historyImei.key, true));
                                        }
                                        default -> {
                                            if (mode) {
                                                // set, firm, sms and calls rows become command
                                                // entries: the row date fills queued, com_date and
                                                // ans_date, attempts and interrupt are 1, and the
                                                // error column takes the result.
                                                ps.setLong(1, rsGet(0L, rs, "imei"));
                                                ps.setLong(2, rsGet(0L, rs, "date"));
                                                ps.setLong(3, rsGet(0L, rs, "date"));
                                                ps.setInt(4, 1);
                                                int result = rsGet(0, rs, "result");
                                                // The answer blob is text holding the description
                                                // and the numeric result on separate labelled lines,
                                                // in the platform's default charset.
                                                ps.setBinaryStream(5, new ByteArrayInputStream(("description:\n" + rsGet("", rs, "description") + "\nresult:\n" + result).getBytes()));
                                                ps.setLong(6, rsGet(0L, rs, "date"));
                                                ps.setInt(7, result);
                                                ps.setInt(8, 1);
                                                // Command id is 22 plus Report.parseReport of the
                                                // source table name exactly as listed, including the
                                                // backticks around set.
                                                ps.setInt(9, 22 + Report.parseReport(pair.key));
                                                ps.setString(10, "");
                                                // The command blob holds the source table name, so
                                                // the origin of each merged row stays visible.
                                                ps.setBinaryStream(11, new ByteArrayInputStream(pair.key.getBytes()));
                                                ps.addBatch();
                                            }
                                        }
                                    }
                                    // Moves the cursor to this row's key. User names are quoted
                                    // with backslashes and quotes doubled, so O'Brien becomes
                                    // 'O''Brien'; numeric keys take the maximum, so the cursor
                                    // never goes back.
                                    if (pair.key.equalsIgnoreCase("users"))
                                        index = "'" + rsGet("", rs, key).replace("\\", "\\\\").replace("'", "''") + "'";
                                    else
                                        index = String.valueOf(Math.max(Long.parseLong(index), rsGet(BigDecimal.ZERO, rs, key).longValue()));
                                } catch (Exception eRow) {
                                    // Any exception from one row, conversion or direct write, is
                                    // counted and logged here, and processing moves on to the next
                                    // row.
                                    errors++;
                                    log("Exception in table " + pair.key + ": " + eRow.getMessage());
                                }
                                hasNextRow = rs.next();
                                ind++;

                                // Percentage of the estimated total, floored and capped at 99: 250
                                // rows of 1000 gives 25.
                                progress = Math.min((int)Math.floor((double) (100 * ind) / sum), 99);
                            }
                            // Sends the page's remaining batched inserts; a failure here is not
                            // caught per row and ends the whole migration through the outer catch.
                            ps.executeBatch();
                        }
                    }
                }
            }
            // Reached only after every table has been read until an empty page.
            log("Migration finished successfully");
            exitCode = 0;
        }
        catch (Exception e) {
            e.printStackTrace();
            log("Ups! Unexpected exception: " + e.getMessage());
        }
    }

    protected static boolean loadDbFromDump(Connection connection)
    {
        try
        {
            try(Statement stat = connection.createStatement())
            {
                // Relative path, resolved against the process working directory.
                String fileName = "src" + File.separatorChar + "DB" + File.separatorChar + "mydb.sql";
                StringBuilder buf;
                String line;
                try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8)) )
                {
                    buf = new StringBuilder();
                    // Blank lines are skipped and the other lines are appended with no separator,
                    // so a statement spread over several lines arrives joined into one string.
                    while ((line = br.readLine()) != null)
                    {
                        if (line.isEmpty())
                            continue;
                        buf.append(line);
                        // a statement ends with ';' or a '$$' delimiter
                        if (line.contains(";") || line.contains("$$"))
                        {
                            try
                            {
                                // The whole pending text runs as one statement; allowMultiQueries
                                // on the connection lets one chunk hold several statements.
                                stat.execute(buf.toString().trim());
                            } catch (SQLException e)
                            {
                                // The first failing statement stops the load and returns false, so
                                // later statements never run.
                                log("LOADING FAILED: SQL QUERY UNSUPPORTED: " + buf);
                                return false;
                            }
                            buf = new StringBuilder();
                        }
                    }
                } catch (FileNotFoundException e){
                    log("LOADING FAILED: DUMP NOT FOUND");
                    return false;
                }
                catch (IOException e) {
                    log("LOADING FAILED: INPUT FAILED: line");
                    return false;
                }
            }
        } catch (SQLException e) {
            log("Ups! Unexpected sql exception in parser: " + e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * Fills parameters 4 to 8 of the history insert: address as ip:port, then phone1, phone2,
     * timetable and otap. For example ip COM3 with port 9600 gives "COM3:9600", and missing parts
     * become empty strings.
     */
    private static void insertList(PreparedStatement ps, List<String> list) throws SQLException {
        ps.setString(4, getNullValue(list.get(0)) + ":" + getNullValue(list.get(1)));
        ps.setString(5, getNullValue(list.get(2)));
        ps.setString(6, getNullValue(list.get(3)));
        ps.setString(7, getNullValue(list.get(4)));
        ps.setString(8, getNullValue(list.get(5)));
    }

    /**
     * Read from another thread during migration; the field is not volatile, so a reader may see a
     * stale value.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Turns null, an empty string or the text "null" in any case into "", so stored columns never
     * hold those values.
     */
    protected static String getNullValue(String s)
    {
        return getOrDefault(s, "");
    }
    /**
     * Like getNullValue but gives 0; any other non-numeric text throws NumberFormatException.
     */
    private static int getIntValue(String s)
    {
        return Integer.parseInt(getOrDefault(s, "0"));
    }

    /**
     * Compares by toString, so a default is chosen for null, an empty value, or any object whose
     * text is "null" in any case.
     */
    protected static <E> E getOrDefault(E val, E def)
    {
        return val == null || val.toString().equalsIgnoreCase("null") || val.toString().isEmpty() ? def : val;
    }

    // Writes history rows for firmware/revision changes up to the current row's date (or all remaining ones).
    private static Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>> fillFirmRev(
            Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>> element,
            Map<Long, List<String>> currentInfoByImei, Iterator<Map.Entry<Long,
            Pair<Long, Pair<Integer, Integer>>>> revFirmIterator, ResultSet rs,
            PreparedStatement ps,
            boolean isLastRs) throws NumberFormatException, SQLException {
        // Handles observations in time order while they are earlier than the row's date plus 3000;
        // when isLastRs is true the date is not read and all remaining observations are handled.
        while (element != null && (isLastRs || element.getKey() < rsGet(0L, rs, "date") + 3000)) {
            // Current device state recorded by earlier devactions rows; absent or null means no
            // row is written for this observation.
            List<String> lastInfo = currentInfoByImei.get(element.getValue().key);
            // Writes a row only when the observed firmware or revision differs from the device's
            // current state, and that state is not updated afterwards.
            if (lastInfo != null && (lastInfo.get(6) != null && lastInfo.get(7) != null) &&
                    (element.getValue().value.key != Integer.parseInt(lastInfo.get(6))
                            || element.getValue().value.value != Integer.parseInt(lastInfo.get(7)))) {
                ps.setLong(1, element.getValue().key);
                ps.setLong(2, element.getKey());
                ps.setLong(3, 2);
                insertList(ps, lastInfo);
                ps.setInt(9, element.getValue().value.key);
                ps.setInt(10, element.getValue().value.value);
                ps.executeUpdate();
            }
            // Returns null once all observations have been handled, so later calls do nothing.
            if (!revFirmIterator.hasNext())
                return null;
           element = revFirmIterator.next();
        }
        return element;
    }

    // Reads a column as the type of the default value; returns the default on null, empty or error.
    protected static <E> E rsGet(E object, ResultSet rs, String value)
    {
        // The default's runtime type chooses the getter; Integer, Float and String defaults use
        // getObject with an unchecked cast.
        E obj = object;
        try {
            // getBoolean and getLong return false and 0 for SQL NULL, so the default applies for
            // these types only when the read fails.
            if (obj instanceof Boolean)
            {
                Boolean b = rs.getBoolean(value);
                obj = (E) b;
            } else if (obj instanceof Long)
            {
                Long b = rs.getLong(value);
                obj = (E) b;
            } else if (obj instanceof ByteArrayInputStream)
            {
                // The stream is closed when this block exits, before the value is returned to the
                // caller.
                try(InputStream b = rs.getBinaryStream(value))
                {
                    obj = (E) b;
                } catch (IOException e) {
                    log("Error in autoclosing input stream in getting data from DB");
                }
            } else if (obj instanceof BigDecimal){
                BigDecimal b = rs.getBigDecimal(value);
                obj = (E) b;
            }
            else
            {
                obj = (E) rs.getObject(value);
            }
        } catch (SQLException e)
        {
            // A failed read, such as a column missing from the table, is logged and leaves obj as
            // the default.
            log("Error in parsing " + value + " like " + object.getClass().getName() + ": " + e.getMessage());
        }
        // Null, empty or "null" results go through getOrDefault, so a null Integer column becomes
        // 0.
        return getOrDefault(obj, object);
    }

    /**
     * Read by callers after or during the run; it counts failed rows, not failed batches.
     */
    public int getErrors() {
        return errors;
    }
}
