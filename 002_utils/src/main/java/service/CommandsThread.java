/*
 * Background loop that polls online devices for GPIO state, moves queued long-running commands
 * (firmware updates, ATM and TC65 settings) from WorkerThread.tasks into per-type in-progress
 * maps, and turns recorded GPIO changes into SMS and mail reports. GPIO changes enter through
 * addDevGpioChanged into the static warnings map and warnImeis set; run drains them through
 * sendWarnings, which queues mail into the emails deque for MailUtil. WorkerThread.tasksImeis
 * keeps a per-IMEI count of queued tasks that every move adjusts. Before dispatching,
 * clearCommands prunes expired and duplicate tasks and, on a full sweep, returns inactive
 * in-progress commands to the queue.
 */
package service;

import channelserver.Command;
import channelserver.DBHelper;
import channelserver.Device;
import channelserver.DispatcherCache;
import channelserver.NIOServer;
import channelserver.WorkerThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.MessagingException;

import utils.Logger;
import utils.MailUtil;
import utils.Pair;
import utils.Warning;

public class CommandsThread implements Runnable {
    /**
     * Per IMEI, maps GPIO number to its state-change entry; sendWarnings never removes entries, so
     * they are reused for later changes on the same pin.
     */
    private static final ConcurrentHashMap<String, Map<Byte, ModemThread.DelEntry>> warnings = new ConcurrentHashMap<>();
    /**
     * IMEIs with changes not yet reported; an IMEI is added only while SMS or mail is enabled and
     * leaves only when all its changed pins were reported.
     */
    private static final Set<String> warnImeis = Collections.synchronizedSet(new HashSet<>());
    /**
     * Pending (subject, body) mails, discarded if a day passes without a successful send.
     */
    private static final ConcurrentLinkedDeque<Pair<String, String>> emails = new ConcurrentLinkedDeque<>();
    private static final DateFormat localDF = DateFormat.getTimeInstance();

    /**
     * Records a GPIO change. A new entry starts in state 1 if state 0 counts as a warning for that
     * pin, else 0; Warning.isWarning numbers pins from 0, hence gpio - 1. setCurState is called
     * only when the reported state differs, so repeating the current state changes nothing.
     */
    public static void addDevGpioChanged(String imei, Command.GpioChange gc) {
        Map<Byte, ModemThread.DelEntry> list = warnings.computeIfAbsent(imei, k -> new ConcurrentHashMap<>());
        ModemThread.DelEntry del = list.getOrDefault(gc.gpio, new ModemThread.DelEntry((byte) (Warning.isWarning((byte) (gc.gpio - 1), (byte) 0) ? 1 : 0)));
        if (del.getCurState() != gc.state)
            del.setCurState(gc.state, gc.time);
        // Needed because getOrDefault returns the new entry without storing it.
        list.put(gc.gpio, del);
        warnings.put(imei, list);
        Logger.log("ADD WARNING");
        // With neither SMS nor mail enabled, the change is kept in warnings but no report is
        // scheduled.
        if (Warning.isSMS() || Warning.isMail()) {
            Logger.log("ADD WARN IMEI");
            warnImeis.add(imei);
        }
    }

