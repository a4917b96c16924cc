/*
 * Renders combo-box items as labels with a 5-pixel left inset, a grey background when selected and
 * white otherwise. At paint time it forces a fixed text colour and font, and centres the text
 * unless built with center set to false.
 */
package ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class IndentedRenderer extends BasicComboBoxRenderer
{
	/**
	 * Defaults to true, so the no-argument constructor also centres.
	 */
	private boolean center = true;

	public IndentedRenderer()
	{}

	public IndentedRenderer(boolean center)
	{
		this.center = center;
		this.setOpaque(true);
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		// The cast relies on BasicComboBoxRenderer being a JLabel that returns itself.
		JLabel lbl = (JLabel)super.getListCellRendererComponent (list, value, index, isSelected, cellHasFocus);
		lbl.setOpaque(true);
		lbl.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		if(isSelected)
			lbl.setBackground(new Color(160, 160, 160));
		else
			lbl.setBackground(Color.WHITE);
		return lbl;
	}

	@Override
	public void paint(Graphics g)
	{
		// Any background other than the selection grey is reset to white, so the only non-white
		// background that survives painting is the selection grey.
		if(!new Color(160, 160, 160).equals(this.getBackground()))
			this.setBackground(Color.WHITE);
		this.setForeground(new Color(88, 99, 105));
		this.setFont(new Font("Arial", Font.PLAIN, 12));
		if(center)
			this.setHorizontalAlignment(SwingConstants.CENTER);
		super.paint(g);
	}
}
