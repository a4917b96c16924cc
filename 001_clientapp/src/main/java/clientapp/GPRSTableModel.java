/*
 * Shows GPRS session entries as table rows, followed by one extra summary row. That row carries
 * traffic and connection-time totals supplied by the caller, which this model stores but does not
 * compute. Zero fields show as empty cells, timestamps use the shared report DateFormat, and
 * durations use formatTimeLength. setDataVector swaps in a new list with new totals, and
 * modelChanged reloads the headers after a language change.
 */
package clientapp;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import reports.GPRSReportEntry;

public class GPRSTableModel extends AbstractTableModel {

    private String[] columnNames = {MainWindow.language[116], MainWindow.language[160], MainWindow.language[117], MainWindow.language[98], MainWindow.language[95], MainWindow.language[118], MainWindow.language[134], MainWindow.language[387]};

    private ArrayList<GPRSReportEntry> gprs;

    private static DateFormat dt = RemoteReportTableModel.df;

    /**
     * Total traffic shown in the summary row, kept exactly as passed in.
     */
    private long allTraffic;

    /**
     * Total connection time in milliseconds, shown in the summary row through formatTimeLength.
     */
    private long allTime;

    public GPRSTableModel(ArrayList<GPRSReportEntry> gprs, long allTraffic, long allTime) {
        this.gprs = gprs;
        this.allTime = allTime;
        this.allTraffic = allTraffic;
    }

    long getAllTraffic() {
        return allTraffic;
    }

    long getAllTime() {
        return allTime;
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        // One more than the entry count, for the summary row. There is always at least one row,
        // even with an empty list.
        return gprs.size() + 1;
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
        // The index just past the last entry is the summary row: a label in column 0, totals in
        // columns 6 and 7, and blanks elsewhere.
        if (row == gprs.size()) {
            switch (col) {
                case 0:
                    return MainWindow.language[388];
                case 6:
                    return allTraffic;
                case 7:
                    return formatTimeLength(allTime);
                default:
                    return "";
            }
        }
        GPRSReportEntry entry = gprs.get(row);
        switch (col) {
            case 0:
                // For example, a signal of 20 shows as the label from getSignalLabel followed by "
                // (20)".
                return GPRSReportEntry.getSignalLabel(entry.signal) + " (" + entry.signal + ")";
            case 1:
                // A value of 0 is treated as unset and shown blank; the same rule applies to the
                // connected, firm, disconnected and traffic columns below.
                return (entry.balance == 0f) ? "" : entry.balance;
            case 2:
                return (entry.connected == 0) ? "" : dt.format(new Date(entry.connected));
            case 3:
                return entry.sim;
            case 4:
                // Shows firm and revision joined by a dot, for example 7 and 3 become "7.3".
                return (entry.firm == 0) ? "" : entry.firm + "." + entry.revision;
            case 5:
                return (entry.disconnected == 0) ? "" : dt.format(new Date(entry.disconnected));
            case 6:
                return (entry.traffic == 0) ? "" : entry.traffic;
            case 7:
                // A duration is shown only when both timestamps are set.
                if (entry.connected == 0 || entry.disconnected == 0) {
                    return "";
                }
                long l = entry.disconnected - entry.connected;
                return formatTimeLength(l);
        }
        return "";
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, each padded to two digits. For example,
     * 3723000 gives h=1, m=(3723000-3600000)/60000=2 and s=(123000-120000)/1000=3, so "01:02:03".
     * Hours do not wrap at 24, so 90000000 gives "25:00:00".
     */
    public static String formatTimeLength(long l) {
        long h = l / (1000 * 3600);
        long m = (l - h * 1000 * 3600) / (60 * 1000);
        long s = (l - h * 1000 * 3600 - m * 60 * 1000) / 1000;
        return (h < 10 ? "0" + h : "" + h)
                + ":" + (m < 10 ? "0" + m : "" + m)
                + ":" + (s < 10 ? "0" + s : "" + s);
    }

    @Override
    public Class getColumnClass(int c) {
        // Row 0 always exists, but a cell can still be null, such as a null sim; String is used
        // then.
        if (getValueAt(0, c) == null) {
            return String.class;
        }
        return getValueAt(0, c).getClass();
    }

    /**
     * The argument order here is time before traffic, which is the reverse of the constructor.
     */
    public void setDataVector(ArrayList<GPRSReportEntry> gprs, long allTime, long allTraffic) {
        this.gprs = gprs;
        this.allTime = allTime;
        this.allTraffic = allTraffic;
        fireTableDataChanged();
    }

    void modelChanged() {
        columnNames[0] = MainWindow.language[116];
        columnNames[1] = MainWindow.language[160];
        columnNames[2] = MainWindow.language[117];
        columnNames[3] = MainWindow.language[98];
        columnNames[4] = MainWindow.language[95];
        columnNames[5] = MainWindow.language[118];
        columnNames[6] = MainWindow.language[134];
        columnNames[7] = MainWindow.language[387];
        fireTableStructureChanged();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                MainWindow.resetGPRSHeader();
            }
        });
    }

    public ArrayList<GPRSReportEntry> getData() {
        return gprs;
    }
}
