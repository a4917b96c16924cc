package clientapp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import channelserver.ServerProcess;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import stubs.GprsModem;
import stubs.GsmModem;

/**
 * The client's jobs with the devices themselves, worked through its window against a running server with the stand-in
 * modems: the device is called through the local GSM modem, new settings are uploaded, its firmware is updated and its
 * settings are read into a file; each job's report shows when the server has it. Then the calls, SMS, firmware and
 * settings reports are formed and the calls report is saved to Excel and XML.
 */
class ClientRemoteJobsTest {

    private static final String IMEI = "860000000000031";

    @Test
    void callFirmwareSettingsAndTheirReports() throws Exception {
        String link = new File("target/ttyGSM").getAbsolutePath();
        GsmModem gsm = new GsmModem(link);
        new Thread(gsm).start();
        ServerProcess server = new ServerProcess();
        server.configFiles.put("mainConfig.properties", "DEVICE_LOCAL_COM_PORT=" + link + "\n");
        server.start("INSERT INTO devices (imei, IPs, ports, password) VALUES ('" + IMEI + "', '127.0.0.1', '" + server.relayPort + "', '1234');",
                "INSERT INTO deviceHistory (date, action, imei, phone1) VALUES (0, 0, '" + IMEI + "', '+79000000031');",
                "INSERT INTO commands (imei, com_date, ans_date, command_id, answer) VALUES ('" + IMEI
                        + "', UNIX_TIMESTAMP() * 1000, UNIX_TIMESTAMP() * 1000, 23, 'description:\\nadmin\\nresult:0');");
        GprsModem modem = new GprsModem("127.0.0.1", server.devicePort, IMEI, "1234", true);
        modem.reconnectDelay = 500;
        // no keep-alive in the middle of a dialogue: the server would take it for the modem's answer
        modem.keepAlivePeriod = 100000;
        modem.start();
        try {
            modem.replies.poll(20, TimeUnit.SECONDS);
            File dir = MainWindowStartTest.clientFolder("target/client-remote", server.clientPort);
            byte[] firmware = new byte[2500];
            new Random(7).nextBytes(firmware);
            Files.write(new File(dir, "atm21.bin").toPath(), firmware);
            Files.writeString(new File(dir, "modem.atm2").toPath(), "$apn=m2m.beeline.ru%%%OK^^^$baud=19200%%%OK");
            String out = MainWindowStartTest.runClient(dir, ClientRemoteJobsTest.class, 240, System.getenv("PATH"));
            assertEquals("CALL +79000000031", gsm.sent.poll(), out);
            assertEquals("SMS +79000000077 Hello", gsm.sent.poll(), out);
            assertTrue(out.contains("RAWSMS 1 +79000000077"), out);
            assertArrayEquals(firmware, modem.firmware.toByteArray());
            assertEquals("m2m.beeline.ru", modem.settings.get("apn"));
            assertEquals("$apn=m2m.beeline.ru\r\n$baud=19200\r\n", Files.readString(new File(dir, IMEI + ".atm2").toPath()));
            assertTrue(out.contains("CALLS 1 " + IMEI + " Выполнено"), out);
            assertTrue(out.contains("FIRMWARE 1 " + IMEI + " Выполнено"), out);
            assertTrue(out.contains("SETTINGS 1 " + IMEI), out);
            for (String report : new String[]{"calls", "sms", "firm", "set"}) {
                assertTrue(out.contains(report + "Radio 1 " + IMEI), out);
            }
            assertTrue(new File(dir, "calls.xls").length() > 0);
            assertTrue(Files.readString(new File(dir, "calls.xml").toPath()).contains(IMEI));
        } finally {
            modem.close();
            server.stop();
            gsm.close();
        }
    }

