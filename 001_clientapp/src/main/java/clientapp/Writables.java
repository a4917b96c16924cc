package clientapp;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

class Writables {

    static {
        // On Windows the folders live under ALLUSERSPROFILE and are created from
        // getDispatcherAppDir instead.
        if (!System.getProperty("os.name").toUpperCase().contains("WIN")) {
            // the writable folders stand in the client's own folder, beside Reports/ for the exports
            createWritableStructure("");
            new File("Reports").mkdir();
        }
    }

    static String getDispatcherAppDir() {
        if (System.getProperty("os.name").toUpperCase().contains("WIN")) {
            String path = System.getenv("ALLUSERSPROFILE") + "/iRZ_Dispatcher_3/";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdir();
                createWritableStructure(path);
            }
            return path;
        } else {
            // An empty prefix makes every path relative to the working folder.
            return "";
        }
    }

    static boolean needImportWritables() {
        if (!System.getProperty("os.name").toUpperCase().contains("WIN")) {
            return false;
        }
        boolean result = false;
        String path = System.getenv("ALLUSERSPROFILE") + "/iRZ_Dispatcher_3/";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdir();
            result = true;
        }
        createWritableStructure(path);
        // True when the shared folder was just created, or when a license sits in the working
        // folder and no import marker exists yet.
        return result || (new File("serv/license.ini").exists() && !new File(path + "imported.ini").exists());
    }

    private static void createWritableStructure(String path) {
        Arrays.stream(new String[]{"acc", "lang", "pass", "serv", "temp"}).map(name -> new File(path + name)).forEach(dir -> {
            if (!dir.exists()) {
                dir.mkdir();
            }
        });
    }

    static void importWritableElements() throws IOException {
        String path = System.getenv("ALLUSERSPROFILE") + "/iRZ_Dispatcher_3/";
        File acc = new File("acc");
        if (acc.exists()) {
            // Each part is copied before the old copy is deleted, so a failed copy leaves the
            // source in place.
            FileUtils.copyDirectory(acc, new File(path + "acc"));
            FileUtils.deleteQuietly(acc);
        }
        File lang = new File("lang/selected.ini");
        if (lang.exists()) {
            FileUtils.copyFile(lang, new File(path + "lang/selected.ini"));
            FileUtils.deleteQuietly(lang);
        }
        File pass = new File("pass");
        if (pass.exists()) {
            FileUtils.copyDirectory(pass, new File(path + "pass"));
            FileUtils.deleteQuietly(pass);
        }
        File serv = new File("serv");
        if (serv.exists()) {
            FileUtils.copyDirectory(serv, new File(path + "serv"));
            // Only the two per-user files leave the old serv, so license.ini stays there and
            // imported.ini alone marks the import as done.
            FileUtils.deleteQuietly(new File("serv/serverclient.ini"));
            FileUtils.deleteQuietly(new File("serv/lastuser.ini"));
        }
        // Written last, so an IOException earlier leaves the import to run again on the next
        // start.
        new File(path + "imported.ini").createNewFile();
    }
}
