package channelserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import stubs.GprsModem;

class ServiceLifecycleTest {

    private static final String IMEI = "860000000000031";

    @Test
    void theServiceWritesItsFilesAndFlushesTheSessionsOnShutdown() throws Exception {
        ServerProcess server = new ServerProcess();
        server.configFiles.put("restartDelay.ini", "1000\n");
        server.start(DeviceJobsTest.device(IMEI, server.relayPort));
        GprsModem modem = new GprsModem("127.0.0.1", server.devicePort, IMEI, "1234", false);
        try {
            modem.start();
            modem.replies.poll(20, TimeUnit.SECONDS);
            long pid = Long.parseLong(read("/etc/iRZ_Server_3/temp/pidS"));
            assertTrue(ProcessHandle.of(pid).flatMap(p -> p.info().commandLine()).orElse("").contains("channelserver.NIOServer"));
            assertEquals("3.1", read("/etc/iRZ_Server_3/config/version.ini"));
            assertTrue(read("logs/startlog.log").contains("Launched version"));
            Thread.sleep(1500);
            assertEquals("1", read("/etc/iRZ_Server_3/config/restart.ini"));
        } finally {
            server.stop();
            modem.close();
        }
        try (Connection cn = ServerProcess.connect(); ResultSet rs = cn.createStatement().executeQuery(
                "SELECT disdate, traffic, (SELECT state FROM devices WHERE imei='" + IMEI + "') FROM sessions WHERE imei='" + IMEI + "'")) {
            assertTrue(rs.next());
            assertTrue(rs.getLong(1) > 0 && rs.getObject(2) != null, "the open session is closed");
            assertEquals(0, rs.getInt(3));
        }
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Path.of(path)), StandardCharsets.UTF_8).trim();
    }
}
