package channelserver;

import static channelserver.DeviceJobsTest.ask;
import static channelserver.DeviceJobsTest.device;
import static channelserver.DeviceJobsTest.value;
import static channelserver.DeviceJobsTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import enums.ServiceMessageType;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import service.ServiceMessage;
import stubs.GprsModem;
import utils.PasswordUtils;
import utils.Sender;

/** New devices and the device registry, changed from the client port and seen through the DB port. */
class RegistryJobsTest {

    private static final String KEEP = "860000000000201", TWIN = "860000000000202", AWAY = "860000000000203", GONE = "860000000000204";
    private static final String NEW1 = "860000000000211", NEW2 = "860000000000212", NEW3 = "860000000000213";
    private static ServerProcess server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new ServerProcess();
        server.relayPorts = 8;
        server.start(device(KEEP, server.relayPort), device(TWIN, server.relayPort), device(GONE, server.relayPort + 2),
                device(AWAY, server.relayPort + 1).replace("'127.0.0.1'", "'10.0.0.1'"));
    }

    @AfterAll
    static void stopServer() throws InterruptedException {
        server.stop();
    }

    @Test
    void relayAddressesAreCheckedAtStart() throws Exception {
        assertEquals("127.0.0.1:" + (server.relayPort + 1), value("SELECT concat(IPs, ':', ports) FROM devices WHERE imei='" + AWAY + "'"));
        try (Socket db = dbClient()) {
            String list = db(db, ServiceMessageType.DEVICELIST, "0~~WHERE devices.imei > -1");
            String[] keep = row(list, KEEP), twin = row(list, TWIN);
            String[] moved = keep[1].equals("-2") ? keep : twin, kept = keep[1].equals("-2") ? twin : keep;
            assertEquals("-2 0 " + server.relayPort, moved[1] + " " + kept[1] + " " + kept[3]);
            int port = Integer.parseInt(moved[3]);
            assertTrue(port > server.relayPort + 2 && port < server.relayPort + 8, String.join("###", moved));
            close(db);
        }
    }

    @Test
    void newDevicesWaitUntilApprovedOrRejectedFromTheClientPort() throws Exception {
        List<GprsModem> modems = new ArrayList<>();
        try (Socket client = DeviceJobsTest.client(server); Socket db = dbClient()) {
            for (String imei : new String[]{NEW1, NEW2, NEW3}) {
                modems.add(DeviceJobsTest.login(server, imei, true));
            }
            String list = db(db, ServiceMessageType.DEVICELIST, "0~~WHERE devices.imei > -1");
            assertTrue(list.startsWith("1::ALL~~"), list);
            assertEquals("-1", row(list, NEW1)[1]);
            String port = row(list, NEW2)[3];
            assertEquals(ServiceMessageType.OK, ask(client, ServiceMessage.getUpdateDeviceAddress(NEW2)).getType());
            String moved = row(db(db, ServiceMessageType.DEVICEINFO, "WHERE devices.imei=(" + NEW2 + ")"), NEW2)[3];
            assertTrue(!moved.equals(port), port + " -> " + moved);
            close(db);
            assertNull(value("SELECT imei FROM devices WHERE imei IN ('" + NEW1 + "','" + NEW2 + "','" + NEW3 + "')"));

            Device approved = new Device(("imei=" + NEW1 + "\0description=Boiler room\0ip=127.0.0.1\0port=" + (server.relayPort + 5)
                    + "\0password=1234\0csq=23\0status=-1\0devType=ATM21\0encProt=1.3\0interf=0").split("\0"));
            ArrayList<Device> edit = new ArrayList<>(List.of(approved, approved));
            byte[] b = Device.serializeDevices(edit);
            assertEquals(ServiceMessageType.OK, ask(client, new ServiceMessage(ServiceMessageType.EDITDEVICE, b.length, b)).getType());
            assertEquals(ServiceMessageType.OK, ask(client, ServiceMessage.getDeviceRejected(NEW3)).getType());
            assertEquals(ServiceMessageType.OK, ask(client, new ServiceMessage(ServiceMessageType.REGISTEREDEVICE, 0, null)).getType());
            modems.forEach(GprsModem::disconnect);

            waitFor("SELECT group_concat(imei, state, ports ORDER BY imei) FROM devices WHERE imei IN ('" + NEW1 + "','" + NEW2 + "','" + NEW3 + "')",
                    NEW1 + "1" + (server.relayPort + 5) + "," + NEW2 + "1" + moved);
            assertEquals("Boiler room", value("SELECT description FROM devices WHERE imei='" + NEW1 + "'"));
            assertEquals("0", value("SELECT group_concat(DISTINCT action) FROM deviceHistory WHERE imei='" + NEW2 + "'"));
        } finally {
            modems.forEach(GprsModem::close);
        }
    }

    @Test
    void registeredDevicesAreEditedAndRemovedFromTheClientPort() throws Exception {
        try (Socket client = DeviceJobsTest.client(server)) {
            Device old = new Device(("imei=" + KEEP + "\0ip=127.0.0.1\0port=" + server.relayPort + "\0password=1234\0csq=23\0status=0\0devType=ATM21").split("\0"));
            Device edited = new Device(("imei=" + KEEP + "\0description=Pump 2\0ip=127.0.0.1\0port=" + server.relayPort
                    + "\0password=1234\0csq=23\0status=0\0devType=ATM21").split("\0"));
            byte[] b = Device.serializeDevices(new ArrayList<>(List.of(edited, old)));
            assertEquals(ServiceMessageType.OK, ask(client, new ServiceMessage(ServiceMessageType.EDITDEVICE, b.length, b)).getType());
            waitFor("SELECT concat(description, ' ', (SELECT max(action) FROM deviceHistory WHERE imei='" + KEEP + "')) FROM devices WHERE imei='" + KEEP + "'", "Pump 2 2");


            GprsModem modem = DeviceJobsTest.login(server, GONE, false);
            try {
                b = GONE.getBytes();
                assertEquals(ServiceMessageType.OK, ask(client, new ServiceMessage(ServiceMessageType.UNREGISTERDEVICE, b.length, b)).getType());
                waitFor("SELECT count(*) FROM devices WHERE imei='" + GONE + "'", "0");
                assertEquals("0", value("SELECT count(*) FROM deviceHistory WHERE imei='" + GONE + "'"));
                Thread.sleep(1500);
                assertTrue(modem.replies.isEmpty(), "the removed modem is still served");
            } finally {
                modem.close();
            }
        }
    }

    @Test
    void theDbPortRunsSqlSyncsTheDeviceListAndKeepsEditLocksAndRights() throws Exception {
        try (Socket db = dbClient()) {
            assertTrue(db(db, ServiceMessageType.DATA, "INSERT INTO commands (imei, command_id) VALUES ('" + AWAY + "', 0);").matches("1::id:\\d+%%%"));
            assertEquals("1::ERROR", db(db, ServiceMessageType.DATA, "SELECT nothing FROM nowhere;"));
            assertTrue(db(db, ServiceMessageType.ACCESS, "admin@@@" + PasswordUtils.encrypt("5492"))
                    .startsWith("1::access###enc_com###mod_modem_set###update_set###add_delete_modem###mod_modem_des###firm_upgrade:0###"));

            String sync = db(db, ServiceMessageType.DEVICELIST, "0~~WHERE devices.imei > -1");
            assertEquals("0", row(sync, AWAY)[25]);
            assertEquals("OK", db(db, ServiceMessageType.BLOCKEDMODEM, AWAY + ":by:admin"));
            String changed = db(db, ServiceMessageType.DEVICELIST, System.currentTimeMillis() + "~~WHERE devices.imei > -1");
            assertTrue(changed.startsWith("1::NEW~~"), changed);
            assertEquals(String.valueOf("admin".hashCode()), row(changed, AWAY)[25]);
            assertEquals("OK", db(db, ServiceMessageType.UNBLOCKEDMODEM, AWAY + ":by:admin"));
            assertEquals("0", row(db(db, ServiceMessageType.DEVICEINFO, "WHERE devices.imei=(" + AWAY + ")"), AWAY)[25]);
            close(db);
        }
    }

    /** The columns of one device in a DEVICELIST or DEVICEINFO answer. */
    static String[] row(String answer, String imei) {
        for (String r : answer.substring(answer.indexOf(':', answer.indexOf("::") + 2) + 1).split("%%%")) {
            if (r.startsWith(imei + "###")) {
                return r.split("###");
            }
        }
        throw new AssertionError(imei + " not in " + answer);
    }

    static void close(Socket db) throws Exception {
        new Sender().sendMessage(db, new ServiceMessage(ServiceMessageType.CLOSECONNECTION, 0, null).serialize());
    }

    static Socket dbClient() throws Exception {
        Socket db = new Socket("127.0.0.1", server.clientPort + 1);
        Sender sender = new Sender();
        sender.sendMessage(db, "admin%%%" + PasswordUtils.encrypt("5492"));
        assertEquals(ServiceMessageType.ACCESS, ServiceMessage.deserialize(sender.getByteMessage(db)).getType());
        return db;
    }

    static String db(Socket db, ServiceMessageType type, String payload) throws Exception {
        byte[] b = ("1::" + payload).getBytes();
        ServiceMessage answer = ask(db, new ServiceMessage(type, b.length, b));
        return answer.getData() == null ? answer.getType().toString() : new String(answer.getData());
    }
}
