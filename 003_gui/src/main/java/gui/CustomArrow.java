package gui;

import java.awt.Color;

import javax.swing.plaf.basic.BasicArrowButton;

public class CustomArrow extends BasicArrowButton {

    private static final Color dark = new Color(141, 141, 142);
    private static final Color light = new Color(239, 239, 239);

    public CustomArrow(int direction) {
        super(direction, light, dark, dark, light);
    }

    public void makeDisable() {
        setBackground(light);
        setEnabled(false);
    }

    public void makeEnable() {
        setBackground(light);
        setEnabled(true);
    }
}
