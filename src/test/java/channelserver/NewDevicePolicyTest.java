package channelserver;

import static channelserver.DeviceJobsTest.value;
import static channelserver.DeviceJobsTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import stubs.GprsModem;

/** NEW_DEVICES_BEHAVIOUR 0 adds an unknown modem at once, 2 serves it without adding it. */
class NewDevicePolicyTest {

    private static final String IMEI = "860000000000301";

    @Test
    void unknownModemsAreAddedAtOnceOrIgnored() throws Exception {
        ServerProcess server = new ServerProcess();
        server.newDevicesBehaviour = 0;
        server.start();
        try {
            GprsModem modem = DeviceJobsTest.login(server, IMEI, true);
            waitFor("SELECT concat(state, ' ', ports) FROM devices WHERE imei='" + IMEI + "'", "1 " + server.relayPort);
            assertEquals("0", value("SELECT group_concat(action) FROM deviceHistory WHERE imei='" + IMEI + "'"));
            modem.close();
            waitFor("SELECT concat(count(*), ' ', count(disdate)) FROM sessions WHERE imei='" + IMEI + "'", "1 1");
        } finally {
            server.stop();
        }

        server = new ServerProcess();
        server.newDevicesBehaviour = 2;
        server.start();
        try {
            GprsModem modem = DeviceJobsTest.login(server, IMEI, true);
            Thread.sleep(1000);
            modem.close();
            assertEquals("0 0", value("SELECT concat((SELECT count(*) FROM devices), ' ', (SELECT count(*) FROM sessions))"));
        } finally {
            server.stop();
        }
    }
}
