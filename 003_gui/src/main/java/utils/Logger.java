/*
 * Writes timestamped messages and exceptions to standard output and, while Tray.logToFile is set,
 * appends them to a daily text file in the working directory's logs folder. Each log overload
 * builds its own timestamp and file name, then opens, appends to and closes the file on every
 * call.
 */
package utils;

import gui.Tray;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

//simple logger

public class Logger {
    /**
     * Day-level stamp used in the file name, so each calendar day gets its own file.
     */
    private static String getDateForLogFile() {
        DateFormat date = new SimpleDateFormat("dd-MM-yyyy");
        return date.format(new Date());
    }

    private static String getDateForLog() {
        return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS")
                .format(new Date());
    }

    /**
     * Builds the .log path, while the log methods themselves write to the .txt path below.
     */
    public static String getLogFilePath(String dateForLogFile) {
        return System.getProperty("user.dir") + "\\logs\\" + dateForLogFile + ".log";
    }

    private static String getLogTxtFilePath(String dateForLogFile) {
        return System.getProperty("user.dir") + "\\logs\\" + dateForLogFile + ".txt";
    }

    public static void log(String message) {
        String requiredDate = getDateForLog();
        String dateForLogFile = getDateForLogFile();
        String logFilePath = getLogTxtFilePath(dateForLogFile);
        System.out.println("[" + getDateForLog() + "] " + message);
        if (Tray.logToFile) {
            try {
                // The FileWriter appends to the day's file, and the logs folder must already
                // exist. Write errors are printed to standard error rather than thrown.
                FileWriter fileWriter = new FileWriter(new File(logFilePath), true);
                fileWriter.append("[").append(requiredDate).append("] ").append(message).append("\n");
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void log(String message, Throwable tr) {
        String requiredDate = getDateForLog();
        String dateForLogFile = getDateForLogFile();
        String logFilePath = getLogTxtFilePath(dateForLogFile);
        System.out.println("[" + requiredDate + "] " + message);
        tr.printStackTrace();
        if (Tray.logToFile) {
            try {
                FileWriter fileWriter = new FileWriter(new File(logFilePath), true);
                // Arrays.toString flattens the stack trace so one entry stays on a single line of
                // the file.
                fileWriter.append("[").append(requiredDate).append("] ").append(message).append(" [").append(tr.toString())
                        .append("] ").append(Arrays.toString(tr.getStackTrace())).append("\n");
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void log(Throwable tr) {
        String requiredDate = getDateForLog();
        String dateForLogFile = getDateForLogFile();
        String logFilePath = getLogTxtFilePath(dateForLogFile);
        System.out.println("[" + requiredDate + "] ");
        tr.printStackTrace();
        if (Tray.logToFile) {
            try {
                FileWriter fileWriter = new FileWriter(new File(logFilePath), true);
                fileWriter.append("[").append(requiredDate).append("] ").append(tr.toString()).append(" >>> ")
                        .append(Arrays.toString(tr.getStackTrace())).append("\n");
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
