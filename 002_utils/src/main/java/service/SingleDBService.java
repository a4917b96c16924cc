/*
 * Serves one client connection on its own thread. The first message must be a user name and an
 * encrypted password separated by "%%%", and a valid, free login is answered with the user's
 * access rights. A second thread then reads messages, strips each one's numeric "N::" prefix and
 * queues the prefix with the message. This thread takes them from the queue, answers by message
 * type and sends the reply with the same prefix. Fifteen idle seconds, a close request or any
 * exception ends the session through close().
 */
package service;

import channelserver.DBHelper;
import channelserver.Device;
import channelserver.DispatcherCache;

import enums.ServiceMessageType;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import utils.Logger;
import utils.Pair;
import utils.PasswordUtils;
import utils.Sender;
import utils.parser.DigitParser;
import utils.parser.IntegerParser;
import utils.parser.LongParser;

public class SingleDBService extends Thread{
    private final Socket socket;
    /**
     * Stays null until login succeeds, which tells close() whether there is a user to unregister.
     */
    private String name = null;
    /**
     * Header sent before device rows: 27 "###"-separated names in the same order as the values
     * deviceToString writes, so the two must change together.
     */
    private static final String deviceListColumns =
            "imei###state###ips###ports###channel###description###password###" +
                    "delivery###devtype###interfaces###isserver###serveraddress###" +
                    "encapsulation###hardware###callback###address###phone1###phone2###" +
                    "timetable###otap###firmware###revision###csq###sim###disdate###blocked###gpio";

    public SingleDBService(Socket clientSocket){
        this.socket = clientSocket;
    }

