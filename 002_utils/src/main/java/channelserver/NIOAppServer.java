/*
 * Runs a selector loop for application-side TCP connections on one shared Selector. Listening
 * sockets are opened at start-up from the database address list or later by addServerSocket, and
 * accepted clients are registered for reads. Each chunk read is handed, with the device IMEI, to
 * WorkerAppThread.processMessage. Outgoing data takes the other path: send queues bytes per socket
 * in pendingData and posts a ChangeRequest, the run loop applies it by switching the key to
 * OP_WRITE, and write drains the queue. After each full flush the device state is set to 2, and a
 * 15-second timer task sets it back to 1 if it is still 2.
 */
package channelserver;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import utils.Logger;

public class NIOAppServer implements Runnable {

    /**
     * Shared by the static setup methods and the run loop; initSelector creates it, or
     * addServerSocket creates it when it is still null.
     */
    private static Selector selector;

    /**
     * Interest-op changes posted by send from other threads; the run loop applies and clears them
     * before each poll.
     */
    private static final List<ChangeRequest> changeRequests = Collections.synchronizedList(new ArrayList<>());

    /**
     * Reused for every read on the selector thread, so one read call takes at most 8192 bytes and
     * a longer message arrives over several reads.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(8192);

    /**
     * Per-socket outgoing chunk queues kept in insertion order; send and write both lock this map
     * while changing a DevData's chunk list, and closeClientChannel removes a socket's entry.
     */
    static final Map<SocketChannel, DevData> pendingData = Collections.synchronizedMap(new LinkedHashMap<>(100, 0.75f, false));

    /**
     * The pending state-reset task per socket, kept so a later flush can cancel the earlier task
     * before scheduling its own.
     */
    static HashMap<SocketChannel, TimerTask> devStateTimerTasks = new HashMap<>();

    /**
     * Also used by SingleVCOMThread; a single Timer background thread runs all these tasks one
     * after another.
     */
    static Timer dataTimer = new Timer();

    private static int bindFailed = 1;

    NIOAppServer(boolean openSocketsOnStart) throws SQLException, IOException {
        NIOAppServer.initSelector(openSocketsOnStart);
    }

    /**
     * Binds a listening socket only for database addresses that are IPs, equal
     * WorkerThread.rulesIp and have a port within rulesPort1..rulesPort2 inclusive. For example,
     * with 5000..5010, port 5010 is bound and 5011 is skipped. With openSocketsOnStart false only
     * the selector is created.
     */
    private static void initSelector(boolean openSocketsOnStart) throws SQLException, IOException {
        selector = SelectorProvider.provider().openSelector();
        boolean firstErMes = true;
        Device.AddressImei[] addresses = DBHelper.getPortsAndIPs();
        for (Device.AddressImei address : addresses) {
            if (!address.address.isIp() || !openSocketsOnStart
                    || !Objects.equals(address.address.ip, WorkerThread.rulesIp)
                    || WorkerThread.rulesPort1 > address.address.port
                    || address.address.port > WorkerThread.rulesPort2) {
                continue;
            }
            ServerSocketChannel serverChannel = ServerSocketChannel.open();
            // Lets the bind succeed while earlier connections on the port are still in TIME_WAIT.
            serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            // Must be non-blocking before register, or register throws
            // IllegalBlockingModeException.
            serverChannel.configureBlocking(false);
            InetSocketAddress isa = new InetSocketAddress(address.address.ip, address.address.port);
            try {
                serverChannel.socket().bind(isa);
                serverChannel.register(selector, SelectionKey.OP_ACCEPT);
                // Recorded in both directions so that accept can map the listening channel back to
                // its address.
                WorkerAppThread.addServerChannel(address.address, serverChannel);
            } catch (BindException ex) {
                Logger.log("Address is already bound - Address: " + address.address, ex);
                serverChannel.close();
                bindFailed++;
                if (bindFailed == 1) {
                }
            }
        }
    }

    /**
     * Binds one more listening socket at run time and does nothing if the address is already in
     * WorkerAppThread.serverChannels. Unlike initSelector, a BindException here propagates to the
     * caller.
     */
    static void addServerSocket(Device.Address address) throws IOException {
        if (WorkerAppThread.isAddressAlreadyBound(address)) {
            Logger.log("Socket is already bound - " + address.ip + ":" + address.port);
            return;
        }
        ServerSocketChannel serverChannel = ServerSocketChannel.open();
        serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        serverChannel.configureBlocking(false);
        InetSocketAddress isa = new InetSocketAddress(address.ip, address.port);
        // A backlog of 1 pending connection.
        serverChannel.socket().bind(isa, 1);
        // Covers callers that run before any NIOAppServer instance has opened the selector.
        if (selector == null) {
            selector = SelectorProvider.provider().openSelector();
        }
        serverChannel.register(selector, SelectionKey.OP_ACCEPT);
        WorkerAppThread.addServerChannel(address, serverChannel);
        Logger.log("START APP TCP - " + address.ip + ":" + address.port);
    }

