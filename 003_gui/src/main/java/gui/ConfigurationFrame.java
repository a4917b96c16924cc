/*
 * Builds the server settings window and writes its values to the service's configuration. On
 * construction it loads the window icons and lists the serial ports. It then reads the chosen
 * language dictionary into the shared language array, orders the language list so the chosen
 * language comes first, and lays out the Swing controls. Each time the window is shown,
 * formComponentShown refills every control from the settings stored through ParseFiles. Pressing
 * OK runs applySettings, which confirms with the user, stops the service, validates and
 * cross-checks ports and addresses, writes the config files and database parameters, reconnects to
 * MySQL and restarts the service. setLanguage reloads the static language array and pushes the new
 * texts into this frame, the tray menu and the dialogs reached through Tray.
 */
package gui;

import channelserver.DBHelper;

import gnu.io.CommPortIdentifier;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import utils.BareBonesBrowserLaunch;
import utils.Com0Com;
import utils.ComPair;
import utils.ComPortChecker;
import utils.Logger;
import utils.Netstat;
import utils.ParseFiles;
import utils.ServiceControl;
import utils.Validation;
import utils.ValidationAdapter;

public class ConfigurationFrame extends javax.swing.JFrame {

    /**
     * Holds the UI texts of the active language, one entry per line of the language file, indexed
     * by line position. There are 170 slots, so lines past the 170th are ignored. Other windows
     * read this static array, and setLanguage overwrites it in place rather than replacing it.
     */
    public static String[] language = new String[170];
    /**
     * Flag icons, one per entry of langs, built from pic/<language>.png; the constructor swaps
     * entries so the selected language's icon sits at index 0.
     */
    static ImageIcon[] langpics = null;
    /**
     * Language names taken from the file names in lang/ without the .ini suffix, excluding the
     * selected marker file; after construction the selected language comes first.
     */
    static String[] langs = null;
    /**
     * Name of the active language, read from selected.ini. When that file cannot be read, it is
     * set to the default dictionary's name. setLanguage replaces it.
     */
    private static String selectedLang = null;
    /**
     * Items of the serial port combo box. Index 0 is a single space that stands for no port, and
     * setComs rebuilds the whole array.
     */
    public String[] coms;
    public static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR), waitCursor = new Cursor(Cursor.WAIT_CURSOR);
    /**
     * Whether the chosen local serial port is checked before the service starts; loaded by
     * formComponentShown and taken from needComCheckBox when saving.
     */
    private boolean needCheckCom = false;
    /**
     * Set in applySettings to whether the service was running when it was stopped.
     * okButtonActionPerformed restarts the service if the flag is still true afterwards.
     * applySettings clears it once it has reached the point where it starts the service itself.
     */
    private boolean stoppedService = false;
    /**
     * Radio images shared by the new-device and socket button groups.
     */
    private static final ImageIcon uncheck = new ImageIcon("pic/radio.png");
    private static final ImageIcon check = new ImageIcon("pic/radioChecked.png");
    /**
     * Icons for this frame's title bar; the list is static, so each constructed frame appends its
     * two images again.
     */
    public static ArrayList<BufferedImage> windowIcons = new ArrayList<>();
    /**
     * Start and end colours of the gradient drawn on the OK and Cancel buttons.
     */
    public static final Color lButStartCol = new Color(250, 250, 250), lButEndCol = new Color(210, 210, 210);
    /**
     * Port numbers consulted by isPortUsed(int).
     */
    private static final Set<Integer> unavailiblePorts = new HashSet<>();

    /**
     * The order of steps matters here. The icons and the port list must exist before
     * initComponents reads windowIcons and coms, and the language array must be filled before
     * initComponents takes its texts from it. A language file that cannot be read is only logged,
     * leaving null entries in language.
     */
    public ConfigurationFrame() {
        loadIcons();
        setComs();
        try {
            // Only the first line of selected.ini under the server application directory is read.
            // If the file is missing, the IOException is logged and selectedLang stays null, which
            // sends the code below to the default dictionary.
            String fileName = ParseFiles.getServerAppDir() + "lang/selected.ini";
            InputStream is = new FileInputStream(fileName);
            InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr);
            selectedLang = br.readLine();
        } catch (IOException e) {
            Logger.log(e);
        }
        // First pass over lang/, relative to the working directory. It collects every name except
        // the selected marker, and the count of names sizes langpics.
        File file = new File("lang/");
        File[] list = file.listFiles();
        ArrayList<String> temp = new ArrayList<>();
        if (list != null) {
            for (File aList : list) {
                // Compares the part of the file name before the .ini suffix with the marker name
                // selected.
                if (!aList.getName().split(".ini")[0].equals("selected")) {
                    String s = aList.getName().split(".ini")[0];
                    temp.add(s);
                }
            }
        }
        langs = new String[temp.size()];
        temp.toArray(langs);
        langpics = new ImageIcon[langs.length];
        // A second listing of the same directory, used below to rebuild langs in display order;
        // temp is cleared so it can collect that order.
        File dir = new File("lang");
        String[] langstemp = dir.list();
   temp.clear();
        // Each dictionary line has the form key, space, text. split(" ", 2)[1] keeps everything
        // after the first space, so a text may itself contain spaces. A line with no space throws
        // ArrayIndexOutOfBoundsException, which the IOException handler does not catch.
        if (selectedLang == null) {
            try ( BufferedReader br2 = new BufferedReader(new InputStreamReader(new FileInputStream("lang/русский.ini"), StandardCharsets.UTF_8))) {
                String line = br2.readLine();
                for (int i = 0; i < language.length && line != null; i++, line = br2.readLine()) {
                    language[i] = line.trim().split(" ", 2)[1];
                }
            } catch (IOException ex) {
                Logger.log(ex);
            }
            // Records the default name so the reordering below can find and promote it.
            selectedLang = "русский";
        } else {
            try ( BufferedReader br2 = new BufferedReader(new InputStreamReader(new FileInputStream("lang/" + selectedLang + ".ini"), StandardCharsets.UTF_8))) {
                String line = br2.readLine();

                for (int i = 0; i < language.length && line != null; i++, line = br2.readLine()) {
                    language[i] = line.trim().split(" ", 2)[1];
                }
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
        // Second pass: j counts the real language files. When the selected language shows up at a
        // position other than 0, the current first name is appended at the end and the selected
        // name is put at 0, with the icons swapped the same way. Example with files a, b, c and
        // selected b: after a, temp is [a]. At b, temp becomes [a, a] and then [b, a]; langpics[1]
        // takes a's icon and langpics[0] b's. After c, temp is [b, a, c].
        int j = 0;
        if (langstemp != null) {
            for (int i = 0; i < langstemp.length; i++) {
                if (!langstemp[i].contains("selected")) {
                    if (langstemp[i].split(".ini")[0].equals(selectedLang) && j != 0) {
                        temp.add(temp.get(0));
                        langpics[j] = langpics[0];
                        temp.set(0, langstemp[i].split(".ini")[0]);
                        // The icon path uses langs from the first pass at the same index j, so
                        // both directory listings are expected to return the files in the same
                        // order.
                        langpics[0] = new ImageIcon("pic/" + langs[j] + ".png");
                    } else {
                        temp.add(langstemp[i].split(".ini")[0]);
                        langpics[j] = new ImageIcon("pic/" + langs[j] + ".png");
                    }
                    j++;
                }
            }
        }
        // Replaces langs with the reordered names, so the selected language is at index 0.
        langs = new String[temp.size()];
        temp.toArray(langs);

        initComponents();

        // Must run after initComponents, which sets EXIT_ON_CLOSE. With HIDE_ON_CLOSE, closing the
        // window only hides it, and the next showing refills it through formComponentShown.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    }

    /**
     * Loads the 20 and 40 pixel application icons into the shared windowIcons list. Both reads
     * happen before the first add, so if either fails the exception is logged and neither icon is
     * added.
     */
    private void loadIcons() {
        try {
            BufferedImage icon20 = ImageIO.read(new File("pic/icon20.png")),
                    icon40 = ImageIO.read(new File("pic/icon40.png"));
            windowIcons.add(icon20);
            windowIcons.add(icon40);
        } catch (IOException e) {
            Logger.log(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {
        newDevMode = new ButtonGroup();
        socketGroup = new ButtonGroup();
        jPanel1 = new JPanel();
        devicesAddressLabel = new JLabel();
        clientAddressLabel = new JLabel();
        devicesAddressField = new JTextField();
        clientAddressField = new JTextField();
        okButton = new GradientButton(language[5], null, lButStartCol, lButEndCol);
        cancelButton = new GradientButton(language[6], null, lButStartCol, lButEndCol);
        csdComLabel = new JLabel();
        csdComboBox = new JComboBox<>();
        needComCheckBox = new JCheckBox();
        needCheckPorts = new JCheckBox();
        isMonitoring = new JCheckBox();
        NewDevLabel = new JLabel();
        pLabel = new JLabel();
        p3Label = new JLabel();
        jSeparator5 = new JSeparator();
        jPanel2 = new JPanel();
        autoRadio = new JRadioButton();
        noRadio = new JRadioButton();
        requestRadio = new JRadioButton();
        mainMode = new JCheckBox();
        jSeparator6 = new JSeparator();
        jPanel3 = new JPanel();
        jLabel13 = new JLabel();
        jLabel15 = new JLabel();
        ipRange1Field = new JTextField();
        portRange1Field = new JTextField();
        jLabel26 = new JLabel();
        portRange2Field = new JTextField();
        comStartLabel = new JLabel();
        comStartField = new JTextField();
        openSockLab = new JLabel();
        onStartRadio = new JRadioButton();
        onConnRadio = new JRadioButton();
        loggers = new JCheckBox();
        jLabel14 = new JLabel();
        jSeparator7 = new JSeparator();
        dbLabel = new JLabel();
        dbHostLabel = new JLabel();
        dbUserLabel = new JLabel();
        dbHostField = new JTextField();
        dbUserField = new JTextField();
        dbPortLabel = new JLabel();
        dbPortField = new JTextField();
        dbPasswordLabel = new JLabel();
        dbPasswordField = new JPasswordField();
        jSeparator1 = new JSeparator();
        jPanel4 = new JPanel();
        histLab = new JLabel();
        histDaysField = new JTextField();
        daysLab = new JLabel();
        histWarnLab = new JLabel();
        support = new JLabel();

        // Replaced by HIDE_ON_CLOSE in the constructor once this method returns.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle(language[2]);
        setIconImages(windowIcons);
        setMinimumSize(new Dimension(640, 730));
        setResizable(false);
        // componentShown is the hook that reloads the stored settings every time the frame becomes
        // visible; componentResized leads to an empty method.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) {
                formComponentResized(evt);
            }
            public void componentShown(ComponentEvent evt) {
                formComponentShown(evt);
            }
        });
        getContentPane().setLayout(new AbsoluteLayout());

        jPanel1.setBackground(new Color(242, 245, 236));
        jPanel1.setFont(new Font("Arial", 1, 13));
        jPanel1.setMinimumSize(new Dimension(680, 743));
        jPanel1.setPreferredSize(new Dimension(680, 620));
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        devicesAddressLabel.setFont(new Font("Arial", 1, 13));
        devicesAddressLabel.setForeground(new Color(88, 99, 105));
        devicesAddressLabel.setText(language[3]);
        jPanel1.add(devicesAddressLabel, new AbsoluteConstraints(20, 45, 360, -1));

        clientAddressLabel.setFont(new Font("Arial", 1, 13));
        clientAddressLabel.setForeground(new Color(88, 99, 105));
        clientAddressLabel.setText(language[4]);
        jPanel1.add(clientAddressLabel, new AbsoluteConstraints(20, 70, 400, -1));

        devicesAddressField.setFont(new Font("Arial", 0, 13));
        devicesAddressField.setForeground(new Color(88, 99, 105));
        devicesAddressField.setText("5001");
        devicesAddressField.setToolTipText("");
        devicesAddressField.setPreferredSize(new Dimension(100, 21));
        devicesAddressField.setUI(new RoundFieldUI());
        // Each input field gets a ValidationAdapter given the field, a number and a character
        // pattern; here 5 and [0-9]. The IP, COM start, user and day fields below use other
        // numbers and patterns.
        devicesAddressField.addKeyListener(new ValidationAdapter(devicesAddressField, 5, "[0-9]"));
        devicesAddressField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(devicesAddressField, new AbsoluteConstraints(460, 42, 130, -1));

        clientAddressField.setFont(new Font("Arial", 0, 13));
        clientAddressField.setForeground(new Color(88, 99, 105));
        clientAddressField.setText("5010");
        clientAddressField.setToolTipText("");
        clientAddressField.setPreferredSize(new Dimension(100, 21));
        clientAddressField.setUI(new RoundFieldUI());
        clientAddressField.addKeyListener(new ValidationAdapter(clientAddressField, 5, "[0-9]"));
        clientAddressField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(clientAddressField, new AbsoluteConstraints(460, 67, 130, -1));

        okButton.setFont(new Font("Arial", 1, 13));
        okButton.setForeground(new Color(88, 99, 105));
        okButton.setText(language[5]);
        okButton.setPreferredSize(new Dimension(120, 23));
        okButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        // The cursor is switched on the event thread around the whole save. It therefore stays a
        // wait cursor through the confirmation dialogs and the service stop and start inside
        // okButtonActionPerformed.
        okButton.addActionListener(evt -> {
            setCursor(waitCursor);
            okButtonActionPerformed(evt);
            setCursor(defaultCursor);
        });
        jPanel1.add(okButton, new AbsoluteConstraints(160, 620, -1, -1));

        cancelButton.setFont(new Font("Arial", 1, 13));
        cancelButton.setForeground(new Color(88, 99, 105));
        cancelButton.setText(language[6]);
        cancelButton.setPreferredSize(new Dimension(120, 23));
        cancelButton.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        cancelButton.addActionListener(this::cancelButtonActionPerformed);
        jPanel1.add(cancelButton, new AbsoluteConstraints(360, 620, -1, -1));

        isMonitoring.setFont(new Font("Arial", 1, 13));
        isMonitoring.setForeground(new Color(88, 99, 105));
        isMonitoring.setText(language[146]);
        isMonitoring.setOpaque(false);
        isMonitoring.setIcon(new ImageIcon("pic/uncheck.png"));
        isMonitoring.setSelectedIcon(new ImageIcon("pic/check.png"));
        // Shown only when ParseFiles.isCanWarning is true; applySettings and formComponentShown
        // touch the warning settings under the same condition.
        isMonitoring.setVisible(ParseFiles.isCanWarning());
        jPanel1.add(isMonitoring, new AbsoluteConstraints(20, 145, 510, -1));

        csdComLabel.setFont(new Font("Arial", 1, 13));
        csdComLabel.setForeground(new Color(88, 99, 105));
        csdComLabel.setText(language[27]);
        jPanel1.add(csdComLabel, new AbsoluteConstraints(20, 180, 240, -1));

        csdComboBox.setFont(new Font("Arial", 1, 13));
        csdComboBox.setForeground(new Color(88, 99, 105));
        // The model starts from coms as built in the constructor; the popup listener below
        // rebuilds it each time the list opens.
        csdComboBox.setModel(new DefaultComboBoxModel<>(coms));
        csdComboBox.setPreferredSize(new Dimension(80, 21));
        csdComboBox.setUI(ColorArrowUI.createUI(csdComboBox));
        csdComboBox.setBorder(new RoundBorder());
        csdComboBox.setRenderer(new IndentedRenderer(false));
        csdComboBox.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuCanceled(PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
                csdComboBoxPopupMenuWillBecomeVisible(evt);
            }
        });
        jPanel1.add(csdComboBox, new AbsoluteConstraints(420, 180, 80, -1));

        needComCheckBox.setFont(new Font("Arial", 1, 13));
        needComCheckBox.setForeground(new Color(88, 99, 105));
        needComCheckBox.setText(language[139]);
        needComCheckBox.setOpaque(false);
        needComCheckBox.setIcon(new ImageIcon("pic/uncheck.png"));
        needComCheckBox.setSelectedIcon(new ImageIcon("pic/check.png"));
        jPanel1.add(needComCheckBox, new AbsoluteConstraints(20, 200, 510, -1));

        NewDevLabel.setFont(new Font("Arial", 1, 13));
        NewDevLabel.setForeground(new Color(88, 99, 105));
        NewDevLabel.setText(language[41]);
        NewDevLabel.setVerticalAlignment(SwingConstants.TOP);
        jPanel1.add(NewDevLabel, new AbsoluteConstraints(20, 370, 120, 60));

        pLabel.setFont(new Font("Arial", 1, 13));
        pLabel.setForeground(new Color(88, 99, 105));
        pLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        pLabel.setText(language[43]);
        pLabel.setPreferredSize(new Dimension(61, 15));
        jPanel1.add(pLabel, new AbsoluteConstraints(390, 45, -1, -1));

        p3Label.setFont(new Font("Arial", 1, 13));
        p3Label.setForeground(new Color(88, 99, 105));
        p3Label.setHorizontalAlignment(SwingConstants.RIGHT);
        p3Label.setText(language[43]);
        p3Label.setPreferredSize(new Dimension(61, 15));
        jPanel1.add(p3Label, new AbsoluteConstraints(390, 70, -1, -1));

        jSeparator5.setBackground(new Color(251, 251, 251));
        jSeparator5.setOpaque(true);
        jSeparator5.setPreferredSize(new Dimension(530, 2));
        jPanel1.add(jSeparator5, new AbsoluteConstraints(20, 350, 600, -1));

        jPanel2.setOpaque(false);

        newDevMode.add(autoRadio);
        autoRadio.setFont(new Font("Arial", 1, 13));
        autoRadio.setForeground(new Color(88, 99, 105));
        autoRadio.setText(language[38]);
        autoRadio.setOpaque(false);
        autoRadio.setIcon(uncheck);
        autoRadio.setSelectedIcon(check);

        newDevMode.add(noRadio);
        noRadio.setFont(new Font("Arial", 1, 13));
        noRadio.setForeground(new Color(88, 99, 105));
        noRadio.setText(language[40]);
        noRadio.setOpaque(false);
        noRadio.setIcon(uncheck);
        noRadio.setSelectedIcon(check);

        newDevMode.add(requestRadio);
        requestRadio.setFont(new Font("Arial", 1, 13));
        requestRadio.setForeground(new Color(88, 99, 105));
        // Request is the default choice, which matches 1, the starting value of
        // newDevicesBehaviour in applySettings.
        requestRadio.setSelected(true);
        requestRadio.setText(language[39]);
        requestRadio.setOpaque(false);
        requestRadio.setIcon(uncheck);
        requestRadio.setSelectedIcon(check);

        // GroupLayout stacks the three new-device radio buttons vertically inside jPanel2, in the
        // order auto, request, no.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(autoRadio)
                    .addComponent(requestRadio)
                    .addComponent(noRadio))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(autoRadio)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(requestRadio)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(noRadio))
        );

        jPanel1.add(jPanel2, new AbsoluteConstraints(120, 370, 160, -1));

        mainMode.setFont(new Font("Arial", 1, 13));
        mainMode.setForeground(new Color(88, 99, 105));
        mainMode.setText(language[56]);
        mainMode.setOpaque(false);
        mainMode.setIcon(new ImageIcon("pic/uncheck.png"));
        mainMode.setSelectedIcon(new ImageIcon("pic/check.png"));
        jPanel1.add(mainMode, new AbsoluteConstraints(20, 10, 510, -1));

        jSeparator6.setBackground(new Color(251, 251, 251));
        jSeparator6.setOpaque(true);
        jSeparator6.setPreferredSize(new Dimension(530, 2));
        jPanel1.add(jSeparator6, new AbsoluteConstraints(20, 460, 600, -1));

        jPanel3.setBackground(new Color(242, 245, 236));
        jPanel3.setPreferredSize(new Dimension(525, 175));
        // With a null layout, each child of jPanel3 is positioned only by the setBounds call that
        // follows its add.
        jPanel3.setLayout(null);

        jLabel13.setFont(new Font("Arial", 1, 13));
        jLabel13.setForeground(new Color(88, 99, 105));
        jLabel13.setText(language[29]);
        jPanel3.add(jLabel13);
        jLabel13.setBounds(10, 17, 179, 15);

        jLabel15.setFont(new Font("Arial", 1, 13));
        jLabel15.setForeground(new Color(88, 99, 105));
        jLabel15.setText(language[30]);
        jPanel3.add(jLabel15);
        jLabel15.setBounds(10, 53, 179, 15);

        ipRange1Field.setFont(new Font("Arial", 0, 13));
        ipRange1Field.setForeground(new Color(88, 99, 105));
        ipRange1Field.setPreferredSize(new Dimension(135, 21));
        ipRange1Field.setUI(new RoundFieldUI());
        ipRange1Field.addKeyListener(new ValidationAdapter(ipRange1Field, 15, "[0-9.]"));
        ipRange1Field.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel3.add(ipRange1Field);
        ipRange1Field.setBounds(200, 17, 135, 21);

        portRange1Field.setFont(new Font("Arial", 0, 13));
        portRange1Field.setForeground(new Color(88, 99, 105));
        portRange1Field.setText("36001");
        portRange1Field.setPreferredSize(new Dimension(60, 21));
        portRange1Field.setUI(new RoundFieldUI());
        portRange1Field.addKeyListener(new ValidationAdapter(portRange1Field, 5, "[0-9]"));
        portRange1Field.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel3.add(portRange1Field);
        portRange1Field.setBounds(200, 53, 55, 21);

        jLabel26.setFont(new Font("Arial", 1, 13));
        jLabel26.setForeground(new Color(88, 99, 105));
        jLabel26.setText("-");
        jPanel3.add(jLabel26);
        jLabel26.setBounds(265, 52, 4, 15);

        portRange2Field.setFont(new Font("Arial", 0, 13));
        portRange2Field.setForeground(new Color(88, 99, 105));
        portRange2Field.setText("37000");
        portRange2Field.setPreferredSize(new Dimension(60, 21));
        portRange2Field.setUI(new RoundFieldUI());
        portRange2Field.addKeyListener(new ValidationAdapter(portRange2Field, 5, "[0-9]"));
        portRange2Field.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        // The handler has an empty body, so pressing Enter in this field has no effect.
        portRange2Field.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                portRange2FieldActionPerformed(evt);
            }
        });
        jPanel3.add(portRange2Field);
        portRange2Field.setBounds(280, 53, 55, 21);

        comStartLabel.setFont(new Font("Arial", 1, 13));
        comStartLabel.setForeground(new Color(88, 99, 105));
        comStartLabel.setText(language[76]);
        jPanel3.add(comStartLabel);
        comStartLabel.setBounds(10, 89, 179, 15);

        comStartField.setFont(new Font("Arial", 0, 13));
        comStartField.setForeground(new Color(88, 99, 105));
        // The COM start value comes from the stored settings rather than a literal default.
        comStartField.setText(ParseFiles.getComStart());
        comStartField.setPreferredSize(new Dimension(35, 21));
        comStartField.setUI(new RoundFieldUI());
        comStartField.addKeyListener(new ValidationAdapter(comStartField, 3, "[0-9]"));
        comStartField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel3.add(comStartField);
        comStartField.setBounds(200, 89, 35, 21);

        openSockLab.setFont(new Font("Arial", 1, 13));
        openSockLab.setForeground(new Color(88, 99, 105));
        openSockLab.setHorizontalAlignment(SwingConstants.RIGHT);
        openSockLab.setText(language[95]);
        openSockLab.setHorizontalTextPosition(SwingConstants.RIGHT);
        jPanel3.add(openSockLab);
        openSockLab.setBounds(345, 10, 90, 40);

        socketGroup.add(onStartRadio);
        onStartRadio.setFont(new Font("Arial", 1, 13));
        onStartRadio.setForeground(new Color(88, 99, 105));
        onStartRadio.setSelected(true);
        onStartRadio.setText(language[96]);
        onStartRadio.setOpaque(false);
        onStartRadio.setVerticalAlignment(SwingConstants.TOP);
        onStartRadio.setIcon(uncheck);
        onStartRadio.setSelectedIcon(check);
        jPanel3.add(onStartRadio);
        onStartRadio.setBounds(445, 15, 210, 23);

        socketGroup.add(onConnRadio);
        onConnRadio.setFont(new Font("Arial", 1, 13));
        onConnRadio.setForeground(new Color(88, 99, 105));
        onConnRadio.setText(language[97]);
        onConnRadio.setOpaque(false);
        onConnRadio.setVerticalAlignment(SwingConstants.TOP);
        onConnRadio.setIcon(uncheck);
        onConnRadio.setSelectedIcon(check);
        jPanel3.add(onConnRadio);
        onConnRadio.setBounds(445, 35, 190, 50);

        loggers.setFont(new Font("Arial", 1, 13));
        loggers.setForeground(new Color(88, 99, 105));
        // The initial state of the file logging checkbox is read from stored settings;
        // applySettings writes it back to loggers.ini.
        loggers.setSelected(ParseFiles.initLogging());
        loggers.setText(language[111]);
        loggers.setOpaque(false);
        loggers.setIcon(new ImageIcon("pic/uncheck.png"));
        loggers.setSelectedIcon(new ImageIcon("pic/check.png"));
        jPanel3.add(loggers);
        loggers.setBounds(445, 89, 160, 23);

        jPanel1.add(jPanel3, new AbsoluteConstraints(10, 490, 660, 130));

        jLabel14.setFont(new Font("Arial", 1, 13));
        jLabel14.setForeground(new Color(88, 99, 105));
        jLabel14.setText(language[91]);
        jPanel1.add(jLabel14, new AbsoluteConstraints(20, 470, 390, -1));

        jSeparator7.setBackground(new Color(251, 251, 251));
        jSeparator7.setOpaque(true);
        jSeparator7.setPreferredSize(new Dimension(530, 2));
        jPanel1.add(jSeparator7, new AbsoluteConstraints(20, 230, 600, -1));

        dbLabel.setFont(new Font("Arial", 1, 13));
        dbLabel.setForeground(new Color(88, 99, 105));
        dbLabel.setText(language[92]);
        jPanel1.add(dbLabel, new AbsoluteConstraints(20, 250, 380, -1));

        dbHostLabel.setFont(new Font("Arial", 1, 13));
        dbHostLabel.setForeground(new Color(88, 99, 105));
        dbHostLabel.setText(language[93] + " *");
        jPanel1.add(dbHostLabel, new AbsoluteConstraints(20, 280, 178, -1));

        dbUserLabel.setFont(new Font("Arial", 1, 13));
        dbUserLabel.setForeground(new Color(88, 99, 105));
        dbUserLabel.setText(language[94] + " *");
        jPanel1.add(dbUserLabel, new AbsoluteConstraints(20, 320, 178, -1));

        dbHostField.setFont(new Font("Arial", 0, 13));
        dbHostField.setForeground(new Color(88, 99, 105));
        dbHostField.setText("localhost");
        dbHostField.setToolTipText("");
        dbHostField.setPreferredSize(new Dimension(138, 21));
        dbHostField.setUI(new RoundFieldUI());
        // Uses the same digit-and-dot filter as the device IP field; Validation.isIP checks the
        // host again when saving.
        dbHostField.addKeyListener(new ValidationAdapter(dbHostField, 15, "[0-9.]"));
        dbHostField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(dbHostField, new AbsoluteConstraints(210, 278, 155, -1));

        dbUserField.setFont(new Font("Arial", 0, 13));
        dbUserField.setForeground(new Color(88, 99, 105));
        dbUserField.setPreferredSize(new Dimension(138, 21));
        dbUserField.setUI(new RoundFieldUI());
        dbUserField.addKeyListener(new ValidationAdapter(dbUserField, 16, "[a-z|A-Z|0-9._]"));
        dbUserField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(dbUserField, new AbsoluteConstraints(210, 318, 155, -1));

        dbPortLabel.setFont(new Font("Arial", 1, 13));
        dbPortLabel.setForeground(new Color(88, 99, 105));
        dbPortLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        dbPortLabel.setText(language[43] + " *");
        dbPortLabel.setPreferredSize(new Dimension(61, 15));
        jPanel1.add(dbPortLabel, new AbsoluteConstraints(390, 280, -1, -1));

        dbPortField.setFont(new Font("Arial", 0, 13));
        dbPortField.setForeground(new Color(88, 99, 105));
        dbPortField.setPreferredSize(new Dimension(100, 21));
        dbPortField.setUI(new RoundFieldUI());
        dbPortField.addKeyListener(new ValidationAdapter(dbPortField, 5, "[0-9]"));
        dbPortField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(dbPortField, new AbsoluteConstraints(460, 278, 130, -1));

        dbPasswordLabel.setFont(new Font("Arial", 1, 13));
        dbPasswordLabel.setForeground(new Color(88, 99, 105));
        dbPasswordLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        dbPasswordLabel.setText(language[61] + " *");
        dbPasswordLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        dbPasswordLabel.setPreferredSize(new Dimension(61, 15));
        jPanel1.add(dbPasswordLabel, new AbsoluteConstraints(370, 320, 80, -1));

        // The password field gets no ValidationAdapter, and applySettings validates nothing about
        // its content.
        dbPasswordField.setText("");
        dbPasswordField.setPreferredSize(new Dimension(100, 21));
        dbPasswordField.setUI(new RoundPassFieldUI());
        dbPasswordField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(dbPasswordField, new AbsoluteConstraints(460, 318, 130, -1));

        jSeparator1.setOrientation(SwingConstants.VERTICAL);
        jPanel1.add(jSeparator1, new AbsoluteConstraints(280, 370, -1, 80));

        jPanel4.setOpaque(false);
        jPanel4.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        histLab.setFont(new Font("Arial", 1, 13));
        histLab.setForeground(new Color(88, 99, 105));
        histLab.setText(language[77]);
        histLab.setVerticalAlignment(SwingConstants.TOP);
        jPanel4.add(histLab, new AbsoluteConstraints(6, 0, 200, 50));

        histDaysField.setText("7");
        histDaysField.setUI(new RoundFieldUI());
        histDaysField.addKeyListener(new ValidationAdapter(histDaysField, 3, "[0-9]"));
        histDaysField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel4.add(histDaysField, new AbsoluteConstraints(193, 3, 40, 21));

        daysLab.setFont(new Font("Arial", 1, 13));
        daysLab.setForeground(new Color(88, 99, 105));
        daysLab.setText(language[78]);
        jPanel4.add(daysLab, new AbsoluteConstraints(238, 6, 70, -1));

        histWarnLab.setFont(new Font("Arial", 2, 11));
        histWarnLab.setForeground(new Color(88, 99, 105));
        histWarnLab.setText(language[79]);
        histWarnLab.setVerticalAlignment(SwingConstants.TOP);
        jPanel4.add(histWarnLab, new AbsoluteConstraints(6, 30, 250, 50));

        jPanel1.add(jPanel4, new AbsoluteConstraints(300, 370, 340, 90));

        support.setFont(new Font("Arial", 1, 13));
        support.setForeground(new Color(88, 99, 105));
        support.setHorizontalAlignment(SwingConstants.LEFT);
        support.setText(language[103]);
        support.setVerticalAlignment(SwingConstants.TOP);
        support.setVerticalTextPosition(SwingConstants.BOTTOM);
        // The support label acts as a link: a click opens the support page, and hovering changes
        // its colour and cursor.
        support.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                supportMouseClicked(evt);
            }
            public void mouseEntered(MouseEvent evt) {
                supportMouseEntered(evt);
            }
            public void mouseExited(MouseEvent evt) {
                supportMouseExited(evt);
            }
        });
        jPanel1.add(support, new AbsoluteConstraints(5, 660, 180, -1));

        // jPanel1 fills the content pane at a fixed 640 by 680 size; the frame is set not
        // resizable.
        getContentPane().add(jPanel1, new AbsoluteConstraints(0, 0, 640, 680));

        pack();
    }

    /**
     * Returns true for any argument without looking at it.
     */
    private static boolean isPortUsed(String port) {
        return true;
    }

    /**
     * True only when the port is in unavailiblePorts.
     */
    private static boolean isPortUsed(int port) {
        return unavailiblePorts.contains(port);
    }

    /**
     * Handler of the OK button. stoppedService is cleared first, so only a stop made during this
     * run of applySettings can trigger the restart below.
     */
    private void okButtonActionPerformed(ActionEvent evt) {
        stoppedService = false;
        applySettings();
        if (stoppedService) { // the settings are not applied: the service goes on with the old ones
            try {
                ServiceControl.start();
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
    }

    /**
     * Applies the form in stages, and each stage can return early: confirmation, stopping the
     * service, field validation, range and collision checks, writing files, connecting to the
     * database, storing the history period and restarting the service. An early return after the
     * stop leaves stoppedService as it was set there. okButtonActionPerformed then restarts a
     * service that had been running.
     */
    private void applySettings() {
        // RememberConfDialog returns an enum whose name ends in YES when the user agrees. res is
        // reused near the end as the flag that decides whether the service is started.
        boolean res = new RememberConfDialog(this, true).showDialog(language[48], language[49]).name().endsWith("YES");
        if (res) {
            try {
                // Records whether the service was running, stops it and waits three seconds before
                // the checks below. A failure is logged and reported to the user, but the save
                // goes on.
                stoppedService = ServiceControl.isRunning();
                ServiceControl.stop();
                Thread.sleep(3000);
            } catch (IOException | InterruptedException ex) {
                Logger.log(ex);
                new ErrorDialog().show(language[88], language[22], jPanel1);
            }
            // Resets the borders so that only the fields failing this run are shown as invalid.
            showValid(devicesAddressField, true);
            showValid(clientAddressField, true);
            showValid(dbHostField, true);
            showValid(dbPortField, true);
            showValid(dbUserField, true);
            showValid(histDaysField, true);
            String localPort = devicesAddressField.getText();
            String firstClientPort = clientAddressField.getText();
            // The client side uses two consecutive ports: for 5010 the second is 5011. If the
            // first is not a valid port, the second is an empty string, which fails its own check
            // and leads to the error branch.
            String secondClientPort = Validation.isPort(firstClientPort) ? String.valueOf(Integer.parseInt(firstClientPort) + 1) : "";
            // The three listening ports are checked with the two-argument Validation.isPort,
            // passing res (true here); the database port uses the one-argument form. All seven
            // checks must pass before the device section is examined.
            if (Validation.isPort(localPort, res) && Validation.isPort(firstClientPort, res) && Validation.isPort(secondClientPort, res) && Validation.isPort(dbPortField.getText()) && Validation.isIP(dbHostField.getText()) && Validation.isMySQLAuth(dbUserField.getText()) && Validation.isHistDays(histDaysField.getText())) {

                String devicesIp = ipRange1Field.getText().trim();
                String portFrom = portRange1Field.getText().trim();
                String portTo = portRange2Field.getText().trim();
                String comStart = comStartField.getText();
                showValid(ipRange1Field, true);
                showValid(portRange1Field, true);
                showValid(portRange2Field, true);
                showValid(comStartField, true);
                // Second stage: the device IP, both range ports and the COM start must be valid
                // before any range or collision checks run.
                if (Validation.isIP(devicesIp) && Validation.isPort(portFrom) && Validation.isPort(portTo) && Validation.isComStart(comStart)) {
                    // The range needs from strictly below to: 36001 to 37000 passes, while 37000
                    // to 37000 is rejected with both fields marked.
                    if (Integer.parseInt(portFrom) >= Integer.parseInt(portTo)) {
                        showValid(portRange1Field, false);
                        showValid(portRange2Field, false);
                        new ErrorDialog().show(language[119], language[22], jPanel1);
                        return;
                    } else {
                        // Lists the ports of the range that are already taken, and the user may
                        // still continue. The question shows the count and at most three ports,
                        // adding two dots when there are more. For 36005, 36010, 36020 and 36030
                        // it reads (4): 36005, 36010, 36020.. followed by language[138].
                        List<String> ports = checkRangePorts(portFrom, portTo, true);
                        if (!ports.isEmpty() && !new RememberConfDialog(this, true).showDialog(language[25] + " (" + ports.size() + "): " + String.join(", ", ports.subList(0, Math.min(ports.size(), 3))) + (ports.size() > 3 ? ".." : "") + ". " + language[138], language[102]).name().endsWith("YES")) {
                            return;
                        }
                    }

                    // The device, client and database ports must all differ. Each clash marks both
                    // fields and ends the save with the same message.
                    if (devicesAddressField.getText().equals(clientAddressField.getText())) {
                        showValid(devicesAddressField, false);
                        showValid(clientAddressField, false);
                        new ErrorDialog().show(language[31], language[22], jPanel1);
                        return;
                    }
                    if (devicesAddressField.getText().equals(dbPortField.getText())) {
                        showValid(devicesAddressField, false);
                        showValid(dbPortField, false);
                        new ErrorDialog().show(language[31], language[22], jPanel1);
                        return;
                    }
                    if (clientAddressField.getText().equals(dbPortField.getText())) {
                        showValid(clientAddressField, false);
                        showValid(dbPortField, false);
                        new ErrorDialog().show(language[31], language[22], jPanel1);
                        return;
                    }

                    // Neither listening port may collide with the device port range, as decided by
                    // Validation.checkCrossAddress; a hit marks the port field and both range
                    // fields.
                    if (Validation.checkCrossAddress(devicesAddressField.getText(), portFrom, portTo)) {
                        showValid(devicesAddressField, false);
                        showValid(portRange1Field, false);
                        showValid(portRange2Field, false);
                        new ErrorDialog().show(language[31], language[22], jPanel1);
                        return;
                    }

                    if (Validation.checkCrossAddress(clientAddressField.getText(), portFrom, portTo)) {
                        showValid(clientAddressField, false);
                        showValid(portRange1Field, false);
                        showValid(portRange2Field, false);
                        new ErrorDialog().show(language[31], language[22], jPanel1);
                        return;
                    }
                    
                    // Logs the values about to be saved; the database password is not part of
                    // these log lines.
                    Logger.log("Saving server settings");
                    Logger.log("Work as main server ? " + mainMode.isSelected() + "Port: " + devicesAddressField.getText());
                    Logger.log("Port: " + clientAddressField.getText() + " Com port: " + Objects.requireNonNull(csdComboBox.getSelectedItem()));
                    Logger.log("MYSQL: IP: " + dbHostField.getText() + " Port: " + dbPortField.getText() + " Login: " + dbUserField.getText());
                    Logger.log("Save data period: " + histDaysField.getText());
                    Logger.log("Devices: IP: " + ipRange1Field.getText() + " Ports range: " + portRange1Field.getText() + " - " + portRange2Field.getText() + " Start Com port: " + comStartField.getText());

                    // loggers.ini holds a single 1 or 0, and Tray.logToFile follows the checkbox
                    // at once. If the file cannot be opened, the body is skipped and the flag
                    // keeps its previous value.
                    try ( OutputStream os = new FileOutputStream(ParseFiles.getServerAppDir() + "config/loggers.ini");
                            PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
                        if (loggers.isSelected()) {
                            pw.println("1");
                            Tray.logToFile = true;
                        } else {
                            Tray.logToFile = false;
                            pw.println("0");
                        }
                    } catch (IOException ex) {
                        Logger.log(ex);
                    }
                    // Index 0 is the blank entry, saved as an empty string meaning no local port.
                    String deviceLocalComPort = "";
                    if (csdComboBox.getSelectedIndex() != 0) {
                        deviceLocalComPort = csdComboBox.getSelectedItem().toString();
                    }
                    // The stored codes are 0 for auto, 1 for request and 2 for no;
                    // formComponentShown maps them back to the same buttons.
                    int newDevicesBehaviour = 1;
                    if (autoRadio.isSelected()) {
                        newDevicesBehaviour = 0;
                    } else if (noRadio.isSelected()) {
                        newDevicesBehaviour = 2;
                    }
                    needCheckCom = needComCheckBox.isSelected();
                    if (ParseFiles.isCanWarning()) {
                        // Only the first warning setting is changed, to + or -; the rest of the
                        // list is written back as read.
                        List<String> sets = new LinkedList<>(ParseFiles.getWarnSettings());
                        sets.set(0, isMonitoring.isSelected() ? "+" : "-");
                        ParseFiles.setWarnSettings(sets);
                    }
                    // mainConfig.properties is rewritten whole with these seven keys.
                    // LOCAL_ADDRESS is stored empty and CLIENT_ADDRESS as 0.0.0.0. A write failure
                    // is only logged.
                    String mainConfigPath = ParseFiles.getServerAppDir() + "config/mainConfig.properties";
                    try ( OutputStream out = new FileOutputStream(mainConfigPath)) {
                        Properties properties = new Properties();
                        properties.setProperty("LOCAL_ADDRESS", "");
                        properties.setProperty("LOCAL_PORT", localPort);
                        properties.setProperty("CLIENT_ADDRESS", "0.0.0.0");
                        properties.setProperty("CLIENT_PORT", firstClientPort);
                        properties.setProperty("DEVICE_LOCAL_COM_PORT", deviceLocalComPort);
                        properties.setProperty("NEED_CHECK_DEVICE_LOCAL_COM_PORT", String.valueOf(needCheckCom));
                        properties.setProperty("NEW_DEVICES_BEHAVIOUR", String.valueOf(newDevicesBehaviour));
                        properties.store(out, null);
                    } catch (IOException e) {
                        Logger.log(e);
                    }
                    // config.properties holds only the server mode, main or secondary, taken from
                    // the mainMode checkbox.
                    Properties prop = new Properties();
                    if (mainMode.isSelected()) {
                        prop.setProperty("mode", "main");
                    } else {
                        prop.setProperty("mode", "secondary");
                    }
                    try {
                        prop.store(new FileOutputStream(ParseFiles.getServerAppDir() + "config.properties"), null);
                    } catch (IOException e) {
                        Logger.log(e);
                    }
                    // The device IP is passed for both address arguments, followed by the port
                    // range and the COM start.
                    ParseFiles.rememberRulesSettings(devicesIp, devicesIp, portFrom, portTo, comStart);
                    ParseFiles.rememberDbParams(dbHostField.getText(), dbPortField.getText(), dbUserField.getText(), new String(dbPasswordField.getPassword()));
                    ParseFiles.rememberSocketsOnStart(onStartRadio.isSelected());
                    ParseFiles.rememberSetting("histDays", histDaysField.getText());
                    Logger.log(language[51]);
                    try {
                        // Reloads the saved parameters into Tray and opens a fresh MySQL
                        // connection with the entered values. On an exception the message adds
                        // language[134] for an IOException or language[133] for an SQLException.
                        // The save then ends before the service is restarted.
                        Tray.dbParams = ParseFiles.getDbParams();
                        DBHelper.connectMySqlDb(dbHostField.getText(), dbPortField.getText(), dbUserField.getText(), new String(dbPasswordField.getPassword()), true);
                    } catch (IOException | SQLException e) {
                        Logger.log(e);
                        new ErrorDialog().show(language[50] + ". " + language[e instanceof IOException ? 134 : 133], language[102]);
                        return;
                    }
                    // Without a connection, the history period cannot be written to the database.
                    // It is kept in Tray.newHistDaysVal, and the save ends with the window still
                    // open.
                    if (!DBHelper.isConnected()) {
                        Tray.newHistDaysVal = Integer.parseInt(histDaysField.getText());
                        return;
                    }
                    try {
                        // Turns the database scheduler on if it was off and stores the history
                        // period. When the scheduler had to be switched on, a message is queued to
                        // appear after this handler returns.
                        boolean sched = DBHelper.turnOnSchedulerIfOff();
                        DBHelper.updHistDays(Integer.parseInt(histDaysField.getText()));
                        if (sched) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    new RememberMessageDialog().centerShow(language[51], language[102]);
                                }
                            });
                        }
                    } catch (SQLException ex) {
                        Logger.log(ex);
                        // On an SQL failure the period is kept in Tray.newHistDaysVal, as in the
                        // not-connected case, and the save ends.
                        Tray.newHistDaysVal = Integer.parseInt(histDaysField.getText());
                        new ErrorDialog().show(language[50], language[22]);
                        return;
                    }
                    // From here this method starts the service itself, so the caller must not
                    // start it again.
                    stoppedService = false;
                    setVisible(false);
                    // Applies only when a port is chosen and checking is on. If ComPortChecker
                    // reports the port unusable, the user decides whether to start anyway.
                    // Otherwise res is still true from the first confirmation, and the service
                    // starts whether or not it was running before the stop.
                    if (!deviceLocalComPort.isEmpty() && needCheckCom && !ComPortChecker.checkComPort(deviceLocalComPort, false)) {
                        res = new RememberConfDialog(this, true).showDialog(language[137] + " " + language[136].split(" ", 2)[1] + ". " + language[138], language[10]).name().endsWith("YES");
                    }
                    if (res) {
                        try {
                            ServiceControl.start();
                        } catch (IOException e) {
                            Logger.log(e);
                            new ErrorDialog().show(language[87], language[22], jPanel1);
                        }
                    }
                } else {
                    // Marks each failing device field, then shows one general error; nothing is
                    // saved.
                    if (!Validation.isIP(devicesIp)) {
                        showValid(ipRange1Field, false);
                    }
                    if (!Validation.isPort(portFrom)) {
                        showValid(portRange1Field, false);
                    }
                    if (!Validation.isPort(portTo)) {
                        showValid(portRange2Field, false);
                    }
                    if (!Validation.isComStart(comStart)) {
                        showValid(comStartField, false);
                    }
                    new ErrorDialog().show(language[119], language[22], jPanel1);
                }
            } else {
                // binded turns false when a listening port is well formed but fails the check made
                // with res. Such a port gets its own message, for example language[136]: 5001, or
                // 5010/5011 for the client pair, and the general error is then skipped.
                boolean binded = true;
                if (!Validation.isPort(localPort, res)) {
                    showValid(devicesAddressField, false);
                    if (Validation.isPort(localPort)) {
                        binded = false;
                        new ErrorDialog().show(language[136] + ": " + localPort, language[22], jPanel1);
                    }
                }
                if (!Validation.isPort(firstClientPort, res) || !Validation.isPort(secondClientPort, res)) {
                    showValid(clientAddressField, false);
                    if (Validation.isPort(firstClientPort) && Validation.isPort(secondClientPort)) {
                        binded = false;
                        new ErrorDialog().show(language[136] + ": " + firstClientPort + "/" + secondClientPort, language[22], jPanel1);
                    }
                }
                if (!Validation.isPort(dbPortField.getText())) {
                    showValid(dbPortField, false);
                }
                if (!Validation.isIP(dbHostField.getText())) {
                    showValid(dbHostField, false);
                }
                if (!Validation.isMySQLAuth(dbUserField.getText())) {
                    showValid(dbUserField, false);
                }
                if (!Validation.isHistDays(histDaysField.getText())) {
                    showValid(histDaysField, false);
                }
                if (binded) {
                    new ErrorDialog().show(language[119], language[22], jPanel1);
                }
            }
        } else {
            // Declined: reloads the stored values, discarding the edits in the form.
            formComponentShown(null);
        }
    }

    /**
     * Checks the stored device and client ports with the two-argument isPort and returns the
     * labels of those that fail, or an empty list when both pass. Each label is cut from
     * language[3] or language[4] up to two characters before the asterisk, language[4] starting at
     * its seventh character. Both texts must therefore contain an asterisk.
     */
    public List<String> checkSystemPorts() {
        List<String> s = ParseFiles.getProperties();
        List<String> list = new ArrayList<>();
        if (!Validation.isPort(s.get(0), true)) {
            list.add(language[3].substring(0, language[3].indexOf("*") - 1));
        }
        // The client entry fails if either the stored port or the next one fails: for 5010 both
        // 5010 and 5011 are checked. Short-circuiting means parseInt runs only after the stored
        // value passed isPort.
        if (!Validation.isPort(s.get(1), true) || !Validation.isPort(String.valueOf(Integer.parseInt(s.get(1)) + 1), true)) {
            list.add(language[4].substring(6, language[4].indexOf("*") - 1));
        }
        return list;
    }

    /**
     * Checks the stored device port range. It returns null when no rules are stored, which callers
     * must tell apart from an empty list meaning no port is taken. bind follows whether the
     * service runs, and stays true if that cannot be determined.
     */
    public List<String> checkRangePorts() {
        String[] s = ParseFiles.getRules();
        if (s == null) {
            return null;
        } else {
            boolean bind = true;
            try {
                bind = ServiceControl.isRunning();
            } catch (IOException e) {
                Logger.log(e);
            }
            return checkRangePorts(s[2], s[3], bind);

        }
    }

    /**
     * Asks Netstat for the blocked ports on the IP currently in ipRange1Field. It passes the
     * service process id when bind is true and an empty string otherwise, then keeps the ports
     * within portFrom to portTo inclusive, sorted ascending. For 36001 to 37000 with 37005, 36010
     * and 36002 blocked, the result is 36002 and 36010. An invalid endpoint gives an empty list,
     * and so does a range whose start is above its end.
     */
    public List<String> checkRangePorts(String portFrom, String portTo, boolean bind) {
        List<String> ports = new ArrayList<>();

        if (Validation.isPort(String.valueOf(portFrom)) && Validation.isPort(String.valueOf(portTo))) {
            int p1 = Integer.parseInt(portFrom);
            int p2 = Integer.parseInt(portTo);
            return Netstat.getBlockedPorts(ipRange1Field.getText(), bind ? ParseFiles.getServicePid() : "").stream().filter(p -> p1 <= p && p <= p2).sorted().map(String::valueOf).collect(Collectors.toList());
        }
        return ports;
    }

    /**
     * Hides the window without saving; the next showing reloads the stored values.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
    }

    /**
     * Refills every control from the stored settings each time the frame is shown; it is also
     * called with null when the user declines to save. ParseFiles.getProperties is read by
     * position: local port, client port, local COM port, new-device code and COM check flag.
     */
    private void formComponentShown(ComponentEvent evt) {
        List<String> properties = ParseFiles.getProperties();
        String localPort = properties.get(0);
        String clientPort = properties.get(1);
        String deviceLocalComPort = properties.get(2);
        String newDevicesBehaviour = properties.get(3);
        needCheckCom = Boolean.parseBoolean(properties.get(4));

        devicesAddressField.setText(localPort);
        clientAddressField.setText(clientPort);
        // An empty stored port selects the blank entry. On a non-editable JComboBox,
        // setSelectedItem with a name missing from the list leaves the current selection
        // unchanged.
        if (deviceLocalComPort.isEmpty()) {
            csdComboBox.setSelectedIndex(0);
        } else {
            csdComboBox.setSelectedItem(deviceLocalComPort);
        }
        needComCheckBox.setSelected(needCheckCom);
        needCheckPorts.setSelected(true);
        // A code other than 0, 1 or 2 leaves the radio group as it was; a non-numeric code makes
        // parseInt throw NumberFormatException.
        switch (Integer.parseInt(newDevicesBehaviour)) {
            case 0 -> {
                autoRadio.setSelected(true);
            }
            case 1 -> {
                requestRadio.setSelected(true);
            }
            case 2 -> {
                noRadio.setSelected(true);
            }
        }

        mainMode.setSelected(ParseFiles.getMainMode());
        if (ParseFiles.openSocketsOnStart()) {
            onStartRadio.setSelected(true);
        } else {
            onConnRadio.setSelected(true);
        }

        // Stored parameters come back as host, port, user and password; without them, fixed
        // defaults fill the four fields.
        String[] db = ParseFiles.getDbParams();
        if (db != null) {
            dbHostField.setText(db[0]);
            dbPortField.setText(db[1]);
            dbUserField.setText(db[2]);
            dbPasswordField.setText(db[3]);
        } else {
            dbHostField.setText("127.0.0.1");
            dbPortField.setText("3306");
            dbUserField.setText("admin");
            dbPasswordField.setText("DB_PASSWORD");
        }
        if (ParseFiles.isCanWarning()) {
            isMonitoring.setSelected(ParseFiles.getWarnSettings().get(0).equals("+"));
        }
        loggers.setSelected(ParseFiles.initLogging());
        String histDays = ParseFiles.getSetting("histDays");
        // Falls back to DBHelper.defHistDays when no history period is stored.
        if (histDays == null) {
            histDays = DBHelper.defHistDays + "";
        }
        histDaysField.setText(histDays);
        // Clears any invalid borders left over from an earlier failed save.
        showValid(devicesAddressField, true);
        showValid(clientAddressField, true);
        showValid(dbHostField, true);
        showValid(dbPortField, true);
        showValid(dbUserField, true);
        showValid(dbPasswordField, true);
        showValid(histDaysField, true);
        showValid(ipRange1Field, true);
        showValid(portRange1Field, true);
        showValid(portRange2Field, true);
        showValid(comStartField, true);
        // The rules are read by position: 0 is the device IP, 2 and 3 are the port range, 4 is the
        // COM start, and 1 is not shown here. Without stored rules, the range 36001 to 37000 and
        // COM start 40 are shown. A null COM start keeps the text the field already has.
        String[] s = ParseFiles.getRules();
        if (s == null) {
            s = new String[]{"", "", "36001", "37000", "40"};
        }
        ipRange1Field.setText(s[0]);
        portRange1Field.setText(s[2]);
        portRange2Field.setText(s[3]);
        if (s[4] != null) {
            comStartField.setText(s[4]);
        }
    }

    private void formComponentResized(ComponentEvent evt) {

    }

    private void portRange2FieldActionPerformed(ActionEvent evt) {
    }

    /**
     * Rebuilds the list each time the popup opens, so ports attached since the last opening
     * appear. A new DefaultComboBoxModel built from a non-empty array selects its first item, so
     * the selection returns to the blank entry.
     */
    private void csdComboBoxPopupMenuWillBecomeVisible(PopupMenuEvent evt) {
        setComs();
        csdComboBox.setModel(new DefaultComboBoxModel<String>(coms));
    }

    /**
     * Lists the serial ports from the gnu.io CommPortIdentifier enumeration and drops the COM
     * ports that belong to a pair returned by Com0Com.getComs. Names not beginning with COM are
     * always kept. If Com0Com fails, the exception is logged and no port is dropped.
     */
    public void setComs() {
        ArrayList<String> comPorts = new ArrayList<>();
        Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
        Set<Integer> virtualComs = new HashSet<>();
        try {
            Com0Com.getComs().forEach((int[] pair) -> {
                virtualComs.add(pair[0]);
                virtualComs.add(pair[1]);
            });
        } catch (IOException e) {
            Logger.log(e);
        }
        while (portEnum.hasMoreElements()) {
            CommPortIdentifier portIdentifier = (CommPortIdentifier) portEnum.nextElement();
            // For a COM name, the digits after the prefix are compared with the paired numbers.
            // With COM1, COM3 and COM4 present and a pair 3 and 4, only COM1 stays. A COM name
            // whose remainder is not a number makes parseInt throw NumberFormatException.
            if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL && !(portIdentifier.getName().startsWith("COM") && virtualComs.contains(Integer.parseInt(portIdentifier.getName().substring(3))))) {
                comPorts.add(portIdentifier.getName());
            }
        }
        // Slot 0 is the blank no-port entry, which applySettings saves as an empty string; the
        // found ports follow in enumeration order.
        coms = new String[comPorts.size() + 1];
        coms[0] = " ";
        for (int i = 1; i < coms.length; i++) {
            coms[i] = comPorts.get(i - 1);
        }
    }

    /**
     * Opens the support page in the default browser.
     */
    private void supportMouseClicked(MouseEvent evt) {
        BareBonesBrowserLaunch.openURL("http://support.example/contact/");
    }

    /**
     * Darker text and a hand cursor while hovering; mouseExited restores the colour and cursor set
     * in initComponents.
     */
    private void supportMouseEntered(MouseEvent evt) {
        support.setForeground(new Color(58, 69, 75));
        support.setCursor(new Cursor(Cursor.HAND_CURSOR));
    }

    private void supportMouseExited(MouseEvent evt) {
        support.setForeground(new Color(88, 99, 105));
        support.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Returns a string with the same characters as str. Each char has 1072 subtracted and then
     * added back, so every value is unchanged. setLanguage passes the tray menu labels through it,
     * and a null str throws NullPointerException.
     */
    public static String toRuUnicode(String str) {
        char[] ar = str.toCharArray();
        char[] res = new char[ar.length];
        for (int i = 0; i < ar.length; i++) {
            res[i] = (char) (ar[i] - 1072 + 1072);
        }
        return new String(res);
    }

    /**
     * Switches the UI language at runtime. It reloads the dictionary from lang/<lang>.ini in the
     * same key-space-text format the constructor reads, then pushes the texts into this frame and
     * the windows reachable through Tray. If the file cannot be read, the array keeps its earlier
     * entries and the labels are set again from them. selectedLang changes even then.
     */
    public void setLanguage(String lang) {
        selectedLang = lang;
        String fileName = "lang/" + lang + ".ini";
        try ( BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            String line = br.readLine();
            for (int i = 0; i < language.length && line != null; i++, line = br.readLine()) {
                language[i] = line.trim().split(" ", 2)[1];
            }
        } catch (IOException ex) {
            Logger.log(ex);
        }
        setTitle(language[2]);
        // Tray.tray and the dialogs it holds must already exist, because they are dereferenced
        // here without null checks.
        Tray.tray.authErrorDialog.errLabel.setText(language[45] + ":");
        Tray.tray.langFrame.setTitle(language[0]);
        support.setText(language[103]);
        mainMode.setText(language[56]);
        pLabel.setText(language[43]);
        p3Label.setText(language[43]);
        cancelButton.setText(language[6]);
        isMonitoring.setText(language[146]);
        okButton.setText(language[5]);
        devicesAddressLabel.setText(language[3]);
        clientAddressLabel.setText(language[4]);
        // The tray menu labels sit at the even indices 0 to 18. Item 14 depends on whether the
        // service runs, and uses language[90] when that state cannot be read.
        Tray.popup.getItem(0).setLabel(toRuUnicode(language[160] + " " + ParseFiles.getServerVersion()));
        Tray.popup.getItem(2).setLabel(toRuUnicode(language[2]));
        Tray.popup.getItem(4).setLabel("Email " + toRuUnicode(language[2]));
        Tray.popup.getItem(6).setLabel(toRuUnicode(language[0]));
        Tray.popup.getItem(8).setLabel(toRuUnicode(language[57]));
        Tray.popup.getItem(10).setLabel(toRuUnicode(language[104]));
        Tray.popup.getItem(12).setLabel(toRuUnicode(language[98]));
        try {
            Tray.popup.getItem(14).setLabel(toRuUnicode(ServiceControl.isRunning() ? language[89] : language[90]));
        } catch (IOException e) {
            Tray.popup.getItem(14).setLabel(toRuUnicode(language[90]));
        }
        Tray.popup.getItem(16).setLabel(toRuUnicode(language[12]));
        Tray.popup.getItem(18).setLabel(toRuUnicode(language[1]));

        // The help text is rebuilt only while the help dialog is showing. @1 and @3 are filled
        // from the server version, with dots turned into underscores for @3.
        if (Tray.helpDialog.isShowing()) {
            Tray.helpDialog.show(language[158].replaceAll("@1", ParseFiles.getServerVersion()).replace("@2", "20220830").replace("@3", ParseFiles.getServerVersion().replace(".", "_")), language[159]);
        }
        Tray.tray.statusDialog.setVisible(false);
        Tray.trayIcon.setToolTip(language[160] + " " + ParseFiles.getServerVersion());
        jLabel13.setText(language[29]);
        jLabel15.setText(language[30]);
        comStartLabel.setText(language[76]);
        csdComLabel.setText(language[27]);
        NewDevLabel.setText(language[41]);
        autoRadio.setText(language[38]);
        requestRadio.setText(language[39]);
        noRadio.setText(language[40]);
        jLabel14.setText(language[91]);
        RememberConfDialog.confOk.setText(language[7]);
        RememberConfDialog.confCancel.setText(language[8]);
        ErrorDialog.errOk.setText(language[5]);
        // LicenseDialog's static controls exist only once that dialog has been built, so they are
        // skipped while licenseOk is null.
        if (LicenseDialog.licenseOk != null) {
            LicenseDialog.licenseOk.setText(language[53]);
            LicenseDialog.licenseCancel.setText(language[6]);
            LicenseDialog.licenseBox.setText(language[52]);
            LicenseDialog.licensePane.setText(LicenseDialog.getLicenseText());
        }

        // These windows receive the whole array and refresh their own labels; the mail frame reads
        // the texts itself.
        Tray.tray.passDialog.setLanguage(language, language[58]);
        Tray.tray.usersFrame.setLanguage(language);
        Tray.tray.dbFrame.setLanguage(language);
        Tray.tray.mailFrame.setLanguage();
        dbLabel.setText(language[92] + " *");
        dbHostLabel.setText(language[93] + " *");
        dbUserLabel.setText(language[94] + " *");
        dbPasswordLabel.setText(language[61] + " *");
        dbPortLabel.setText(language[43] + " *");
        openSockLab.setText(language[95]);
        onStartRadio.setText(language[96]);
        onConnRadio.setText(language[97]);
        loggers.setText(language[111]);
        histLab.setText(language[77]);
        histWarnLab.setText(language[79]);
        daysLab.setText(language[78]);
        needComCheckBox.setText(language[139]);
    }

    /**
     * Switches a control between the normal and the invalid border. The cast in the try block
     * decides which kind of control it is: any exception, a ClassCastException for a non-combo
     * control, marks it as not a JComboBox. Text fields get 4-pixel padding when invalid and 1/5
     * padding when valid, the latter matching initComponents.
     */
    static void showValid(JComponent c, boolean valid) {
        // combo boxes get a plain border, text fields a padded compound one
        boolean combo = true;
        try {
            JComboBox box = (JComboBox) c;
        } catch (Exception e) {
            combo = false;
        }
        if (!valid) {
            if (!combo) {
                c.setBorder(BorderFactory.createCompoundBorder(new InvalidBorder(), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
            } else {
                c.setBorder(new InvalidBorder(true));
            }
        } else {
            if (!combo) {
                c.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
            } else {
                c.setBorder(new RoundBorder());
            }
        }
    }

    // Variables declaration - do not modify
    private JLabel NewDevLabel;
    private JButton cancelButton;
    private JTextField clientAddressField;
    private JLabel clientAddressLabel;
    private JTextField comStartField;
    /**
     * Static even though each frame assigns it in initComponents, so it refers to the label of the
     * most recently constructed frame.
     */
    public static JLabel comStartLabel;
    private JLabel csdComLabel;
    /**
     * Its model is replaced by csdComboBoxPopupMenuWillBecomeVisible every time the list opens.
     */
    private JComboBox<String> csdComboBox;
    private JCheckBox needComCheckBox;
    private JCheckBox needCheckPorts;
    private JCheckBox isMonitoring;
    private JLabel daysLab;
    private JTextField dbHostField;
    private JLabel dbHostLabel;
    private JLabel dbLabel;
    private JPasswordField dbPasswordField;
    private JLabel dbPasswordLabel;
    private JTextField dbPortField;
    private JLabel dbPortLabel;
    private JTextField dbUserField;
    private JLabel dbUserLabel;
    private JTextField devicesAddressField;
    private JLabel devicesAddressLabel;
    private JTextField histDaysField;
    private JLabel histLab;
    private JLabel histWarnLab;
    private JTextField ipRange1Field;
    /**
     * Static like comStartLabel, so these refer to the labels of the most recently constructed
     * frame; setLanguage updates them through these fields.
     */
    public static JLabel jLabel13, jLabel14, jLabel15;
    private JLabel jLabel26;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JSeparator jSeparator1;
    private JSeparator jSeparator5;
    private JSeparator jSeparator6;
    private JSeparator jSeparator7;
    private JCheckBox loggers;
    private JCheckBox mainMode;
    private ButtonGroup newDevMode;
    private JRadioButton autoRadio;
    private JRadioButton noRadio;
    private JButton okButton;
    private JRadioButton onConnRadio;
    private JRadioButton onStartRadio;
    private JLabel openSockLab;
    private JLabel p3Label;
    private JLabel pLabel;
    private JTextField portRange1Field;
    private JTextField portRange2Field;
    private JRadioButton requestRadio;
    private ButtonGroup socketGroup;
    private JLabel support;
    // End of variables declaration

}
