/*
 * Builds the Swing settings panel for three GPIO inputs and for alarm delivery. For each input it
 * holds a description and which input level (0, 1 or a third choice) counts as an alarm, plus an
 * alarm delay, an automatic interval, and SMS and email targets with optional time windows. Every
 * widget and both rule maps are static, so the static methods init, clearSet, setLanguage,
 * getGpioLabel and getGpioRule all act on one shared set of components and state. init fills the
 * widgets, gpioNames, gpioRules and warnDelay from a settings list, consuming it from the front in
 * a fixed order. The save button validates the input, updates the same state and rebuilds a list
 * in that order for HostConnection.setMonitoringSet. getGpioRule then uses gpioRules and warnDelay
 * to classify each reported GPIO change.
 */
package gui;

import channelserver.Command;

import clientapp.DeviceTableModel;
import clientapp.HostConnection;
import clientapp.MainWindow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import ui.GradientButton;
import ui.GradientPanel;
import ui.MySliderUI;

import utils.Validation;
import utils.ValidationAdapter;

/**
 * панель настроек оповещений, информирует о текущем состоянии входов GPIO
 */
public class DeliveryPanel extends JPanel {

    /**
     * Long.MAX_VALUE as text is the "off" marker. Save writes it for the delay and the auto
     * interval when their boxes are unchecked, and init compares against it to leave those boxes
     * unchecked.
     */
    private static final String longMaxValue = String.valueOf(Long.MAX_VALUE);
    /**
     * A single-character class of lowercase letters, digits, symbols, dot, comma and space. It
     * matches one character, not a whole address, so it is given to the mail field's key filter;
     * whole addresses are checked with Validation.isEmail when saving.
     */
    public static final Pattern emailPattern = Pattern.compile("[a-z0-9!#$@%&'*+/=?^_`{|}~\\-\\. ,]");
    /**
     * These widgets are static and created once with the class, so any second DeliveryPanel would
     * re-add the same component instances to a new parent (Swing removes a component from its old
     * parent on add). The static methods below always act on these shared instances.
     */
    private static final JLabel servHeaderLabel1 = new JLabel();
    private static final JLabel servHeaderLabel2 = new JLabel();
    private static final JLabel deliveryHeaderLabel = new JLabel();
    private static final JTextField delSinceMField = new JTextField();
    private static final JTextField delTillMField = new JTextField();
    private static final JTextField delSinceHField = new JTextField();
    private static final JTextField delTillHField = new JTextField();
    private static final JCheckBox delTimeCheck = new JCheckBox();
    private static final JTextField delMailSinceMField = new JTextField();
    private static final JTextField delMailTillMField = new JTextField();
    private static final JTextField delMailSinceHField = new JTextField();
    private static final JTextField delMailTillHField = new JTextField();
    private static final JCheckBox delTimeCheck2 = new JCheckBox();
    /**
     * Public and hidden at construction; this class never makes it visible.
     */
    public static final JLabel delSetSavedLabel = new JLabel();
    private static final JTextField delPhoneField = new JTextField();
    private static final JLabel delPhoneText = new JLabel();
    private static final JLabel till = new JLabel();
    private static final JLabel since = new JLabel();
    private static final JLabel till2 = new JLabel();
    private static final JLabel since2 = new JLabel();
    private static final JTextField mailField = new JTextField();
    private static final JPanel panel = new JPanel();
    /**
     * Assigned only in the constructor, so setInnerLocation must not run before a DeliveryPanel
     * has been built.
     */
    private static GradientPanel headerPanel;
    /**
     * Created during class initialisation with a caption from MainWindow.language, so that array
     * must already be loaded when this class is first touched.
     */
    public static GradientButton saveDelSetBut = new GradientButton(MainWindow.language[202], null, new Color(239, 239, 239), new Color(202, 202, 202), true);
    private static final JTextField gpioDescription1 = new JTextField();
    private static final JTextField gpioDescription2 = new JTextField();
    private static final JTextField gpioDescription3 = new JTextField();
    /**
     * One group per input keeps its three level choices mutually exclusive.
     */
    private static final ButtonGroup warnGroup1 = new ButtonGroup();
    private static final ButtonGroup warnGroup2 = new ButtonGroup();
    private static final ButtonGroup warnGroup3 = new ButtonGroup();
    /**
     * For each input, the first two buttons mean levels 0 and 1, and the third stands for the
     * value 3 stored in gpioRules and in the settings list.
     */
    private static final JRadioButton warnState0Button1 = new JRadioButton();
    private static final JRadioButton warnState1Button1 = new JRadioButton();
    private static final JRadioButton warnState2Button1 = new JRadioButton();
    private static final JRadioButton warnState0Button2 = new JRadioButton();
    private static final JRadioButton warnState1Button2 = new JRadioButton();
    private static final JRadioButton warnState2Button2 = new JRadioButton();
    private static final JRadioButton warnState0Button3 = new JRadioButton();
    private static final JRadioButton warnState1Button3 = new JRadioButton();
    private static final JRadioButton warnState2Button3 = new JRadioButton();
    /**
     * When checked, the delay in secondsField is used; otherwise the delay is the Long.MAX_VALUE
     * marker.
     */
    private static final JCheckBox warnIfTime = new JCheckBox();
    private static final JTextField secondsField = new JTextField();
    /**
     * Chooses the automatic interval from 2 to 60; each change is mirrored as text into autoTime.
     */
    private static final JSlider slider1 = new JSlider();
    private static final JTextField autoTime = new JTextField();
    private static final JCheckBox mailSendBox = new JCheckBox();
    private static final JCheckBox smsSendBox = new JCheckBox();
    private static final JCheckBox autoGpio = new JCheckBox();
    private static final JLabel every = new JLabel();
    private static final JLabel minutes = new JLabel();
    private static final JLabel warnState = new JLabel();
    private static final JLabel warnState2 = new JLabel();
    private static final JLabel warnState3 = new JLabel();
    private static final JLabel sec1 = new JLabel();
    
    /**
     * Alarm delay in milliseconds: the entered seconds times 1000 when warnIfTime is on, otherwise
     * Long.MAX_VALUE. It is 0 until save or init sets it, and getGpioRule subtracts it from the
     * server clock.
     */
    private static long warnDelay;
    
    /**
     * GPIO number (1 to 3) mapped to its alarm choice: 0, 1, or 3 for the third button.
     */
    private static final Map<Byte, Byte> gpioRules = new HashMap<>();
    /**
     * GPIO number mapped to the description text last saved or loaded.
     */
    private static final Map<Byte, String> gpioNames = new HashMap<>();
    
