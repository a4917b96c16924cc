package ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

public class GradientPanel extends JPanel
{
    /**
     * Painting reads startColor and endColor; the listener resets them from oldStart and oldEnd.
     */
    public Color startColor, endColor, oldStart, oldEnd;
    private boolean roundUp = false, roundDown = false;
    /**
     * border is set only by the constructors that take lightBorder. The others also leave both
     * corner flags false, so the outline branches that use border are never reached for them.
     */
    private Color borderColor = new Color(160, 159, 159), lightBorderColor = new Color(185, 189, 189), border;

    /**
     * Uses the default 253-to-211 gradient and attaches no mouse listener.
     */
    public GradientPanel(boolean roundUp, boolean roundDown, boolean lightBorder)
    {
        this(new Color(253, 253, 253), new Color(211, 211, 211), roundUp, roundDown, lightBorder);
    }

    /**
     * The mouse flag decides whether hover and press shading is attached.
     */
    public GradientPanel(boolean roundUp, boolean roundDown, boolean lightBorder, boolean mouse)
    {
        this(new Color(253, 253, 253), new Color(211, 211, 211), roundUp, roundDown, lightBorder, mouse);
    }

    public GradientPanel(Color startColor, Color endColor, boolean roundUp, boolean roundDown, boolean lightBorder, boolean mouse)
    {
        this.startColor = startColor;
        this.endColor = endColor;
        this.oldStart = startColor;
        this.oldEnd = endColor;
        this.roundUp = roundUp;
        this.roundDown = roundDown;
        if(lightBorder)
            border = lightBorderColor;
        else
            border = borderColor;
        if(mouse)
            addMouseListener(new ClickedListener());
    }


    /**
     * Same as the six-argument constructor with the mouse flag false.
     */
    public GradientPanel(Color startColor, Color endColor, boolean roundUp, boolean roundDown, boolean lightBorder)
    {
        this.startColor = startColor;
        this.endColor = endColor;
        this.oldStart = startColor;
        this.oldEnd = endColor;
        this.roundUp = roundUp;
        this.roundDown = roundDown;
        if(lightBorder)
            border = lightBorderColor;
        else
            border = borderColor;
    }

    public GradientPanel()
    {
        this(new Color(178, 181, 182), new Color(205, 206, 207));
    }


    public GradientPanel(Color startColor, Color endColor)
    {
        this.startColor = startColor;
        this.endColor = endColor;
        this.oldStart = startColor;
        this.oldEnd = endColor;
    }

    /**
     * Sets a fixed 208-to-241 gradient with square corners and no outline.
     */
    public GradientPanel(boolean modem) {
        startColor = new Color(208, 209, 211);
        endColor = new Color(241, 241, 241);
        oldStart = startColor;
        oldEnd = endColor;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        // The superclass paint runs first, so the normal background is cleared before the gradient
        // is drawn over it.
        super.paintComponent(g);
        int panelHeight = getHeight();
        int panelWidth = getWidth();

        GradientPaint gradientPaint = new GradientPaint(0, 0, startColor, 0, panelHeight, endColor);
        // For a Graphics that is not a Graphics2D, only the superclass painting happens.
        if (g instanceof Graphics2D)
        {
            Graphics2D graphics2D = (Graphics2D) g;
            graphics2D.setPaint(gradientPaint);
            if(roundUp == false && roundDown == false)
                graphics2D.fillRect(0, 0, panelWidth, panelHeight);
            else if(roundUp && roundDown)
            {
                // Every corner is cut by one pixel. For w = 10, h = 6 the vertices are (0,1),
                // (1,0), (8,0), (9,1), (9,4), (8,5), (1,5), (0,4).
                int [] x = {0, 1, panelWidth - 2, panelWidth - 1, panelWidth - 1, panelWidth - 2, 1, 0};
                int [] y = {1, 0, 0, 1, panelHeight - 2, panelHeight - 1, panelHeight - 1, panelHeight - 2};
                graphics2D.fillPolygon(x, y, x.length);
                // Any installed Swing border is removed so that only the outline drawn here shows.
                this.setBorder(null);
                graphics2D.setColor(border);
                // Draws each edge from one vertex to the next; the line after the loop closes the
                // shape from the last vertex back to the first.
                for(int i = 0; i < x.length - 1; i++)
                    graphics2D.drawLine(x[i], y[i], x[i + 1], y[i + 1]);
                graphics2D.drawLine(x[x.length - 1], y[y.length - 1], x[0], y[0]);
            }
            else if(roundUp)
            {
                // Top corners cut, bottom corners square.
                int [] x = {0, 1, panelWidth - 2, panelWidth - 1, panelWidth - 1, 0};
                int [] y = {1, 0, 0, 1, panelHeight - 1, panelHeight - 1};
                graphics2D.fillPolygon(x, y, x.length);
                this.setBorder(null);
                graphics2D.setColor(border);
                for(int i = 0; i < x.length - 1; i++)
                    graphics2D.drawLine(x[i], y[i], x[i + 1], y[i + 1]);
                graphics2D.drawLine(x[x.length - 1], y[y.length - 1], x[0], y[0]);
            }
            else
            {
                // Reached only when roundDown alone is set: square top, bottom corners cut.
                int[] x = {0, panelWidth - 1, panelWidth - 1, panelWidth - 2, 1, 0};
                int[] y = {0, 0, panelHeight - 2, panelHeight - 1, panelHeight - 1, panelHeight - 2};
                graphics2D.fillPolygon(x, y, x.length);
                this.setBorder(null);
                graphics2D.setColor(border);
                for (int i = 0; i < x.length - 1; i++)
                    graphics2D.drawLine(x[i], y[i], x[i + 1], y[i + 1]);
                graphics2D.drawLine(x[x.length - 1], y[y.length - 1], x[0], y[0]);
            }
        }
    }

    private class ClickedListener implements MouseListener
    {
        @Override
        public void mouseClicked(MouseEvent e)
        {

        }

        @Override
        public void mousePressed(MouseEvent e)
        {
            // The check is against the current startColor, so the press shade applies only while
            // the panel shows the default 253 start.
            if(startColor.equals(new Color(253, 253, 253)))
            {
                startColor = new Color(201, 201, 201);
                endColor = new Color(152, 152, 152);  
                repaint();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            // Restores the construction-time colours regardless of what press or hover set.
            startColor = oldStart;
            endColor = oldEnd;
            repaint();
        }

        @Override
        public void mouseEntered(MouseEvent e)
        {
            if(startColor.equals(new Color(253, 253, 253)))
            {
                startColor = new Color(207, 207, 207);
                endColor = new Color(181, 181, 181);
                repaint();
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
