/*
 * Tells whether NIOServer's current time lies strictly inside a daily window given as hours and
 * minutes, including windows that pass midnight.
 */
package utils;

import channelserver.NIOServer;

import java.util.Calendar;
import java.util.Date;

public class TimeUtil {
    public static boolean between(String hhSince, String mmSince, String hhTill, String mmTill){
        return between(Integer.parseInt(hhSince), Integer.parseInt(mmSince),
                Integer.parseInt(hhTill), Integer.parseInt(mmTill));
    }

    public static boolean between(int hhSince, int mmSince, int hhTill, int mmTill) {
        Calendar now = getCalendar(-1, -1);
        Calendar from = getCalendar(hhSince, mmSince);
        Calendar till = getCalendar(hhTill, mmTill);

        // For 22:00 to 06:00, at 23:00 the end moves to 06:00 tomorrow, and at 02:00 the start
        // moves to 22:00 yesterday; both return true.
        if (from.after(till))
            if (from.after(now))
                from.setTime(new Date(from.getTime().getTime() - 24 * 60 * 60 * 1000));
            else
                till.setTime(new Date(till.getTime().getTime() + 24 * 60 * 60 * 1000));

        return now.after(from) && now.before(till);
    }

    /**
     * A negative hour or minute leaves that field as it is now; seconds and milliseconds always
     * stay as now.
     */
    private static Calendar getCalendar(int hh, int mm){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(NIOServer.currentTimeMillis());
        setCalendarAttribute(calendar, Calendar.HOUR_OF_DAY, hh);
        setCalendarAttribute(calendar, Calendar.MINUTE, mm);
        return calendar;
    }

    private static void setCalendarAttribute(Calendar calendar, int attributeID, int attributeValue){
        if (attributeValue >= 0)
            calendar.set(attributeID, attributeValue);
    }
}
