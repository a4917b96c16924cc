/*
 * Runs the client's database work on background threads, talking to the server through one socket
 * connection. Public static methods queue Callable tasks, and run() executes them one at a time.
 * Each task builds SQL text and calls addQuery, which queues the text under a fresh numeric key
 * and waits for the matching reply. The select thread sends each queued query, reads the reply and
 * files it in answers under the key the reply echoes back. parse turns a reply into a lower-case
 * column-name index plus raw row strings, and the results are handed to Swing dialogs through
 * SwingUtilities.invokeLater. connectMySqlDb opens the connection and logs in; the device list
 * then keeps refreshing itself through timer.
 */
package clientapp;

import channelserver.Command;
import channelserver.Device;
import channelserver.Gpio;

import enums.ServiceMessageType;
import enums.StandardError;

import gui.CommandsReportDialog;
import gui.DeliveryPanel;
import gui.ReportWindow;

import java.awt.Color;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import reports.AllConnectionsReportEntry;
import reports.CommandReportEntry;
import reports.DevicesReportEntry;
import reports.GPRSReportEntry;
import reports.RemoteReportEntry;

import service.ServiceMessage;

import utils.AutoIncrement;
import utils.HexConverter;
import utils.Pair;
import utils.PasswordUtils;
import utils.Sender;

/**
 * A Thread subclass whose run() must be started once, after setDbParams; it also starts the static
 * select thread, which no other code starts. Nearly all state is static, so every caller shares
 * one connection, one task queue and one query pipeline.
 */
public class DBHelper extends Thread {
    /**
     * Work waiting for run(). Items are taken and called one at a time, in the order they were
     * added. The whole queue is cleared whenever run() sees no connection, so tasks queued while
     * offline are dropped rather than replayed.
     */
    private static final BlockingQueue<Callable> tasks = new LinkedBlockingQueue<>();
    /**
     * The one connection to the server. connectMySqlDb closes and replaces it. The select thread
     * checks it before every query, and a null or closed sender makes select discard every pending
     * query.
     */
    private static Sender sender = null;
    /**
     * Set true only after the server answers the login with ACCESS, and set false by
     * showDisconnect. The run loop, the refresh timer tasks and both listener threads check it
     * before doing any work.
     */
    public static boolean connected = false;
    /**
     * Shared by the commands refresh task and the device-list refresh. connectMySqlDb assigns a
     * new Timer on each connect, so tasks scheduled after that go to the new instance.
     */
    private static Timer timer = new Timer();
    /**
     * In seconds. scheduleCommandsRefresh multiplies it by 1000, so the default of 10 gives a
     * first run after 10000 ms and then one run every 10000 ms.
     */
    private static int refreshPeriod = 10;//sec
    /**
     * Server-clock timestamp checked in two places. The device refresh timer task only starts a
     * new fetch when the current server time is more than 10 s past this value. breakConnection
     * only shows the lost-connection notice when this value is non-zero.
     */
    static long clear = 0;

    public static final int DEVICE_LIST_REFRESH_PERIOD = 10000;
    /**
     * Holds host, port, login and password, read by index in connectMySqlDb. setIpPort overwrites
     * indexes 0 and 1 in place and only acts when the array has exactly four entries.
     */
    private static String[] dbParams;

    /**
     * Reads the third client setting as whole seconds and returns milliseconds, so "5" becomes
     * 5000. Any text Integer.parseInt rejects falls back to 1000 ms.
     */
    private static int getDeviceRefreshPeriod() {
        try {
            return Integer.parseInt(ParseFiles.getClientSettings()[2]) * 1000;
        } catch (NumberFormatException e) {
            return 1000;
        }
    }

    public static final int ADD = 0, DELETE = 1, EDIT = 2;

    public static final int NOTREADY = -1, NOCONN = 0, OK = 1;
    /**
     * NOTREADY after setDbParams, OK after a successful login, NOCONN after showDisconnect.
     * breakConnection returns without throwing while this is OK.
     */
    public static int loginResult = NOTREADY;

    /**
     * The TimerTask currently polling answers for commands sent from this client, or null when
     * none has been scheduled since setRefreshCommandsToNull.
     */
    private static RefreshCommands commandsRefreshTt;

    /**
     * A TimerTask instance cannot be scheduled twice, so a fresh RefreshCommands is built each
     * time. When one already exists, the new task wraps the old task's list and ignores the
     * argument. The caller at the command-send path appends the new entries to that list first, so
     * none are lost. The id set is rebuilt from the whole list, which makes the new task query
     * every id in it again.
     */
    private static void scheduleCommandsRefresh(ArrayList<CommandReportEntry> data) {
        if (commandsRefreshTt == null)
            commandsRefreshTt = new RefreshCommands(data);
        else
            commandsRefreshTt = new RefreshCommands(commandsRefreshTt.data);
        // Delay and period are the same. With refreshPeriod 10, the first poll comes 10000 ms from
        // now and then one follows every 10000 ms until the task cancels itself.
        timer.scheduleAtFixedRate(commandsRefreshTt, refreshPeriod * 1000, refreshPeriod * 1000);
    }

    /**
     * Cancels the running poll and forgets it, so the next command send starts a new task with a
     * new list instead of extending the old one.
     */
    public static void setRefreshCommandsToNull() {
        if (commandsRefreshTt != null) {
            commandsRefreshTt.cancel();
        }
        commandsRefreshTt = null;
    }

    /**
     * Appends to the running task's list and pending-id set, so its next poll also asks for the
     * new commands. It dereferences commandsRefreshTt directly, so a task must already exist.
     */
    private static void addDataToCommandsRefresh(ArrayList<CommandReportEntry> data) {
        commandsRefreshTt.addData(data);
    }

    /**
     * Sends only while the connection is open. The result is true only when the parsed reply
     * header contains an "id" column; a closed connection, a timeout or any other reply gives
     * false.
     */
    public static boolean truncateGprsCsqTables() {
        if (sender != null && !sender.isClosed()) {
            // The statement clears the sessions table.
            return addQuery("TRUNCATE sessions;").getKey().containsKey("id");
        }
        return false;
    }

    /**
     * Pending requests as (request key, (message type, SQL text)). addQuery adds to it, and only
     * the select thread removes from it.
     */
    private static final BlockingQueue<Pair<Integer, Pair<ServiceMessageType, String>>> queries = new LinkedBlockingQueue<>();

    /**
     * Replies keyed by request key. The select thread writes them, and getAnswerQuery removes each
     * one once. A concurrent map is used because those two sides run on different threads.
     */
    private static final Map<Integer, String> answers = new ConcurrentHashMap<>();
    private static final AutoIncrement key = new AutoIncrement();

    /**
     * Shorthand for a plain DATA request; it blocks the caller the same way the two-argument form
     * does.
     */
    public static Pair<Map<String, Integer>, List<String>> addQuery(String query) {
        return addQuery(ServiceMessageType.DATA, query);
    }

