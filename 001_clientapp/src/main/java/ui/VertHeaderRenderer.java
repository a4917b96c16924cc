package ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Заголовок узкого столбца: текст снизу вверх
 */
public class VertHeaderRenderer extends JLabel implements TableCellRenderer
{
	public VertHeaderRenderer()
	{
		setOpaque(true);
		setFont(new Font("Arial", Font.BOLD, 12));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		setText(value == null ? "" : value.toString().replaceAll("\\<[^>]*>", " ").trim());
		JTableHeader header = table.getTableHeader();
		if (header != null)
		{
			setForeground(header.getForeground());
			setBackground(header.getBackground());
		}
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return this;
	}

	@Override
	public Dimension getPreferredSize()
	{
		FontMetrics fm = getFontMetrics(getFont());
		return new Dimension(fm.getHeight() + 4, fm.stringWidth(getText()) + 8);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(getBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setFont(getFont());
		g2.setColor(getForeground());
		FontMetrics fm = g2.getFontMetrics();
		g2.rotate(-Math.PI / 2);
		// после поворота x идёт вверх по высоте, y - вправо по ширине
		int x = -(getHeight() + fm.stringWidth(getText())) / 2;
		int y = (getWidth() - fm.getHeight()) / 2 + fm.getAscent();
		g2.drawString(getText(), x, y);
		g2.dispose();
	}
}
