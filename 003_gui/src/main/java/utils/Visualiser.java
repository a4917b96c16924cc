/*
 * Shows a component centred on the primary screen at its preferred size; an already visible
 * component keeps its bounds.
 */
package utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;

public class Visualiser {
	public static void visibleAtScreenCenter(Component jc) {
		if(!jc.isVisible()) {
			Dimension s= Toolkit.getDefaultToolkit().getScreenSize();
			jc.setBounds(
			(s.width/ 2)- (jc.getPreferredSize().width/ 2), 
			(s.height/ 2)- (jc.getPreferredSize().height/ 2), 
			jc.getPreferredSize().width,
			jc.getPreferredSize().height);
		}
		jc.setVisible(true);
	}
}
