/*
 * Keeps track of application-side TCP sockets and forwards their data to devices. NIOAppServer
 * records listening and accepted channels here in paired maps (address to channel and back) and
 * passes each chunk it reads to processMessage, which queues it. The run loop takes messages in
 * order, finds the client's address, and through WorkerThread.portsForDevices finds the device
 * channel for that address. Data goes out through NIOServer.send, encrypted if needed, when the
 * device has an IMEI and no settings, firmware or IMEI-wait work is pending. With no device
 * connected, an IMEI in callbackOn triggers at most one modem call per five minutes per address.
 */
package channelserver;

import enums.MessageType;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import service.ModemThread;

import utils.Logger;

public class WorkerAppThread implements Runnable {

    /**
     * Unbounded, so put never waits for space; the run loop is its consumer.
     */
    private static final BlockingQueue<DeviceMessage> queueEvent = new LinkedBlockingQueue<>();

    /**
     * The two maps are inverses of each other, and addServerChannel writes to both.
     */
    static final ConcurrentHashMap<Device.Address, ServerSocketChannel> serverChannels = new ConcurrentHashMap<>(100, 0.75f, 2);
    static final ConcurrentHashMap<ServerSocketChannel, Device.Address> channelsServer = new ConcurrentHashMap<>(100, 0.75f, 2);

    /**
     * One address can hold several clients at once; an entry is removed when its set becomes
     * empty.
     */
    static final ConcurrentHashMap<Device.Address, Set<SocketChannel>> clientChannels = new ConcurrentHashMap<>(100, 0.75f, 2);
    static final ConcurrentHashMap<SocketChannel, Device.Address> channelsClient = new ConcurrentHashMap<>(100, 0.75f, 2);

    /**
     * Time of the last modem call per address, read by canCallNow.
     */
    private static final ConcurrentHashMap<Device.Address, Long> lastCallbacks = new ConcurrentHashMap<>(100, 0.75f, 2);
    static final Set<String> callbackOn = Collections.synchronizedSet(new HashSet<>());
    /**
     * Milliseconds: 5 minutes, shared with SingleVCOMThread.
     */
    static final int callbackTimeout = 300000;

    static void setCallbackOn(List<String> list) {
        WorkerAppThread.callbackOn.addAll(list);
    }

    /**
     * True when no call is recorded or the last call is more than 5 minutes old; a call at t=0
     * allows the next one from t=300001. With no entry, the log line unboxes null and throws, and
     * the catch lets the check return true.
     */
    private static boolean canCallNow(Device.Address address) {
        Long was = WorkerAppThread.lastCallbacks.get(address);
        try {
            Logger.log("WAS DIFF: " + (NIOServer.currentTimeMillis() - was));
        } catch (NullPointerException e) {
            Logger.log(e);
            was = null;
        }
        if (was == null || NIOServer.currentTimeMillis() - was > WorkerAppThread.callbackTimeout) {
            return true;
        }
        return false;
    }

    /**
     * Wraps the chunk as a DATA message; if the put is interrupted, the message is logged and
     * dropped.
     */
    static void processMessage(SocketChannel socket, byte[] buf, String imei) {
        DeviceMessage message;
        try {
            Logger.log("Raw data: " + String.valueOf(buf.length));
            message = new DeviceMessage(socket, buf, MessageType.DATA, imei);
            queueEvent.put(message);
        } catch (InterruptedException ex) {
            Logger.log(ex);
        }
    }

    static void addServerChannel(Device.Address address, ServerSocketChannel sc) {
        WorkerAppThread.serverChannels.put(address, sc);
        WorkerAppThread.channelsServer.put(sc, address);
    }

    static boolean isAddressAlreadyBound(Device.Address address) {
        return WorkerAppThread.serverChannels.containsKey(address);
    }

    static void addClientChannel(Device.Address address, SocketChannel sc) {
        // a mutable set, so closeClientChannel can remove from it
        WorkerAppThread.clientChannels.merge(
                address,
                new HashSet<>(Set.of(sc)),
                (a, b) -> Stream.concat(a.stream(), b.stream()).collect(Collectors.toSet()));
        // The reverse entry lets closeClientChannel and the run loop find the address from a
        // channel.
        WorkerAppThread.channelsClient.put(sc, address);
    }

