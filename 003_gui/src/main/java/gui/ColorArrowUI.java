/*
 * Combo box UIs with custom arrow buttons: the base class builds a grey and light
 * BasicArrowButton, while the nested DarkColorArrowUI keeps its CustomArrow so it can later toggle
 * and repaint it.
 */
package gui;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

public class ColorArrowUI extends BasicComboBoxUI{

	public static ComboBoxUI createUI(JComponent c){
		return new DarkColorArrowUI();
	}

	protected JButton createArrowButton() { 
		return new BasicArrowButton(BasicArrowButton.SOUTH, 
				new Color(141, 141, 142), new Color(239, 239, 239), new Color(141, 141, 142), new Color(239, 239, 239)); 
	} 
	
	static class DarkColorArrowUI extends BasicComboBoxUI{
		CustomArrow arrow;
		
		public static ComboBoxUI createUI(JComponent c){
			if(c.isEnabled())
				return new DarkColorArrowUI();
			else
				return new ColorArrowUI();
		}

		protected JButton createArrowButton() {
			arrow = new CustomArrow(BasicArrowButton.SOUTH);
			return arrow;
		}
		
		/**
		 * arrow is assigned only in createArrowButton, so this and enableArrow rely on the UI
		 * having been installed first.
		 */
		public void disableArrow(){
			arrow.makeDisable();
			arrow.repaint();
		}
		
		public void enableArrow(){
			arrow.makeEnable();
			arrow.repaint();
		}
		
	}
}
