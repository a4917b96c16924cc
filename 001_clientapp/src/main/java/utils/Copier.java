package utils;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.JTable;

public class Copier {

    /** Копирует значение выбранной ячейки таблицы в буфер обмена */
    public static void copyTableCell(JTable table) {
        int row = table.getSelectedRow();
        int column = table.getSelectedColumn();
        if (row < 0 || column < 0) return;
        Object value = table.getValueAt(row, column);
        if (value == null) return;
        StringSelection selection = new StringSelection(value.toString());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }
}
