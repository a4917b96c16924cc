package ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Язык в списке выбора: флаг и название
 */
public class ComboboxRenderer extends JLabel implements ListCellRenderer<Object>
{
	private final ImageIcon[] pics;
	private final String[] names;

	public ComboboxRenderer(ImageIcon[] pics, String[] names)
	{
		this.pics = pics;
		this.names = names;
		setOpaque(true);
		setFont(new Font("Arial", Font.BOLD, 13));
		setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		setText(value == null ? "" : value.toString());
		setIcon(null);
		for (int i = 0; i < names.length && i < pics.length; i++)
			if (names[i].equals(getText()))
				setIcon(pics[i]);
		setBackground(isSelected ? new Color(160, 160, 160) : Color.WHITE);
		setForeground(isSelected ? Color.WHITE : new Color(88, 99, 105));
		return this;
	}
}
