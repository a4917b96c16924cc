package channelserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import enums.ServiceMessageType;

import java.net.Socket;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import service.ServiceMessage;
import stubs.GprsModem;

/** Firmware and settings jobs, each a dialogue with the stand-in GPRS modem after it is made to log in again. */
class RemoteDialoguesTest {

    private static final String IMEI = "860000000000021", ZERO = "060000000000022";
    private static ServerProcess server;
    private static GprsModem modem;

    @BeforeAll
    static void start() throws Exception {
        server = new ServerProcess();
        server.relayPorts = 2;
        server.start(DeviceJobsTest.device(IMEI, server.relayPort), DeviceJobsTest.device(ZERO, server.relayPort + 1));
        modem = new GprsModem("127.0.0.1", server.devicePort, IMEI, "1234", true);
        modem.reconnectDelay = 500;
        modem.start();
        modem.replies.poll(20, TimeUnit.SECONDS);
    }

    @AfterAll
    static void stop() throws Exception {
        modem.close();
        server.stop();
    }

    @Test
    void firmwareGoesOverGprsPageByPageAndIsReported() throws Exception {
        byte[] firmware = new byte[2500];
        new Random(5).nextBytes(firmware);
        assertEquals(ServiceMessageType.OK, ask(ServiceMessage.getFirmwareUpdate(new String[]{IMEI}, new String[]{"1234"}, firmware, "atm21.bin")));
        assertEquals("2", ModemThreadTest.awaitReport(IMEI, 24, "atm21.bin"));
        assertArrayEquals(firmware, modem.firmware.toByteArray());
    }

    @Test
    void aFirmwareLongerThanOneSentChunkArrivesWhole() throws Exception {
        byte[] firmware = new byte[10000]; // an image padded with zeros to its flash size
        new Random(6).nextBytes(firmware);
        Arrays.fill(firmware, 6000, firmware.length, (byte) 0);
        assertEquals(ServiceMessageType.OK, ask(ServiceMessage.getFirmwareUpdate(new String[]{IMEI}, new String[]{"1234"}, firmware, "padded.bin")));
        assertEquals("2", ModemThreadTest.awaitReport(IMEI, 24, "padded.bin"));
        assertArrayEquals(firmware, modem.firmware.toByteArray());
    }

    @Test
    void firmwareReachesADeviceWhoseImeiStartsWithZero() throws Exception {
        GprsModem zero = new GprsModem("127.0.0.1", server.devicePort, ZERO, "1234", true);
        zero.reconnectDelay = 500;
        zero.start();
        try {
            zero.replies.poll(20, TimeUnit.SECONDS);
            assertEquals(ServiceMessageType.OK, ask(ServiceMessage.getFirmwareUpdate(new String[]{ZERO}, new String[]{"1234"}, "page".getBytes(), "zero.bin")));
            assertEquals("2", ModemThreadTest.awaitReport(ZERO, 24, "zero.bin"));
            assertArrayEquals("page".getBytes(), zero.firmware.toByteArray());
        } finally {
            zero.close();
        }
    }

    @Test
    void atmSettingsAreSetCommandByCommandAndReported() throws Exception {
        byte[] file = "$apn=m2m.beeline.ru%%%OK^^^$baud=19200%%%OK".getBytes();
        assertEquals(ServiceMessageType.OK, ask(ServiceMessage.getRemoteSettings(new String[]{IMEI}, file, false, new String[]{"1234"}, "atm.txt")));
        assertEquals("1", ModemThreadTest.awaitReport(IMEI, 25, "atm.txt"));
        assertEquals("m2m.beeline.ru", modem.settings.get("apn"));
        assertEquals("19200", modem.settings.get("baud"));
    }

    @Test
    void aTc65SettingsFileIsAppliedAndReported() throws Exception {
        modem.tc65 = true;
        try {
            byte[] file = "apn=internet.mts.ru\r\nport=7001\r\n".getBytes();
            assertEquals(ServiceMessageType.OK, ask(ServiceMessage.getRemoteSettings(new String[]{IMEI}, file, true, new String[]{"1234"}, "tc65.txt")));
            assertEquals("0", ModemThreadTest.awaitReport(IMEI, 25, "tc65.txt"));
            assertEquals("internet.mts.ru", modem.settings.get("apn"));
        } finally {
            modem.tc65 = false;
        }
    }

    private static ServiceMessageType ask(ServiceMessage request) throws Exception {
        try (Socket client = DeviceJobsTest.client(server)) {
            return DeviceJobsTest.ask(client, request).getType();
        }
    }
}
