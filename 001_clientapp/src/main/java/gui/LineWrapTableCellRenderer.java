package gui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Отрисовщик ячейки таблицы с переносом длинного текста по строкам:
 * строка таблицы растёт до высоты самой высокой ячейки
 */
public class LineWrapTableCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        String text = value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\n", "<br>");
        // the width is given in CSS pixels: 4 of them make 3 screen pixels
        int width = Math.max((table.getColumnModel().getColumn(column).getWidth() - 6) * 3 / 4, 10);
        text = "<html><div style=\"width:" + width + "px;text-align:center\">" + text + "</div></html>";
        super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
        int height = getPreferredSize().height;
        if (table.getRowHeight(row) < height) {
            table.setRowHeight(row, height);
        }
        return this;
    }
}