    @Override
    public void run(){
        try{
            Sender sender = new Sender();
            // A timed-out read gives an empty string, which splits into one part and is rejected
            // like any message without exactly two parts.
            String[] authMessage = sender.getMessage(socket).split("%%%");
            if (authMessage.length != 2){
                sender.sendMessage(socket, ServiceMessage.getRejectResponse().serialize());
                close();
                return;
            }

            String password = PasswordUtils.decrypt(authMessage[1]);
            // Wrong credentials get the no-data response, and a valid login for which
            // getOfflineUserName returns null gets the used-data response.
            if (DBHelper.checkUser(authMessage[0], password))
                name = DBHelper.getOfflineUserName(authMessage[0], true);
            else{
                sender.sendMessage(socket, ServiceMessage.getNoDataResponse().serialize());
                close();
                return;
            }
            
            if (name == null){
                sender.sendMessage(socket, ServiceMessage.getUsedDataResponse().serialize());
                close();
                return;
            }

            sender.sendMessage(socket,  //Сообщение об успешности идентификации
                    ServiceMessage.getAccessMessage(DBHelper.getUserAccess(authMessage[0])).serialize());
            Logger.log("Connected: " + name);
            //Создание выделенного потока для получения сообщений
            final BlockingQueue<Pair<Integer, ServiceMessage>> queue = new LinkedBlockingQueue<>();
            Thread threadDataFromDispatcher = new Thread(() -> {
                try {
                    while (!socket.isInputShutdown()) {
                        byte[] mes = sender.getByteMessage(socket);
                        if (mes.length == 0) continue;
                        ServiceMessage sm1 = ServiceMessage.deserialize(mes);
                        DBHelper.names.add(name);
                        Logger.log((System.currentTimeMillis() / 1000) % 100 + "OK: " + sm1.getType().toString() + " Data: " + name);
                        // A close request closes the socket and ends the reader without queuing
                        // anything.
                        if (sm1.getType() == ServiceMessageType.CLOSECONNECTION) { //Запрос на закрытие соединения
                            Logger.log("Close");
                            close();
                            return;
                        }

                        int prefIndex1 = -1;
                        String data1 = new String(sm1.getData());
                        try {
                            // Example: "7::SELECT 1" gives prefix 7 and data "SELECT 1". Without
                            // "::" indexOf returns -1, substring throws, and a reject response is
                            // queued under prefix -1 instead.
                            int indexDoubleDots = data1.indexOf("::");
                            prefIndex1 = Integer.parseInt(data1.substring(0, indexDoubleDots));
                            data1 = data1.substring(indexDoubleDots + 2);
                            sm1 = new ServiceMessage(sm1.getType(), data1.length(), data1.getBytes());
                        } catch (NumberFormatException | IndexOutOfBoundsException e) {
                            Logger.log(e);
                            sm1 = ServiceMessage.getRejectResponse();
                        }
                        if (queue.size() > 10)
                            Logger.log("BIG QUEUE (" + queue.size() + "): " + queue);
                        queue.add(new Pair<>(prefIndex1, sm1));
                    }
                } catch (IOException | ClassNotFoundException e) {
                    Logger.log(e);
                    close();
                }
            });
            threadDataFromDispatcher.start();
            threadDataFromDispatcher.setPriority(MAX_PRIORITY);
            DigitParser<Long> imeiParser = new LongParser();
            DigitParser<Integer> stateParser = new IntegerParser();
            int timeAccessCounter = 0;
            long lastSynchronizeDevices = 0, prevSyncDevices = 0, lastFullUpdate = 0;
            int lastPrefix = -1;
            while (!socket.isOutputShutdown()) {
                // Each empty poll adds 50 and sleeps 50 ms, so 300 empty polls in a row (about 15
                // s) stop the reader and close the session; any message resets the counter to 0.
                if (timeAccessCounter == 15000) {
                    threadDataFromDispatcher.interrupt();
                    close();
                    return;
                }
                Pair<Integer, ServiceMessage> p;
                if ((p = queue.poll()) == null) {
                    timeAccessCounter+=50;
                    Thread.sleep(50);
                    continue;
                } else
                    Logger.log(" st d");
                DBHelper.names.add(name);
                timeAccessCounter = 0;
                int prefIndex = p.getKey();
                ServiceMessage sm = p.getValue();
                String answer;
                String data = new String(sm.getData());
                switch (sm.getType()) {
                    case DATA:
                        answer = prefIndex + "::" + DBHelper.executeQuery(data);
                        break;
                    case ACCESS:
                        // Data is "name@@@encryptedPassword"; rights are returned only for the
                        // user logged in on this connection with a correct password. Data without
                        // "@@@" throws on np[1], and the outer catch closes the session.
                        String[] np = data.split("@@@");
                        String pass = PasswordUtils.decrypt(np[1]);
                        if (np[0].equals(name) && DBHelper.checkUser(np[0], pass))
                            answer =  prefIndex + "::" + DBHelper.executeQuery("SELECT access,enc_com,mod_modem_set," +
                                    "update_set,add_delete_modem,mod_modem_des,firm_upgrade FROM users WHERE name='" + np[0] + "';");
                        else answer = "ERROR";
                        break;
                    case DEVICEINFO:
                        if (!data.contains("WHERE devices.imei=")){
                            answer = "ERROR";
                            break;
                        }

                        answer = prefIndex + "::";
                        // "WHERE devices.imei" is 18 characters, so +19 also skips the "=".
                        // Unknown or removed devices get "NONE", others the header, ":" and one
                        // device row.
                        long imei = imeiParser.parse(data.substring(data.indexOf("WHERE devices.imei") + 19));
                        Device device = DispatcherCache.getDeviceInfo(Long.toString(imei));
                        if (device == null || DispatcherCache.isRemovedImei(Long.toString(imei)))
                            answer += "NONE";
                        else
                            answer += deviceListColumns + ":" + deviceToString(device);
                        break;
                    case DEVICELIST:
                        // Data starts with the client's last sync time before "~~"; the rest keeps
                        // its leading "~~" and holds the query the IMEI is read from. Without "~~"
                        // the substring throws and the session closes.
                        int indexDoubleEqual = data.indexOf("~~");
                        long synchronizeDevices = Long.parseLong(data.substring(0, indexDoubleEqual));
                        data = data.substring(indexDoubleEqual);

                        answer = prefIndex + "::";
                        List<Device> l;
                        // A full list goes out when the client sends 0 or more than 600000 ms (10
                        // minutes) have passed since the last sync or full update; both start at
                        // 0, so a session's first request is always full. Only IMEI -1 records the
                        // full-update time.
                        if (synchronizeDevices == 0 || System.currentTimeMillis() - lastSynchronizeDevices > 10 * 60 * 1000
                                || System.currentTimeMillis() - lastFullUpdate > 10 * 60 * 1000) { //full list
                            imei = imeiParser.parse(data.substring(data.indexOf("WHERE devices.imei") + 19));
                            synchronizeDevices = System.currentTimeMillis();
                            l = DispatcherCache.deviceList(String.valueOf(imei));
                            if (imei == -1)
                                lastFullUpdate = lastSynchronizeDevices = synchronizeDevices;

                            answer += "ALL~~" + devicesToString(l);
                        } else { //new modems status list
                            synchronizeDevices = System.currentTimeMillis();
                            // A request repeating the previous prefix reuses the start time of the
                            // last incremental request with a new prefix, so a repeat gets the
                            // same window again instead of an empty one.
                            l = DispatcherCache.getDeviceCacheFrom(lastPrefix == prefIndex ? prevSyncDevices : lastSynchronizeDevices);
                            prevSyncDevices = lastPrefix == prefIndex ? prevSyncDevices : lastSynchronizeDevices;
                            answer += "NEW~~" + devicesToString(l);
                            lastSynchronizeDevices = synchronizeDevices;
                        }

                        // The next incremental window starts 1500 ms before this answer was built,
                        // so consecutive windows overlap.
                        lastSynchronizeDevices -= 1500;
                        break;
                    case BLOCKEDMODEM:
                        Logger.log("Modem was blocked " + data);
                        // Data is "imei:by:user"; the limit of 2 keeps any further ":by:" in the
                        // user part. Without ":by:" reading imei_user[1] throws and the session
                        // closes.
                        String[] imei_user = data.split(":by:", 2);
                        DispatcherCache.updateDevice(imei_user[0], new Pair<>("blocked", imei_user[1]));
                        answer = "OK";
                        break;
                    case UNBLOCKEDMODEM:
                        Logger.log("Modem was unblocked " + data);
                        imei_user = data.split(":by:", 2);
                        DispatcherCache.updateDevice(imei_user[0], new Pair<>("unblocked", imei_user[1]));
                        answer = "OK";
                        break;
                    default:
                        answer = "ERROR";
                }
                // Prefixed answers never equal "OK" or "ERROR", so they always go back as DATA
                // messages; only block, unblock and failures use the fixed responses.
                switch (answer){
                    case "OK":
                        Logger.log("OK: " + sm.getType().toString() + " Data: " + data.length());
                        sender.sendMessage(socket, ServiceMessage.getOKResponse().serialize());
                        break;
                    case "ERROR":
                        Logger.log("ERROR: " + sm.getType().toString() + " Data: " + data.length());
                        sender.sendMessage(socket, ServiceMessage.getRejectResponse().serialize());
                        break;
                    default:
                        Logger.log("OK: " + sm.getType().toString() + " Data: " + answer.length());
                        sender.sendMessage(socket, new ServiceMessage(ServiceMessageType.DATA,
                                answer.length(), answer.getBytes()).serialize());
                }
                // Lets the next DEVICELIST tell whether it repeats this prefix.
                lastPrefix = prefIndex;
                DBHelper.names.add(name);
            }
        } catch (InterruptedException e){
            Logger.log("Process I/O was interrupted. Server data might be lost");
            close();
        } catch (Exception e) {
            Logger.log(e);
            close();
        }
    }

