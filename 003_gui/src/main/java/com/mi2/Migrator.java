/*
 * Reads every table of the irzservertemp MySQL database in key-ordered batches of 10000 rows. It
 * converts each row into a VALUES tuple for the irzserver3 schema and writes multi-row INSERT
 * IGNORE statements, wrapped in LOCK/UNLOCK TABLES, into a SQL file. Tables are processed in a
 * fixed order because later ones depend on earlier ones. Devices and GPRS sessions fill a
 * time-ordered map of firmware/revision changes. The device-history pass then walks that map
 * alongside its own date-ordered rows to emit synthetic change records. Progress, error count and
 * exit code are exposed to the console runner in main.
 */
package com.mi2;

import utils.Pair;
import com.model.Report;
import utils.HexConverter;
import channelserver.DBHelper;
import com.util.Validation;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

/**
 * Builds on com.mi.Migrator, using its arguments array, exitCode, progress, errors, log and rsGet
 * helpers, and replaces its migrate with a dump-file writer.
 */
public class Migrator extends com.mi.Migrator {
    /**
     * Position of the next row inside the current multi-row INSERT; 1 means the next written row
     * opens a new statement with the INSERT header.
     */
    private int rowCounter = 0;
    /**
     * Whether the batch now being read is the last one for its table; set per batch in migrate and
     * read by fillFirmRev, so both must see the same value.
     */
    private boolean lastBatch = true;

    /**
     * Column clause shared by every source table that lands in the commands target, keeping their
     * tuples in one order.
     */
    private static final String q = " (imei, queued, com_date, attempts, answer, ans_date, error, interrupt, command_id, encapsulation, command) VALUES";

    /**
     * Source table, then target table and column clause. Order matters: devices and gprs must run
     * before devactions, whose pass consumes the firmware map they build, and addImportedDevices
     * runs only when devactions is exhausted.
     */
    private static final List<Pair<String, Pair<String, String>>> migrateTablesFromTo = Arrays.asList(
            new Pair<>("users", new Pair<>("users", " (name, password, access, enc_com, mod_modem_set, update_set, add_delete_modem, " +
                    "mod_modem_des, firm_upgrade) VALUES")),
            new Pair<>("commands_list", new Pair<>("commands_list", " (id, command, comGroup) VALUES")),
            new Pair<>("devices", new Pair<>("devices", " (imei, description, state, IPs, ports, password, delivery, devtype, " +
            "interfaces, isServer, serveraddress, encapsulation, hardware, callback) VALUES")),
            new Pair<>("gprs", new Pair<>("sessions", " (imei, conndate, csq, balance, sim, disdate, traffic) " +
                    "VALUES")),
            new Pair<>("commands",  new Pair<>("commands", q)),
            new Pair<>("`set`",     new Pair<>("commands", q)),
            new Pair<>("firm",      new Pair<>("commands", q)),
            new Pair<>("sms",       new Pair<>("commands", q)),
            new Pair<>("calls",     new Pair<>("commands", q)),

            new Pair<>("devactions", new Pair<>("deviceHistory", " (imei, date, action, address, phone1, phone2, " +
                    "timetable, otap, firmware, revision) VALUES"))
            );

    /**
     * Keeps the dump-file path as arguments[4] next to the connection settings so migrate can read
     * everything from one array.
     */
    public Migrator(final String host, final String port, final String user, final String password, final String create,
                    final File fileLog) {
        super(host, port, user, password, fileLog);

        arguments = new String[] {host, port, user, password, create};
        Migrator.fileLog = fileLog;
    }

