package utils;

import java.util.regex.Pattern;

public class Validation {
    private static Pattern user = Pattern.compile("[\\w]{4,20}");
    private static Pattern time1 = Pattern.compile("[\\d]+\\.([\\d]+)?");
    private static Pattern time2 = Pattern.compile("[\\d]{1,2}:[\\d]{1,2}(-[\\d]{1,2}:[\\d]{1,2})?");
    private static Pattern balance = Pattern.compile("-?\\d+[\\.,]?\\d*");

    public static boolean isDevType(String type) {
        return type.matches("[\\w.|!]{0,30}");
    }

    private static boolean isUser(String user) {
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
}
