package channelserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import enums.ServiceMessageType;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import service.ServiceMessage;
import stubs.GprsModem;
import utils.Sender;

/** Registered modems on the device port: sessions, relay data, queued commands and telemetry. */
class DeviceJobsTest {

    private static final String PLAIN = "860000000000101", ENC = "860000000000102";
    private static ServerProcess server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new ServerProcess();
        server.relayPorts = 2;
        server.start(device(PLAIN, server.relayPort), device(ENC, server.relayPort + 1));
    }

    @AfterAll
    static void stopServer() throws InterruptedException {
        server.stop();
    }

    static String device(String imei, int port) {
        return "INSERT INTO devices (imei, IPs, ports, password) VALUES ('" + imei + "', '127.0.0.1', '" + port + "', '1234');"
                + "INSERT INTO deviceHistory (date, action, imei) VALUES (0, 0, '" + imei + "');";
    }

    @Test
    void aSessionIsOpenedKeptAliveAndClosedWithItsTraffic() throws Exception {
        GprsModem modem = login(server, PLAIN, false);
        waitFor("SELECT state FROM devices WHERE imei='" + PLAIN + "'", "1");
        modem.keepAlivePeriod = 200;
        Thread.sleep(1000);
        assertEquals("1", value("SELECT count(*) FROM sessions WHERE imei='" + PLAIN + "' AND disdate IS NULL"));
        modem.close();
        waitFor("SELECT state FROM devices WHERE imei='" + PLAIN + "'", "0");
        waitFor("SELECT traffic > 100 FROM sessions WHERE imei='" + PLAIN + "' AND disdate IS NOT NULL", "1");
    }

    @Test
    void relayDataGoesBothWaysThroughTheRelayPort() throws Exception {
        GprsModem modem = login(server, ENC, true);
        try (Socket app = relay(server.relayPort + 1)) {
            app.setSoTimeout(10000);
            app.getOutputStream().write("ping".getBytes());
            byte[] echo = new byte[4];
            InputStream in = app.getInputStream();
            for (int n = 0; n < 4; ) {
                n += in.read(echo, n, 4 - n);
            }
            assertEquals("ping", new String(echo));
        } finally {
            modem.close();
        }
    }

    @Test
    void aFrameThatArrivesInPiecesIsRelayedWhole() throws Exception {
        try (Socket modem = new Socket("127.0.0.1", server.devicePort)) {
            modem.setSoTimeout(10000);
            modem.getOutputStream().write(new GprsModem("127.0.0.1", server.devicePort, ENC, "1234", true).hello().getBytes());
            for (int c; (c = modem.getInputStream().read()) != '\r' && c != -1; ) {
            }
            try (Socket app = relay(server.relayPort + 1)) {
                app.setSoTimeout(10000);
                byte[] frame = {-56, -54, -53, -52, -51, 1, 0, 4, 'p', 'i', 'n', 'g', 13, 10};
                modem.getOutputStream().write(frame, 0, 3);
                Thread.sleep(500);
                modem.getOutputStream().write(frame, 3, frame.length - 3);
                byte[] data = new byte[4];
                for (int n = 0; n < 4; ) {
                    n += app.getInputStream().read(data, n, 4 - n);
                }
                assertEquals("ping", new String(data));
            }
        }
    }

    @Test
    void queuedCommandsAreSentAndTheirAnswersStored() throws Exception {
        GprsModem modem = login(server, ENC, true);
        try (Connection cn = ServerProcess.connect(); Socket client = client(server)) {
            String queued = "('" + ENC + "', " + System.currentTimeMillis() + ", ";
            cn.createStatement().executeUpdate("INSERT INTO commands (imei, queued, command, command_id) VALUES"
                    + queued + "'1234$apn=gprs\r', 0), " + queued + "'$apn?\r', 0), " + queued + "'9999$baud?\r', 0), "
                    + queued + "'@\u0001', 14), " + queued + "'1234$ussd=*100#\r', 21)");
            assertEquals(ServiceMessageType.OK, ask(client, ServiceMessage.getSendCommand()).getType());
            waitFor("SELECT answer FROM commands WHERE command='1234$apn=gprs\r'", "OK");
            waitFor("SELECT answer FROM commands WHERE command='$apn?\r'", "gprs");
            waitFor("SELECT concat(error, hex(answer)) FROM commands WHERE command='9999$baud?\r'", "12524626175643F0D04");
            waitFor("SELECT hex(answer) FROM commands WHERE command_id=14", "17");
            waitFor("SELECT answer FROM commands WHERE command_id=21", "Balance 100.50");
        } finally {
            modem.close();
        }
    }

    @Test
    void telemetryFromTheModemIsStored() throws Exception {
        GprsModem modem = login(server, ENC, true);
        try {
            modem.sendGpioChange(2, 1);
            waitFor("SELECT hex(answer) FROM commands WHERE command_id=8", "0201");
            modem.sendAdcChange(1, 512, false);
            waitFor("SELECT hex(answer) FROM commands WHERE command_id=11", "010200");
            modem.sendAdcPeriod(3, 60, 100, 200);
            waitFor("SELECT group_concat(hex(answer) ORDER BY id) FROM commands WHERE command_id=9", "030064,0300C8");
            modem.sendComChange(1, 1);
            waitFor("SELECT hex(answer) FROM commands WHERE command_id=13", "0101");
            modem.sendSms("Привет");
            waitFor("SELECT hex(answer) FROM commands WHERE command='ussd_sms'", "CFF0E8E2E5F2");
            long now = System.currentTimeMillis();
            long time = Long.parseLong(value("SELECT ans_date FROM commands WHERE command_id=8"));
            assertTrue(Math.abs(now - time) < 60000, "GPIO change time " + time + " now " + now);
        } finally {
            modem.close();
        }
    }

    @Test
    void theClientIsNotifiedOfLoadedSettingsAndReadyReports() throws Exception {
        GprsModem modem = login(server, ENC, true);
        try (Socket client = client(server)) {
            ArrayList<String[]> imPass = new ArrayList<>();
            imPass.add(new String[]{ENC, "1234"});
            assertEquals(ServiceMessageType.OK, ask(client, ServiceMessage.getGetDevSettings(imPass)).getType());
            String settings = "$apn=internet\r\n$baud=9600\r\n";
            assertEquals(ENC + ";" + settings.length() + ";" + settings + ";", news(client, ServiceMessageType.DEVSETTINGSLOADED));

            ServiceMessage update = ServiceMessage.getFirmwareUpdate(new String[]{ENC}, new String[]{"9999"}, "page".getBytes(), "fw.bin");
            assertEquals(ServiceMessageType.OK, ask(client, update).getType());
            assertEquals("", news(client, ServiceMessageType.UPDREPORTREADY));
            assertEquals("description:\nfw.bin\nresult:5", value("SELECT answer FROM commands WHERE command_id=24 AND imei='" + ENC + "'"));
        } finally {
            modem.close();
        }
    }

    @Test
    void aThirdPartyClientGetsTheDeviceStates() throws Exception {
        try (Socket other = new Socket("127.0.0.1", server.clientPort)) {
            other.getOutputStream().write("qa{login=admin;pass=wrong}".getBytes());
            assertEquals("aerr", text(other));
        }
        try (Socket other = new Socket("127.0.0.1", server.clientPort); Socket second = new Socket("127.0.0.1", server.clientPort)) {
            other.getOutputStream().write("qa{login=admin;pass=5492}".getBytes());
            assertEquals("aok", text(other));
            second.getOutputStream().write("qa{login=admin;pass=5492}".getBytes());
            assertEquals("aok", text(second));
            long later = System.currentTimeMillis() + 60000;
            String all;
            try (Connection cn = ServerProcess.connect()) {
                cn.createStatement().executeUpdate("INSERT INTO sessions (conndate, disdate, imei, csq, balance) VALUES (" + later + ", " + later + ", '"
                        + PLAIN + "', 10, 50.5), (" + (later + 1) + ", " + (later + 1) + ", '" + PLAIN + "', 15, 70.5), (" + later + ", " + later + ", '" + ENC + "', 21, 30.5)");
                other.getOutputStream().write("state{all}".getBytes());
                all = text(other);
                cn.createStatement().executeUpdate("DELETE FROM sessions WHERE conndate >= " + later);
            }
            assertTrue(all.startsWith("ms{[imei=") && all.contains("[imei=" + ENC + ";port=127.0.0.1:" + (server.relayPort + 1) + ";status="), all);
            assertTrue(all.matches("(?s).*\\[imei=" + PLAIN + ";[^]]*;signal=15;balance=70.5\\].*") && all.matches("(?s).*\\[imei=" + ENC + ";[^]]*;signal=21;balance=30.5\\].*"), all);
            GprsModem modem = login(server, ENC, true);
            try {
                assertTrue(text(other).matches("ms\\{\\[imei=" + ENC + ";port=[^;]+;status=online;.*\\]}"));
                assertTrue(text(second).matches("ms\\{\\[imei=" + ENC + ";port=[^;]+;status=online;.*\\]}"));
                other.getOutputStream().write(("state{imei=" + ENC + "}").getBytes());
                assertTrue(text(other).matches("ms\\{\\[imei=" + ENC + ";.*;signal=23;balance=100.5\\]}"));
            } finally {
                modem.close();
            }
            other.getOutputStream().write("goodbye".getBytes());
            other.setSoTimeout(5000);
            assertEquals(-1, other.getInputStream().read());
            second.shutdownOutput();
            second.setSoTimeout(5000);
            second.getInputStream().readAllBytes(); // the server closes a client that has gone without a goodbye
        }
    }

    /** One answer of the third-party protocol: the text up to its last closing brace. */
    private static String text(Socket socket) throws Exception {
        socket.setSoTimeout(10000);
        StringBuilder text = new StringBuilder();
        InputStream in = socket.getInputStream();
        do {
            int c = in.read();
            assertTrue(c >= 0, "closed after " + text);
            text.append((char) c);
        } while (!(text.toString().equals("aok") || text.toString().equals("aerr")
                || (text.length() > 0 && text.chars().filter(c -> c == '{').count() == text.chars().filter(c -> c == '}').count() && text.charAt(text.length() - 1) == '}')));
        return text.toString();
    }

    static String news(Socket client, ServiceMessageType expected) throws Exception {
        for (int i = 0; i < 50; i++) {
            ServiceMessage sm = ask(client, ServiceMessage.getNewList());
            if (sm.getType() == expected && (sm.getData() == null || sm.getData().length > 0)) {
                return sm.getData() == null ? "" : new String(sm.getData());
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no " + expected);
    }

    static GprsModem login(ServerProcess server, String imei, boolean enc) throws Exception {
        GprsModem modem = new GprsModem("127.0.0.1", server.devicePort, imei, "1234", enc);
        modem.reconnectDelay = 300;
        modem.start();
        String reply = modem.replies.poll(10, TimeUnit.SECONDS);
        assertNotNull(reply, "no reply to the hello line");
        assertTrue(reply.matches("\\d{14},MOD=DAT,"), reply);
        return modem;
    }

    /** The relay port opens once the server has handled the login, a little after its reply */
    static Socket relay(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    static Socket client(ServerProcess server) throws Exception {
        Socket client = new Socket("127.0.0.1", server.clientPort);
        assertEquals(ServiceMessageType.ACCESS, ask(client, ServiceMessage.getAuthorization("admin", "5492")).getType());
        return client;
    }

    static ServiceMessage ask(Socket socket, ServiceMessage request) throws Exception {
        Sender sender = new Sender();
        sender.sendMessage(socket, request.serialize());
        return ServiceMessage.deserialize(sender.getByteMessage(socket));
    }

    static String value(String sql) throws Exception {
        try (Connection cn = ServerProcess.connect(); ResultSet rs = cn.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    static void waitFor(String sql, String expected) throws Exception {
        String v = null;
        for (int i = 0; i < 100 && !expected.equals(v); i++) {
            Thread.sleep(100);
            v = value(sql);
        }
        assertEquals(expected, v, sql);
    }
}
