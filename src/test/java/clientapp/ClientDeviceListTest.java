package clientapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import channelserver.ServerProcess;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import stubs.GprsModem;

/**
 * The device list's jobs worked through the client's window, in its own process and folder, against a running
 * server that adds new modems by itself: the list takes in a modem that logs in without any action, a left click
 * copies a cell, the search and its settings, the visible columns, the modem's ADC value and SMS pop up, and the
 * links go to the browser command.
 */
class ClientDeviceListTest {

    private static final String KEPT = "860000000000021", NEW = "860000000000022";

    @Test
    void theListRefreshesSearchesShowsColumnsAndPopsUpTheModemsNews() throws Exception {
        ServerProcess server = new ServerProcess();
        server.relayPorts = 2;
        server.newDevicesBehaviour = 0;
        server.start("INSERT INTO devices (imei, IPs, ports, password, description) VALUES ('" + KEPT + "', '127.0.0.1', "
                + server.relayPort + ", '1234', 'Boiler room');",
                "INSERT INTO deviceHistory (date, action, imei, timetable) VALUES (0, 0, '" + KEPT + "', '10:00-12:00');");
        try {
            File dir = MainWindowStartTest.clientFolder("target/client-list", server.clientPort);
            Files.write(new File(dir, "serv/serverclient.ini").toPath(), List.of("127.0.0.1", String.valueOf(server.clientPort), "1"));
            // the GPIO/ADC pop-ups, switched on (enableGpioStateListener) in an earlier session
            Files.write(new File(dir, "serv/gpio.ini").toPath(), List.of("1"));
            // the browser command: records the address it is given
            File browser = new File(dir, "bin/xdg-open");
            browser.getParentFile().mkdirs();
            Files.write(browser.toPath(), List.of("#!/bin/sh", "echo \"$1\" >> " + new File(dir, "urls.txt").getAbsolutePath()));
            browser.setExecutable(true);

            String out = MainWindowStartTest.runClient(dir, ClientDeviceListTest.class, 150, browser.getParentFile().getAbsolutePath() + ":" + System.getenv("PATH"), String.valueOf(server.devicePort));
            // refreshed each second as set, not each 10 s
            assertTrue(out.matches("(?s).*REFRESHED " + NEW + " in [0-5] s.*"), out);
            assertTrue(out.contains("COPIED Boiler room"), out);
            assertTrue(out.contains("FOUND [" + KEPT + "]"), out);
            assertTrue(out.contains("FOUND WITHOUT DESCRIPTIONS []"), out);
            // the time column shows a modem's timetable as it is, and the search finds a date as the column shows it
            assertTrue(out.contains("TIME 10:00-12:00"), out);
            assertTrue(out.contains("FOUND BY DATE [" + NEW + "]"), out);
            assertEquals(List.of("+", "-"), Files.readAllLines(new File(dir, "serv/search.ini").toPath()).subList(0, 2));
            assertFalse(Files.readAllLines(new File(dir, "serv/columns.ini").toPath()).contains("descr"));
            assertTrue(out.contains("COLUMNS imei shown, descr hidden"), out);
            assertTrue(out.contains("SMS Information " + NEW + " ") && out.contains(" Hello "), out);
            assertTrue(out.contains("SMS ROWS 2"), out);
            assertTrue(out.matches("(?s).*GPIO Information " + NEW + " [^\\n]* 512 .*"), out);
            assertEquals(List.of("http://www.vendor.example/",
                    "https://www.vendor.example/upload/files/collector/3_1/Collector_Dispatcher_UserGuide_RU.pdf",
                    "http://vendor.example/support/contact/"), Files.readAllLines(new File(dir, "urls.txt").toPath()));
        } finally {
            server.stop();
        }
    }

