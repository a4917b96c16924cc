/*
 * Runs as an endless background task that, once per hour, prunes per-connection entries from
 * static maps held by NIOServer, WorkerThread, NIOAppServer and WorkerAppThread. For device-side
 * maps, a SocketChannel counts as live only while it is a key of NIOServer.keepAlivesMap. App-side
 * maps are checked against the channel collections in WorkerAppThread.clientChannels instead.
 * Removal goes through each map's entry iterator, so every map is edited in place during the walk.
 * Each pass ends by expiring queued remote commands per device, reporting an expired settings
 * request to ServiceThread before dropping it.
 */
package channelserver;

import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.apache.commons.io.output.ByteArrayOutputStream;

import service.RemoteDevCommand;
import service.ServiceThread;

import utils.Logger;

/**
 * Erases all non existing addresses in maps
 *
 */
public class AvoidMemoryLeaks implements Runnable {

    /**
     * Never returns. Each pass sleeps first, so the first cleanup happens one hour (3600000 ms)
     * after start. count grows by one for every removed map entry or emptied command queue.
     */
    @Override
    public void run() {
        int count = 0;
        while (true) {
            // An interrupt only logs the exception and falls through to the cleanup; it does not
            // stop the loop.
            try{Thread.sleep(3600000);} catch(InterruptedException e){Logger.log(e);}
            // pendingData is dropped for any channel that has no keep-alive record.
            Iterator<Map.Entry<SocketChannel, DevData>> it = NIOServer.pendingData.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<SocketChannel, DevData> entry = it.next();
                if(!NIOServer.keepAlivesMap.containsKey(entry.getKey())){
                    it.remove();
                    count++;
                }
            }

            Iterator<Map.Entry<SocketChannel, String>> it2 = NIOServer.imeiOnline.entrySet().iterator();
            while (it2.hasNext()) {
                Map.Entry<SocketChannel, String> entry = it2.next();
                if (!NIOServer.keepAlivesMap.containsKey(entry.getKey())) {
                    it2.remove();
                    count++;
                }
            }

            // onlineImei maps IMEI to channel, the reverse of imeiOnline, so liveness is checked
            // on the entry's value rather than its key.
            Iterator<Map.Entry<String, SocketChannel>> it22 = NIOServer.onlineImei.entrySet().iterator();
            while (it22.hasNext()) {
                Map.Entry<String, SocketChannel> entry = it22.next();
                if (!NIOServer.keepAlivesMap.containsKey(entry.getValue())) {
                    it22.remove();
                    count++;
                }
            }

            Iterator<Map.Entry<SocketChannel, Integer>> it3 = NIOServer.traffic.entrySet().iterator();
            while (it3.hasNext()) {
                Map.Entry<SocketChannel, Integer> entry = it3.next();
                if (!NIOServer.keepAlivesMap.containsKey(entry.getKey())) {
                    it3.remove();
                    count++;
                }
            }

            Iterator<Map.Entry<SocketChannel, String>> it4 = WorkerThread.waitImei.entrySet().iterator();
            while (it4.hasNext()) {
                Map.Entry<SocketChannel, String> entry = it4.next();
                if (!NIOServer.keepAlivesMap.containsKey(entry.getKey())) {
                    it4.remove();
                    count++;
                }
            }

            Iterator<Map.Entry<SocketChannel, ByteArrayOutputStream[]>> it5 = WorkerThread.commandAnswers.entrySet().iterator();
            while (it5.hasNext()) {
                Map.Entry<SocketChannel, ByteArrayOutputStream[]> entry = it5.next();
                if (!NIOServer.keepAlivesMap.containsKey(entry.getKey())) {
                    it5.remove();
                    count++;
                }
            }

            Iterator<Map.Entry<SocketChannel, ArrayList<String>>> it6 = WorkerThread.notAuthYet.entrySet().iterator();
            while (it6.hasNext()) {
                Map.Entry<SocketChannel, ArrayList<String>> entry = it6.next();
                if (!NIOServer.keepAlivesMap.containsKey(entry.getKey())) {
                    it6.remove();
                    count++;
                }
            }

            Iterator<Map.Entry<SocketChannel, Device.Address>> it7 = WorkerThread.devicesForPorts.entrySet().iterator();
            while (it7.hasNext()) {
                Map.Entry<SocketChannel, Device.Address> entry = it7.next();
                if (!NIOServer.keepAlivesMap.containsKey(entry.getKey())) {
                    it7.remove();
                    count++;
                }
            }

            // Purge buffered client data at AppServer
            it = NIOAppServer.pendingData.entrySet().iterator();
            // The iterator variable is reused for NIOAppServer.pendingData. An app-side channel is
            // kept only if it appears in at least one collection among
            // WorkerAppThread.clientChannels values, and this check rescans all of them for every
            // entry.
            while(it.hasNext()){
                Map.Entry<SocketChannel, DevData> entry = it.next();
                if(WorkerAppThread.clientChannels.values().stream().noneMatch(channels -> channels.contains(entry.getKey()))){
                    it.remove();
                    count++;
                }
            }

            // Purge SocketChannels to clients
            it7 = WorkerAppThread.channelsClient.entrySet().iterator();
            // Flattening every client collection into one set once per pass lets each
            // channelsClient entry be checked with a single lookup. channelsClient can reuse it7
            // because its entries have the same key and value types as devicesForPorts.
            Set<SocketChannel> clientChannelsSet = WorkerAppThread.clientChannels.values().stream()
                    .flatMap(Collection::stream).collect(Collectors.toSet());
            while (it7.hasNext()) {
                Map.Entry<SocketChannel, Device.Address> entry = it7.next();
                if (!clientChannelsSet.contains(entry.getKey())) {
                    it7.remove();
                    count++;
                }
            }

            // encapsProtocols, dataFromDev and serverDevices are pruned by the same keep-alive
            // rule as the device maps above.
            Iterator<Map.Entry<SocketChannel, Float>> it8 = WorkerThread.encapsProtocols.entrySet().iterator();
            while (it8.hasNext()) {
                Map.Entry<SocketChannel, Float> entry = it8.next();
                if (!NIOServer.keepAlivesMap.containsKey(entry.getKey())) {
                    it8.remove();
                    count++;
                }
            }

            Iterator<Map.Entry<SocketChannel, EncMessage>> it9 = WorkerThread.dataFromDev.entrySet().iterator();
            while (it9.hasNext()) {
                Map.Entry<SocketChannel, EncMessage> entry = it9.next();
                if (!NIOServer.keepAlivesMap.containsKey(entry.getKey())) {
                    it9.remove();
                    count++;
                }
            }

            Iterator<Map.Entry<SocketChannel, String>> it10 = WorkerThread.serverDevices.entrySet().iterator();
            while (it10.hasNext()) {
                Map.Entry<SocketChannel, String> entry = it10.next();
                if (!NIOServer.keepAlivesMap.containsKey(entry.getKey())) {
                    it10.remove();
                    count++;
                }
            }

            // devCommands is keyed by a device string, not a channel, so it is cleaned by command
            // age and attempt count rather than by keep-alive state.
            Iterator<Map.Entry<String, ConcurrentLinkedQueue<RemoteDevCommand>>> it11 = WorkerThread.devCommands.entrySet().iterator();
            while (it11.hasNext()) {
                Map.Entry<String, ConcurrentLinkedQueue<RemoteDevCommand>> entry = it11.next();
                ConcurrentLinkedQueue<RemoteDevCommand> queue = entry.getValue();
                // A null queue is skipped and its entry is left in the map.
                if (queue != null) {
                    Iterator<RemoteDevCommand> it12 = queue.iterator();
                    while (it12.hasNext()) {
                        RemoteDevCommand command = it12.next();
                        // A command expires after more than NIOServer.maxRemAttempts attempts, or
                        // once more than 86400000 ms (24 hours) have passed since command.queued,
                        // as measured by NIOServer.currentTimeMillis().
                        if (command.attempts > NIOServer.maxRemAttempts || NIOServer.currentTimeMillis() - command.queued > 86400000) {
                            // Comparing the password-stripped text lets a settings request sent
                            // with a password prefix still match GETALLSETTINGS.
                            if (Arrays.equals(Command.getCommandTextWithoutPass(command.command), Command.GETALLSETTINGS)) {
                                // The reply passed on is '%' + "$sets?\r" + '%', which is exactly
                                // the prefix Command.isBadConnectionError tests for, so a receiver
                                // checking with it classifies the expired request that way.
                                ServiceThread.settingsLoaded(entry.getKey(), "%$sets?\r%".getBytes(StandardCharsets.UTF_8));
                            }
                            it12.remove();
                        }
                    }
                    // The device's entry is removed only when no unexpired commands remain. Only
                    // this removal adds to count; dropping an individual command does not.
                    if (queue.isEmpty()) {
                        it11.remove();
                        count++;
                    }
                }
            }

        }
    }

}