    /**
     * Expects host, port, user, password, output SQL file path and log file path; fewer than six
     * arguments aborts at once.
     */
    public static void main(String[] args) throws IOException {
        if (args == null || args.length < 6)
            throw new RuntimeException("Bad args length");

        Migrator m = new Migrator(args[0], args[1], args[2], args[3], args[4], new File(args[5]));
        try {
            // Redraws a 20-cell progress bar every 50 ms while the exit code stays -1; at 37% it
            // prints 7 '#' and 13 spaces before "37%".
            Thread t = new Thread(() -> {
                try {
                    while (m.getExitCode() == -1) {
                        int pr1 = (m.getProgress());
                        System.out.print(("#".repeat(pr1 / 5)) +
                                (" ".repeat(20 - pr1 / 5)) + "\t" + (pr1) + "%\r");
                        Thread.sleep(50);
                    }
                } catch (InterruptedException ignored) {}
            });
            t.start();
            m.migrate(true);
            // Stops the bar thread even when migrate leaves the exit code unchanged; the interrupt
            // flag makes the next sleep throw, which ends the loop.
            t.interrupt();
            int pr = (m.getProgress());
            System.out.println("#".repeat(pr / 5) +
                    " ".repeat(20 - pr / 5) + "\t" + pr + "%\n");
        } catch (Exception e) {
            // Any exception reaching here marks the run as failed so the report below shows the
            // failure message.
            m.exitCode = 1;
            log("Error: " + Arrays.toString(e.getStackTrace()));
        }
        if (m.getExitCode() == 0) {
            System.out.println("Success");
        } else {
            System.out.println("Migration failed. Completed: " + m.getProgress() + "%. Count of errors: " +
                    m.getErrors());
            // A non-zero exit code ends main with an exception, so a calling process sees the
            // failure.
            throw new IOException("Bad exit code");
        }
    }

