/*
 * Static checks on text entered in settings forms; each returns true when the whole string fits.
 * They use regexes for names, times, balances and mail addresses, plus numeric range checks, and
 * some hand off to com.util.Validation for ports, IPs, phones and characters. Apart from the
 * compiled patterns the class holds no state, so the methods can be called in any order.
 */
package utils;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.regex.Pattern;

public class Validation {
    /**
     * Java's \w covers letters, digits and underscore, but isUser also rejects the underscore, so
     * names are 4 to 20 letters or digits.
     */
    private static Pattern user = Pattern.compile("[\\w]{4,20}");
    /**
     * A number, then a dot and an optional fraction: "12." and "1.5" pass, but "12" without the
     * dot fails.
     */
    private static Pattern time1 = Pattern.compile("[\\d]+\\.([\\d]+)?");
    /**
     * Hour:minute with an optional second pair, e.g. "8:00-17:30"; only the digit counts are
     * checked, not the hour or minute values.
     */
    private static Pattern time2 = Pattern.compile("[\\d]{1,2}:[\\d]{1,2}(-[\\d]{1,2}:[\\d]{1,2})?");
    /**
     * An optional minus, digits, an optional dot or comma, then more digits: "-12,50" and "7"
     * pass, ".5" fails.
     */
    private static Pattern balance = Pattern.compile("-?\\d+[\\.,]?\\d*");

    public static boolean isDevType(String type) {
        // Up to 30 word characters, dots, bars or exclamation marks; the empty string passes.
        return type.matches("[\\w.|!]{0,30}");
    }

    public static boolean isUser(String user) {
        boolean b = user.matches(Validation.user.pattern());
        b = b && (!user.contains("_"));
        return b;
    }

    public static boolean isDevicePass(String pass) {
        return isUser(pass);
    }

    public static boolean isTimetable(String tt) {
        if (tt.length() == 0) return true;
        return tt.matches(time1.pattern()) || tt.matches(time2.pattern());
    }

    public static boolean isBalance(String b) {
        if (b.length() == 0) return true;
        return b.matches(balance.pattern());
    }

    public static boolean isEncapsVer(String en) {
        try {
            Float.parseFloat(en);
            return true;
        } catch (NumberFormatException e) {
            Logger.log(e);
            return false;
        }
    }

    // configurator's checks

    public static boolean isPort(String port) {
        return com.util.Validation.isPort(port);
    }

    // bind: the port must also be free to listen on now
    public static boolean isPort(String port, boolean bind) {
        if (!isPort(port)) return false;
        if (!bind) return true;
        // Opening the socket binds the port and try-with-resources closes it at once, so true only
        // means the port was free at that moment; any bind error gives false.
        try (ServerSocket socket = new ServerSocket(Integer.parseInt(port))) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isIP(String ip) {
        return com.util.Validation.isIP(ip);
    }

    public static boolean isMySQLAuth(String user) {
        return user.matches("[\\w.]{1,16}");
    }

    public static boolean isHistDays(String days) {
        return days.matches("\\d{1,3}");
    }

    public static boolean isComStart(String com) {
        // The digit check runs first so parseInt cannot throw; the value must then be 1 to 256, so
        // "0" and "300" fail.
        if (!com.matches("\\d{1,3}")) return false;
        int c = Integer.parseInt(com);
        return 1 <= c && c <= 256;
    }

    // true when the port lies in the range from..to
    public static boolean checkCrossAddress(String port, String from, String to) {
        // Both bounds are inclusive: port "5010" in "5001".."5010" gives true, and a non-numeric
        // argument throws NumberFormatException.
        int p = Integer.parseInt(port);
        return Integer.parseInt(from) <= p && p <= Integer.parseInt(to);
    }

    public static boolean isUserPassword(String pass) {
        return isUser(pass);
    }

    public static boolean isBadCharacter(char c, String mask) {
        // mask is a regex matched against the single character, so with mask "[0-9]" the char 'a'
        // counts as bad; a null mask marks nothing as bad.
        return mask != null && !String.valueOf(c).matches(mask);
    }

    // client's checks: emptyOk - an empty value is allowed

    public static boolean isPhone(String phone, boolean emptyOk) {
        // && binds tighter than ||, so an empty value passes only when emptyOk is set; otherwise
        // the delegate decides.
        return emptyOk && phone.isEmpty() || com.util.Validation.isPhone(phone);
    }

    public static boolean isIP(String ip, boolean emptyOk) {
        return emptyOk && ip.isEmpty() || com.util.Validation.isIP(ip);
    }

    public static boolean isPortOrEmpty(String port, boolean emptyOk) {
        return emptyOk && port.isEmpty() || com.util.Validation.isPort(port);
    }

    public static boolean isTime(String hours, String minutes, boolean emptyOk) {
        // Only both fields empty count as empty; otherwise the regexes run before parseInt so it
        // cannot throw: "23","59" passes and "24","00" fails.
        if (emptyOk && hours.isEmpty() && minutes.isEmpty()) return true;
        return hours.matches("\\d{1,2}") && minutes.matches("\\d{1,2}")
                && Integer.parseInt(hours) < 24 && Integer.parseInt(minutes) < 60;
    }

    public static boolean isEmail(String email) {
        return email.matches("[\\w.%+\\-]+@[\\w\\-]+(\\.[\\w\\-]+)*\\.[A-Za-z]{2,}");
    }

    public static boolean isBadCharacter(char c) {
        return !com.util.Validation.isValidCharacter(c);
    }

    // virtual COM pair as the server lists it: "COM<a> (<b>)"
    public static boolean isPairComPort(String pair) {
        return pair.matches("COM\\d+ \\(\\d+\\)");
    }

    public static boolean isServiceModePassword(String pass) {
        return isDevicePass(pass);
    }
}
