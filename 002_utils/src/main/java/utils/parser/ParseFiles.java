/*
 * Reads and writes small line-based settings files. Most sit in the config folder under
 * NIOServer.getServerAppDir(); some are in the working directory or the dispatcher folder. Each
 * method opens its file, reads or writes it in full and closes it, so calls share no state apart
 * from the fixed pid file path. IO errors are logged and turned into a default, an empty or
 * partial result, or null, depending on the method; only createMainConfigFileIfNotExist ends the
 * process on failure.
 */
package utils.parser;

import channelserver.NIOServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import utils.Logger;

public class ParseFiles {
    public static boolean getSocketsOnStart() {
        String fileName = NIOServer.getServerAppDir() + "config" + File.separatorChar + "sockets.ini";
        try (InputStream is = new FileInputStream(new File(fileName))) {
            // available() is taken as the file size and one read fills the buffer. The result is
            // true only when the contents are exactly "0", so a trailing newline gives false, and
            // a missing file also gives false.
            byte[] b = new byte[is.available()];
            is.read(b);
            return (new String(b)).equals("0");
        } catch (IOException e) {
            Logger.log(e);
        }
        return false;
    }

    public static boolean initLogging() {
        String fileName = NIOServer.getServerAppDir() + "config" + File.separatorChar + "loggers.ini";
        String pathLogs = System.getProperty("user.dir") + File.separatorChar + "logs" + File.separatorChar;
        String pathCache = System.getProperty("user.dir") + File.separatorChar + "cache" + File.separatorChar;
        File logs = new File(pathLogs);
        File cache = new File(pathCache);
        // Creates the logs and cache folders under the working directory when absent; a failed
        // mkdir is ignored.
        if (!logs.exists()) {
            logs.mkdir();
        }
        if (!cache.exists()) {
            cache.mkdir();
        }
        try (var br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            String line = br.readLine();
            // Only a first line of "1" gives true, and any other line gives false; a missing,
            // empty or unreadable file gives true.
            if (line != null) {
                return line.trim().equals("1");
            }
        }
        catch (IOException | NumberFormatException ex) {
            Logger.log(ex);
        }
        return true;
    }

    public static String[] getDbParams() {
        String fileName = NIOServer.getServerAppDir() + "config" + File.separatorChar + "db.ini";
        String[] res = new String[4];
        int i = 0;
        try (var br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
           String line;
           do
            {
                line = br.readLine();
                // Stores up to four trimmed lines and ignores the rest; fewer than four lines,
                // including a missing file, make the method return null.
                if (line != null) res[i++] = line.trim();
            }
            while (line != null && i < res.length);
        } catch (IOException e) {
            Logger.log(e);
        }
        if (i < res.length) return null;
        return res;
    }

