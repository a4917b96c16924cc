/*
 * List cell renderer that indents each cell by five pixels and, by default, centres its text in
 * grey-blue on white.
 */
package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class IndentedRenderer extends DefaultListCellRenderer
{
    private boolean center = true;
    public IndentedRenderer()
    {
        super();
    }
    public IndentedRenderer(boolean center)
    {
        super();
        this.center = center;
    }
    public Component getListCellRendererComponent( JList list, 
                                                   Object value, 
                                                   int index, 
                                                   boolean isSelected, 
                                                   boolean cellHasFocus) 
    {  
        // DefaultListCellRenderer returns itself, so the setBackground calls below act on lbl.
        JLabel lbl = (JLabel)super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
        lbl.setBorder(BorderFactory.createEmptyBorder(0,5,0,0));
        if (list.isEnabled()) {
            setBackground(Color.WHITE);
        }
        else {
            // For a disabled list the cell is light grey, or blue if it has focus.
            if (!cellHasFocus) {
                setBackground(new Color(228,228,228));
            }
            else {
                setBackground(Color.BLUE);
            }
        }
        return lbl;   
    }
    public void paint(Graphics g)
    {
    	// Runs at every paint, after configuration, so white background and grey-blue text are
    	// what gets drawn; centring is only ever switched on.
    	setBackground(Color.WHITE);
        setForeground(new Color(88,99,105));
        if(center)
        {
            setHorizontalAlignment(CENTER);
        }
    	super.paint(g);
    }
}
