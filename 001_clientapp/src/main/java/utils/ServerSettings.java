package utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Настройки сервера из ответа SERVERTYPE и разница часов сервера и клиента
 */
public class ServerSettings {

    private final boolean mainMode;
    private final String ip;
    private final int portFirst;
    private final int portLast;
    private final boolean terminal;
    private final long timeConnect; // время сервера при подключении
    private final long offset; // время сервера минус время клиента

    public ServerSettings(boolean mainMode, String ip, int portFirst, int portLast, long serverTimeMillis, boolean terminal) {
        this.offset = serverTimeMillis - System.currentTimeMillis();
        this.mainMode = mainMode;
        this.ip = ip;
        this.portFirst = portFirst;
        this.portLast = portLast;
        this.timeConnect = serverTimeMillis;
        this.terminal = terminal;
    }

    /**
     * Разбор ответа сервера вида mainMode###true%%%IP###10.0.0.1%%%portFirst###...
     */
    public static ServerSettings parseSettings(String settings) {
        Map<String, String> values = new HashMap<>();
        for (String pair : settings.split("%%%")) {
            String[] kv = pair.split("###", 2);
            if (kv.length == 2) values.put(kv[0], kv[1]);
        }
        return new ServerSettings(Boolean.parseBoolean(values.get("mainMode")), values.get("IP"),
                Integer.parseInt(values.get("portFirst")), Integer.parseInt(values.get("portLast")),
                Long.parseLong(values.get("serverTimeMillis")), Boolean.parseBoolean(values.get("terminal")));
    }

    public boolean isMainMode() {
        return mainMode;
    }

    public boolean isTerminal() {
        return terminal;
    }

    public String getIP() {
        return ip;
    }

    public int getPortFirst() {
        return portFirst;
    }

    public int getPortLast() {
        return portLast;
    }

    public long getTimeConnect() {
        return timeConnect;
    }

    public long currentServerTimeMillis() {
        return serverTimeMillis(System.currentTimeMillis());
    }

    /** Время клиента в пересчёте на часы сервера */
    public long serverTimeMillis(long localTimeMillis) {
        return localTimeMillis + offset;
    }

    /** Время сервера в пересчёте на часы клиента */
    public long localTimeMillis(long serverTimeMillis) {
        return serverTimeMillis - offset;
    }
}