    /**
     * Ticks about once a second until interrupted: a GPIO poll every Warning.autoGpioUpdate ms
     * while server monitoring is on, command propagation every 20 s, a report whenever IMEIs are
     * pending and a mail send whenever mails are queued. An exception in a tick is printed and the
     * loop goes on.
     */
    @Override
    public void run() {
        long gpioDelay = System.currentTimeMillis(), commandDelay = System.currentTimeMillis(), mailDelay = System.currentTimeMillis();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (Warning.isServerMonitoring && (System.currentTimeMillis() - gpioDelay) > Warning.autoGpioUpdate) {
                    sendGpioTask();
                    gpioDelay = System.currentTimeMillis();
                }
                if ((System.currentTimeMillis() - commandDelay) > 20000) {
                    commandsPropagate();
                    commandDelay = System.currentTimeMillis();
                }
                if (!warnImeis.isEmpty()) {
                    sendWarnings();
                }
                if (!emails.isEmpty()) {
                    try {
                        MailUtil.sendMails(emails, Warning.warnEmails);
                        mailDelay = System.currentTimeMillis();
                    } catch (MessagingException e) {
                        Logger.log(e);
                    }
                }
                // 86400000 ms is 24 h; mailDelay moves only after a send that throws no
                // MessagingException.
                if ((System.currentTimeMillis() - mailDelay) > 86400000L) {
                    emails.clear();
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Logger.log(e);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Builds one SMS summary and one mail body from pending GPIO changes. Each changed pin whose
     * date Warning.needInform accepts is written as COLLAPSED if its current state is a warning
     * state, else RECOVERED, and is marked processed; a pin not yet due keeps its IMEI pending.
     * Nothing is sent when no device had a reportable pin.
     */
    private void sendWarnings() {
        if (!(Warning.isMail() || Warning.isSMS()))
            return;
        StringBuilder sms = new StringBuilder();
        StringBuilder mail = new StringBuilder("A few devices gpi status was changed. \n" +
                "-------------------------------------------------------\n");
        // Atomic holders are used because these counters change inside the forEach lambda, where
        // captured locals must be effectively final.
        AtomicInteger countWarn = new AtomicInteger(), countWarnDel = new AtomicInteger();
        int countDev = 0;
        // Iterating a synchronizedSet needs its lock held by hand; holding it also makes
        // addDevGpioChanged wait rather than add during the sweep.
        synchronized (warnImeis) {
        Iterator<String> del = warnImeis.iterator();
        while (del.hasNext()) {
            String imei = del.next();
            Device dev = DispatcherCache.getDevice(imei);
            String description = dev == null ? "" : dev.getDescription();
            // The device header is written for every pending IMEI, even one with no pin reported
            // in this pass.
            mail.append(imei).append(description.isEmpty() ? "" : " (" + description + ")").append(":");
            Map<Byte, ModemThread.DelEntry> warn = warnings.get(imei);
            AtomicBoolean anyProcessed = new AtomicBoolean(false), allProcessed = new AtomicBoolean(true);
            warn.forEach((k, v) -> {
                if (v.stateChanged()) {
                    if (Warning.needInform(v.date)) {
                        // Labels in Warning.war are indexed from 0 while pins start at 1, so GPIO
                        // 3 uses war[2]; an empty label falls back to "GPIO 3".
                        if (!Warning.war[k - 1].isEmpty())
                            mail.append("\t(").append(Warning.war[k - 1]).append(")");
                        else mail.append("\tGPIO ").append(k);
                        if (Warning.isWarning((byte) (k - 1), v.curState)) {
                            countWarn.getAndIncrement();
                            mail.append(" COLLAPSED");
                        } else {
                            countWarnDel.getAndIncrement();
                            mail.append(" RECOVERED");
                        }
                        mail.append("\n");
                        v.process();
                        anyProcessed.set(true);
                    } else allProcessed.set(false);
                }
            });
            if (anyProcessed.get())
                countDev++;
            // Removal goes through the iterator, which the set lock allows; an IMEI with a pin not
            // yet due is checked again on the next tick.
            if (allProcessed.get())
                del.remove();
        }
        }
        // The built texts are discarded here, but processed pins stay processed.
        if (countDev == 0)
            return;
        // For example 2 collapsed and 1 recovered pin on 2 devices gives "Total warnings: 2
        // collapsed and 1 recovered on 2 devices"; the same line also closes the mail.
        sms.append("Total warnings: ").append(countWarn.get()).append(" collapsed and ").append(countWarnDel.get()).append(" recovered on ").append(countDev).append(" devices");
        mail.append("-------------------------------------------------------\n").append(sms).append("\n");
        mail.append("Collected: ").append(localDF.format(new Date(System.currentTimeMillis())));
        if (Warning.isSMS()) {
            Logger.log("ADD SMS TO SEND");
            ModemThread.handleFormedSMS(sms.toString(), Warning.warnNumbers);
        }
        if (Warning.isMail()) {
            Logger.log("ADD EMAIL TO SEND");
            emails.add(new Pair<>("GPIO warning", mail.toString()));
        }
    }

    /**
     * Queues one background task that writes the same fixed 13-byte request to every online device
     * with a non-empty encapsulation and status 1 or 2; a failed write is logged and that device's
     * connection is broken. Unlike the per-IMEI overload it does not check
     * Warning.isServerMonitoring; run checks that before calling.
     */
    public static void sendGpioTask() {
        WorkerThread.addTaskExecutor(() -> {
            byte[] gpio = {(byte) 0xC8, (byte) 0xCA, (byte) 0xCB, (byte) 0xCC, (byte) 0xCD, 0x0C, 0x00, 0x03, 0x01, 0x40, 0x02, 0x0D, 0x0A};
            for (Map.Entry<String, SocketChannel> entry : NIOServer.onlineImei.entrySet()) {
                SocketChannel socketChannel = entry.getValue();
                Device dev = DispatcherCache.getDevice(entry.getKey());
                if (socketChannel != null && dev != null && !dev.getEncapsulation().isEmpty() && (dev.getStatus() == 1 || dev.getStatus() == 2)) {
                    // A fresh wrap per device starts each write at position 0.
                    ByteBuffer buf = ByteBuffer.wrap(gpio);
                    try {
                        socketChannel.write(buf);
                    } catch (IOException e) {
                        Logger.log(e);
                        NIOServer.breakConnection(entry.getKey());
                    }
                    buf.clear();
                }
            }
        });
    }

    /**
     * Same request for one IMEI, skipped when server monitoring is off; the connection and device
     * status are read when the task runs, not when it is queued.
     */
    public static void sendGpioTask(String imei) {
        if (!Warning.isServerMonitoring)
            return;
        WorkerThread.addTaskExecutor(() -> {
            byte[] gpio = {(byte) 0xC8, (byte) 0xCA, (byte) 0xCB, (byte) 0xCC, (byte) 0xCD, 0x0C, 0x00, 0x03, 0x01, 0x40, 0x02, 0x0D, 0x0A};
            SocketChannel socketChannel = NIOServer.onlineImei.get(imei);
            Device dev = DispatcherCache.getDevice(imei);
            if (socketChannel != null && dev != null && !dev.getEncapsulation().isEmpty() && (dev.getStatus() == 1 || dev.getStatus() == 2)) {
                ByteBuffer buf = ByteBuffer.wrap(gpio);
                try {
                    socketChannel.write(buf);
                } catch (IOException e) {
                    Logger.log(e);
                    NIOServer.breakConnection(imei);
                }
                buf.clear();
            }
        });
    }

    /**
     * An IMEI is active while any of the three in-progress maps holds a command for it.
     */
    private static boolean isActiveDevice(String imei) {
        return WorkerThread.atmSettings.containsKey(imei) || WorkerThread.tc65Settings.containsKey(imei)
                || WorkerThread.updateFirmware.containsKey(imei);
    }

    /**
     * Propagation moves tasks only while fewer than 5 commands are in progress across all three
     * maps, so it stops once 5 are reached.
     */
    private static boolean isReadyServer() {
        return WorkerThread.atmSettings.size() + WorkerThread.tc65Settings.size() + WorkerThread.updateFirmware.size() < 5;
    }

    /**
     * Full sweep: the empty IMEI skips the per-device guard and makes clearCommands return
     * inactive in-progress commands to the queue.
     */
    public static void commandsPropagate() {
        commandsPropagate("");
    }

    /**
     * Метод проверяет возможность наложения комманды на активное подключение
     *
     * @param imei если в качестве параметра принимает имей. Активность имей устройства учитывается при наложении. Если приходит пустая строка,
     *             то применяется ко всем, независимо от активности.
     */
    public static synchronized void commandsPropagate(String imei) {
        Logger.log("PRP wc//" + imei + " " + WorkerThread.tasks.size() + " " + isReadyServer() + " " + WorkerThread.atmSettings.size() +
                " " + WorkerThread.updateFirmware.size() + " " + WorkerThread.tc65Settings.size());
        // For a given IMEI, nothing happens while it already has an in-progress command or has no
        // queued tasks.
        if (!imei.isEmpty() && (isActiveDevice(imei) || WorkerThread.tasksImeis.getOrDefault(imei, 0) == 0))
            return;
        // Pruning runs first so that expired and duplicate tasks are never dispatched.
        clearCommands(imei.isEmpty());
        Iterator<Pair<String, LongStatusedCommand>> it = WorkerThread.tasks.iterator();
        Logger.log("PRP: " + WorkerThread.tasks.size() + " " + isReadyServer() + " " + WorkerThread.atmSettings.size() +
                " " + WorkerThread.updateFirmware.size() + " " + WorkerThread.tc65Settings.size());
        // Walks from the front, where downgradeCommands puts returned commands, so those are
        // dispatched first.
        while (it.hasNext() && isReadyServer()) {
            Pair<String, LongStatusedCommand> taskPair = it.next();
            Device dev = DispatcherCache.getDevice(taskPair.getKey());
            // A task is taken if it belongs to the requested IMEI, or if its device is online and
            // has no in-progress command; the empty IMEI matches no key, and a per-IMEI call can
            // still dispatch other devices' tasks.
            if (imei.equals(taskPair.getKey()) || (dev != null && dev.isOnlineStatus() && !isActiveDevice(dev.getImei()))) {
                NIOServer.breakConnection(taskPair.getKey());
                if (taskPair.getValue().command instanceof FirmUpdate) {
                    Logger.log("task FU: tasks -> ufMap");
                    WorkerThread.updateFirmware.put(taskPair.getKey(), taskPair.getValue());
                } else if (taskPair.getValue().command instanceof RemoteSettingsATM) {
                    WorkerThread.atmSettings.put(taskPair.getKey(), taskPair.getValue());
                    Logger.log("task SET: tasks -> atmMap");
                } else if (taskPair.getValue().command instanceof RemoteSettingsTC65) {
                    Logger.log("task SET: tasks -> tcMap");
                    WorkerThread.tc65Settings.put(taskPair.getKey(), taskPair.getValue());
                }
                // Lowers the queued count by one, never below 0, for example 2 becomes 1 and 1
                // becomes 0; an absent key is stored as 0.
                WorkerThread.tasksImeis.merge(taskPair.getKey(), 0, (a, b) -> a - 1 > 0 ? a - 1 : 0);
                it.remove();
            }
        }
    }

    /**
     * Метод перенаправляет задачи обновления, которые назначены на активные сессии обратно в очередь команд
     * а также очищает зависшие команды
     *
     * @param needDowngrade параметр запускает/отменяет процедуру перенаправления завершенных заданий на активных сессиях
     */
    private static void clearCommands(boolean needDowngrade) {
        if (needDowngrade)
            downgradeCommands();
        long now = NIOServer.currentTimeMillis();
        // Remembers which (IMEI, kind) pairs were already kept; kind is 'F' for firmware and 'S'
        // for any other command.
        Set<Pair<String, Character>> typeTask = new HashSet<>();
        // Walks from the back, so among same-kind tasks for one IMEI the one nearest the back is
        // kept and those nearer the front are dropped.
        Iterator<Pair<String, LongStatusedCommand>> it = WorkerThread.tasks.descendingIterator();
        while (it.hasNext()) {
            Pair<String, LongStatusedCommand> task = it.next();
            Device dev = DispatcherCache.getDevice(task.getKey());
            // A task whose device is missing or has status 4 or higher is dropped, and its IMEI's
            // count is removed entirely.
            if (dev != null && dev.getStatus() < 4) {
                // 86400000 ms is 24 h since queuing; an expired task fails the first test, so it
                // never claims its pair slot and a matching task further toward the front can
                // still be kept.
                if (now - task.getValue().command.queued > 86400000L ||
                        !typeTask.add(new Pair<>(task.getKey(), task.getValue().command instanceof FirmUpdate ? 'F' : 'S'))) {
                    Logger.log("clear task: " + task.getKey() + " " + task.getValue().command.description);
                    try {
                        // Dropped tasks are recorded in the database with code 6 for firmware and
                        // 4 otherwise; a SQLException is only logged and the task is removed
                        // anyway.
                        if (task.getValue().command instanceof FirmUpdate)
                            DBHelper.addUpdateFirmwareEntry(task.getKey(), task.getValue().command.description, 6);
                        else
                            DBHelper.addSettingsEntry(task.getKey(), task.getValue().command.description, 4);
                    } catch (SQLException e) {
                        Logger.log(e);
                    }
                    it.remove();
                    WorkerThread.tasksImeis.merge(task.getKey(), 0, (a, b) -> a - 1 > 0 ? a - 1 : 0);
                }
            } else {
                it.remove();
                WorkerThread.tasksImeis.remove(task.getKey());
            }
        }
    }

    /**
     * Runs the return-to-queue pass over the firmware, ATM and TC65 maps in that order.
     */
    private static void downgradeCommands() {
        Iterator<Map.Entry<String, LongStatusedCommand>> it1 = WorkerThread.updateFirmware.entrySet().iterator();
        downgradeStatusedCommands(it1);
        Iterator<Map.Entry<String, LongStatusedCommand>> it2 = WorkerThread.atmSettings.entrySet().iterator();
        downgradeStatusedCommands(it2);
        Iterator<Map.Entry<String, LongStatusedCommand>> it3 = WorkerThread.tc65Settings.entrySet().iterator();
        downgradeStatusedCommands(it3);
    }

    /**
     * Each command that is no longer active gets its status cleared, goes back to the front of the
     * queue and raises its IMEI's count; active commands stay in their map.
     */
    private static void downgradeStatusedCommands(Iterator<Map.Entry<String, LongStatusedCommand>> it2) {
        while (it2.hasNext()) {
            Map.Entry<String, LongStatusedCommand> task = it2.next();
            if (!task.getValue().isActive()) {
                task.getValue().clearStatus();
                // Adds 1 to the count, for example absent becomes 1 and 2 becomes 3.
                WorkerThread.tasksImeis.merge(task.getKey(), 1, (a, b) -> a + b);
                WorkerThread.tasks.addFirst(new Pair<>(task.getKey(), task.getValue()));
                it2.remove();
                Logger.log("task " + task.getValue().command.getClass() + ": Map -> tasks");
            }
        }
    }

}