    /** The client's own process: its main, the licence, the login, then the jobs with the device one after another. */
    public static void main(String[] args) throws Exception {
        MainWindow.main(new String[0]);
        MainWindowStartTest.acceptLicenceAndLogIn();
        MainWindowStartTest.waitFor(() -> "1.3".equals(ClientJobsTest.cell(IMEI, 17)) ? true : null);

        // the call: the popup's item, the report when the server has made the call
        popup("callDevice");
        report("CALLS", 442);

        // a raw SMS: the New devices tab's button, the number and the text, the report when the server has sent it
        ClientJobsTest.release((JLabel) ClientJobsTest.field("rawSmsBut"));
        JDialog sms = (JDialog) ClientJobsTest.field("rawSmsDialog");
        MainWindowStartTest.waitFor(() -> sms.isShowing() ? true : null);
        SwingUtilities.invokeAndWait(() -> {
            ((JTextComponent) ClientJobsTest.member(sms, "numbersField")).setText("+79000000077");
            ((JTextComponent) ClientJobsTest.member(sms, "smsTextArea")).setText("Hello");
            ((AbstractButton) ClientJobsTest.member(sms, "smsSendButton")).doClick();
        });
        report("RAWSMS", -1);

        // the settings: the popup's item, the file, the service password (kept for the next jobs), the report
        popup("remoteSettings");
        ClientJobsTest.approve(MainWindow.openConfFCh, new File("modem.atm2").getAbsoluteFile());
        MainWindowStartTest.waitFor(() -> MainWindow.inputDialog.isShowing() ? true : null);
        SwingUtilities.invokeAndWait(() -> {
            MainWindow.inputField.setText("1234");
            MainWindow.remBox.setSelected(true);
            ((AbstractButton) ClientJobsTest.field("inputOkButton")).doClick();
        });
        report("SETTINGS", 436);

        // the firmware: the popup's item, the file, the report
        popup("updateDevice");
        ClientJobsTest.approve(MainWindow.openConfFCh, new File("atm21.bin").getAbsoluteFile());
        report("FIRMWARE", 441);

        // the device's settings into the file the chooser offers
        popup("loadSettings");
        ClientJobsTest.approve(MainWindow.saveConfigFileChooser, null);
        MainWindowStartTest.waitFor(() -> new File(IMEI + ".atm2").exists() && MainWindow.scp.getCompleteCount() == 1 ? true : null);

        // the reports of the four kinds, the calls report saved to Excel and XML
        for (String radio : new String[]{"smsRadio", "firmRadio", "setRadio", "callsRadio"}) {
            MainWindowStartTest.waitFor(() -> MainWindow.formReportButton.isEnabled() ? true : null);
            SwingUtilities.invokeAndWait(((AbstractButton) ClientJobsTest.field(radio))::doClick);
            SwingUtilities.invokeAndWait(MainWindow.formReportButton::doClick);
            report(radio, -1);
        }
        SwingUtilities.invokeAndWait(() -> MainWindow.remoteDialog.setVisible(true));
        ClientJobsTest.click("remote2excelButton");
        ClientJobsTest.approve(MainWindow.saveReportFileChooser, new File("calls.xls").getAbsoluteFile());
        ClientJobsTest.click("remote2xmlButton");
        ClientJobsTest.approve(MainWindow.saveReportFileChooser, new File("calls.xml").getAbsoluteFile());
        MainWindowStartTest.waitFor(() -> new File("calls.xml").length() > 0 ? true : null);
        System.exit(0);
    }

    private static void popup(String item) throws Exception {
        ClientJobsTest.clickRow(IMEI, MouseEvent.BUTTON3);
        ClientJobsTest.click(item);
    }


    /** The report window as it shows (with the given title), its rows printed, then it is closed */
    private static void report(String name, int title) throws Exception {
        MainWindowStartTest.waitFor(() -> MainWindow.remoteDialog.isShowing()
                && (title < 0 || MainWindow.language[title].equals(MainWindow.remoteDialog.getTitle())) ? true : null);
        SwingUtilities.invokeAndWait(() -> {
            StringBuilder rows = new StringBuilder(name + " " + MainWindow.remoteReportTable.getRowCount());
            for (int row = 0; row < MainWindow.remoteReportTable.getRowCount(); row++) {
                rows.append(" ").append(MainWindow.remoteReportTable.getValueAt(row, 1)).append(" ")
                        .append(MainWindow.remoteReportTable.getValueAt(row, 3));
            }
            System.out.println(rows);
            MainWindow.remoteDialog.setVisible(false);
        });
    }
}
