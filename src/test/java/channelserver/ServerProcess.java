package channelserver;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The server as its own process, started from the repository root against the local MariaDB
 * (account admin/5492) with the app dir /etc/iRZ_Server_3/ written anew for free loopback ports.
 */
public class ServerProcess {

    public static final String DB_URL = "jdbc:mysql://127.0.0.1:3306/irzserver3?user=admin&password=5492&serverTimezone=UTC&useSSL=false";
    public final int devicePort = freePort(1), clientPort = freePort(2), relayPort = freePort(8);
    public int newDevicesBehaviour = 1, relayPorts = 1;
    /** more settings, each appended to its file in config/ (later keys win) */
    public final Map<String, String> configFiles = new LinkedHashMap<>();
    private Process process;

    /** Prepares the account, a fresh database with the given rows and the settings, then starts the server. */
    public ServerProcess start(String... rows) throws Exception {
        mysql("CREATE USER IF NOT EXISTS 'admin'@'localhost' IDENTIFIED BY '5492';"
                + " CREATE USER IF NOT EXISTS 'admin'@'127.0.0.1' IDENTIFIED BY '5492';"
                + " GRANT ALL PRIVILEGES ON *.* TO 'admin'@'localhost' WITH GRANT OPTION;"
                + " GRANT ALL PRIVILEGES ON *.* TO 'admin'@'127.0.0.1' WITH GRANT OPTION;"
                + " DROP DATABASE IF EXISTS irzserver3;");
        mysql(new String(Files.readAllBytes(new File("src/DB/mydb.sql").toPath()), StandardCharsets.UTF_8) + String.join("", rows));
        File config = new File("/etc/iRZ_Server_3/config");
        for (File dir : new File[]{config.getParentFile(), new File("logs"), new File("cache")}) { // as on a fresh checkout
            if (dir.exists()) {
                try (Stream<Path> files = Files.walk(dir.toPath())) {
                    files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
        }
        config.mkdirs();
        write(config, "db.ini", "127.0.0.1\n3306\nadmin\n5492\n");
        write(config.getParentFile(), "config.properties", "mode=main\n");
        write(config, "ipport.ini", "127.0.0.1\n127.0.0.1\n" + relayPort + "\n" + (relayPort + relayPorts - 1) + "\n40\n");
        write(config, "mainConfig.properties", "LOCAL_ADDRESS=127.0.0.1\nLOCAL_PORT=" + devicePort
                + "\nCLIENT_ADDRESS=127.0.0.1\nCLIENT_PORT=" + clientPort
                + "\nNEW_DEVICES_BEHAVIOUR=" + newDevicesBehaviour + "\nMAX_ROW=10000\nDEVICE_LOCAL_COM_PORT=\n");
        for (Map.Entry<String, String> file : configFiles.entrySet()) {
            Files.writeString(new File(config, file.getKey()).toPath(), file.getValue(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", classPath, "channelserver.NIOServer").redirectErrorStream(true)
                .redirectOutput(new File("target/server.out")).start();
        for (int port : new int[]{devicePort, clientPort, clientPort + 1}) {
            waitListening(port);
        }
        return this;
    }

    public void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
    }

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(DB_URL);
    }

    private void waitListening(int port) throws Exception {
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (!process.isAlive()) {
                    break;
                }
                Thread.sleep(100);
            }
        }
        stop();
        throw new IOException("The server does not listen on " + port + ": "
                + new String(Files.readAllBytes(new File("target/server.out").toPath()), StandardCharsets.UTF_8));
    }

    private static void mysql(String sql) throws Exception {
        Process p = new ProcessBuilder("mysql", "-uroot", "-e", sql).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("mysql failed: " + sql);
        }
    }

    private static void write(File dir, String name, String text) throws IOException {
        Files.write(new File(dir, name).toPath(), List.of(text.split("\n")), StandardCharsets.UTF_8);
    }

    /** A free port whose next count - 1 ports are free too: the server also binds clientPort + 1 and up to 8 relay ports. */
    private static int freePort(int count) {
        for (int i = 0; ; i++) {
            try (ServerSocket s = new ServerSocket(0)) {
                for (int next = 1; next < count; next++) {
                    new ServerSocket(s.getLocalPort() + next).close();
                }
                return s.getLocalPort();
            } catch (IOException e) {
                if (i == 100) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
