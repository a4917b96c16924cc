/*
 * Keeps a process-wide, static map of devices keyed by IMEI, loaded from the database by
 * updateDevices and then changed through updateDevice and putDevice. Each put also appends the
 * device with its put time to deviceCache, a change log that getDeviceCacheFrom reads backwards
 * and that is written to the logger at most once per minute. A block is stored on the device as
 * the String hashCode of the blocking name, and its start time goes into blockedIms, which a timer
 * scans to release blocks. Recently removed IMEIs are remembered, and further puts for them are
 * dropped unless the status is 4. Methods that read devices without a null check need
 * updateDevices to have run first, since devices starts null.
 */
package channelserver;

import java.io.IOException;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import utils.Logger;
import utils.Pair;

public class DispatcherCache {
  /**
   * Holds every device put, oldest first, each paired with its put time in milliseconds; trimmed
   * only in putDevicesCache.
   */
  private static ConcurrentLinkedDeque<Pair<Long, Device>> deviceCache = new ConcurrentLinkedDeque<>();
  private static long lastClear = 0, lastWrite = 0;

  /**
   * clearWritePeriod is one minute in milliseconds and clearPeriod is ten minutes.
   */
  public static final long clearWritePeriod = 60000, clearPeriod = clearWritePeriod * 10;
  private static final Set<String> allowedIms = new HashSet<>();
  /**
   * Maps IMEI to the time it was marked removed; entries older than clearRemovedPeriod are purged
   * lazily in isRemovedImei.
   */
  private static final Map<String, Long> removedIms = new ConcurrentHashMap<>();
  /**
   * Maps IMEI to block start time from NIOServer.currentTimeMillis; the timer compares it with
   * System.currentTimeMillis.
   */
  private static final Map<String, Long> blockedIms = new ConcurrentHashMap<>();
  private static long lastRemove = 0;
  private static final long clearRemovedPeriod = clearWritePeriod * 10;

  private static ConcurrentMap<String, Device> devices;