    /**
     * Yields header, ":" and rows joined by "%%%", e.g. "header:row1%%%row2" for two devices; an
     * empty list yields "NONE" without the header.
     */
    private static String devicesToString(List<Device> list){
        int count = 0;
        StringBuilder sb = new StringBuilder(deviceListColumns + ":");
        for(Device dev : list){
            if (count++ > 0) sb.append("%%%");
            sb.append(deviceToString(dev));
        }
        if (count == 0) {
            sb.setLength(0);
            return "NONE";
        }
        return sb.toString();
    }

    private static String deviceToString(Device device){
        return device.getImei() + "###" + device.getStatus() + "###" + device.getIP() + "###" + device.getPort() + "###" +
                device.getChannel() + "###" + device.getDescription() + "###" + device.getPassword() + "###" +
                device.getDelivery() + "###" + device.getDevType() + "###" + device.get_interface() + "###" +
                device.isServer() + "###" + device.getServerAddress() + "###" + device.getEncapsulation() + "###" +
                device.getHardware() + "###" + device.getCallback() + "###" + device.getAddress() + "###" +
                device.getPhone1() + "###" + device.getPhone2() + "###" + device.getTimetable() + "###" +
                device.getOTAP() + "###" + device.getFirmware() + "###" + device.getRevision() + "###" +
                device.getCSQ() + "###" + device.getSim() + "###" + device.getLastVisit() + "###" +
                device.getBlocked() + "###" + device.getGpioString();
    }

    /**
     * May run more than once, from the reader, the main loop and the error handlers. Only after a
     * successful login is the user unregistered and DispatcherCache.unblockDevices called. The
     * thread leaves ServiceThread.singleDBThreads only if closing the socket does not throw.
     */
    public void close() {
        if (name != null) {
            DBHelper.unregister(name);
            DispatcherCache.unblockDevices(name);
        }
        try {
            socket.close();
            ServiceThread.singleDBThreads.remove(this);
        } catch (IOException e){
            Logger.log(e);
        }
    }
}
