/*
 * Draws a one-pixel outline with cut corners around a component without taking up any inset space.
 * In default mode the whole outline is red. In combo mode the full outline is grey, a red outline
 * surrounds only the area left of the last 20 pixels, and two light grey strokes mark the
 * right-hand corners.
 */
package ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.Border;

public class InvalidBorder implements Border
{
    protected Color color = Color.RED;
    private boolean combo = false;

    public InvalidBorder()
    {}

    public InvalidBorder(boolean combo)
    {
        this.combo = combo;
    }

    @Override
    public Insets getBorderInsets(Component c)
    {
        // Zero insets, so adding this border never shifts the component's content.
        int m_w = 0, m_h = 0;
        return new Insets(m_h, m_w, m_h, m_w);
    }

    @Override
    public boolean isBorderOpaque()
    {
        return true;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
    {
        // Translating lets the polygons use coordinates relative to the border's own origin.
        g.translate(x, y);
        // Each corner is cut by two pixels. For w = 10, h = 8 the first vertices are (2,0), (7,0),
        // (8,1), (9,2).
        int []xx = {2, w - 3, w - 2, w - 1, w - 1, w - 2, w - 3, 2, 1, 0, 0, 1};
        int []yy = {0, 0, 1, 2, h - 3, h - 2, h - 1, h - 1, h - 2, h - 3, 2, 1};
        if(!combo) g.setColor(color);
        else g.setColor(new Color(143, 143 ,143));
        Graphics2D g2 = (Graphics2D) g;
        g2.drawPolygon(xx, yy, xx.length);
        if (combo)
        {
            // The red outline ends at x = w - 20; for w = 100 it stops at x = 80, leaving the
            // right-hand strip outlined only in grey.
            int[] xx1 = {2, w - 20, w - 20, 2, 1, 0, 0, 1};
            int[] yy1 = {0, 0, h - 1, h - 1, h - 2, h - 3, 2, 1};
            g.setColor(color);
            g2.drawPolygon(xx1, yy1, xx1.length);
            g.setColor(new Color(186, 186, 186));
            // Each two-point polygon draws a single short diagonal, one at the top-right corner
            // and one at the bottom-right corner.
            int[] xxx = {w - 2, w - 1};
            int[] yyy = {0, 1};
            int[] x1 = {w - 1, w - 2};
            int[] y1 = {h - 2, h - 1};
            g2.drawPolygon(xxx, yyy, xxx.length);
            g2.drawPolygon(x1, y1, x1.length);
        }
    }
}
