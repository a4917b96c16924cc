package ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JButton;

import gui.RoundBorder;

/**
 * Кнопка открытия календаря у поля даты: серый градиент и значок листка календаря
 */
public class CalendarButton extends JButton
{
	public CalendarButton()
	{
		setContentAreaFilled(false);
		setFocusPainted(false);
		setBorder(new RoundBorder());
		setPreferredSize(new Dimension(22, 20));
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		int w = getWidth(), h = getHeight();
		boolean pressed = getModel().isPressed();
		g2.setPaint(new GradientPaint(0, 0, pressed ? new Color(210, 210, 210) : new Color(250, 250, 250),
				0, h, pressed ? new Color(250, 250, 250) : new Color(210, 210, 210)));
		g2.fillRect(1, 1, w - 2, h - 2);
		// листок календаря
		int cw = 12, ch = 10, cx = (w - cw) / 2, cy = (h - ch) / 2;
		g2.setColor(Color.WHITE);
		g2.fillRect(cx, cy, cw, ch);
		g2.setColor(isEnabled() ? new Color(88, 99, 105) : new Color(186, 186, 186));
		g2.drawRect(cx, cy, cw, ch);
		g2.fillRect(cx, cy, cw, 3);
		for (int i = 2; i < cw; i += 3)
			for (int j = 5; j < ch; j += 3)
				g2.fillRect(cx + i, cy + j, 1, 1);
		g2.dispose();
	}
}