    /**
     * Synchronous round trip. The key is taken first, the request is queued, and then the call
     * polls for the reply, sleeping between checks. Calling it from the Swing event thread would
     * therefore freeze the UI. An unanswered request, a rejected one, or an overloaded SELECT
     * comes back as parse("ERROR"), which has no "~~" and no ':' and so yields an empty column map
     * and an empty row list.
     */
    public static Pair<Map<String, Integer>, List<String>> addQuery(ServiceMessageType type, String query) {
        int hKey = key.getValue();
        AutoIncrement waitCounter = new AutoIncrement(-1);
        // Back-pressure applies only when more than 10000 requests are waiting. SELECTs sleep 250
        // ms per pass and give up once waitCounter passes 200, while any other statement breaks
        // out and is queued at once.
        while (queries.size() > 10000) {
            if (query.toUpperCase().startsWith("SELECT")) {
                if (waitCounter.getValue() > 200)
                    return parse("ERROR");
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    MainWindow.log(StandardError.SYSTEM, e);
                }
            } else break;
        }
        // The numeric key travels with the query and comes back in the reply, which is how answers
        // are matched to callers when several threads query at once.
        queries.add(new Pair<>(hKey, new Pair<>(type, query)));
        return getAnswerQuery(hKey);
    }

    /**
     * Polls every 50 ms until the select thread stores a reply under this key. Once waitCounter
     * exceeds 1000, the caller gets the ERROR result and any reply that arrives later stays in
     * answers.
     */
    private static Pair<Map<String, Integer>, List<String>> getAnswerQuery(int key) {
        AutoIncrement waitCounter = new AutoIncrement(-1);
        String value;
        // remove both reads and deletes the reply, so each answer is consumed exactly once.
        while ((value = answers.remove(key)) == null) {
            if (waitCounter.getValue() > 1000)
                return parse("ERROR");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                MainWindow.log(StandardError.SYSTEM, e);
            }
        }
        // An empty-string reply, which select stores for REJECT and for malformed replies, parses
        // to an empty map and an empty row list.
        return parse(value);
    }

    /**
     * parse stores a reply's mode as its position in this list: ALL=0, NEW=1, ERROR=2,
     * PACKETTOOBIG=3. A mode word that is not in the list is stored as -1. Callers compare that
     * position, for example to 3, so the order of this list must not change.
     */
    private static final List<String> cacheConst = Arrays.asList("ALL", "NEW", "ERROR", "PACKETTOOBIG");

    /**
     * Reply layout is "[MODE~~]col1###col2:row1%%%row2". Each row is later split on "###" by the
     * caller. For "NEW~~imei###state:123###1%%%456###0" the result is {"~~"=1, "imei"=0,
     * "state"=1} and rows ["123###1", "456###0"]. Column names are lower-cased, so lookups must
     * use lower-case keys.
     */
    private static Pair<Map<String, Integer>, List<String>> parse(String value) {
        Map<String, Integer> map = new HashMap<>();
        int indexOfDots = value.indexOf(':');
        int indexDoubleEqual = value.indexOf("~~");
        // "~~" counts as a mode marker only when it comes before the first ':', so a "~~" inside
        // row data is left alone. After stripping, the ':' position is shifted by the removed
        // length: in "NEW~~a:1" the ':' at 6 moves to 1.
        if (indexDoubleEqual != -1 && (indexDoubleEqual < indexOfDots || indexOfDots == -1)) {
            map.put("~~", cacheConst.indexOf(value.substring(0, indexDoubleEqual)));
            value = value.substring(indexDoubleEqual + 2);
            indexOfDots -= (indexDoubleEqual + 2);
        }
        // With no ':' there is no header, so only the mode, if any, is returned. "ALL~~" gives
        // {"~~"=0} and no rows.
        if (indexOfDots < 0)
            return new Pair<>(map, new ArrayList<>());
        // A header followed by nothing, such as "id:", gives one empty row string rather than an
        // empty list, because String.split always returns at least one element.
        String[] rows = value.substring(indexOfDots + 1).split("%%%");
        String[] columnNames = value.substring(0, indexOfDots).split("###");
        int index = 0;
        // Each column's index is its position in the header, which is also its position in every
        // row split on "###". A repeated column name keeps the later index.
        for (String columnName : columnNames) {
            map.put(columnName.toLowerCase(), index++);
        }
        return new Pair<>(map, Arrays.asList(rows));
    }

    /**
     * The only thread that talks to the server for queries. It sends one request and waits for its
     * reply before taking the next, so requests are handled strictly one after another in queue
     * order. It runs until interrupted; any other exception is logged and the loop continues.
     */
    private static final Thread select = new Thread(() -> {
        Pair<Integer, Pair<ServiceMessageType, String>> p;
        while (true) {
            try {
                // poll does not block, so an empty queue is rechecked every 50 ms.
                if ((p = queries.poll()) == null) {
                    Thread.sleep(50);
                    continue;
                }
                // Wire form is "key::sql". For key 17 and "SELECT 1;" the payload is "17::SELECT
                // 1;".
                String query = p.getKey().toString() + "::" + p.getValue().getValue();
                // The declared length is a character count. Cp1251 encodes each character as one
                // byte, so it equals the byte length of the payload.
                ServiceMessage sm = new ServiceMessage(p.getValue().getKey(), query.length(), query.getBytes(Charset.forName("Cp1251")));
                // Without an open connection, every waiting request is discarded. Their callers
                // never get a reply and return the ERROR result when their wait runs out.
                if (sender == null || sender.isClosed()) {
                    MainWindow.log("Server's socket is disabled");
                    queries.clear();
                    continue;
                }

                int i = 0;
                // A failed send or receive is retried once. On the second failure all pending
                // requests are dropped, and if the client still counts as connected,
                // HostConnection.disconnect() is called followed by a 3 s pause.
                while (i < 2) {
                    try {
                        sender.sendMessage(sm.serialize());
                        sm = ServiceMessage.deserialize(sender.getByteMessage());
                        i = 2;
                    } catch (Exception e) {
                        MainWindow.log(StandardError.SERVER, e);
                        // i++ == 0 is true only on the first failure: i becomes 1 and the loop
                        // sends again.
                        if (i++ == 0) continue;
                        queries.clear();
                        if (isConnected()) {
                            HostConnection.disconnect();
                            Thread.sleep(3000);
                        }
                    }
                }

                String answer = "";
                // A REJECT reply, or one without data, falls through to the empty answer below.
                if (sm != null && sm.getData() != null && sm.getType() != ServiceMessageType.REJECT) {
                    answer = new String(sm.getData());
                    // The reply is filed under the key it carries, not the key of the request just
                    // sent, so a reply reaches whichever caller owns that key. "17::id:5" is
                    // stored as 17 -> "id:5".
                    if (answer.contains("::")) {
                        int indexDoubleDots = answer.indexOf("::");
                        answers.put(Integer.parseInt(answer.substring(0, indexDoubleDots)), answer.substring(indexDoubleDots + 2));
                        continue;
                    }
                }

                // An empty string wakes the waiting caller at once with an empty result instead of
                // letting it wait out its timeout.
                answers.put(p.getKey(), "");
            } catch (InterruptedException e) {
                MainWindow.log(StandardError.SYSTEM, e);
                break;
            } catch (Exception e) {
                MainWindow.log(StandardError.SYSTEM, e);
            }
        }
    });

    /**
     * Strict lookup: a column missing from the header, or a row with fewer fields than the header,
     * throws NullPointerException. Callers catch it together with NumberFormatException, which
     * abandons the rest of the result. For example, map {"id"=2} with values ["a","b"] throws.
     */
    public static String getOrDefault(String[] values, Map<String, Integer> map, String key) throws NullPointerException {
        Integer m = map.get(key);
        if (m == null || m >= values.length)
            throw new NullPointerException("null value of " + key);
        return values[m];
    }

    /**
     * Lenient lookup: a missing column, an empty field or the text "null" in any letter case all
     * give _default. A field "NULL" with default "0" therefore parses as 0.
     */
    public static String getOrDefault(String[] values, Map<String, Integer> map, String key, String _default) {
        try {
            String answer = getOrDefault(values, map, key);
            if (answer == null || answer.isEmpty() || answer.equalsIgnoreCase("null"))
                return _default;
            return answer;
        } catch (NullPointerException e) {
            return _default;
        }
    }


    /**
     * Polls the commands table for ids whose answers are still pending and pushes every row seen
     * so far into the open commands dialog (MainWindow.crd). It stops itself once the dialog
     * reports all entries complete, when there is no dialog, when nothing is pending, or when the
     * connection is down. Its static helpers also run the background listeners for GPIO, ADC and
     * SMS/USSD rows.
     */
    public static class RefreshCommands extends TimerTask {

        /**
         * Sleep between passes of both listener threads, in milliseconds.
         */
        private final static int REFRESH_COMMANDS_PERIOD = 10 * 1000;
        /**
         * Latest entry per command id across all runs. The whole collection is resent to the
         * dialog on every run, not just the newly changed rows.
         */
        Map<Long, CommandReportEntry> dataComplicated = new HashMap<>();
        /**
         * The list passed in, kept by reference. addData appends to it, and
         * scheduleCommandsRefresh hands it on to the next task.
         */
        ArrayList<CommandReportEntry> data;
        /**
         * Command ids still waiting for a complete answer. An id leaves the set once its entry
         * reports complete.
         */
        Set<Long> idIn;

        boolean isCanceled() {
            return canceled;
        }

        /**
         * Static, so one flag is shared by every RefreshCommands instance and by the listener
         * helpers, which also set it. Only its initializer sets it to false.
         */
        static boolean canceled = false;

        /**
         * Collects every entry's id as pending. Because a set is used, duplicate ids collapse to
         * one.
         */
        RefreshCommands(ArrayList<CommandReportEntry> data) {
            this.data = data;
            idIn = new HashSet<>();
            for (CommandReportEntry cre : data) {
                idIn.add(cre.entryId);
            }
        }

        /**
         * Keeps the list and the pending-id set in step so the next poll includes the new
         * commands.
         */
        public void addData(ArrayList<CommandReportEntry> data) {
            this.data.addAll(data);
            for (CommandReportEntry cre : data) {
                idIn.add(cre.entryId);
            }
        }

        /**
         * Each run is one query for all pending ids, for example {5, 7} becomes "... WHERE id IN
         * (5,7);".
         */
        public void run() {
            // Checked before building the query, because an empty id set would produce "IN ()".
            if (idIn.isEmpty() || !connected) {
                canceled = true;
                cancel();
                return;
            }

            try {
                // Ids are numbers, so they are joined without quotes.
                String query = "SELECT commands.* FROM commands WHERE id IN (" + idIn.stream().map(String::valueOf)
                        .collect(Collectors.joining(",")) + ");";
                Pair<Map<String, Integer>, List<String>> p = addQuery(query);
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                for (String row : rows) {
                    String[] values = row.split("###");
                    String sans = getOrDefault(values, map, "answer");
                    long com_date = Long.parseLong(getOrDefault(values, map, "com_date", "0"));
                    // Only the text "null" is cleared here; a missing "answer" column has already
                    // thrown in the strict lookup above.
                    if (sans == null || sans.equalsIgnoreCase("null")) sans = "";
                    byte[] com_answer = sans.getBytes(Charset.forName("Cp1251"));
                    int command_id = Integer.parseInt(getOrDefault(values, map, "command_id"));
                    long id = Long.parseLong(getOrDefault(values, map, "id"));
                    // For these three command ids the stored answer is hex text, which is decoded
                    // to raw bytes: "0A1F" becomes {10, 31}.
                    if (command_id == Command.TEMPID || command_id == Command.GETGPIOID || command_id == Command.GETCOMID)
                        com_answer = CommandReportThread.parseRadix16(sans, com_answer);

                    CommandReportEntry cre = new CommandReportEntry(
                            com_date,
                            Integer.parseInt(getOrDefault(values, map, "command_id")),
                            getOrDefault(values, map, "command").getBytes(Charset.forName("Cp1251")),
                            Long.parseLong(getOrDefault(values, map, "ans_date", "0")),
                            com_answer,
                            Integer.parseInt(getOrDefault(values, map, "error", "1")) == 1,
                            Long.parseLong(getOrDefault(values, map, "id")),
                            Integer.parseInt(getOrDefault(values, map, "attempts", "0")),
                            Long.parseLong(getOrDefault(values, map, "queued", "0")),
                            getOrDefault(values, map, "imei"),
                            DeviceTableModel.getDeviceNotNull(getOrDefault(values, map, "imei")).getDescription(),
                            getOrDefault(values, map, "encapsulation"));

                    // Once an entry is complete its id stops being queried, but the entry stays in
                    // dataComplicated and is still resent to the dialog.
                    if (cre.isComplete()) {
                        idIn.remove(id);
                    }
                    // A later row for the same id replaces the earlier entry.
                    dataComplicated.put(id, cre);
                }
                // With no commands dialog open there is nothing to update, so the task cancels
                // itself.
                if (MainWindow.crd != null) {
                    dataComplicated.values().forEach(x -> {
                        MainWindow.log("res: " + x.comId + " " + x.ansDate + " " + new String(x.ans) + " " + HexConverter.bytesToHex(x.ans));
                    });
                    MainWindow.crd.addData(new ArrayList<>(dataComplicated.values()));
                    // Compares the dialog's totals, not this task's id set, to decide when polling
                    // is finished.
                    if (MainWindow.crd.getAllCount() == MainWindow.crd.getCompleteCount()) {
                        canceled = true;
                        cancel();
                    }
                } else {
                    // Reached when MainWindow.crd is null.
                    canceled = true;
                    cancel();
                }

            } catch (NullPointerException | NumberFormatException e) {
                MainWindow.log(StandardError.SERVER, e);
            }
        }

        /**
         * Highest row id already shown, per stream: "USSD" for SMS/USSD rows, and the command id
         * as text ("8" to "12") for each GPIO/ADC stream. Each poll asks only for rows above this
         * value, and -1 is used when no row has been seen.
         */
        private static Map<String, Long> gpioUSSDIDMap = new HashMap<>();

        /**
         * Starts a thread that loops forever. Every REFRESH_COMMANDS_PERIOD it pulls new
         * GPIO-state and ADC rows, but only while connected and while MainWindow.gpios is set. The
         * id memory is cleared when the thread starts, so the first pass shows every matching row
         * answered since the connect time.
         */
        static void startListenGpioAndAdcData() {
            new Thread(() -> {
                gpioUSSDIDMap.clear();
                while (true) {
                    try {
                        // The GPIO state stream is skipped when the server settings report
                        // terminal mode; the four ADC streams always run.
                        if (connected && MainWindow.gpios) {
                            if (!(MainWindow.serverSettings.isTerminal())) checkGpioStateChangedData();
                            checkAdcVoltagePeriodData();
                            checkAdcCurrentPeriodData();
                            checkAdcVoltageChangedData();
                            checkAdcCurrentChangedData();
                        }
                        // The sleep sits inside the try, so a pass that throws goes straight to
                        // the next pass without this pause. InterruptedException is logged and the
                        // loop continues.
                        Thread.sleep(REFRESH_COMMANDS_PERIOD);
                    } catch (NullPointerException | NumberFormatException | IOException ex) {
                        MainWindow.log(StandardError.SERVER, ex);
                    } catch (ClassNotFoundException | InterruptedException ex) {
                        MainWindow.log(StandardError.SYSTEM, ex);
                    }
                }
            }).start();
        }

        /**
         * Same loop shape as the GPIO listener, but it only needs a connection and polls SMS/USSD
         * answers.
         */
        static void startListenSmsUssdData() {
            new Thread(() -> {
                while (true) {
                    try {
                        if (connected) {
                            getSmsUssdData();
                        }
                        Thread.sleep(REFRESH_COMMANDS_PERIOD);
                    } catch (NullPointerException | NumberFormatException | IOException ex) {
                        MainWindow.log(StandardError.SERVER, ex);
                    } catch (InterruptedException | ClassNotFoundException ex) {
                        MainWindow.log(StandardError.SYSTEM, ex);
                    }
                }
            }).start();
        }

        /**
         * Fetches "ussd_sms" command rows answered at or after the connect time whose id is above
         * the last one shown. With a remembered id of 40 the query ends "and id > 40;", and the
         * first call uses -1. New rows go to the GPIO dialog when it exists, which is retitled, or
         * else to a new dialog.
         */
        private static void getSmsUssdData() throws IOException, ClassNotFoundException, InterruptedException, NullPointerException {
            ArrayList<CommandReportEntry> res = new ArrayList<>();
            // The last-seen id is read before the query, and the rows' ids are merged in
            // afterwards, so rows that arrive later are picked up by the next pass.
            Pair<Map<String, Integer>, List<String>> p = addQuery("SELECT * FROM `commands` WHERE `command` = 'ussd_sms' and `ans_date` >= " + MainWindow.serverSettings.getTimeConnect() + " and id > " + gpioUSSDIDMap.getOrDefault("USSD", -1L) + ";");
            Map<String, Integer> map = p.getKey();
            List<String> rows = p.getValue();
            for (String row : rows) {
                String[] values = row.split("###");
                long id = Long.parseLong(getOrDefault(values, map, "id", "-1"));
                String sans = getOrDefault(values, map, "answer");
                long com_date = Long.parseLong(getOrDefault(values, map, "com_date", "0"));
                if (sans == null || sans.equalsIgnoreCase("null")) sans = "";
                // Keeps the largest id seen: rows 41, 43, 42 leave 43 stored.
                gpioUSSDIDMap.merge("USSD", id, Math::max);
                res.add(new CommandReportEntry(
                        com_date,
                        Integer.parseInt(getOrDefault(values, map, "command_id")),
                        getOrDefault(values, map, "command").getBytes(Charset.forName("Cp1251")),
                        Long.parseLong(getOrDefault(values, map, "ans_date")),
                        sans.getBytes(Charset.forName("Cp1251")),
                        Integer.parseInt(getOrDefault(values, map, "error", "1")) == 1,
                        Long.parseLong(getOrDefault(values, map, "id")),
                        Integer.parseInt(getOrDefault(values, map, "attempts")),
                        Long.parseLong(getOrDefault(values, map, "queued", "0")),
                        getOrDefault(values, map, "imei"),
                        "SMS",
                        getOrDefault(values, map, "encapsulation")));
            }
            // Nothing new means no dialog update and no change to canceled.
            if (res.isEmpty()) return;
            if (MainWindow.crdg != null) {
                MainWindow.crdg.setTitle("SMS Information");
                MainWindow.crdg.addData(res);
            } else {
                // A new dialog is built on the Swing event thread; the entry list is handed over
                // as is.
                SwingUtilities.invokeLater(() -> {
                    CommandsReportDialog crd = new CommandsReportDialog(-1, res);
                    crd.setSize(crd.getPreferredSize());
                    crd.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    crd.setTitle("SMS Information");
                    crd.setVisible(true);
                    crd.setIconImage(MainWindow.logo);
                });
            }
            // Marks the shared static flag, which every RefreshCommands instance reads through
            // isCanceled.
            canceled = true;
        }

        /**
         * Rows with command id 8 carry a pin and a state byte. Pin 15 is shown with one of two
         * localized texts chosen by whether its state is zero; any other pin is shown as, for
         * example, {3, 1} -> "GPIO3 state = 1". Answers shorter than two bytes keep their raw
         * bytes and are still shown.
         */
        private static void checkGpioStateChangedData() throws ClassNotFoundException, IOException, InterruptedException {
            ArrayList<CommandReportEntry> result = getGpioNewData(8);
            if (!result.isEmpty()) {
                for (CommandReportEntry entry : result) {
                    byte[] ans = entry.ans;
                    // The state check below reads ans[1], so fewer than two bytes cannot be
                    // formatted.
                    if (ans.length < 2) {
                        continue;
                    }
                    String gpioState;
                    // Pin 15 gets language-table text instead of the generic format.
                    if (ans[0] == 15) {
                        gpioState = ans[1] == 0 ? MainWindow.language[450] : MainWindow.language[451];
                    } else {
                        gpioState = "GPIO" + ans[0] + " state = " + ans[1];
                    }
                    entry.ans = gpioState.getBytes();
                }
                showGpioInfoWindow(result);
                canceled = true;
            }
        }

        private static void checkAdcVoltagePeriodData() throws ClassNotFoundException, IOException, InterruptedException {
            ArrayList<CommandReportEntry> result = getGpioNewData(9);
            showGpioPeriod(result);
        }

        /**
         * Bytes 1 and 2 are turned into text by HexConverter.bytesToHex and parsed as one base-16
         * number; if that text is "012C", the answer becomes "300". Byte 0 is not used, and
         * shorter answers are left as they are.
         */
        private static void showGpioPeriod(ArrayList<CommandReportEntry> result) {
            if (!result.isEmpty()) {
                for (CommandReportEntry entry : result) {
                    byte[] ans = entry.ans;
                    if (ans.length < 3) {
                        continue;
                    }
                    // Byte 1 is the high-order part because it comes first in the hex text.
                    String hexValue = HexConverter.bytesToHex(new byte[]{ans[1], ans[2]});
                    String adcValue = String.valueOf(Integer.parseInt(hexValue, 16));
                    entry.ans = adcValue.getBytes(Charset.forName("Cp1251"));
                }
                showGpioInfoWindow(result);
                canceled = true;
            }
        }

        private static void checkAdcCurrentPeriodData() throws ClassNotFoundException, IOException, InterruptedException {
            ArrayList<CommandReportEntry> result = getGpioNewData(10);
            showGpioContent(result);
        }

        private static void checkAdcVoltageChangedData() throws ClassNotFoundException, IOException, InterruptedException {
            ArrayList<CommandReportEntry> result = getGpioNewData(11);
            showGpioPeriod(result);
        }

        private static void checkAdcCurrentChangedData() throws ClassNotFoundException, IOException, InterruptedException {
            ArrayList<CommandReportEntry> result = getGpioNewData(12);
            showGpioContent(result);
        }

        /**
         * Same two-byte decoding as showGpioPeriod, but the value is divided by 10 as a float, so
         * hex text "012C" (300) is shown as "30.0".
         */
        private static void showGpioContent(ArrayList<CommandReportEntry> result) {
            if (!result.isEmpty()) {
                for (CommandReportEntry entry : result) {
                    byte[] ans = entry.ans;
                    if (ans.length < 3) {
                        continue;
                    }
                    String hexValue = HexConverter.bytesToHex(new byte[]{ans[1], ans[2]});
                    // The float division keeps one decimal place: 305 becomes 30.5.
                    float currentValue = ((float) Integer.parseInt(hexValue, 16)) / 10;
                    String adcValue = String.valueOf(currentValue);
                    entry.ans = adcValue.getBytes(Charset.forName("Cp1251"));
                }
                showGpioInfoWindow(result);
                canceled = true;
            }
        }

        /**
         * Only acts while the GPIO listener checkbox is selected, so rows fetched while it is off
         * are counted as seen and never shown. The first batch creates the shared dialog
         * MainWindow.crdg, and later batches append to it.
         */
        private static void showGpioInfoWindow(ArrayList<CommandReportEntry> result) {
            if (MainWindow.enableGpioStateListener.isSelected()) {
                // The dialog is created once and reused by every GPIO/ADC stream and by the
                // SMS/USSD poller.
                if (MainWindow.crdg == null) {
                    CommandsReportDialog crd = new CommandsReportDialog(4, result);
                    crd.setLocationRelativeTo(MainWindow.mw);
                    crd.setIconImage(MainWindow.logo);
                    crd.setVisible(true);
                    crd.setTitle("GPIO Information");
                    crd.addData(result);
                    MainWindow.crdg = crd;
                } else {
                    MainWindow.crdg.addData(result);
                }
            }
        }

        /**
         * Returns rows for one command id answered at or after the connect time and above that
         * id's remembered maximum, then raises the maximum to the largest id in this batch. A
         * missing required column throws NullPointerException, which is caught by the listener
         * loop.
         */
        private static ArrayList<CommandReportEntry> getGpioNewData(int commandId) throws NullPointerException {
            Pair<Map<String, Integer>, List<String>> p = addQuery("SELECT * FROM `commands` WHERE `command_id` = " + commandId
                    + " and `ans_date` >= " + MainWindow.serverSettings.getTimeConnect()
                    + " and id > " + gpioUSSDIDMap.getOrDefault(String.valueOf(commandId), -1L) + ";");
            Map<String, Integer> map = p.getKey();
            List<String> rows = p.getValue();
            ArrayList<CommandReportEntry> result = new ArrayList<>();
            for (String row : rows) {
                String[] values = row.split("###");
                // A missing id counts as -1, which never raises the stored maximum.
                long id = Long.parseLong(getOrDefault(values, map, "id", "-1"));
                gpioUSSDIDMap.merge(String.valueOf(commandId), id, Math::max);
                byte[] ans = getOrDefault(values, map, "answer").getBytes(Charset.forName("Cp1251"));
                addGpioCommandReportEntryToResult(result, values, map, ans);
            }
            return result;
        }

        /**
         * Builds one entry from a GPIO/ADC row with the fixed description "GPIO". "attempts" and
         * "command_id" have no default, so a missing or null value throws and the rest of the
         * batch is abandoned.
         */
        private static void addGpioCommandReportEntryToResult(List<CommandReportEntry> result, String[] values, Map<String, Integer> map, byte[] value) {
            String sans = getOrDefault(values, map, "answer");
            long com_date = Long.parseLong(getOrDefault(values, map, "com_date", "0"));
            // A stored "null" answer becomes an empty byte array, which every formatter above
            // skips as too short.
            if (sans == null || sans.equalsIgnoreCase("null")) value = new byte[0];
            result.add(
                    new CommandReportEntry(
                            com_date,
                            Integer.parseInt(getOrDefault(values, map, "command_id")),
                            getOrDefault(values, map, "command").getBytes(Charset.forName("Cp1251")),
                            Long.parseLong(getOrDefault(values, map, "ans_date", "0")),
                            value,
                            Integer.parseInt(getOrDefault(values, map, "error", "1")) == 1,
                            Long.parseLong(getOrDefault(values, map, "id")),
                            Integer.parseInt(getOrDefault(values, map, "attempts")),
                            Long.parseLong(getOrDefault(values, map, "queued", "0")),
                            getOrDefault(values, map, "imei"),
                            "GPIO",
                            getOrDefault(values, map, "encapsulation")));
        }
    }

    public static boolean isConnected() {
        return connected;
    }

    static void forgetTasks() {
        tasks.clear();
    }

    /**
     * Connects and logs in. The steps are: drop any old connection, open the socket, discard stale
     * queries, create a fresh timer, send "login%%%encryptedPassword", and read one reply. Only
     * ACCESS sets connected. The thread then waits 3 s and runs the first device fetch itself.
     * Failures leave through breakConnection, which throws IOException unless the login had
     * already succeeded; the number l only appears in messages.
     */
    public static void connectMySqlDb(long l) throws IOException {
        MainWindow.log("Start connect: " + l);
        try {
            // The old connection is closed first, so the select thread sees a closed or null
            // sender until the new one is assigned.
            if (sender != null) {
                try {
                    sender.close();
                } catch (IOException e) {
                    MainWindow.log(StandardError.CONNECTION, e);
                }
                sender = null;
            }

            // A non-numeric port throws NumberFormatException, which takes the generic branch
            // below, so its message gets the "ServerException: " prefix.
            sender = new Sender(new Socket(dbParams[0], Integer.parseInt(dbParams[1])));
            // Requests queued for the previous connection are dropped instead of being sent on the
            // new one.
            queries.clear();
            // Tasks scheduled on the previous Timer instance remain with it.
            timer = new Timer();
            MainWindow.curLabel.setForeground(new Color(70, 68, 68));
            MainWindow.curLabel.setText(MainWindow.language[448]);
            // Only the encrypted form of the password goes on the wire, joined to the login with
            // "%%%".
            String password = PasswordUtils.encrypt(dbParams[3]);
            sender.sendMessage(dbParams[2] + "%%%" + password);
            ServiceMessage sm = ServiceMessage.deserialize(sender.getByteMessage());
            // The login reply is read directly here, not through the select thread, so no query
            // should be queued until login finishes.
            if (sm.getType() == ServiceMessageType.ACCESS) {
                MainWindow.log("Connected to DB. Address: " + dbParams[0] + ":" + dbParams[1]);
            } else {
                // A USED reply shows an error and disconnects the host. Every non-ACCESS reply
                // then reaches the failure path through the throw below.
                if (sm.getType() == ServiceMessageType.USED) {
                    MainWindow.showError(MainWindow.language[449], MainWindow.language[12]);
                    HostConnection.disconnect();
                }
                // Thrown only so that the generic catch below handles a refused login.
                throw new InterruptedException("Acme server doesn't work");
            }
            // Set before the device fetch because GetDevicesThread returns without querying while
            // connected is false.
            connected = true;
            loginResult = OK;

            MainWindow.devicesTable.setEnabled(true);

            // Resetting to 0 makes the first device request after a login carry 0 as its sync
            // time.
            lastSynchronizeDevices = 0;
            // The first device fetch starts 3 s after login, on this same thread.
            Thread.sleep(3000);
            startDeviceRefreshing();
        } catch (IOException ex) {
            MainWindow.log(StandardError.SERVER, ex);
            breakConnection(l + ": " + ex.getMessage(), true);
        } catch (Exception ex) {
            MainWindow.log(StandardError.SYSTEM, ex);
            breakConnection(l + ": " + ex.getMessage(), false);
        }
    }

    /**
     * Turns a connect failure into an IOException for the caller, with a "ServerException: "
     * prefix for anything that was not an I/O error.
     */
    private static void breakConnection(String message, boolean isIO) throws IOException {
        // After a successful login, failures are not reported to the caller.
        if (loginResult == OK)
            return;
        // With clear still 0, the lost-connection notice is not shown and only the exception is
        // thrown.
        if (clear != 0) {
            MainWindow.log("Connection to DB failed. Address: " + dbParams[0] + ":" + dbParams[1]);
            MainWindow.showSqlConnLost(true);
        }
        throw new IOException((isIO ? "" : "ServerException: ") + message);
    }

    /**
     * Puts every connection flag in its offline state, so run(), the refresh tasks and the
     * listeners all stop querying. The table and tab changes run on the Swing event thread.
     */
    public static void showDisconnect() {
        connected = false;
        lastSynchronizeDevices = 0;
        MainWindow.showSqlConnLost(true);
        loginResult = NOCONN;
        // Tab 2 is disabled, and if it was selected the view moves to tab 0, because a disabled
        // tab should not stay selected.
        SwingUtilities.invokeLater(() -> {
            MainWindow.devicesTable.setEnabled(false);
            ((NewDevsTableModel) MainWindow.newDevsTable.getModel()).abortRows();
            // Tab index 2 is fixed by the main window's layout.
            MainWindow.jTabbedPane1.setEnabledAt(2, false);
            if (MainWindow.jTabbedPane1.getSelectedIndex() == 2)
                MainWindow.jTabbedPane1.setSelectedIndex(0);
        });
    }

    /**
     * Closes the socket but keeps the sender reference, so the select thread sees a closed sender
     * and discards queued requests. The offline state is then applied through showDisconnect.
     */
    public static void disconnect() throws IOException {
        if (sender != null) {
            String closeMes = "0::close";
            MainWindow.log("Close");
            sender.close();
        }
        MainWindow.log("Disconnected. Connection to DB failed. Address: " + dbParams[0] + ":" + dbParams[1]);
        showDisconnect();
    }

    static void setRefreshPeriod(int rp) {
        refreshPeriod = rp;
    }

    /**
     * Stores the array itself, not a copy, so setIpPort edits the same array in place. Queued
     * tasks are discarded and the login state goes back to NOTREADY.
     */
    static void setDbParams(String[] p, boolean startRefreshing) throws IOException {
        dbParams = p;
        tasks.clear();
        loginResult = NOTREADY;
    }

    /**
     * Only changes host and port when a four-entry parameter set with a non-empty login and
     * password is already stored; otherwise the call has no effect.
     */
    static void setIpPort(String ip, String port, boolean startRefreshing) throws IOException {
        // Each null and emptiness check runs before the value is used, in left-to-right order.
        if (dbParams != null && dbParams.length == 4 && dbParams[2] != null && !dbParams[2].isEmpty() && dbParams[3] != null && !dbParams[3].isEmpty()) {
            dbParams[0] = ip;
            dbParams[1] = port;
            setDbParams(dbParams, startRefreshing);
        }
    }

    /**
     * Queues the work; the task itself runs later on the run() thread while connected.
     */
    static void deviceApproved(String imei, String pass, String description, boolean ipType, String address, boolean tc65, Device existingDev, String devType) {
        tasks.add(new DeviceApprovedTask(imei, pass, description, ipType, address, tc65, existingDev, devType));
    }

    /**
     * Each imPass entry is read as [imei, password, description, encapsulation]. Only the first
     * two go into the INSERT; the last two only label the report rows.
     */
    public static void sendCommandToDevs(ArrayList<String[]> imPass, byte[] command, int commandId, boolean interrupt, boolean needPass) {
        tasks.add(new InsCommandsToSend(imPass, command, commandId, interrupt, needPass));
    }

    /**
     * Inserts one command row per device and then shows or extends the commands report dialog with
     * the new rows. The dialog step runs in a finally block, so rows inserted before a failure
     * still appear.
     */
    static class InsCommandsToSend implements Callable {
        ArrayList<String[]> imPass;
        byte[] command;
        boolean interrupt;
        boolean needPass;
        int commandId;

        InsCommandsToSend(ArrayList<String[]> imPass, byte[] command, int commandId, boolean interrupt, boolean needPass) {
            this.imPass = imPass;
            this.command = command;
            this.interrupt = interrupt;
            this.needPass = needPass;
            this.commandId = commandId;
        }

        /**
         * Each device gets its own INSERT ... SELECT. For imei "123", time 1000, interrupt false,
         * command "AT" and id 5 it reads: INSERT INTO commands (imei, queued, interrupt, command,
         * command_id, encapsulation) SELECT '123',1000,false,'AT',5, encapsulation FROM devices
         * WHERE devices.imei='123'; A device with no row in devices gets no command.
         */
        @Override
        public Void call() {
            // One server-clock timestamp is used for every device in this batch, so they all share
            // the same queued value.
            long currentTime = MainWindow.serverSettings.currentServerTimeMillis();
            String prefixQuery = "INSERT INTO commands (imei, queued, interrupt, command, command_id, encapsulation) SELECT ";
            ArrayList<CommandReportEntry> data = new ArrayList<>();
            try {
                for (String[] ip : imPass) {
                    String query = prefixQuery;
                    query += "'" + ip[0] + "',";
                    query += currentTime + ",";
                    query += String.valueOf(interrupt) + ",";
                    byte[] comm;
                    // With needPass, the device password's UTF-8 bytes are prepended: password
                    // "1234" with command "AT" is stored as "1234AT". The report entry below keeps
                    // the command without the password.
                    if (needPass) {
                        byte[] pass = ip[1].getBytes(StandardCharsets.UTF_8);
                        comm = new byte[pass.length + command.length];
                        System.arraycopy(pass, 0, comm, 0, pass.length);
                        System.arraycopy(command, 0, comm, pass.length, command.length);
                    } else comm = command;
                    // Every ';' in the command text becomes "###;": "a;b" is sent as "a###;b".
                    query += "'" + new String(comm).replaceAll(";", "###;") + "',";
                    // encapsulation is copied from the device's own row by the SELECT part.
                    query += commandId + ", encapsulation FROM devices WHERE devices.imei=";
                    query += "'" + ip[0] + "';";
                    // The first returned row is read as the new command's id.
                    Pair<Map<String, Integer>, List<String>> p = addQuery(query);
                    List<String> ids = p.getValue();
                    MainWindow.log("Send inc command: " + ip[0] + " - time: " + currentTime + " - command: " + Arrays.toString(command) + " - commandId: " + commandId);
                    // With no row returned, the command is only logged and gets no report entry. A
                    // header-only reply yields one empty row, whose parse throws and skips the
                    // remaining devices.
                    if (ids.size() > 0)
                        data.add(new CommandReportEntry(0, commandId, command, 0, new byte[0], false, Long.parseLong(ids.get(0)), 0, currentTime, ip[0], ip[2], ip[3]));
                    else
                        MainWindow.log("No genereated keys for command: " + new String(command));
                }
                // Called once after all inserts, not once per device.
                HostConnection.commandDevices();
            } catch (NullPointerException | NumberFormatException e) {
                MainWindow.log(StandardError.SERVER, e);
            } finally {
                // The dialog is updated on the Swing event thread, which also makes scheduling and
                // extending the poller happen on that one thread.
                SwingUtilities.invokeLater(() -> {
                    if (MainWindow.crd == null) {
                        MainWindow.crd = new CommandsReportDialog(-1, data);
                        MainWindow.crd.setLocationRelativeTo(MainWindow.mw);
                        MainWindow.crd.setIconImage(MainWindow.logo);
                        MainWindow.crd.setVisible(true);
                        // The first batch creates the poller over the same list the dialog was
                        // given.
                        scheduleCommandsRefresh(data);
                    } else {
                        MainWindow.crd.addData(data);
                        addDataToCommandsRefresh(data);
                        // A poller that has stopped is restarted, and it now covers the whole
                        // accumulated list.
                        if (commandsRefreshTt == null || commandsRefreshTt.isCanceled())
                            scheduleCommandsRefresh(data);
                    }
                    // Shows completed and total counts, for example "… 3(5)".
                    MainWindow.crd.setTitle(MainWindow.language[386] + " " + MainWindow.crd.getCompleteCount() + "(" + MainWindow.crd.getAllCount() + ")");

                });
            }
            return null;
        }
    }

    /**
     * Applies the fields of an approved device, either to an existing Device in place or to a new
     * Device built from "key=value" pairs. It then runs EditDeviceTask synchronously with
     * passChanged set, so the given password is saved.
     */
    static class DeviceApprovedTask implements Callable {

        String imei;
        String pass;
        String description;
        boolean ipType;
        String address;
        boolean tc65;
        Device existingDev;
        String devType;

        DeviceApprovedTask(String imei, String pass, String description, boolean ipType, String address, boolean tc65, Device existingDev, String devType) {
            this.imei = imei;
            this.pass = pass;
            this.description = description;
            this.ipType = ipType;
            this.address = address;
            this.tc65 = tc65;
            this.existingDev = existingDev;
            this.devType = devType;
        }

        /**
         * NullPointerException and NumberFormatException, for example from a non-numeric port, are
         * logged and the device is not saved.
         */
        @Override
        public Void call() {
            try {
                Device newDev;
                // The existing object is changed in place, so anything else holding it sees the
                // new values before the server edit is done.
                if (existingDev != null) {
                    existingDev.setDescription(description);
                    existingDev.setDevType(devType);
                    existingDev.setTC65(tc65);
                    existingDev.setPassword(pass);
                    if (!address.isEmpty()) {
                        // An address with more than one ':' splits into more than two parts, so
                        // the existing IP and port are left unchanged.
                        String p[] = address.split(ipType ? ":" : " \\(");
                        if (p.length == 2) {
                            existingDev.setIP(p[0]);
                            // "7)" becomes 7 by dropping the closing character.
                            existingDev.setPort(Integer.parseInt(ipType ? p[1] : p[1].substring(0, p[1].length() - 1)));
                        }
                    } else {
                        existingDev.setIP(null);
                        existingDev.setPort(0);
                    }
                    newDev = existingDev;
                } else {
                    // The new device is described as a "~"-separated list of "key=value" fields,
                    // read in order by the Device constructor.
                    String params;
                    if (!address.isEmpty()) {
                        String p[] = address.split(ipType ? ":" : " \\(");
                        // When the address does not split into two parts, ip is left empty and
                        // port is "0".
                        params = "imei=" + imei + "~description=" + description + "~timetable=~" + "type=" + ipType + "~phone1=~phone2=" + "~modbus=~otap=~password=" + pass + "~ip=" + (p.length == 2 ? p[0] : "") + "~port=" + (p.length == 2 ? (ipType ? p[1] : p[1].substring(0, p[1].length() - 1)) : "0") + "~tc65=" + tc65 + "~devType=" + devType;
                    } else {
                        params = "imei=" + imei + "~description=" + description + "~timetable=~" + "type=" + ipType + "~phone1=~phone2=" + "~modbus=~otap=~password=" + pass + "~tc65=" + tc65 + "~devType=" + devType;
                    }
                    // The limit of -1 keeps trailing empty fields; without it, a string ending in
                    // "~" would lose its last entry.
                    newDev = new Device(params.split("~", -1));
                }
                // Runs inline on this task's thread instead of being queued, so the edit happens
                // right after the approval.
                new EditDeviceTask(newDev, true).call();
            } catch (NullPointerException | NumberFormatException e) {
                MainWindow.log(StandardError.SERVER, e);
            }
            return null;
        }
    }

    private static void rollback() {
        addQuery("ROLLBACK");
    }

    public static void editDevice(Device dev, boolean passChanged) {
        tasks.add(new EditDeviceTask(dev, passChanged));
    }


    /**
     * Loads the device's current stored state, then asks HostConnection to apply the edit with
     * both the new and the old Device. The edit is refused with an error dialog when the stored
     * device is blocked for the current user.
     */
    static class EditDeviceTask implements Callable {
        Device newDev;
        boolean passChanged;

        EditDeviceTask(Device newDev, boolean passChanged) {
            this.newDev = newDev;
            this.passChanged = passChanged;
        }

        /**
         * If the query returns no row, nothing happens. Because the query uses inner joins, a
         * device with no deviceHistory row or no sessions row is never edited.
         */
        @Override
        public Void call() {
            try {
                // The imei is inserted without quotes, so it is compared as a number. The IN
                // conditions pick the newest history and session row per device.
                Pair<Map<String, Integer>, List<String>> p = addQuery(ServiceMessageType.DEVICEINFO,
                        "SELECT devices.*, deviceHistory.*, sessions.* FROM devices " +
                                "JOIN deviceHistory ON devices.imei = deviceHistory.imei " +
                                "JOIN sessions ON devices.imei = sessions.imei " +
                                "WHERE devices.imei=(" + newDev.getImei() + ") " +
                                "AND deviceHistory.id IN (SELECT max(id) FROM deviceHistory GROUP BY imei)" +
                                "AND sessions.id IN (SELECT max(id) FROM sessions GROUP BY imei) " +
                                "LIMIT 1;");
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                // Only the first row is used; LIMIT 1 already keeps it to one.
                if (rows.size() > 0) {
                    String row = rows.get(0);
                    String[] values = row.split("###");
                    int state = Integer.parseInt(getOrDefault(values, map, "state"));
                    Device oldDev = new Device(
                            getOrDefault(values, map, "imei"),
                            getOrDefault(values, map, "ips"),
                            getOrDefault(values, map, "description"),
                            state,
                            Integer.parseInt(getOrDefault(values, map, "ports")),
                            Byte.parseByte(getOrDefault(values, map, "channel")),
                            Integer.parseInt(getOrDefault(values, map, "firmware")),
                            Integer.parseInt(getOrDefault(values, map, "sim")),
                            getOrDefault(values, map, "phone1"),
                            getOrDefault(values, map, "phone2"),
                            getOrDefault(values, map, "otap"),
                            getOrDefault(values, map, "csq"),
                            getOrDefault(values, map, "timetable"),
                            getOrDefault(values, map, "password"),
                            Boolean.parseBoolean(getOrDefault(values, map, "isserver")),
                            getOrDefault(values, map, "serveraddress"),
                            Boolean.parseBoolean(getOrDefault(values, map, "delivery")),
                            Integer.parseInt(getOrDefault(values, map, "revision")),
                            getOrDefault(values, map, "interfaces"),
                            getOrDefault(values, map, "hardware"),
                            getOrDefault(values, map, "encapsulation"),
                            getOrDefault(values, map, "devtype"),
                            Boolean.parseBoolean(getOrDefault(values, map, "callback")),
                            getOrDefault(values, map, "disdate"),
                            Long.parseLong(getOrDefault(values, map, "blocked")),
                            Gpio.parse(getOrDefault(values, map, "gpio", ""))
                    );

                    // Without a password change, the stored password is copied so the edit does
                    // not overwrite it with whatever the new Device holds.
                    if (!passChanged) {
                        newDev.setPassword(oldDev.getPassword());
                    }
                    // The block check uses the current login name.
                    if (!oldDev.isBlocked(MainWindow.user_name)) {
                        HostConnection.editDevice(newDev, oldDev);
                    } else {
                        MainWindow.showError(MainWindow.language[11] + " " + MainWindow.language[319],
                                MainWindow.language[12]);
                    }
                }
            } catch (NullPointerException | NumberFormatException e) {
                MainWindow.log(StandardError.SERVER, e);
            }
            return null;
        }
    }

    /**
     * Queues removal; the list is fixed-size and backed by the given array.
     */
    static void removeDevices(String[] imeis) {
        tasks.add(new RemoveDevices(imeis));
    }

    /**
     * Hands the imei list to HostConnection when the task runs.
     */
    static class RemoveDevices implements Callable {
        List<String> imeis;

        RemoveDevices(String[] imeis) {
            this.imeis = Arrays.asList(imeis);
        }

        @Override
        public Void call() {
            if (imeis == null) return null;
            HostConnection.removeDevices(imeis);
            return null;
        }
    }

    /**
     * Runs the fetch on the calling thread: first the connecting thread, later the timer thread.
     * Each fetch schedules the next one in its finally block.
     */
    static void startDeviceRefreshing() {
        new GetDevicesThread().call();
    }

    /**
     * Server time at which the last successful device fetch started. It is sent before "~~" in
     * every DEVICELIST request and reset to 0 on connect and disconnect.
     */
    private static long lastSynchronizeDevices = 0;

    /**
     * Fetches the device list page by page and hands it to the devices table. It always schedules
     * the next fetch, even when it returns early or fails.
     */
    static class GetDevicesThread implements Callable<Void> {
        @Override
        public Void call() {
            List<Device> dev = new ArrayList<Device>();
            // The start time is taken before the first query, so changes made while the fetch runs
            // fall after the sync time stored at the end.
            long start = MainWindow.serverSettings == null ? System.currentTimeMillis() : MainWindow.serverSettings.currentServerTimeMillis();
            String modeUpdate = "ERROR";
            // True only when no connection has been set up yet; it stops a first-time failure from
            // showing the lost-connection notice.
            boolean firstConn = sender == null;
            try {
                // Returning here still runs the finally block: an empty list goes to the table
                // with mode ERROR, and the next fetch is still scheduled.
                if (MainWindow.loginPanel.isVisible() || !connected) return null;
                Pair<Map<String, Integer>, List<String>> p;
                List<String> rows;
                long n = -1;
                // Pages are 1000 rows, keyed on imei: the first page asks for imeis above -1, and
                // each later page for imeis above the largest one seen so far.
                int pageSize = getDevicePageSize();
                // Device list is fetched page by page, ordered by imei
                do {
                    // Request text is "<sync time>~~<filter>". For example "0~~WHERE devices.imei
                    // > -1..." asks with sync time 0.
                    p = addQuery(ServiceMessageType.DEVICELIST, lastSynchronizeDevices + "~~WHERE devices.imei > " + n + "LIMIT " + pageSize + ";");
                    Map<String, Integer> map = p.getKey();
                    rows = p.getValue();
                    // Maps the reply's mode position back to a word. A missing marker defaults to
                    // position 2 (ERROR); 0 gives ALL and 1 gives NEW; an unknown word, stored as
                    // -1, becomes (-1 + 4) % 4 = 3, which is PACKETTOOBIG.
                    modeUpdate = cacheConst.get((map.getOrDefault("~~", cacheConst.size() - 2) + cacheConst.size()) % cacheConst.size());
                    for (String row : rows) {
                        String[] values = row.split("###");
                        // Tracks the highest imei, which becomes the lower bound for the next
                        // page.
                        n = Math.max(Long.parseLong(getOrDefault(values, map, "imei")), n);
                        int state = Integer.parseInt(getOrDefault(values, map, "state"));
                        dev.add(new Device(
                                getOrDefault(values, map, "imei"),
                                getOrDefault(values, map, "ips"),
                                getOrDefault(values, map, "description"),
                                state,
                                Integer.parseInt(getOrDefault(values, map, "ports")),
                                Byte.parseByte(getOrDefault(values, map, "channel")),
                                Integer.parseInt(getOrDefault(values, map, "firmware")),
                                Integer.parseInt(getOrDefault(values, map, "sim")),
                                getOrDefault(values, map, "phone1"),
                                getOrDefault(values, map, "phone2"),
                                getOrDefault(values, map, "otap"),
                                getOrDefault(values, map, "csq"),
                                getOrDefault(values, map, "timetable"),
                                getOrDefault(values, map, "password"),
                                Boolean.parseBoolean(getOrDefault(values, map, "isserver")),
                                getOrDefault(values, map, "serveraddress"),
                                Boolean.parseBoolean(getOrDefault(values, map, "delivery")),
                                Integer.parseInt(getOrDefault(values, map, "revision")),
                                getOrDefault(values, map, "interfaces"),
                                getOrDefault(values, map, "hardware"),
                                getOrDefault(values, map, "encapsulation"),
                                getOrDefault(values, map, "devtype"),
                                Boolean.parseBoolean(getOrDefault(values, map, "callback")),
                                getOrDefault(values, map, "disdate"),
                                Long.parseLong(getOrDefault(values, map, "blocked")),
                                Gpio.parse(getOrDefault(values, map, "gpio", ""))

                        ));
                    }
                } while (rows.size() >= pageSize && modeUpdate.equals("ALL"));
            } catch (Exception e) {
                MainWindow.log(StandardError.SERVER, e);
            } finally {
                // Copies are needed because the lambda below may only capture effectively final
                // values.
                boolean isAll = modeUpdate.equals("ALL");
                String finalModeUpdate = modeUpdate;
                SwingUtilities.invokeLater(() -> {
                    // Timer callback for the next fetch. It only fetches when more than 10 s of
                    // server time have passed since clear.
                    TimerTask tt = new TimerTask() {
                        @Override
                        public void run() {
                            // Otherwise the chain of fetches stops here until
                            // startDeviceRefreshing is called again.
                            if (MainWindow.serverSettings.currentServerTimeMillis() - clear > 10 * 1000) {
                                startDeviceRefreshing();
                            }
                        }
                    };
                    // The delay comes from the client settings, 1000 ms when unreadable. It is
                    // scheduled on whichever Timer is current at this moment.
                    timer.schedule(tt, getDeviceRefreshPeriod());
                    // isAll tells the table model whether this list is complete; a model failure
                    // skips the status update and keeps the old sync time.
                    try {
                        ((DeviceTableModel) (MainWindow.devicesTable.getModel())).setDataVector(dev, isAll, false);
                    } catch (Exception e) {
                        MainWindow.log("CONCURRENT: " + e + " " + e.getMessage());
                        return;
                    }
                    // A connection lost during this fetch, after a previous connection existed, is
                    // reported here instead of updating the status text.
                    if (!firstConn && !connected) {
                        MainWindow.showSqlConnLost(true);
                        MainWindow.log("Connection to DB failed. Address: " + dbParams[0] + ":" + dbParams[1]);
                        return;
                    }
                    // After an ERROR reply the old sync time stays, so the next request asks from
                    // the same point again.
                    if (!finalModeUpdate.equals("ERROR"))
                        lastSynchronizeDevices = start;
                    // The status label is only updated when connected and the login panel is not
                    // on screen.
                    if (connected && !MainWindow.loginPanel.isShowing()) {
                        MainWindow.curLabel.setForeground(new Color(70, 68, 68));
                        MainWindow.curLabel.setText(DeviceTableModel.getCurText());
                    }
                });
            }
            return null;
        }
    }

    public static int getDevicePageSize() {
        return 1000;
    }

    static void getAllConnectionsReport(Date one, Date two) {
        tasks.add(new GetAllConnectionsReport(one, two));
    }

    /**
     * Totals sessions per device over a date range: session count, traffic and connected time.
     * Only devices known to DeviceTableModel are included, and grand totals are also shown.
     */
    public static class GetAllConnectionsReport implements Callable {
        private final Date one;
        private final Date two;

        GetAllConnectionsReport(Date one, Date two) {
            this.one = one;
            this.two = two;
        }

        /**
         * Sums one mapped field over all entries, giving 0 for an empty list.
         */
        private long reduceList(List<AllConnectionsReportEntry> data, Function<AllConnectionsReportEntry, Long> mapper) {
            return data.stream().map(mapper).reduce(Long::sum).orElse(0L);
        }

        /**
         * The mode read from the reply chooses the message for an empty result: mode 3, the
         * position of PACKETTOOBIG, shows a different text. It stays 2 if the query fails before
         * the map is read, and 0 when the reply carries no mode.
         */
        @Override
        public Void call() {
            ArrayList<AllConnectionsReportEntry> data = new ArrayList<>();
            long allTime = 0, allTraffic = 0;
            // Starts at 2 so a failure before the reply is read does not show the mode-3 message.
            int modeUpdate = 2;
            try {
                Pair<Map<String, Integer>, List<String>> p = addQuery("SELECT * FROM sessions WHERE conndate >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime()) + " AND conndate <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime()) + ";");
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                // The reply mode is read before the rows are parsed, so a parse failure later
                // still keeps it.
                modeUpdate = map.getOrDefault("~~", 0);
                // per imei: sessions count, traffic, connected time
                Map<String, List<Long>> imeiData = new HashMap<>();
                for (String row : rows) {
                    MainWindow.log(row);
                    String[] values = row.split("###");
                    long conndate = Long.parseLong(getOrDefault(values, map, "conndate", "0"));
                    long disdate = Long.parseLong(getOrDefault(values, map, "disdate", "0"));
                    // A session with no later disconnect time counts 0 ms. Sessions (100,160) and
                    // (200,150) give 60 and 0.
                    long time = (disdate > conndate) ? disdate - conndate : 0;
                    long traffic = Long.parseLong(getOrDefault(values, map, "traffic", "0"));
                    // Per imei the value is [count, traffic, time], summed position by position:
                    // traffic 5 and 7 with times 60 and 0 give [2, 12, 60]. The list is wrapped in
                    // a new ArrayList because the merge function changes it in place, which
                    // List.of would reject.
                    imeiData.merge(getOrDefault(values, map, "imei"), new ArrayList<>(List.of(1L, traffic, time)), (current, next) -> {
                        for (int i = 0; i < current.size(); i++) {
                            current.set(i, current.get(i) + next.get(i));
                        }
                        return current;
                    });
                }
                // Devices not in the local table are left out of both the rows and the totals.
                Map<String, Device> devices = DeviceTableModel.getDevices(imeiData.keySet());
                for (Map.Entry<String, List<Long>> row : imeiData.entrySet()) {
                    String imei = row.getKey();
                    List<Long> list = row.getValue();
                    // The grand totals add only the devices that are shown.
                    if (devices.containsKey(imei)) {

                        data.add(new AllConnectionsReportEntry((int) (long) list.get(0), list.get(1), list.get(2),
                                imei, devices.get(imei).getDescription()));
                        allTraffic += list.get(1);
                        allTime += list.get(2);

                    }

                }
            } catch (NullPointerException | NumberFormatException e) {
                MainWindow.log(StandardError.SERVER, e);
            }
            // An empty report shows a message instead of a window.
            if (data.isEmpty()) {
                int finalModeUpdate = modeUpdate;
                SwingUtilities.invokeLater(() -> MainWindow.showMessage(
                        MainWindow.language[finalModeUpdate == 3 ? 474 : 89], MainWindow.language[217]));
            } else {
                long time = allTime;
                long traffic = allTraffic;
                SwingUtilities.invokeLater(() -> {
                    ReportWindow rw = new ReportWindow(0, data, time, traffic);
                    rw.setLocationRelativeTo(MainWindow.mw);
                    rw.setTitle(MainWindow.language[437].replaceAll("</?html>", "").replaceAll("<br>", " "));
                    rw.setVisible(true);
                });
            }
            // Called whether or not the report succeeded.
            MainWindow.reportLoaded("ALL", isConnected());
            return null;
        }
    }

    static void getAllCommandsReport(Date one, Date two) {
        tasks.add(new GetAllCommandsReport(one, two));
    }

    /**
     * Lists every command queued within the date range, across all devices.
     */
    public static class GetAllCommandsReport implements Callable {
        private final Date one;
        private final Date two;

        GetAllCommandsReport(Date one, Date two) {
            this.one = one;
            this.two = two;
        }

        /**
         * "attempts" has no default here, so a row without it throws and stops the loop; rows
         * already parsed are still shown.
         */
        @Override
        public Void call() {
            ArrayList<CommandReportEntry> data = new ArrayList<>();
            // Range is inclusive at both ends, on the queued time.
            String query = "SELECT commands.* FROM commands WHERE queued >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime()) + " AND queued <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime()) + ";";
            int modeUpdate = 2;
            try {
                Pair<Map<String, Integer>, List<String>> p = addQuery(query);
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                for (String row : rows) {
                    String[] values = row.split("###");
                    String sans = getOrDefault(values, map, "answer");
                    long com_date = Long.parseLong(getOrDefault(values, map, "com_date", "0"));
                    if (sans == null || sans.equalsIgnoreCase("null")) sans = "";
                    byte[] com_answer = sans.getBytes(Charset.forName("Cp1251"));
                    int command_id = Integer.parseInt(getOrDefault(values, map, "command_id"));
                    // Same hex decoding as the command poller: "0A1F" becomes {10, 31}.
                    if (command_id == Command.TEMPID || command_id == Command.GETGPIOID || command_id == Command.GETCOMID)
                        com_answer = CommandReportThread.parseRadix16(sans, com_answer);
                    data.add(new CommandReportEntry(
                            com_date,
                            Integer.parseInt(getOrDefault(values, map, "command_id")),
                            getOrDefault(values, map, "command").getBytes(Charset.forName("Cp1251")),
                            Long.parseLong(getOrDefault(values, map, "ans_date", "0")),
                            com_answer,
                            Integer.parseInt(getOrDefault(values, map, "error", "1")) == 1,
                            Long.parseLong(getOrDefault(values, map, "id")),
                            Integer.parseInt(getOrDefault(values, map, "attempts")),
                            Long.parseLong(getOrDefault(values, map, "queued", "0")),
                            getOrDefault(values, map, "imei"),
                            DeviceTableModel.getDeviceNotNull(getOrDefault(values, map, "imei")).getDescription(),
                            getOrDefault(values, map, "encapsulation")));
                }
            } catch (NullPointerException | NumberFormatException e) {
                MainWindow.log(StandardError.SERVER, e);
            }
            if (data.isEmpty()) {
                int finalModeUpdate = modeUpdate;
                SwingUtilities.invokeLater(() -> MainWindow.showMessage(
                        MainWindow.language[finalModeUpdate == 3 ? 474 : 89], MainWindow.language[217]));
            } else {
                SwingUtilities.invokeLater(() -> {
                    CommandsReportDialog crd = new CommandsReportDialog(5, data);
                    crd.setSize(crd.getPreferredSize());
                    crd.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    crd.setTitle(MainWindow.language[440]);
                    crd.setVisible(true);
                    crd.setIconImage(MainWindow.logo);
                });
            }
            MainWindow.reportLoaded("ALL", isConnected());
            return null;
        }
    }

    static void getAllWarnsReport(Date one, Date two) {
        tasks.add(new GetAllWarnsReport(one, two));
    }

    /**
     * Lists command rows with id 8 or 6 answered in the date range across all devices. GPIO
     * readings are split into one entry per pin, and only entries where a pin enters the warning
     * state are kept.
     */
    public static class GetAllWarnsReport implements Callable {
        private final Date one;
        private final Date two;

        GetAllWarnsReport(Date one, Date two) {
            this.one = one;
            this.two = two;
        }

        /**
         * The Callable result is always null; the output goes to a dialog or a message.
         */
        @Override
        public Void call() {
            ArrayList<CommandReportEntry> data = new ArrayList<>();
            // The query has no ORDER BY, so filterGpioWarn sees rows in whatever order the server
            // returns them.
            String query = "SELECT commands.* FROM commands WHERE (command_id = 8 OR command_id = 6) AND ans_date >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime()) + " AND ans_date <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime()) + ";";
            int modeUpdate = 2;
            try {
                Pair<Map<String, Integer>, List<String>> p = addQuery(query);
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                for (String row : rows) {
                    String[] values = row.split("###");
                    String sans = getOrDefault(values, map, "answer");
                    long com_date = Long.parseLong(getOrDefault(values, map, "com_date", "0"));
                    if (sans == null || sans.equalsIgnoreCase("null")) sans = "";
                    byte[] answer = sans.getBytes(Charset.forName("Cp1251"));
                    int command_id = Integer.parseInt(getOrDefault(values, map, "command_id"));
                    // Readings are decoded from hex, and up to three pins are walked, numbered 1
                    // to 3 regardless of how many bytes each pin uses. Each pin becomes an id-8
                    // entry holding {pin, state}.
                    if (command_id == Command.GETGPIOID) {
                        answer = CommandReportThread.parseRadix16(sans, answer);
                        byte gpio = 1;
                        // i steps by one per pin, plus any extra bytes skipped inside the body;
                        // the loop stops after pin 3 or at the end of the answer.
                        for (int i = 0; i < answer.length && gpio < 4; i++, gpio++) {
                            byte state = 2;

                            // Works on the signed byte. 0x82 (-126): bits 7-6 are 10 and bits 4-2
                            // are 000, so state = bit 1 = 1.
                            if (((answer[i] >> 6) & 3) == 2 && (((answer[i] >> 2) & 7) == 0)) {
                                state = (byte) ((answer[i] & 2) >> 1);
                            } else {
                                // Otherwise, when bit 6 is clear and bits 4-2 are at most 3, the
                                // extra bytes are skipped. For 0x04, bits 4-2 are 001, so i += 2
                                // and the next pin is read at index 3. Such a pin keeps state 2.
                                if (((answer[i] >> 6) & 1) != 1 && ((answer[i] >> 2) & 7) <= 3) {
                                    if (((answer[i] >> 2) & 7) == 1 || ((answer[i] >> 2) & 7) == 2) {
                                        i += 2;
                                    } else {
                                        i += 4;
                                    }
                                }
                            }
                            // The answer becomes exactly two bytes, {pin, state}, which is what
                            // filterGpioWarn reads.
                            WarnReportThread.addCommandEntry(data, map, values, 8, com_date, new byte[]{gpio, state});

                        }
                    } else {
                        WarnReportThread.addCommandEntry(data, map, values, command_id, com_date, answer);
                    }
                }
                // The other entries, with id 8 or other ids, go through the filter with their raw
                // bytes, so each needs at least two.
                filterGpioWarn(data);
            } catch (NullPointerException | NumberFormatException e) {
                MainWindow.log(StandardError.SERVER, e);
            }
            if (data.isEmpty()) {
                int finalModeUpdate = modeUpdate;
                SwingUtilities.invokeLater(() -> MainWindow.showMessage(
                        MainWindow.language[finalModeUpdate == 3 ? 474 : 89], MainWindow.language[217]));
            } else {
                SwingUtilities.invokeLater(() -> {
                    CommandsReportDialog crd = new CommandsReportDialog(6, data);
                    crd.setSize(crd.getPreferredSize());
                    crd.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    crd.setTitle(MainWindow.language[472]);
                    crd.setVisible(true);
                    crd.setIconImage(MainWindow.logo);
                });
            }
            MainWindow.reportLoaded("ALL", isConnected());
            return null;
        }

        /**
         * Per (imei, pin), keeps only entries where the pin goes from not warning to warning. For
         * one pin the sequence warn, warn, ok, warn keeps the first and the fourth. Whether an
         * entry warns is decided by DeliveryPanel.getGpioRule returning 1 for {ans[0], ans[1]}.
         */
        private static void filterGpioWarn(ArrayList<CommandReportEntry> data) {
            ArrayList<CommandReportEntry> tmp = new ArrayList<>();
            Map<Pair<String, Byte>, Boolean> warn = new HashMap<>();
            // Earlier rows set the state that later rows are compared against, so the result
            // depends on list order.
            for (int i = 0; i < data.size(); i++) {
                boolean dataWarn = DeliveryPanel.getGpioRule(new Gpio(data.get(i).ans[0], data.get(i).ans[1], 0)) == 1;
                Pair<String, Byte> p = new Pair<>(data.get(i).imei, data.get(i).ans[0]);
                boolean imeiWarn = warn.getOrDefault(p, false);
                MainWindow.log("Warn?" + i + ": " + p.getKey() + " " + (int) data.get(i).ans[0] + " " + (int) data.get(i).ans[1] + " " + dataWarn + "/" + imeiWarn);
                // A repeated warning is dropped, and a non-warning entry only resets the pair; it
                // is never kept.
                if (dataWarn && !imeiWarn) {
                    tmp.add(data.get(i));
                    warn.put(p, true);
                } else if (!dataWarn && imeiWarn) {
                    warn.put(p, false);
                }
            }
            data.clear();
            data.addAll(tmp);

        }
    }

    static void getDevicesReport(Date one, Date two) {
        tasks.add(new GetDeviceReportThread(one, two));
    }

    /**
     * Lists device history rows joined with device details, in ascending id order, and shows them
     * in the shared devices report dialog.
     */
    public static class GetDeviceReportThread implements Callable {
        private final Date one;
        private final Date two;

        GetDeviceReportThread(Date one, Date two) {
            this.one = one;
            this.two = two;
        }

        @Override
        public Void call() {
            ArrayList<DevicesReportEntry> data = new ArrayList<>();
            int modeUpdate = 2;
            try {
                Pair<Map<String, Integer>, List<String>> p = addQuery(
                        "SELECT * FROM deviceHistory JOIN devices ON devices.imei = deviceHistory.imei WHERE deviceHistory.date >= " +
                                MainWindow.serverSettings.serverTimeMillis(one.getTime()) + " AND deviceHistory.date <= " +
                                MainWindow.serverSettings.serverTimeMillis(two.getTime()) + " ORDER BY id ASC;");
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                for (String row : rows) {
                    String[] values = row.split("###");

                    String address = getOrDefault(values, map, "address");
                    // Only the "COM" prefix decides the connection type.
                    boolean typeOfConnection = !address.startsWith("COM");
                    data.add(new DevicesReportEntry(
                            Long.parseLong(getOrDefault(values, map, "date")),
                            Integer.parseInt(getOrDefault(values, map, "action")),
                            getOrDefault(values, map, "imei"),
                            getOrDefault(values, map, "description"),
                            getOrDefault(values, map, "devtype").equalsIgnoreCase("TC65"),
                            typeOfConnection,
                            address.substring(typeOfConnection ? 0 : 3, address.indexOf(':')),
                            Integer.parseInt(address.substring(address.indexOf(':') + 1)),
                            getOrDefault(values, map, "phone1"),
                            getOrDefault(values, map, "phone2"),
                            getOrDefault(values, map, "firmware") + "." + getOrDefault(values, map, "revision"),
                            getOrDefault(values, map, "otap"),
                            getOrDefault(values, map, "devtype")
                    ));
                }
            } catch (NullPointerException | NumberFormatException e) {
                MainWindow.log(StandardError.SERVER, e);
            }
            if (data.isEmpty()) {
                int finalModeUpdate = modeUpdate;
                SwingUtilities.invokeLater(() -> MainWindow.showMessage(
                        MainWindow.language[finalModeUpdate == 3 ? 474 : 89], MainWindow.language[217]));
            } else {
                SwingUtilities.invokeLater(() -> {
                    ((DevicesReportTableModel) MainWindow.devicesReportTable.getModel()).setDataVector(data);
                    MainWindow.devicesReportDialog.setTitle(MainWindow.language[445]);
                    MainWindow.devicesReportDialog.setSize(MainWindow.devicesReportDialog.getPreferredSize());
                    MainWindow.devicesReportDialog.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    MainWindow.devicesReportDialog.setVisible(true);
                });
            }
            MainWindow.reportLoaded("ALL", isConnected());
            return null;
        }
    }

    static void getCommandSettingsReport(Date d1, Date d2, String imei) {
        tasks.add(new CommandReportThread(d1, d2, imei, 3));
    }

    static void getCommandStateReport(Date d1, Date d2, String imei) {
        tasks.add(new CommandReportThread(d1, d2, imei, 2));
    }

    static void getCommandGpioReport(Date d1, Date d2, String imei) {
        tasks.add(new CommandReportThread(d1, d2, imei, 1));
    }

    /**
     * Lists one device's commands from one group (1, 2 or 3, chosen by the three getCommand...
     * methods) that were queued or answered in the date range. It joins commands_list so an empty
     * command text can fall back to raw_command.
     */
    private static class CommandReportThread implements Callable {
        private final Date one;
        private final Date two;
        private final String imei;
        private final int group;

        CommandReportThread(Date one, Date two, String imei, int group) {
            this.one = one;
            this.two = two;
            this.imei = imei;
            this.group = group;
        }

        // Input made only of 0-9/A-F is read as 4-digit hex character codes; anything else is returned as is
        static String ConvertToText(String input) {
            boolean all = true;
            int digit0 = 48;
            int digit9 = 57;
            int upperA = 65;
            int upperF = 70;
            // Stops at the first character outside 0-9 and A-F; lowercase letters count as
            // outside.
            for (int v = 0; v < input.length(); v++) {
                boolean cond = (input.charAt(v) >= digit0 && input.charAt(v) <= digit9)
                        || (input.charAt(v) >= upperA && input.charAt(v) <= upperF);
                all = all && cond;
                if (!cond) {
                    break;
                }
            }
            StringBuilder result = new StringBuilder();
            // Empty input passes the check and gives "". Leftover characters beyond a multiple of
            // 4 are dropped: "004800" gives one character, 0x0048.
            if (all) {
                // "00480069" gives code points 0x48 and 0x69, which is "Hi".
                for (int i = 0; i + 4 <= input.length(); i += 4) {
                    String chunk = input.substring(i, i + 4);
                    int code = Integer.valueOf(chunk, 16);
                    result.append((char) code);
                }
            } else result = new StringBuilder(input);
            return result.toString();
        }

        /**
         * Hex answers are decoded to bytes, and USSD answers are turned into readable text through
         * ConvertToText before the entries are built.
         */
        @Override
        public Void call() {
            ArrayList<CommandReportEntry> data = new ArrayList<>();
            int modeUpdate = 2;
            try {
                // The imei is quoted as text here, and commands_list.command is exposed as
                // raw_command for addCommandEntry.
                Pair<Map<String, Integer>, List<String>> p = addQuery(
                        "SELECT commands.*, commands_list.command as raw_command FROM commands LEFT OUTER JOIN commands_list ON (commands.command_id = commands_list.id) WHERE " +
                                "imei = '" + imei +
                                "' AND ((queued >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime()) + " AND queued <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime()) + ") " +
                                "OR (ans_date >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime()) + " AND ans_date <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime()) + ")) " +
                                "AND command_id IN (SELECT id FROM commands_list WHERE `comGroup` = " + group + ") " +
                                "ORDER BY id;");
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                for (String row : rows) {
                    String[] values = row.split("###");
                    String sans = getOrDefault(values, map, "answer");
                    long com_date = Long.parseLong(getOrDefault(values, map, "com_date", "0"));
                    if (sans == null || sans.equalsIgnoreCase("null")) sans = "";
                    byte[] answer = sans.getBytes(Charset.forName("Cp1251"));
                    int commandId = Integer.parseInt(getOrDefault(values, map, "command_id"));
                    // Hex decoding uses the same three command ids as the other command reports.
                    if (commandId == Command.TEMPID || commandId == Command.GETGPIOID || commandId == Command.GETCOMID)
                        answer = CommandReportThread.parseRadix16(sans, answer);
                    else if (commandId == Command.USSDID) {  // USSD unique processing
                        MainWindow.log("USSD answer: " + Arrays.toString(answer));
                        // Decodes and encodes with Cp1251 on both sides, so ASCII hex text passes
                        // through unchanged.
                        String ans = new String(answer, Charset.forName("Cp1251"));
                        String text = ConvertToText(ans);
                        answer = text.getBytes(Charset.forName("Cp1251"));
                    }
                    WarnReportThread.addCommandEntry(data, map, values, commandId, com_date, answer);
                }
            } catch (NullPointerException | NumberFormatException e) {
                MainWindow.log(StandardError.SERVER, e);
            }
            // Empty results use message 353 unless the mode was 3.
            if (data.isEmpty()) {
                int finalModeUpdate1 = modeUpdate;
                SwingUtilities.invokeLater(() -> MainWindow.showMessage(
                        MainWindow.language[finalModeUpdate1 == 3 ? 474 : 353], MainWindow.language[217]));
            } else {
                SwingUtilities.invokeLater(() -> {
                    CommandsReportDialog crd = new CommandsReportDialog(group, data);
                    crd.setSize(crd.getPreferredSize());
                    crd.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    // The title index depends on the group: 1, 2, and any other value each map to
                    // their own entry.
                    crd.setTitle(MainWindow.language[group == 1 ? 354 : (group == 2 ? 379 : 381)] + " " + imei);
                    crd.setVisible(true);
                    crd.setIconImage(MainWindow.logo);
                });
            }
            // Per-device reports report "PARTIAL" where the all-device reports report "ALL".
            MainWindow.reportLoaded("PARTIAL", isConnected());
            return null;
        }

        /**
         * answer is sans encoded as Cp1251, one byte per character, so the result has
         * sans.length()/2 bytes and an odd last character is ignored: "0A1" gives {10}. "FF"
         * becomes the signed byte -1, and any non-hex pair throws NumberFormatException.
         */
        private static byte[] parseRadix16(String sans, byte[] answer) {
            // Half the input length, rounded down, because two hex digits make one byte.
            byte[] decoded = new byte[answer.length / 2];
            for (int i = 0; i < decoded.length; i++) {
                // i << 1 is i * 2, the start of the i-th digit pair.
                decoded[i] = (byte) Integer.parseInt(sans.substring(i << 1, (i << 1) + 2), 16);
            }
            return decoded;
        }
    }

    static void getWarnReport(Date d1, Date d2, String imei) {
        tasks.add(new WarnReportThread(d1, d2, imei));
    }

    /**
     * Per-device version of the warnings report: rows with command id 8 or 6 answered in the
     * range, ordered by id, expanded and filtered the same way as GetAllWarnsReport.
     */
    private static class WarnReportThread implements Callable {
        private final Date one;
        private final Date two;
        private final String imei;

        WarnReportThread(Date one, Date two, String imei) {
            this.one = one;
            this.two = two;
            this.imei = imei;
        }

        /**
         * Empty results use message 353 unless the mode was 3.
         */
        @Override
        public Void call() {
            ArrayList<CommandReportEntry> data = new ArrayList<>();
            int modeUpdate = 2;
            try {
                // Ordering by id gives filterGpioWarn a stable sequence to detect transitions in.
                Pair<Map<String, Integer>, List<String>> p = addQuery(
                        "SELECT * FROM commands WHERE " +
                                "imei = '" + imei +
                                "' AND ans_date >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime()) +
                                " AND ans_date <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime()) +
                                " AND (command_id = 8 OR command_id = 6) " +
                                "ORDER BY id;");
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                for (String row : rows) {
                    String[] values = row.split("###");
                    String sans = getOrDefault(values, map, "answer");
                    long com_date = Long.parseLong(getOrDefault(values, map, "com_date", "0"));
                    if (sans == null || sans.equalsIgnoreCase("null")) sans = "";
                    byte[] answer = sans.getBytes(Charset.forName("Cp1251"));
                    int commandId = Integer.parseInt(getOrDefault(values, map, "command_id"));

                    // Here the literal 6 picks the rows to expand, where GetAllWarnsReport uses
                    // Command.GETGPIOID.
                    if (commandId == 6) {
                        answer = CommandReportThread.parseRadix16(sans, answer);
                        byte gpio = 1;
                        for (int i = 0; i < answer.length && gpio < 4; i++, gpio++) {
                            byte state = 2;
                            if (((answer[i] >> 6) & 3) == 2 && (((answer[i] >> 2) & 7) == 0)) {
                                state = (byte) ((answer[i] & 2) >> 1);
                            } else {
                                if (((answer[i] >> 6) & 1) != 1 && ((answer[i] >> 2) & 7) <= 3) {
                                    if (((answer[i] >> 2) & 7) == 1 || ((answer[i] >> 2) & 7) == 2) {
                                        i += 2;
                                    } else {
                                        i += 4;
                                    }
                                }
                            }
                            addCommandEntry(data, map, values, 8, com_date, new byte[]{gpio, state});
                        }
                    } else {
                        addCommandEntry(data, map, values, commandId, com_date, answer);
                    }
                }
                // Filters in place; the list keeps only the kept entries afterwards.
                GetAllWarnsReport.filterGpioWarn(data);
            } catch (NullPointerException | NumberFormatException e) {
                MainWindow.log(StandardError.SERVER, e);
            }
            if (data.isEmpty()) {
                int finalModeUpdate = modeUpdate;
                SwingUtilities.invokeLater(() -> MainWindow.showMessage(
                        MainWindow.language[finalModeUpdate == 3 ? 474 : 353], MainWindow.language[217]));
            } else {
                SwingUtilities.invokeLater(() -> {
                    CommandsReportDialog crd = new CommandsReportDialog(7, data);
                    crd.setSize(crd.getPreferredSize());
                    crd.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    crd.setTitle(MainWindow.language[472] + " " + imei);
                    crd.setVisible(true);
                    crd.setIconImage(MainWindow.logo);
                });
            }
            MainWindow.reportLoaded("PARTIAL", isConnected());
            return null;
        }

        /**
         * The answer bytes and command id are passed in, and everything else comes from the row.
         * When "command" is empty, the row must carry raw_command, which only CommandReportThread
         * selects; otherwise the strict lookup throws.
         */
        private static void addCommandEntry(ArrayList<CommandReportEntry> data, Map<String, Integer> map, String[] values, int commend_id, long com_date, byte[] answer) {
            data.add(new CommandReportEntry(
                    com_date,
                    commend_id,
                    (getOrDefault(values, map, "command").isEmpty() ? getOrDefault(values, map, "raw_command") : getOrDefault(values, map, "command")).getBytes(Charset.forName("Cp1251")),
                    Long.parseLong(getOrDefault(values, map, "ans_date", "0")),
                    answer,
                    Integer.parseInt(getOrDefault(values, map, "error", "1")) == 1,
                    Long.parseLong(getOrDefault(values, map, "id")),
                    Integer.parseInt(getOrDefault(values, map, "attempts")),
                    Long.parseLong(getOrDefault(values, map, "queued", "0")),
                    getOrDefault(values, map, "imei"),
                    DeviceTableModel.getDeviceNotNull(getOrDefault(values, map, "imei")).getDescription(),
                    getOrDefault(values, map, "encapsulation")));
        }
    }

    static void getGPRSReport(Date one, Date two, String imei) {
        tasks.add(new GetGPRSReportThread(one, two, imei));
    }

    /**
     * Lists one device's connection sessions in a date range. Each session is tagged with the
     * firmware and revision in force at the time, taken from deviceHistory, and time and traffic
     * totals are shown.
     */
    private static class GetGPRSReportThread implements Callable {
        private final Date one;
        private final Date two;
        private final String imei;

        GetGPRSReportThread(Date one, Date two, String imei) {
            this.one = one;
            this.two = two;
            this.imei = imei;
        }

        /**
         * NullPointerException and NumberFormatException leave the rows built so far in place;
         * other exceptions go up to the run loop.
         */
        @Override
        public Void call() {
            ArrayList<GPRSReportEntry> data = new ArrayList<>();
            long allTraffic = 0;
            long allTime = 0;
            int modeUpdate = 2;
            try {
                // Sessions come in ascending id order, which the firmware matching below walks
                // forward through.
                Pair<Map<String, Integer>, List<String>> p = addQuery(
                        "SELECT * FROM sessions WHERE imei='" + imei + "' " +
                                "AND conndate >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime()) + " " +
                                "AND conndate <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime()) + " " +
                                "ORDER BY id ASC;");
                // History rows dated in the range, plus the newest one before it, each parsed as
                // three longs [date, firmware, revision] and sorted by date. The extra row
                // supplies the firmware for sessions that start before the first in-range change.
                List<List<Long>> FRImei = addQuery("SELECT date, firmware, revision FROM deviceHistory " +
                        "WHERE imei = '" + imei + "' " +
                        "AND date >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime()) + " " +
                        "AND date <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime()) + " " +
                        "UNION (SELECT date, firmware, revision FROM deviceHistory WHERE imei = '" + imei + "' AND date < "
                        + MainWindow.serverSettings.serverTimeMillis(one.getTime()) + " ORDER BY date DESC LIMIT 1);").getValue()
                        .stream()
                        .map(rowText -> Arrays.asList(rowText.split("###")).stream().map(Long::parseLong).collect(Collectors.toList()))
                        .sorted(Comparator.comparingLong(x -> x.get(0)))
                        .collect(Collectors.toList());
                MainWindow.log("Selected report by imei: " + FRImei);
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                for (String row : rows) {
                    String[] values = row.split("###");
                    long conndate = Long.parseLong(getOrDefault(values, map, "conndate", "0"));
                    long disdate = Long.parseLong(getOrDefault(values, map, "disdate", "0"));

                    // Sessions without a connect time are skipped.
                    if (conndate == 0) continue;
                    // A session with no disconnect time that is the last row, matched by equal
                    // text, is treated as still open and ends at the current server time. Any
                    // other disconnect earlier than connect is cut to zero length.
                    if (disdate < conndate)
                        disdate = (disdate == 0) && (row.equals(rows.get(rows.size() - 1))) ?
                                MainWindow.serverSettings.currentServerTimeMillis() : conndate;
                    data.add(new GPRSReportEntry(
                            Integer.parseInt(getOrDefault(values, map, "csq", "0")),
                            conndate,
                            disdate,
                            Integer.parseInt(getOrDefault(values, map, "traffic", "0")),
                            Integer.parseInt(getOrDefault(values, map, "sim", "0")),
                            Float.parseFloat(getOrDefault(values, map, "balance", "0")), 0, 0));
                }
                // A history change must be more than 1000 ms older than the session's start to
                // apply to that session.
                int delta = 1000;
                int k = 0;
                // k only moves forward, so each session starts searching from the previous
                // session's match. History dates 0, 5000, 9000 with a session starting at 9500
                // give k = 1, because 9000 is not below 8500.
                for (GPRSReportEntry entry : data) {
                    allTraffic += entry.traffic;
                    allTime += entry.disconnected - entry.connected;
                    while (k + 1 < FRImei.size() && FRImei.get(k + 1).get(0) < entry.connected - delta) k++;
                    // FRImei must hold at least one row here. The round trip through text turns
                    // the long into an int and throws NumberFormatException when it is out of int
                    // range.
                    entry.firm = Integer.parseInt(Long.toString(FRImei.get(k).get(1)));
                    entry.revision = Integer.parseInt(Long.toString(FRImei.get(k).get(2)));
                }
            } catch (NullPointerException | NumberFormatException e) {
                MainWindow.log(StandardError.SERVER, e);
            }
            if (data.isEmpty()) {
                int finalModeUpdate = modeUpdate;
                SwingUtilities.invokeLater(() -> MainWindow.showMessage(
                        MainWindow.language[finalModeUpdate == 3 ? 474 : 52], MainWindow.language[217]));
            } else {
                long time = allTime, traffic = allTraffic;
                SwingUtilities.invokeLater(() -> {
                    ((GPRSTableModel) (MainWindow.gprsTable.getModel())).setDataVector(data, time, traffic);
                    MainWindow.gprsReportDialog.setSize(MainWindow.gprsReportDialog.getPreferredSize());
                    MainWindow.gprsReportDialog.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    MainWindow.gprsReportDialog.setTitle(MainWindow.language[43] + " " + imei);

                    MainWindow.gprsReportDialog.setVisible(true);
                });
            }
            MainWindow.reportLoaded("PARTIAL", isConnected());
            return null;
        }
    }

    public static void getRemoteReport(Date one, Date two, int type) {
        tasks.add(new GetRemoteReport(one, two, type));
    }

    /**
     * Lists command rows of id 22 + type (type 0 to 3) from the date range, newest first. Each
     * row's answer is split into a text part and a one-digit result.
     */
    private static class GetRemoteReport implements Callable {
        Date one, two;
        int type;

        private GetRemoteReport(Date one, Date two, int type) {
            this.one = one;
            this.two = two;
            this.type = type;
        }

        /**
         * The Callable result is always null; the report goes to the shared remote dialog or a
         * message.
         */
        @Override
        public Void call() {
            LinkedList<RemoteReportEntry> res = new LinkedList<>();
            String table = "commands";
            // Starts at 3, unlike the other reports, so a failure before the reply is read shows
            // the mode-3 message.
            int modeUpdate = 3;
            try {
                // type 0 gives command_id 22 and type 3 gives 25.
                Pair<Map<String, Integer>, List<String>> p = addQuery(
                        "SELECT * FROM " + table + " WHERE com_date >= " + MainWindow.serverSettings.serverTimeMillis(one.getTime()) +
                                " AND com_date <= " + MainWindow.serverSettings.serverTimeMillis(two.getTime()) +
                                " AND command_id = " + (22 + type) + " ORDER BY id DESC;");
                Map<String, Integer> map = p.getKey();
                List<String> rows = p.getValue();
                modeUpdate = map.getOrDefault("~~", 0);
                for (String row : rows) {
                    String[] values = row.split("###");
                    String answer = getOrDefault(values, map, "answer");
                    // Result defaults to 1 when the character after "result:" is not a digit.
                    int result = 1;
                    try {
                        // "...result:0" gives 0. Without "result:", indexOf returns -1, so the
                        // character at index 6 is parsed instead.
                        result = Integer.parseInt(answer.substring(answer.indexOf("result:") + 7, answer.indexOf("result:") + 8));
                    } catch (NumberFormatException ignored) {
                    }
                    // The text runs from index 12 up to "result:", or to the end when that marker
                    // is missing. Answers shorter than 12 characters throw
                    // StringIndexOutOfBoundsException, which this catch does not handle.
                    int resIndex = answer.indexOf("result:");
                    res.add(new RemoteReportEntry(Long.parseLong(getOrDefault(values, map, "ans_date")),
                            getOrDefault(values, map, "imei"),
                            answer.substring(12, resIndex == -1 ? answer.length() : resIndex), result, type
                    ));
                }
            } catch (NullPointerException | NumberFormatException e) {
                MainWindow.log(StandardError.SERVER, e);
            }

            // When nothing is found, the message depends on the mode first and then on the type; a
            // type outside 0 to 3 shows no message.
            if (res.isEmpty()) {
                int finalModeUpdate = modeUpdate;
                SwingUtilities.invokeLater(() -> {
                    if (finalModeUpdate == 3)
                        MainWindow.showMessage(MainWindow.language[474], MainWindow.language[217]);
                    else
                        switch (type) {
                            case 0:
                                MainWindow.showMessage(MainWindow.language[7], MainWindow.language[217]);
                                break;
                            case 1:
                                MainWindow.showMessage(MainWindow.language[88], MainWindow.language[217]);
                                break;
                            case 2:
                                MainWindow.showMessage(MainWindow.language[51], MainWindow.language[217]);
                                break;
                            case 3:
                                MainWindow.showMessage(MainWindow.language[44], MainWindow.language[217]);
                                break;
                        }
                });
            } else {
                // The report type is set on the model before the data, and the dialog is brought
                // to the front after being shown.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ((RemoteReportTableModel) MainWindow.remoteReportTable.getModel()).reportType = type;
                        ((RemoteReportTableModel) MainWindow.remoteReportTable.getModel()).setDataVector(res);
                        String title = "";
                        switch (type) {
                            case 0:
                                title = MainWindow.language[442];
                                break;
                            case 1:
                                title = MainWindow.language[443];
                                break;
                            case 2:
                                title = MainWindow.language[441];
                                break;
                            case 3:
                                title = MainWindow.language[436];
                                break;
                        }

                        MainWindow.remoteDialog.setTitle(title);
                        MainWindow.remoteDialog.setSize(MainWindow.remoteDialog.getPreferredSize());
                        MainWindow.remoteDialog.setLocationRelativeTo(MainWindow.jTabbedPane1);
                        MainWindow.remoteDialog.setVisible(true);
                        MainWindow.remoteDialog.toFront();
                    }
                });
            }
            MainWindow.reportLoaded("ALL", isConnected());
            return null;
        }
    }

    /**
     * Queues a request that marks the device blocked or unblocked, with text "imei:by:user".
     * Whether the client is connected is checked when the task runs, not when it is queued.
     */
    private static void deviceBlockerFunction(boolean blockOn, String imei, String user_name) {
        // The lambda is queued as a Callable like the named task classes.
        tasks.add(() -> {
            if (connected)
                addQuery(blockOn ? ServiceMessageType.BLOCKEDMODEM : ServiceMessageType.UNBLOCKEDMODEM, imei + ":by:" + user_name);
            return null;
        });
    }

    public static void blockDevice(String imei, String user_name) {
        deviceBlockerFunction(true, imei, user_name);
    }

    public static void unblockDevice(String imei, String user_name) {
        deviceBlockerFunction(false, imei, user_name);
    }

    /**
     * Starts the select thread, then executes queued tasks one at a time on this thread, so a slow
     * report delays every later task, including command sends. While offline it discards queued
     * tasks and shows the login view once per 5 s pass.
     */
    @Override
    public void run() {
        // Starting select here means run() can only be started once; a second start would throw
        // IllegalThreadStateException.
        select.start();
        while (!isInterrupted()) {
            try {
                // Tasks queued while offline are discarded on every offline pass.
                if (!connected) {
                    tasks.clear();
                    if (!MainWindow.isLoginShowing())
                        MainWindow.showLoginStat(true, "runner");
                    Thread.sleep(5000);
                    continue;
                }

                // An empty queue is rechecked only every 5 s, so a new task can wait up to that
                // long. Catching InterruptedException clears the interrupt status, so
                // isInterrupted() stays false and the loop keeps running.
                if (tasks.size() > 0) {
                    Callable t = tasks.take();
                    try {
                        t.call();
                    } catch (Exception e) {
                        MainWindow.log(StandardError.SYSTEM, e);
                    }
                } else Thread.sleep(5000);
            } catch (InterruptedException e) {
                MainWindow.log(StandardError.SYSTEM, e);
            }
        }
    }
}