    /**
     * Looks up the listening socket's address first so that the new client is filed under the
     * address it connected to; a null accept means no connection was pending, and nothing is
     * registered.
     */
    private void accept(SelectionKey key) throws IOException {
        ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();
        Device.Address address = WorkerAppThread.channelsServer.get(serverSocketChannel);
        SocketChannel socketChannel = serverSocketChannel.accept();
        if (socketChannel == null) {
            return;
        }
        Socket socket = socketChannel.socket();
        // Disables Nagle's algorithm so that small frames go out at once.
        socket.setTcpNoDelay(true);
        socketChannel.configureBlocking(false);
        // Registered for reads only; write interest is added later through send and
        // changeRequests.
        socketChannel.register(selector, SelectionKey.OP_READ);
        WorkerAppThread.addClientChannel(address, socketChannel);
    }

    /**
     * Closes every client, then every listening channel. Clients are gathered into a set first, so
     * each channel is closed once. A failed close is logged and the remaining channels are still
     * closed; the maps themselves are left as they are.
     */
    static void closeAll() {
        if (WorkerAppThread.clientChannels != null) {
            Set<SocketChannel> clients = WorkerAppThread.clientChannels.values().stream()
                    .flatMap(Collection::stream).collect(Collectors.toSet());
            for (SocketChannel entry : clients) {
                try {
                    entry.close();
                } catch (IOException e) {
                    Logger.log(e);
                }
            }
        }
        if (WorkerAppThread.serverChannels != null) {
            for (Map.Entry<Device.Address, ServerSocketChannel> entry : WorkerAppThread.serverChannels.entrySet()) {
                try {
                    entry.getValue().close();
                } catch (IOException e) {
                    Logger.log(e);
                }
            }
        }
    }

    /**
     * Handles one selection: it reads at most one buffer and passes on a copy. An IOException or
     * end of stream (-1) closes the channel, cancels the key and, through closeClientChannel,
     * removes the socket from WorkerAppThread's maps and from pendingData.
     */
    private void read(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();

        readBuffer.clear();

        int numRead;
        try {
            numRead = socketChannel.read(readBuffer);
        } catch (IOException e) {
            Logger.log(e);
            WorkerAppThread.closeClientChannel(socketChannel);
            key.cancel();
            try {
                key.channel().close();
            } catch (IOException ex) {
                Logger.log(ex);
            }
            return;
        }
        readBuffer.flip();
        if (numRead == -1) {
            try {
                socketChannel.close();
                key.cancel();
            } catch (IOException ex) {
                Logger.log(ex);
            }
            WorkerAppThread.closeClientChannel(socketChannel);
            return;
        }
        // Copied out because the next read overwrites readBuffer; a read of 0 bytes gives an empty
        // message.
        byte[] actualMessage = new byte[numRead];
        System.arraycopy(readBuffer.array(), 0, actualMessage, 0, numRead);

        String imei = NIOServer.imeiOnline.get(socketChannel);
        if (imei == null) {
            try {
                Logger.log("ADDR READ: " + socketChannel.getLocalAddress().toString().substring(1));
                imei = DispatcherCache.getDeviceAddress(socketChannel.getLocalAddress().toString().substring(1));
                Logger.log(imei);
            } catch (IOException | NullPointerException e) {
                Logger.log(e);
            }
        }
        WorkerAppThread.processMessage(socketChannel, actualMessage, imei);
    }

    /**
     * Can be called from any thread. It appends the chunk to the socket's queue, posts a type-2
     * request for OP_WRITE and wakes the selector. A DevData carrying this imei is created only
     * when the socket has none, so later calls keep the first imei. A null socket or null data
     * does nothing.
     */
    public static void send(SocketChannel socket, byte[] data, String imei) {
        if (socket == null || data == null) {
            return;
        }
        changeRequests.add(new ChangeRequest(socket, 2, SelectionKey.OP_WRITE));
        synchronized (pendingData) {
        DevData dd = pendingData.get(socket);
        if (dd == null) {
            dd = new DevData(imei, true);
        }
        dd.data.add(data);
        pendingData.put(socket, dd);
        }
        selector.wakeup();
    }

    /**
     * Drains the queued chunks in order. A partial write stores the unsent tail at index 0 and
     * returns with OP_WRITE still set, so the next writable event resumes it: a 1000-byte chunk
     * with 600 bytes accepted leaves a 400-byte chunk. Null chunks are simply removed. An empty
     * queue at entry just restores OP_READ.
     */
    private void write(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        DevData dd;
        synchronized (pendingData) {
        dd = pendingData.get(socketChannel);
        if (dd == null || dd.data == null || dd.data.isEmpty()) {
            key.interestOps(SelectionKey.OP_READ);
            return;
        }
        while (!dd.data.isEmpty()) {
            byte[] chunk = dd.data.get(0);
            if (chunk != null) {
                try {
                    ByteBuffer buf = ByteBuffer.wrap(chunk);
                    socketChannel.write(buf);
                    if (buf.hasRemaining()) {
                        dd.data.set(0, Arrays.copyOfRange(chunk, buf.position(), chunk.length));
                        return;
                    }
                } catch (IOException ex) {
                    // A write error closes the connection, and closeClientChannel also drops the
                    // socket's remaining queue.
                    Logger.log(ex);
                    key.cancel();
                    try {
                        key.channel().close();
                    } catch (IOException exx) {
                        Logger.log(exx);
                    }
                    WorkerAppThread.closeClientChannel(socketChannel);
                    return;
                }
            }
            dd.data.remove(0);
        }
        }

        // Restarts the 15-second window: setDataStatus cancels any earlier task for this socket,
        // and the new task is stored so that the next flush can cancel it in turn.
        TimerTask prev = devStateTimerTasks.get(socketChannel);
        TimerTask tt = setDataStatus(socketChannel, dd, prev);
        devStateTimerTasks.put(socketChannel, tt);
        dataTimer.schedule(tt, 15000);
        key.interestOps(SelectionKey.OP_READ);
    }

