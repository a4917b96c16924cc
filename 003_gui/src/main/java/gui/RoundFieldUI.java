/*
 * Paints the background of a text field as a filled shape with softened corners instead of a plain
 * rectangle, in white, or in light grey when the field is disabled.
 */
package gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.plaf.basic.BasicTextFieldUI;

public class RoundFieldUI extends BasicTextFieldUI {

    private boolean calendar = false;

    public RoundFieldUI() {
    }

    public RoundFieldUI(boolean calendar) {
        this.calendar = calendar;
    }

    @Override
    protected void paintBackground(Graphics g) {
        g.setColor(Color.white);
        Graphics2D g2 = (Graphics2D) g;
        // Normal mode fills a rectangle one pixel smaller than the component, with 3 pixel corner
        // arcs; calendar mode shifts down one pixel and fills a polygon with only the left corners
        // cut.
        if (!calendar) {
            if (!getComponent().isEnabled()) {
                g2.setColor(new Color(228, 228, 228));
            }
            g2.fill(new RoundRectangle2D.Double(0, 0,
                    getComponent().getWidth() - 1, getComponent().getHeight() - 1, 3, 3));
        } else {
//            1 pixel sınırlar
            g2.translate(0, 1);
            int w = getComponent().getWidth() - 1;
            int h = getComponent().getHeight() - 1;
            final int xx[] = {2, w - 1, w - 1, 2, 0, 0, 2};
            final int yy[] = {0, 0, h - 1, h - 1, h - 3, 2, 0};
            g2.fillPolygon(xx, yy, xx.length);
        }
    }
}
