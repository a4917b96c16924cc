package clientapp;

import enums.StandardError;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import org.jdesktop.swingx.JXDatePicker;
import ui.ComboboxRenderer;
import ui.InputDialog;
import ui.InvalidBorder;
import gui.RoundBorder;

public class MainWindow extends javax.swing.JFrame implements TableModelListener {

    public static String[] language = new String[479];
    public String[] languages;
    static String selectedLang = null;
    private ComboboxRenderer rend;
    private ImageIcon[] languagePics;
    private static JLabel confMessage;
    public static JDialog confirmDialog;
    public static JLabel curLabel;
    public static JTable devicesTable;
    private static JLabel errMessage;
    public static JDialog errorDialog;
    private static JXDatePicker firstDateField;
    private static JXDatePicker firstDateField1;
    public static JButton formReportButton;
    public static JButton formReportButton1;
    public static JDialog inputDialog;
    public static JPasswordField inputField;
    private static JScrollPane jScrollPane9;
    private static JDialog licenseDialog;
    private static JTextPane licensePane;
    public static JDialog messageDialog;
    private static JLabel messageText;
    public static JLabel noConnLabel;
    private static JXDatePicker secondDateField;
    private static JXDatePicker secondDateField1;

    private void fillLangs() {
//fill languages and their icons for the language combobox, selected language first
        String fileName = Writables.getDispatcherAppDir() + "lang\\selected.ini";
        try (InputStream is = new FileInputStream(fileName);
                InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
                BufferedReader br = new BufferedReader(isr)) {
            selectedLang = br.readLine();
        } catch (IOException e) {
            log(StandardError.FILE, e);
        }
        File dir = new File("lang");
        String[] langstemp = dir.list();
        ArrayList<String> tempLangs = new ArrayList<>();
        ArrayList<ImageIcon> tempLangpics = new ArrayList<>();
        if (langstemp != null) {
            for (int i = 0; i < langstemp.length; i++) {
                if (!langstemp[i].contains("selected")) {
                    if (langstemp[i].split(".ini")[0].equals(selectedLang) && !tempLangs.isEmpty()) {
                        tempLangs.add(tempLangs.get(0));
                        tempLangpics.add(tempLangpics.get(0));
                        tempLangs.set(0, langstemp[i].split(".ini")[0]);
                        tempLangpics.set(0, new ImageIcon("pic\\" + tempLangs.get(0) + ".png"));
                    } else {
                        tempLangs.add(langstemp[i].split(".ini")[0]);
                        tempLangpics.add(new ImageIcon("pic\\" + tempLangs.get(tempLangs.size() - 1) + ".png"));
                    }
                }
            }
        }
        languages = new String[tempLangs.size()];
        languagePics = new ImageIcon[tempLangpics.size()];
        tempLangs.toArray(languages);
        tempLangpics.toArray(languagePics);
        rend = new ComboboxRenderer(languagePics, languages);
    }

    private static void showLicense() {
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension window = licenseDialog.getPreferredSize();
        jScrollPane9.getVerticalScrollBar().setValue(0);
        licenseDialog.setBounds((scr.width - window.width) / 2, (scr.height - window.height) / 2, window.width, window.height);
        licensePane.setText(ParseFiles.getLicenseText());
        licensePane.setCaretPosition(0);
        licenseDialog.setVisible(true);
    }