    /** The client's own process: its main, the licence, the login, then the jobs one after another. */
    public static void main(String[] args) throws Exception {
        MainWindow.main(new String[0]);
        MainWindowStartTest.acceptLicenceAndLogIn();
        MainWindowStartTest.waitFor(() -> ClientJobsTest.cell(KEPT, 0));

        // a modem logs in, the server adds it, the list takes it in by itself
        GprsModem modem = new GprsModem("127.0.0.1", Integer.parseInt(args[0]), NEW, "1234", true);
        modem.reconnectDelay = 300;
        long start = System.currentTimeMillis();
        modem.start();
        System.out.println("REFRESHED " + MainWindowStartTest.waitFor(() -> ClientJobsTest.cell(NEW, 0))
                + " in " + (System.currentTimeMillis() - start) / 1000 + " s");

        // a left click copies the cell (clicked again while the window still sets its columns after the login)
        System.out.println("COPIED " + MainWindowStartTest.waitFor(ClientDeviceListTest::copied));

        // the search by a word of the description, then without descriptions in the search settings
        search("Boiler");
        System.out.println("FOUND " + selectedImeis());
        ClientJobsTest.release((JLabel) ClientJobsTest.field("searchSetButton"));
        JDialog searchSet = (JDialog) ClientJobsTest.field("searchSetDialog");
        JCheckBox searchDescr = (JCheckBox) ClientJobsTest.field("descrCheck");
        MainWindowStartTest.waitFor(() -> searchSet.isShowing() && searchDescr.isSelected() ? true : null);
        SwingUtilities.invokeAndWait(() -> searchDescr.setSelected(false));
        SwingUtilities.invokeAndWait(((AbstractButton) ClientJobsTest.field("saveSearchSet"))::doClick);
        MainWindowStartTest.waitFor(() -> searchSet.isShowing() ? null : true);
        search("Boiler");
        System.out.println("FOUND WITHOUT DESCRIPTIONS " + selectedImeis());
        System.out.println("TIME " + ClientJobsTest.cell(KEPT, DeviceTableModel.timeColumn));
        search(ClientJobsTest.cell(NEW, DeviceTableModel.timeColumn).substring(0, 10));
        System.out.println("FOUND BY DATE " + selectedImeis());

        // the columns: the description's column is taken off
        ClientJobsTest.release((JLabel) ClientJobsTest.field("showColumnsBut"));
        JDialog columns = (JDialog) ClientJobsTest.staticField(MainWindow.class, "showColumnsDialog");
        JCheckBox columnDescr = (JCheckBox) ClientJobsTest.member(columns, "descrCheck");
        MainWindowStartTest.waitFor(() -> columns.isShowing() && columnDescr.isSelected() ? true : null);
        SwingUtilities.invokeAndWait(() -> columnDescr.setSelected(false));
        SwingUtilities.invokeAndWait(((AbstractButton) ClientJobsTest.member(columns, "saveShowColumnsSet"))::doClick);
        MainWindowStartTest.waitFor(() -> columns.isShowing() ? null : true);
        System.out.println("COLUMNS imei " + (MainWindow.devicesTable.getColumnModel().getColumn(0).getWidth() > 0 ? "shown" : "hidden")
                + ", descr " + (MainWindow.devicesTable.getColumnModel().getColumn(1).getWidth() > 0 ? "shown" : "hidden"));

        // the modem's SMS, then its ADC value, each in its pop-up; two SMS of one poll in one pop-up
        modem.sendSms("Hello");
        modem.sendSms("Bye");
        popUp("SMS Information");
        MainWindowStartTest.waitFor(() -> smsRows() >= 2 ? true : null);
        SwingUtilities.invokeAndWait(() -> System.out.println("SMS ROWS " + smsRows()));
        modem.sendAdcChange(1, 512, false);
        popUp("GPIO Information");

        // the links: the vendor's site, the user guide, the support
        String[] links = {"radiofidLabel", "irzLabel", "support"};
        for (int i = 0; i < links.length; i++) {
            JLabel label = (JLabel) ClientJobsTest.field(links[i]);
            SwingUtilities.invokeAndWait(() -> label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
            int lines = i + 1;
            MainWindowStartTest.waitFor(() -> urlsWritten() >= lines ? true : null);
        }
        System.exit(0);
    }

    private static String copied() {
        try {
            ClientJobsTest.clickRow(KEPT, MouseEvent.BUTTON1);
            return (String) java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return null;
        }
    }

    private static int smsRows() {
        int rows = 0;
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            if (w.isShowing() && w instanceof gui.CommandsReportDialog && "SMS Information".equals(((gui.CommandsReportDialog) w).getTitle())) {
                rows += ((JTable) ClientJobsTest.member(w, "commandsTable")).getRowCount();
            }
        }
        return rows;
    }

    private static int urlsWritten() {
        try {
            return Files.readAllLines(new File("urls.txt").toPath()).size();
        } catch (java.io.IOException e) {
            return 0;
        }
    }

    private static void search(String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JTextField field = (JTextField) ClientJobsTest.field("searchField");
            field.setText(text);
            field.postActionEvent();
        });
    }

    private static List<String> selectedImeis() {
        List<String> imeis = new java.util.ArrayList<>();
        for (int row : MainWindow.devicesTable.getSelectedRows()) {
            imeis.add(MainWindow.devicesTable.getValueAt(row, 0).toString());
        }
        return imeis;
    }

    /** The pop-up of the given title and its first row: the device and the value */
    private static void popUp(String title) throws Exception {
        JTable table = (JTable) ClientJobsTest.member(ClientJobsTest.window(title), "commandsTable");
        MainWindowStartTest.waitFor(() -> table.getRowCount() > 0 ? true : null);
        StringBuilder row = new StringBuilder(title);
        for (int column = 0; column < table.getColumnCount(); column++) {
            row.append(" ").append(table.getValueAt(0, column));
        }
        System.out.println(row);
    }
}
