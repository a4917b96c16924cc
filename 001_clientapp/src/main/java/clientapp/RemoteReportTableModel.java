package clientapp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.Objects;

import javax.swing.table.AbstractTableModel;

import reports.RemoteReportEntry;

/**
 * Rows are RemoteReportEntry objects; a reportType of -1 gives the second column the language[101]
 * header instead of language[77].
 */
public class RemoteReportTableModel extends AbstractTableModel {

    LinkedList<RemoteReportEntry> data;
    public static DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    int reportType;
    private String[] columnNames = new String[]{MainWindow.language[75], MainWindow.language[77], MainWindow.language[78], MainWindow.language[191]};

    public RemoteReportTableModel(LinkedList data, int reportType) {
        this.data = data;
        this.reportType = reportType;
        this.columnNames[1] = reportType == -1 ? MainWindow.language[101] : MainWindow.language[77];
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
        RemoteReportEntry entry = data.get(row);
        switch (col) {
            case 0: {
                // A date of 0 means no timestamp and shows as a blank cell; other dates are
                // shifted to server local time before formatting.
                if (entry.date != 0) {
                    return df.format(new Date(MainWindow.serverSettings.localTimeMillis(entry.date)));
                } else {
                    return "";
                }
            }
            case 1:
                return Objects.requireNonNullElse(entry.IMEI, "");
            case 2: {
                if (entry.description == null || entry.description.isEmpty()) {
                    // Writes the default back into the entry, so it stays in the shared list; only
                    // entries of type 0 get language[400].
                    entry.description = entry.entryType == 0 ? MainWindow.language[400] : "";
                }
                return entry.description;
            }
            case 3: {
                return RemoteReportEntry.getResultLabel(entry.entryType, entry.result);
            }
        }
        return "";
    }

    @Override
    public Class getColumnClass(int c) {
        // Takes the class from row 0, so the model needs at least one row when Swing asks.
        return getValueAt(0, c).getClass();
    }

    public void setDataVector(LinkedList<RemoteReportEntry> data) {
        this.data = data;
        // Sorts the caller's list in place, oldest date first.
        this.data.sort(Comparator.comparingLong(o -> o.date));
        modelChanged();
    }

    public LinkedList getData() {
        return data;
    }

    /**
     * Rereads every header from the current language table, then fires a structure change so the
     * columns are rebuilt before the header is reset.
     */
    void modelChanged() {
        this.columnNames[0] = MainWindow.language[75];
        this.columnNames[1] = reportType == -1 ? MainWindow.language[101] : MainWindow.language[77];
        this.columnNames[2] = MainWindow.language[78];
        this.columnNames[3] = MainWindow.language[191];
        this.fireTableStructureChanged();
        MainWindow.resetRemoteHeader();
    }
}
