/*
 * Turns raw bytes read from device sockets into typed DeviceMessage events and handles them on one
 * consumer thread. processMessage runs on the caller's thread and queues events; run() takes them
 * one at a time and authenticates devices from their start line, forwards data to app-side
 * channels or COM threads, stores command answers in the database, and steps firmware and settings
 * jobs page by page. The static maps link each device socket to its IMEI-side state: bound
 * address, encapsulation version, partial packets, partly received command answers and approval
 * wait. A single-thread executor runs device approval and connection-log inserts in the order they
 * were submitted, off the consumer thread.
 */
package channelserver;

import enums.MessageType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import javax.swing.Timer;

import org.apache.commons.io.output.ByteArrayOutputStream;

import service.CommandsThread;
import service.FirmUpdate;
import service.ForeignService;
import service.LongStatusedCommand;
import service.ModemThread;
import service.RemoteDevCommand;
import service.RemoteSettingsATM;
import service.RemoteSettingsTC65;
import service.ServiceThread;
import service.SingleService;

import utils.HexConverter;
import utils.Logger;
import utils.Pair;
import utils.Validation;
import utils.Warning;

/**
 * Класс-обработчик входящих данных в матрицу.
 *
 */
public class WorkerThread implements Runnable {
    /**
     * Unbounded hand-off queue: processMessage is the producer and run() the only consumer shown,
     * so events from all sockets are handled strictly in arrival order on one thread. Because the
     * queue is unbounded, put never blocks for capacity.
     */
    private static final BlockingQueue<DeviceMessage> queueEvent = new LinkedBlockingQueue<>();
    //<IMEI, commands>
    public static final ConcurrentLinkedDeque<Pair<String, LongStatusedCommand>> tasks = new ConcurrentLinkedDeque<>();
    public static Map<String, Integer> tasksImeis = new ConcurrentHashMap<>();

    /**
     * Two-way index between a device's bound address and its device socket. Every shown put and
     * remove touches both maps together, so a lookup from either side stays consistent; run() uses
     * devicesForPorts to route DATA events.
     */
    final static ConcurrentHashMap<Device.Address, SocketChannel> portsForDevices = new ConcurrentHashMap<>(100, 0.75f, 3);
    final static ConcurrentHashMap<SocketChannel, Device.Address> devicesForPorts = new ConcurrentHashMap<>(100, 0.75f, 3);
    /**
     * Matched as a whole buffer by isKeepalive; only an unencapsulated read equal to exactly these
     * five bytes counts as a keepalive.
     */
    private final static byte[] keepalive = new byte[]{-75, -68, -67, -66, -65};
    /**
     * Encapsulation version per socket, parsed as a float from the COLPROT field of the start
     * line. A value above zero makes processMessage parse the socket's bytes as framed EncMessage
     * packets instead of raw data.
     */
    static final ConcurrentHashMap<SocketChannel, Float> encapsProtocols = new ConcurrentHashMap<>(100, 0.75f, 2);
    /**
     * Holds a partly received EncMessage per socket between reads. An entry is kept only while
     * unparsed bytes remain, and is removed once the buffer is empty.
     */
    static final ConcurrentHashMap<SocketChannel, EncMessage> dataFromDev = new ConcurrentHashMap<>(100, 0.75f, 2);
    /**
     * COM-side worker thread per device address. stopAppCOMThread and startAppCOMThread keep at
     * most one thread per address.
     */
    private static final ConcurrentHashMap<Device.Address, SingleVCOMThread> singleThreads = new ConcurrentHashMap<>(10, 0.75f, 2);
    /**
     * Sockets whose device is waiting to be allowed, mapped to that device's IMEI. processMessage
     * drops all data from these sockets until the allowed-IMEI timer or deviceApproved removes the
     * entry.
     */
    static final ConcurrentHashMap<SocketChannel, String> waitImei = new ConcurrentHashMap<>(20, 0.75f, 2);
    /**
     * Start-line fragments per socket received before an IMEI is known. The list is joined once a
     * fragment contains a newline, and discarded after maxStartParts fragments.
     */
    static final ConcurrentHashMap<SocketChannel, ArrayList<String>> notAuthYet = new ConcurrentHashMap<>(100, 0.75f, 2);
    /**
     * The three values newMode can take; authenticateDevice switches on newMode to decide how an
     * unregistered device is admitted.
     */
    private final static int AUTOADD = 0;
    private final static int REQUESTADD = 1;
    private final static int NOADD = 2;
    public static final Integer ATM2 = 0;
    public static final Integer TC65 = 1;
    @SuppressWarnings("FieldMayBeFinal")
    static int newMode = REQUESTADD;
    /**
     * Pending long-running jobs keyed by IMEI. Having a key here changes the mode formMode returns
     * and how processMessage routes unencapsulated data. The jobs are checked in the order
     * firmware, then TC65 settings, then ATM settings.
     */
    public static final ConcurrentHashMap<String, LongStatusedCommand> tc65Settings = new ConcurrentHashMap<>(20, 0.75f, 3);
    public static final ConcurrentHashMap<String, LongStatusedCommand> atmSettings = new ConcurrentHashMap<>(20, 75f, 3);
    public static final ConcurrentHashMap<String, LongStatusedCommand> updateFirmware = new ConcurrentHashMap<>(20, 0.75f, 3);
    /**
     * Remote commands queued per IMEI. They are loaded from the database when run() starts, sent
     * by sendCommands, and removed when a matching answer arrives in run() or when they expire.
     */
    public static final ConcurrentHashMap<String, ConcurrentLinkedQueue<RemoteDevCommand>> devCommands = new ConcurrentHashMap<>(20, 0.75f, 3);
    /**
     * Sockets of devices whose raw data is never forwarded: processMessage turns it into KEEPALIVE
     * events, or drops it when it is encapsulated data of type 1.
     */
    static final ConcurrentHashMap<SocketChannel, String> serverDevices = new ConcurrentHashMap<>(20, 0.75f, 2);
    /**
     * Whole-message tokens that the page and settings handlers compare against the full decoded
     * text of a device reply.
     */
    private final static String PASSOK = "PASSOK";
    private final static String PASSWRONG = "PASSWRONG";
    private final static String UPDATEFINISHED = "OK\r\n";
    private final static String SETTINGSOK = "SETTINGSOK";
    private final static String SETTINGSERROR = "SETTINGSERROR";
    private final static String FIRMOK = "OK";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, so queued commands and remote jobs expire one day after
     * they were queued.
     */
    public static final long remoteLifeTime = 1000 * 60 * 60 * 24;
    /**
     * With 5, a sixth start fragment without a completed line closes the connection.
     */
    private static final int maxStartParts = 5;

    @SuppressWarnings("unused")
    private static void deleteRemoteEntries(String imei) {
        tc65Settings.remove(imei);
        atmSettings.remove(imei);
        updateFirmware.remove(imei);
    }

    /**
     * Cache of IMEIs allowed to be added. It is refreshed at most once per minute, either on
     * authentication or by allowedImsTimer. Because lastAllowedChecked starts at 0, the first
     * check always loads it.
     */
    private static Set<String> allowedIms;
    private static long lastAllowedChecked = 0;
    private final static int minAllowedChecked = 1000 * 60;

    /**
     * Single-thread executor, so submitted tasks run one at a time in submission order. For
     * example, a device's GPRS connection entry is submitted before its approval task and so runs
     * first.
     */
    private static ExecutorService dbExecutor = Executors.newSingleThreadExecutor();

    /**
     * Lets other code queue database work behind the approval and connection-log tasks on the same
     * single thread.
     */
    public static void addTaskExecutor(Runnable task) {
        dbExecutor.submit(task);
    }

    /**
     * Partly received command answer per socket: index 0 holds the command text and index 1 the
     * answer bytes gathered so far. An entry is removed once the answer is complete or when it
     * does not match.
     */
    static ConcurrentHashMap<SocketChannel, ByteArrayOutputStream[]> commandAnswers = new ConcurrentHashMap<>(20, 0.75f, 2);
    /**
     * When true, app-side endpoints are opened up front, in the constructor for COM devices and on
     * edits; when false, they are opened only when a known device authenticates.
     */
    static boolean openServerSocketsOnStart = true;

    /**
     * Address range for devices added by request: an IP address counts as in range only with this
     * IP and a port from rulesPort1 to rulesPort2, both inclusive. rulesIp is also the fallback IP
     * when no address can be assigned.
     */
    public static String rulesIp = null;
    public static int rulesPort1 = -1;
    public static int rulesPort2 = -1;
    public static int rulesCom = -1;

    protected static String clientIp;
    protected static String clientPort;

    /**
     * Marks every device offline in the database first, then starts a COM thread for each non-IP
     * device from the cache. The threads start only when endpoints are opened at start and
     * NIOServer.win is set.
     */
    WorkerThread() {
        //load all devices
        try {
            //во первых устанавливает все девайсы как offline
            DBHelper.setAllOffline(true);

        } catch (SQLException e) {
            // A database failure is only logged, so COM threads are still started from the cached
            // device list.
            Logger.log("Connection with db corrupted" + e.getMessage());
        }

        List<Device> devs = DispatcherCache.deviceList("-1");

        for (Device dev : devs) {
            if (!dev.isIp() && openServerSocketsOnStart && NIOServer.win) {
                SingleVCOMThread single = new SingleVCOMThread(dev.getAddress(), dev.getImei(), dev.getCallback());
                singleThreads.put(dev.getAddress(), single);
                single.start();
            }
        }
    }

    /**
     * Unlinks the socket from the address and closes and interrupts the address's COM thread. It
     * returns the device socket that was linked, or null, so the caller can relink it to a new
     * endpoint.
     */
    protected static SocketChannel stopAppCOMThread(Device.Address address) {
        SocketChannel sc = portsForDevices.get(address);
        portsForDevices.remove(address);
        if (sc != null) {
            devicesForPorts.remove(sc);
        }

        if (singleThreads.get(address) != null) {
            singleThreads.get(address).close();
            Thread t = singleThreads.get(address);
            t.interrupt();
            singleThreads.remove(address);
            Logger.log("interrupted");
        } else {
            Logger.log("removed");
        }
        return sc;
    }

    /**
     * Always stops any existing thread first, so re-binding an address never leaves two threads.
     * Outside NIOServer.win the address is only torn down, and the socket is not relinked.
     */
    static void startAppCOMThread(Device dev, SocketChannel sc) {
        stopAppCOMThread(dev.getAddress());
        if (NIOServer.win) {
            SingleVCOMThread single = new SingleVCOMThread(dev.getAddress(), dev.getImei(), dev.getCallback());
            singleThreads.put(dev.getAddress(), single);
            single.start();
            if (sc != null) {
                portsForDevices.put(dev.getAddress(), sc);
                devicesForPorts.put(sc, dev.getAddress());
            }
        }
    }

