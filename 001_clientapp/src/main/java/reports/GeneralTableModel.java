package reports;

/**
 * Table contract giving column headers, row and column counts, and cell values.
 */
public interface GeneralTableModel {
    public String[] getHeaders();
    public int getColumnCount();
    public int getRowCount();
    public Object getValueAt(int i, int j);
}