    /**
     * Removes a client from both maps and drops its queued output; for an unknown channel only the
     * pendingData entry is cleared. The address key is removed once its last client is gone.
     */
    static void closeClientChannel(SocketChannel sc) {
        Device.Address address = channelsClient.remove(sc);
        if (address != null) {
            Set<SocketChannel> set = WorkerAppThread.clientChannels.get(address);
            try {
                set.remove(sc);
            } catch (UnsupportedOperationException e) {
                Logger.log(e);
            }
            if (set.isEmpty()) {
                WorkerAppThread.clientChannels.remove(address);
            }
        }
        NIOAppServer.pendingData.remove(sc);
    }

    @Override
    public void run() {
        DeviceMessage dataEvent = null;
        while (true) {
            try {
                dataEvent = queueEvent.take();
            } catch (InterruptedException e) {
                Logger.log(e);
            }
            Device.Address address = null;
            if (dataEvent != null) {
                // A message from a client that is already closed finds no address and is dropped.
                address = WorkerAppThread.channelsClient.get(dataEvent.socket);
            }
            Logger.log("ADDR: " + address);
            if (address != null) {
                // The device channel for the same address; null means no device is connected
                // there.
                SocketChannel dest = WorkerThread.portsForDevices.get(address);
                Logger.log("DEST: " + dest);
                if (dest == null) {
                    WorkerAppThread.callbackOn.forEach(x -> Logger.log("CLL: " + x));
                    Logger.log(dataEvent.getImei() + " - CNTS: " + WorkerAppThread.callbackOn.contains(dataEvent.getImei()));
                    Logger.log("Alive: " + ModemThread.isAlive());
                    Logger.log("CAN CALL?: " + WorkerAppThread.canCallNow(address));
                    // All three conditions are needed: the IMEI is in callbackOn, the modem thread
                    // is alive, and the 5-minute gap has passed.
                    if (WorkerAppThread.callbackOn.contains(dataEvent.getImei())
                            && ModemThread.isAlive()
                            && WorkerAppThread.canCallNow(address)) {
                        ModemThread.addCall("", dataEvent.getImei());
                        WorkerAppThread.lastCallbacks.put(address, NIOServer.currentTimeMillis());
                    }
                } else if (!WorkerThread.serverDevices.containsKey(dest)) {
                    // A device channel that has no IMEI yet is handled like an offline device.
                    String imei = NIOServer.imeiOnline.get(dest);
                    Logger.log("imei");
                    if (imei == null) {
                        WorkerAppThread.callbackOn.forEach(x -> Logger.log("CLL: " + x));
                        if (WorkerAppThread.callbackOn.contains(dataEvent.getImei())
                                && ModemThread.isAlive()
                                && WorkerAppThread.canCallNow(address)) {
                            ModemThread.addCall("", dataEvent.getImei());
                            WorkerAppThread.lastCallbacks.put(address, NIOServer.currentTimeMillis());
                        }
                        continue;
                    }
                    // While settings, a firmware update or an IMEI wait is pending, the data is
                    // dropped, not held for later.
                    if (!WorkerThread.atmSettings.containsKey(imei)
                            && !WorkerThread.tc65Settings.containsKey(imei)
                            && !WorkerThread.updateFirmware.containsKey(imei)
                            && !WorkerThread.waitImei.containsKey(dest)) {
                        if (WorkerThread.devUseEnc(dest)) {
                            try {
                                // If encryption fails, the device connection is broken.
                                EncMessage em = new EncMessage(dataEvent.getData());
                                NIOServer.send(dest, em.getData(), true);
                            } catch (IOException e) {
                                Logger.log(e);
                                NIOServer.breakConnection(null, dest);
                            }
                        } else {
                            NIOServer.send(dest, dataEvent.getData(), true);
                        }
                    }
                }
            }
        }
    }
}