    public static void dumpVersion() {
        try {
        var path = NIOServer.getServerAppDir() + "config" + File.separatorChar + "version.ini";
        try (var pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8))) {
            // Overwrites version.ini with a fixed version line on every call.
            pw.println("3.1");
        }
    }
        catch (IOException ex) {
            Logger.log(ex);
        }
    }

    public static boolean showComWarn() {
        String fileName = NIOServer.getServerAppDir() + "config" + File.separatorChar + "showCom.ini";
        File showComFile = new File(fileName);
        // An absent file is created empty. An empty or unreadable file then gives true, a first
        // line of "+" gives true, and any other line gives false.
        if (!showComFile.exists()) {
            try {
                showComFile.createNewFile();
            } catch (IOException e) {
                Logger.log(e);
            }
        }
        try (var br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            var l = br.readLine();
            if (l != null) return l.trim().equals("+");
        }
        catch (IOException e) {
            Logger.log(e);
        }
        return true;
    }

    public static LinkedList<String> getAllowedIms() {
        // The name is relative, so it resolves against the working directory rather than the
        // config folder; a missing file gives an empty list.
        var fileName = "allowedImei.ini";
        var ims = new LinkedList<String>();
        try (var br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            String temp = br.readLine();
            while (temp != null) {
                ims.add(temp);
                temp = br.readLine();
            }
        } catch (IOException e) {
            Logger.log(e);
        }
        return ims;
    }
    public static String[] getRules() {
        try {
            String s[] = new String[5];
            String fileName = NIOServer.getServerAppDir() + "config" + File.separatorChar + "ipport.ini";
            try (var br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
                // In a short file the remaining slots stay null, since readLine returns null at
                // end of file; a missing file gives null for the whole array.
                s[0] = br.readLine();
                s[1] = br.readLine();
                s[2] = br.readLine();
                s[3] = br.readLine();
                s[4] = br.readLine();
            }
            return s;
        } catch (IOException e) {
            Logger.log(e);
        }
        return null;
    }

    public static String getStatisticDataSettings(String param) {
        String fileName = NIOServer.getDispatcherAppDir() + "serv" + File.separatorChar + "statisticDataSettings.ini";
        File setFile = new File(fileName);
        // A missing file is created with defaults: both store flags "true" and both periods "10".
        if (!setFile.exists()) {
            try {
                setFile.createNewFile();
                try (var pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
                    pw.println("true");
                    pw.println("true");
                    pw.println("10");
                    pw.println("10");
                }
            } catch (IOException e) {
                Logger.log(e);
            }
        }
        try  {
            try (var br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
                    ArrayList<String> set = new ArrayList<>();
                    set.add(br.readLine());
                    set.add(br.readLine());
                    set.add(br.readLine());
                    set.add(br.readLine());
                    // Lines map to parameters in file order. A file with fewer lines returns null
                    // for the later ones, and an unknown name or a read error falls through to
                    // "true".
                    switch (param) {
                        case "ENABLE_GPRS_DATA_STORE":
                            return set.get(0);
                        case "ENABLE_CSQ_DATA_STORE":
                            return set.get(1);
                        case "GPRS_DATA_PERIOD_STORE":
                            return set.get(2);
                        case "CSQ_DATA_PERIOD_STORE":
                            return set.get(3);
                        default:
                            break;
                    }
            }
        } catch (IOException e) {
           Logger.log(e);
        }
        return "true";
    }
    public static LinkedList<String> getDeliverySettings() {
        LinkedList<String> res = new LinkedList<>();
        String fileName = NIOServer.getServerAppDir() + "config" + File.separatorChar + "delivery.ini";
        File deliveryFile = new File(fileName);
        // Null only for a missing file; a read error returns the lines read so far.
        if (!deliveryFile.exists()) {
            return null;
        }
        try (var br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            String temp = br.readLine();
            while (temp != null) {
                res.add(temp);
                temp = br.readLine();
            }
        } catch (IOException e) {
         Logger.log(e);
        }
        return res;
    }

    public static void setDeliverySettings(LinkedList<String> set) {
        String fileName = NIOServer.getServerAppDir() + "config" + File.separatorChar + "delivery.ini";
        writeLines(set, fileName);
    }

    public static void createMainConfigFileIfNotExist(String mainConfigPath) {
        File mainConfig = new File(mainConfigPath);
        if (!mainConfig.exists()) {
            // Runs only when the file is absent. The output is opened before the values are
            // gathered, and any IO error, including one while reading ports.ini, is logged and
            // exits the process with status -1.
            try (OutputStream out = new FileOutputStream(mainConfigPath)) {
                Properties properties = new Properties();
                String localAddress = "";
                String localPort = "5001";
                String clientAddress = "127.0.0.1";
                String clientPort = "5010";
                String newDeviceBehaviour = "1";
                String oldConfigPath = NIOServer.getServerAppDir() + "config" + File.separatorChar + "ports.ini";
                File oldConfigFile = new File(oldConfigPath);
                if (oldConfigFile.exists()) {
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(oldConfigPath), StandardCharsets.UTF_8))) {
                        localAddress = readLine(br, localAddress);
                        localPort = readLine(br, localPort);
                        clientAddress = readLine(br, clientAddress);
                        clientPort = readLine(br, clientPort);
                        readLine(br);
                        readLine(br);
                        readLine(br);
                        readLine(br);
                        readLine(br);
                        readLine(br);
                        newDeviceBehaviour = readLine(br, newDeviceBehaviour);
                    }
                    // ports.ini is deleted once read, so later starts use only the properties
                    // file.
                    oldConfigFile.delete();
                }
                properties.setProperty("LOCAL_ADDRESS", localAddress);
                properties.setProperty("LOCAL_PORT", localPort);
                properties.setProperty("CLIENT_ADDRESS", clientAddress);
                properties.setProperty("CLIENT_PORT", clientPort);
                // DEVICE_LOCAL_COM_PORT is always written as 0 and is never taken from ports.ini.
                properties.setProperty("DEVICE_LOCAL_COM_PORT", "0");
                properties.setProperty("NEW_DEVICES_BEHAVIOUR", newDeviceBehaviour);
                properties.store(out, null);
            }
            catch (IOException e) {
                Logger.log("Could not create config file. Exit service", e);
                System.exit(-1);
            }
        }
    }

    private static LinkedList<String> readLines(String path) {
        try (var br = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            // Returns null, not an empty list, when the file cannot be opened.
            return br.lines().collect(Collectors.toCollection(LinkedList::new));
        } catch (IOException e) {
            Logger.log(e);
        }
        return null;
    }

    private static String readLine(BufferedReader br, String _default) {
        String line = readLine(br);
        // An empty line or end of file gives _default, e.g. a blank port line keeps "5001".
        return line.isEmpty() ? _default : line;
    }

    private static String readLine(BufferedReader br) {
        String line = null;
        try {
            line = br.readLine();
        } catch (IOException e) {
            line = null;
        }
        // End of file and read errors both give "", so callers never get null.
        return line == null ? "" : line;
    }

    public static void rememberModemSettings(List<String> lines) {
        String fileName = NIOServer.getServerAppDir() + "config" + File.separatorChar + "modem.ini";
        writeLines(lines, fileName);
    }

    public static void setServiceStartLog(List<String> lines) {
        String path = System.getProperty("user.dir") + File.separatorChar + "logs" + File.separatorChar + "startlog.log";
        writeLines(lines, path);
    }

    private static void writeLines(List<String> lines, String pathTo) {
        // Truncates the target and writes one line per element; a missing parent folder makes the
        // open fail, which is only logged.
        try (var pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(pathTo)), StandardCharsets.UTF_8))) {
            for (String s : lines) {
                pw.println(s);
            }
        } catch (IOException e) {
            Logger.log(e);
        }
    }

    public static void setWarnSettings(LinkedList<String> resset) {
        File file = new File(NIOServer.getServerAppDir() + "config" + File.separatorChar + "warning.ini");
        // Saves only when warning.ini already exists as a regular file; otherwise the settings are
        // dropped without a log entry.
        if (file.exists() && file.isFile()) {
            var fileName = NIOServer.getServerAppDir() + "config" + File.separatorChar + "warning.ini";
            writeLines(resset, fileName);
        }
    }

    public static LinkedList<String> getWarnSettings() {
        String fileName = NIOServer.getServerAppDir() + "config" + File.separatorChar + "warning.ini";
        LinkedList<String> resset = readLines(fileName);
        final String lmv = String.valueOf(Long.MAX_VALUE);
        final List<String> setList = List.of("-", "", "", "", "1=3", "2=3", "3=3", lmv, lmv, "", "-", "00:00-00:00", "", "-", "00:00-00:00", "");
        if (resset == null) resset = new LinkedList<>();
        // Pads to the sixteen default entries, so a five-line file gets defaults 6 to 16 appended.
        // More than sixteen lines make subList throw, and the exception reaches the caller.
        resset.addAll(setList.subList(resset.size(), setList.size()));
        return resset;
    }

    /**
     * Built once when the class loads, from the server folder and temp/pidS.
     */
    private final static String pidFileName = NIOServer.getServerAppDir() + File.separatorChar + "temp" + File.separatorChar + "pidS";

    public static void setPid(String pid) {
        // Creates the temp folder if needed; if that fails, the open below fails and is logged.
        new File(pidFileName).getParentFile().mkdirs();
        try (var os = new FileOutputStream(new File(pidFileName))) {
            // Keeps the text before the first '@', so "1234@host" writes "1234", encoded in the
            // platform default charset.
            os.write(pid.split("@")[0].getBytes());
        } catch (IOException e) {
            Logger.log(e);
        }
    }
}
