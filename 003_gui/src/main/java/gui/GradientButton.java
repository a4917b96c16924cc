/*
 * Draws a button whose background is a vertical two-colour gradient, optionally with clipped
 * corners, and swaps that gradient on mouse events. Each constructor stores the colours twice: a
 * current pair that paintComponent uses and a saved pair that every restore copies back. The inner
 * listener rewrites the current pair on enter and press, inverts the text colour while the button
 * is pressed, and restores both on release or exit.
 */
package gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class GradientButton extends JButton {

    /**
     * Defaults kept only by the no-argument constructor; the other constructors overwrite them.
     */
    private Color startColor = new Color(178,178,178);
    private Color endColor = new Color(131,131,131);
    /**
     * Saved base colours; restores copy these back, and press looks them up to pick its colours.
     */
    private Color oldStart;
    private Color oldEnd;
    /**
     * round takes priority over the other two flags, and upRound wins when upRound and downRound
     * are both set.
     */
    private boolean round = false;
    private boolean upRound = false;
    private boolean downRound = false;
    private Color foreground;
    
    public GradientButton(String text,ImageIcon ii, Color startColor,Color endColor){
        super(text,ii);
        this.startColor = startColor;
        this.endColor = endColor;
        this.oldStart = startColor;
        this.oldEnd = endColor;
        // Turns off the look-and-feel background so it cannot cover the gradient.
        setContentAreaFilled(false);
        addMouseListener(new ClickedListener());
    }
    
    public GradientButton(String text,ImageIcon ii, Color startColor,Color endColor, boolean round){
        super(text,ii);
        this.startColor = startColor;
        this.endColor = endColor;
        this.oldStart = startColor;
        this.oldEnd = endColor;
        this.round = round;
        setContentAreaFilled(false);
        addMouseListener(new ClickedListener());
    }
    
    public GradientButton(String text,ImageIcon ii, Color startColor,Color endColor, boolean upRound, boolean downRound){
        super(text,ii);
        this.startColor = startColor;
        this.endColor = endColor;
        this.oldStart = startColor;
        this.oldEnd = endColor;
        this.upRound = upRound;
        this.downRound = downRound;
        setContentAreaFilled(false);
        addMouseListener(new ClickedListener());
    }

    public GradientButton(String text,ImageIcon ii, Color startColor,Color endColor, Color disstartColor,Color disendColor){
        super(text,ii);
        this.startColor = startColor;
        this.endColor = endColor;
        this.oldStart = startColor;
        this.oldEnd = endColor;
        setContentAreaFilled(false);
        addMouseListener(new ClickedListener());
    }

    public GradientButton(){
        this.oldStart = startColor;
        this.oldEnd = endColor;
        setContentAreaFilled(false);
        addMouseListener(new ClickedListener());
    }

    @Override
    protected void paintComponent(Graphics g) {
        int h = getHeight();
        int w = getWidth();
        // The gradient runs from startColor just above the top edge to endColor at the bottom and
        // is constant across the width.
        GradientPaint gradientPaint = new GradientPaint(0, -1,this.startColor, 0, h,this.endColor);
        Graphics2D graphics2D = (Graphics2D) g;
        graphics2D.setPaint(gradientPaint);
        if(!this.round){
            if(!this.upRound && !this.downRound){
                graphics2D.fill(new Rectangle(w, h));
            }
            else if(this.upRound){
                // Clips the two top corners: from (2,0) the outline steps diagonally to (w-1,2)
                // and then runs down the sides. For w = 100 the top edge spans x = 2 to 97.
                int[] xx = {2, w-3, w-2, w-1, w-1, 0, 0, 1};
                int[] yy = {0, 0, 1, 2, h-1,h-1, 2, 1};
                graphics2D.fillPolygon(xx,yy,xx.length);
            }
            else if(this.downRound){
                int[] xx = {0, w-1, w-1, w-1, w-3, 2, 0, 0, 0};
                int[] yy = {0, 0, 2, h-3, h-1,h-1, h-3, 2, 0};
                graphics2D.fillPolygon(xx,yy,xx.length);
            }
        }
        else{
            // Clips all four corners by two pixels.
            int[] xx = {2, w-3, w-1, w-1, w-3, 2, 0, 0, 2};
            int[] yy = {0, 0, 2, h-3, h-1,h-1, h-3, 2, 0};
            graphics2D.fillPolygon(xx,yy,xx.length);
        }
        // Runs after the fill so the text and icon are drawn on top of the gradient.
        super.paintComponent(g);
    }
    
    private class ClickedListener implements MouseListener{

        public void mouseExited(MouseEvent e) {
            startColor = oldStart;
            endColor = oldEnd;
            repaint();
        }

        public void mouseEntered(MouseEvent e) {
            // Picks hover colours from the current start colour; any start colour it does not
            // recognise gets the default grey pair.
            if(startColor.equals(new Color(250,250,250))){
                startColor = new Color(207,207,207);
                endColor = new Color(181,181,181);
            }
            else if(startColor.equals(new Color(239,239,239))){
                startColor = new Color(208,208,208);
                endColor = new Color(176,176,176);
            }            
            else{
                startColor = new Color(207,207,207);
                endColor = new Color(155,155,155);
            }           
        }

        public void mouseReleased(MouseEvent e) {
            // Restores the base colours even while the pointer is still over the button, so hover
            // colours come back only on the next enter.
            startColor = oldStart;
            endColor = oldEnd;
            setForeground(foreground);
            repaint();
        }

        public void mousePressed(MouseEvent e) {
            foreground = getForeground();
            // Inverts the text: any colour but white becomes white, and white becomes dark grey.
            if(!foreground.equals(java.awt.Color.WHITE))
            {
                setForeground(Color.WHITE);
            }
            else
            {
                setForeground(new Color(51,51,51));
            }
            // Keys on the saved base colour; if none of the three matches, the hover colours stay
            // while pressed. Example: base (250,250,250) hovers as 207/181 and presses as 201/152.
            if(oldStart.equals(new Color(250,250,250))){
                startColor = new Color(201,201,201);
                endColor = new Color(152,152,152);
            }
            else if(oldStart.equals(new Color(239,239,239))){
                startColor = new Color(184,184,184);
                endColor = new Color(155,155,155);
            }
            else if( oldStart.equals(new Color(130,130,130))){
                startColor = new Color(221,221,221);
                endColor = new Color(204,204,204);
            }
        }

        public void mouseClicked(MouseEvent e) {
        }

    }
}
