/*
 * Presents a list of DevicesReportEntry records as an editable Swing table of eleven columns, with
 * headers taken from the MainWindow.language array. getValueAt turns each entry field into display
 * text, putting blanks or language labels in place of unset values and numeric codes. setValueAt
 * parses that text back into the entry and fires a cell update after each write. The column order
 * is fixed by columnNames and by the switch cases in both methods, so all three must stay aligned.
 * modelChanged refreshes the headers after a language change.
 */
package clientapp;

import enums.StandardError;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import reports.DevicesReportEntry;

public class DevicesReportTableModel extends AbstractTableModel {

    /**
     * Headers are read from MainWindow.language when the model is built, and modelChanged rewrites
     * each slot in the same order, so a new column must be added in both places.
     */
    private String[] columnNames = {MainWindow.language[75], MainWindow.language[76], MainWindow.language[77], MainWindow.language[78], MainWindow.language[208], MainWindow.language[207], MainWindow.language[80], MainWindow.language[101], MainWindow.language[102], MainWindow.language[95], MainWindow.language[128]};

    private ArrayList<DevicesReportEntry> data;

    /**
     * The same DateFormat instance as RemoteReportTableModel, so both report tables display and
     * parse dates with one pattern.
     */
    private static DateFormat dt = RemoteReportTableModel.df;

    public DevicesReportTableModel(ArrayList<DevicesReportEntry> data) {
        this.data = data;
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return data.size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
        DevicesReportEntry entry = data.get(row);
        boolean secondEdit = row != 0 && entry.action == 2 && entry.date == data.get(row - 1).date && data.get(row - 1).action == 2;
        switch (col) {
            case 0:
                // A date of 0 means unset and shows as an empty cell; setValueAt stores 0 when
                // parsing fails, so such a cell comes back blank.
                if (entry.date == 0) {
                    return "";
                }
                // Stored dates are server-time millis, and localTimeMillis converts them before
                // formatting, which mirrors the serverTimeMillis step in setValueAt.
                return dt.format(new Date(MainWindow.serverSettings.localTimeMillis(entry.date)));
            case 1:
                // Action codes 0, 1 and 2 map to three language labels, and any other code shows
                // blank.
                switch (entry.action) {
                    case 0:
                        return MainWindow.language[82];
                    case 1:
                        return MainWindow.language[83];
                    case 2:
                        return MainWindow.language[84];
                    default:
                        return "";
                }
            case 2:
                return (entry.IMEI != null) ? entry.IMEI : "";
            case 3:
                // The literal text "null" is treated like a missing description.
                return (entry.description != null && !entry.description.equals("null")) ? entry.description : "";
            case 4:
                // tc65 takes priority: when it is set, the fixed label shows whatever devType
                // holds, and a null or empty devType falls back to a second label.
                if (entry.tc65) {
                    return MainWindow.language[189];
                }
                return (entry.devType != null && !entry.devType.isEmpty()) ? entry.devType : MainWindow.language[190];
            case 5:
                // false shows language[36] and true shows language[35]; setValueAt maps the same
                // two labels back.
                return (!entry.type) ? MainWindow.language[36] : MainWindow.language[35];
            case 6:
                // Returned as stored, so unlike the other text columns it may be null.
                return entry.address;
            case 7:
                return (entry.phone1 != null && !entry.phone1.isEmpty()) ? entry.phone1 : "";
            case 8:
                return (entry.phone2 != null && !entry.phone2.isEmpty()) ? entry.phone2 : "";
            case 9:
                return (entry.firmRev != null) ? entry.firmRev : "";
            case 10:
                return (entry.otap != null) ? entry.otap : "";
        }
        return null;
    }

    @Override
    public Class getColumnClass(int c) {
        // The column class is taken from the value in row 0.
        return getValueAt(0, c).getClass();
    }

    @Override
    public void setValueAt(Object value, int row, int col) throws IllegalArgumentException {
        switch (col) {
            case 0:
                try {
                    // Parses the displayed text with the shared format and converts the result
                    // from local to server millis, the reverse of getValueAt.
                    data.get(row).date = MainWindow.serverSettings.serverTimeMillis(dt.parse(value.toString()).getTime());
                } catch (ParseException e) {
                    MainWindow.log(StandardError.DATA, e);
                    data.get(row).date = 0;
                }
                break;

            case 1:
                // Text that matches none of the three action labels leaves action unchanged.
                if (value.toString().equals(MainWindow.language[82])) {
                    data.get(row).action = 0;
                } else if (value.toString().equals(MainWindow.language[83])) {
                    data.get(row).action = 1;
                } else if (value.toString().equals(MainWindow.language[84])) {
                    data.get(row).action = 2;
                }
                break;

            case 2:
                data.get(row).IMEI = value.toString();
                break;

            case 3:
                data.get(row).description = value.toString();
                break;

            case 4:
                // Any text other than "0" sets tc65, and devType is not touched here.
                data.get(row).tc65 = !value.toString().equals("0");
                break;

            case 5:
                // As with actions, text matching neither label leaves type unchanged.
                if (value.toString().equals(MainWindow.language[35])) {
                    data.get(row).type = true;
                } else if (value.toString().equals(MainWindow.language[36])) {
                    data.get(row).type = false;
                }
                break;

            case 6:
                data.get(row).address = value.toString();
                break;

            case 7:
                data.get(row).phone1 = value.toString();
                break;

            case 8:
                data.get(row).phone2 = value.toString();
                break;

            case 9:
                data.get(row).firmRev = value.toString();
                break;

            case 10:
                data.get(row).otap = value.toString();
                break;
        }
        // Fired for every column index, including ones the switch ignores.
        fireTableCellUpdated(row, col);
    }

    /**
     * Replaces the whole list and tells listeners that every row may have changed.
     */
    public void setDataVector(ArrayList<DevicesReportEntry> data) {
        this.data = data;
        fireTableDataChanged();
    }

    /**
     * Returns the same list object that the table reads, so changes to it show in the table.
     */
    public ArrayList<DevicesReportEntry> getData() {
        return data;
    }

    /**
     * Rebuilds the headers from the current language. fireTableStructureChanged makes the table
     * recreate its columns, and the header reset is queued on the event thread so it runs after
     * that.
     */
    void modelChanged() {
        columnNames[0] = MainWindow.language[75];
        columnNames[1] = MainWindow.language[76];
        columnNames[2] = MainWindow.language[77];
        columnNames[3] = MainWindow.language[78];
        columnNames[4] = MainWindow.language[208];
        columnNames[5] = MainWindow.language[207];
        columnNames[6] = MainWindow.language[80];
        columnNames[7] = MainWindow.language[101];
        columnNames[8] = MainWindow.language[102];
        columnNames[9] = MainWindow.language[95];
        columnNames[10] = MainWindow.language[128];
        fireTableStructureChanged();
        SwingUtilities.invokeLater(MainWindow::resetDevicesReportHeader);
    }
}
