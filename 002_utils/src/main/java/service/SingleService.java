package service;

import channelserver.Command;
import channelserver.DBHelper;
import channelserver.Device;
import channelserver.DispatcherCache;
import channelserver.NIOServer;
import channelserver.WorkerThread;

import enums.ServiceMessageType;

import java.io.IOException;
import java.io.InvalidClassException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import utils.Com0Com;
import utils.Logger;
import utils.Pair;
import utils.Sender;
import utils.Warning;
import utils.parser.ParseFiles;

public class SingleService extends Thread {

    public static final int ATTEMPTSUNKNOWN = -1;
    private static final int maxIdle = 60000;
    private final Socket socket;
    private String name = null;
    final Map<String, String[]> imeiSettings = new ConcurrentHashMap<>();
    volatile boolean settingsReady, warnU;
    volatile boolean needCallReport, callReportReady;
    volatile boolean needUpdReport, updReportReady;
    volatile boolean needSMSReport, SMSReportReady;
    volatile boolean needSettingsReport, settingsReportReady;
    volatile boolean needRawSmsReport, rawSmsReportReady;

    public SingleService(Socket clientSocket) {
        this.socket = clientSocket;
    }

    @Override
    public void run() {
        Sender sender = new Sender();
        try {
            int idle = 0;
            while (!socket.isClosed()) {
                byte[] mes = sender.getByteMessage(socket);
                if (mes.length == 0) {
                    idle += 10000;
                    if (idle >= maxIdle) {
                        close();
                    }
                    continue;
                }
                idle = 0;
                ServiceMessage sm;
                try {
                    sm = ServiceMessage.deserialize(mes);
                } catch (InvalidClassException e) {
                    sender.sendMessage(socket, "VERSIONERROR");
                    continue;
                }
                Logger.log("Service: " + sm.getType() + " " + name);
                if (sm.getType() == ServiceMessageType.FOREIGNAUTH) { //Сторонний клиент
                    Thread t = new ForeignService(socket, socket.getInputStream(), socket.getOutputStream(), sm);
                    ServiceThread.foreignThreads.add(t);
                    ServiceThread.singleThreads.remove(this);
                    t.start();
                    return;
                }
                if (sm.getType() == ServiceMessageType.CLOSECONNECTION) {
                    close();
                    return;
                }
                if (name == null && sm.getType() != ServiceMessageType.AUTHORIZATION) {
                    sender.sendMessage(socket, ServiceMessage.getRejectResponse().serialize());
                    continue;
                }
                ServiceMessage answer = processMessage(sm);
                if (answer != null) {
                    // отчёт по SMS без шаблона клиент читает строками "дата;номер;пользователь;результат"
                    sender.sendMessage(socket, sm.getType() == ServiceMessageType.RAWSMSREPORT ? answer.getData() : answer.serialize());
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        close();
    }

    private ServiceMessage processMessage(ServiceMessage sm) throws Exception {
        String data = sm.getData() == null ? "" : new String(sm.getData(), StandardCharsets.UTF_8);
        String[] parts = data.split("%%%", -1);
        switch (sm.getType()) {
            case AUTHORIZATION:
                if (parts.length != 2 || !DBHelper.checkUser(parts[0], parts[1])) {
                    return ServiceMessage.getNoDataResponse();
                }
                name = parts[0];
                Logger.log("Connected: " + name);
                return ServiceMessage.getAccessMessage(DBHelper.getUserAccess(name));
            case SERVERTYPE:
                return ServiceMessage.getServerSettingsMessage(NIOServer.mainMode, WorkerThread.rulesIp,
                        WorkerThread.rulesPort1, WorkerThread.rulesPort2, true, Warning.getWarningParams());
            case NEW:
                return getNews();
            case GETAVAILCOMS:
                return getAvailComs();
            case GETDELSET:
                LinkedList<String> delSet = ParseFiles.getDeliverySettings();
                return delSet == null ? ServiceMessage.getNoDataResponse() : ServiceMessage.getDelSet(delSet);
            case SETDELSET:
                LinkedList<String> set = getSet(data);
                ParseFiles.setDeliverySettings(set);
                ModemThread.setDeliverySettings(set);
                return ServiceMessage.getOKResponse();
            case GETWARSET:
                LinkedList<String> warnSet = ParseFiles.getWarnSettings();
                return warnSet == null ? ServiceMessage.getNoDataResponse() : ServiceMessage.getWarnSet(warnSet);
            case SETWARSET:
                LinkedList<String> warnRules = getSet(data);
                warnRules.addFirst(ParseFiles.getWarnSettings().getFirst()); // наблюдение включает конфигуратор
                ParseFiles.setWarnSettings(warnRules);
                Warning.update();
                ServiceThread.warnUpdated();
                return ServiceMessage.getOKResponse();
            case CALLDEVICES:
                if (!ModemThread.isAlive()) {
                    return ServiceMessage.getNoModemResponse();
                }
                needCallReport = true;
                ModemThread.addCall(parts[0], new LinkedList<>(Arrays.asList(parts[1].split(","))));
                return ServiceMessage.getOKResponse();
            case SMSDEVICES:
                if (!ModemThread.isAlive()) {
                    return ServiceMessage.getNoModemResponse();
                }
                String[] sms = data.split("%%%", 4);
                if (sms[1].equals("row")) {
                    needRawSmsReport = true;
                } else {
                    needSMSReport = true;
                }
                ModemThread.addSMS(sms[0], sms[1], sms[3], sms[2].split(","));
                return ServiceMessage.getOKResponse();
            case PDUSMSDEVICES:
                if (!ModemThread.isAlive()) {
                    return ServiceMessage.getNoModemResponse();
                }
                needUpdReport = true;
                ModemThread.addPDUSMS(new Pair<>(parts[0], new LinkedList<>(Arrays.asList(parts).subList(1, parts.length))));
                return ServiceMessage.getOKResponse();
            case GETSMSPROGRESS:
                return ServiceMessage.getProgressMessage(ModemThread.getSMSDevLeft());
            case RAWSMSREPORT:
                return getRawSmsReport();
            case FIRMWAREUPDATE:
            case REMOTESETTINGS:
                return addTasks(sm);
            case GETDEVSETTINGS:
                for (String imPass : data.split(";")) {
                    String[] ip = imPass.split(",", 2);
                    imeiSettings.put(ip[0], new String[2]);
                    queueCommands(ip[0], List.of(new RemoteDevCommand(0, (ip[1] + "$sets?\r").getBytes(), 0, false,
                            NIOServer.currentTimeMillis(), -1, null)));
                }
                return ServiceMessage.getOKResponse();
            case SENDCOMMANDS:
                for (Map.Entry<String, ConcurrentLinkedQueue<RemoteDevCommand>> entry : DBHelper.getNewCommands().entrySet()) {
                    queueCommands(entry.getKey(), entry.getValue());
                }
                return ServiceMessage.getOKResponse();
            case CSQUPDATETASK: // уровень сигнала устройств на связи с инкапсуляцией, без ответа клиенту
                for (String imei : NIOServer.onlineImei.keySet()) {
                    Device dev = DispatcherCache.getDevice(imei);
                    if (dev == null || dev.getEncapsulation() == null || dev.getEncapsulation().isEmpty()) {
                        continue;
                    }
                    queueCommands(imei, List.of(new RemoteDevCommand(Command.CSQID, new byte[]{'@', 1}, 0, false,
                            NIOServer.currentTimeMillis(), -1, null)));
                }
                return null;
            case EDITDEVICE:
                return editDevice(Device.deserializeDevices(sm.getData()));
            case REGISTEREDEVICE:
                ServiceThread.newDevices.keySet().forEach(DispatcherCache::addToAllowedIms);
                return ServiceMessage.getOKResponse();
            case UNREGISTERDEVICE:
                if (data.isEmpty()) { // отклонить все новые устройства
                    for (String imei : ServiceThread.newDevices.keySet()) {
                        processMessage(ServiceMessage.getDeviceRejected(imei));
                    }
                    return ServiceMessage.getOKResponse();
                }
                List<String> ims = Arrays.asList(data.split(","));
                WorkerThread.devicesRemoved(ims, false);
                DBHelper.removeDevices(String.join(",", ims.stream().map(x -> "'" + x + "'").toArray(String[]::new)));
                ims.forEach(DispatcherCache::removeDevice);
                ims.forEach(ModemThread::removeDevState);
                ForeignService.addDevGone(ims);
                return ServiceMessage.getOKResponse();
            case REJECTNEW:
                ServiceThread.newDevices.remove(data);
                ServiceThread.newTypes.remove(data);
                DispatcherCache.removeAllowed(data);
                WorkerThread.devicesRemoved(List.of(data), true);
                DispatcherCache.removeDevice(data);
                return ServiceMessage.getOKResponse();
            case UPDATEDEVICEADDRESS:
                Device device = DispatcherCache.getDevice(data);
                Device.Address address = DBHelper.getNewFreeIpAndPort();
                if (device != null && address != null) {
                    device.setIP(address.ip);
                    device.setPort(address.port);
                    DispatcherCache.putDevice(device);
                }
                return ServiceMessage.getOKResponse();
            default:
                return ServiceMessage.getRejectResponse();
        }
    }

    // команды в очередь устройства, сразу отправляются, если оно на связи
    private static void queueCommands(String imei, Collection<RemoteDevCommand> commands) throws java.sql.SQLException {
        WorkerThread.devCommands.computeIfAbsent(imei, k -> new ConcurrentLinkedQueue<>()).addAll(commands);
        WorkerThread.sendCommands(NIOServer.onlineImei.get(imei), imei);
    }

    private ServiceMessage getNews() {
        if (warnU) {
            warnU = false;
            return ServiceMessage.getWarnSet();
        }
        if (callReportReady) {
            callReportReady = false;
            return ServiceMessage.getCallReportReady();
        }
        if (updReportReady) {
            updReportReady = false;
            return ServiceMessage.getUpdReportReady();
        }
        if (settingsReportReady) {
            settingsReportReady = false;
            return ServiceMessage.getSettingsReportReady();
        }
        if (SMSReportReady) {
            SMSReportReady = false;
            return ServiceMessage.getSMSReportReady();
        }
        if (rawSmsReportReady) {
            rawSmsReportReady = false;
            return ServiceMessage.getRawSmsReportReady();
        }
        StringBuilder text = new StringBuilder();
        if (settingsReady) {
            settingsReady = false;
            imeiSettings.entrySet().removeIf(entry -> {
                if (entry.getValue()[1] == null) {
                    return false;
                }
                text.append(entry.getKey()).append(";").append(entry.getValue()[1].length()).append(";")
                        .append(entry.getValue()[1]).append(";");
                return true;
            });
        }
        if (text.length() == 0) {
            return ServiceMessage.getOKResponse();
        }
        byte[] b = text.toString().getBytes(StandardCharsets.UTF_8);
        return new ServiceMessage(ServiceMessageType.DEVSETTINGSLOADED, b.length, b);
    }

    private static ServiceMessage getAvailComs() throws IOException, java.sql.SQLException {
        ArrayList<int[]> coms = Com0Com.getComs();
        if (coms == null || coms.isEmpty()) {
            return ServiceMessage.getNoDataResponse();
        }
        List<Integer> busy = DBHelper.getBusyComPorts();
        List<Integer> free = new ArrayList<>();
        for (int[] pair : coms) {
            if (pair[0] >= WorkerThread.rulesCom && pair[1] >= WorkerThread.rulesCom
                    && !busy.contains(pair[0]) && !busy.contains(pair[1])) {
                free.add(pair[0]);
                free.add(pair[1]);
            }
        }
        return free.isEmpty() ? ServiceMessage.getNoDataResponse()
                : ServiceMessage.getAvailableComPorts(free.toArray(new Integer[0]));
    }

    private static ServiceMessage getRawSmsReport() {
        StringBuilder text = new StringBuilder();
        synchronized (ModemThread.rawSmsReport) {
            ModemThread.rawSmsReport.forEach((numberUser, dr) -> text.append(dr.date).append(";")
                    .append(numberUser.getKey()).append(";").append(numberUser.getValue()).append(";")
                    .append(dr.res).append("\n"));
            ModemThread.rawSmsReport.clear();
        }
        byte[] b = text.toString().getBytes(StandardCharsets.UTF_8);
        return new ServiceMessage(ServiceMessageType.DATA, b.length, b);
    }

    private ServiceMessage addTasks(ServiceMessage sm) throws IOException {
        byte[] all = sm.getData();
        int head = 0;
        while (all[head] != '\n') {
            head++;
        }
        String[] h = new String(all, 0, head, StandardCharsets.UTF_8).split(";", 4);
        byte[] file = Arrays.copyOfRange(all, head + 1, all.length);
        String[] imeis = h[0].split(",");
        String[] pass = h[1].split(",", -1);
        LongCommand command;
        if (sm.getType() == ServiceMessageType.FIRMWAREUPDATE) {
            command = new FirmUpdate(FirmUpdate.cutToPages(file), h[3]);
            needUpdReport = true;
        } else {
            try {
                command = Boolean.parseBoolean(h[2]) ? new RemoteSettingsTC65(file, h[3])
                        : new RemoteSettingsATM(ATMCommand.getCommandsFromString(new String(file, StandardCharsets.UTF_8)), h[3]);
            } catch (IOException e) {
                Logger.log(e);
                return ServiceMessage.getErrorFileFormatResponse();
            }
            needSettingsReport = true;
        }
        for (int i = 0; i < imeis.length; i++) {
            WorkerThread.tasks.add(new Pair<>(imeis[i], new LongStatusedCommand(command, pass[i])));
            WorkerThread.tasksImeis.merge(imeis[i], 1, Integer::sum);
        }
        CommandsThread.commandsPropagate();
        return ServiceMessage.getOKResponse();
    }

    private static ServiceMessage editDevice(ArrayList<Device> devs) throws Exception {
        Device newDev = devs.get(0), oldDev = devs.get(1);
        if (newDev.isIp()) {
            Map<String, Device.Address> imeiAddress = new HashMap<>();
            imeiAddress.put(newDev.getImei(), newDev.getAddress());
            if (!DBHelper.isPossibleSetAddress(imeiAddress).contains(newDev.getImei())) {
                return new ServiceMessage(ServiceMessageType.WRONGPORT, 0, null);
            }
        }
        if (newDev.getStatus() <= -1) { //Одобрение нового устройства
            DispatcherCache.putDevice(newDev);
            DispatcherCache.addToAllowedIms(newDev.getImei());
        } else {
            DBHelper.editDeviceReportEntry(newDev, oldDev);
            WorkerThread.deviceEdited(newDev, oldDev);
        }
        return ServiceMessage.getOKResponse();
    }

    private static LinkedList<String> getSet(String data) {
        LinkedList<String> set = new LinkedList<>(Arrays.asList(data.split(";", -1)));
        set.removeLast();
        return set;
    }

    static byte[] parseBytes(LinkedList<byte[]> parts, int count) {
        for (byte[] part : parts) {
            count += part.length;
        }
        byte[] all = new byte[count];
        int pos = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, pos, part.length);
            pos += part.length;
        }
        return all;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            Logger.log(e);
        }
        ServiceThread.singleThreads.remove(this);
    }
}
