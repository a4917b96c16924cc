package clientapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import channelserver.ServerProcess;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import stubs.GprsModem;

/**
 * The client's jobs worked through its window, in its own process and folder, against a running server:
 * after the login the description of one device is edited, another device is deleted, the GPRS/CSQ history is
 * cleared, the GPIO monitoring rules are saved, the new device waiting for approval is approved. The server's
 * database and files show each result. Last the language is switched.
 */
class ClientJobsTest {

    private static final String KEPT = "860000000000011", DELETED = "860000000000012", NEW = "860000000000013";

    @Test
    void descriptionDeleteHistoryRulesAndApprovalReachTheServer() throws Exception {
        ServerProcess server = new ServerProcess();
        server.relayPorts = 2;
        server.configFiles.put("warning.ini", "+\n");
        String[] rows = {
            "INSERT INTO devices (imei, IPs, ports, password, description) VALUES ('" + KEPT + "', '127.0.0.1', " + server.relayPort
                    + ", '1234', 'Boiler room'), ('" + DELETED + "', '127.0.0.1', " + (server.relayPort + 1) + ", '1234', 'Pump');",
            "INSERT INTO deviceHistory (date, action, imei) VALUES (0, 0, '" + KEPT + "'), (0, 0, '" + DELETED + "');",
            "INSERT INTO sessions (conndate, disdate, imei) VALUES (1, 2, '" + KEPT + "'), (1, 2, '" + DELETED + "');"};
        server.start(rows);
        try {
            File dir = MainWindowStartTest.clientFolder("target/client-jobs", server.clientPort);
            String out = MainWindowStartTest.runClient(dir, ClientJobsTest.class, 120, System.getenv("PATH"), String.valueOf(server.devicePort));
            assertTrue(out.contains("DESCRIPTION EDITABLE true"), out);
            try (Connection cn = ServerProcess.connect()) {
                ResultSet rs = cn.createStatement().executeQuery("SELECT imei, description FROM devices ORDER BY imei");
                assertTrue(rs.next());
                assertEquals(KEPT + " Boiler room 2", rs.getString(1) + " " + rs.getString(2));
                assertTrue(rs.next());
                assertEquals(NEW, rs.getString(1), "the deleted device is still there or the new one is not");
                assertFalse(rs.next());
                assertFalse(cn.createStatement().executeQuery("SELECT id FROM sessions WHERE imei <> '" + NEW + "'").next(), "the history is not cleared");
            }
            assertTrue(out.contains("CLEARED true"), out);
            assertTrue(out.contains("LANGUAGE [english] Device list"), out);
            List<String> rules = Files.readAllLines(new File("/etc/iRZ_Server_3/config/warning.ini").toPath());
            assertEquals(List.of("+", "Door"), rules.subList(0, 2));
            assertEquals("50", rules.get(8), "the minutes between GPIO polls");
        } finally {
            server.stop();
        }
    }

