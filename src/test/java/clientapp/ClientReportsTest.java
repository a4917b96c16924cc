package clientapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import channelserver.ServerProcess;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXDatePicker;
import org.junit.jupiter.api.Test;

import jxl.Workbook;

/**
 * The client's reports worked through its window against a running server with a device's history, sessions and
 * commands in its database: the current state, the device history, all connections, all commands, all warnings,
 * one device's warnings, commands and GPRS sessions, and the CSQ history. Each report shows the seeded rows and its
 * exports hold them.
 */
class ClientReportsTest {

    private static final String IMEI = "860000000000021";

    @Test
    void reportsShowAndExportTheSeededRows() throws Exception {
        ServerProcess server = new ServerProcess();
        server.configFiles.put("warning.ini", "+\nDoor\n\n\n1=1\n2=3\n3=3\n0\n");
        long t = System.currentTimeMillis() - 30 * 60 * 1000L;
        server.start(
                "INSERT INTO devices (imei, IPs, ports, password, description) VALUES ('" + IMEI + "', '127.0.0.1', " + server.relayPort + ", '1234', 'Boiler room');",
                "INSERT INTO deviceHistory (date, action, imei, address, phone1, firmware, revision) VALUES (" + (t - 60000) + ", 0, '" + IMEI + "', '127.0.0.1:" + server.relayPort + "', '+79001234567', 7, 3);",
                "INSERT INTO sessions (conndate, disdate, csq, traffic, balance, imei) VALUES (" + t + ", " + (t + 60000) + ", 17, 2048, 10.5, '" + IMEI + "');",
                "INSERT INTO commands (imei, queued, com_date, ans_date, attempts, error, command_id, encapsulation, command, answer) VALUES "
                        + "('" + IMEI + "', " + t + ", " + t + ", " + t + ", 1, 0, 8, '', '@', X'0101'), "
                        + "('" + IMEI + "', " + t + ", " + t + ", " + t + ", 1, 0, 14, '', '@', X'11'), "
                        + "('" + IMEI + "', " + t + ", " + t + ", " + t + ", 1, 0, 1, '', 'AT+SETTINGS', 'SETTINGS OK'), "
                        + "('" + IMEI + "', " + t + ", " + t + ", " + t + ", 1, 0, 11, '', NULL, X'01012C'), "
                        + "('" + IMEI + "', " + t + ", " + t + ", " + t + ", 1, 1, 0, '', '9999$apn?\r', X'252461706E3F0D04');");
        try {
            File dir = MainWindowStartTest.clientFolder("target/client-reports", server.clientPort);
            String out = MainWindowStartTest.runClient(dir, ClientReportsTest.class, 150, System.getenv("PATH"));
            String row = IMEI + " Boiler room";
            assertTrue(out.contains("REPORT newDevsRadio | ") && line(out, "REPORT newDevsRadio").contains(row), out);
            assertTrue(line(out, "REPORT allConnectionsRadio").contains(row + " 1 00:01:00 2048"), out);
            String wrongPassword = Files.readAllLines(new File(dir, "lang/русский.ini").toPath()).get(185).substring(4);
            String commands = line(out, "REPORT allCommandsRadio");
            assertTrue(commands.matches(".*Door = 1.*\\|.*\\|.*SETTINGS OK.*") && commands.contains(" 17 ") && commands.contains("ADC1 = 300")
                    && commands.contains(wrongPassword), out);
            assertTrue(line(out, "REPORT allWarnings").contains(row + " ") && line(out, "REPORT allWarnings").contains("Door = 1"), out);
            assertTrue(line(out, "REPORT warnRadio").contains("Door = 1"), out);
            List<String> groups = out.lines().filter(l -> l.startsWith("REPORT commandsRadio | " + row)).collect(Collectors.toList());
            assertEquals(3, groups.size(), out);
            assertTrue(groups.get(0).contains("Door = 1") && groups.get(2).contains("SETTINGS OK"), out);
            assertTrue(line(out, "REPORT connectionsRadio").contains(" 10.5 ") && line(out, "REPORT connectionsRadio").contains("2048 00:01:00"), out);
            assertTrue(out.contains("SAVED csq.xls xls"), out);

            String cells = IMEI + " | Boiler room | ";
            assertTrue(cells(new File(dir, "state.xls")).contains(cells + "127.0.0.1:" + server.relayPort));
            String history = cells(new File(dir, "Reports").listFiles()[0]);
            assertTrue(history.contains(cells) && history.contains("+79001234567"));
            assertTrue(cells(new File(dir, "connections.xls")).contains(cells + "1 | 00:01:00 | 2048"));
            String gprs = cells(new File(dir, "gprs.xls"));
            assertTrue(gprs.contains("10.5") && gprs.contains("2048 | 00:01:00"), gprs);
            assertTrue(cells(new File(dir, "csq.xls")).matches("(?s).*\\n" + IMEI + "( \\| )+17 .*"), cells(new File(dir, "csq.xls")));
            for (String xml : new String[]{"history.xml", "connections.xml", "gprs.xml"}) {
                assertTrue(Files.readString(new File(dir, xml).toPath()).contains(xml.equals("gprs.xml") ? ">2048<" : ">" + IMEI + "<"), xml);
            }
            // the XML names the columns as the Excel file does
            String duration = gprs.split(" \\| ")[7];
            assertTrue(Files.readString(new File(dir, "gprs.xml").toPath()).contains("name=\"" + duration + "\">00:01:00<"), duration);
        } finally {
            server.stop();
        }
    }

