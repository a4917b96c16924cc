package ui;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Заголовок столбца в цветах заголовка таблицы, со своим шрифтом
 */
public class DefaultTableHeaderCellRenderer extends DefaultTableCellRenderer
{
	public DefaultTableHeaderCellRenderer()
	{
		setHorizontalAlignment(SwingConstants.CENTER);
		setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		Font font = getFont(); // шрифт, заданный через setFont
		super.getTableCellRendererComponent(table, value, false, false, row, column);
		JTableHeader header = table.getTableHeader();
		if (header != null)
		{
			setForeground(header.getForeground());
			setBackground(header.getBackground());
		}
		setFont(font);
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return this;
	}
}
