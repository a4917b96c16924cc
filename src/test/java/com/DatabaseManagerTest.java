package com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The devices import that the Database window runs, against the local MariaDB (account admin/5492). */
class DatabaseManagerTest {

    @Test
    void importsTheValidRowsOfADirectoryWithTheSettingsBesideThem(@TempDir File dir) throws Exception {
        Process p = new ProcessBuilder("mysql", "-uroot", "-e",
                "CREATE USER IF NOT EXISTS 'admin'@'127.0.0.1' IDENTIFIED BY '5492';"
                        + " GRANT ALL PRIVILEGES ON *.* TO 'admin'@'127.0.0.1' WITH GRANT OPTION;"
                        + new String(Files.readAllBytes(new File("src/DB/mydb.sql").toPath()), StandardCharsets.UTF_8)
                        + " DELETE FROM devices WHERE imei LIKE '86100000000000%';").inheritIO().start();
        assertEquals(0, p.waitFor());
        Files.write(new File(dir, "settings.txt").toPath(), List.of("ips=IP", "password_default=7777"));
        Files.write(new File(dir, "devices.csv").toPath(), List.of("imei;IP;ports;delivery;phone1",
                "861000000000001;10.0.0.1;40001;true;79001234567", "861000000000001;10.0.0.9;40009;0;", "12345;10.0.0.2;40002;0;"));
        Files.write(new File(dir, "devices.json").toPath(), List.of("{\"devices\": [{\"imei\": \"861000000000002\", \"IP\": \"10.0.0.1\", \"ports\": \"40001\"},"
                + " {\"imei\": \"861000000000003\", \"IP\": \"10.0.0.3\", \"ports\": \"70000\", \"description\": \"Насосная\"}]}"));

        DatabaseManager.main(new String[]{"f", "-d", dir.getPath(), "-l", "en", "-H", "127.0.0.1", "-P", "3306", "-u", "admin", "-p", "5492"});

        try (Connection cn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/irzserver3?user=admin&password=5492&serverTimezone=UTC&useSSL=false");
             ResultSet rs = cn.createStatement().executeQuery("SELECT imei, IPs, ports, password, delivery, description FROM devices WHERE imei LIKE '86100000000000%' ORDER BY imei");
             ResultSet history = cn.createStatement().executeQuery("SELECT phone1 FROM deviceHistory WHERE imei='861000000000001' ORDER BY id DESC")) {
            assertTrue(rs.next()); // the first row of an IMEI wins, true is 1, the password comes from the settings
            assertEquals("861000000000001 10.0.0.1 40001 7777 1 ", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3)
                    + " " + rs.getString(4) + " " + rs.getString(5) + " " + rs.getString(6));
            assertTrue(rs.next()); // 861000000000002 takes an address in use: not added
            assertEquals("861000000000003 10.0.0.3 0 7777 0 Насосная", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3)
                    + " " + rs.getString(4) + " " + rs.getString(5) + " " + rs.getString(6)); // a bad port is skipped
            assertFalse(rs.next());
            assertTrue(history.next());
            assertEquals("+79001234567", history.getString(1));
        }
    }
}
