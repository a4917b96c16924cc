package ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * Рамка поля даты: скруглена слева, справа примыкает кнопка календаря
 */
public class CalendarFieldBorder implements Border
{
	protected Color color = new Color(143, 143, 143);

	@Override
	public Insets getBorderInsets(Component c)
	{
		return new Insets(1, 3, 1, 1);
	}

	@Override
	public boolean isBorderOpaque()
	{
		return true;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
	{
		g.translate(x, y);
		int[] xx = {2, w - 1, w - 1, 2, 1, 0, 0, 1};
		int[] yy = {0, 0, h - 1, h - 1, h - 2, h - 3, 2, 1};
		g.setColor(color);
		g.drawPolygon(xx, yy, xx.length);
		g.setColor(new Color(186, 186, 186));
		g.drawLine(0, 1, 1, 0);
		g.drawLine(1, h - 1, 0, h - 2);
		g.translate(-x, -y);
	}
}
