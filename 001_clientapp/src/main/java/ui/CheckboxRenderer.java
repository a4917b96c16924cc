package ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Флажок в ячейке таблицы (значение Boolean)
 */
public class CheckboxRenderer extends JCheckBox implements TableCellRenderer
{
	public CheckboxRenderer()
	{
		setHorizontalAlignment(SwingConstants.CENTER);
		setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		setSelected(Boolean.TRUE.equals(value));
		setEnabled(table.isCellEditable(row, column));
		setBackground(isSelected ? table.getSelectionBackground() : Color.WHITE);
		return this;
	}
}