    private static String line(String out, String start) {
        return out.substring(out.indexOf(start)).split("\n")[0];
    }

    /** The cells of the workbook's first sheet, a line a row */
    private static String cells(File file) throws Exception {
        StringBuilder rows = new StringBuilder();
        jxl.Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
        for (int r = 0; r < sheet.getRows(); r++) {
            for (jxl.Cell cell : sheet.getRow(r)) {
                rows.append(cell.getContents()).append(" | ");
            }
            rows.append('\n');
        }
        return rows.toString();
    }

    /** The client's own process: its main, the licence, the login, then the reports one after another. */
    public static void main(String[] args) throws Exception {
        MainWindow.main(new String[0]);
        MainWindowStartTest.acceptLicenceAndLogIn();
        MainWindowStartTest.waitFor(() -> MainWindow.devicesTable.getRowCount() == 1 && MainWindow.allWarnings.isVisible() ? true : null);
        Date before = new Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        SwingUtilities.invokeAndWait(() -> {
            ((JXDatePicker) ClientJobsTest.field("firstDateField")).setDate(before);
            ((JXDatePicker) ClientJobsTest.field("firstDateField1")).setDate(before);
        });

        // the current state: the Excel icon, the file chooser
        ClientJobsTest.release((JLabel) ClientJobsTest.field("saveCurStateIc"));
        save(MainWindow.saveReportFileChooser, "state.xls");

        // the device history with its Excel and XML
        report("newDevsRadio", "formReportButton", MainWindow.language[445]);
        ClientJobsTest.click("excelDevicesReportButton");
        save(MainWindow.saveReportFileChooser, null);
        ClientJobsTest.click("xmlDevicesReportButton");
        save(MainWindow.saveReportFileChooser, "history.xml");

        // all connections with its Excel and XML
        Window connections = report("allConnectionsRadio", "formReportButton", MainWindow.language[437].replaceAll("</?html>", "").replaceAll("<br>", " "));
        SwingUtilities.invokeLater(((AbstractButton) ClientJobsTest.member(connections, "gprsToExcelButton"))::doClick);
        save(MainWindow.saveConfigFileChooser, "connections.xls");
        SwingUtilities.invokeLater(((AbstractButton) ClientJobsTest.member(connections, "gprsToXmlButton"))::doClick);
        save(MainWindow.saveConfigFileChooser, "connections.xml");

        // all commands, all warnings
        report("allCommandsRadio", "formReportButton", MainWindow.language[440]);
        report("allWarnings", "formReportButton", MainWindow.language[472]);

        // one device: its warnings, its commands of each group, its GPRS sessions with their Excel and XML
        ClientJobsTest.clickRow(IMEI, MouseEvent.BUTTON1);
        report("warnRadio", "formReportButton1", MainWindow.language[472] + " " + IMEI);
        int[] titles = {354, 379, 381};
        for (int group = 0; group < 3; group++) {
            int g = group;
            SwingUtilities.invokeAndWait(() -> ((JComboBox<?>) ClientJobsTest.field("commandTypeCombo")).setSelectedIndex(g));
            report("commandsRadio", "formReportButton1", MainWindow.language[titles[group]] + " " + IMEI);
        }
        report("connectionsRadio", "formReportButton1", MainWindow.language[43] + " " + IMEI);
        ClientJobsTest.click("gprsToExcelButton");
        save(MainWindow.saveReportFileChooser, "gprs.xls");
        ClientJobsTest.click("gprsToXmlButton");
        save(MainWindow.saveReportFileChooser, "gprs.xml");

        // the CSQ history of the last two hours
        SwingUtilities.invokeAndWait(() -> ((JSlider) ClientJobsTest.field("jSlider3")).setValue(2));
        ClientJobsTest.click("generateCsqReport");
        save(MainWindow.saveReportFileChooser, "csq.xls");
        System.exit(0);
    }

    /** The report's radio button and its button; the report's window is shown and its rows printed */
    private static Window report(String radio, String button, String title) throws Exception {
        SwingUtilities.invokeAndWait(((AbstractButton) ClientJobsTest.field(radio))::doClick);
        MainWindowStartTest.waitFor(() -> ((AbstractButton) ClientJobsTest.field(button)).isEnabled() ? true : null);
        ClientJobsTest.click(button);
        Window report = ClientJobsTest.window(title);
        StringBuilder rows = new StringBuilder("REPORT " + radio);
        SwingUtilities.invokeAndWait(() -> {
            JTable table = DialogsTest.all(report, JTable.class).get(0);
            for (int r = 0; r < table.getRowCount(); r++) {
                rows.append(" |");
                for (int c = 0; c < table.getColumnCount(); c++) {
                    rows.append(' ').append(table.getValueAt(r, c));
                }
            }
        });
        System.out.println(rows);
        return report;
    }

    /** The file chooser as the user works it: the file's name in the client's folder, or the one it offers, then the save button */
    private static void save(JFileChooser chooser, String name) throws Exception {
        ClientJobsTest.approve(chooser, name == null ? null : new File(name).getAbsoluteFile());
        MainWindowStartTest.waitFor(() -> chooser.isShowing() ? null : true);
        SwingUtilities.invokeAndWait(() -> { });
        System.out.println("SAVED " + chooser.getSelectedFile().getName() + " " + chooser.getFileFilter().getDescription() + " " + chooser.getSelectedFile().length());
    }
}
