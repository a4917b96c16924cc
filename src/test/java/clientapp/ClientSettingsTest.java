package clientapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import channelserver.ServerProcess;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import gui.ConfDialog;
import stubs.GprsModem;

/**
 * The client's settings and new devices worked through its window against a running server: the alert delivery
 * settings are read from the server and saved there, the statistic storage settings and the client's options are
 * saved in its files, the CSQ of the online devices is polled, logging is switched off. Of four new modems one is
 * approved at a chosen address after the COM pairs were asked for, one is rejected, the rest are rejected at once.
 */
class ClientSettingsTest {

    private static final String KEPT = "860000000000021", APPROVED = "860000000000022", REJECTED = "860000000000023";
    private static final String[] REST = {"860000000000024", "860000000000025"};
    private static final String DELIVERY = "/etc/iRZ_Server_3/config/delivery.ini";

    @Test
    void settingsAndNewDevicesReachTheServerAndTheFiles() throws Exception {
        ServerProcess server = new ServerProcess();
        server.relayPorts = 6;
        server.configFiles.put("delivery.ini", "+\n+79001112233\n\n-\n\n\n-\n60\n");
        // the server reads the statistic storage settings from the client's folder, as on one machine (README)
        File dir = MainWindowStartTest.clientFolder("target/client-settings", server.clientPort);
        Path link = Path.of("/etc/iRZ_Dispatcher_3");
        if (Files.isSymbolicLink(link)) {
            Files.delete(link);
        }
        FileUtils.deleteDirectory(link.toFile());
        Files.createSymbolicLink(link, dir.getAbsoluteFile().toPath());
        server.start("INSERT INTO devices (imei, IPs, ports, password, description) VALUES ('" + KEPT + "', '127.0.0.1', "
                + server.relayPort + ", '1234', 'Boiler room');",
                "INSERT INTO deviceHistory (date, action, imei) VALUES (0, 0, '" + KEPT + "');",
                "INSERT INTO sessions (conndate, disdate, imei) VALUES (1000, 2000, '" + APPROVED + "');");
        try {
            String out = MainWindowStartTest.runClient(dir, ClientSettingsTest.class, 240, System.getenv("PATH"), String.valueOf(server.devicePort), String.valueOf(server.relayPort + 5));

            assertTrue(out.contains("DELIVERY READ true +79001112233 false"), out);
            assertEquals(List.of("+", "+79001112233, +79004445566", "08:00-20:30", "+", "ops@example.com", "", "+", "15"),
                    Files.readAllLines(new File(DELIVERY).toPath()));
            assertEquals(List.of("false", "true", "30", "7"), read(dir, "serv/statisticDataSettings.ini"));
            assertEquals(List.of("127.0.0.1", String.valueOf(server.clientPort), "20"), read(dir, "serv/serverclient.ini"));
            assertEquals(List.of("127.0.0.1", String.valueOf(server.clientPort + 1)), read(dir, "serv/db.ini"));
            assertEquals(List.of("1", "3", "1", "1", "0"), List.of(read(dir, "serv/actualset.ini").get(0), read(dir, "serv/extraset.ini").get(0),
                    read(dir, "serv/indication.ini").get(0), read(dir, "serv/indication_timer.ini").get(0), read(dir, "serv/loggers.ini").get(0)));
            assertTrue(out.contains("LOGGING 0"), out);
            String log = new String(Files.readAllBytes(new File(dir, "logs").listFiles()[0].toPath()), StandardCharsets.UTF_8);
            assertEquals(List.of(1, 2), List.of(log.split("Status: 3 / 1", -1).length - 1, out.split("Status: 3 / 1", -1).length - 1),
                    "the login after the save is logged in the file");
            assertTrue(out.contains("COM PAIRS NONE true"), out);
            assertTrue(out.contains("REJECTED true"), out);
            assertTrue(out.contains("REJECTED ALL true"), out);
            try (Connection cn = ServerProcess.connect()) {
                ResultSet rs = cn.createStatement().executeQuery("SELECT imei, ports FROM devices ORDER BY imei");
                assertTrue(rs.next());
                assertEquals(KEPT, rs.getString(1));
                assertTrue(rs.next());
                assertEquals(APPROVED + " " + (server.relayPort + 5), rs.getString(1) + " " + rs.getString(2));
                assertFalse(rs.next(), "a rejected device is registered");
                assertTrue(cn.createStatement().executeQuery("SELECT id FROM commands WHERE command_id = 14 AND imei = '" + APPROVED
                        + "' AND answer IS NOT NULL").next(), "no CSQ polled");
                assertFalse(cn.createStatement().executeQuery("SELECT id FROM sessions WHERE conndate = 1000").next(), "an old GPRS session is kept");
            }
        } finally {
            server.stop();
            Files.delete(link);
        }
    }

