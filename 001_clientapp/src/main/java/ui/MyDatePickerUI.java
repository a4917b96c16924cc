/*
 * Date-picker look-and-feel delegate that installs a custom calendar button and a centred, rounded
 * editor, and shifts the baseline down one pixel. When no second picker is given, each press of
 * the button caps the month view at the current moment. Every press also hides the picker's link
 * panel.
 */
package ui;

import java.awt.Color;
import java.awt.Font;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import gui.RoundFieldUI;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.plaf.basic.BasicDatePickerUI;

public class MyDatePickerUI extends BasicDatePickerUI
{
	/**
	 * Left null by the one-argument constructor; the popup button checks only whether it is null.
	 */
	JXDatePicker to;
	private final JXDatePicker thisPicker;

	public MyDatePickerUI(JXDatePicker thisPicker, JXDatePicker secondDateField1)
	{
		this.to = secondDateField1;
		this.thisPicker = thisPicker;
	}

	public MyDatePickerUI(JXDatePicker thisPicker)
	{
		this.thisPicker = thisPicker;
	}

	@Override
	protected JButton createPopupButton()
	{
		JButton b = new CalendarButton();
		b.addActionListener(e ->
		{
			if (to == null)
				thisPicker.getMonthView().setUpperBound(new Date());
			JPanel p = thisPicker.getLinkPanel();
			// hide the link panel and set it back on the picker
			p.setVisible(false);
			thisPicker.setLinkPanel(p);
		});
		return b;
	}

	@Override
	protected JFormattedTextField createEditor()
	{
		JFormattedTextField f = super.createEditor();
		f.setBackground(Color.WHITE);
		f.setUI(new RoundFieldUI(true));
		f.setBorder(new CalendarFieldBorder());
		f.setFont(new Font("Arial", Font.PLAIN, 13));
		f.setForeground(new Color(112, 112, 112));
		f.setHorizontalAlignment(SwingConstants.CENTER);
		return f;
	}

	@Override
	public int getBaseline(int width, int height)
	{
		int y = super.getBaseline(width, height);

		// Moves the baseline one pixel down. If the superclass reports -1 for no baseline, this
		// returns 0.
		return y + 1;
	}
}
