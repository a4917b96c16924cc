/*
 * Paints a one-pixel outline around a component, with corners cut diagonally at the top, the
 * bottom or both, as chosen by two flags. The border takes no room of its own, because its insets
 * are zero, so it draws over the outermost pixels of the component.
 */
package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.Border;

public class RoundBorder implements Border {

    /**
     * Outline colour, protected so that subclasses can change it; halfColor is the lighter shade
     * used for corner pixels.
     */
    protected Color color = new Color(143, 143, 143);
    private final Color halfColor = new Color(186, 186, 186);

    private boolean downRound = true;
    private boolean upRound = true;

    public RoundBorder() {
    }

    public RoundBorder(Color color) {
        this.color = color;
    }

    public RoundBorder(Color color, boolean upRound, boolean downRound) {
        this.color = color;
        this.upRound = upRound;
        this.downRound = downRound;
    }

    @Override
    public Insets getBorderInsets(Component c) {
        int m_w = 0;
        int m_h = 0;
        return new Insets(m_h, m_w, m_h, m_w);
    }

    @Override
    public boolean isBorderOpaque() {
        return true;
    }

    @Override
    public void paintBorder(final Component c, final Graphics g, int x, int y, int w, int h) {
        //1 pixlik sınırlar
        g.translate(x, y);
        // With both flags set, the 12 points cut each corner over two pixels; for a 100 by 21
        // button the top edge runs from x 2 to 97. The lighter diagonals then fill the step
        // outside each cut to soften it.
        if (upRound && downRound) {
            final int xx[] = {2, w - 3, w - 2, w - 1, w - 1, w - 2, w - 3, 2, 1, 0, 0, 1};
            final int yy[] = {0, 0, 1, 2, h - 3, h - 2, h - 1, h - 1, h - 2, h - 3, 2, 1};
            g.setColor(color);
            Graphics2D g2 = (Graphics2D) g;
            g2.drawPolygon(xx, yy, xx.length);

            g.setColor(halfColor);
            g.drawLine(0, 1, 1, 0);
            g.drawLine(w - 2, 0, w - 1, 1);
            g.drawLine(w - 1, h - 2, w - 2, h - 1);
            g.drawLine(1, h - 1, 0, h - 2);
        } else if (upRound) {
            final int xx[] = {2, w - 3, w - 2, w - 1, w - 1, 0, 0, 1};
            final int yy[] = {0, 0, 1, 2, h - 1, h - 1, 2, 1};
            g.setColor(color);
            Graphics2D g2 = (Graphics2D) g;
            g2.drawPolygon(xx, yy, xx.length);
        } else if (downRound) {
            // The top corners stay square and only the two bottom corners are cut; when neither
            // flag is set, no branch runs and nothing is drawn.
            final int xx[] = {0, w - 1, w - 1, w - 1, w - 3, 2, 0, 0, 0};
            final int yy[] = {0, 0, 2, h - 3, h - 1, h - 1, h - 3, 2, 0};
            g.setColor(color);
            Graphics2D g2 = (Graphics2D) g;
            g2.drawPolygon(xx, yy, xx.length);
        }
    }
}