  /**
   * Starts a timer that scans blockedIms every minute after a one-minute delay, then loads all
   * devices from the database into a new concurrent map keyed by IMEI, returning null on
   * SQLException; each call starts another timer.
   */
  private static ConcurrentMap<String, Device> getDevices() {
    // Periodically releases blocks that have expired or whose user is offline
    new Timer().schedule(
        new TimerTask() {
          @Override
          public void run() {
            try {
              for (Map.Entry<String, Long> imei : blockedIms.entrySet()) {
                Device dev = null;
                try {
                  // Catching NullPointerException covers devices being null after a failed load;
                  // dev stays null and the entry is dropped.
                  dev = devices.getOrDefault(imei.getKey(), null);
                } catch (NullPointerException ignored) {}
                if (dev != null) {
                  String user = DBHelper.getUserByHash(dev.getBlocked());
                  Logger.log("Time start block: " + imei.getValue());
                  // The block is released after 120000 ms, when no user matches the stored hash,
                  // or when the user is reported offline; the "SU" release still leaves devices in
                  // removedIms blocked.
                  if (imei.getValue() + 120000 < System.currentTimeMillis()
                      || user == null
                      || Objects.equals(DBHelper.getOfflineUserName(user, false), user))
                    DispatcherCache.updateDevice(
                        imei.getKey(), new Pair<>("unblocked", "SU"));
                } else blockedIms.remove(imei.getKey());
              }
            } catch (Exception e) {
              Logger.log(e);
              // Any failure drops all pending block entries, while the devices' blocked fields
              // stay as they are.
              blockedIms.clear();
            }
          }
        },
        clearWritePeriod,
        clearWritePeriod);

    try {
      // toConcurrentMap without a merge function throws IllegalStateException if two rows share an
      // IMEI, and that is not caught here.
      return DBHelper.getDevices().stream()
          .map(device -> new AbstractMap.SimpleEntry<>(device.getImei(), device))
          .collect(
              Collectors.toConcurrentMap(
                  AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
    } catch (SQLException e) {
      Logger.log(e);
      return null;
    }
  }

  public static void updateDevices() {
    devices = getDevices();
  }

  private static void putDevicesCache(Device device) {
    long now = System.currentTimeMillis();
    deviceCache.add(new Pair<>(now, device));
    // Trims at most every ten minutes, removing entries older than the previous trim, so an entry
    // lives between ten and twenty minutes; with trims at 600000 and 1200000, the second removes
    // entries put before 600000.
    if (now - lastClear > clearPeriod) {
      deviceCache.removeIf(entry -> entry.getKey() < lastClear);
      lastClear = now;
    }
  }

  private static Stream<Device> getDevicesStream() {
    return devices.values().stream();
  }

  /**
   * IMEIs are compared as longs, so imeiFrom must parse as one; returns devices with a strictly
   * greater IMEI in ascending order.
   */
  public static List<Device> deviceList(String imeiFrom) {
    //noinspection Convert2MethodRef
    return getFilteredDevicesList(
        getDevicesStream()
            .filter(x -> Long.parseLong(x.getImei()) > Long.parseLong(imeiFrom))
            .sorted(Comparator.comparingLong(a -> Long.parseLong(a.getImei()))));
  }

  public static Device getDevice(String imei) {
    return devices.get(imei);
  }

  public static Device getDeviceInfo(String imei) {
    // Linear scan over all devices; yields null instead of an exception when no IMEI matches.
    List<Device> l = getFilteredDevicesList(getDevicesStream().filter(d -> d.getImei().equals(imei)));
    return l.size() == 0? null: l.get(0);
  }

  public static void putDevice(Device device) {
    // The put is skipped when the map is not loaded, the device is null, or the IMEI is marked
    // removed and the new status is not 4, the status removeDevice sets.
    if (!(devices == null
        || device == null
        || (removedIms.containsKey(device.getImei()) && device.getStatus() != 4))) {
      Device tmp = devices.get(device.getImei());
      // When a device goes from status below 1 to above 0, it keeps the previous non-empty
      // description.
      if (tmp != null
          && tmp.getDescription() != null
          && !tmp.getDescription().isEmpty()
          && tmp.getStatus() < 1
          && device.getStatus() > 0) device.setDescription(tmp.getDescription());

      devices.put(device.getImei(), device);
      putDevicesCache(device);

      long now = System.currentTimeMillis();
      // Writes the whole change log at most once per clearWritePeriod.
      if (now - lastWrite > clearWritePeriod) {
        lastWrite = now;
        Logger.writeCache(deviceCache);
      }
    }
  }

  /**
   * Changes the cached instance in place and puts it again, which appends it to the log; an
   * unknown IMEI gives null, which both calls ignore.
   */
  public static void updateDevice(String imei, Pair<String, String> entry) {
    Device device = getDevice(imei);
    updateDeviceData(device, entry);
    putDevice(device);
  }

  private static void updateDeviceData(Device device, Pair<String, String> entry) {
    if (device == null) return;
    switch (entry.getKey()) {
      case "status":
        device.setStatus(Integer.parseInt(entry.getValue()));
        break;
      case "csq":
        device.setCSQ(Integer.parseInt(entry.getValue()));
        break;
      case "address":
        int index = entry.getValue().indexOf(':');
        device.setIP(entry.getValue().substring(0, index));
        device.setPort(Integer.parseInt(entry.getValue().substring(index + 1)));
        break;
      case "disconnect":
        device.setLastVisit(entry.getValue());
        break;
      case "blocked":
        // A named blocker first releases every other device it holds, so after this step the name
        // holds at most this device.
        if (!entry.getValue().equals("SU"))
          devices.values().stream()
              .filter(d -> d.getBlocked() == entry.getValue().hashCode())
              .forEach(
                  d ->
                      updateDevice(
                          d.getImei(), new Pair<>("unblocked", entry.getValue())));

        // Blocks only if the device is free, already held by the same name, or forced by "SU";
        // otherwise the current holder keeps it.
        if (device.getBlocked() == 0
            || device.getBlocked() == entry.getValue().hashCode()
            || entry.getValue().equals("SU")) {
          blockedIms.put(device.getImei(), NIOServer.currentTimeMillis());
          device.setBlocked(entry.getValue().hashCode());
        }
        break;
      case "unblocked":
        // Releases for the same name, or for "SU" unless the IMEI is in removedIms, which keeps
        // removed devices blocked.
        if (entry.getValue().hashCode() == device.getBlocked()
            || (entry.getValue().equals("SU")
                && !removedIms.containsKey(device.getImei()))) {
          blockedIms.remove(device.getImei());
          device.setBlocked(0L);
        }
    }
  }

  /**
   * Status becomes 5 when statusNow is non-negative, else -4; the IMEI is marked removed last so
   * that putDevice still accepts these two updates.
   */
  public static void setDeviceLikeRemoved(String imei, int statusNow) {
    updateDevice(imei, new Pair<>("blocked", "SU"));
    updateDevice(imei, new Pair<>("status", Integer.toString(statusNow > -1 ? 5 : -4)));
    removedIms.put(imei, System.currentTimeMillis());
  }

  public static void removeDevice(String imei) {
    // Status 4 is the one value putDevice accepts for a removed IMEI; the device then leaves the
    // map but stays in the change log.
    updateDevice(imei, new Pair<>("status", Integer.toString(4)));
    removedIms.put(imei, System.currentTimeMillis());
    devices.remove(imei);
  }

  public static boolean isRemovedImei(String imei) {
    long now = System.currentTimeMillis();
    // Purges entries older than ten minutes at most once a minute, so the answer covers removals
    // from roughly the last ten to eleven minutes.
    if (now - lastRemove > clearWritePeriod) {
      removedIms.entrySet().removeIf(entry -> entry.getValue() < now - clearRemovedPeriod);
      lastRemove = now;
    }
    return removedIms.containsKey(imei);
  }

  public static Set<String> getAllowedIms() {
    return allowedIms;
  }

  public static void clearAllowedImei() {
    allowedIms.clear();
  }

  public static void addToAllowedIms(String imei) {
    allowedIms.add(imei);
  }

  public static void removeAllowed(String imei) {
    allowedIms.remove(imei);
  }

  /**
   * Only the allowed set is emptied; devices, the log and the block and removal maps are
   * untouched.
   */
  public static void clear() {
    allowedIms.clear();
  }

  /**
   * Walks newest to oldest, stops at the first entry older than the given time and keeps the
   * newest entry per IMEI; with puts A@10, B@20, A@30 and time 15, it returns A then B.
   */
  public static List<Device> getDeviceCacheFrom(long lastSynchronizeDevices) {
    Set<String> ims = new HashSet<>();
    List<Device> list = new ArrayList<>();
    Iterator<Pair<Long, Device>> iterator = deviceCache.descendingIterator();
    while (iterator.hasNext()) {
      Pair<Long, Device> pair = iterator.next();
      if (pair.getKey() < lastSynchronizeDevices) break;
      if (ims.add(pair.getValue().getImei())) list.add(pair.getValue());
    }
    return list;
  }

  private static List<Device> getFilteredDevicesList(Stream<Device> stream) {
    return stream.collect(Collectors.toList());
  }

  /**
   * Collects ports of devices with status -1 or -2 on the given IP, other than the given IMEI.
   */
  public static Set<Integer> getBlockedNewPorts(String rulesIp, String imei) {
    //noinspection Convert2MethodRef
    return devices == null? new HashSet<>(): devices.values().stream()
        .filter(
            dev ->
                (dev.getStatus() == -1 || dev.getStatus() == -2)
                    && dev.getIP().equalsIgnoreCase(rulesIp)
                    && !dev.getImei().equalsIgnoreCase(imei))
        .map(Device::getPort)
        .collect(Collectors.toSet());
  }

  public static void disablePort(String rulesIp, int port) {
    if (devices == null) return;

    devices.values().stream()
        .filter(
            dev ->
                (dev.getStatus() == -1 || dev.getStatus() == -2)
                    && dev.getIP().equalsIgnoreCase(rulesIp)
                    && dev.getPort() == port)
        .forEach(
            dev -> {
              // Falls back to the same IP with port 0 when no free address is found or the lookup
              // fails.
              Device.Address address = new Device.Address(rulesIp, 0);
              try {
                Device.Address a = DBHelper.getNewFreeIpAndPort();
                if (a != null) address = a;
              } catch (SQLException | IOException e) {
                Logger.log(e);
              }
              updateDevice(dev.getImei(), new Pair<>("address", address.ip + ":" + address.port));
            });
  }

  /**
   * Clears the block directly for every device held by the name, without the removedIms condition
   * that the "unblocked" update applies.
   */
  public static void unblockDevices(String name) {
    if (devices == null) return;

    devices.values().stream()
        .filter(dev -> dev.getBlocked() == name.hashCode())
        .forEach(
            dev -> {
              dev.setBlocked(0);
              blockedIms.remove(dev.getImei());
              putDevice(dev);
            });
  }

  public static String getDeviceAddress(String address) {
    // Compares against Address.toString and returns the first match in map iteration order, or
    // null.
    return devices.values().stream()
        .filter(device -> device.getAddress().toString().equals(address))
        .map(Device::getImei)
        .findFirst()
        .orElse(null);
  }

  public static Collection<Device> getAllDevices() {
    return devices.values();
  }

  public static List<String> getNonRegisteredDevices() {
    // A status below 0 is treated here as not registered.
    return devices.values().stream()
        .filter(x -> x.getStatus() < 0)
        .map(Device::getImei)
        .collect(Collectors.toList());
  }
}
