/*
 * Appends one "[yyyy.MM.dd HH:mm:ss.SSS] message" line per call to logs/dd-MM-yyyy.txt under the
 * working directory, opening and closing the file each time, so every day gets its own file. All
 * times come from NIOServer.currentTimeMillis, and nothing is written while NIOServer.loggers is
 * false. writeCache dumps a device cache to a matching daily file under cache.
 */
package utils;

import channelserver.Device;
import channelserver.NIOServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Logger {

    private static String getDateForLogFile(){
        DateFormat date = new SimpleDateFormat("dd-MM-yyyy");
        return date.format(new Date(NIOServer.currentTimeMillis()));
    }

    private static String getDateForLog(){
        return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date(NIOServer.currentTimeMillis()));
    }

    public static String getLogFilePath(String dateForLogFile){
        return System.getProperty("user.dir")+ File.separator + "logs"+ File.separator + dateForLogFile + ".txt";
    }

    public static void logd(String message, boolean enabled){
        if (enabled) log(message);
    }

    public static void log(String message){
        if (NIOServer.loggers) {
            String requiredDate = getDateForLog();
            String dateForLogFile = getDateForLogFile();
            String logFilePath = getLogFilePath(dateForLogFile);
            try
            {
                // A write failure is printed to standard error, and that message is lost.
                FileWriter fileWriter = new FileWriter(logFilePath,true); //Set true for append mode
                fileWriter.append("[").append(requiredDate).append("] ").append(message).append("\n");  //New line
                fileWriter.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void log(Throwable tr){
        // All stack frames go into one bracketed text, so a throwable takes a single log line.
        log("["+tr.toString()+"] "+Arrays.toString(tr.getStackTrace()));
    }

    public static void log(String msg, Throwable tr){
        log(msg + " ["+tr.toString()+"] "+Arrays.toString(tr.getStackTrace()));
    }

    public static void writeCache(Deque<Pair<Long, Device>> deviceCache){
        if (!NIOServer.loggers) return;
        String filePath = System.getProperty("user.dir") + File.separator + "cache" +
                File.separator + getDateForLogFile() + ".txt";
        try(FileWriter fw = new FileWriter(filePath, true)){
            fw.append("DC dump begin at ").append(getDateForLog()).append("\n");
            Set<String> set = new HashSet<>();
            // Walks from the deque's last element to its first and writes only the first entry met
            // for each IMEI, skipping later duplicates. The end marker has no trailing newline.
            Iterator<Pair<Long, Device>> iterator = deviceCache.descendingIterator();
            while(iterator.hasNext()){
                Pair<Long, Device> entry = iterator.next();
                if (set.add(entry.getValue().getImei()))
                    fw.append("D: ").append(Long.toString(entry.getKey())).
                            append(": [").append(entry.getValue().serialize()).append("]\n");
            }
            fw.append("DC dump end");
            log("DC cache was updated");
        } catch (IOException e){
            log("DC cache wasn't updated", e);
        }
    }

    public static String getFormatter(){
        return getDateForLog();
    }
}