    /**
     * Builds the whole component tree with fixed pixel positions. A header strip sits on top.
     * Below it, the main panel holds the GPIO rule area (upper part) and the delivery area (from
     * y=350), which has an SMS block on the left, an email block on the right and the save button
     * under both.
     */
    public DeliveryPanel() {
        super();
        setBackground(new Color(247, 247, 248));
        // A null layout means each direct child is placed only by its setBounds call;
        // setInnerLocation later moves the two top-level panels horizontally.
        setLayout(null);
        
        headerPanel = new GradientPanel(false, false, false);
        headerPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(160, 159, 159)));
        headerPanel.setPreferredSize(new Dimension(978, 26));
        
        headerPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        
        servHeaderLabel1.setFont(new Font("Arial", 1, 13));
        servHeaderLabel1.setForeground(new Color(70, 68, 68));
        servHeaderLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        servHeaderLabel1.setText(MainWindow.language[462]);
        
        // The two header captions sit side by side, each 520 pixels wide, across the 1043-pixel
        // header, matching the left GPIO column and the right settings column below.
        headerPanel.add(servHeaderLabel1, new AbsoluteConstraints(1, 1, 520, 24));
        
        servHeaderLabel2.setFont(new Font("Arial", 1, 13));
        servHeaderLabel2.setForeground(new Color(70, 68, 68));
        servHeaderLabel2.setHorizontalAlignment(SwingConstants.CENTER);
        servHeaderLabel2.setText(MainWindow.language[401]);
        
        headerPanel.add(servHeaderLabel2, new AbsoluteConstraints(520, 0, 520, 24));
        
        add(headerPanel);
        headerPanel.setBounds(69, 10, 1043, 26);
        
        panel.setBackground(new Color(241, 241, 241));
        panel.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, new Color(129, 128, 128)));
        panel.setPreferredSize(new Dimension(978, 560));
        panel.setLayout(null);

        // Holds the three GPIO rows on an absolute layout, spaced 95 pixels apart (rows at y=10,
        // 105 and 200), each with a description field and a row of three level buttons below it.
        JPanel innerPanel = new JPanel();
        innerPanel.setOpaque(false);
        innerPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        JLabel gpioLabel1 = new JLabel();
        gpioLabel1.setText("GPIO1");
        gpioLabel1.setVerticalAlignment(SwingConstants.TOP);
        gpioLabel1.setPreferredSize(new Dimension(29, 62));
        gpioLabel1.setVisible(true);
        innerPanel.add(gpioLabel1, new AbsoluteConstraints(10, 10, 50, 15));

        gpioDescription1.setFont(new Font("Arial", 0, 12));
        gpioDescription1.setForeground(new Color(88, 99, 105));
        gpioDescription1.setText("");
        gpioDescription1.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)
        ));
        gpioDescription1.setUI(new RoundFieldUI());
        innerPanel.add(gpioDescription1, new AbsoluteConstraints(60, 10, 420, 30));
        // Each description field gets its own key filter instance bound to that field; the other
        // two rows repeat this setup.
        gpioDescription1.addKeyListener(new ValidationAdapter(gpioDescription1, 50, null));

        warnState.setFont(new Font("Arial", 1, 13));
        warnState.setForeground(new Color(88, 99, 105));
        warnState.setHorizontalAlignment(SwingConstants.RIGHT);
        warnState.setText(MainWindow.language[463]);
        warnState.setVerticalAlignment(SwingConstants.TOP);
        innerPanel.add(warnState, new AbsoluteConstraints(10, 65, -1, 15));

        warnState0Button1.setBackground(new Color(242, 245, 236));
        warnGroup1.add(warnState0Button1);
        // Level 0 starts selected so every group has a choice before init runs; getItemBySelected
        // yields 3 only when neither of the first two buttons is selected.
        warnState0Button1.setSelected(true);
        warnState0Button1.setFont(new Font("Arial", 1, 13));
        warnState0Button1.setForeground(new Color(88, 99, 105));
        warnState0Button1.setText("0");
        warnState0Button1.setIcon(MainWindow.radio);
        warnState0Button1.setSelectedIcon(MainWindow.radioChecked);
        innerPanel.add(warnState0Button1, new AbsoluteConstraints(170, 65, -1, 15));

        warnState1Button1.setBackground(new Color(242, 245, 236));
        warnGroup1.add(warnState1Button1);
        warnState1Button1.setFont(new Font("Arial", 1, 13));
        warnState1Button1.setForeground(new Color(88, 99, 105));
        warnState1Button1.setText("1");
        warnState1Button1.setIcon(MainWindow.radio);
        warnState1Button1.setSelectedIcon(MainWindow.radioChecked);
        innerPanel.add(warnState1Button1, new AbsoluteConstraints(200, 65, -1, 15));

        warnState2Button1.setBackground(new Color(242, 245, 236));
        warnGroup1.add(warnState2Button1);
        warnState2Button1.setFont(new Font("Arial", 1, 13));
        warnState2Button1.setForeground(new Color(88, 99, 105));
        warnState2Button1.setText(MainWindow.language[471]);
        warnState2Button1.setIcon(MainWindow.radio);
        warnState2Button1.setSelectedIcon(MainWindow.radioChecked);
        innerPanel.add(warnState2Button1, new AbsoluteConstraints(230, 65, -1, 15));

        JLabel gpioLabel2 = new JLabel();
        gpioLabel2.setText("GPIO2");
        gpioLabel2.setVerticalAlignment(SwingConstants.TOP);
        gpioLabel2.setPreferredSize(new Dimension(29, 62));
        innerPanel.add(gpioLabel2, new AbsoluteConstraints(10, 105, 50, 15));

        gpioDescription2.setFont(new Font("Arial", 0, 12));
        gpioDescription2.setForeground(new Color(88, 99, 105));
        gpioDescription2.setText("");
        gpioDescription2.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)
        ));
        gpioDescription2.setUI(new RoundFieldUI());
        innerPanel.add(gpioDescription2, new AbsoluteConstraints(60, 105, 420, 30));
        gpioDescription2.addKeyListener(new ValidationAdapter(gpioDescription2, 50, null));

        warnState2.setFont(new Font("Arial", 1, 13));
        warnState2.setForeground(new Color(88, 99, 105));
        warnState2.setHorizontalAlignment(SwingConstants.RIGHT);
        warnState2.setText(MainWindow.language[463]);
        warnState2.setVerticalAlignment(SwingConstants.TOP);
        innerPanel.add(warnState2, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 160, -1, 15));

        warnState0Button2.setBackground(new Color(242, 245, 236));
        warnGroup2.add(warnState0Button2);
        warnState0Button2.setSelected(true);
        warnState0Button2.setFont(new Font("Arial", 1, 13));
        warnState0Button2.setForeground(new Color(88, 99, 105));
        warnState0Button2.setText("0");
        warnState0Button2.setIcon(MainWindow.radio);
        warnState0Button2.setSelectedIcon(MainWindow.radioChecked);
        innerPanel.add(warnState0Button2, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 160, -1, 15));

        warnState1Button2.setBackground(new Color(242, 245, 236));
        warnGroup2.add(warnState1Button2);
        warnState1Button2.setFont(new Font("Arial", 1, 13));
        warnState1Button2.setForeground(new Color(88, 99, 105));
        warnState1Button2.setText("1");
        warnState1Button2.setIcon(MainWindow.radio);
        warnState1Button2.setSelectedIcon(MainWindow.radioChecked);
        innerPanel.add(warnState1Button2, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 160, -1, 15));

        warnState2Button2.setBackground(new Color(242, 245, 236));
        warnGroup2.add(warnState2Button2);
        warnState2Button2.setFont(new Font("Arial", 1, 13));
        warnState2Button2.setForeground(new Color(88, 99, 105));
        warnState2Button2.setText(MainWindow.language[471]);
        warnState2Button2.setIcon(MainWindow.radio);
        warnState2Button2.setSelectedIcon(MainWindow.radioChecked);
        innerPanel.add(warnState2Button2, new org.netbeans.lib.awtextra.AbsoluteConstraints(230, 160, -1, 15));

        JLabel gpioLabel3 = new JLabel();
        gpioLabel3.setText("GPIO3");
        gpioLabel3.setVerticalAlignment(SwingConstants.TOP);
        gpioLabel3.setPreferredSize(new Dimension(29, 62));
        innerPanel.add(gpioLabel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 200, 50, 15));

        gpioDescription3.setFont(new Font("Arial", 0, 12));
        gpioDescription3.setForeground(new Color(88, 99, 105));
        gpioDescription3.setText("");
        gpioDescription3.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)
        ));
        gpioDescription3.setUI(new RoundFieldUI());
        innerPanel.add(gpioDescription3, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 200, 420, 30));
        gpioDescription3.addKeyListener(new ValidationAdapter(gpioDescription3, 50, null));

        warnState3.setFont(new Font("Arial", 1, 13));
        warnState3.setForeground(new Color(88, 99, 105));
        warnState3.setHorizontalAlignment(SwingConstants.RIGHT);
        warnState3.setText(MainWindow.language[463]);
        warnState3.setVerticalAlignment(SwingConstants.TOP);
        innerPanel.add(warnState3, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 255, -1, 15));

        warnState0Button3.setBackground(new Color(242, 245, 236));
        warnGroup3.add(warnState0Button3);
        warnState0Button3.setSelected(true);
        warnState0Button3.setFont(new Font("Arial", 1, 13));
        warnState0Button3.setForeground(new Color(88, 99, 105));
        warnState0Button3.setText("0");
        warnState0Button3.setIcon(MainWindow.radio);
        warnState0Button3.setSelectedIcon(MainWindow.radioChecked);
        innerPanel.add(warnState0Button3, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 255, -1, 15));

        warnState1Button3.setBackground(new Color(242, 245, 236));
        warnGroup3.add(warnState1Button3);
        warnState1Button3.setFont(new Font("Arial", 1, 13));
        warnState1Button3.setForeground(new Color(88, 99, 105));
        warnState1Button3.setText("1");
        warnState1Button3.setIcon(MainWindow.radio);
        warnState1Button3.setSelectedIcon(MainWindow.radioChecked);
        innerPanel.add(warnState1Button3, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 255, -1, 15));

        warnState2Button3.setBackground(new Color(242, 245, 236));
        warnGroup3.add(warnState2Button3);
        warnState2Button3.setFont(new Font("Arial", 1, 13));
        warnState2Button3.setForeground(new Color(88, 99, 105));
        warnState2Button3.setText(MainWindow.language[471]);
        warnState2Button3.setIcon(MainWindow.radio);
        warnState2Button3.setSelectedIcon(MainWindow.radioChecked);
        innerPanel.add(warnState2Button3, new AbsoluteConstraints(230, 255, -1, 15));

        JSeparator separator = new JSeparator();
        separator.setOrientation(SwingConstants.VERTICAL);
        // A vertical divider at x=520 splits the GPIO rows from the delay and interval settings on
        // the right; the negative y makes it reach the top edge.
        innerPanel.add(separator, new org.netbeans.lib.awtextra.AbsoluteConstraints(520, -8, 2, 290));

        warnIfTime.setBackground(new Color(241, 241, 241));
        warnIfTime.setFont(new Font("Arial", 1, 13));
        warnIfTime.setForeground(new Color(88, 99, 105));
        warnIfTime.setText(MainWindow.language[464]);
        warnIfTime.setIcon(new ImageIcon("pic/uncheck.png"));
        warnIfTime.setSelectedIcon(new ImageIcon("pic/check.png"));
        // Only toggles whether secondsField is enabled; its text is kept while unchecked, and save
        // ignores it in that case.
        warnIfTime.addActionListener((ActionEvent evt) -> {
            secondsField.setEnabled(warnIfTime.isSelected());
        });
        innerPanel.add(warnIfTime, new org.netbeans.lib.awtextra.AbsoluteConstraints(540, 2, 320, 30));

        // Mirrors the box, which starts unchecked, so the field starts disabled.
        secondsField.setEnabled(warnIfTime.isSelected());
        secondsField.setFont(new Font("Arial", 0, 12));
        secondsField.setForeground(new Color(88, 99, 105));
        secondsField.setText("");
        secondsField.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)
        ));
        secondsField.setUI(new RoundFieldUI());
        innerPanel.add(secondsField, new org.netbeans.lib.awtextra.AbsoluteConstraints(880, 10, 50, 15));
        // The key filter admits only the digit class given here.
        secondsField.addKeyListener(new ValidationAdapter(secondsField, 3, "[0-9]"));

        sec1.setFont(new Font("Arial", 1, 13));
        sec1.setForeground(new Color(88, 99, 105));
        sec1.setHorizontalAlignment(SwingConstants.LEFT);
        sec1.setText(MainWindow.language[470]);
        sec1.setToolTipText("");
        innerPanel.add(sec1, new org.netbeans.lib.awtextra.AbsoluteConstraints(940, 10, 90, 15));

        autoGpio.setBackground(new Color(241, 241, 241));
        autoGpio.setFont(new Font("Arial", 1, 13));
        autoGpio.setForeground(new Color(88, 99, 105));
        autoGpio.setSelected(false);
        autoGpio.setText(MainWindow.language[465]);
        autoGpio.setIcon(new ImageIcon("pic/uncheck.png"));
        autoGpio.setSelectedIcon(new ImageIcon("pic/check.png"));
        // Enables only the slider; autoTime is never made editable by this box, so the interval is
        // always picked with the slider.
        autoGpio.addActionListener((ActionEvent evt) -> {
            slider1.setEnabled(autoGpio.isSelected());
        });
        innerPanel.add(autoGpio, new org.netbeans.lib.awtextra.AbsoluteConstraints(540, 40, 490, 30));

        every.setFont(new Font("Arial", 1, 13));
        every.setForeground(new Color(88, 99, 105));
        every.setHorizontalAlignment(SwingConstants.LEFT);
        every.setText(MainWindow.language[414]);
        every.setToolTipText("");
        innerPanel.add(every, new org.netbeans.lib.awtextra.AbsoluteConstraints(540, 70, 60, 20));

        // Evaluated once while autoGpio is still unchecked, so autoTime stays read-only and only
        // displays the slider value.
        autoTime.setEditable(autoGpio.isSelected());
        autoTime.setFont(new Font("Arial", 0, 12));
        autoTime.setForeground(new Color(102, 102, 102));
        autoTime.setHorizontalAlignment(SwingConstants.CENTER);
        autoTime.setToolTipText("");
        autoTime.setPreferredSize(new Dimension(167, 20));
        autoTime.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)
        ));
        autoTime.setUI(new RoundFieldUI());
        innerPanel.add(autoTime, new org.netbeans.lib.awtextra.AbsoluteConstraints(620, 70, 70, 20));

        minutes.setFont(new Font("Arial", 1, 13));
        minutes.setForeground(new Color(88, 99, 105));
        minutes.setHorizontalAlignment(SwingConstants.LEFT);
        minutes.setText(MainWindow.language[408]);
        minutes.setToolTipText("");
        innerPanel.add(minutes, new org.netbeans.lib.awtextra.AbsoluteConstraints(700, 70, 50, 20));

        // Disabled until autoGpio is checked or init loads a stored interval.
        slider1.setEnabled(false);
        slider1.setBackground(new Color(241, 241, 241));
        slider1.setForeground(new Color(102, 102, 102));
        // JSlider keeps its value inside 2..60, so an out-of-range interval passed to setValue is
        // shown at the nearer end.
        slider1.setMaximum(60);
        slider1.setMinimum(2);
        slider1.setMinorTickSpacing(2);
        slider1.setUI(new MySliderUI(slider1));
        // Fires on every value change, keeping autoTime in step; save reads slider1.getValue(),
        // not autoTime's text.
        slider1.addChangeListener((ChangeEvent evt) -> {
            autoTime.setText(String.valueOf(slider1.getValue()));
        });
        innerPanel.add(slider1, new org.netbeans.lib.awtextra.AbsoluteConstraints(760, 70, 270, 20));

        // The GPIO area ends at y=340, just above the delivery header at y=350.
        innerPanel.setBounds(0, 0, 1030, 340);
        
        panel.add(innerPanel);

        JPanel delPanel = new JPanel();
        
        GradientPanel deliveryPanel = new GradientPanel(false, false, false);
        deliveryPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, new Color(160, 159, 159)));
        deliveryPanel.setPreferredSize(new Dimension(978, 26));
        
        deliveryHeaderLabel.setFont(new Font("Arial", 1, 13));
        deliveryHeaderLabel.setForeground(new Color(70, 68, 68));
        deliveryHeaderLabel.setHorizontalAlignment(SwingConstants.CENTER);
        deliveryHeaderLabel.setText(MainWindow.language[468]);
        
        // GroupLayout stretches the caption across the header between the default container gaps
        // and fills its full height.
        GroupLayout deliveryPanelLayout = new GroupLayout(deliveryPanel);
        deliveryPanel.setLayout(deliveryPanelLayout);
        deliveryPanelLayout.setHorizontalGroup(
            deliveryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, deliveryPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(deliveryHeaderLabel, GroupLayout.DEFAULT_SIZE, 1021, Short.MAX_VALUE)
                .addContainerGap())
        );
        deliveryPanelLayout.setVerticalGroup(
            deliveryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(deliveryHeaderLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        panel.add(deliveryPanel);
        deliveryPanel.setBounds(0, 350, 1041, 26);

        delPanel.setOpaque(false);
        delPanel.setLayout(null);
        
        JPanel mailPanel = new JPanel();
        mailPanel.setOpaque(false);
        mailPanel.setLayout(new AbsoluteLayout());
        
        mailSendBox.setBackground(new Color(241, 241, 241));
        mailSendBox.setFont(new Font("Arial", 1, 13));
        mailSendBox.setForeground(new Color(88, 99, 105));
        mailSendBox.setText("");
        mailSendBox.setIcon(new ImageIcon("pic/uncheck.png"));
        mailSendBox.setSelectedIcon(new ImageIcon("pic/check.png"));
        // The static handler keeps the mail field and the mail time controls in step with this
        // box.
        mailSendBox.addActionListener(DeliveryPanel::mailBoxActionPerfomed);
        
        mailPanel.add(mailSendBox, new AbsoluteConstraints(0, 20, -1, -1));
        
        JLabel letterIcon = new JLabel();
        letterIcon.setText("");
        letterIcon.setVerticalAlignment(SwingConstants.TOP);
        letterIcon.setPreferredSize(new Dimension(29, 62));
        letterIcon.setIcon(new ImageIcon("pic/letter.png"));
        
        mailPanel.add(letterIcon, new AbsoluteConstraints(35, 20, 50, 50));
        
        JLabel mailLabel = new JLabel();
        mailLabel.setFont(new Font("Arial", 1, 13));
        mailLabel.setForeground(new Color(88, 99, 105));
        mailLabel.setText("Email");
        
        mailPanel.add(mailLabel, new AbsoluteConstraints(85, 28, 50, -1));
        
        mailField.setFont(new Font("Arial", 0, 12));
        mailField.setForeground(new Color(88, 99, 105));
        mailField.setText("");
        mailField.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)
        ));
        mailField.setUI(new RoundFieldUI());
        // The box starts unchecked, so the field starts disabled until the user or init checks it.
        mailField.setEnabled(mailSendBox.isSelected());
        // The pattern text is used as the per-character filter, allowing comma-separated addresses
        // to be typed.
        mailField.addKeyListener(new ValidationAdapter(mailField, -1, emailPattern.pattern()));
        
        mailPanel.add(mailField, new AbsoluteConstraints(135, 20, 300, 30));
        
        delPanel.add(mailPanel);
        // The email block occupies the right half of the delivery area.
        mailPanel.setBounds(550, 30, 440, 100);
        
        // SMS time window: hour and minute fields for the start at x=120/160 and the end at
        // x=230/268, with the colon labels between them.
        JPanel jPanel = new JPanel();
        jPanel.setOpaque(false);
        jPanel.setLayout(new AbsoluteLayout());
        
        JLabel doubleDots = new JLabel();
        doubleDots.setFont(new Font("Arial", 1, 13));
        doubleDots.setForeground(new Color(88, 99, 105));
        doubleDots.setText(":");
        
        jPanel.add(doubleDots, new AbsoluteConstraints(150, 40, -1, -1));
        
        JLabel doubleDots2 = new JLabel();
        doubleDots2.setFont(new Font("Arial", 1, 13));
        doubleDots2.setForeground(new Color(88, 99, 105));
        doubleDots2.setText(":");
        
        jPanel.add(doubleDots2, new AbsoluteConstraints(258, 40, -1, -1));
        
        delTillMField.setFont(new Font("Arial", 0, 12));
        delTillMField.setForeground(new Color(88, 99, 105));
        delTillMField.setText("");
        // All four range fields start disabled; timeCheck enables them only when both the SMS box
        // and its time box are checked.
        delTillMField.setEnabled(false);
        delTillMField.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)
        ));
        delTillMField.setUI(new RoundFieldUI());
        // Hours and minutes each take digits only; whether the pair forms a valid time is checked
        // later with Validation.isTime.
        delTillMField.addKeyListener(new ValidationAdapter(delTillMField, 2, "[0-9]"));

        jPanel.add(delTillMField, new AbsoluteConstraints(268, 40, 24, 20));
        
        delSinceMField.setFont(new Font("Arial", 0, 12));
        delSinceMField.setForeground(new Color(88, 99, 105));
        delSinceMField.setText("");
        delSinceMField.setEnabled(false);
        delSinceMField.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)
        ));
        delSinceMField.setUI(new RoundFieldUI());
        delSinceMField.addKeyListener(new ValidationAdapter(delSinceMField, 2, "[0-9]"));

        jPanel.add(delSinceMField, new AbsoluteConstraints(160, 40, 24, 20));
        
        delTillHField.setFont(new Font("Arial", 0, 12));
        delTillHField.setForeground(new Color(88, 99, 105));
        delTillHField.setText("");
        delTillHField.setEnabled(false);
        delTillHField.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)
        ));
        delTillHField.setUI(new RoundFieldUI());
        delTillHField.addKeyListener(new ValidationAdapter(delTillHField, 2, "[0-9]"));

        jPanel.add(delTillHField, new AbsoluteConstraints(230, 40, 24, 20));
        
        delSinceHField.setFont(new Font("Arial", 0, 12));
        delSinceHField.setForeground(new Color(88, 99, 105));
        delSinceHField.setText("");
        delSinceHField.setEnabled(false);
        delSinceHField.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)
        ));
        delSinceHField.setUI(new RoundFieldUI());
        delSinceHField.addKeyListener(new ValidationAdapter(delSinceHField, 2, "[0-9]"));

        jPanel.add(delSinceHField, new AbsoluteConstraints(120, 40, 24, 20));
        
        delTimeCheck.setBackground(new Color(241, 241, 241));
        delTimeCheck.setFont(new Font("Arial", 1, 13));
        delTimeCheck.setForeground(new Color(88, 99, 105));
        delTimeCheck.setText(MainWindow.language[265]);
        delTimeCheck.setDisabledIcon(new ImageIcon("pic/uncheckDis.png"));
        delTimeCheck.setIcon(new ImageIcon("pic/uncheck.png"));
        delTimeCheck.setSelectedIcon(new ImageIcon("pic/check.png"));
        // smsSendBox is still unchecked here, so the time-window box starts disabled.
        delTimeCheck.setEnabled(smsSendBox.isSelected());
        // Instance method reference; the handler only calls the static timeCheck with the SMS
        // range fields.
        delTimeCheck.addActionListener(this::delTimeCheckActionPerformed);

        jPanel.add(delTimeCheck, new AbsoluteConstraints(55, 10, 340, -1));
        
        since.setFont(new Font("Arial", 1, 13));
        since.setForeground(new Color(88, 99, 105));
        since.setHorizontalAlignment(SwingConstants.RIGHT);
        since.setText(MainWindow.language[94]);
        
        jPanel.add(since, new AbsoluteConstraints(60, 40, 54, -1));
        
        till.setFont(new Font("Arial", 1, 13));
        till.setForeground(new Color(88, 99, 105));
        till.setHorizontalAlignment(SwingConstants.RIGHT);
        till.setText(MainWindow.language[97]);
        
        jPanel.add(till, new AbsoluteConstraints(190, 40, 32, -1));
        
        JLabel clockLabel2 = new JLabel();
        clockLabel2.setText("");
        clockLabel2.setVerticalAlignment(SwingConstants.TOP);
        clockLabel2.setPreferredSize(new Dimension(29, 62));
        clockLabel2.setIcon(new ImageIcon("pic/clock2.png"));
        
        jPanel.add(clockLabel2, new AbsoluteConstraints(10, 5, 50, -1));
        
        delPanel.add(jPanel);
        
        jPanel.setBounds(80, 90, 440, 70);
        
        // Email time window, laid out with the same offsets as the SMS one.
        JPanel mailClockPanel = new JPanel();
        mailClockPanel.setOpaque(false);
        mailClockPanel.setLayout(new AbsoluteLayout());
        
        JLabel doubleDots3 = new JLabel();
        doubleDots3.setFont(new Font("Arial", 1, 13));
        doubleDots3.setForeground(new Color(88, 99, 105));
        doubleDots3.setText(":");
        
        mailClockPanel.add(doubleDots3, new AbsoluteConstraints(150, 40, -1, -1));
        
        JLabel doubleDots4 = new JLabel();
        doubleDots4.setFont(new Font("Arial", 1, 13));
        doubleDots4.setForeground(new Color(88, 99, 105));
        doubleDots4.setText(":");
        
        mailClockPanel.add(doubleDots4, new AbsoluteConstraints(258, 40, -1, -1));
        
        delMailTillMField.setFont(new Font("Arial", 0, 12));
        delMailTillMField.setForeground(new Color(88, 99, 105));
        delMailTillMField.setText("");
        delMailTillMField.setEnabled(false);
        delMailTillMField.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)
        ));
        delMailTillMField.setUI(new RoundFieldUI());
        delMailTillMField.addKeyListener(new ValidationAdapter(delMailTillMField, 2, "[0-9]"));

        mailClockPanel.add(delMailTillMField, new AbsoluteConstraints(268, 40, 24, 20));
        
        delMailSinceMField.setFont(new Font("Arial", 0, 12));
        delMailSinceMField.setForeground(new Color(88, 99, 105));
        delMailSinceMField.setText("");
        delMailSinceMField.setEnabled(false);
        delMailSinceMField.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)
        ));
        delMailSinceMField.setUI(new RoundFieldUI());
        delMailSinceMField.addKeyListener(new ValidationAdapter(delMailSinceMField, 2, "[0-9]"));
        
        mailClockPanel.add(delMailSinceMField, new AbsoluteConstraints(160, 40, 24, 20));
        
        delMailTillHField.setFont(new Font("Arial", 0, 12));
        delMailTillHField.setForeground(new Color(88, 99, 105));
        delMailTillHField.setText("");
        delMailTillHField.setEnabled(false);
        delMailTillHField.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)
        ));
        delMailTillHField.setUI(new RoundFieldUI());
        delMailTillHField.addKeyListener(new ValidationAdapter(delMailTillHField, 2, "[0-9]"));
        
        mailClockPanel.add(delMailTillHField, new AbsoluteConstraints(230, 40, 24, 20));
        
        mailClockPanel.add(doubleDots3, new AbsoluteConstraints(150, 40, -1, -1));
        
        delMailSinceHField.setFont(new Font("Arial", 0, 12));
        delMailSinceHField.setForeground(new Color(88, 99, 105));
        delMailSinceHField.setText("");
        delMailSinceHField.setEnabled(false);
        delMailSinceHField.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)
        ));
        delMailSinceHField.setUI(new RoundFieldUI());
        delMailSinceHField.addKeyListener(new ValidationAdapter(delMailSinceHField, 2, "[0-9]"));
        
        mailClockPanel.add(delMailSinceHField, new AbsoluteConstraints(120, 40, 24, 20));
        
        delTimeCheck2.setBackground(new Color(241, 241, 241));
        delTimeCheck2.setFont(new Font("Arial", 1, 13));
        delTimeCheck2.setForeground(new Color(88, 99, 105));
        delTimeCheck2.setText(MainWindow.language[265]);
        delTimeCheck2.setDisabledIcon(new ImageIcon("pic/uncheckDis.png"));
        delTimeCheck2.setIcon(new ImageIcon("pic/uncheck.png"));
        delTimeCheck2.setSelectedIcon(new ImageIcon("pic/check.png"));
        // mailSendBox is still unchecked here, so this box starts disabled.
        delTimeCheck2.setEnabled(mailSendBox.isSelected());
        delTimeCheck2.addActionListener(this::delTimeCheck2ActionPerformed);

        mailClockPanel.add(delTimeCheck2, new AbsoluteConstraints(55, 10, 340, -1));
        
        since2.setFont(new Font("Arial", 1, 13));
        since2.setForeground(new Color(88, 99, 105));
        since2.setHorizontalAlignment(SwingConstants.RIGHT);
        since2.setText(MainWindow.language[94]);
        
        mailClockPanel.add(since2, new AbsoluteConstraints(60, 40, 54, -1));

        till2.setFont(new Font("Arial", 1, 13));
        till2.setForeground(new Color(88, 99, 105));
        till2.setHorizontalAlignment(SwingConstants.RIGHT);
        till2.setText(MainWindow.language[97]);
        
        mailClockPanel.add(till2, new AbsoluteConstraints(190, 40, 32, -1));

        JLabel clockLabel3 = new JLabel();
        clockLabel3.setText("");
        clockLabel3.setVerticalAlignment(SwingConstants.TOP);
        clockLabel3.setPreferredSize(new Dimension(29, 62));
        clockLabel3.setIcon(new ImageIcon("pic/clock2.png"));

        mailClockPanel.add(clockLabel3, new AbsoluteConstraints(10, 5, 50, -1));
        
        delPanel.add(mailClockPanel);
        // Placed at x=595 to sit under the email block, mirroring the SMS window at x=80.
        mailClockPanel.setBounds(595, 90, 440, 70);

        JLabel phoneIcon = new JLabel();
        phoneIcon.setText("");
        phoneIcon.setVerticalAlignment(SwingConstants.TOP);
        phoneIcon.setPreferredSize(new Dimension(19, 62));
        phoneIcon.setIcon(new ImageIcon("pic/phonew.png"));
        
        delPanel.add(phoneIcon);
        phoneIcon.setBounds(45, 50, 20, 62);
        
        smsSendBox.setBackground(new Color(241, 241, 241));
        smsSendBox.setFont(new Font("Arial", 1, 13));
        smsSendBox.setForeground(new Color(88, 99, 105));
        smsSendBox.setSelected(false);
        smsSendBox.setText("");
        smsSendBox.setIcon(new ImageIcon("pic/uncheck.png"));
        smsSendBox.setSelectedIcon(new ImageIcon("pic/check.png"));
        // The static handler keeps the phone field and the SMS time controls in step with this
        // box.
        smsSendBox.addActionListener(DeliveryPanel::smsBoxActionPerfomed);

        delPanel.add(smsSendBox);
        smsSendBox.setBounds(10, 50, 25, 25);

        delPhoneText.setFont(new Font("Arial", 1, 13));
        delPhoneText.setForeground(new Color(88, 99, 105));
        delPhoneText.setHorizontalAlignment(SwingConstants.RIGHT);
        delPhoneText.setText("<html><div align=\"right\">"+ MainWindow.language[267] +"</div></html>");
        delPhoneText.setVerticalAlignment(SwingConstants.TOP);
        delPhoneText.setIconTextGap(0);
        delPanel.add(delPhoneText);
        delPhoneText.setBounds(80, 50, 90, 40);
        
        delPhoneField.setFont(new Font("Arial", 0, 12));
        delPhoneField.setForeground(new Color(88, 99, 105));
        delPhoneField.setText("");
        delPhoneField.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 1)
        ));
        delPhoneField.setUI(new RoundFieldUI());
        // Disabled at start for the same reason as the mail field: its box starts unchecked.
        delPhoneField.setEnabled(smsSendBox.isSelected());
        delPanel.add(delPhoneField);
        delPhoneField.setBounds(180, 50, 300, 27);
        // Allows digits, plus, comma and space, which is enough for a comma-separated list of
        // international numbers that save later splits on commas.
        delPhoneField.addKeyListener(new ValidationAdapter(delPhoneField, -1, "[+0-9, ]"));

        JLabel telExample = new JLabel();
        telExample.setFont(new Font("Arial", 2, 12));
        telExample.setForeground(new Color(88, 99, 105));
        // A sample text showing the expected comma-and-space separated format that save splits.
        telExample.setText("+79110000000, +79110000001");
        delPanel.add(telExample);
        telExample.setBounds(180, 80, 230, 15);

        JLabel mailExample = new JLabel();
        mailExample.setFont(new Font("Arial", 2, 12));
        mailExample.setForeground(new Color(88, 99, 105));
        mailExample.setText("example@yandex.ru, ex4mpl_e@gmail.com");
        delPanel.add(mailExample);
        mailExample.setBounds(685, 80, 300, 15);
        
        saveDelSetBut.setFont(new Font("Arial", 1, 12));
        saveDelSetBut.setForeground(new Color(70, 68, 68));
        saveDelSetBut.setPreferredSize(new Dimension(146, 20));
        saveDelSetBut.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)
        ));
        // Validates and sends the settings; see saveDelSetButActionPerformed.
        saveDelSetBut.addActionListener(this::saveDelSetButActionPerformed);
        
        delPanel.add(saveDelSetBut);
        saveDelSetBut.setBounds(440, 205, 146, 20);
        
        delSetSavedLabel.setFont(new Font("Arial", 3, 13));
        delSetSavedLabel.setForeground(new Color(88, 99, 105));
        delSetSavedLabel.setHorizontalAlignment(SwingConstants.CENTER);
        delSetSavedLabel.setText(MainWindow.language[145]);
        delSetSavedLabel.setVisible(false);
        
        delPanel.add(delSetSavedLabel);
        delSetSavedLabel.setBounds(350, 230, 320, 15);
        
        panel.add(delPanel);
        // The delivery area starts at the same y as its header; its own contents begin 30 or more
        // pixels down, so the header strip stays visible.
        delPanel.setBounds(0, 350, 1030, 246);
        
        add(panel);
        // 36 places the panel right under the header (10 plus its height 26), and 1043 matches the
        // header's width so both stay aligned when centred.
        panel.setBounds(70, 36, 1043, 598);
    }
    
    /**
     * Resets texts to empty and check boxes to unchecked, and disables the slider. Radio
     * selections, field enabled states, the slider value, gpioRules, gpioNames and warnDelay are
     * left as they were; init refills those afterwards.
     */
    public static void clearSet() {
        delSinceMField.setText("");
        delTillMField.setText("");
        delSinceHField.setText("");
        delTillHField.setText("");
        delTimeCheck.setSelected(false);
        delMailSinceMField.setText("");
        delMailTillMField.setText("");
        delMailSinceHField.setText("");
        delMailTillHField.setText("");
        delTimeCheck2.setSelected(false);
        delPhoneField.setText("");
        mailField.setText("");
        gpioDescription1.setText("");
        gpioDescription2.setText("");
        gpioDescription3.setText("");
        warnIfTime.setSelected(false);
        secondsField.setText("");
        slider1.setEnabled(false);
        autoTime.setText("");
        mailSendBox.setSelected(false);
        smsSendBox.setSelected(false);
        autoGpio.setSelected(false);
    }

    /**
     * Re-reads every caption from MainWindow.language, so it must be called after that array has
     * been replaced with the new language.
     */
    public static void setLanguage(){
        servHeaderLabel1.setText(MainWindow.language[462]);
        warnState.setText(MainWindow.language[463]);
        warnState2Button1.setText(MainWindow.language[471]);
        warnState2.setText(MainWindow.language[463]);
        warnState2Button2.setText(MainWindow.language[471]);
        warnState3.setText(MainWindow.language[463]);
        warnState2Button3.setText(MainWindow.language[471]);
        servHeaderLabel2.setText(MainWindow.language[401]);
        warnIfTime.setText(MainWindow.language[464]);
        sec1.setText(MainWindow.language[470]);
        autoGpio.setText(MainWindow.language[465]);
        every.setText(MainWindow.language[414]);
        minutes.setText(MainWindow.language[408]);
        deliveryHeaderLabel.setText(MainWindow.language[468]);
        // The HTML wrapper lets a long caption wrap onto a second line inside the 90-pixel label,
        // kept right-aligned next to the phone field.
        delPhoneText.setText("<html><div align=\"right\">"+MainWindow.language[267]+"</div></html>");
        delTimeCheck.setText(MainWindow.language[265]);
        till.setText(MainWindow.language[97]);
        since.setText(MainWindow.language[94]);
        delTimeCheck2.setText(MainWindow.language[469]);
        till2.setText(MainWindow.language[97]);
        since2.setText(MainWindow.language[94]);
        saveDelSetBut.setText(MainWindow.language[202]);
        delSetSavedLabel.setText(MainWindow.language[145]);
    }

    /**
     * Returns the description stored for the input, or an empty string when nothing has been saved
     * or loaded for that number.
     */
    public static String getGpioLabel(byte gpio){
        return gpioNames.getOrDefault(gpio, "");
    }

    /**
     * Mail time box handler: switches the four mail range fields together with the box.
     */
    private void delTimeCheck2ActionPerformed(ActionEvent actionEvent) {
        timeCheck(delTimeCheck2.isSelected(), delMailSinceHField, delMailSinceMField, delMailTillHField, delMailTillMField);
    }

   /**
    * Sets all four given fields to the same enabled state; it is used for both the SMS and the
    * mail ranges, and their text is kept when disabling.
    */
   private static void timeCheck(boolean isSelected, JTextField delMailSinceHField, JTextField delMailSinceMField, JTextField delMailTillHField, JTextField delMailTillMField) {
        if (isSelected){
            delMailSinceHField.setEnabled(true);
            delMailSinceMField.setEnabled(true);
            delMailTillHField.setEnabled(true);
            delMailTillMField.setEnabled(true);
        }
        else{
            delMailSinceHField.setEnabled(false);
            delMailSinceMField.setEnabled(false);
            delMailTillHField.setEnabled(false);
            delMailTillMField.setEnabled(false);
        }
    }

    /**
     * Unchecking SMS disables the phone field, the time box and the range fields but keeps their
     * text and the time box's check, so checking SMS again restores the earlier state. The range
     * fields are enabled only when both boxes are checked.
     */
    private static void smsBoxActionPerfomed(ActionEvent actionEvent){
        delPhoneField.setEnabled(smsSendBox.isSelected());
        delTimeCheck.setEnabled(smsSendBox.isSelected());
        timeCheck(smsSendBox.isSelected() && delTimeCheck.isSelected()
                , delSinceHField, delSinceMField, delTillHField, delTillMField);
    }

    /**
     * Same logic as the SMS handler, applied to the mail field and the mail time window.
     */
    private static void mailBoxActionPerfomed(ActionEvent actionEvent){
        mailField.setEnabled(mailSendBox.isSelected());
        delTimeCheck2.setEnabled(mailSendBox.isSelected());
        timeCheck(mailSendBox.isSelected() && delTimeCheck2.isSelected()
                , delMailSinceHField, delMailSinceMField, delMailTillHField, delMailTillMField);
    }

    /**
     * Returns true without reading the fields when the time box is unchecked. Otherwise it tests
     * the start pair and the end pair separately with Validation.isTime, marks both fields of each
     * failing pair and returns false. It never marks fields as valid; the caller clears marks
     * beforehand.
     */
    private boolean checkSelected(JCheckBox check, JTextField hhSince, JTextField mmSince, JTextField hhTill, JTextField mmTill){
        boolean valid = true;
        if (check.isSelected()) {
            if (!Validation.isTime(hhSince.getText(), mmSince.getText(), false)) {
                MainWindow.showValid(hhSince, false);
                MainWindow.showValid(mmSince, false);
                valid = false;
            }
            if (!Validation.isTime(hhTill.getText(), mmTill.getText(), false)) {
                MainWindow.showValid(hhTill, false);
                MainWindow.showValid(mmTill, false);
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Appends exactly three entries: the field text, "+" or "-" for the send box, and the range or
     * an empty string. The range is written end first, then start. For example, start 08:30 and
     * end 20:00 gives "20:00-08:30", which setTimeFields reads back by fixed offsets.
     */
    private void setTimeList(LinkedList<String> set, JTextField field, JCheckBox check, JCheckBox checkTime,
                             JTextField hhSince, JTextField mmSince,JTextField hhTill, JTextField mmTill ){
        set.add(field.getText());
        //если включена в список отправки оповещений
        if (check.isSelected())
            set.add("+");
        else
            set.add("-");
        //в случае если включено дополнительное условие по времени, то добавляется диапазон времени оповещений
        if (checkTime.isSelected()) {
            // No padding is added, so the stored pieces are exactly what was typed into the four
            // fields.
            String tt = hhTill.getText() + ":" + mmTill.getText() + "-" + hhSince.getText() + ":" + mmSince.getText();
            set.add(tt);
        }
        else
            set.add("");
    }

    /**
     * Encodes a three-button group as 0, 1 or 3. The value 2 is never produced, and 3 is what
     * warnStateButtonInit maps back to the third button and what getGpioRule treats as "no alarm
     * rule".
     */
    private int getItemBySelected(JRadioButton b1, JRadioButton b2){
        return b1.isSelected() ? 0 : (b2.isSelected() ? 1 : 3);
    }

    /**
     * Validates every enabled section, and returns early on any error. On success it updates
     * gpioNames, gpioRules and warnDelay, builds the settings list in the same order init reads it
     * (without init's leading entry), sends it, and refreshes the device table through its model.
     */
    private void saveDelSetButActionPerformed(ActionEvent actionEvent) {
        //проверяется корректность настроек
        saveDelSetBut.setCursor(MainWindow.waitCursor);
        boolean valid = true;

        // Clears earlier error marks so that only the errors found in this pass are shown.
        MainWindow.showValid(secondsField, true);
        MainWindow.showValid(delPhoneField, true);
        MainWindow.showValid(mailField, true);

        MainWindow.showValid(delTillHField, true);
        MainWindow.showValid(delTillMField, true);
        MainWindow.showValid(delSinceHField, true);
        MainWindow.showValid(delSinceMField,true);

        //проверяется правильность выставленного значения задержки перед выводом сообщения об обнаружении тревожного кода на входе
        if (warnIfTime.isSelected()){
            // Parsing here only tests the number; the text is read again below and converted with
            // Long.parseLong.
            try {
                Integer.parseInt(secondsField.getText().trim());
            }catch (NumberFormatException e){
                MainWindow.showValid(secondsField, false);
                MainWindow.showError(MainWindow.language[53], MainWindow.language[12]);
                valid = false;
            }
        }

        //если задана отправка смс сообщений - то происходит проверка корректности заданного времени и номера мобильного телефона на который будет отсылаться смс оповещение
        if (smsSendBox.isSelected()) {
            // The &= operator always runs checkSelected, so its fields are marked even when an
            // earlier check has already failed.
            valid &= checkSelected(delTimeCheck, delSinceHField, delSinceMField, delTillHField, delTillMField);

            // Splits on a comma plus any following whitespace, so "+100, +200" gives two numbers.
            // String.split drops trailing empty pieces, and an empty field gives one empty entry,
            // which is still tested.
            String[] phones = delPhoneField.getText().trim().split(",[\\s]*");
            for (String n : phones) {
                // Stops at the first invalid number and marks the whole field.
                if (!Validation.isPhone(n.trim(), false)) {
                    MainWindow.showValid(delPhoneField, false);
                    valid = false;
                    break;
                }
            }
        }

        //если задана отправка email сообщений
        if (mailSendBox.isSelected()){
            valid &= checkSelected(delTimeCheck2, delMailSinceHField, delMailSinceMField, delMailTillHField, delMailTillMField);

            String[] emails = mailField.getText().trim().split(",[\\s]*");
            for (String n : emails) {
                if (!Validation.isEmail(n.trim())) {
                    MainWindow.showValid(mailField, false);
                    valid = false;
                    break;
                }
            }
        }

        // On failure the list is not built, and the maps and warnDelay keep their previous values.
        if (!valid){
            saveDelSetBut.setCursor(MainWindow.defaultCursor);
            //правило не проходит по проверке
            return;
        }

        // The order of entries here is the contract with init: three descriptions, three "n=v"
        // rules, the delay, the interval, then three entries for SMS and three for mail, 14 in
        // all.
        LinkedList<String> set = new LinkedList<>();
        //установка тревожных состояний GPIO
        set.add(gpioDescription1.getText());
        // Each name map update happens together with its list entry, so getGpioLabel reflects the
        // new names at once.
        gpioNames.put((byte)1, gpioDescription1.getText());
        set.add(gpioDescription2.getText());
        gpioNames.put((byte)2, gpioDescription2.getText());
        set.add(gpioDescription3.getText());
        gpioNames.put((byte)3, gpioDescription3.getText());
        // Rule entries take the form "number=value"; for example, input 2 with its third button
        // selected gives "2=3".
        set.add("1="+getItemBySelected(warnState0Button1, warnState1Button1));
        set.add("2="+getItemBySelected(warnState0Button2, warnState1Button2));
        set.add("3="+getItemBySelected(warnState0Button3, warnState1Button3));
        gpioRules.put((byte) 1, (byte) getItemBySelected(warnState0Button1, warnState1Button1));
        gpioRules.put((byte) 2, (byte) getItemBySelected(warnState0Button2, warnState1Button2));
        gpioRules.put((byte) 3, (byte) getItemBySelected(warnState0Button3, warnState1Button3));
        //установка задержки в сек перед выводом сообщения об обнаружении тревожного состояния
        String tmp = warnIfTime.isSelected() ? secondsField.getText() :
                longMaxValue;

        // The Long.MAX_VALUE marker parses to Long.MAX_VALUE and is kept as is. Entered seconds
        // become milliseconds: 15 becomes 15000.
        warnDelay = Long.parseLong(tmp);
        if (warnIfTime.isSelected())
            warnDelay *= 1000L;

        // The list carries the seconds text (or the marker), not milliseconds; init multiplies by
        // 1000 again when loading.
        set.add(tmp);
        // The interval is the slider's value when autoGpio is on, otherwise the same "off" marker.
        set.add(autoGpio.isSelected() ? String.valueOf(slider1.getValue()) :
                longMaxValue);

        // The SMS block must come before the mail block, because init reads them in that order.
        setTimeList(set, delPhoneField, smsSendBox, delTimeCheck, delSinceHField, delSinceMField, delTillHField, delTillMField);
        setTimeList(set, mailField, mailSendBox, delTimeCheck2, delMailSinceHField, delMailSinceMField, delMailTillHField, delMailTillMField);

        // Sends the list built above to the host connection.
        HostConnection.setMonitoringSet(set);
        ((DeviceTableModel) MainWindow.devicesTable.getModel()).fireWithSelect();
    }

    private void delTimeCheckActionPerformed(ActionEvent evt) {
        timeCheck(delTimeCheck.isSelected(), delSinceHField, delSinceMField, delTillHField, delTillMField);
    }

    /**
     * Centres the main panel and the header horizontally in a width w, keeping their y. For
     * example, w=1200 and width 1043 give x=(1200-1043)/2=78, with integer division.
     */
    public void setInnerLocation(int w) {
        panel.setLocation((w - panel.getWidth()) / 2, panel.getLocation().y);
        headerPanel.setLocation((w - headerPanel.getWidth()) / 2, headerPanel.getLocation().y);
    }
    
    /**
     * Consumes 15 entries from the front of the caller's list: one ignored entry, then the 14 that
     * save writes, in the same order. A shorter list makes LinkedList.removeFirst throw
     * NoSuchElementException partway through, leaving the widgets half-filled.
     */
    public static void init(LinkedList<String> set){
        //fields are cleared and set to default before filling
        clearSet();
        // The first entry is discarded without being read.
        set.removeFirst();
        gpioDescription1.setText(set.removeFirst());
        gpioNames.put((byte) 1, gpioDescription1.getText());
        gpioDescription2.setText(set.removeFirst());
        gpioNames.put((byte) 2, gpioDescription2.getText());
        gpioDescription3.setText(set.removeFirst());
        gpioNames.put((byte) 3, gpioDescription3.getText());
        warnStateButtonInit(set, warnState0Button1, warnState1Button1, warnState2Button1, (byte) 1);
        warnStateButtonInit(set, warnState0Button2, warnState1Button2, warnState2Button2, (byte) 2);
        warnStateButtonInit(set, warnState0Button3, warnState1Button3, warnState2Button3, (byte) 3);

        String tmp = set.removeFirst();
        // Parsed before the marker check; the marker parses to Long.MAX_VALUE, and any non-numeric
        // text throws NumberFormatException.
        warnDelay = Long.parseLong(tmp);

        if (tmp.equals(longMaxValue))
            warnIfTime.setSelected(false);
        else {
            warnIfTime.setSelected(true);
            secondsField.setEnabled(true);
            // The field shows seconds as stored, while warnDelay is converted to milliseconds on
            // the next line.
            secondsField.setText(tmp);
            // Example: a stored "10" shows 10 in the field and sets warnDelay to 10000.
            warnDelay *= 1000;
        }

        tmp = set.removeFirst();
        // A blank entry is treated the same as the marker, leaving auto mode off.
        if (tmp.equals(longMaxValue) || tmp.trim().isEmpty())
            autoGpio.setSelected(false);
        else {
            autoGpio.setSelected(true);
            slider1.setEnabled(true);
            autoTime.setText(tmp);
            // Integer.parseInt throws on non-numeric text; after autoTime is set, the slider's
            // change event can rewrite autoTime with a clamped value.
            slider1.setValue(Integer.parseInt(tmp));
        }
        // End fields are passed before start fields, matching the end-first range string written
        // by setTimeList.
        setTimeFields(set, delPhoneField, smsSendBox, delTimeCheck,
                delTillHField, delTillMField, delSinceHField, delSinceMField );

        setTimeFields(set, mailField, mailSendBox, delTimeCheck2,
                delMailTillHField, delMailTillMField, delMailSinceHField, delMailSinceMField);


        ((DeviceTableModel) MainWindow.devicesTable.getModel()).fireWithSelect();
    }

    /**
     * Reads one "n=v" entry and uses only the part after the first "="; the number before it is
     * ignored, and the index argument decides which map key is written. For example, "3=1" selects
     * the second button. An entry without "=" throws ArrayIndexOutOfBoundsException, and a
     * non-numeric value throws NumberFormatException.
     */
    private static void warnStateButtonInit(LinkedList<String> set, JRadioButton warnState0Button, JRadioButton warnState1Button, JRadioButton warnState2Button, byte index){
        byte i = Byte.parseByte(set.removeFirst().split("=", 2)[1]);
        switch (i){
            case 0:
                warnState0Button.setSelected(true);
                break;
            case 1:
                warnState1Button.setSelected(true);
                break;
            case 3:
                warnState2Button.setSelected(true);
                break;
            // Any other value leaves the group's previous selection unchanged but is still stored
            // in gpioRules below.
            default:
                break;
        }
        gpioRules.put(index, i);
    }

    /**
     * Reads three entries: the target text, "+" for send-on (anything else means off), and the
     * time range. The target field and the time box are enabled to match the send state. A
     * non-empty range is split at fixed offsets 0-2, 3-5, 6-8 and 9-11, so it must be in the
     * two-digit HH:MM-HH:MM form; for example "20:00-08:30" puts 20 and 00 in the first (end) pair
     * and 08 and 30 in the second (start) pair.
     */
    private static void setTimeFields(LinkedList<String> set, JTextField field, JCheckBox sendBox, JCheckBox checkBox,
                                      JTextField delMailTillHField, JTextField delMailTillMField,
                                      JTextField delMailSinceHField, JTextField delMailSinceMField){
        field.setText(set.removeFirst());
        sendBox.setSelected(set.removeFirst().equals("+"));
        field.setEnabled(sendBox.isSelected());
        checkBox.setEnabled(sendBox.isSelected());
        String tmp = set.removeFirst();
        // For an empty range the time box stays as clearSet left it, unchecked.
        if (!tmp.isEmpty()) {
            checkBox.setSelected(true);
            delMailTillHField.setEnabled(true);
            delMailTillHField.setText(tmp.substring(0, 2));
            delMailTillMField.setEnabled(true);
            delMailTillMField.setText(tmp.substring(3, 5));
            delMailSinceHField.setEnabled(true);
            delMailSinceHField.setText(tmp.substring(6, 8));
            delMailSinceMField.setEnabled(true);
            delMailSinceMField.setText(tmp.substring(9, 11));
        }
    }

    /**
     * Classifies a GPIO change. It returns 3 when the input's rule is the third choice or no rule
     * is stored, 2 when the state is not 0 or 1, 1 when the state equals the stored alarm level
     * and the change is older than warnDelay, and 0 otherwise.
     */
    public static byte getGpioRule(Command.GpioChange x){
        // Inputs with no entry count as rule 3, so before any save or init every change returns 3.
        if (gpioRules.getOrDefault(x.gpio, (byte)3) == (byte) 3)
            return 3;

        // Shifting right by one leaves 0 only for states 0 and 1; states 2 and 3 give 1 and return
        // 2.
        if ((x.state >> 1) != 0)
            return 2;

        // Example: rule 1, state 1, warnDelay 5000 and a change 8 seconds old gives 1; the same
        // change at 3 seconds old gives 0. When warnDelay is Long.MAX_VALUE, a positive server
        // time minus it is negative, so any non-negative change time gives 0.
        return (byte) ((gpioRules.get(x.gpio) == x.state && x.time < MainWindow.serverSettings.currentServerTimeMillis() - warnDelay) ? 1 : 0);
    }
}
