/*
 * Runs the service listeners. run binds two server sockets on one address, the service port and
 * the database port, and starts an accept thread for each. Each accept thread starts a
 * SingleService or SingleDBService thread per client and records it in a static queue.
 * foreignThreads is a third registry, read and pruned by ForeignService. The static notification
 * methods walk singleThreads and set flags on each SingleService, and closeAll closes every
 * registered thread and then both sockets, which ends the accept loops.
 */
package service;

import channelserver.DBHelper;
import channelserver.NIOServer;
import channelserver.WorkerThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import utils.Logger;

public class ServiceThread implements Runnable {

    private InetAddress IP;
    private final Integer PORT;
    private final int dbPort;
    private static ServerSocket serverSocket = null;
    private static ServerSocket dbSocket = null;
    public static final ConcurrentHashMap<String, String> newDevices = new ConcurrentHashMap<>(20, (float) 0.75, 2);
    public static final ConcurrentHashMap<String, String> newDescriptions = new ConcurrentHashMap<>(20, (float) 0.75, 2);
    public static final ConcurrentHashMap<String, String> newTypes = new ConcurrentHashMap<>(20, (float) 0.75, 2);
    /**
     * Registries of live connection threads. closeAll and the notification methods cast their
     * elements to ForeignService, SingleService or SingleDBService, so each queue must hold only
     * its own class.
     */
    static final ConcurrentLinkedQueue<Thread> singleThreads = new ConcurrentLinkedQueue(new ArrayList());
    static final ConcurrentLinkedQueue<Thread> singleDBThreads = new ConcurrentLinkedQueue(new ArrayList());
    static final ConcurrentLinkedQueue<Thread> foreignThreads = new ConcurrentLinkedQueue(new ArrayList());

    /**
     * IP is resolved to an address here, so an unknown host fails construction with
     * UnknownHostException.
     */
    public ServiceThread(WorkerThread worker, String IP, int port, int dbPort) throws UnknownHostException {
        this.IP = InetAddress.getByName(IP);
        PORT = port;
        this.dbPort = dbPort;
    }

    /**
     * Closes sessions before the listening sockets. Closing a ServerSocket makes a blocked accept
     * throw, after which isClosed is true and the accept loop ends.
     */
    public static void closeAll() {
        if (foreignThreads != null) {
            Iterator<Thread> t = foreignThreads.iterator();
            while (t.hasNext()) {
                ((ForeignService) t.next()).close();
            }
        }
        if (singleThreads != null) {
            Iterator<Thread> t = singleThreads.iterator();
            while (t.hasNext()) {
                ((SingleService) t.next()).close();
            }
        }
        if (singleDBThreads != null) {
            Iterator<Thread> t = singleDBThreads.iterator();
            while (t.hasNext()) {
                ((SingleDBService) t.next()).close();
            }
        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            if (dbSocket != null) {
                dbSocket.close();
            }
        } catch (IOException e) {
            Logger.log(e);
        }
    }

    @Override
    public void run() {
        try {
            // Both sockets bind to the same IP. A failure is logged and shown as a start-up log
            // line instead of stopping the thread.
            serverSocket = new ServerSocket();
            SocketAddress sa = new InetSocketAddress(IP, PORT);
            serverSocket.bind(sa);
            dbSocket = new ServerSocket();
            SocketAddress dbAddress = new InetSocketAddress(IP, dbPort);
            dbSocket.bind(dbAddress);
            NIOServer.startLogLine(4, DBHelper.language[4] + ": " + DBHelper.language[5]);
            Logger.log("Service socket bound "
                    + serverSocket.getInetAddress().getCanonicalHostName()
                    + ":" + serverSocket.getLocalPort()
                    + "/" + dbSocket.getLocalPort());
        } catch (IOException ex) {
            Logger.log(ex);
            NIOServer.startLogLine(4, DBHelper.language[55]);
        }
        // Waits for the bind before accepting, polling every 100 ms.
        new Thread(() -> {
            while (!serverSocket.isBound()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    Logger.log(ex);
                }
            }
            int k = 0;
            while (!serverSocket.isClosed()) {
                try {
                    // Each client gets its own SingleService thread, registered before it starts
                    // so closeAll and the notification methods see it from the outset.
                    Socket clientSocket = serverSocket.accept();
                    Thread t = new SingleService(clientSocket);
                    singleThreads.add(t);
                    t.start();
                } catch (IOException ex) {
                    // Accept errors are logged, and the loop keeps accepting until the socket is
                    // closed.
                    Logger.log(ex);
                    if (k == 0) {
                        k++;
                    }
                }
            }
        }).start();