    private static List<String> read(File dir, String name) throws Exception {
        return Files.readAllLines(new File(dir, name).toPath());
    }

    /** The client's own process: its main, the licence, the login, then the jobs one after another. */
    public static void main(String[] args) throws Exception {
        MainWindow.main(new String[0]);
        MainWindowStartTest.acceptLicenceAndLogIn();
        MainWindowStartTest.waitFor(() -> MainWindow.devicesTable.getRowCount() == 1 ? true : null);

        // the alert delivery settings: the settings tab shows the server's, the save button sends new ones
        SwingUtilities.invokeAndWait(() -> MainWindow.jTabbedPane1.setSelectedIndex(1));
        JTextField phones = (JTextField) ClientJobsTest.field("delPhoneField");
        MainWindowStartTest.waitFor(() -> phones.getText().isEmpty() ? null : true);
        System.out.println("DELIVERY READ " + ((JCheckBox) ClientJobsTest.field("smsSendBox")).isSelected() + " " + phones.getText()
                + " " + ((JCheckBox) ClientJobsTest.field("mailSendBox")).isSelected());
        SwingUtilities.invokeAndWait(() -> {
            phones.setText("+79001112233, +79004445566");
            ((AbstractButton) ClientJobsTest.field("delTimeCheck")).doClick();
            text("delTillHField", "08");
            text("delTillMField", "00");
            text("delSinceHField", "20");
            text("delSinceMField", "30");
            ((AbstractButton) ClientJobsTest.field("mailSendBox")).doClick();
            text("mailField", "ops@example.com");
            ((AbstractButton) ClientJobsTest.field("onlineInfCheck")).doClick();
            text("afterField", "15");
            ((AbstractButton) ClientJobsTest.field("saveDelSetBut")).doClick();
        });
        MainWindowStartTest.waitFor(() -> MainWindow.delSetSavedLabel.isVisible() ? true : null);

        // the statistic storage settings: the dialog, its fields, its save button
        ClientJobsTest.click("statisticSettingsDialogButton");
        MainWindowStartTest.waitFor(() -> MainWindow.statisticSettingsDialog.isShowing() ? true : null);
        SwingUtilities.invokeAndWait(() -> {
            MainWindow.enablePeriodSavingGprsData.doClick();
            MainWindow.mw.savingGprsDataPeriod.setText("30");
            MainWindow.mw.savingCsqDataPeriod.setText("7");
            ((AbstractButton) ClientJobsTest.field("statisticSettingsSaveButton")).doClick();
        });

        // the client's options: refresh, actuality, CSQ every minute, no logging; saved, then the login again
        SwingUtilities.invokeAndWait(() -> {
            text("refreshField", "20");
            MainWindow.actualOn.setSelected(false);
            MainWindow.actualOn.doClick();
            MainWindow.mw.actualDay.setText("3");
            MainWindow.autoCSQ.doClick();
            ((JSlider) ClientJobsTest.field("jSlider2")).setValue(1);
            MainWindow.loggirovanie.setSelected(true);
            MainWindow.loggirovanie.doClick();
        });
        ClientJobsTest.click("saveSysButton1");
        MainWindowStartTest.waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof ConfDialog && w.isShowing()) {
                    return true;
                }
            }
            return null;
        });
        SwingUtilities.invokeAndWait(ConfDialog.confOk::doClick);
        ClientJobsTest.confirm("messageDialog", "messOk");
        System.out.println("LOGGING " + MainWindow.loggers);
        SwingUtilities.invokeAndWait(() -> MainWindow.jTabbedPane1.setSelectedIndex(0));
        MainWindowStartTest.waitFor(() -> MainWindow.loginPanel.isShowing() ? true : null);
        MainWindowStartTest.enter();
        MainWindowStartTest.waitFor(() -> MainWindow.devicesTable.getRowCount() == 1 ? true : null);

        // four new modems wait for approval
        Map<String, GprsModem> modems = new HashMap<>();
        for (String imei : new String[]{APPROVED, REJECTED, REST[0], REST[1]}) {
            GprsModem modem = new GprsModem("127.0.0.1", Integer.parseInt(args[0]), imei, "1234", imei.equals(APPROVED));
            modem.reconnectDelay = imei.equals(APPROVED) ? 300 : 600000;
            modem.keepAlivePeriod = 2000;
            modem.start();
            modems.put(imei, modem);
        }
        JTable table = MainWindow.newDevsTable;
        MainWindowStartTest.waitFor(() -> table.getRowCount() == 4 ? true : null);

        // one of them by COM pair: the server has none free, the row keeps its IP address
        newDevsCell(APPROVED, 5, null);
        MainWindowStartTest.waitFor(() -> MainWindow.errorDialog.isShowing() ? true : null);
        System.out.println("COM PAIRS NONE " + ((JLabel) ClientJobsTest.field("errMessage")).getText().contains(MainWindow.language[453]));
        SwingUtilities.invokeAndWait(((AbstractButton) ClientJobsTest.field("errOk"))::doClick);
        MainWindowStartTest.waitFor(() -> Boolean.TRUE.equals(table.getModel().getValueAt(row(APPROVED), 5)) ? true : null);

        // approved at a chosen address, then one rejected
        newDevsCell(APPROVED, 6, "127.0.0.1:" + args[1]);
        newDevsCell(APPROVED, 2, null);
        MainWindowStartTest.waitFor(() -> ClientJobsTest.cell(APPROVED, 0));
        MainWindowStartTest.waitFor(() -> row(APPROVED) < 0 ? true : null);
        newDevsCell(REJECTED, 3, null);
        MainWindowStartTest.waitFor(() -> modems.get(REJECTED).isConnected() ? null : true);
        MainWindowStartTest.waitFor(() -> row(REJECTED) < 0 ? true : null);
        System.out.println("REJECTED " + modems.get(REST[0]).isConnected());

        // the rest rejected at once
        ClientJobsTest.release((JLabel) ClientJobsTest.field("rejAllButton"));
        ClientJobsTest.confirm("confirmDialog", "confOk");
        for (String imei : REST) {
            MainWindowStartTest.waitFor(() -> modems.get(imei).isConnected() ? null : true);
        }
        MainWindowStartTest.waitFor(() -> table.getRowCount() == 0 ? true : null);
        System.out.println("REJECTED ALL " + modems.get(APPROVED).isConnected());

        // the CSQ poll of the minute reaches the online device
        MainWindowStartTest.waitFor(() -> {
            try (Connection cn = ServerProcess.connect()) {
                return cn.createStatement().executeQuery("SELECT id FROM commands WHERE command_id = 14 AND answer IS NOT NULL").next() ? true : null;
            } catch (java.sql.SQLException e) {
                return null;
            }
        });
        System.exit(0);
    }

    private static void text(String field, String text) {
        ((JTextField) ClientJobsTest.field(field)).setText(text);
    }

    private static int row(String imei) {
        return ClientJobsTest.row(MainWindow.newDevsTable, imei);
    }

    /** A click on the cell of the new device's row as the mouse gives it: a text is typed, a box or a button clicked */
    private static void newDevsCell(String imei, int column, String text) throws Exception {
        JTable table = MainWindow.newDevsTable;
        SwingUtilities.invokeAndWait(() -> {
            int row = row(imei);
            table.changeSelection(row, column, false, false);
            table.editCellAt(row, column);
        });
        SwingUtilities.invokeAndWait(() -> {
            if (text == null) {
                ((AbstractButton) table.getEditorComponent()).doClick();
            } else {
                ((JTextField) table.getEditorComponent()).setText(text);
                table.getCellEditor().stopCellEditing();
            }
        });
    }
}
