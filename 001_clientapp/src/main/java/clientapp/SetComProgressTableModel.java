package clientapp;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class SetComProgressTableModel extends AbstractTableModel {

    private ArrayList<String[]> data;
    private String[] columnNames = new String[]{MainWindow.language[22], MainWindow.language[78], MainWindow.language[26], MainWindow.language[325]};
    /**
     * complete counts finished updates and all counts rows added, including those from addData.
     */
    public int complete = 0, all;

    public SetComProgressTableModel(ArrayList<String[]> data) {
        this.data = data;
        all = data.size();
    }

    public void addData(ArrayList<String[]> data) {
        this.data.addAll(data);
        all += data.size();
        fireTableDataChanged();
    }

    public void updState(String imei, String state, String fileName, boolean complete) {
        int ind = 0;
        for (int i = 0; i < data.size(); i++) {
            // When several rows share the IMEI, the last one found is updated.
            if (data.get(i)[0].equals(imei)) {
                ind = i;
            }
        }
        data.get(ind)[2] = state;
        data.get(ind)[3] = fileName;
        if (complete) {
            this.complete++;
        }
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // A null cell shows as an empty string.
        String val = data.get(rowIndex)[columnIndex];
        if (val == null) {
            return "";
        } else {
            return val;
        }
    }
}