    /**
     * Closes every app client connected to the address and its listening socket, then unlinks the
     * device socket and returns it for relinking. The address must not be null, because the final
     * log line reads its fields.
     */
    static SocketChannel stopAppTCPThread(Device.Address address, boolean informNioApp) {
        Set<SocketChannel> scSet = WorkerAppThread.clientChannels.remove(address);
        if (scSet != null) {
            try {
                for (SocketChannel sc : scSet) {
                    sc.close();
                    WorkerAppThread.channelsClient.remove(sc);
                }
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
        ServerSocketChannel ssc = WorkerAppThread.serverChannels.remove(address);
        if (ssc != null) {
            try {
                ssc.close();
            } catch (IOException ex) {
                Logger.log(ex);
            }
            WorkerAppThread.channelsServer.remove(ssc);
        }

        SocketChannel sc = portsForDevices.get(address);
        if (address != null) {
            portsForDevices.remove(address);
        }
        if (sc != null) {
            devicesForPorts.remove(sc);
        }

        Logger.log("STOP APP TCP - " + address.ip + ":" + address.port);
        return sc;
    }

    /**
     * Opens the app-side listener through NIOAppServer before linking. If the listener fails with
     * IOException, the socket is not linked.
     */
    static void startAppTCPThread(Device.Address address, SocketChannel sc) throws IOException {
        NIOAppServer.addServerSocket(address);
        if (sc != null) {
            portsForDevices.put(address, sc);
            devicesForPorts.put(sc, address);
        }
    }

    /**
     * Returns the text decoded as UTF-16 code units when it consists only of digits and uppercase
     * A to F; otherwise it returns the text unchanged. Each group of four hex digits becomes one
     * char, and a shorter tail is dropped. For example, "00410042" gives "AB" and "00410" gives
     * "A". A lowercase "0041" is not treated as hex and comes back as is.
     */
    private static String ConvertToText(String text) {

        int isHex = 1;
        // 48 to 57 are the ASCII codes of '0' to '9', and 65 to 70 are those of 'A' to 'F'.
        int digitMin = 48;
        int digitMax = 57;
        int letterMin = 65;
        int letterMax = 70;

        for (int idx = 0; idx < text.length(); idx++) {
            int charOk = ((text.charAt(idx) >= digitMin && text.charAt(idx) <= digitMax) ||
                    (text.charAt(idx) >= letterMin && text.charAt(idx) <= letterMax)) ? 1 : 0;
            // Once any character fails, isHex stays 0 and the loop stops at that character.
            isHex = isHex != 0 && charOk != 0 ? 1 : 0;
            if (charOk == 0) {
                break;
            }
        }

        StringBuilder result = new StringBuilder();
        if (isHex != 0) {
            for (int pos = 0; pos + 4 <= text.length(); pos += 4) {
                String chunk = text.substring(pos, pos + 4);
                int code = Integer.valueOf(chunk, 16);
                result.append((char) code);
            }
        } else {
            result = new StringBuilder(text);
        }

        return result.toString();
    }

    /**
     * Classifies one read from a device socket and queues it for run(). Sockets without an IMEI
     * collect start fragments, parked sockets are ignored, encapsulated sockets are parsed into
     * framed packets, and raw sockets are routed by which job is pending. Command answers split
     * over several packets are gathered in commandAnswers before a single event is queued.
     */
    static void processMessage(SocketChannel socket, byte[] buf) {
        final String imei;
        try {
            imei = NIOServer.imeiOnline.get(socket);
            // No IMEI yet: the socket is still authenticating. The limit is checked before the
            // newline, so a sixth fragment is rejected even if it completes the line. Example:
            // "AT$IMEI=1," followed by "...\n" is joined into one AUTHENTICATION event.
            if (imei == null) {
                notAuthYet.computeIfAbsent(socket, k -> new ArrayList<>(2));
                String piece = new String(buf);
                notAuthYet.get(socket).add(piece);
                if (notAuthYet.get(socket).size() > maxStartParts) {
                    notAuthYet.remove(socket);
                    // imei is always null on this path, so breakConnection gets only the socket.
                    NIOServer.breakConnection(imei, socket);
                } else if (piece.contains("\n")) {
                    ArrayList<String> temp = notAuthYet.get(socket);
                    StringBuilder startLog = new StringBuilder();
                    for (String temp1 : temp) {
                        startLog.append(temp1);
                    }

                    queueEvent.put(new DeviceMessage(socket, startLog.toString().getBytes(), MessageType.AUTHENTICATION, imei));
                    notAuthYet.remove(socket);
                }
                return;
            } else if (waitImei.containsKey(socket)) {
                return;
            }

            if (devUseEnc(socket)) {
                EncMessage em = dataFromDev.get(socket);
                // A fresh EncMessage is used when none is pending, or when the pending one began
                // more than 120,000 ms ago, so the new bytes start a new packet.
                if (em == null) {
                    em = new EncMessage();
                } else if (NIOServer.currentTimeMillis() - em.initTime > 2 * 60 * 1000) {//кривой пакет удаляем по таймауту в 2 минуты
                    em = new EncMessage();
                }

                try {
                    em.addData(buf);
                    // One read may complete several packets, so the loop handles each complete
                    // one. Any leftover partial bytes stay in em for the next read.
                    while (!em.isEmpty() && em.isWhole()) {
                        final byte type = em.type;
                        // isValid returns the packet payload, or null for a packet that fails its
                        // checks; a null payload closes the connection and stops parsing.
                        final byte[] content = em.isValid();

                        if (content != null) {
                            // Packet type selects the event: 1 is data, 2 and 3 keepalive, 4
                            // firmware page request, 5 and 6 the two settings flows, and 11 and 12
                            // command answers.
                            switch (type) {
                                case 1:
                                    if (!serverDevices.containsKey(socket)) {
                                        queueEvent.put(new DeviceMessage(socket, content, MessageType.DATA, imei));
                                    }
                                    break;
                                case 2:
                                case 3:
                                    // Keepalive events carry the whole raw read rather than the
                                    // payload.
                                    queueEvent.put(new DeviceMessage(socket, buf, MessageType.KEEPALIVE, imei));
                                    break;
                                case 4:
                                    queueEvent.put(new DeviceMessage(socket, content, MessageType.PAGEREQUEST, imei));
                                    break;
                                case 5:
                                    queueEvent.put(new DeviceMessage(socket, content, MessageType.ATMSETTINGS, imei));
                                    break;
                                case 6:
                                    queueEvent.put(new DeviceMessage(socket, content, MessageType.TC65SETTINGS, imei));
                                    break;
                                case 11:
                                case 12:
                                    // Answers to commands may span several packets. The first
                                    // packet fixes the command text in ans[0], and each further
                                    // packet must carry the same command.
                                    ByteArrayOutputStream[] ans = commandAnswers.get(socket);
                                    byte[] com = Command.getCommandText(content);
                                    // No stored answer and no command text in the packet means the
                                    // answer cannot be matched, so the connection is closed.
                                    if (ans == null) {
                                        if (com == null) {
                                            commandAnswers.remove(socket);
                                            NIOServer.breakConnection(imei, socket);
                                            return;
                                        }
                                        ans = new ByteArrayOutputStream[2];
                                        ans[0] = new ByteArrayOutputStream(20);
                                        ans[0].write(com);
                                        ans[1] = new ByteArrayOutputStream(20);
                                    }


                                    // A payload starting with bytes 0x01 0x40 0x01 carries a
                                    // signal level. The rest is rendered as two-digit hex per
                                    // character and parsed as an integer into the cached device's
                                    // CSQ. Example: a single remaining byte 0x1F gives "1f", which
                                    // is 31.
                                    if (content.length >= 3 && content[0] == 0x01 && content[1] == 0x40 && content[2] == 0x01) {
                                        String text = new String(content, StandardCharsets.UTF_8);
                                        StringBuilder message = new StringBuilder();


                                        for (int i = 3; i < text.length(); i++) {
                                            if (Integer.toHexString(text.charAt(i)).length() == 1) {
                                                message.append("0").append(Integer.toHexString(text.charAt(i)));
                                            } else
                                                message.append(Integer.toHexString(text.charAt(i)));

                                        }
                                        Device dev = DispatcherCache.getDevice(imei);
                                        if (dev != null) {
                                            dev.setCSQ(Integer.parseInt(message.toString(), 16));

                                            DispatcherCache.putDevice(dev);
                                        }

                                    }


                                    // Passes only when the stored and the new command text are
                                    // both null, or both present and equal. On a mismatch the
                                    // partial answer is dropped and the queued commands are resent
                                    // so the device answers again.
                                    if (!(ans[0] == null && com == null) && !(ans[0] != null && com != null && Arrays.equals(ans[0].toByteArray(), com))) {
                                        commandAnswers.remove(socket);
                                        Logger.log("Bad command answer. Command - " + HexConverter.bytesToHex(com) + " | Answer" + Arrays.toString(ans));
                                        sendCommands(socket, imei);
                                        return;
                                    }

                                    // Intermediate packets append their answer and wait for more;
                                    // the last packet's answer is left in content for run() to
                                    // append.
                                    if (!em.isLastAnswerPacket()) {
                                        byte[] anss = Command.getCommandAnswer(content);
                                        ans[1].write(anss);
                                    }

                                    commandAnswers.put(socket, ans);

                                    if (!em.isLastAnswerPacket()) {
                                        break;
                                    }

                                    // Type 12 becomes a DISPCOMMAND event and type 11 a
                                    // DEVICESENTINFO event; both are finished in run().
                                    queueEvent.put(new DeviceMessage(socket, content, (type == 12) ? MessageType.DISPCOMMAND : MessageType.DEVICESENTINFO, imei));
                                    break;
                            }
                        } else {
                            NIOServer.breakConnection(imei, socket);
                            break;
                        }
                    }

                    // Keep the message only while unparsed bytes remain, so the next read
                    // continues it.
                    if (em.isEmpty()) {
                        dataFromDev.remove(socket);
                    } else {
                        dataFromDev.put(socket, em);
                    }

                } catch (IOException | SQLException e) {
                    Logger.log(e);
                }

            } else if (isKeepalive(buf)) {
                queueEvent.put(new DeviceMessage(socket, buf, MessageType.KEEPALIVE, imei));
            } else if (serverDevices.containsKey(socket)) {
                queueEvent.put(new DeviceMessage(socket, buf, MessageType.KEEPALIVE, imei));
            } else if (updateFirmware.containsKey(imei)) {
                queueEvent.put(new DeviceMessage(socket, buf, MessageType.PAGEREQUEST, imei));
            } else if (atmSettings.containsKey(imei)) {
                queueEvent.put(new DeviceMessage(socket, buf, MessageType.ATMSETTINGS, imei));
            } else if (tc65Settings.containsKey(imei)) {
                queueEvent.put(new DeviceMessage(socket, buf, MessageType.TC65SETTINGS, imei));
            } else {
                queueEvent.put(new DeviceMessage(socket, buf, MessageType.DATA, imei));
            }
        } catch (InterruptedException e) {
            Logger.log(e);
        }
    }

    /**
     * A socket counts as encapsulated only with a recorded version above zero; null and 0 both
     * mean raw.
     */
    static boolean devUseEnc(SocketChannel sc) {
        Float en = encapsProtocols.get(sc);
        return en != null && en > 0;
    }

    /**
     * Set once the initial command load is done, just before the event loop starts.
     */
    private boolean isRun = false;

    /**
     * Consumer loop. It merges the database's queued commands into devCommands once, then takes
     * events forever and dispatches them by type. After each data-type event it checks whether the
     * cached device state requires a disconnect.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void run() {
        try {
            //add database commands
            HashMap<String, ConcurrentLinkedQueue<RemoteDevCommand>> coms = DBHelper.getNewCommands();
            for (Map.Entry<String, ConcurrentLinkedQueue<RemoteDevCommand>> entry : coms.entrySet()) {
                devCommands.computeIfAbsent(entry.getKey(), k -> new ConcurrentLinkedQueue<>()).addAll(entry.getValue());
            }
        } catch (SQLException ex) {
            Logger.log(ex);
        }

        isRun = true;
        DeviceMessage dataEvent = null;
        // isAlive on the current thread is always true, so the loop ends only through an uncaught
        // exception.
        while (Thread.currentThread().isAlive()) {
            try {
                dataEvent = queueEvent.take();
            } catch (InterruptedException e) {
                Logger.log(e);
            }

            if (dataEvent != null) {
                String imei = NIOServer.imeiOnline.get(dataEvent.socket);

                // Events other than AUTHENTICATION need the socket to still have an IMEI; events
                // from a socket closed after queueing are logged and dropped.
                if (dataEvent.getType() != MessageType.AUTHENTICATION && imei == null) {
                    Logger.log("NULL IMEI: " + new String(dataEvent.getData()) + " " + dataEvent.socket);
                    Logger.log(NIOServer.imeiOnline.entrySet().stream().map(x -> "[" + x.getKey() + " : " + x.getValue() + "]").collect(Collectors.joining(", ")));
                    continue;
                }

                // Records the kind of event for the check after the switch: 0 for auth, data and
                // command answers, 1 for settings, 2 for firmware pages. Only 0 triggers the
                // disconnect check.
                int type = 0;
                switch (dataEvent.getType()) {
                    case AUTHENTICATION: {
                        type = 0;
                        authenticateDevice(dataEvent);
                        break;
                    }
                    case DATA: {
                        type = 0;
                        // Data is forwarded only for sockets bound to an address: IP addresses
                        // send to every app client connected to that address, and COM addresses
                        // hand the bytes to the address's COM thread.
                        Device.Address address = devicesForPorts.get(dataEvent.socket);
                        if (address == null) {
                            break;
                        }
                        if (address.isIp()) {
                            Set<SocketChannel> destSet = WorkerAppThread.clientChannels.get(address);
                            if (destSet == null) {
                                break;
                            }
                            for (SocketChannel dest : destSet) {
                                NIOAppServer.send(dest, dataEvent.getData(), NIOServer.imeiOnline.get(dataEvent.socket));
                            }
                        } else {
                            if (singleThreads.get(address) != null) {
                                singleThreads.get(address).addDataToApp(dataEvent.getData());
                            }
                        }
                        break;
                    }
                    case DISPCOMMAND:
                    case DEVICESENTINFO: {
                        type = 0;
                        // Command answers: content holds the command text and the last packet's
                        // answer, which Command.getCommandText and getCommandAnswer split apart.
                        byte[] content = dataEvent.getData();
                        String answerInHex = HexConverter.bytesToHex(content);
                        Logger.log("DISPCOMMAND answer: " + answerInHex);

                        SocketChannel socket = dataEvent.socket;
                        try {
                            byte[] command = Command.getCommandText(content);
                            // An answer without command text cannot be matched, so both the
                            // partial answer and the connection are dropped.
                            if (command == null || command.length == 0) {
                                commandAnswers.remove(socket);
                                NIOServer.breakConnection(imei, socket);
                                break;
                            }


                            if (dataEvent.getType() == MessageType.DISPCOMMAND) {
                                ByteArrayOutputStream[] ans = commandAnswers.get(socket);
                                // A full-settings answer removes the first queued copy of that
                                // command, compared without password. If it matches the stored
                                // command, the complete answer goes to
                                // ServiceThread.settingsLoaded.
                                if (command.length >= 7 && Arrays.equals(command, Command.GETALLSETTINGS)) {

                                    ConcurrentLinkedQueue<RemoteDevCommand> list = devCommands.get(imei);
                                    if (list == null) {
                                        list = new ConcurrentLinkedQueue<>();
                                    }

                                    Iterator<RemoteDevCommand> it = list.iterator();
                                    while (it.hasNext()) {

                                        RemoteDevCommand rdc = it.next();
                                        byte[] tmp = Command.getCommandTextWithoutPass(rdc.command);
                                        if (Arrays.equals(tmp, command)) {
                                            it.remove();
                                            break;
                                        }
                                    }

                                    if (Arrays.equals(command, ans[0].toByteArray())) {
                                        ans[1].write(Command.getCommandAnswer(content));
                                        ServiceThread.settingsLoaded(imei, ans[1].toByteArray());
                                    } else {
                                        NIOServer.breakConnection(imei, socket);
                                    }
                                    commandAnswers.remove(socket);
                                    break;
                                }

                                // A fresh buffer is used when no partial answer is stored, so the
                                // comparison below still works for a single-packet answer.
                                if (ans == null) {
                                    ans = new ByteArrayOutputStream[]{new ByteArrayOutputStream(20), new ByteArrayOutputStream(20)};
                                    ans[0].write(command);
                                }

                                long id = -1;
                                int command_id = 0;

                                ConcurrentLinkedQueue<RemoteDevCommand> list = devCommands.get(imei);
                                if (list == null) {
                                    list = new ConcurrentLinkedQueue<>();
                                }

                                // Finds the queued command this answer belongs to, to get its
                                // database row id and command id, and removes it so sendCommands
                                // does not resend it.
                                Iterator<RemoteDevCommand> it = list.iterator();
                                while (it.hasNext()) {
                                    RemoteDevCommand rdc = it.next();
                                    byte[] tmp = Command.getCommandTextWithoutPass(rdc.command);
                                    if (Arrays.equals(tmp, command)) {
                                        id = rdc.id;
                                        command_id = rdc.commandID;
                                        it.remove();
                                        break;
                                    }
                                }

                                // With no queued match, a command starting 0x40 gets id 14 if its
                                // second byte is 0x01, or 6 if it is 0x02; any other value stays
                                // 0. Example: unmatched {0x40, 0x02, ...} gives id 6.
                                command_id = (command_id == 0 && command.length > 1 && command[0] == 0x40) ? (command[1] == 0x01 ? 14 : ((command[1] == 0x02) ? 6 : command_id)) : command_id;
                                byte[] answer = Command.getCommandAnswer(content);

                                // Command id 21 with an empty answer is stored with time 0; every
                                // other answer gets the current time.
                                long ansDate = (command_id == 21 && answer.length == 0) ? 0 : NIOServer.currentTimeMillis();
                                // For id 6 each answer byte describes one pin, numbered from 1,
                                // and may be followed by extra bytes that are skipped without
                                // counting as pins. The state is read only in the first form
                                // below; all other forms keep state 2.
                                if (command_id == 6) {
                                    List<Command.GpioChange> gcs = new ArrayList<>();

                                    byte gpio = 1;
                                    for (int i = 0; i < answer.length; i++, gpio++) {
                                        byte state = 2;
                                        // Bit tests on the signed byte. Example: 0x82 has top bits
                                        // 10 and bits 2 to 4 equal to 0, so state = bit 1 = 1.
                                        // Example: 0x04 has bits 2 to 4 equal to 1, so two
                                        // following bytes are skipped.
                                        if (((answer[i] >> 6) & 3) == 2 && ((answer[i] >> 2) & 7) == 0) {
                                            state = (byte) ((answer[i] & 2) >> 1);
                                        } else if (((answer[i] >> 6) & 1) == 1 || ((answer[i] >> 2) & 7) > 3) {
                                            // no extra bytes to skip
                                        } else if (((answer[i] >> 2) & 7) == 1 || ((answer[i] >> 2) & 7) == 2) {
                                            i += 2;
                                        } else {
                                            i += 4;
                                        }

                                        // Each pin change is also passed to CommandsThread when
                                        // server monitoring is on, and the whole list replaces the
                                        // cached device's pin state.
                                        Command.GpioChange gc = new Command.GpioChange(gpio, state, ansDate);
                                        gcs.add(gc);
                                        if (Warning.isServerMonitoring) {
                                            CommandsThread.addDevGpioChanged(imei, gc);
                                        }
                                    }
                                    Device dev = DispatcherCache.getDevice(imei);
                                    if (dev != null) {
                                        dev.setGPIO(gcs);
                                        DispatcherCache.putDevice(dev);
                                    }
                                }
                                // A matching stored command means the multi-packet answer is now
                                // complete. A queued command's row is updated with the whole
                                // answer; otherwise a new answer row is inserted.
                                if (Arrays.equals(command, ans[0].toByteArray())) {
                                    try {
                                        Logger.log("ANS: " + id + " " + new String(ans[1].toByteArray()) + " / " + new String(answer));
                                        if (id >= 0L) {
                                            ans[1].write(answer);
                                            DBHelper.updCommandAns(command_id, id, ans[1].toByteArray(), Command.isErrorAnswer(content), ansDate);
                                        } else {
                                            DBHelper.insDeviceAns(imei, command_id, answer, ansDate, Command.isErrorAnswer(content));
                                        }
                                    } catch (SQLException e) {
                                        Logger.log(e);
                                    }
                                    commandAnswers.remove(socket);
                                    break;
                                } else if (id >= 0L) {
                                    try {
                                        DBHelper.updCommandAns(command_id, id, answer, Command.isErrorAnswer(content), ansDate);
                                    } catch (SQLException e) {
                                        Logger.log(e);
                                    }
                                }
                                break;
                            } else {
                                // DEVICESENTINFO: an answer the device sent on its own. Its buffer
                                // starts larger, at 128 bytes, because these answers carry logs.
                                Logger.log("Deviceinfo");
                                ByteArrayOutputStream[] ans = commandAnswers.get(socket);
                                if (ans == null) {
                                    ans = new ByteArrayOutputStream[]{new ByteArrayOutputStream(20), new ByteArrayOutputStream(128)};
                                    ans[0].write(command);
                                }
                                byte[] answer;
                                // If the stored command matches, the full gathered answer is used
                                // and the entry is cleared; otherwise only this packet's answer is
                                // used.
                                if (Arrays.equals(command, ans[0].toByteArray())) {
                                    ans[1].write(Command.getCommandAnswer(content));
                                    answer = ans[1].toByteArray();
                                    commandAnswers.remove(socket);
                                } else {
                                    answer = Command.getCommandAnswer(content);
                                }
                                try {
                                    boolean dbUpdated = false;
                                    int lcId = 0;
                                    // Known log commands are parsed into records and stored as a
                                    // batch under a fixed log id, 8 to 13 by command. Each batch
                                    // is committed once after its loop. Each such branch sets
                                    // dbUpdated, so the generic insert below is skipped even when
                                    // parsing returned null.
                                    if (Arrays.equals(command, Command.GPIOCHANGE)) {
                                        lcId = 8;
                                        LinkedList<Command.GpioChange> changes = Command.parseGpioChange(answer);
                                        if (changes != null && imei != null) {
                                            for (Command.GpioChange gc : changes) {
                                                DBHelper.insDeviceAnsBatch(imei, lcId, gc.toByte(), gc.time, false);
                                                if (Warning.isServerMonitoring) {
                                                    CommandsThread.addDevGpioChanged(imei, gc);
                                                }
                                            }
                                            DBHelper.insDeviceAnsBatchCommit();
                                            Device dev = DispatcherCache.getDevice(imei);
                                            if (dev != null) {
                                                dev.setGPIO(changes);
                                                DispatcherCache.putDevice(dev);
                                            }
                                        }
                                        dbUpdated = true;
                                    } else if (Arrays.equals(command, Command.ADCPERIODVOLT) || Arrays.equals(command, Command.ADCPERIODCUR)) {
                                        if (Arrays.equals(command, Command.ADCPERIODVOLT)) {
                                            lcId = 9;
                                        } else if (Arrays.equals(command, Command.ADCPERIODCUR)) {
                                            lcId = 10;
                                        }
                                        LinkedList<Command.AdcPeriod> periods = Command.parseAdcPeriod(answer);
                                        if (periods != null) {
                                            for (Command.AdcPeriod ap : periods) {
                                                DBHelper.insDeviceAnsBatch(imei, lcId, ap.toByte(), ap.time, false);
                                            }
                                            DBHelper.insDeviceAnsBatchCommit();
                                        }
                                        dbUpdated = true;
                                    } else if (Arrays.equals(command, Command.ADCCHANGEVOLT) || Arrays.equals(command, Command.ADCCHANGECUR)) {
                                        if (Arrays.equals(command, Command.ADCCHANGEVOLT)) {
                                            lcId = 11;
                                        } else if (Arrays.equals(command, Command.ADCCHANGECUR)) {
                                            lcId = 12;
                                        }
                                        LinkedList<Command.AdcChange> changes = Command.parseAdcChange(answer);
                                        if (changes != null) {
                                            for (Command.AdcChange ac : changes) {
                                                DBHelper.insDeviceAnsBatch(imei, lcId, ac.toByte(), ac.time, false);
                                            }
                                            DBHelper.insDeviceAnsBatchCommit();
                                        }
                                        dbUpdated = true;
                                    } else if (Arrays.equals(command, Command.COMCHANGE)) {
                                        lcId = 13;
                                        LinkedList<Command.ComChange> changes = Command.parseComChange(answer);
                                        if (changes != null) {
                                            for (Command.ComChange cc : changes) {
                                                DBHelper.insDeviceAnsBatch(imei, lcId, cc.toByte(), cc.time, false);
                                            }
                                            DBHelper.insDeviceAnsBatchCommit();
                                        }
                                        dbUpdated = true;
                                    } else if (dataEvent.getType() == MessageType.DEVICESENTINFO) {
                                        Logger.log("Deviceinfo2");
                                        byte[] com = Command.getCommandText(content);
                                        if (content.length > 6 && content[1] == '$' && content[2] == 'u' && content[3] == 's' && content[4] == 's' && content[5] == 'd' && content[6] == '=') {
                                            Logger.log("Deviceinfo:ussd");
                                            int i;
                                            // Finds the first carriage return. The byte after it
                                            // is the USSD type, or 0 when there is no byte after
                                            // it.
                                            for (i = 0; i < content.length && content[i] != '\r'; i++) {

                                            }

                                            String str = new String(content,"Cp1251");
                                            String[] st;
                                            lcId = 21;
                                            byte ussdType = (i + 1 < content.length) ? content[i + 1] : 0;
                                            Logger.log("Deviceinfo:ussd" + ussdType);
                                            // Type 1 needs at least 85 characters. The first 77
                                            // and the last 8 characters are cut off before
                                            // decoding. With exactly 85 characters nothing
                                            // remains.
                                            if (ussdType == 1 && str.length() >= 85) {
                                                str =str.substring(77,str.length()-8) ;
                                                str = new String(str.getBytes(Charset.forName("Cp1251")));
                                                DBHelper.insCommandSms(imei, ConvertToText(str), lcId, "ussd_sms", Command.isErrorAnswer(content), NIOServer.currentTimeMillis());
                                                DBHelper.insCommandSmsBatchCommit();
                                            } if(ussdType == 2){
                                                String s0 = new String(content, Charset.forName("Cp1251"));
                                                st = s0.split("\"");

                                                if (st.length > 1) {
                                                    content = st[1].getBytes(Charset.forName("Cp1251"));
                                                    DBHelper.updCommandAns2(imei, ConvertToText(st[1]), lcId, com, Command.isErrorAnswer(content), NIOServer.currentTimeMillis());
                                                }
                                            }
                                            dbUpdated = true;
                                        }

                                    }

                                    // Anything not handled above is stored as a generic answer,
                                    // under log id 0 unless a branch set one.
                                    if (!dbUpdated) {
                                        DBHelper.insDeviceAns(imei, lcId, answer, NIOServer.currentTimeMillis(), Command.isErrorAnswer(content));
                                    }
                                } catch (SQLException ex) {
                                    Logger.log(ex);
                                }
                                break;
                            }
                        } catch (IOException ex) {
                            Logger.log(ex);
                            NIOServer.breakConnection(imei, socket);
                            commandAnswers.remove(socket);
                            break;
                        } catch (NullPointerException e) {
                            Logger.log(e);
                            break;
                        }
                    }
                    // Settings replies are never answered without an IMEI; a missing IMEI closes
                    // the socket.
                    case TC65SETTINGS: {
                        type = 1;
                        if (imei == null) {
                            NIOServer.breakConnection(null, dataEvent.socket);
                            break;
                        }

                        processTC65Settings(dataEvent, imei);
                        break;
                    }
                    case ATMSETTINGS: {
                        type = 1;
                        processATMSettings(dataEvent, imei);
                        break;
                    }
                    case PAGEREQUEST: {
                        type = 2;
                        processPageRequest(dataEvent, imei);
                        break;
                    }
                }

                //проверка после отключения не подключиться
                Device dev = (imei == null) ? null : DispatcherCache.getDevice(imei);
                // Only after auth, data or command events: a cached device with status 3 and a
                // channel other than 1 is disconnected. Its pending firmware job, or else its TC65
                // job, or else its ATM job is then checked: if the next attempt number exceeds
                // maxRemAttempts, the error handler is called.
                if (type == 0 && dev != null && dev.getStatus() == 3 && dev.getChannel() != 1) {
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    LongStatusedCommand fu = updateFirmware.get(imei);
                    LongStatusedCommand remoteSettingsTC65 = tc65Settings.get(imei);
                    LongStatusedCommand remoteSettingsATM = atmSettings.get(imei);
                    if (fu != null) {
                        int attempts = fu.attempt + 1;
                        updateFirmware.put(imei, fu);
                        if (attempts > NIOServer.maxRemAttempts) {
                            NIOServer.manageRemoteUpdateErrorOccured(imei, true);
                        }
                    } else {
                        if (remoteSettingsTC65 != null) {
                            int attempts = remoteSettingsTC65.attempt + 1;
                            tc65Settings.put(imei, remoteSettingsTC65);
                            if (attempts > NIOServer.maxRemAttempts) {
                                NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                            }
                        } else if (remoteSettingsATM != null) {
                            int attempts = remoteSettingsATM.attempt + 1;
                            atmSettings.put(imei, remoteSettingsATM);
                            if (attempts > NIOServer.maxRemAttempts) {
                                NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 0 the first time an IMEI is seen, then 1, 2 and so on, storing each value back.
     * Example: three calls give 0, 1 and 2.
     */
    public int incrementAttempts(Map<String, Integer> attempts, String
            imei) {
        Integer value = attempts.get(imei);
        value = value == null ? 0 : value + 1;
        attempts.put(imei, value);
        return value;
    }

    /**
     * Sends every queued command for the IMEI on each call. Commands stay queued until run()
     * matches their answer. A command past maxRemAttempts attempts or older than one day is
     * removed instead; an expiring full-settings request reports a fixed placeholder answer so the
     * waiting settings request gets a result.
     */
    @SuppressWarnings("ConstantConditions")
    public static void sendCommands(SocketChannel sc, String imei) throws SQLException {
        ConcurrentLinkedQueue<RemoteDevCommand> list = WorkerThread.devCommands.get(imei);
        // Nothing is sent when there is no queue, it is empty, or the socket is missing or not
        // connected.
        if (list == null || list.isEmpty() || sc == null || !sc.isConnected()) {
            return;
        }

        Iterator<RemoteDevCommand> it = list.iterator();
        while (it.hasNext()) {
            RemoteDevCommand rdc = it.next();
            if (rdc.attempts > NIOServer.maxRemAttempts || System.currentTimeMillis() - rdc.queued > remoteLifeTime) {
                if (Arrays.equals(Command.getCommandTextWithoutPass(rdc.command), Command.GETALLSETTINGS)) {
                    ServiceThread.settingsLoaded(imei, "%$sets?\r%".getBytes(StandardCharsets.UTF_8));
                }
                it.remove();
                continue;
            }
            try {
                EncMessage em = EncMessage.getCommandMessage(rdc.command, rdc.interrupt);
                // Each command is wrapped in an EncMessage with its interrupt flag. The attempt
                // counter and the database sent mark change only after a successful send.
                NIOServer.send(sc, em.getData(), false);
                rdc.attempts++;
                DBHelper.updCommandSent(rdc.id);
            } catch (IOException e) {
                Logger.log(e);
            }
        }
    }

    /**
     * Parses the start line, a comma-separated list of KEY=value fields beginning with AT$IMEI.
     * Each field's value runs from after its key to the next comma, so a field without a trailing
     * comma throws StringIndexOutOfBoundsException, caught at the end, which closes the
     * connection. It then applies the registration mode and replies with the time and mode string.
     */
    private void authenticateDevice(DeviceMessage dataEvent) {
        byte[] arr = dataEvent.getData();

        String s = new String(arr);
        // Drops the last character of the joined start line before parsing.
        s = s.substring(0, s.length() - 1);
        try {
            String some = s.substring(s.indexOf("AT$IMEI=") + "AT$IMEI=".length());
            String im = some.substring(0, some.indexOf(","));

            // Parsing the IMEI as a long rejects non-digit IMEIs; NumberFormatException is an
            // IllegalArgumentException, so it reaches the outer catch.
            long imei = Long.parseLong(im);

            Logger.log("New device - IMEI: " + im + " | Start device authentication");
            Device tmp = DispatcherCache.getDevice(im);
            // A cached device is updated in place; otherwise a new Device is built from a
            // one-element array holding "imei=" plus the IMEI.
            Device device = (tmp == null) ? new Device(("imei=" + im).split("~")) : tmp;
            device.setImei(im);

            // Builds the time as a four-digit year followed by two-digit month, day, hour, minute
            // and second, padding single digits with a zero; for example, month 3 becomes "03".
            // Outside main mode the time stays empty.
            String timeBuilder = "";
            if (NIOServer.mainMode) //the time is only built in main mode
            {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(NIOServer.currentTimeMillis());
                timeBuilder += cal.get(Calendar.YEAR);

                if (("" + (cal.get(Calendar.MONTH) + 1)).length() == 1) {
                    timeBuilder += "0";
                }
                timeBuilder += cal.get(Calendar.MONTH) + 1;

                if (("" + cal.get(Calendar.DAY_OF_MONTH)).length() == 1) {
                    timeBuilder += "0";
                }
                timeBuilder += cal.get(Calendar.DAY_OF_MONTH);
                if (("" + cal.get(Calendar.HOUR_OF_DAY)).length() == 1) {
                    timeBuilder += "0";
                }
                timeBuilder += cal.get(Calendar.HOUR_OF_DAY);
                if (("" + cal.get(Calendar.MINUTE)).length() == 1) {
                    timeBuilder += "0";
                }
                timeBuilder += cal.get(Calendar.MINUTE);
                if (("" + cal.get(Calendar.SECOND)).length() == 1) {
                    timeBuilder += "0";
                }
                timeBuilder += cal.get(Calendar.SECOND);
            }
            final String time = timeBuilder;

            String password = "";
            if (s.contains("PSW=")) {
                password = s.substring(s.indexOf("PSW=") + "PSW=".length());
                password = password.substring(0, password.indexOf(","));
            }

            // An invalid password throws, and the outer catch closes the connection.
            if (!Validation.isDevicePass(password)) {
                throw new IllegalArgumentException("wrong device password");
            }

            device.setPassword(password);

            Integer csq = 0;
            if (s.contains("CSQ=")) {
                String signal = s.substring(s.indexOf("CSQ=") + "CSQ=".length());
                signal = signal.substring(0, signal.indexOf(","));
                csq = Integer.parseInt(signal);
            }

            device.setCSQ(csq);

            int firmware = 0;
            if (s.contains("VER=")) {
                String firm = s.substring(s.indexOf("VER=") + "VER=".length());
                firm = firm.substring(0, firm.indexOf(","));
                firmware = Integer.parseInt(firm);
            }

            device.setFirmware(firmware);

            // The SIM field is counted from 0, so SIM=0 is stored as 1 and a missing field also
            // gives 1.
            int sim = 1;
            if (s.contains("SIM=")) {
                String sm = s.substring(s.indexOf("SIM=") + "SIM=".length());
                sim += Integer.parseInt(sm.substring(0, sm.indexOf(",")));
            }

            device.setSim(sim);

            String timetable = "";
            if (s.contains("TIM=")) {
                timetable = s.substring(s.indexOf("TIM=") + "TIM=".length());
                timetable = timetable.substring(0, timetable.indexOf(","));
            }

            // An invalid TIM value is cleared. A present SDL field then overrides it: SDL=1 gives
            // "1" and any other SDL value gives an empty timetable.
            if (!Validation.isTimetable(timetable)) {
                timetable = "";
            }


            if (s.contains("SDL=")) {
                String sdl = s.substring(s.indexOf("SDL=") + "SDL=".length());
                sdl = sdl.substring(0, sdl.indexOf(","));
                if (sdl.equals("1")) {
                    timetable = "1";
                } else {
                    timetable = "";
                }
            }

            device.setTimetable(timetable);


            String balance = "";
            if (s.contains("BLN=")) {
                balance = s.substring(s.indexOf("BLN=") + "BLN=".length());
                // BLN is the only field tolerated without a trailing comma: the failure is logged
                // and the rest of the line stays as the balance, which must then pass validation.
                try {
                    balance = balance.substring(0, balance.indexOf(","));
                } catch (IndexOutOfBoundsException e) {
                    Logger.log(e);
                }
            }

            if (!Validation.isBalance(balance)) {
                balance = "";
            }

            device.setBalance(balance);

            String tc = "";
            if (s.contains("TYP=")) {
                tc = s.substring(s.indexOf("TYP=") + "TYP=".length());
                tc = tc.substring(0, tc.indexOf(","));
            }

            // Only MOD=SRV marks the device as a server; any other value or no field leaves it
            // false.
            boolean server = false;
            if (s.contains("MOD=")) {
                String mod = s.substring(s.indexOf("MOD=") + "MOD=".length());
                mod = mod.substring(0, mod.indexOf(","));
                if (mod.equals("SRV")) {
                    server = true;
                }
            }

            device.setServer(server);

            // Both IP= and PORT= are needed. The host must resolve, which may trigger a DNS lookup
            // for a name, and the port must parse; otherwise the server address stays empty.
            String serveraddress = "";
            if (s.contains("IP=")) {
                String ip = s.substring(s.indexOf("IP=") + "IP=".length());
                ip = ip.substring(0, ip.indexOf(","));
                try {
                    InetAddress.getByName(ip);
                    String port = s.substring(s.indexOf("PORT=") + "PORT=".length());
                    port = port.substring(0, port.indexOf(","));
                    Integer.parseInt(port);

                    serveraddress = ip + ":" + port;
                } catch (UnknownHostException | NumberFormatException e) {
                    Logger.log(e);
                }
            }

            device.setServerAddress(serveraddress);

            int revision = 0;
            if (s.contains("REV=")) {
                String firm = s.substring(s.indexOf("REV=") + "REV=".length());
                firm = firm.substring(0, firm.indexOf(","));
                revision = Integer.parseInt(firm);
            }

            device.setRevision(revision);

            // INT keeps numeric values as they are, maps "485+232" to "||", clears other text to
            // "", and stays "-" when absent.
            String dInterface = "-";
            if (s.contains("INT=")) {
                dInterface = s.substring(s.indexOf("INT=") + "INT=".length());
                dInterface = dInterface.substring(0, dInterface.indexOf(","));
                try {
                    Integer.parseInt(dInterface);
                } catch (NumberFormatException e) {
                    if (!dInterface.equals("485+232")) {
                        Logger.log(e);
                        dInterface = "";

                    } else {
                        dInterface = "||";
                    }
                }
            }

            device.set_interface(dInterface);

            // HDW is validated with the balance rule and falls back to "-".
            String hardware = "-";
            if (s.contains("HDW=")) {
                hardware = s.substring(s.indexOf("HDW=") + "HDW=".length());
                hardware = hardware.substring(0, hardware.indexOf(","));
                if (!Validation.isBalance(hardware)) {
                    hardware = "-";
                }
            }

            device.setHardware(hardware);

            // COLPROT is kept only if it is a valid encapsulation version. A non-empty value is
            // later parsed as a float into encapsProtocols, which switches the socket to framed
            // packets.
            String encaps = "";
            if (s.contains("COLPROT=")) {
                encaps = s.substring(s.indexOf("COLPROT=") + "COLPROT=".length());
                encaps = encaps.substring(0, encaps.indexOf(","));
                if (!Validation.isEncapsVer(encaps)) {
                    encaps = "";
                }
            }

            device.setEncapsulation(encaps);

            String devType = "";
            if (s.contains("DEV=")) {
                devType = s.substring(s.indexOf("DEV=") + "DEV=".length());
                devType = devType.substring(0, devType.indexOf(","));
                if (!Validation.isDevType(devType)) {
                    devType = "";
                }
            }
            device.setDevType(devType);

            // CHN must fit a signed byte, -128 to 127, or Byte.parseByte throws and the connection
            // is closed; without the field the channel is -1.
            byte channel = -1;
            if (s.contains("CHN=")) {
                String chn = s.substring(s.indexOf("CHN=") + "CHN=".length());
                channel = Byte.parseByte(chn.substring(0, chn.indexOf(",")));
            }

            device.setChannel(channel);

            // Test modems, marked by a DEV value starting with "!", get a different reply ending:
            // the bound port followed by ".", or -1 when unknown.
            boolean testModem = devType.startsWith("!");

            String desc = "";
            if (s.contains("LOG=")) {
                try {
                    desc = s.substring(s.indexOf("LOG=") + "LOG=".length());
                    desc = desc.substring(0, desc.indexOf(","));
                } catch (Exception e) {
                    Logger.log(e);
                    desc = "";
                }
            }

            // A description already stored is kept; LOG only fills an empty one.
            device.setDescription(device.getDescription().isEmpty() ? desc : device.getDescription());

            // IMEIs marked as removed are disconnected before any database work.
            if (DispatcherCache.isRemovedImei(im)) {
                NIOServer.breakConnection(null, dataEvent.socket);
                return;
            }

            Device.Address address = null;
            try {
                // Returns the device's bound address when it is registered, or null; null leads to
                // the new-device branch. A database error closes the connection.
                address = DBHelper.isAuthenticated(device, im, password);
            } catch (SQLException ex) {
                Logger.log(ex);
                NIOServer.breakConnection(null, dataEvent.socket);
                return;
            }


            device.setLastVisit(Long.toString(NIOServer.currentTimeMillis()));
            // formMode also counts an attempt for any pending job, so it must run once per
            // authentication.
            final String mode = formMode(s, im, imei);


            // Device type: "TC65" when TYP is TC65; otherwise DEV when present; otherwise TYP,
            // with "2" appended only for "ATM". Example: TYP=ATM without DEV gives "ATM2".
            String deviceType;
            if (tc.equals("TC65")) {
                deviceType = "TC65";
            } else {
                deviceType = (devType.isEmpty()) ? tc + (tc.equals("ATM") ? "2" : "") : devType;
            }
            device.setDevType(deviceType);

            // Status -2 always goes through the request path, whatever newMode is, and the IMEI is
            // then mapped even if the device was parked.
            if (device.getStatus() == -2) {
                if (isBadForAddingByRequest(dataEvent, device, im, time, password, csq, sim, balance, encaps, testModem, address, mode, deviceType))
                    return;
                NIOServer.imeiOnline.put(dataEvent.socket, im);
                NIOServer.onlineImei.put(im, dataEvent.socket);
                return;
            } else if (address == null) {
                // the device password is masked in the log
                Logger.log("New device connected - Data: " + s.replaceAll("PSW=[^,]*", "PSW=***"));
                // Non-negative statuses become -1 for an unregistered device; negative ones are
                // kept.
                if (device.getStatus() >= 0) {
                    device.setStatus(-1);
                }

                switch (newMode) {
                    // AUTOADD: if the IMEI is already online, the old socket is closed and this
                    // login stops, leaving the new socket unmapped so the device must log in
                    // again. Otherwise the device is mapped, the connection is logged and approval
                    // runs on the executor.
                    case AUTOADD: {
                        ServiceThread.newTypes.put(im, deviceType);

                        SocketChannel dest = NIOServer.onlineImei.get(im);

                        if (dest != null) {
                            NIOServer.breakConnection(im, dest);
                            return;
                        }

                        if (!fillMaps(im, null, dataEvent)) {
                            Logger.log("Socket closed");
                            return;
                        }

                        addGPRSConnectEntry(im, csq, sim, balance);
                        dbExecutor.submit(() -> {
                            executorSubmit(device, time, mode, testModem, dataEvent);
                        });
                        // Queued commands are sent right away only with encapsulation and no
                        // pending firmware or settings job.
                        sendCommandsIfEncapsExist(dataEvent, im, encaps);
                        break;
                    }
                    case REQUESTADD: {
                        if (isBadForAddingByRequest(dataEvent, device, im, time, password, csq, sim, balance, encaps, testModem, address, mode, deviceType))
                            return;
                        break;
                    }
                    case NOADD: {
                        // NOADD: the device gets the time and data mode but is never added. A test
                        // modem's reply ends in "-1." because it has no port.
                        String timeF = time + ",MOD=DAT," + (testModem ? "-1.\r" : "\r");
                        if (NIOServer.mainMode) {
                            NIOServer.send(dataEvent.socket, timeF.getBytes(), false);
                        }
                        ServiceThread.newDevices.remove(im);

                        if (!encaps.isEmpty()) {
                            encapsProtocols.put(dataEvent.socket, Float.parseFloat(encaps));
                        }
                        break;
                    }
                }
                // The IMEI is mapped for every newMode path that does not return early.
                NIOServer.imeiOnline.put(dataEvent.socket, im);
                NIOServer.onlineImei.put(im, dataEvent.socket);

            } else {
                // Registered device: its address is linked to the socket before fillMaps, which
                // links it again. If the IMEI is already online, the old connection is closed and
                // this login stops.
                Logger.log("Old device connected - Data: " + s.replaceAll("PSW=[^,]*", "PSW=***"));

                portsForDevices.put(address, dataEvent.socket);
                devicesForPorts.put(dataEvent.socket, address);

                try {
                    if (!fillMaps(im, address, dataEvent)) {
                        return;
                    }

                    addGPRSConnectEntry(im, csq, sim, balance);
                    ForeignService.addDevChanged(device);
                    // Status 1 when the mode is data, otherwise 3. doAuthentication then returns
                    // the address to bind, or null.
                    device.setStatus(mode.contains("DAT,") ? 1 : 3);
                    address = DBHelper.doAuthentication(device);

                    if (address != null) {
                        device.setIP(address.ip);
                        device.setPort(address.port);
                        // Reply layout: time, then mode, then the port and "." for test modems,
                        // then a carriage return. Example: time T, mode ",MOD=DAT," and port 5000
                        // on a test modem give "T,MOD=DAT,5000.\r".
                        String timeF = time + mode + (testModem ? (address.port + ".\r") : "\r");
                        if (!encaps.isEmpty()) {
                            encapsProtocols.put(dataEvent.socket, Float.parseFloat(encaps));
                        }
                        NIOServer.send(dataEvent.socket, timeF.getBytes(), false);

                        DispatcherCache.putDevice(device);

                        // When endpoints are not opened at start, they are opened now for the
                        // address just authenticated.
                        if (!openServerSocketsOnStart) {
                            try {
                                Logger.log("bind: " + address.ip + ":" + address.port);
                                if (address.isIp()) {
                                    startAppTCPThread(address, dataEvent.socket);
                                } else {
                                    startAppCOMThread(device, dataEvent.socket);
                                }
                            } catch (IOException e) {
                                Logger.log("Address: " + address.toString(), e);
                                NIOServer.startLogLine(25, DBHelper.language[25]);
                            }
                        }
                        // The pin-state task and queued commands go out only in data mode and only
                        // to encapsulated devices; firmware and settings modes skip them.
                        if (!encaps.isEmpty()) {
                            try {
                                if (mode.contains("DAT,")) {
                                    CommandsThread.sendGpioTask(im);
                                    sendCommands(dataEvent.socket, im);
                                }
                            } catch (SQLException e) {
                                Logger.log(e);
                            }
                        }
                    } else {
                        // No bound address from the database: the device falls back to rulesIp,
                        // port 0 and status -2.
                        device.setIP(rulesIp);
                        device.setPort(0);
                        device.setStatus(-2);
                        DispatcherCache.putDevice(device);
                    }
                } catch (SQLException | IOException ex) {
                    Logger.log(ex);
                    NIOServer.breakConnection(null, dataEvent.socket);
                }
            }
        } catch (StringIndexOutOfBoundsException | IllegalArgumentException e) {
            // Any malformed field or failed validation closes the connection without mapping the
            // IMEI.
            Logger.log(e);
            NIOServer.breakConnection(null, dataEvent.socket);
        }
    }

    /**
     * Switches the socket to framed packets and sends commands only when encapsulation is set and
     * no firmware or settings job is pending for the IMEI.
     */
    private void sendCommandsIfEncapsExist(DeviceMessage dataEvent, String im, String encaps) {
        if (!encaps.isEmpty() && !updateFirmware.containsKey(im) && !tc65Settings.containsKey(im) && !atmSettings.containsKey(im)) {
            encapsProtocols.put(dataEvent.socket, Float.parseFloat(encaps));
            try {
                CommandsThread.sendGpioTask(im);
                sendCommands(dataEvent.socket, im);
            } catch (SQLException e) {
                Logger.log(e);
            }
        }
    }

    /**
     * Returns true when the caller must stop: an old connection for the IMEI was closed, or
     * mapping failed. Otherwise it either parks a not-yet-allowed device in waitImei or, for an
     * allowed one, maps it and queues approval.
     */
    private boolean isBadForAddingByRequest(DeviceMessage dataEvent, Device device, String im,
                                            String time, String password, Integer csq, int sim, String balance,
                                            String encaps, boolean testModem, Device.Address address,
                                            String mode, String deviceType) {
        Logger.log("Status: " + device.getStatus());
        // Reloads the allowed set when the last load was more than 60,000 ms ago.
        if (NIOServer.currentTimeMillis() - lastAllowedChecked > minAllowedChecked) {
            allowedIms = DispatcherCache.getAllowedIms();
            lastAllowedChecked = NIOServer.currentTimeMillis();
        }

        try {
            Device tmp = DispatcherCache.getDevice(im);
            if (tmp != null) address = tmp.getAddress();
            // A cached IP address is kept only if it is on rulesIp within the port range;
            // otherwise a new free address is asked for. Example: range 5000 to 5100 and cached
            // port 5200 gives a new address. COM addresses are kept.
            if (address == null || (address.isIp() && !(address.ip.equals(rulesIp) && address.port >= rulesPort1 && rulesPort2 >= address.port))) {
                address = DBHelper.getNewFreeIpAndPort();
            }
            // Without any address, status -1 stays -1 and every other status becomes -2.
            if (address == null) {
                device.setIP(rulesIp);
                device.setPort(0);
                device.setStatus(device.getStatus() == -1 ? -1 : -2);
            } else {
                device.setIP(address.ip);
                device.setPort(address.port);
            }
        } catch (SQLException | IOException e) {
            Logger.log(e);
        }

        // Not allowed yet: the device is told to use data mode, parked so its data is dropped, and
        // listed as new with its password and type. The timer is started to approve it later.
        if (!allowedIms.contains(im)) {
            String timeF = time + ",MOD=DAT," + (testModem ? "-1.\r" : "\r");

            waitImei.put(dataEvent.socket, im);
            ServiceThread.newDevices.put(im, password);
            ServiceThread.newTypes.put(im, deviceType);
            if (NIOServer.mainMode) {
                NIOServer.send(dataEvent.socket, timeF.getBytes(), false);
            }
            if (device.getStatus() > -1) {
                device.setStatus(-1);
            }

            DispatcherCache.putDevice(device);

            if (!allowedImsTimer.isRunning()) {
                allowedImsTimer.start();
            }
            if (!encaps.isEmpty()) {
                encapsProtocols.put(dataEvent.socket, Float.parseFloat(encaps));
            }
        } else {
            // Allowed: the same steps as AUTOADD. The type is recorded, a duplicate online IMEI
            // closes the old socket, the device is mapped, the connection is logged and approval
            // is queued.
            ServiceThread.newTypes.put(im, deviceType);

            SocketChannel dest = NIOServer.onlineImei.get(im);

            if (dest != null) {
                NIOServer.breakConnection(im, dest);
                return true;
            }

            if (!fillMaps(im, address, dataEvent)) {
                return true;
            }

            addGPRSConnectEntry(im, csq, sim, balance);
            dbExecutor.submit(() -> {
                executorSubmit(device, time, mode, testModem, dataEvent);
            });
            sendCommandsIfEncapsExist(dataEvent, im, encaps);
        }
        return false;
    }

    /**
     * Runs on dbExecutor. It adds the device to the database, sets status 1 and binds an address,
     * then replies with the time and mode and opens the endpoint if needed. Without an address it
     * falls back to rulesIp and port 0 with status -2, and still replies using port 0.
     */
    private void executorSubmit(Device device, String time, String mode, boolean testModem, DeviceMessage dataEvent) {
        try {
            Logger.log("Start approving: " + device.getImei());
            deviceApproved(device);
            device.setStatus(1);
            Device.Address address = DBHelper.doAuthentication(device);
            if (address == null) {
                address = new Device.Address(rulesIp, 0);
                device.setIP(rulesIp);
                device.setPort(0);
                device.setStatus(-2);
            } else {
                device.setIP(address.ip);
                device.setPort(address.port);
                // The socket is linked only when a real address was bound, so DATA events from a
                // device without one are not forwarded.
                portsForDevices.put(address, dataEvent.socket);
                devicesForPorts.put(dataEvent.socket, address);
            }

            String timeF = time + mode + (testModem ? (address.port + ".\r") : "\r");
            if (NIOServer.mainMode) {
                NIOServer.send(dataEvent.socket, timeF.getBytes(), false);
            }

            DispatcherCache.putDevice(device);

            if (!openServerSocketsOnStart) {
                try {
                    if (address.isIp()) {
                        startAppTCPThread(address, dataEvent.socket);
                    } else {
                        startAppCOMThread(device, dataEvent.socket);
                    }
                } catch (IOException e) {
                    Logger.log("Address: " + address, e);
                    NIOServer.startLogLine(25, DBHelper.language[25]);
                }
            }
            ForeignService.addDevChanged(device);
            Logger.log("Stop approving: " + device.getImei());
        } catch (SQLException | IOException e) {
            Logger.log(e);
            NIOServer.breakConnection(null, dataEvent.socket);
        }
    }

    /**
     * The timestamp is taken when this is called, not when the executor runs the insert, so
     * queueing delay does not shift it.
     */
    private static void addGPRSConnectEntry(String im, Integer csq, int sim, String balance) {
        final long now = NIOServer.currentTimeMillis();
        dbExecutor.submit(() -> {
            try {
                DBHelper.addGPRSConnectionEntry(im, csq, sim, balance, now);
            } catch (SQLException e) {
                Logger.log(e);
            }
        });
    }

    /**
     * Returns false after closing the older socket when the IMEI is already online elsewhere. For
     * a device with a known address it also clears the device's new-device entries and the first
     * parked socket for the IMEI, and links the address. It then maps the IMEI both ways.
     */
    private static boolean fillMaps(String im, Device.Address address, DeviceMessage dataEvent) {
        try {
            boolean unknownDev = address == null;

            SocketChannel dest = NIOServer.onlineImei.get(im);

            if (dest != null) {
                NIOServer.breakConnection(im, dest);
                return false;
            }

            // The labelled block ends the scan after the first parked socket with this IMEI is
            // removed.
            search:
            if (!unknownDev) {
                ServiceThread.newDevices.remove(im);
                ServiceThread.newDescriptions.remove(im);
                Iterator<Map.Entry<SocketChannel, String>> it = waitImei.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<SocketChannel, String> entry = it.next();
                    if (entry.getValue().equals(im)) {
                        it.remove();
                        break search;
                    }
                }
            }

            if (!unknownDev) {
                portsForDevices.put(address, dataEvent.socket);
                devicesForPorts.put(dataEvent.socket, address);
            }
            {
                // Logs the local address of the socket being mapped.
                try {

                    Logger.log("NIOServer.imeiOnline.put - Local address: " + dataEvent.socket.getLocalAddress() + " | IMEI: " + im);
                } catch (IOException ex) {
                    Logger.log("NIOServer.imeiOnline.put(IOException) - ", ex);
                    NIOServer.breakConnection(im, dataEvent.socket);
                }
            }
            NIOServer.imeiOnline.put(dataEvent.socket, im);
            NIOServer.onlineImei.put(im, dataEvent.socket);
            // Only devices with a known address get an online state change recorded.
            if (!unknownDev) {
                ModemThread.addDevStateChanged(im, NIOServer.currentTimeMillis(), true);
            }
            return true;
        } catch (NumberFormatException ex) {
            Logger.log(ex);
            NIOServer.breakConnection(null, dataEvent.socket);
            return false;
        }
    }

    /**
     * Builds the mode part of the reply, starting ",MOD=". Only in main mode with cached status 0
     * can it be firmware (FRM), with password and page 0000, or settings (SET), with password;
     * everything else gets DAT. A job older than one day is dropped. Each call counts one attempt,
     * and going past maxRemAttempts reports an error and falls back to DAT.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private String formMode(String s, String im, long imei) {
        String mode = ",MOD=";
        Device device = DispatcherCache.getDevice(im);
        // Called on every authentication, before the mode is chosen.
        CommandsThread.commandsPropagate(im);
        if (NIOServer.mainMode && device != null && device.getStatus() == 0) {
            if (updateFirmware.containsKey(im)) {
                boolean prog = true;

                // Reads the two characters after VER=. "01", or any value starting with "1", makes
                // the first firmware attempt count as 1 instead of 0. Both checks are needed
                // because "01" does not start with "1".
                if (s.contains("VER=")) {
                    String sector = s.substring(s.indexOf("VER=") + "VER=".length(), s.indexOf("VER=") + "VER=".length() + 2);
                    if (sector.equals("01") || sector.startsWith("1")) {
                        prog = false;
                    }
                }

                LongStatusedCommand lsc = updateFirmware.get(im);
                FirmUpdate fu = (FirmUpdate) lsc.command;

                if (new Date(NIOServer.currentTimeMillis()).getTime() - fu.queued > remoteLifeTime) {
                    mode += "DAT,";
                    updateFirmware.remove(im);
                } else {
                    // The first attempt replaces the unknown marker; later calls add one. Example:
                    // with maxRemAttempts 3, the fourth call after an unknown start reports an
                    // error.
                    if (lsc.attempt == SingleService.ATTEMPTSUNKNOWN) {
                        lsc.attempt = prog ? 0 : 1;
                    } else {
                        lsc.attempt++;
                    }
                    updateFirmware.put(im, lsc);
                    if (lsc.attempt > NIOServer.maxRemAttempts) {
                        NIOServer.manageRemoteUpdateErrorOccured(im, false);
                        mode += "DAT,";
                    } else {
                        mode += "FRM,PSW=" + lsc.pass + ",PAG=0000,";
                    }
                }
            } else if (tc65Settings.containsKey(im)) {
                // TC65 settings jobs count the first attempt as 1 and otherwise follow the same
                // expiry and attempt rules as firmware.
                LongStatusedCommand lsc = tc65Settings.get(im);
                RemoteSettingsTC65 rem = (RemoteSettingsTC65) lsc.command;

                if (new Date(NIOServer.currentTimeMillis()).getTime() - rem.queued > remoteLifeTime) {
                    mode += "DAT,";
                    tc65Settings.remove(im);
                } else {
                    if (lsc.attempt == SingleService.ATTEMPTSUNKNOWN) {
                        lsc.attempt = 1;
                    } else {
                        lsc.attempt++;
                    }
                    tc65Settings.put(im, lsc);
                    if (lsc.attempt > NIOServer.maxRemAttempts) {
                        NIOServer.manageRemoteSettingsErrorOccured(im, false);
                        mode += "DAT,";
                    } else {
                        mode += "SET,PSW=" + lsc.pass + ",";
                    }
                }
            } else if (atmSettings.containsKey(im)) {
                // ATM settings jobs use the same rules as TC65 settings jobs.
                LongStatusedCommand lsc = atmSettings.get(im);
                RemoteSettingsATM rem = (RemoteSettingsATM) atmSettings.get(im).command;

                if (new Date(NIOServer.currentTimeMillis()).getTime() - rem.queued > remoteLifeTime) {
                    mode += "DAT,";
                    atmSettings.remove(im);
                } else {
                    if (lsc.attempt == SingleService.ATTEMPTSUNKNOWN) {
                        lsc.attempt = 1;
                    } else {
                        lsc.attempt++;
                    }
                    atmSettings.put(im, lsc);
                    if (lsc.attempt > NIOServer.maxRemAttempts) {
                        NIOServer.manageRemoteSettingsErrorOccured(im, false);
                        mode += "DAT,";
                    } else {
                        mode += "SET,PSW=" + lsc.pass + ",";
                    }
                }
            } else {
                mode += "DAT,";
            }

        } else {
            mode += "DAT,";
        }

        return mode;
    }

    /**
     * Steps a firmware job one page at a time. PASSOK sends page 0, and "OK%%%n" sends page n, or
     * records completion with code 4 once n is past the last page. PASSWRONG and "OK\r\n" record
     * codes 5 and 2 and remove the job. Encapsulated sockets get each page wrapped as a type 4
     * message.
     */
    private void processPageRequest(DeviceMessage dataEvent, String imei) {
        if (imei == null) {
            return;
        }

        LongStatusedCommand lsc = updateFirmware.get(imei);
        if (lsc == null) {
            return;
        }
        FirmUpdate fu = (FirmUpdate) lsc.command;
        String answer = new String(dataEvent.getData());
        switch (answer) {
            case PASSOK: {
                lsc.setStatus(0);
                updateFirmware.put(imei, lsc);
                if (devUseEnc(dataEvent.socket)) {
                    try {
                        NIOServer.send(dataEvent.socket, new EncMessage((byte) 4, fu.firmPages.get(0)).getData(), false);
                    } catch (IOException e) {
                        Logger.log(e);
                        NIOServer.breakConnection(imei, dataEvent.socket);
                        NIOServer.manageRemoteUpdateErrorOccured(imei, true);
                    }
                } else {
                    NIOServer.send(dataEvent.socket, fu.firmPages.get(0), false);
                }

                break;
            }
            case PASSWRONG: {
                try {
                    DBHelper.addUpdateFirmwareEntry(imei, fu.description, 5);
                } catch (SQLException e) {
                    Logger.log(e);
                }
                updateFirmware.remove(imei);
                NIOServer.breakConnection(imei, dataEvent.socket);
                // When the last firmware job is removed, ServiceThread is told the update report
                // is ready.
                if (updateFirmware.isEmpty()) {
                    ServiceThread.updReportReady();
                }
                break;
            }
            case UPDATEFINISHED: {
                NIOServer.breakConnection(imei, dataEvent.socket);
                try {
                    DBHelper.addUpdateFirmwareEntry(imei, fu.description, 2);
                } catch (SQLException e) {
                    Logger.log(e);
                }
                updateFirmware.remove(imei);
                if (updateFirmware.isEmpty()) {
                    ServiceThread.updReportReady();
                }
                break;
            }
            default:
                try {
                    // Replies must be exactly two parts around "%%%"; anything else, a bad page
                    // number or an answer other than "OK" reports an error and closes the
                    // connection. Example: "OK%%%3" sets status 3 and sends page 3 if there are
                    // more than three pages.
                    String[] resp = answer.split("%%%");
                    if (resp.length != 2) {
                        throw new NumberFormatException("wrong page request: " + answer);
                    }
                    int next = Integer.parseInt(resp[1]);
                    lsc.setStatus(next);
                    updateFirmware.put(imei, lsc);
                    if (resp[0].equals(FIRMOK)) {
                        if (fu.firmPages.size() > next) {
                            if (devUseEnc(dataEvent.socket)) {
                                NIOServer.send(dataEvent.socket, new EncMessage((byte) 4, fu.firmPages.get(next)).getData(), false);
                            } else {
                                NIOServer.send(dataEvent.socket, fu.firmPages.get(next), false);
                            }
                        } else {
                            NIOServer.breakConnection(imei, dataEvent.socket);
                            try {
                                DBHelper.addUpdateFirmwareEntry(imei, fu.description, 4);
                            } catch (SQLException e) {
                                Logger.log(e);
                            }
                            updateFirmware.remove(imei);
                            if (updateFirmware.isEmpty()) {
                                ServiceThread.updReportReady();
                            }
                        }
                    } else {
                        throw new IOException("wrong device's answer: " + answer);
                    }
                } catch (NumberFormatException | IOException e) {
                    Logger.log(e);
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    NIOServer.manageRemoteUpdateErrorOccured(imei, true);
                }
                break;
        }
    }

    /**
     * Handles a TC65 settings job. After PASSOK the whole settings file is sent as one message,
     * wrapped as type 6 when encapsulated. PASSWRONG and SETTINGSOK remove the job and record
     * codes 3 and 0. SETTINGSERROR and unknown replies close the connection and report an error.
     */
    private void processTC65Settings(DeviceMessage dataEvent, String imei) {
        LongStatusedCommand lsc = tc65Settings.get(imei);
        if (lsc == null) {
            return;
        }
        RemoteSettingsTC65 o = (RemoteSettingsTC65) lsc.command;
        try {
            String answer = new String(dataEvent.getData());
            switch (answer) {
                case PASSOK: {
                    lsc.setStatus(0);
                    tc65Settings.put(imei, lsc);
                    if (devUseEnc(dataEvent.socket)) {
                        NIOServer.send(dataEvent.socket, new EncMessage((byte) 6, o.file).getData(), false);
                    } else {
                        NIOServer.send(dataEvent.socket, o.file, false);
                    }
                    break;
                }
                case PASSWRONG: {
                    // The description is taken from the removed job before the entry is written.
                    String descr = tc65Settings.remove(imei).command.description;
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    DBHelper.addSettingsEntry(imei, descr, 3);
                    if (tc65Settings.isEmpty()) {
                        ServiceThread.settingsReportReady();
                    }
                    break;
                }
                case SETTINGSOK: {
                    String descr = tc65Settings.remove(imei).command.description;
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    DBHelper.addSettingsEntry(imei, descr, 0);
                    if (tc65Settings.isEmpty()) {
                        ServiceThread.settingsReportReady();
                    }
                    break;
                }
                case SETTINGSERROR: {
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                    break;
                }
                default:
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                    // Throwing sends the unknown reply to the log through the catch below.
                    throw new IOException("unknown tc65 answer during settings change: " + answer);
            }
        } catch (SQLException | IOException e) {
            Logger.log(e);
            NIOServer.breakConnection(imei, dataEvent.socket);
        }
    }

    /**
     * Handles an ATM settings job by sending its commands one by one. A reply "answer%%%n" names
     * the next index n and must match the expected answer of command n-1, ignoring case; n = 0
     * skips that check. Example: "ok%%%2" with command 1 expecting "OK" sends command 2, or
     * records code 1 and removes the job when there are only two commands.
     */
    private void processATMSettings(DeviceMessage dataEvent, String imei) {
        LongStatusedCommand lsc = atmSettings.get(imei);
        if (lsc == null) {
            return;
        }
        RemoteSettingsATM ar = (RemoteSettingsATM) lsc.command;
        String response = new String(dataEvent.getData());
        switch (response) {
            case PASSOK: {
                lsc.setStatus(0);
                atmSettings.put(imei, lsc);
                if (devUseEnc(dataEvent.socket)) {
                    try {
                        NIOServer.send(dataEvent.socket, new EncMessage((byte) 5, ar.commands.get(0).command.getBytes()).getData(), false);
                    } catch (IOException e) {
                        Logger.log(e);
                        NIOServer.breakConnection(imei, dataEvent.socket);
                        NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                    }
                } else {
                    NIOServer.send(dataEvent.socket, ar.commands.get(0).command.getBytes(), false);
                }
                break;
            }
            case PASSWRONG: {
                String descr = atmSettings.remove(imei).command.description;
                try {
                    DBHelper.addSettingsEntry(imei, descr, 3);
                } catch (SQLException e) {
                    Logger.log(e);
                }
                NIOServer.breakConnection(imei, dataEvent.socket);
                if (atmSettings.isEmpty()) {
                    ServiceThread.settingsReportReady();
                }

                break;
            }
            case UPDATEFINISHED: {
                NIOServer.breakConnection(imei, dataEvent.socket);
                try {
                    // The description is read before the job is removed, because the entry needs
                    // it.
                    DBHelper.addSettingsEntry(imei, atmSettings.get(imei).command.description, 0);
                } catch (SQLException e) {
                    Logger.log(e);
                }
                atmSettings.remove(imei);
                if (atmSettings.isEmpty()) {
                    ServiceThread.settingsReportReady();
                }
                break;
            }
            default:
                try {
                    // Any failure here, including an index beyond the command list, closes the
                    // connection and reports a settings error.
                    String[] resp = response.split("%%%");
                    if (resp.length != 2) {
                        throw new IOException("wrong device response: " + response);
                    }
                    int next = Integer.parseInt(resp[1]);
                    lsc.setStatus(next);
                    atmSettings.put(imei, lsc);
                    boolean okAns = true;
                    if (next != 0) {
                        okAns = resp[0].equalsIgnoreCase(ar.commands.get(next - 1).okAnswer);
                    }
                    if (okAns) {
                        if (ar.commands.size() > next) {
                            if (devUseEnc(dataEvent.socket)) {
                                NIOServer.send(dataEvent.socket, new EncMessage((byte) 5, ar.commands.get(next).command.getBytes()).getData(), false);
                            } else {
                                NIOServer.send(dataEvent.socket, ar.commands.get(next).command.getBytes(), false);
                            }
                        } else {
                            NIOServer.breakConnection(imei, dataEvent.socket);
                            try {
                                DBHelper.addSettingsEntry(imei, atmSettings.get(imei).command.description, 1);
                            } catch (SQLException e) {
                                Logger.log(e);
                            }
                            atmSettings.remove(imei);
                            if (atmSettings.isEmpty()) {
                                ServiceThread.settingsReportReady();
                            }
                        }
                    } else {
                        throw new IOException("wrong device's response: " + response);
                    }
                } catch (Exception e) {
                    Logger.log(e);
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                }
                break;
        }
    }

    /**
     * Only a buffer that equals the keepalive bytes exactly, with nothing merged before or after,
     * matches.
     */
    private static boolean isKeepalive(byte[] buf) {
        return Arrays.equals(buf, keepalive);
    }

    /**
     * Swing timer firing every 60,000 ms on the AWT event thread once started. It reloads the
     * allowed set and approves every parked device that is now allowed. The device's connection is
     * then closed so it reconnects and authenticates as registered.
     */
    @SuppressWarnings({"unused", "ConstantConditions", "Convert2Lambda"})
    private final static Timer allowedImsTimer = new Timer(minAllowedChecked, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent ev) {
            allowedIms = DispatcherCache.getAllowedIms();
            lastAllowedChecked = NIOServer.currentTimeMillis();

            for (Map.Entry<SocketChannel, String> ent : waitImei.entrySet()) {
                if (allowedIms.contains(ent.getValue())) {
                    try {
                        Device device = DispatcherCache.getDevice(ent.getValue());
                        if (device != null) {
                            addGPRSConnectEntry(device.getImei(), device.getCSQ(), device.getSim(), device.getBalance());
                            deviceApproved(device);
                            DBHelper.addDeviceReportEntry(0, device);
                        }
                        // Removing the IMEI from the allowed set and list keeps a later tick from
                        // approving it again.
                        allowedIms.remove(ent.getValue());
                        DispatcherCache.removeAllowed(ent.getValue());
                        NIOServer.breakConnection(ent.getValue());
                    } catch (SQLException e) {
                        Logger.log(e);
                    }
                }
            }
        }
    });

    /**
     * Adds the device to the database and clears its new-device entries and any parked sockets.
     * The connection is closed only if it was parked, so the device logs in again with a fresh
     * start line.
     */
    public static void deviceApproved(Device dev) throws SQLException {
        String imei = dev.getImei();

        DBHelper.addDevice(dev);
        ServiceThread.newDevices.remove(imei);
        ServiceThread.newTypes.remove(imei);
        boolean waiting = waitImei.entrySet().removeIf(entry -> imei.equals(entry.getValue()));

        Logger.log("APPROVE: " + imei);
        if (waiting) {
            NIOServer.breakConnection(imei);
        }
    }

    public static void deviceEdited(Device newDev, Device oldDev) throws SQLException, IOException {

        // Rebinds a device's app-side endpoint after an edit. COM to IP moves the device socket to
        // a new TCP listener. A negative-status IP device just gets a listener. A changed IP
        // address or port moves the listener, and a changed COM address restarts its thread.
        // Otherwise only the callback flag is updated. Devices that end up on COM always lose any
        // old TCP listener.
        Logger.log("EditDev" + (oldDev == null) + " " + newDev.isIp() + " " + (newDev.getIP() == null || newDev.getIP().isEmpty()));

        // Новый IP для COM

        if ((newDev.getStatus() > -1 && (oldDev == null || !oldDev.isIp())) || newDev.isIp()) {
            // COM to IP: the old COM thread is stopped and its device socket kept for the new
            // listener. An empty IP or "0" gets the next free address, which is written to the
            // database.
            if (newDev.getStatus() > -1 && oldDev != null && !oldDev.isIp() && newDev.isIp()) {
                SocketChannel sc = stopAppCOMThread(oldDev.getAddress());
                Logger.log("EditDev2");

                if (newDev.getIP() == null || newDev.getIP().isEmpty() || newDev.getIP().equals("0")) {
                    Logger.log("EditDev21");
                    Device.Address da = DBHelper.getFreeIpAndPort();
                    if (da == null) {
                        NIOServer.startLogLine(36,DBHelper.language[36]);
                        // No free address left: the error is logged to the start log and
                        // IOException is thrown to the caller.
                        throw new IOException("Diaposon of availible ports too short!");
                    }
                    newDev.setIP(da.ip);
                    newDev.setPort(da.port);
                    DBHelper.updateDeviceAddress(newDev.getImei(), newDev.getAddress());
                }
                // The listener opens at once when endpoints open at start, or when the device is
                // online now.
                if (openServerSocketsOnStart || NIOServer.onlineImei.get(oldDev.getImei()) != null) {
                    try {
                        startAppTCPThread(newDev.getAddress(), sc);
                    } catch (IOException ex) {
                        Logger.log(ex);
                        NIOServer.startLogLine(25,DBHelper.language[25]);
                    }
                }

                if (newDev.getCallback()) {
                    WorkerAppThread.callbackOn.add(newDev.getImei());
                }

            }
            else if (newDev.getStatus() <= -1 && newDev.isIp()) {
                // Новый IP для TCP (не надо удалять СОМ)
                // Из БД не пришел IP или Port - искусственно его добавляем
                Logger.log("EditDev3");
                // An IP device with status -1 or lower gets an address if it has none; its
                // listener opens without a device socket.
                if (newDev.getIP() == null || newDev.getIP().isEmpty()) {
                    Device.Address da = DBHelper.getFreeIpAndPort();
                    if (da == null) {
                        NIOServer.startLogLine(36,DBHelper.language[36]);
                        throw new IOException("Diaposon of availible ports too short!");
                    }
                    newDev.setIP(da.ip);
                    newDev.setPort(da.port);
                    DBHelper.updateDeviceAddress(newDev.getImei(), newDev.getAddress());
                }
                if (openServerSocketsOnStart || (oldDev != null && NIOServer.onlineImei.get(oldDev.getImei()) != null)) {
                    try {
                        startAppTCPThread(newDev.getAddress(), null);
                    } catch (IOException ex) {
                        Logger.log(ex);
                        NIOServer.startLogLine(25,DBHelper.language[25]);
                    }
                }
                if (newDev.getCallback()) {
                    WorkerAppThread.callbackOn.add(newDev.getImei());
                }

            }
            else if (oldDev != null && (!oldDev.getIP().equalsIgnoreCase(newDev.getIP())
                    || !oldDev.getPort().toString().equalsIgnoreCase(newDev.getPort().toString())) && newDev.getStatus() > -1 && newDev.isIp()) {
                //nio TCP Thread cancelRestart
                Logger.log("EditDev4");
                // Changed IP address or port: the old listener and its clients are closed, and the
                // device socket moves to the new listener.
                SocketChannel sc = stopAppTCPThread(oldDev.getAddress(), true);

                if (openServerSocketsOnStart || NIOServer.onlineImei.get(oldDev.getImei()) != null) {
                    try {
                        startAppTCPThread(newDev.getAddress(), sc);
                    } catch (IOException ex) {
                        Logger.log(ex);
                        NIOServer.startLogLine(25,DBHelper.language[25]);
                    }
                }

                WorkerAppThread.callbackOn.remove(oldDev.getImei());
                if (newDev.getCallback()) {
                    WorkerAppThread.callbackOn.add(newDev.getImei());
                }
            } else if (oldDev != null && !oldDev.isIp() && !newDev.isIp() && !oldDev.getIP().equals(newDev.getIP())) {
                Logger.log("EditDev5");
                SocketChannel sc = stopAppCOMThread(oldDev.getAddress());
                startAppCOMThread(newDev, sc);
            } else
            {
                Logger.log("EditDev6:" + newDev.getIP() + "+");
                // Only the callback flag changed: IP devices update the shared callback set, and
                // COM devices update their running thread.
                if (oldDev != null && oldDev.getCallback() != newDev.getCallback()) {
                    if (oldDev.isIp()) {
                        if (!newDev.getCallback()) {
                            WorkerAppThread.callbackOn.remove(newDev.getImei());
                        } else {
                            WorkerAppThread.callbackOn.add(newDev.getImei());
                        }
                    } else {
                        singleThreads.get(newDev.getAddress()).setCallback(newDev.getCallback());
                    }
                }
            }

        } else { // Если девайс на СОМ - TCP соединение 100% надо удалить
            // The device is now on COM, so any old TCP listener is closed and a COM thread is
            // started with the old socket.
            Logger.log("EditDev1");
            SocketChannel sc = null;
            if (oldDev != null) {
                sc = stopAppTCPThread(oldDev.getAddress(), true);
                WorkerAppThread.callbackOn.remove(oldDev.getImei());
            }
            startAppCOMThread(newDev, sc);
        }
        Logger.log("EditDevEnd");
    }

    /**
     * For each IMEI, tears down its endpoint, closes its connection and drops pending firmware and
     * settings jobs. It then marks the device removed in the cache with -1 when likeNew is true
     * and 0 otherwise. Queued remote commands are left in place.
     */
    public static void devicesRemoved(List<String> deviceArrayList, boolean likeNew) {
        for (String imei : deviceArrayList) {

            Device device = DispatcherCache.getDevice(imei);
            if (device != null) {
                Logger.log("Device was removed: IMEI - " + device.getImei() + " | Address - " + device.getAddress());
                // The endpoint is torn down only when the device is in the cache; the connection
                // and jobs are cleared either way.
                if (device.isIp()) {
                    stopAppTCPThread(device.getAddress(), true);
                } else {
                    stopAppCOMThread(device.getAddress());
                }
            }

            NIOServer.breakConnection(imei);
            deleteRemoteEntries(imei);
            DispatcherCache.setDeviceLikeRemoved(imei, likeNew ? -1 : 0);

        }
    }

    /**
     * True once run() has merged the database's queued commands and entered its event loop.
     */
    public boolean isRun() {
        return isRun;
    }
}