        // Same pattern for the database port, with SingleDBService threads kept in
        // singleDBThreads.
        new Thread(() -> {
            while (!dbSocket.isBound()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    Logger.log(ex);
                }
            }
            int k = 0;
            while (!dbSocket.isClosed()) {
                try {
                    Socket clientSocket = dbSocket.accept();
                    Thread t = new SingleDBService(clientSocket);
                    singleDBThreads.add(t);
                    t.start();
                } catch (IOException ex) {
                    Logger.log(ex);
                    if (k == 0) {
                        k++;
                    }
                }
            }
        }).start();
    }

    /**
     * For every SingleService waiting on this IMEI in imeiSettings, stores the settings as UTF-8
     * text in slot 1 of its entry and raises settingsReady.
     */
    public static void settingsLoaded(String imei, byte[] settings) {
        Iterator<Thread> it = singleThreads.iterator();
        while (it.hasNext()) {
            SingleService ss = (SingleService) it.next();
            if (ss.imeiSettings.get(imei) != null) {
                String answer = new String(settings, StandardCharsets.UTF_8);
                ss.imeiSettings.get(imei)[1] = answer;
                ss.settingsReady = true;
            }
        }
    }

    /**
     * Raises warnU on every SingleService, with no condition.
     */
    public static void warnUpdated() {
        Iterator<Thread> it = singleThreads.iterator();
        while (it.hasNext()) {
            SingleService ss = (SingleService) it.next();
            ss.warnU = true;
        }
    }

    /**
     * Hands the call report only to threads that asked for it. needCallReport is cleared as
     * callReportReady is set, so each request is answered once.
     */
    static void callReportReady() {
        Iterator<Thread> it = singleThreads.iterator();
        while (it.hasNext()) {
            SingleService ss = (SingleService) it.next();
            if (ss.needCallReport) {
                ss.callReportReady = true;
                ss.needCallReport = false;
            }
        }
    }

    /**
     * Does nothing while any queued WorkerThread task is a FirmUpdate, so the update report goes
     * out only after every firmware task has left the queue.
     */
    public static void updReportReady() {
        if (WorkerThread.tasks.stream().anyMatch(x -> x.getValue().command instanceof FirmUpdate)) {
            return;
        }
        Iterator<Thread> it = singleThreads.iterator();
        while (it.hasNext()) {
            SingleService ss = (SingleService) it.next();
            if (ss.needUpdReport) {
                ss.updReportReady = true;
                ss.needUpdReport = false;
            }
        }
    }

    /**
     * Same one-shot handoff for the SMS report.
     */
    static void smsReportReady() {
        Iterator<Thread> it = singleThreads.iterator();
        while (it.hasNext()) {
            SingleService ss = (SingleService) it.next();
            if (ss.needSMSReport) {
                ss.SMSReportReady = true;
                ss.needSMSReport = false;
            }
        }
    }

    /**
     * The inverse of updReportReady: it returns while any task is not a FirmUpdate, so settings
     * reports wait until only firmware tasks remain.
     */
    public static void settingsReportReady() {
        if (WorkerThread.tasks.stream().anyMatch(x -> !(x.getValue().command instanceof FirmUpdate))) {
            return;
        }
        Iterator<Thread> it = singleThreads.iterator();
        while (it.hasNext()) {
            SingleService ss = (SingleService) it.next();
            if (ss.needSettingsReport) {
                ss.settingsReportReady = true;
                ss.needSettingsReport = false;
            }
        }
    }

    /**
     * Same one-shot handoff for the raw SMS report.
     */
    static void rawSmsReportReady() {
        Iterator<Thread> it = singleThreads.iterator();
        while (it.hasNext()) {
            SingleService ss = (SingleService) it.next();
            if (ss.needRawSmsReport) {
                ss.rawSmsReportReady = true;
                ss.needRawSmsReport = false;
            }
        }
    }

}
