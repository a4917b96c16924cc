/*
 * Backs the table of devices awaiting action. Its row arrays, an IMEI-to-Device map and the
 * hidden-row map live in static fields shared by every instance. setData is the main entry: it
 * merges a device list into the rows, keyed by the IMEI in column 0, drops devices whose status is
 * 0 or above and rebuilds rows for most of the rest. Row changes and refreshes run on the Swing
 * event thread through invokeLater. The model enables tab 2 of MainWindow.jTabbedPane1 while any
 * devices remain and disables it otherwise.
 */
package clientapp;

import channelserver.Device;

import enums.StandardError;

import gui.ButtonColumn;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class NewDevsTableModel extends AbstractTableModel {

    /**
     * While true, isCellEditable refuses every cell.
     */
    public static boolean editingTypeConnectionFlag;
    /**
     * Row arrays shared by all instances, with column 0 holding the IMEI that keys devs and
     * hiddenIms. The constructor replaces this list.
     */
    private static ArrayList<Object[]> _rows = new ArrayList<>();
    /**
     * Maps an IMEI to the column 4 label of a row hidden by hideRow. Such rows are read-only, and
     * setData carries an entry over only for devices whose row it rebuilds.
     */
    private static Map<String, String> hiddenIms = new HashMap<>();
    /**
     * Maps an IMEI to its Device for listed rows. setData fills and prunes it, and getDevice,
     * getPorts, isCellEditable and abortRow read it.
     */
    private static final ConcurrentHashMap<String, Device> devs = new ConcurrentHashMap<>();

    /**
     * Starts at -1; setData raises it to the highest reselected row index and never lowers it.
     */
    public static int selectedRow = -1;

    public NewDevsTableModel(ArrayList<Object[]> l) {
        _rows = l;
    }

    private String columns[] = {MainWindow.language[22], MainWindow.language[220], MainWindow.language[180], MainWindow.language[4], MainWindow.language[206], MainWindow.language[221], MainWindow.language[46], MainWindow.language[188], MainWindow.language[455]};

    @Override
    public String getColumnName(int column) {
        return columns[column];
    }

    @Override
    public int getRowCount() {
        return _rows.size();
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    /**
     * Runs later on the event thread. It first copies the current column 4 text into the Device
     * description so abortRow can restore it. It then overwrites column 4 with language[446] if
     * hideToCur is true, or language[447] otherwise, and records the IMEI in hiddenIms.
     */
    void hideRow(int row, boolean hideToCur) {
        SwingUtilities.invokeLater(() -> {
            try {
                devs.get(_rows.get(row)[0].toString()).setDescription((String) getValueAt(row, 4));
                _rows.get(row)[4] = MainWindow.language[446 + (hideToCur ? 0 : 1)];

                hiddenIms.put(_rows.get(row)[0].toString(), _rows.get(row)[4].toString());
                MainWindow.log("Hide " + _rows.get(row)[0].toString());
                fireTableDataChanged();
                // If no rows remain while tab 2 is showing, the table switches to tab 0 and
                // disables tab 2; the catch below does the same when the row index is gone by the
                // time this runs.
                if (_rows.isEmpty() && MainWindow.jTabbedPane1.getSelectedIndex() == 2) {
                    MainWindow.jTabbedPane1.setSelectedIndex(0);
                    MainWindow.jTabbedPane1.setEnabledAt(2, false);
                }
            } catch (IndexOutOfBoundsException e) {
                MainWindow.log(StandardError.SYSTEM, e);
                if (_rows.isEmpty() && MainWindow.jTabbedPane1.getSelectedIndex() == 2) {
                    MainWindow.jTabbedPane1.setSelectedIndex(0);
                    MainWindow.jTabbedPane1.setEnabledAt(2, false);
                }
            }
        });
    }

    @Override
    public Object getValueAt(int row, int column) {
        // An out-of-range row gives null instead of throwing.
        return (row >= 0 && column >= 0 && row < _rows.size()) ? _rows.get(row)[column] : null;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Columns 0, 1, 7 and 8 are never editable. No cell is editable on a row blocked for this
        // user or while editingTypeConnectionFlag is set, and column 6 is editable only when
        // column 5 holds true.
        if (row < 0 || row >= _rows.size() || column == 1 || column == 0 || column == 7 || column == 8 || getDevice(getValueAt(row, 0).toString()).isBlocked(MainWindow.user_name) || editingTypeConnectionFlag || (column == 6 && !(Boolean) getValueAt(row, 5))) {
            return false;
        }
        // Hidden rows stay read-only until abortRow removes them from hiddenIms.
        return !hiddenIms.containsKey(_rows.get(row)[0].toString());
    }

    @Override
    public Class getColumnClass(int column) {
        // Column 5 holds device.isIp(), so it is fixed to Boolean, which JTable draws as a
        // checkbox.
        if (column == 5) {
            return Boolean.class;
        }
        return getValueAt(0, column).getClass();
    }

    /**
     * Collects the ports of devices in devs whose isIp is true, in map iteration order and keeping
     * duplicates.
     */
    public List<Integer> getPorts() {
        List<Integer> ports = new ArrayList<>();
        for (Device dev : devs.values()) {
            if (dev.isIp()) {
                ports.add(dev.getPort());
            }
        }
        return ports;
    }

    // Merges new and changed devices into the table rows.
    public void setData(List<Device> devices) {
        // Selected rows are remembered by IMEI because this merge can shift row indices; they are
        // reselected by IMEI at the end.
        Set<String> imeiSelected = new HashSet<>();
        for (int row : MainWindow.newDevsTable.getSelectedRows()) {
            if (0 <= row && row < _rows.size()) {
                imeiSelected.add(_rows.get(row)[0].toString());
            }
        }
        Map<String, String> tmpSet = new HashMap<>();
        // A listed device that now has status 0 or above and is blocked by this user is unblocked,
        // both on the Device and through DBHelper, before merging.
        devices.forEach(device -> {
            if (device.getStatus() > -1 && device.isBlockedByMe(MainWindow.user_name) && devs.containsKey(device.getImei())) {
                device.setBlocked(0L);
                DBHelper.unblockDevice(device.getImei(), MainWindow.user_name);
            }
        });
        AtomicInteger i = new AtomicInteger();
        // Indexes each current row by its IMEI. Collectors.toMap throws IllegalStateException on a
        // repeated key, so each IMEI must appear in at most one row.
        Map<String, Integer> imeisRows = _rows.stream().map(x -> new AbstractMap.SimpleEntry<>(x, i.getAndIncrement())).collect(Collectors.toMap(p -> p.getKey()[0].toString(), AbstractMap.SimpleEntry::getValue));
        for (Device device : devices) {
            // Statuses -4 and -3 get special handling below.
            boolean deviceWouldAction = device.getStatus() == -4 || device.getStatus() == -3;
            Device locDevice = getDevice(device.getImei());
            // Drops the device when its status is 0 or above, or when it is -3/-4 with no entry in
            // devs. The row is set to null rather than removed so the indices in imeisRows stay
            // valid, and the nulls are swept out further down.
            if (device.getStatus() > -1 || deviceWouldAction && locDevice == null) {
                devs.remove(device.getImei());
                Integer index = imeisRows.remove(device.getImei());
                if (index != null) {
                    _rows.set(index, null);
                }
                continue;
            }
            // -1 when the IMEI has no row yet, which later means append.
            int row = imeisRows.getOrDefault(device.getImei(), -1);
            // A device blocked by this user, and not -3/-4, only refreshes its Device object; its
            // row is left as is and its hidden label is not carried over.
            if (device.isBlockedByMe(MainWindow.user_name) && !deviceWouldAction) {
                devs.put(device.getImei(), device);
            } else {
                // Cancels the edit when isBlocked is true for the row being edited, or when the
                // status is -3/-4. The description is then replaced with language[446] for -3,
                // language[447] for -4 and language[456] otherwise.
                if ((device.isBlocked(MainWindow.user_name) && MainWindow.newDevsTable.getEditingRow() == row) || deviceWouldAction) {
                    MainWindow.newDevsTable.editingCanceled(null);
                    device.setDescription(MainWindow.language[deviceWouldAction ? device.getStatus() == -3 ? 446 : 447 : 456]);
                }
                // Carries the hidden label forward into the map that replaces hiddenIms.
                String description = hiddenIms.get(device.getImei());
                if (description != null) {
                    tmpSet.put(device.getImei(), description);
                }
                // When addModem() is false, devs is emptied and the loop stops, so the empty devs
                // makes the deferred block below call abortRows and disable tab 2.
                if (MainWindow.addModem()) {
                    // Column 7 falls back to "ATM2" when devType is empty. Column 8 is "B" when
                    // isBlocked is true or the status is -3/-4. It is "E" when the device is
                    // blocked by this user and equals DeviceTableModel.blockedDevice by IMEI, and
                    // "O" otherwise.
                    Object o[] = new Object[]{device.getImei(), device.getPassword(), MainWindow.language[180], MainWindow.language[4], device.getDescription(), device.isIp(), device.getAddress().toString(), device.getDevType().isEmpty() ? "ATM2" : device.getDevType(), (device.isBlocked(MainWindow.user_name) || deviceWouldAction) ? "B" : device.isBlockedByMe(MainWindow.user_name) && DeviceTableModel.blockedDevice != null
                            && DeviceTableModel.blockedDevice.getImei().equals(device.getImei()) ? "E" : "O"};
                    if (row < 0) {
                        _rows.add(o);
                    } else {
                        _rows.set(row, o);
                    }
                    if (!deviceWouldAction) {
                        devs.put(device.getImei(), device);
                    } else {
                        // locDevice is non-null here because -3/-4 without a local device was
                        // dropped above. The stored Device is kept and only its blocked value
                        // changes; the incoming one is not stored.
                        locDevice.setBlocked("SU".hashCode());
                    }
                } else {
                    devs.clear();
                    break;
                }
            }
        }
        hiddenIms = tmpSet;
        int eRow = MainWindow.newDevsTable.getEditingRow();
        // Pruning runs only when no single-row edit could be disturbed: the panel is hidden,
        // nothing is being edited, the selection is not exactly one row, or the selected row
        // differs from the editing row.
        if (!MainWindow.newDevsPanel.isVisible() || eRow == -1 || MainWindow.newDevsTable.getSelectedRows().length != 1 || MainWindow.newDevsTable.getSelectedRow() != eRow) {
            MainWindow.newDevsTable.editingStopped(null);
            // Removes the null placeholders and any row whose column 8 text parses as true.
            _rows.removeIf(o -> o == null || Boolean.parseBoolean(o[8].toString()));
            // ConcurrentHashMap iterators allow removal during iteration without
            // ConcurrentModificationException.
            for (Map.Entry<String, Device> e : devs.entrySet()) {
                String k = e.getKey();
                Device v = e.getValue();
                if (v.getStatus() > -1) {
                    devs.remove(k);
                }
            }
        }
        // Nulls left because pruning was skipped are removed anyway after the edit is cancelled,
        // since a null row breaks getValueAt and the IMEI index on the next call.
        if (_rows.contains(null)) {
            MainWindow.newDevsTable.editingCanceled(null);
            _rows.removeIf(o -> o == null);
        }
        if (!devs.isEmpty()) {
            SwingUtilities.invokeLater(() -> {
                MainWindow.jTabbedPane1.setEnabledAt(2, true);
                synchronized (MainWindow.newDevsTable) {
                    // The scroll position is saved and restored around the refresh so the view
                    // stays in place.
                    int scroll = MainWindow.jScrollPane3.getVerticalScrollBar().getValue();
                    fireTableDataChanged();
                    if (MainWindow.addModem()) {
                        // The button columns on columns 2 and 3 are installed again after the
                        // data-changed event.
                        new ButtonColumn(MainWindow.newDevsTable, HostConnection.addAction, 2, true);
                        new ButtonColumn(MainWindow.newDevsTable, HostConnection.rejAction, 3, false);
                    }
                    MainWindow.newDevsTable.clearSelection();
                    List<Integer> rows = new ArrayList<>();
                    int sRow = -1;
                    // Reselects rows whose IMEI was selected before. selectedRow keeps the greater
                    // of the highest such index and its previous value.
                    for (int row : getRows(imeiSelected)) {
                        rows.add(row);
                        sRow = Math.max(sRow, row);
                    }
                    selectedRow = Math.max(sRow, selectedRow);
                    MainWindow.selectRows(MainWindow.newDevsTable, rows);
                    MainWindow.jScrollPane3.getVerticalScrollBar().setValue(scroll);
                }
            });
        } else {
            SwingUtilities.invokeLater(() -> {
                ((NewDevsTableModel) MainWindow.newDevsTable.getModel()).abortRows();
                MainWindow.jTabbedPane1.setEnabledAt(2, false);
                if (MainWindow.jTabbedPane1.getSelectedIndex() == 2) {
                    MainWindow.jTabbedPane1.setSelectedIndex(0);
                }
            });
        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (rowIndex < 0 || rowIndex >= _rows.size()) {
            return;
        }
        // Column 8 stores a code: "blockedByMe" becomes "E", the empty string becomes "O" and any
        // other text becomes "B", matching the codes setData writes.
        if (columnIndex == 8) {
            switch (aValue.toString()) {
                case "blockedByMe":
                    _rows.get(rowIndex)[columnIndex] = "E";
                    break;
                case "":
                    _rows.get(rowIndex)[columnIndex] = "O";
                    break;
                default:
                    _rows.get(rowIndex)[columnIndex] = "B";
            }
            return;
        }
        _rows.get(rowIndex)[columnIndex] = aValue;
        // Only changes to columns 5 and 6 notify listeners; other columns are stored without an
        // event.
        if (columnIndex == 5) {
            fireTableChanged(new TableModelEvent(this, rowIndex, rowIndex, columnIndex));
        }
        if (columnIndex == 6) {
            fireTableCellUpdated(rowIndex, columnIndex);
        }
    }

    /**
     * Matches column 0 through toString, whereas getRow and getObject use equals against the
     * String.
     */
    private List<Integer> getRows(Collection<String> imeis) {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < _rows.size(); i++) {
            if (imeis.contains(_rows.get(i)[0].toString())) {
                l.add(i);
            }
        }
        return l;
    }

    /**
     * Returns -1 when no row has that IMEI.
     */
    protected int getRow(String imei) {
        for (int i = 0; i < _rows.size(); i++) {
            if (_rows.get(i)[0].equals(imei)) {
                return i;
            }
        }
        return -1;
    }

    protected Object[] getObject(String imei) {
        for (Object[] o : _rows) {
            if (o[0].equals(imei)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Returns null for an IMEI not in devs.
     */
    public Device getDevice(String imei) {
        return devs.get(imei);
    }

    protected void modelChanged() {
        columns[0] = MainWindow.language[22];
        columns[1] = MainWindow.language[220];
        columns[2] = MainWindow.language[180];
        columns[3] = MainWindow.language[4];
        columns[4] = MainWindow.language[206];
        columns[5] = MainWindow.language[221];
        columns[6] = MainWindow.language[46];
        columns[7] = MainWindow.language[188];
        columns[8] = MainWindow.language[455];
        fireTableStructureChanged();
        MainWindow.resetNewDevsHeader();
    }

    /**
     * Undoes a pending change on the event thread. It restores column 4 from the Device
     * description saved by hideRow and unhides the row, and when revertAddress is set it restores
     * columns 5 and 6 from the Device. A negative row is ignored.
     */
    public void abortRow(int row, boolean revertAddress) {
        if (row < 0) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    _rows.get(row)[4] = devs.get(_rows.get(row)[0]).getDescription();
                    hiddenIms.remove(_rows.get(row)[0]);
                    if (revertAddress) {
                        _rows.get(row)[5] = devs.get(_rows.get(row)[0]).isIp();
                        _rows.get(row)[6] = devs.get(_rows.get(row)[0]).getAddress().toString();
                    }
                    fireTableDataChanged();
                } catch (IndexOutOfBoundsException e) {
                    MainWindow.log(StandardError.SYSTEM, e);
                    if (_rows.isEmpty() && MainWindow.jTabbedPane1.getSelectedIndex() == 2) {
                        MainWindow.jTabbedPane1.setSelectedIndex(0);
                        MainWindow.jTabbedPane1.setEnabledAt(2, false);
                    }
                }
            }
        });
    }

    /**
     * Empties every shared structure; setData calls it when no devices remain.
     */
    public void abortRows() {
        devs.clear();
        _rows.clear();
        hiddenIms.clear();
        fireTableDataChanged();
    }

    /**
     * Case-sensitive substring search over the IMEI, description, address and column 7. The break
     * adds each row at most once; for example, "35" matches every row whose IMEI contains 35.
     */
    public List<Integer> search(String search) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < _rows.size(); i++) {
            for (int j : List.of(0, 4, 6, 7)) {
                if (_rows.get(i)[j].toString().contains(search)) {
                    list.add(i);
                    break;
                }
            }
        }
        return list;
    }
}
