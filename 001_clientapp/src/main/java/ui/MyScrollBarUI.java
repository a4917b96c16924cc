package ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Полоса прокрутки без стрелок: светлая дорожка и скруглённый серый ползунок
 */
public class MyScrollBarUI extends BasicScrollBarUI
{
	@Override
	protected JButton createDecreaseButton(int orientation)
	{
		return createZeroButton();
	}

	@Override
	protected JButton createIncreaseButton(int orientation)
	{
		return createZeroButton();
	}

	private JButton createZeroButton()
	{
		JButton b = new JButton();
		b.setPreferredSize(new Dimension(0, 0));
		b.setMinimumSize(new Dimension(0, 0));
		b.setMaximumSize(new Dimension(0, 0));
		return b;
	}

	@Override
	protected void paintTrack(Graphics g, JComponent c, Rectangle r)
	{
		g.setColor(new Color(241, 241, 241));
		g.fillRect(r.x, r.y, r.width, r.height);
	}

	@Override
	protected void paintThumb(Graphics g, JComponent c, Rectangle r)
	{
		if (r.isEmpty() || !scrollbar.isEnabled())
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(isDragging ? new Color(143, 143, 143) : new Color(186, 186, 186));
		g2.fillRoundRect(r.x + 4, r.y + 2, r.width - 8, r.height - 4, 8, 8);
		g2.dispose();
	}
}
