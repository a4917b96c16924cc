package channelserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import enums.ServiceMessageType;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import service.ServiceMessage;
import stubs.GprsModem;
import stubs.GsmModem;
import utils.Sender;

/** The jobs of the local GSM modem and of the mail server, through the client port and the stand-in modems. */
class ModemThreadTest {

    private static final String SILENT = "860000000000011", PUMP = "860000000000012";
    private static final String LINK = new File("target/ttyGSM").getAbsolutePath();
    private static ServerProcess server;
    private static GsmModem gsm;
    private static GreenMail mail;
    private static final List<String> seen = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        gsm = new GsmModem(LINK);
        new Thread(gsm).start();
        int smtp;
        try (ServerSocket s = new ServerSocket(0)) {
            smtp = s.getLocalPort();
        }
        mail = new GreenMail(new ServerSetup(smtp, "127.0.0.1", "smtp"));
        mail.start();
        server = new ServerProcess();
        server.relayPorts = 3;
        server.configFiles.put("mainConfig.properties", "DEVICE_LOCAL_COM_PORT=" + LINK + "\n");
        server.configFiles.put("mail.properties", "mail.smtp.host=127.0.0.1\nmail.smtp.port=" + smtp
                + "\nmail.smtp.auth=false\nmail.smtp.starttls.enable=false\nmail.smtp.ssl.enable=false\nmail.smtp.from=collector@localhost\n");
        server.configFiles.put("sockets.ini", "0");
        server.configFiles.put("delivery.ini", "+\n+79000000099\n\n+\nduty@localhost\n\n-\n0\n");
        server.configFiles.put("warning.ini", "+\nPump\n\n\n1=1\n2=3\n3=3\n0\n" + Long.MAX_VALUE + "\n\n-\n\nduty@localhost\n+\n\n");
        try (ServerSocket taken = new ServerSocket(server.relayPort + 2, 1, InetAddress.getLoopbackAddress())) { // another program holds a device's relay port
            server.start("INSERT INTO devices (imei, IPs, ports, password, callback) VALUES ('" + SILENT + "', '127.0.0.1', '" + server.relayPort + "', '1234', 1);",
                    "INSERT INTO devices (imei, IPs, ports, password, delivery, description) VALUES ('" + PUMP + "', '127.0.0.1', '" + (server.relayPort + 1) + "', '1234', 1, 'Pump');",
                    DeviceJobsTest.device("860000000000013", server.relayPort + 2),
                    "INSERT INTO deviceHistory (date, action, imei, phone1) VALUES (0, 0, '" + SILENT + "', '+79000000011'), (0, 0, '" + PUMP + "', '+79000000012');");
        }
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        gsm.close();
        mail.stop();
    }

    @Test
    void aTextSmsGoesToADeviceAndARawSmsIsReported() throws Exception {
        try (Socket client = DeviceJobsTest.client(server)) {
            assertEquals(ServiceMessageType.OK, DeviceJobsTest.ask(client, ServiceMessage.getSMSDevices(new ArrayList<>(List.of("+79000000011")), "$gprs=1", "admin", false)).getType());
            awaitSent("SMS +79000000011 $gprs=1");
            assertEquals("0", awaitReport(SILENT, 23, "admin"));
            assertEquals(ServiceMessageType.OK, DeviceJobsTest.ask(client, ServiceMessage.getSMSDevices(new ArrayList<>(List.of("+79000000077")), "hello", "admin", true)).getType());
            awaitSent("SMS +79000000077 hello");
            // the client asks for the report once the server says it is ready, and reads its lines as they are
            DeviceJobsTest.news(client, ServiceMessageType.RAWSMSREPORTREADY);
            Sender sender = new Sender();
            sender.sendMessage(client, ServiceMessage.getRawSmsReport().serialize());
            String report = new String(sender.getByteMessage(client));
            assertTrue(report.matches("\\d+;\\+79000000077;admin;0\n"), report);
        }
    }

    @Test
    void aBatchOfPduSmsGoesOutAndIsReported() throws Exception {
        String pdu = "0011000B919700000010F17D15AA0412345678";
        try (Socket client = DeviceJobsTest.client(server)) {
            assertEquals(ServiceMessageType.OK, DeviceJobsTest.ask(client, ServiceMessage.getPDUSMSDevices("admin", new ArrayList<>(List.of(pdu)))).getType());
        }
        awaitSent("SMS +79000000011 12345678");
        assertEquals("0", awaitReport(SILENT, 24, "admin: By SMS"));
    }

    @Test
    void aDeviceIsCalledAndTheCallIsReported() throws Exception {
        try (Socket client = DeviceJobsTest.client(server)) {
            assertEquals(ServiceMessageType.OK, DeviceJobsTest.ask(client, ServiceMessage.getCallDevices(List.of(PUMP), "admin")).getType());
        }
        awaitSent("CALL +79000000012");
        assertEquals("0", awaitReport(PUMP, 22, "admin"));
    }

    @Test
    void aCallToADeviceThatIsGoneIsStillReported() throws Exception {
        try (Socket client = DeviceJobsTest.client(server)) {
            assertEquals(ServiceMessageType.OK, DeviceJobsTest.ask(client, ServiceMessage.getCallDevices(List.of("860000000000019"), "admin")).getType());
            DeviceJobsTest.news(client, ServiceMessageType.CALLREPORTREADY);
        }
    }

    @Test
    void relayDataForAnOfflineDeviceCallsItBack() throws Exception {
        try (Socket app = new Socket("127.0.0.1", server.relayPort)) {
            app.getOutputStream().write("wake up".getBytes());
            awaitSent("CALL +79000000011");
        }
    }

    @Test
    void aLostDeviceIsNoticedBySmsAndMailAndAGpioWarningByMail() throws Exception {
        GprsModem pump = new GprsModem("127.0.0.1", server.devicePort, PUMP, "1234", true);
        pump.start();
        pump.replies.poll(20, TimeUnit.SECONDS);
        Thread.sleep(1000);
        pump.sendGpioChange(1, 1);
        assertTrue(awaitMail("GPIO warning").contains("(Pump) COLLAPSED"));
        pump.close();
        assertTrue(awaitSent("SMS +79000000099 ").contains("Pump: "));
        assertTrue(awaitMail("Connection warning").contains(PUMP));
    }

    private static String awaitSent(String start) throws InterruptedException {
        for (int i = 0; i < 900; i++) {
            synchronized (seen) {
                gsm.sent.drainTo(seen);
                for (String s : seen) {
                    if (s.startsWith(start)) {
                        seen.remove(s);
                        return s;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the modem was not asked for " + start + ": " + seen);
    }

    private static String awaitMail(String subject) throws Exception {
        for (int i = 0; i < 900; i++) {
            for (MimeMessage m : mail.getReceivedMessages()) {
                if (m.getSubject().equals(subject)) {
                    return m.getContent().toString();
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no mail " + subject);
    }

    /** the result of the newest report row of the given kind and description for the device */
    static String awaitReport(String imei, int commandId, String description) throws Exception {
        try (Connection cn = ServerProcess.connect()) {
            for (int i = 0; i < 600; i++) {
                try (ResultSet rs = cn.createStatement().executeQuery("SELECT answer FROM commands WHERE imei='" + imei
                        + "' AND command_id=" + commandId + " AND answer LIKE '%" + description + "%' ORDER BY id DESC LIMIT 1")) {
                    if (rs.next()) {
                        String answer = new String(rs.getBytes(1), "Cp1251");
                        return answer.substring(answer.indexOf("result:") + 7);
                    }
                }
                Thread.sleep(100);
            }
        }
        throw new AssertionError("no report row " + commandId + " for " + imei);
    }
}
