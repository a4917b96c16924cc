/*
 * Draws a Swing button whose background is a vertical gradient, filled either as a rectangle or as
 * a polygon with bevelled corners, and then lets the normal button painting draw the text and icon
 * on top. The gradient colours live in fields that paintComponent reads on each paint, so the
 * inner mouse listener restyles the button just by swapping them. It uses lighter or darker shades
 * on hover and press, and restores the colours saved at construction on exit and release. A
 * disabled button ignores the stored colours and always paints a fixed light grey gradient.
 */
package ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class GradientButton extends JButton
{
    /**
     * The defaults are used only by the no-argument constructor; oldStart and oldEnd keep the
     * colours that exit and release restore, because hover and press overwrite startColor and
     * endColor.
     */
    private Color startColor = new Color(178, 178, 178), endColor = new Color(131, 131, 131), oldStart, oldEnd;
    /**
     * round wins over the other two flags, and upRound wins over downRound when both are set.
     */
    private boolean round, upRound, downRound;
    /**
     * Saved on press so that release can put back the text colour that press flipped.
     */
    private Color foreground;

    /**
     * Builds a plain rectangular button, since all three corner flags are false.
     */
    public GradientButton(String text,ImageIcon ii, Color startColor, Color endColor, Color disstartColor, Color disendColor)
    {
        super(text, ii);
        this.round = false;
        this.upRound = false;
        this.downRound = false;
        this.startColor = startColor;
        this.endColor = endColor;
        this.oldStart = startColor;
        this.oldEnd = endColor;
        // With the content area unfilled, super.paintComponent does not paint its own background
        // over the gradient drawn first.
        this.setContentAreaFilled(false);
        addMouseListener(new ClickedListener());
    }

    public GradientButton(String text,ImageIcon ii, Color startColor, Color endColor, boolean round)
    {
        super(text, ii);
        this.startColor = startColor;
        this.endColor = endColor;
        this.oldStart = startColor;
        this.oldEnd = endColor;
        this.round = round;
        this.setContentAreaFilled(false);
        addMouseListener(new ClickedListener());
    }

    public GradientButton(String text,ImageIcon ii, Color startColor, Color endColor, boolean upRound, boolean downRound)
    {
        super(text,ii);
        this.startColor = startColor;
        this.endColor = endColor;
        this.oldStart = startColor;
        this.oldEnd = endColor;
        this.upRound = upRound;
        this.downRound = downRound;
        this.setContentAreaFilled(false);
        addMouseListener(new ClickedListener());
    }

    public GradientButton(String text,ImageIcon ii, Color startColor, Color endColor)
    {
        super(text,ii);
        this.startColor = startColor;
        this.endColor = endColor;
        this.oldStart = startColor;
        this.oldEnd = endColor;
        this.setContentAreaFilled(false);
        addMouseListener(new ClickedListener());
    }

    /**
     * No text or icon; the default grey colours become the restore colours.
     */
    public GradientButton()
    {
        this.oldStart = startColor;
        this.oldEnd = endColor;
        this.setContentAreaFilled(false);
        addMouseListener(new ClickedListener());
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        int h = getHeight();
        int w = getWidth();
        Graphics2D graphics2D = (Graphics2D) g;

        if(this.isEnabled())
        {
            // The gradient runs from just above the top edge (y = -1) to the bottom edge (y = h).
            GradientPaint gradientPaint = new GradientPaint(0, -1, startColor, 0, h, endColor);
            graphics2D.setPaint(gradientPaint);

        }
        else
        {
            GradientPaint gradientPaint = new GradientPaint(0, -1, new Color(239, 239, 239), 0, h, new Color(202, 202, 202));
            graphics2D.setPaint(gradientPaint);
        }
        if(round == false)
        {
            if (upRound == false && downRound == false)
                graphics2D.fill(new Rectangle(w, h));
            else if(upRound == true)
            {
                // Only the top corners are bevelled. For w = 20, h = 10 the vertices are (2,0),
                // (17,0), (18,1), (19,2), (19,9), (0,9), (0,2), (1,1).
                int[] xx = {2, w - 3, w - 2, w - 1, w - 1, 0, 0, 1};
                int[] yy = {0, 0, 1, 2, h - 1, h - 1, 2, 1};
                graphics2D.fillPolygon(xx, yy, xx.length);
            }
            else
            {
                // This branch is reached only when downRound is true and upRound is false, so the
                // top edge is square and the bottom corners are cut back 2 pixels.
                int[] xx = {0, w - 1, w - 1, w - 1, w - 3, 2, 0, 0, 0};
                int[] yy = {0, 0, 2, h - 3, h - 1, h - 1, h - 3, 2, 0};
                graphics2D.fillPolygon(xx, yy, xx.length);
            }
        }
        else
        {
            // All four corners are bevelled, and the last point repeats the first to close the
            // outline.
            int[] xx = {2, w - 3, w - 1, w - 1, w - 3, 2, 0, 0, 2};
            int[] yy = {0, 0, 2, h - 3, h - 1, h - 1, h - 3, 2, 0};
            graphics2D.fillPolygon(xx, yy, xx.length);
        }
        // Called last so that text and icon are drawn over the gradient.
        super.paintComponent(g);
    }

    private class ClickedListener implements MouseListener
    {
        @Override
        public void mouseClicked(MouseEvent e)
        {}

        @Override
        public void mousePressed(MouseEvent e)
        {
            // Flips the text between white and dark grey and keeps the old value for
            // mouseReleased.
            foreground = getForeground();
            if(!foreground.equals(Color.WHITE))
                setForeground(Color.WHITE);
            else
                setForeground(new Color(51, 51, 51));
            // The press shade is chosen by matching the construction-time start colour against
            // three known shades. For example, a start of 250 gives a gradient from 201 to 152.
            // Any other start colour keeps whatever colours hover set.
            if(oldStart.equals(new Color(250, 250, 250)))
            {
                startColor = new Color(201, 201, 201);
                endColor = new Color(152, 152, 152);
            }
            else if(oldStart.equals(new Color(239, 239, 239)))
            {
                startColor = new Color(184, 184, 184);
                endColor = new Color(155, 155, 155);
            }
            else if(oldStart.equals(new Color(130, 130, 130)))
            {
                startColor = new Color(221, 221, 221);
                endColor = new Color(204, 204, 204);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            // Press changed the colours and the foreground, so release restores all three and
            // repaints.
            startColor = oldStart;
            endColor = oldEnd;
            setForeground(foreground);
            repaint();
        }

        @Override
        public void mouseEntered(MouseEvent e)
        {
            // This compares the current startColor, not oldStart. Any colour other than the two
            // listed falls to the default hover gradient from 207 to 155.
            if(startColor.equals(new Color(250, 250, 250)))
            {
                startColor = new Color(220, 220, 220);
                endColor = new Color(195, 195, 195);
            }
            else if(startColor.equals(new Color(239, 239, 239)))
            {
                startColor = new Color(208, 208, 208);
                endColor = new Color(176, 176, 176);
            }
            else
            {
                startColor = new Color(207, 207, 207);
                endColor = new Color(155, 155, 155);
            }
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            startColor = oldStart;
            endColor = oldEnd;
            repaint();
        }
    }
}