    /** The client's own process: its main, the licence, the login, then the jobs one after another. */
    public static void main(String[] args) throws Exception {
        MainWindow.main(new String[0]);
        MainWindowStartTest.acceptLicenceAndLogIn();
        MainWindowStartTest.waitFor(() -> MainWindow.devicesTable.getRowCount() == 2 ? true : null);

        // the description: a click on the device enables the field, the save button sends it
        clickRow(KEPT, MouseEvent.BUTTON1);
        System.out.println("DESCRIPTION EDITABLE " + (MainWindow.selDescription.isEnabled() && MainWindow.SaveDesc.isEnabled()));
        SwingUtilities.invokeAndWait(() -> MainWindow.selDescription.setText("Boiler room 2"));
        SwingUtilities.invokeAndWait(MainWindow.SaveDesc::doClick);
        MainWindowStartTest.waitFor(() -> "Boiler room 2".equals(cell(KEPT, 1)) ? true : null);

        // delete: the popup's item, then the confirmation
        clickRow(DELETED, MouseEvent.BUTTON3);
        click("deleteDevice");
        confirm("confirmDialog", "confOk");
        MainWindowStartTest.waitFor(() -> MainWindow.devicesTable.getRowCount() == 1 ? true : null);

        // the GPRS/CSQ history: the button, the confirmation, the message of the result
        click("clearGprsCsqDateButton");
        confirm("confirmDialog", "confOk");
        confirm("messageDialog", "messOk");
        System.out.println("CLEARED " + ((JLabel) field("messageText")).getText().contains(MainWindow.language[432]));

        // the GPIO monitoring rules: the first GPIO's name, saved on the server
        SwingUtilities.invokeAndWait(() -> ((JTextField) staticField(gui.DeliveryPanel.class, "gpioDescription1")).setText("Door"));
        // the GPIO poll switched on, its slider left as it is
        SwingUtilities.invokeAndWait(((AbstractButton) staticField(gui.DeliveryPanel.class, "autoGpio"))::doClick);
        SwingUtilities.invokeAndWait(gui.DeliveryPanel.saveDelSetBut::doClick);

        // the new device: a modem logs in, waits in the new devices' list, "approve all" registers it
        GprsModem modem = new GprsModem("127.0.0.1", Integer.parseInt(args[0]), NEW, "1234", false);
        modem.reconnectDelay = 300;
        modem.start();
        MainWindowStartTest.waitFor(() -> MainWindow.newDevsTable.getRowCount() > 0 ? true : null);
        release((JLabel) field("addAllButton"));
        confirm("confirmDialog", "confOk");
        MainWindowStartTest.waitFor(() -> cell(NEW, 0));

        // the language: chosen in the list, the window's texts change and the choice is kept
        SwingUtilities.invokeAndWait(() -> ((javax.swing.JComboBox<?>) field("languageBox1")).setSelectedItem("english"));
        System.out.println("LANGUAGE " + Files.readAllLines(new File("lang/selected.ini").toPath()) + " " + MainWindow.language[71]);
        System.exit(0);
    }

    /** The device's row in the table, -1 when it is not there */
    static int row(JTable table, String imei) {
        for (int row = 0; row < table.getRowCount(); row++) {
            if (imei.equals(table.getValueAt(row, 0).toString())) {
                return row;
            }
        }
        return -1;
    }

    static String cell(String imei, int column) {
        int row = row(MainWindow.devicesTable, imei);
        return row < 0 ? null : MainWindow.devicesTable.getValueAt(row, column).toString();
    }

    /** A click on the device's row as the mouse gives it: the left button selects, the right one opens the popup */
    static void clickRow(String imei, int button) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            int row = row(MainWindow.devicesTable, imei);
            if (row >= 0) {
                Rectangle r = MainWindow.devicesTable.getCellRect(row, 1, true);
                MainWindow.devicesTable.changeSelection(row, 1, false, false);
                MainWindow.devicesTable.dispatchEvent(new MouseEvent(MainWindow.devicesTable, MouseEvent.MOUSE_CLICKED,
                        System.currentTimeMillis(), 0, r.x + 2, r.y + 2, 1, button == MouseEvent.BUTTON3, button));
            }
        });
    }

    static void confirm(String dialog, String ok) throws Exception {
        MainWindowStartTest.waitFor(() -> ((Window) field(dialog)).isShowing() ? true : null);
        SwingUtilities.invokeAndWait(((AbstractButton) field(ok))::doClick);
        MainWindowStartTest.waitFor(() -> ((Window) field(dialog)).isShowing() ? null : true);
    }

    /** A click on the window's button, its job left to run (it may open a dialog) */
    static void click(String button) {
        SwingUtilities.invokeLater(((AbstractButton) field(button))::doClick);
    }

    /** A click on a label as the mouse gives it: the label acts when the button is released */
    static void release(JLabel label) {
        SwingUtilities.invokeLater(() -> label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_RELEASED,
                System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
    }

    /** The shown window of the given title */
    static Window window(String title) throws Exception {
        return MainWindowStartTest.waitFor(() -> {
            for (Window w : Window.getWindows()) {
                String shown = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
                if (w.isShowing() && title.equals(shown)) {
                    return w;
                }
            }
            return null;
        });
    }

    /** The chooser the job opens: the file is chosen (or the one it offers) and approved */
    static void approve(JFileChooser fc, File file) throws Exception {
        MainWindowStartTest.waitFor(() -> fc.isShowing() ? true : null);
        SwingUtilities.invokeAndWait(() -> {
            if (file != null) {
                fc.setSelectedFile(file);
            }
            fc.approveSelection();
        });
    }

    static Object member(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object field(String name) {
        return staticField(MainWindow.class, name);
    }

    static Object staticField(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(type == MainWindow.class ? MainWindow.mw : null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