    /**
     * Cancels prev if it is given, sets the state to 2 at once and returns an unscheduled task
     * that the caller schedules. When it runs, the task sets state 1 only if the cached device
     * still reports status 2, so a status changed meanwhile is left alone. A database error on the
     * first update is logged, and the task is still returned.
     */
    public static TimerTask setDataStatus(final SocketChannel socketChannel, final DevData dd, TimerTask prev) {
        if (prev != null) {
            prev.cancel();
            devStateTimerTasks.remove(socketChannel);
        }
        try {
            DBHelper.setState(dd.imei, 2);
        } catch (SQLException e) {
            Logger.log(e);
        }
        return new TimerTask() {
            @Override
            public void run() {
                try {
                    Device dev;
                    if ((dev = DispatcherCache.getDevice(dd.imei)) != null) {
                        if (dev.getStatus() == 2) {
                            DBHelper.setState(dd.imei, 1);
                        }
                    }
                    devStateTimerTasks.remove(socketChannel);
                } catch (SQLException e) {
                    Logger.log(e);
                }
            }
        };
    }

    @Override
    public void run() {
        while (true) {

            // check if there are some changes sent by other threads
            if (!changeRequests.isEmpty()) {
                synchronized (changeRequests) {
                    if (!changeRequests.isEmpty()) {
                        Iterator changes = changeRequests.iterator();
                        while (changes.hasNext()) {
                            ChangeRequest change = (ChangeRequest) changes.next();
                            switch (change.type) {
                                case 2: {
                                    // No key means the socket is not registered with this
                                    // selector; the socket is closed and the request is dropped.
                                    SelectionKey key = change.socket.keyFor(selector);
                                    if (key == null) {
                                        try {
                                            change.socket.close();
                                        } catch (IOException ex) {
                                            Logger.log(ex);
                                        }
                                        changes.remove();
                                        break;
                                    }
                                    // Setting ops on a cancelled key would throw
                                    // CancelledKeyException, so such a key is skipped.
                                    if (key.isValid()) {
                                        key.interestOps(change.ops);
                                    }

                                    changes.remove();
                                }
                            }
                        }
                        // Also discards requests of any type other than 2, which the switch leaves
                        // in the list.
                        changeRequests.clear();
                    }
                }
            }
            try {
                int q = selector.selectNow();
                if (q == 0) {
                    try {
                        Thread.sleep(50);
                        continue;
                    } catch (InterruptedException ex) {
                        Logger.log(ex);
                        continue;
                    }
                }
            } catch (IOException ex) {
                Logger.log(ex);
                continue;
            }
            Iterator selectedKeys = selector.selectedKeys().iterator();
            while (selectedKeys.hasNext()) {
                try {
                    SelectionKey key = (SelectionKey) selectedKeys.next();
                    // The selector never clears selectedKeys itself; a key left in the set would
                    // be handled again on the next pass.
                    selectedKeys.remove();

                    if (key.isAcceptable()) {
                        try {
                            accept(key);
                        } catch (IOException ex) {
                            Logger.log(ex);

                            // A failed accept rebuilds the listening socket for that address
                            // through WorkerThread.
                            Device.Address appClientAddr = WorkerAppThread.channelsServer.get((ServerSocketChannel) key.channel());

                            restartServerSocket(appClientAddr, false);
                        }
                    } else if (key.isReadable()) {
                        try {
                            read(key);
                        } catch (NullPointerException e) {
                            Logger.log(e);
                        }
                    } else if (key.isWritable()) {
                        try {
                            write(key);
                        } catch (NullPointerException e) {
                            Logger.log(e);
                        }
                    }
                } catch (CancelledKeyException ex) {
                    Logger.log(ex);
                }
            }
        }
    }

    /**
     * Stops the app TCP thread for the address and starts it again, passing the device channel
     * returned by the stop to the new start; a failed restart is only logged.
     */
    private static void restartServerSocket(Device.Address address, boolean informNioApp) {
        SocketChannel deviceChannel = WorkerThread.stopAppTCPThread(address, informNioApp);
        try {
            WorkerThread.startAppTCPThread(address, deviceChannel);
        } catch (IOException exx) {
            Logger.log(exx);
            if (bindFailed == 1) {
            }
        }
    }
}
