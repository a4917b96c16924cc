/*
 * Backs the main devices JTable with a static, IMEI-sorted list of Device objects and turns each
 * Device into twenty columns, mostly text plus two icon columns. setDataVector is the main entry
 * point. It replaces or merges incoming devices and hands the full list to the new-devices table
 * model. It then drops or marks devices by status code, recounts the totals and restores the
 * user's selection and scroll position. updateRow and hideRow change rows on the Swing event
 * thread, setValueAt writes edited cells back into the Device, and the device list, removed-IMEI
 * set, blocked device and counters are static, so every instance of this model shares them.
 */
package clientapp;

import channelserver.Device;

import enums.StandardError;

import gui.ChangeDialog;
import gui.DeliveryPanel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class DeviceTableModel extends AbstractTableModel {

    /**
     * Device blocked by the logged-in user as seen by the last setDataVector. It is cleared there
     * when that IMEI is no longer blocked by this user, and replaced by the last such device
     * found.
     */
    public static Device blockedDevice;
    /**
     * Headers are read from MainWindow.language when the model is built. Their order must match
     * the column index constants below, and modelChanged rebuilds this array.
     */
    private String[] columnNames = {MainWindow.language[22], MainWindow.language[206], MainWindow.language[254]
            , MainWindow.language[26], MainWindow.language[461],
            MainWindow.language[253] + ", \u2116", MainWindow.language[417],
            MainWindow.language[256], MainWindow.language[95],
            MainWindow.language[270], MainWindow.language[271], MainWindow.language[98],
            MainWindow.language[101], MainWindow.language[102], MainWindow.language[209],
            MainWindow.language[208], MainWindow.language[258], MainWindow.language[301],
            MainWindow.language[400], MainWindow.language[455]};
    /**
     * Shared by all instances and replaced wholesale by setDataVector, so code that kept an
     * earlier reference to the list will not see later data.
     */
    public static List<Device> devices = new ArrayList<>();
    private static final ImageIcon onlineIc = new ImageIcon("pic/on.png");
    private static final ImageIcon offlineIc = new ImageIcon("pic/off.png");
    private static final ImageIcon dataIc = new ImageIcon("pic/data.png");
    private static final ImageIcon remoteIc = new ImageIcon("pic/remote.png");
    private static final ImageIcon OldIc = new ImageIcon("pic/old.png");
    /**
     * Warning icons keyed by a three-digit string, one digit per GPIO rule, filled by the
     * constructor.
     */
    private static final Map<String, ImageIcon> tripleIcons = new HashMap<>();

    /**
     * Ranks the five status icons by icon description. An ImageIcon built from a file name takes
     * that file name as its description, so the keys are the five picture paths.
     */
    public static Map<String, Integer> iconsMap = Map.of(DeviceTableModel.remoteIc.getDescription(), 0,
            DeviceTableModel.dataIc.getDescription(), 1,
            DeviceTableModel.onlineIc.getDescription(), 2,
            DeviceTableModel.offlineIc.getDescription(), 3,
            DeviceTableModel.OldIc.getDescription(), 4);
    /**
     * Totals shown by getCurText, recomputed near the end of setDataVector.
     */
    private static int all = 0;
    private static int online = 0;
    private static final String DEVICE_TIME_FORMAT = "yyyy.MM.dd HH:mm";

    public DeviceTableModel() {
        // Works like a base-4 odometer: k counts 0..3 and carries into j, and j carries into i.
        // Keys run "000", "001", "003", "010" up to "333" and the loop stops once i reaches 4,
        // loading 64 icons from pic/warn/bad<key>.png.
        for (int i = 0, j = 0, k = 0; i < 4 && j < 4 && k < 4;) {
            String s = ("" + i + j + k);
            tripleIcons.put(s, new ImageIcon("pic/warn/bad" + s + ".png"));
            k++;
            if (k == 4) {
                j++;
                k = 0;
            }
            if (j == 4) {
                i++;
                j = 0;
            }
        }
        // Clears the shared list, so creating a second model empties the rows of the first.
        if(devices == null) {
            devices = new ArrayList<>();
        } else {
            devices.clear();
        }
    }

    /**
     * Returns null when no icon exists for the key, for instance when a rule value lies outside
     * 0..3.
     */
    private ImageIcon getIcon(String path) {
        return tripleIcons.get(path);
    }

    /**
     * rows are model indexes. The devices are collected before anything is removed, because
     * deleting by index one at a time would shift the later indexes; removeAll then drops every
     * element equal to a collected device.
     */
    void hideRow(int[] rows) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                  ArrayList<Device> d = new ArrayList<>(rows.length);
                  for (int i : rows) {
                    d.add(devices.get(i));
                  }
                  devices.removeAll(d);
                } catch (ArrayIndexOutOfBoundsException e) {
                    MainWindow.log(StandardError.DATA, e);
                }
                // Runs even after a logged index error, so the table always redraws from the
                // current list.
                fireTableDataChanged();
            }
        });
    }

    /**
     * Runs on the event thread. Firmware, SIM and status are copied from the known device with the
     * same IMEI so that a fresh Device object does not blank them. getDevice also searches the
     * new-devices table, so the old object may be missing from devices; lastIndexOf then gives -1
     * and the new device is appended.
     */
    void updateRow(Device dev) {
        SwingUtilities.invokeLater(() -> {
            Device old = getDevice(dev.getImei());
            if (old != null) {
                dev.setFirmware(old.getFirmware());
                dev.setSim(old.getSim());
                dev.setStatus(old.getStatus());
                int idx = devices.lastIndexOf(old);
                if (idx >= 0) {
                    devices.set(idx, dev);
                } else {
                    devices.add(dev);
                }
            } else {
                devices.add(dev);
            }
            fireTableDataChanged();
        });
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return devices.size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }
    /**
     * Column indexes. Each must equal its header's position in columnNames, and getValueAt,
     * setValueAt and getColumnClass switch on them.
     */
    public static final int IMEIcolumn = 0;
    public static final int descrColumn = 1;
    public static final int locAddrColumn = 2;
    public static final int stateColumn = 3;
    public static final int warnColumn = 4;
    public static final int servColumn = 5;
    public static final int csqColumn = 6;
    public static final int servAddrColumn = 7;
    static final int firmColumn = 8;
    static final int hardColumn = 9;
    public static final int intColumn = 10;
    public static final int simColumn = 11;
    public static final int phone1Column = 12;
    public static final int phone2Column = 13;
    static final int timeColumn = 14;
    public static final int devTypeColumn = 15;
    public static final int deliveryColumn = 16;
    public static final int protColumn = 17;
    static final int callbackColumn = 18;
    public static final int blockColumn = 19;
    public static final String imeiC = "imei";
    public static final String descrC = "descr";
    public static final String locAdrC = "adress";
    public static final String stateC = "state";
    public static final String warnC = "warn";
    public static final String servC = "server";
    public static final String csqC = "csq";
    public static final String servAdrC = "servadr";
    public static final String firmC = "firm";
    public static final String hardC = "hard";
    public static final String intC = "interf";
    public static final String simC = "sim";
    public static final String phone1C = "phone1";
    public static final String phone2C = "phone2";
    public static final String timeC = "time";
    public static final String devTypeC = "dev";
    public static final String deliveryC = "delivery";
    public static final String protC = "prot";
    public static final String callbackC = "call";
    public static final String blockC = "block";

    @Override
    public Object getValueAt(int row, int col) {
        // Rows outside the list yield null, which getColumnClass relies on when the table is
        // empty.
        if (!devices.isEmpty() && row < devices.size() && row >= 0) {
            Device dev = devices.get(row);
            switch (col) {
                // "E" when the current user holds the block. isBlocked is tested only after that
                // fails and gives "B"; otherwise the cell shows "O".
                case blockColumn:
                    if (dev.isBlockedByMe(MainWindow.user_name)) {
                        return "E";
                    } else if (dev.isBlocked(MainWindow.user_name)) {
                        return "B";
                    } else {
                        return "O";
                    }
                case IMEIcolumn:
                    return dev.getImei() == null ? "" : dev.getImei();
                case descrColumn:
                    if (dev.getDescription() != null) {
                        // For status codes 4 and 5, a fixed language string replaces the
                        // description.
                        return (dev.getStatus() != 4 && dev.getStatus() != 5)
                                ? dev.getDescription() : MainWindow.language[447];
                    } else {
                        return "";
                    }
                case locAddrColumn:
                    if (dev.getAddress() == null) {
                        return "";
                    }
                    // IP devices show getAddress().toString(); others show the IP field followed
                    // by the port in parentheses.
                    return dev.isIp() ? dev.getAddress().toString() : dev.getIP() +
                            " (" + dev.getPort() + ")";
                case intColumn:
                    return dev.get_interface();
                case stateColumn:
                    return getStatusImageIcon(dev);
                case servColumn:
                    // The channel appears only for statuses 1 to 3. Other statuses and a channel
                    // of -1 both show "NA".
                    String s = isDevNormalStatus(dev) ? String.valueOf(dev.getChannel()) : "NA";
                    return s.equals("-1") ? "NA" : s;
                case servAddrColumn:
                    return dev.getServerAddress() != null ? dev.getServerAddress() : "";
                case warnColumn:
                    // Reads GPIO 1, 2 and 3, maps each through DeliveryPanel.getGpioRule and joins
                    // the rules into a key such as "021" for the tripleIcons lookup.
                    String file = dev.getGpio(List.of((byte) 1, (byte) 2, (byte) 3)).stream()
                            .map(x -> String.valueOf(DeliveryPanel.getGpioRule(x))).collect(Collectors.joining(""));
                    return getIcon(file);
                case firmColumn:
                    // A firmware of 0 shows "?". Otherwise firmware and revision are joined, so
                    // firmware 5 with revision 2 shows "5.2".
                    return dev.getFirmware() == 0 ? "?" : dev.getFirmware().toString() + "."
                            + dev.getRevision();
                case hardColumn:
                    return dev.getHardware();
                case csqColumn:
                    return dev.getCSQString();
                case simColumn:
                    return dev.getSim();
                case phone1Column:
                    return dev.getPhone1() == null ? "" : dev.getPhone1();
                case phone2Column:
                    return dev.isTC65() ? "-" : (dev.getPhone2() == null ? "" : dev.getPhone2());
                case timeColumn:
                    // With a blank timetable, the last visit is parsed as epoch milliseconds,
                    // converted through localTimeMillis and formatted. An unparsable value is
                    // logged and shown as blank.
                    if (dev.getTimetable().trim().isEmpty()) {
                        String value = dev.getLastVisit();
                        try {
                            return new SimpleDateFormat(DEVICE_TIME_FORMAT)
                                    .format(new Date(MainWindow.serverSettings
                                            .localTimeMillis(Long.parseLong(value))));
                        } catch(NumberFormatException e) {
                            MainWindow.log(StandardError.DATA, e);
                            return "";
                        }
                    } else {
                        // A numeric timetable is formatted the same way; any other timetable text
                        // is shown unchanged.
                        try {
                            return new SimpleDateFormat(DEVICE_TIME_FORMAT)
                                    .format(new Date(MainWindow.serverSettings
                                            .localTimeMillis(Long.parseLong(dev.getTimetable()))));
                        } catch (NumberFormatException e) {
                            return dev.getTimetable();
                        }
                    }
                case devTypeColumn:
                    return dev.isTC65() ? MainWindow.language[189] : ((dev.getDevType() == null
                            || dev.getDevType().isEmpty()) ? MainWindow.language[190] : dev.getDevType());
                case deliveryColumn:
                    return dev.getDelivery() ? "+" : "";
                case protColumn:
                    return dev.getEncapsulation() == null ? "" : dev.getEncapsulation();
                case callbackColumn:
                    return dev.getCallback() ? "+" : "";
                default:
                    return "";
            }
        } else {
            return null;
        }
    }

    /**
     * Statuses 1, 2 and 3 map to the online, data and remote icons. Any code outside 0..3 gets the
     * old icon.
     */
    private static ImageIcon getStatusImageIcon(Device dev) {
        switch (dev.getStatus()) {
            case 0:
                // When ParseFiles.actuals is set, an offline device whose rounded days since its
                // last visit reach the ParseFiles.sEset threshold is shown as old. For example, a
                // last visit 224,640 seconds ago is 2.6 days, which rounds to 3, and a threshold
                // of "3" then gives OldIc. A last visit or threshold that is not a number also
                // gives OldIc.
                if (ParseFiles.actuals) {
                    try {
                        // whole days since the last visit
                        if ((int) Math.round(
                                (MainWindow.serverSettings.currentServerTimeMillis() / 1000L
                                        - Long.parseLong(dev.getLastVisit()) / 1000L) / 86400d)
                                >= Integer.parseInt(ParseFiles.sEset)) {
                            return OldIc;
                        } else {
                            return offlineIc;
                        }
                    } catch (NumberFormatException e) {
                        return OldIc;
                    }
                } else {
                    return offlineIc;
                }
            case 1:
                return onlineIc;
            case 2:
                return dataIc;
            case 3:
                return remoteIc;
        default:
                return OldIc;
        }
    }

    /**
     * True for statuses 1 to 3, the same range that setDataVector counts as online.
     */
    private boolean isDevNormalStatus(Device dev) {
        return 1 <= dev.getStatus()
                && dev.getStatus() <= 3;
    }

    @Override
    public Class<?> getColumnClass(int c) {
        // The state and warning columns always report ImageIcon so the table draws pictures. Other
        // columns take the class of row 0's value, or String when the table is empty.
        return ((c == stateColumn) || (c == warnColumn)) ? ImageIcon.class
                : ((this.getValueAt(0, c) == null) ? String.class
                : getValueAt(0, c).getClass());
    }

    @Override
    public void setValueAt(Object value, int row, int col) throws IllegalArgumentException {
        switch (col) {
            case IMEIcolumn:
                devices.get(row).setImei(value.toString());
                break;
            case descrColumn:
                devices.get(row).setDescription(value.toString());
                break;
            case locAddrColumn:
                // Text with a colon is split at its last colon. The part before it is parsed as an
                // integer and passed to setPort, and the part after it goes to setIP; text without
                // a colon goes wholly to setIP.
                if (((String) value).contains(":")) {
                    devices.get(row).setPort(Integer.parseInt(((String) value)
                            .substring(0, ((String) value).lastIndexOf(":"))));
                    devices.get(row).setIP(((String) value).substring(((String) value)
                            .lastIndexOf(":") + 1));
                } else {
                    devices.get(row).setIP((String) value);
                }
                break;
            case stateColumn:
                // Maps the icon back to a status code. Any value other than the online, offline or
                // data icon becomes 3.
                devices.get(row).setStatus(value.equals(onlineIc) ? 1
                        : (value.equals(offlineIc) ? 0
                        : (value.equals(dataIc) ? 2
                        : 3)));
                break;
            case intColumn:
                devices.get(row).set_interface(value.toString());
                break;
            case servColumn:
                devices.get(row).setChannel(Byte.parseByte(value.toString()));
                break;
            case csqColumn:
                devices.get(row).setCSQ(value.toString());
                break;
            case servAddrColumn:
                if (value != null) {
                    devices.get(row).setServerAddress(value.toString());
                }
                break;
            case firmColumn:
                devices.get(row).setFirmware((Integer) value);
                break;
            case hardColumn:
                devices.get(row).setHardware(value.toString());
                break;
            case simColumn:
                // A non-numeric SIM is rethrown as IllegalArgumentException, the exception this
                // method declares.
                try {
                    devices.get(row).setSim(Integer.parseInt(value.toString()));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(e.getMessage());
                }
                break;
            case phone1Column:
                devices.get(row).setPhone1(value.toString());
                break;
            case phone2Column:
                devices.get(row).setPhone2(value.toString());
                break;
            case timeColumn:
                String valueString = value.toString();
                // Digit-only input goes through serverTimeMillis before it is stored, the opposite
                // direction from the localTimeMillis conversion in getValueAt; other text is
                // stored unchanged. The same value is set as both timetable and last visit.
                if (value.toString().matches("[0-9]*")) {
                    long v = MainWindow.serverSettings.serverTimeMillis(Long.parseLong(valueString));
                    valueString = Long.toString(v);
                }
                devices.get(row).setTimetable(valueString);
                devices.get(row).setLastVisit(valueString);
                break;
            case devTypeColumn:
                // Any type other than the language[190] label marks the device as TC65.
                devices.get(row).setTC65(!value.toString().equals(MainWindow.language[190]));
                break;
            case deliveryColumn:
                devices.get(row).setDelivery(value.toString().equals("+"));
                break;
            case protColumn:
                devices.get(row).setEncapsulation(value.toString());
                break;
            case callbackColumn:
                devices.get(row).setCallback(value.toString().equals("+"));
                break;
        }
        fireTableCellUpdated(row, col);
    }

    /**
     * Sorts numerically, so IMEI "99" comes before "100", where string order would put "100"
     * first. An IMEI that is not a decimal number makes parseLong throw NumberFormatException.
     */
    private static List<Device> sortDevice(Stream<Device> stream) {
        return stream.sorted(Comparator.comparingLong(d -> Long.parseLong(d.getImei())))
                .collect(Collectors.toList());
    }

    /**
     * isAll replaces the whole list, otherwise dev is merged in by IMEI; forced skips the
     * early-exit checks.
     */
    public void setDataVector(List<Device> dev, boolean isAll, boolean forced) {
        // Scroll positions and selected IMEIs are captured before fireTableDataChanged clears the
        // selection, and are restored at the end.
        int scroll = MainWindow.jScrollPane1.getVerticalScrollBar().getValue();
        int horScroll = MainWindow.jScrollPane1.getHorizontalScrollBar().getValue();
        MainWindow.selImei.getText();
        MainWindow.selDescription.isFocusOwner();
        Set<String> imeisSelected = getSelectedRows();
        // Unless forced, an empty partial update, a lost database connection or a visible login
        // panel leaves the device list untouched and only empties the new-devices table.
        if (((dev.isEmpty() && !isAll) || !DBHelper.connected || MainWindow.loginPanel.isVisible())
                && !forced) {
            ((NewDevsTableModel) MainWindow.newDevsTable.getModel()).setData(Collections.emptyList());
            return;
        }
        if (isAll) {
            devices = sortDevice(dev.stream());
        } else {
            // Incoming devices overwrite existing entries with the same IMEI, devices absent from
            // dev are kept, and the merged set is sorted again.
            Map<String, Device> map = devices.stream()
                    .collect(Collectors.toMap(Device::getImei, item -> item));
            dev.forEach(item -> map.put(item.getImei(), item));
            devices = sortDevice(map.values().stream());
        }
        if (!MainWindow.devicesTable.isVisible() && !MainWindow.loginPanel.isVisible()) {
            MainWindow.devicesTable.setVisible(true);
        }
        Device localBlockedDevice = null;
        // Tracks blocks held by this user and closes an open change dialog for a device that
        // someone else now blocks. If several devices are blocked by this user, the last one in
        // IMEI order wins.
        for (Device device : devices) {
            if ((blockedDevice != null) && (device.getImei().equals(blockedDevice.getImei()))
                    && !device.isBlockedByMe(MainWindow.user_name)) {
                blockedDevice = null;
            }
            if (device.isBlockedByMe(MainWindow.user_name)) {
                localBlockedDevice = device;
            } else if (device.isBlocked(MainWindow.user_name) && MainWindow.changeDialog != null
                    && MainWindow.changeDialog.isVisible()
                    && (((ChangeDialog) MainWindow.changeDialog).getImei().equals(device.getImei()))) {
                MainWindow.changeDialog.setVisible(false);
            }
        }
        if (localBlockedDevice != null) {
            blockedDevice = localBlockedDevice;
        }
        NewDevsTableModel model = (NewDevsTableModel) MainWindow.newDevsTable.getModel();
        // The new-devices model receives the list before status 4 and negative-status devices are
        // filtered out below.
        model.setData(devices);
        // Status 5 devices are recorded in the removed set but stay in the table. Status 4 devices
        // leave both the list and the removed set through removeAllDevices, and the removeIf below
        // also drops any status at or below -1.
        devices.stream().filter(x -> x.getStatus() == 5)
                .map(Device::getImei).forEach(DeviceTableModel::addRemoved);
        removeAllDevices(devices.stream().filter(item -> item.getStatus() == 4)
                .map(Device::getImei).collect(Collectors.toSet()));
        devices.removeIf(item -> (item.getStatus() <= -1) || (item.getStatus() == 4));
        // online counts statuses 1 to 3, so status 0 and status 5 devices count only toward all.
        all = devices.size();
        online = 0;
        for (Device device : devices) {
            if (device.getStatus() > 0 && device.getStatus() < 4) {
                online++;
            }
        }
        fireTableDataChanged();
        // Selected IMEIs that are still present are mapped to their new row positions. Any left
        // over have vanished, so the row popup is hidden.
        List<Integer> rowsList = new ArrayList<>();
        for (int row = 0; row < devices.size(); row++) {
            if (imeisSelected.remove(devices.get(row).getImei())) {
                rowsList.add(row);
            }
        }
        if (!imeisSelected.isEmpty()) {
            MainWindow.rPopUp.setVisible(false);
        }
        MainWindow.selectRows(MainWindow.devicesTable, rowsList);
        // A failure while restoring the scroll values is logged as a MARKING error and does not
        // abort the refresh.
        try {
            MainWindow.jScrollPane1.getVerticalScrollBar().setValue(scroll);
            MainWindow.jScrollPane1.getHorizontalScrollBar().setValue(horScroll);
        } catch (Exception e) {
            MainWindow.log(StandardError.MARKING, e);
        }
    }

    /**
     * Uses the counters from the last setDataVector, so the text reflects that call until the next
     * one.
     */
    static String getCurText() {
        return MainWindow.language[71] + ". " + MainWindow.language[28] + ": " + all + ", " +
                MainWindow.language[27] + ": " + online + ".";
    }

    /**
     * Collects the ports of every IP device except the one with the given IMEI; duplicates are
     * kept.
     */
    public List<Integer> getPorts(String without) {
        List<Integer> ports = new ArrayList<>();
        for (Device dev : devices) {
            if (dev.isIp() && !dev.getImei().equals(without)) {
                ports.add(dev.getPort());
            }
        }
        return ports;
    }

    /**
     * For each non-IP device other than the excluded one, adds two numbers: the IP field with
     * "COM" stripped and parsed as an integer, then the port. A device with IP "COM3" and port 5
     * adds 3 and 5, and a field that still fails to parse throws NumberFormatException.
     */
    public List<Integer> getCOMPorts(String without) {
        List<Integer> ports = new ArrayList<>();
        for (Device dev : devices) {
            if (!dev.isIp() && !dev.getImei().equals(without)) {
                ports.add(Integer.parseInt(dev.getIP().replace("COM", "")));
                ports.add(dev.getPort());
            }
        }
        return ports;
    }

    /**
     * Set.of rejects a null IMEI with NullPointerException. The result is null when neither table
     * knows the IMEI.
     */
    public static Device getDevice(String imei) {
        return getDevices(Set.of(imei)).get(imei);
    }

    public static Device getDeviceNotNull(String imei) {
        Device dev = getDevice(imei);
        // Never returns null: an unknown IMEI falls back to whatever Device.deserialize builds
        // from the IMEI string.
        return  dev == null ? Device.deserialize(imei) : dev;
    }

    /**
     * Matches from the main list are collected first, then entries from the new-devices model
     * overwrite them. For an IMEI in both tables, the new-devices object is returned.
     */
    public static Map<String, Device> getDevices(Set<String> imeis) {
        Map<String, Device> devs = new HashMap<>();
        for (Device device : devices) {
            if (imeis.contains(device.getImei())) {
                devs.put(device.getImei(), device);
            }
        }
        for (String imei : imeis) {
            Device device = ((NewDevsTableModel) MainWindow.newDevsTable.getModel()).getDevice(imei); // null if absent
            if (device != null) {
                devs.put(imei, device);
            }
        }
        return devs;
    }

    /**
     * Returns the model row indexes of devices that match any whitespace-separated word in any
     * field enabled in the ParseFiles.getSearch flags. The break after a hit stops checking
     * further words, so each row appears at most once, in ascending order. Words are lowercased,
     * but among the fields only the description and type labels are lowercased before comparing.
     */
    public List<Integer> search(String search) {
        List<Integer> res = new ArrayList<>();
        boolean[] set = ParseFiles.getSearch();
        String[] words = search.toLowerCase().split("\\s", 0);
        String address;
        for (int i = 0; i < devices.size(); i++) {
            Device dev = devices.get(i);
            for (String word : words) {
                if (set[0] && dev.getImei().contains(word)) {
                    res.add(i);
                    break;
                }
                if (set[1] && dev.getDescription() != null && dev.getDescription().toLowerCase().contains(word)) {
                    res.add(i);
                    break;
                }
                if (set[2]) {
                    if (!dev.isIp()) {
                        // Here the word must contain a fixed language label, language[36] for
                        // non-IP devices and language[35] for IP devices, rather than the label
                        // containing the word.
                        if (word.contains(MainWindow.language[36].toLowerCase())) {
                            res.add(i);
                            break;
                        }
                    } else if (word.contains(MainWindow.language[35].toLowerCase())) {
                        res.add(i);
                        break;
                    }
                }
                // Builds the same address text as the local address column.
                if (dev.isIp()) {
                    address = dev.getAddress().toString();
                } else {
                    address = dev.getIP() + " (" + dev.getPort() + ")";
                }
                if (set[3] && address.contains(word)) {
                    res.add(i);
                    break;
                }
                if (set[4] && dev.getServerAddress() != null && dev.getServerAddress().contains(word)) {
                    res.add(i);
                    break;
                }
                if (set[5] && dev.getFirmware().toString().contains(word)) {
                    res.add(i);
                    break;
                }
                if (set[6]) {
                    String sim = Integer.toString(dev.getSim());
                    if (sim.contains(word)) {
                        res.add(i);
                        break;
                    }
                }
                if (set[7]) {
                    if (dev.getPhone1() != null && dev.getPhone1().contains(word)) {
                        res.add(i);
                        break;
                    }
                    if (dev.getPhone2() != null && dev.getPhone2().contains(word)) {
                        res.add(i);
                        break;
                    }
                }
                if (set[8]) {
                    // Compares against the displayed time text with dots turned into slashes on
                    // both sides, so either separator in the query matches.
                    String time = getValueAt(i, timeColumn).toString();
                    if (time.replaceAll("\\.", "/").contains(word.replaceAll("\\.", "/"))) {
                        res.add(i);
                        break;
                    }
                }
                // The channel must equal the word exactly, so "1" does not match channel 12.
                if (set[9] && Integer.toString(dev.getChannel()).equals(word)) {
                    res.add(i);
                    break;
                }
                if (set[10]) {
                    String type = MainWindow.language[190].toLowerCase();
                    if (dev.isTC65()) {
                        type = MainWindow.language[189].toLowerCase();
                    }
                    if (type.contains(word)) {
                        res.add(i);
                        break;
                    }
                }
            }
        }
        return res;
    }

    /**
     * IMEIs whose devices had status 5 in an update. The set is shared across instances and
     * emptied only through removeAllDevices.
     */
    private static final Set<String> removed = new HashSet<>();

    public boolean isRemoved(String imei) {
        return removed.contains(imei);
    }

    /**
     * Also closes the change dialog if it is open for that IMEI.
     */
    public static void addRemoved(String imei) {
        removed.add(imei);
        if ((MainWindow.changeDialog != null) && MainWindow.changeDialog.isVisible() &&
                (((ChangeDialog) MainWindow.changeDialog).getImei().equals(imei))) {
            MainWindow.changeDialog.setVisible(false);
        }
    }

    /**
     * Drops the IMEIs from both the removed set and the list, closes a change dialog open for one
     * of them and refreshes the whole table.
     */
    public void removeAllDevices(Set<String> imeis) {
        imeis.forEach(removed::remove);
        devices.removeIf(device -> imeis.contains(device.getImei()));
        if ((MainWindow.changeDialog != null) && MainWindow.changeDialog.isVisible() &&
                imeis.contains(((ChangeDialog) MainWindow.changeDialog).getImei())) {
            MainWindow.changeDialog.setVisible(false);
        }
        fireTableDataChanged();
    }

    /**
     * Rebuilds the headers from the current language array. fireTableStructureChanged makes the
     * table rebuild its columns before MainWindow.resetDevicesTable runs.
     */
    public void modelChanged() {
        this.columnNames = new String[]
                {MainWindow.language[22], MainWindow.language[206], MainWindow.language[254]
                        , MainWindow.language[26], MainWindow.language[461],
                        MainWindow.language[253] + ", \u2116", MainWindow.language[417],
                        MainWindow.language[256], MainWindow.language[95],
                        MainWindow.language[270], MainWindow.language[271], MainWindow.language[98],
                        MainWindow.language[101], MainWindow.language[102], MainWindow.language[209],
                        MainWindow.language[208], MainWindow.language[258], MainWindow.language[301],
                        MainWindow.language[400], MainWindow.language[455]};
        fireTableStructureChanged();
        MainWindow.resetDevicesTable();
    }

    /**
     * Refreshes all rows in place while keeping the selection and scroll position, using the same
     * steps as the end of setDataVector.
     */
    public void fireWithSelect() {
        int scroll = MainWindow.jScrollPane1.getVerticalScrollBar().getValue();
        int horScroll = MainWindow.jScrollPane1.getHorizontalScrollBar().getValue();
        Set<String> imeisSelected = getSelectedRows();
        this.fireTableDataChanged();
        List<Integer> rowsList = new ArrayList<>();
        for (int row = 0; row < devices.size(); row++) {
            if (imeisSelected.remove(devices.get(row).getImei())) {
                rowsList.add(row);
            }
        }
        if (!imeisSelected.isEmpty()) {
            MainWindow.rPopUp.setVisible(false);
        }
        MainWindow.selectRows(MainWindow.devicesTable, rowsList);
        try {
            MainWindow.jScrollPane1.getVerticalScrollBar().setValue(scroll);
            MainWindow.jScrollPane1.getHorizontalScrollBar().setValue(horScroll);
        } catch (Exception e) {
            MainWindow.log(StandardError.MARKING, e);
        }
    }

    /**
     * Selected view rows are converted to model indexes because the table's row order can differ
     * from the list's. The IMEI column value then identifies each row across refreshes.
     */
    private Set<String> getSelectedRows() {
        Set<String> imeisSelected = new HashSet<>();
        for (int row : MainWindow.devicesTable.getSelectedRows()) {
            imeisSelected.add((String) MainWindow.devicesTable.getModel()
                    .getValueAt(MainWindow.devicesTable.convertRowIndexToModel(row), IMEIcolumn));
        }
        return imeisSelected;
    }
}
