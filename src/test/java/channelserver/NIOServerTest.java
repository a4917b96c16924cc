package channelserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import enums.ServiceMessageType;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import service.ServiceMessage;
import utils.PasswordUtils;
import utils.Sender;

class NIOServerTest {

    private static final String IMEI = "860000000000001";
    private static ServerProcess server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new ServerProcess();
        server.start("INSERT INTO devices (imei, IPs, ports, password) VALUES ('" + IMEI + "', '127.0.0.1', '" + server.relayPort + "', '1234');",
                "INSERT INTO deviceHistory (date, action, imei) VALUES (0, 0, '" + IMEI + "');");
    }

    @AfterAll
    static void stopServer() throws InterruptedException {
        server.stop();
    }

    @Test
    void startsWithTheSchemaTheDefaultAdminAndTheStartLog() throws Exception {
        try (Connection cn = ServerProcess.connect(); ResultSet rs = cn.createStatement().executeQuery(
                "SELECT (SELECT count(*) FROM commands_list), password FROM users WHERE name='admin'")) {
            assertTrue(rs.next());
            assertEquals(25, rs.getInt(1));
            assertEquals("f01acd85b5e40e93f565627a8bb8bd98", rs.getString(2)); // md5 of 5492
        }
        String log = new String(Files.readAllBytes(new File("logs/startlog.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("База данных: ОК") && log.contains("Порт клиентского приложения: ОК"), log);
        assertTrue(new File("cache").isDirectory());
    }

    @Test
    void aRegisteredModemLogsInAndItsSessionIsWritten() throws Exception {
        try (Socket modem = new Socket("127.0.0.1", server.devicePort)) {
            modem.getOutputStream().write(("AT$IMEI=" + IMEI + ",PSW=1234,TYP=ATM,DEV=ATM21,VER=1,REV=1,SIM=0,CSQ=20,\n").getBytes());
            StringBuilder reply = new StringBuilder();
            InputStream in = modem.getInputStream();
            modem.setSoTimeout(10000);
            for (int c; (c = in.read()) != '\r' && c != -1; ) {
                reply.append((char) c);
            }
            assertTrue(reply.toString().matches("\\d{14},MOD=DAT,"), reply.toString());
            try (Connection cn = ServerProcess.connect()) {
                for (int i = 0; i < 50; i++) {
                    try (ResultSet rs = cn.createStatement().executeQuery("SELECT csq, sim FROM sessions WHERE imei='" + IMEI + "'")) {
                        if (rs.next()) {
                            assertEquals(20, rs.getInt(1));
                            return;
                        }
                    }
                    Thread.sleep(100);
                }
            }
            throw new AssertionError("no session row");
        }
    }

    @Test
    void aClientLogsInOnTheClientPortAndGetsTheServerSettings() throws Exception {
        try (Socket client = new Socket("127.0.0.1", server.clientPort)) {
            assertEquals(ServiceMessageType.NODATA, ask(client, ServiceMessage.getAuthorization("admin", "wrong")).getType());
            ServiceMessage access = ask(client, ServiceMessage.getAuthorization("admin", "5492"));
            assertEquals(ServiceMessageType.ACCESS, access.getType());
            assertEquals("0", new String(access.getData()));
            ServiceMessage settings = ask(client, ServiceMessage.getServerSettings());
            assertEquals(ServiceMessageType.SERVERTYPE, settings.getType());
            String text = new String(settings.getData());
            assertTrue(text.startsWith("mainMode###true%%%IP###127.0.0.1%%%portFirst###" + server.relayPort + "%%%"), text);
        }
    }

    @Test
    void aClientLogsInOnTheDbPortAndRunsAQuery() throws Exception {
        try (Socket client = new Socket("127.0.0.1", server.clientPort + 1)) {
            Sender sender = new Sender();
            sender.sendMessage(client, "admin%%%" + PasswordUtils.encrypt("5492"));
            assertEquals(ServiceMessageType.ACCESS, ServiceMessage.deserialize(sender.getByteMessage(client)).getType());
            byte[] query = "7::SELECT name, access FROM users;".getBytes();
            ServiceMessage answer = ask(client, new ServiceMessage(ServiceMessageType.DATA, query.length, query));
            assertEquals(ServiceMessageType.DATA, answer.getType());
            assertEquals("7::name###access:admin###0%%%", new String(answer.getData()));
        }
    }

    private static ServiceMessage ask(Socket socket, ServiceMessage request) throws Exception {
        Sender sender = new Sender();
        sender.sendMessage(socket, request.serialize());
        return ServiceMessage.deserialize(sender.getByteMessage(socket));
    }
}
