package ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Ползунок: тонкая серая дорожка и круглая ручка
 */
public class MySliderUI extends BasicSliderUI
{
	public MySliderUI(JSlider slider)
	{
		super(slider);
	}

	@Override
	public void paintTrack(Graphics g)
	{
		int y = trackRect.y + trackRect.height / 2;
		g.setColor(slider.isEnabled() ? new Color(143, 143, 143) : new Color(186, 186, 186));
		g.fillRect(trackRect.x, y - 1, trackRect.width, 3);
	}

	@Override
	public void paintThumb(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int d = Math.min(thumbRect.width, thumbRect.height) - 2;
		int x = thumbRect.x + (thumbRect.width - d) / 2;
		int y = thumbRect.y + (thumbRect.height - d) / 2;
		g2.setColor(slider.isEnabled() ? new Color(250, 250, 250) : new Color(228, 228, 228));
		g2.fillOval(x, y, d, d);
		g2.setColor(slider.isEnabled() ? new Color(102, 102, 102) : new Color(186, 186, 186));
		g2.drawOval(x, y, d, d);
		g2.dispose();
	}

	@Override
	public void paintFocus(Graphics g)
	{
	}
}