    public static void showError(String message, String title) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                MainWindow.errorDialog.setSize(MainWindow.errorDialog.getPreferredSize());
                MainWindow.errMessage.setText("<html>" + message + "</html>");
                MainWindow.errorDialog.setTitle(title);
                MainWindow.errorDialog.setLocationRelativeTo(JFrame.getFrames()[0]);
                MainWindow.errorDialog.setVisible(true);
            }
        });
    }

    public static void showValid(JComponent c, boolean valid) {
        boolean combo = true;
        try {
            JComboBox box = (JComboBox) c;
        } catch (Exception e) {
            combo = false;
        }
        if (!valid) {
            if (!combo) {
                c.setBorder(
                        BorderFactory.createCompoundBorder(new ui.InvalidBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
            } else {
                c.setBorder(
                        BorderFactory.createMatteBorder(4, 4, 4, 4, Color.red));
            }
        } else {
            if (!combo) {
                c.setBorder(
                        BorderFactory.createCompoundBorder(new ui.RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
            } else {
                c.setBorder(new ui.RoundBorder());
            }
        }
        if (!valid) {
            // bring every tab that holds the invalid component into view
            Container parent = c.getParent();
            Container panel = c;
            for (; parent != null; parent = parent.getParent()) {
                boolean tab = true;
                JTabbedPane tp = null;
                try {
                    tp = (JTabbedPane) parent;
                } catch (Exception e) {
                    tab = false;
                }
                if (tab) {
                    tp.setSelectedComponent(panel);
                }
                panel = parent;
            }
        }

    }

    private static void showNoIrzConn(boolean show) {
        SwingUtilities.invokeLater(() -> {
            noConnLabel.setVisible(show);
            if (isLoginShowing() != show) {
                showLoginStat(show, "disconnectDB");
            }
        });
    }

    /**
     * show or hide the lost database connection state
     *
     * @param show - true if the connection is lost
     */
    static void showSqlConnLost(boolean show) {
        SwingUtilities.invokeLater(() -> {
            if (isLoginShowing() != show) {
                showLoginStat(show, "disconnectDB");
            }
            showNoIrzConn(show);
            if (show) {
                formReportButton1.setEnabled(false);
                formReportButton.setEnabled(false);
                curLabel.setForeground(new Color(70, 68, 68));
                curLabel.setText(language[71]);
            } else {
                if (devicesTable.getSelectedRowCount() == 1) {
                    formReportButton1.setEnabled(false);
                }
                formReportButton.setEnabled(formReportButtonShouldBeEnabled());
            }
            devicesTable.clearSelection();
            devicesTable.setEnabled(!show);
        });
    }

    public static void showMessage(String message, String title) {
        messageDialog.setSize(messageDialog.getPreferredSize());
        messageText.setText("<html>" + message + "</html>");
        messageDialog.setTitle(title);
        messageDialog.setLocationRelativeTo(JFrame.getFrames()[0]);
        messageDialog.setVisible(true);
    }

    public static String showInput(String title) {
        inputDialog.setTitle(title);
        inputDialog.setSize(inputDialog.getPreferredSize());
        inputDialog.setLocationRelativeTo(JFrame.getFrames()[0]);
        inputField.setText("");
        ((InputDialog) inputDialog).setResult("");
        return ((InputDialog) inputDialog).showDialog();
    }

    /**
     * change message and title text in confirmDialog
     *
     * @param message - text message
     * @param header - title header
     */
    public static void prepareConfirm(String message, String header) {
        confirmDialog.setSize(confirmDialog.getPreferredSize());
        confMessage.setText("<html>" + message + "</html>");
        confirmDialog.setTitle(header);
        confirmDialog.setLocationRelativeTo(JFrame.getFrames()[0]);
    }

    private void setUpperBoundForDatePicker(JXDatePicker dateFrom, JXDatePicker dateTo) {
        Calendar calendar = dateFrom.getMonthView().getCalendar();
        calendar.setTime(dateTo.getDate());
        Date today = new Date();
        dateFrom.getMonthView().setUpperBound(calendar.getTime().after(today) ? today : calendar.getTime());
        dateTo.getMonthView().setUpperBound(new Date());
    }

    private void setLowerBoundForDatePicker(JXDatePicker dateFrom, JXDatePicker dateTo) {
        Calendar calendar = dateTo.getMonthView().getCalendar();
        calendar.setTime(dateFrom.getDate());
        dateTo.getMonthView().setLowerBound(calendar.getTime());
        dateTo.getMonthView().setUpperBound(new Date());
    }

    private static boolean formReportButton1ShouldBeEnabled() {
        return firstDateField1.getDate() != null && secondDateField1.getDate() != null;
    }

    private static boolean formReportButtonShouldBeEnabled() {
        return firstDateField.getDate() != null && secondDateField.getDate() != null;
    }

    private boolean repDatesValid() {
        if (!firstDateField.isEditValid()) {
            firstDateField.setBackground(Color.PINK);
            return false;
        }
        if (!secondDateField.isEditValid()) {
            secondDateField.setBackground(Color.PINK);
            return false;
        }
        firstDateField.setBackground(Color.WHITE);
        secondDateField.setBackground(Color.WHITE);
        Date one = firstDateField.getDate(),
                two = secondDateField.getDate();
        if (two.before(one)) {
            secondDateField.setBackground(Color.PINK);
            firstDateField.setBackground(Color.PINK);
            return false;
        }
        return true;
    }

    public static Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
    public static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
}
