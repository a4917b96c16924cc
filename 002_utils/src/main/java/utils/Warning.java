/*
 * Keeps warning settings in static fields that update() fills from ParseFiles.getWarnSettings, and
 * answers queries from them. The queries are whether a GPIO state raises a warning, whether enough
 * time has passed to inform, and whether mail or SMS should be sent now. Until update() runs, the
 * fields keep their initial values, so monitoring is off and isWarning returns false. Each
 * successful update() replaces the previous settings.
 */
package utils;

import channelserver.NIOServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import utils.parser.ParseFiles;

public class Warning {
    public static boolean isServerMonitoring = false;
    public static boolean isMail = false;
    public static boolean isSMS = false;
    public static long timeToWar;
    /**
     * Maps a zero-based GPIO number to a test on its state; it is filled only through
     * setWarningParameters.
     */
    private static final Map<Byte, Function<Byte, Boolean>> gpioWarning = new HashMap<>();
    public static String war[];
    public static long autoGpioUpdate;
    public static List<String> warnNumbers = new ArrayList<>(), warnEmails = new ArrayList<>();
    public static List<String> smsTime = new ArrayList<>(), mailTime = new ArrayList<>();
    private static final String lmv =String.valueOf(Long.MAX_VALUE);
    private static final List<String> setList = List.of("-", "", "", "", "1=3",  "2=3", "3=3", lmv, lmv, "", "-", "00:00-00:00", "", "-", "00:00-00:00", "");
    public static void update() {
        try {
            LinkedList<String> resset = ParseFiles.getWarnSettings();
            if (resset == null) resset = new LinkedList<>();
            // Padding gives the removeFirst calls below enough entries. A settings list longer
            // than the defaults makes the padding throw, and the catch logs it before any field is
            // assigned.
            resset.addAll(setList.subList(resset.size(), setList.size()));
            Logger.log(resset.toString());
            isServerMonitoring = resset.removeFirst().equals("+");
            war = new String[3];
            war[0] = resset.removeFirst();
            war[1] = resset.removeFirst();
            war[2] = resset.removeFirst();
            // Entries 5 to 7 are read as "gpio=state": "2=3" becomes key 1 with a test that is
            // true only for state 3.
            setWarningParameters(resset.subList(0, 3).stream().map(s -> s.split("=")).collect(Collectors.toMap(x -> (byte) (Byte.parseByte(x[0]) - 1), x -> b -> b == Byte.parseByte(x[1]))));
            for (int i = 0; i < 3; i++) resset.removeFirst();
            long tmp = Long.parseLong(resset.removeFirst());
            // Seconds become milliseconds, but Long.MAX_VALUE is kept as is, so it cannot overflow
            // and stays the largest possible delay.
            timeToWar = (tmp == Long.MAX_VALUE) ? tmp : tmp * 1000;
            tmp = Long.parseLong(resset.removeFirst());
            autoGpioUpdate = (tmp == Long.MAX_VALUE) ? tmp : tmp * 1000 * 60;
            warnNumbers.clear();
            // Phone numbers are kept only when NIOServer.win is set; otherwise the line is still
            // removed so later entries keep their positions.
            if (NIOServer.win) warnNumbers.addAll(Arrays.asList(resset.removeFirst().split(",")));
            else
                resset.removeFirst();
            isSMS = resset.removeFirst().equals("+") && NIOServer.win;
            if (isSMS) {
                String[] sinceTill = resset.removeFirst().split("-");
                // "08:00-17:30" becomes the four strings 08, 00, 17, 30.
                smsTime = Arrays.stream(sinceTill).flatMap(x ->  Arrays.stream(x.split(":"))).collect(Collectors.toList());
            }
            else
                resset.removeFirst();
            warnEmails.clear();
            warnEmails.addAll(Arrays.asList(resset.removeFirst().split(",")));
            isMail = resset.removeFirst().equals("+");
            if (isMail) {
                String[] sinceTill = resset.removeFirst().split("-");
                mailTime = Arrays.stream(sinceTill).flatMap(x -> Arrays.stream(x.split(":"))).collect(Collectors.toList());
            }
            else
                resset.removeFirst();
        }
        catch (Exception e) {
            Logger.log(e);
        }
    }


    public static boolean isWarning(byte gpio, byte state) {
        if (!isServerMonitoring) return false;
        return gpioWarning.getOrDefault(gpio, (Function<Byte, Boolean>) b -> false).apply(state);
    }

    public static boolean needInform(long date) {
        // With timeToWar at Long.MAX_VALUE, no long difference can exceed it, so this is never
        // true.
        return System.currentTimeMillis() - date > Warning.timeToWar;
    }
    public static void setWarningParameters(Map<Byte, Function<Byte, Boolean>> map) {
        gpioWarning.clear();
        map.forEach(gpioWarning::put);
    }
    public static boolean isMail() {
        // With fewer than four time parts, no window is checked. The list starts empty, so this
        // holds until update() reads a window with mail switched on.
        return isMail && !warnEmails.isEmpty() && (mailTime.size() < 4 ||
                TimeUtil.between(mailTime.get(0), mailTime.get(1), mailTime.get(2), mailTime.get(3)));
    }
    public static boolean isSMS() {
        return isSMS && !warnNumbers.isEmpty() && (smsTime.size() < 4 ||
                TimeUtil.between(smsTime.get(0), smsTime.get(1), smsTime.get(2), smsTime.get(3)));
    }


    public static String getWarningParams() {
        // Each entry is written as key=0 when state 0 triggers its test, else key=1; the default
        // "1=3" is written as "0=1".
        return gpioWarning.entrySet().stream().map(e -> e.getKey() + "=" + (e.getValue().apply((byte)0)?0:1)).collect(Collectors.joining(","));
    }
}
