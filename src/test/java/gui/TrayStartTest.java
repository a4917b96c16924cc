package gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import channelserver.DBHelper;

import java.io.File;

import org.junit.jupiter.api.Test;

import utils.ParseFiles;

/** The configurator's start (Tray.main) after the licence: db.ini, the database connection, the admin account. */
class TrayStartTest {

    @Test
    void connectsWithTheDefaultDbIniAndLetsTheAdminIn() throws Exception {
        Process p = new ProcessBuilder("mysql", "-uroot", "-e",
                "CREATE USER IF NOT EXISTS 'admin'@'127.0.0.1' IDENTIFIED BY '5492';"
                        + " GRANT ALL PRIVILEGES ON *.* TO 'admin'@'127.0.0.1' WITH GRANT OPTION;").inheritIO().start();
        assertTrue(p.waitFor() == 0);
        new File(ParseFiles.getServerAppDir() + "config/db.ini").delete();

        String[] db = ParseFiles.getDbParams();
        assertArrayEquals(new String[]{"127.0.0.1", "3306", "admin", "5492"}, db);
        DBHelper.connectMySqlDb(db[0], db[1], db[2], db[3], false);
        assertTrue(DBHelper.isConnected());
        assertTrue(DBHelper.getUsers().stream().anyMatch(u -> u[0].equals("admin")));
        assertTrue(DBHelper.checkUser("admin", "5492"));
    }
}
