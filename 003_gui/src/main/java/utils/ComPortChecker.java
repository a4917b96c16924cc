/*
 * Tells whether a serial port exists and, optionally, whether a modem answers on it. checkComPort
 * first looks the name up in the system port list. It then opens the port with line settings
 * loaded once into static fields and sends "AT+IPR?". wait then polls the input stream until the
 * reply stops growing.
 */
package utils;

import java.io.IOException;
import java.util.Arrays;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

import utils.serial.PortInputStream;
import utils.serial.PortOutputStream;

public class ComPortChecker {
    /**
     * The four settings start at -1. They are filled from ParseFiles.getLocalModemSettings on the
     * first modem check and reused by later calls.
     */
    private static int baudrate = -1;
    private static int databits = -1;
    private static int stopbits = -1;
    private static int parity = -1;

    public static boolean checkComPort(String port, boolean checkModem) {
        try {
            boolean b = checkContainsPort(port);
            // Without a modem check, the answer is only whether the port is listed.
            if (!b || !checkModem) {
                return b;
            }

            if (baudrate == -1 || databits == -1 || stopbits == -1 || parity == -1) {
                Integer[] sets = ParseFiles.getLocalModemSettings();
                if (sets == null || sets.length < 4) {
                    // Settings that are missing or hold fewer than four values count as a failed
                    // check.
                    return false;
                }
                baudrate = sets[0];
                databits = sets[1];
                stopbits = sets[2];
                parity = sets[3];
            }

            SerialPort serialPort = null;

            try {
                serialPort = new SerialPort(port);
                serialPort.openPort();
                serialPort.setParams(baudrate, databits, stopbits, parity);
                serialPort.setFlowControlMode(jssc.SerialPort.FLOWCONTROL_NONE);
                serialPort.setDTR(true);
                serialPort.setRTS(true);

                PortOutputStream out = new PortOutputStream(serialPort);
                PortInputStream in = new PortInputStream(serialPort);

                String ipr;

                try {
                    // Any earlier listener is dropped so that the input stream receives the
                    // incoming characters; a failure here is ignored.
                    serialPort.removeEventListener();
                } catch (SerialPortException ignored) {
                }
                serialPort.addEventListener(in, SerialPort.MASK_RXCHAR);
                out.write("AT+IPR?\r".getBytes());
                ipr = wait(in, 2000);

                serialPort.removeEventListener();
                in.close();
                out.close();
                // Any reply that contains a line break counts as success; its content is not
                // checked.
                return ipr != null;
            } catch (IOException | SerialPortException ex) {
                Logger.log(ex);
                return false;
            } finally {
                // The port is closed on every path, including failures after it was opened.
                if (serialPort != null) {
                    serialPort.closePort();
                }
            }
        } catch (Exception ex) {
            Logger.log(ex);
            return false;
        }
    }

    public static String wait(PortInputStream is, int wait) {
        // The wait is split into five sleeps of ceil(wait/5) ms; for example, 2000 gives five
        // steps of 400 ms.
        int step = (int) Math.ceil(wait / 5.0);
        int av_prev = 0;
        for (int i = 0; i < 5; i++) {
            try {
                Thread.sleep(step);
            } catch (InterruptedException ex) {
                Logger.log(ex);
            }
            try {
                // A reply is taken once bytes have arrived and the count is unchanged since the
                // previous step. Counts of 0, 5, 12, 12 return at the fourth step. A count still
                // growing, or still zero, after five steps gives null.
                if (is.available() - av_prev == 0 && av_prev > 0) {
                    byte[] b = is.readAllBytes();
                    String ans = new String(b);
                    // Text after the first NUL character is dropped.
                    if (ans.contains("\0")) {
                        ans = ans.substring(0, ans.indexOf(0));
                    }
                    Logger.log(ans);
                    if (ans.contains("\r") || ans.contains("\n")) {
                        return ans;
                    } else {
                        return null;
                    }
                } else {
                    av_prev = is.available();
                }
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
        return null;
    }

    private static boolean checkContainsPort(String port) {
        return Arrays.asList(SerialPortList.getPortNames()).contains(port);
    }
}