    @Override
    public void migrate(final boolean getAllHistory) {
        String host = arguments[0];
        String port = arguments[1];
        String user = arguments[2];
        String password = arguments[3];
        File create = new File(arguments[4]);
        // Two connections to one server: the first reads the source database, the second has no
        // default schema so it can drop and recreate irzserver3.
        try (Connection oldConnection =
                     DriverManager.getConnection("jdbc:mysql://" + host + ":" + port +
                             "/irzservertemp?" + "user=" + user + "&password=" + password + "&allowMultiQueries=true" +
                             "&serverTimezone=UTC" +
                             "&useSSL=false" +
                             "&verifyServerCertificate=false");
             Connection newConnection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port +
                     "/?user=" + user + "&password=" + password + "&allowMultiQueries=true" +
                     "&serverTimezone=UTC" +
                     "&useSSL=false" +
                     "&verifyServerCertificate=false")) {
            try {
                // Dropping can fail when irzserver3 does not exist yet; that is logged and ignored
                // so the create below still runs.
                newConnection.createStatement().executeUpdate("DROP DATABASE irzserver3;");
            } catch (SQLException e) {
                log("Can not drop database");
            }
            newConnection.createStatement().executeUpdate("CREATE DATABASE IF NOT EXISTS irzserver3 " +
                    "CHARACTER SET = utf8;");
            // The target schema comes from loadDbFromDump; if it reports false, nothing is
            // exported.
            if (!loadDbFromDump(newConnection))
                throw new RuntimeException("Now database structure file");
            // The output file is removed first so the new dump never mixes with an older one.
            FileUtils.deleteQuietly(create);
            try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(create), StandardCharsets.UTF_8))) {
                bw.write("# Database: irzserver3\n\n");
                long sum = 0, ind = 0;
                // TABLE_ROWS gives the total that progress is measured against; for InnoDB it is
                // an estimate, so progress is capped at 100 later.
                try (ResultSet rs = oldConnection
                        .prepareStatement("SELECT SUM(TABLE_ROWS) FROM INFORMATION_SCHEMA.TABLES" +
                        " WHERE TABLE_SCHEMA = 'irzservertemp';").executeQuery()) {
                    if (rs.next()) {
                        sum = rs.getBigDecimal(1).longValue();
                    }
                }
                // Clamps the total to at least 1 so the progress division never divides by zero.
                sum = sum <= 0 ? 1 : sum;
                int devcount = 0;
                long now = System.currentTimeMillis();
                // Timestamp to (IMEI, (firmware, revision)), ordered by time; filled by the
                // devices and gprs passes and replayed in order during devactions.
                TreeMap<Long, Pair<Long, Pair<Integer, Integer>>> revFirm = new TreeMap<>();
                // Per IMEI: how many firmware changes gprs has recorded, plus the last recorded
                // firmware/revision pair.
                Map<Long, Pair<Integer, Pair<Integer, Integer>>> imRF = new HashMap<>();
                // Per IMEI: whether a devactions row (key) and a gprs row (value) were already
                // kept; used only when getAllHistory is false.
                Map<Long, Pair<Boolean, Boolean>> history = new HashMap<>();
                // Placeholder iterator over the still-empty map; it is replaced at the first
                // devactions row, once revFirm is complete.
                Iterator<Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>>> revFirmIterator = revFirm.entrySet().iterator();
                Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>> element = null;
                boolean revFirmStarted = false;
                // Latest address/phones/firmware per IMEI as seen in devactions so far; a null
                // value means the last action was 1.
                Map<Long, List<String>> currentInfoByImei = new HashMap<>();
                // Final state of every device from the devices table, eight strings: ip, port,
                // phone1, phone2, timetable, otap, firmware, revision.
                Map<Long, List<String>> lastInfoByImei = new HashMap<>();
                // IMEIs from devices that have not yet appeared in devactions; whatever remains
                // gets an action-0 history row at the end.
                Set<Long> usedImei = new HashSet<>();
                // Per-IMEI view of revFirm (time to firmware/revision) used to stamp each history
                // row with the firmware active at its date.
                HashMap<Long, TreeMap<Long, Pair<Integer, Integer>>> mp = new HashMap<>();
                for (Pair<String, Pair<String, String>> pair : migrateTablesFromTo) {
                    // Starting value for keyset paging: an empty quoted string for the name key, 0
                    // for numeric keys.
                    String index = pair.key.equals("users") ? "''" : "0";
                    // Paging key: name for users, imei for devices, id for commands, commands_list
                    // and gprs, and date for set, firm, sms, calls and devactions.
                    String key = pair.key.equals("users") ? "name" :
                            pair.key.equals("devices") ? "imei" : (pair.key.equals("commands") || !pair.value.key.equals("commands") && !pair.key.equals("devactions")) ? "id" : "date";
                    int k = 10000;
                    // Each target is locked once per source table, so commands is locked and
                    // unlocked again for each of its five sources.
                    bw.write("LOCK TABLES " + (pair.value.key) + " WRITE;\n");
                    String preview = "INSERT IGNORE INTO " + pair.value.key + pair.value.value;
                    // Each table starts a fresh INSERT statement.
                    rowCounter = 1;
                    while (true) {
                        // Reselects the source schema before every batch so the unqualified table
                        // names resolve there.
                        oldConnection.createStatement().execute("USE irzservertemp;");
                        // Keyset paging: each query fetches the next 10000 rows whose key exceeds
                        // the largest key seen so far.
                        try (ResultSet rs = oldConnection
                                .createStatement()
                                .executeQuery("SELECT * FROM " + pair.key + " WHERE " + key + " > " +
                                        index + " ORDER BY " + key + " LIMIT " + k + ";")) {
                            rs.last();
                            int rowCount = rs.getRow();
                            // Only devactions needs an exact answer; for it, a full batch is the
                            // last one only if no row with a greater key remains. Other tables
                            // always count as last.
                            lastBatch = rowCount < k || !pair.key.equals("devactions") || hasNoRowsAfter(oldConnection, pair.key, key, rs);
                            boolean hasNextRow = rs.first();
                            // An empty batch ends the table; for devactions, devices that never
                            // got history are written first.
                            if (!hasNextRow || rowCount == 0) {
                                if (pair.key.equalsIgnoreCase("devactions")) {
                                    addImportedDevices(bw, preview, usedImei, lastInfoByImei);
                                }
                                break;
                            }
                            log("Table update: " + pair.value.key + ". Count of rows: " + rowCount);
                            List<String> toInsert = new ArrayList<>();
                            while (hasNextRow) {
                                try {
                                    // The list is reused for every row; a row whose case writes
                                    // nothing leaves it empty, and nothing is emitted for it.
                                    toInsert.clear();
                                    switch (pair.key) {
                                        case ("devices"): {
                                            long imei = rsGet(0L, rs, "imei");
                                            usedImei.add(imei);
                                            // When type is false the ip value is prefixed with
                                            // "COM"; otherwise it is used as is.
                                            String ip = ((rsGet(false, rs, "type")) ? "" : "COM") + rsGet("", rs, "ip");
                                            String portVal = String.valueOf(rsGet(0, rs, "port"));
                                            insert(toInsert, Long.toString((imei)));
                                            insert(toInsert, validateString(rsGet("", rs, "description")));
                                            insert(toInsert, Integer.toString(rsGet(0, rs, "state")));
                                            insert(toInsert, ip);
                                            insert(toInsert, portVal);
                                            insert(toInsert, rsGet("", rs, "password"));
                                            insert(toInsert, rsGet(false, rs, "delivery") ? "1" : "0");
                                            insert(toInsert, rsGet("", rs, "devtype"));
                                            insert(toInsert, rsGet("", rs, "interf"));
                                            insert(toInsert, rsGet(false, rs, "mode") ? "1" : "0");
                                            insert(toInsert, rsGet("", rs, "serveraddress"));
                                            insert(toInsert, rsGet("", rs, "encapsulation"));
                                            insert(toInsert, rsGet("", rs, "hardware"));
                                            insert(toInsert, rsGet(false, rs, "callback") ? "1" : "0");
                                            // A missing connection time falls back to the run's
                                            // start time, so every device still gets a revFirm
                                            // entry.
                                            String time = getNullValue(rsGet("", rs, "con_time"));
                                            if (time == null || time.isEmpty())
                                                time = String.valueOf(now);
                                            // Saved for the final action-2 rows and for
                                            // addImportedDevices; firmware and revision are the
                                            // last two entries.
                                            lastInfoByImei.put(imei, List.of(ip, portVal, rsGet("", rs, "phone1"),
                                                    rsGet("", rs, "phone2"),
                                                    rsGet("", rs, "timetable"),
                                                    rsGet("", rs, "otap"),
                                                    String.valueOf(getOrDefault(rsGet(0, rs, "firmware"),0)),
                                                    String.valueOf(getOrDefault(rsGet(0, rs, "revision"), 0))));
                                            long t = Long.parseLong(time);
                                            // revFirm allows one entry per timestamp, so a clash
                                            // moves the new one forward 1 ms: two devices at 1000
                                            // land at 1000 and 1001.
                                            while (revFirm.containsKey(t))
                                                t++;
                                            revFirm.put(t, new Pair<>(rsGet(0L, rs, "imei"),
                                                    new Pair<>(rsGet(0, rs, "firmware"), rsGet(0, rs, "revision"))));
                                            devcount++;
                                            break;
                                        }
                                        case ("devactions"): {
                                            Pair<Boolean, Boolean> historyImei = history
                                                    .getOrDefault(rsGet(0L, rs, "imei"), new Pair<>(false, false));
                                            // In first-row-only mode, later devactions rows of an
                                            // IMEI are skipped; break leaves only the switch, so
                                            // paging and progress still advance.
                                            if (!getAllHistory && historyImei.key) {
                                                break;
                                            }
                                            // At the first devactions row, devices and gprs are
                                            // finished, so the change iterator starts and revFirm
                                            // is regrouped per IMEI into mp.
                                            if (!revFirmStarted) {
                                                revFirmStarted = true;
                                                revFirmIterator = revFirm.entrySet().iterator();
                                                if (revFirmIterator.hasNext()) {
                                                    element = revFirmIterator.next();
                                                }
                                                for (Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>> it : revFirm.entrySet()) {
                                                    TreeMap<Long, Pair<Integer, Integer>> t = new TreeMap<>();
                                                    t.put(it.getKey(), it.getValue().value);
                                                    mp.merge(it.getValue().key, t, (map1, map2) -> {
                                                        map1.putAll(map2);
                                                        return map1;
                                                    });
                                                }
                                            }
                                            // Emits all firmware changes due before this row (up
                                            // to its date plus 3 s) and keeps the first one not
                                            // yet due. currentInfoByImei still holds earlier rows'
                                            // data here.
                                            element = fillFirmRev(element, currentInfoByImei, revFirmIterator, rs, bw, preview);
                                            List<String> lastInfo = new ArrayList<>();
                                            lastInfo.add(rsGet("", rs, "ip"));
                                            lastInfo.add(rsGet(0, rs, "port").toString());
                                            lastInfo.add(rsGet("", rs, "phone1"));
                                            lastInfo.add(rsGet("", rs, "phone2"));
                                            lastInfo.add(rsGet("", rs, "timetable"));
                                            lastInfo.add(rsGet("", rs, "otap"));
                                            Long imei = rsGet(0L, rs, "imei");
                                            // Once a device has history of its own, it no longer
                                            // needs the action-0 row from addImportedDevices.
                                            usedImei.remove(imei);
                                            Long date = rsGet(0L, rs, "date");
                                            insert(toInsert, Long.toString((long) imei));
                                            insert(toInsert, Long.toString((date)));
                                            insert(toInsert, Long.toString(rsGet(0L, rs, "action")));
                                            insertList(toInsert, lastInfo);
                                            Pair<Integer, Integer> p = new Pair<>(0, 0);
                                            TreeMap<Long, Pair<Integer, Integer>> tmp;
                                            // Picks the firmware active 3 s after the action, else
                                            // the earliest known. With entries at 10000 and 20000,
                                            // date 18000 gives 20000 and date 5000 gives 10000.
                                            // With no entries it stays 0/0.
                                            if ((tmp = mp.getOrDefault(imei, new TreeMap<>())).size() != 0) {
                                                Map.Entry<Long, Pair<Integer, Integer>> temp = tmp.floorEntry(date + 3000);
                                                p = (temp == null ? tmp.firstEntry() : temp).getValue();
                                                p = Pair.of(p.key == null ? 0 : p.key, p.value == null ? 0 : p.value);
                                            }
                                            insert(toInsert, Integer.toString(p.key));
                                            insert(toInsert, Integer.toString(p.value));
                                            lastInfo.add(Integer.toString(p.key));
                                            lastInfo.add(Integer.toString(p.value));
                                            // Action 1 stores null, so firmware changes for this
                                            // IMEI write nothing until a later action stores
                                            // current info again.
                                            currentInfoByImei.put(rsGet(0L, rs, "imei"), rsGet(0L, rs, "action") == 1L ? null : lastInfo);
                                            // At the very last devactions row, the row is written
                                            // first. All remaining firmware changes are then
                                            // drained (the early-return test cannot match), and
                                            // each device's final state is written as an action-2
                                            // row stamped now.
                                            if (rs.isLast() && lastBatch) {
                                                writeListToBufferedWriter(preview, toInsert, bw);
                                                fillFirmRev(element, currentInfoByImei, revFirmIterator, rs, bw, preview);
                                                for (Map.Entry<Long, List<String>> entry : lastInfoByImei.entrySet()) {
                                                    List<String> list = entry.getValue();
                                                    toInsert = new ArrayList<>();
                                                    insert(toInsert, Long.toString(entry.getKey()));
                                                    insert(toInsert, Long.toString(System.currentTimeMillis()));
                                                    insert(toInsert, Integer.toString(2));
                                                    insertList(toInsert, entry.getValue());
                                                    insert(toInsert, Integer.toString(getIntValue(list.get(6))));
                                                    insert(toInsert, Integer.toString(getIntValue(list.get(7))));
                                                    writeListToBufferedWriter(preview, toInsert, bw);
                                                    toInsert.clear();
                                                }
                                            }
                                            if (!getAllHistory) {
                                                history.put(rsGet(0L, rs, "imei"), new Pair<>(true, historyImei.value));
                                            }
                                            break;
                                        }
                                        case ("gprs"): {
                                            Pair<Boolean, Boolean> historyImei = history
                                                    .getOrDefault(rsGet(0L, rs, "imei"), new Pair<>(false, false));
                                            // In first-row-only mode, only the first session per
                                            // IMEI is written, but every session still feeds the
                                            // firmware tracking below.
                                            if (!getAllHistory) {
                                                if (historyImei.value) {
                                                    break;
                                                }
                                            }
                                            long t = rsGet(0L, rs, "conndate");
                                            insert(toInsert, Long.toString(rsGet(0L, rs, "imei")));
                                            insert(toInsert, Long.toString((t)));
                                            insert(toInsert, Integer.toString(rsGet(0, rs, "signal")));
                                            insert(toInsert, Float.toString(rsGet(0f, rs, "balance")));
                                            // The sim flag maps true to "1" and false to "2".
                                            insert(toInsert, rsGet(false, rs, "sim") ? "1" : "2");
                                            // A missing disconnect date defaults to the connect
                                            // date.
                                            insert(toInsert, Long.toString(rsGet(t, rs, "disdate")));
                                            insert(toInsert, Integer.toString(rsGet(0, rs, "traffic")));
                                            // A new IMEI starts at count 0 with firmware 0 and
                                            // revision 0, so a first session reporting 0/0 adds no
                                            // change entry.
                                            Pair<Integer, Pair<Integer, Integer>> p = imRF.getOrDefault(rsGet(0L, rs, "imei"), new Pair<>(0,  new Pair<>(0, 0)));
                                            int frm = p.value.key;
                                            int rev = p.value.value;
                                            // Records a change only when firmware or revision
                                            // differs from the last one recorded. Each IMEI is
                                            // capped at 500000 / device count changes: 1000
                                            // devices allow 500 per IMEI.
                                            if (p.key < 500000/Math.max(devcount,1) && (frm != rsGet(0, rs, "firmware")
                                                    || rev != rsGet(0, rs, "revision"))) {
                                                while (revFirm.containsKey(t))
                                                    t++;
                                                Pair<Integer, Integer> revFrm = new Pair<>(rsGet(0, rs, "firmware"), rsGet(0, rs, "revision"));
                                                revFirm.put(t, new Pair<>(rsGet(0L, rs, "imei"), revFrm));
                                                // Counts the change and remembers the new pair as
                                                // the comparison point for the next session.
                                                imRF.compute(rsGet(0L, rs, "imei"),  (imei, v) -> v == null ? new Pair<>(1, revFrm) :
                                                        new Pair<>(v.key + 1, revFrm) );
                                            }
                                            if (!getAllHistory) {
                                                history.put(rsGet(0L, rs, "imei"), new Pair<>(historyImei.key, true));
                                            }
                                            break;
                                        }
                                        case ("users"): {
                                            insert(toInsert, rsGet("", rs, "name"));
                                            // Every user gets the same password value:
                                            // DBHelper.md5 of a fixed literal, so no old password
                                            // is carried over.
                                            insert(toInsert, DBHelper.md5("5492", false));
                                            insert(toInsert, Integer.toString(rsGet(0, rs, "access")));
                                            insert(toInsert, rsGet(false, rs, "enc_com") ? "1" : "0");
                                            insert(toInsert, rsGet(false, rs, "mod_modem_set") ? "1" : "0");
                                            insert(toInsert, rsGet(false, rs, "update_set") ? "1" : "0");
                                            insert(toInsert, rsGet(false, rs, "add_delete_modem") ? "1" : "0");
                                            insert(toInsert, rsGet(false, rs, "mod_modem_des") ? "1" : "0");
                                            insert(toInsert, rsGet(false, rs, "firm_upgrade") ? "1" : "0");
                                            break;
                                        }
                                        case ("commands_list"): {
                                            if (getAllHistory) {
                                                long id = rsGet(0L, rs, "id");
                                                // Ids up to 21 are dropped and the rest move up by
                                                // 4: id 22 becomes 26.
                                                if (id <= 21) break;
                                                id += 4L;
                                                insert(toInsert, Long.toString(id));
                                                insert(toInsert, stringifyBytes(rsGet(new ByteArrayInputStream(new byte[0]), rs, "command").readAllBytes()));
                                                insert(toInsert, Integer.toString(rsGet(0, rs, "group")));
                                            }
                                            break;
                                        }
                                        case ("commands"): {
                                            if (getAllHistory) {
                                                int com_id = rsGet(0, rs, "command_id");
                                                // Command references from 21 upward move up by 4 (21
                                                // becomes 25, 20 stays 20).
                                                if (21 <= com_id) {
                                                    com_id += 4;
                                                }
                                                insert(toInsert, Long.toString(rsGet(0L, rs, "imei")));
                                                insert(toInsert, Long.toString(rsGet(0L, rs, "queued")));
                                                insert(toInsert, Long.toString(rsGet(0L, rs, "com_date")));
                                                insert(toInsert, Integer.toString(rsGet(0, rs, "attempts")));
                                                insert(toInsert, stringifyBytes(rsGet(new ByteArrayInputStream(new byte[0]), rs, "answer").readAllBytes()));
                                                insert(toInsert, Long.toString(rsGet(0L, rs, "ans_date")));
                                                insert(toInsert, rsGet(false, rs, "error") ? "1" : "0");
                                                insert(toInsert, rsGet(false, rs, "interrupt") ? "1" : "0");
                                                insert(toInsert, Integer.toString(com_id));
                                                insert(toInsert, rsGet("", rs, "encapsulation"));
                                                insert(toInsert, stringifyBytes(rsGet(new ByteArrayInputStream(new byte[0]), rs, "command").readAllBytes()));
                                            }
                                            break;
                                        }
                                        // set, firm, sms and calls become command rows. The answer
                                        // is the description and result encoded in Cp1251.
                                        // command_id is 22 plus Report.parseReport of the table
                                        // name, and the command is the table name's bytes.
                                        default: {
                                            if (getAllHistory) {
                                                insert(toInsert, Long.toString(rsGet(0L, rs, "imei")));
                                                insert(toInsert, Long.toString(rsGet(0L, rs, "date")));
                                                insert(toInsert, Long.toString(rsGet(0L, rs, "date")));
                                                insert(toInsert, "1");
                                                int result = rsGet(0, rs, "result");
                                                insert(toInsert, stringifyBytes(("description:\n" +
                                                        rsGet("", rs, "description")
                                                        + "\nresult:\n" + result).getBytes(Charset.forName("Cp1251"))));
                                                insert(toInsert, Long.toString(rsGet(0L, rs, "date")));
                                                insert(toInsert, Integer.toString(result));
                                                insert(toInsert, "1");
                                                insert(toInsert, Integer.toString(22 + Report.parseReport(pair.key)));
                                                insert(toInsert, "");
                                                // The set table is named with backticks because SET
                                                // is a MySQL reserved word; those backticks also
                                                // reach parseReport and these bytes.
                                                insert(toInsert, stringifyBytes(pair.key.getBytes(Charset.forName("Cp1251"))));
                                            }
                                        }
                                    }
                                    if (pair.key.equalsIgnoreCase("users")) {
                                        // The next page starts after this name, quoted and
                                        // escaped: ab'c becomes 'ab\'c'.
                                        index = String.format("'%s'", escape(rsGet("", rs, key)));
                                    } else {
                                        // max keeps the paging key from moving backwards.
                                        index = String.valueOf(Math.max(Long.parseLong(index), rsGet(BigDecimal.ZERO, rs, key).longValue()));
                                    }
                                    if (!toInsert.isEmpty()) {
                                        writeListToBufferedWriter(preview, toInsert, bw);
                                    }
                                } catch (Exception eRow) {
                                    errors++;
                                    log(Arrays.toString(eRow.getStackTrace()));
                                    log("Exception in table " + pair.key + ": " + eRow.getMessage() + ". Read: " +
                                            toInsert);
                                }
                                hasNextRow = rs.next();
                                ind++;
                                // Progress is the share of rows read against the estimate: 2500 of
                                // 10000 gives 25.
                                progress = Math.min((int) Math.floor(100. * ind / (double) sum), 100);
                            }
                        }
                    }
                    // Closes the INSERT still open after the last batch; at 1, the last statement
                    // was already closed or none began.
                    bw.write(rowCounter > 1 ? ";\n" : "");
                    bw.write("UNLOCK TABLES;\n\n\n");
                }
                bw.flush();
            }
            try {
            newConnection.createStatement().executeUpdate("DROP DATABASE irzservertemp;");
            } catch (SQLException e) {
                log("Can not drop database");
            }
            log("Migration finished successfully");
            exitCode = 0;
        } catch (Exception e) {
            e.printStackTrace();
            log("Ups! Unexpected exception: " + e.getMessage());
        }
    }

    /**
     * Wraps raw bytes as an UNHEX literal so binary data passes through the text dump; insert
     * recognises the prefix and leaves it unquoted.
     */
    private String stringifyBytes(byte[] answer) {
        return "UNHEX('" + HexConverter.bytesToHex(answer) + "')";
    }

    /**
     * The source table's rs must be positioned on the batch's last row; the test asks whether any
     * row has a larger key. Last key 5000 with a row at 5001 gives false.
     */
    private boolean hasNoRowsAfter(Connection connection, String table, String key, ResultSet rs) throws SQLException {
        try (ResultSet next = connection.createStatement().executeQuery("SELECT 1 FROM " + table + " WHERE " + key + " > " +
                rsGet(BigDecimal.ZERO, rs, key).longValue() + " LIMIT 1;")) {
            return !next.next();
        }
    }

    /**
     * Writes one action-0 history row, stamped now, for each device that never appeared in
     * devactions, using its saved address, phones and firmware, or empty strings when none were
     * saved.
     */
    private void addImportedDevices(BufferedWriter bw, String preview, Set<Long> usedImei, Map<Long, List<String>> lastInfoByImei) throws IOException {
        Iterator<Long> imeiIterator = usedImei.iterator();
        long now = System.currentTimeMillis();
        while (imeiIterator.hasNext()) {
            long imei = imeiIterator.next();
            List<String> toInsert = new ArrayList<>(List.of(String.valueOf(imei), String.valueOf(now), "0"));
            List<String> lastInfo = lastInfoByImei.getOrDefault(imei, List.of("", "", "", "", "", "", "", ""));
            insertList(toInsert, lastInfoByImei.getOrDefault(imei, lastInfo));
            insert(toInsert, lastInfo.get(6));
            insert(toInsert, lastInfo.get(7));
            writeListToBufferedWriter(preview, toInsert, bw);
            // Emptying the set means a second call writes nothing.
            imeiIterator.remove();
        }
    }

    /**
     * Values already in UNHEX form stay unquoted; all others become escaped single-quoted
     * literals.
     */
    private static void insert(List<String> toInsert, String  value) {
        toInsert.add(value.startsWith("UNHEX(") ? value : ("'" + escape(value) + "'"));
    }

    // Escapes a value for use inside a single-quoted MySQL string literal
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Drops every character that Validation.isValidCharacter rejects instead of failing on it.
     */
    private String validateString(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (Validation.isValidCharacter(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The first row writes the INSERT header; later rows are joined with commas. Every 3500th row
     * closes the statement, so each INSERT holds at most 3500 tuples.
     */
    private void writeListToBufferedWriter(String preview, List<String> value, BufferedWriter bw) throws IOException {
        bw.write((rowCounter > 1 ? "," : preview) + " (" +
                value.stream()
                        .reduce((a, b) -> a + ", " + b)
                        .orElse("") +
                ")");
        if (rowCounter % 3500 == 0) {
            bw.write(";\n");
            rowCounter = 1;
        } else {
            rowCounter++;
        }
    }

    /**
     * Turns the first six saved fields into five columns: "ip:port", phone1, phone2, timetable,
     * otap. Firmware and revision are appended by callers.
     */
    private static void insertList(List<String> toInsert, List<String> list) {
        insert(toInsert, getNullValue(list.get(0)) + ":" + getNullValue(list.get(1)));
        insert(toInsert, getNullValue(list.get(2)));
        insert(toInsert, getNullValue(list.get(3)));
        insert(toInsert, getNullValue(list.get(4)));
        insert(toInsert, getNullValue(list.get(5)));
    }

    /**
     * Parses a saved firmware/revision string, using "0" as the default passed to getOrDefault.
     */
    private static int getIntValue(String value) {
        return Integer.parseInt(getOrDefault(value, "0"));
    }

    /**
     * Writes an action-2 row for each revFirm entry due before the current row when the device's
     * current firmware differs. Returns the first entry not yet due, or null when the shared
     * iterator is exhausted. Entries for devices without current info are consumed silently.
     */
    private Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>> fillFirmRev(Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>> element,
                                                                            Map<Long, List<String>> currentInfoByImei,
                                                                            Iterator<Map.Entry<Long, Pair<Long, Pair<Integer, Integer>>>> revFirmIterator, ResultSet rs, BufferedWriter bw,
                                                                            String preview) throws NumberFormatException, SQLException, IOException {
        while (true) {
            if (element == null)
                return null;
            // Due means earlier than the row date plus 3 s: for date 10000, entries below 13000
            // are handled. At the table's final row, every entry is due.
            if (!(rs.isLast() && lastBatch) && element.getKey() >= rsGet(0L, rs, "date") + 3000L)
                return element;
            List<String> lastInfo = currentInfoByImei.get(element.getValue().key);
            List<String> toInsert = new ArrayList<>();
            // Writes a row only when the recorded firmware or revision differs from what the
            // device's latest history row shows.
            if (lastInfo != null && lastInfo.get(6) != null && lastInfo.get(7) != null &&
                    ((int) element.getValue().value.key != Integer.parseInt(lastInfo.get(6)) ||
                            (int) element.getValue().value.value != Integer.parseInt(lastInfo.get(7)))) {
                insert(toInsert, Long.toString((long)element.getValue().key));
                insert(toInsert, Long.toString(element.getKey()));
                insert(toInsert, Long.toString(2L));
                insertList(toInsert, lastInfo);
                insert(toInsert, Long.toString((long)element.getValue().value.key));
                insert(toInsert, Long.toString((long)element.getValue().value.value));
                writeListToBufferedWriter(preview, toInsert, bw);
            }
            if (!revFirmIterator.hasNext())
                return null;
            element = revFirmIterator.next();
        }
    }

    @Override
    public int getErrors() {
        return errors;
    }
}
