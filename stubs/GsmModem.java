/*
 * Stand-in for the local GSM modem (an AT-command modem such as a Cinterion TC65 on a serial port) that the
 * server's service.ModemThread drives through DEVICE_LOCAL_COM_PORT. It is not a modem: it starts socat for a
 * pty pair, leaves one end (the given link) to the server and answers on the other end the AT commands the
 * server sends: AT+IPR?, ATE0/ATE1, AT+CMGF, AT+CSCS, AT+CMGS with its "> " prompt and ^Z, ATD...;, ATH and
 * AT^SBLK. Each SMS it is given (text mode, or a PDU decoded to number and text) and each call it is asked for
 * is printed and kept in the queue "sent".
 *
 * Start: java -cp <jar and class path> stubs.GsmModem /tmp/ttyGSM [OK|BUSY|NO CARRIER]
 * then set DEVICE_LOCAL_COM_PORT=/tmp/ttyGSM in the server's mainConfig.properties.
 * The last argument is how dialled calls end (default OK: the call is set up).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class GsmModem implements Runnable {
    private static final int CTRLZ = 26, ESC = 27;

    /** "SMS <number> <text>" and "CALL <number>", in the order the server asked for them */
    public final BlockingQueue<String> sent = new LinkedBlockingQueue<>();
    public volatile String callAnswer = "OK";

    private final Process socat;
    private final InputStream in;
    private final OutputStream out;
    private boolean echo = true;
    private boolean pduMode = false;
    private int reference = 0;

    public GsmModem(String link) throws IOException, InterruptedException {
        String own = link + ".modem";
        new File(link).delete();
        new File(own).delete();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "pty,raw,echo=0,link=" + own)
                .redirectErrorStream(true).start();
        for (int i = 0; i < 50 && !(new File(link).exists() && new File(own).exists()); i++) {
            Thread.sleep(100);
        }
        in = new FileInputStream(own);
        out = new FileOutputStream(own);
    }

    public static void main(String[] args) throws Exception {
        GsmModem modem = new GsmModem(args[0]);
        if (args.length > 1) {
            modem.callAnswer = args[1];
        }
        Runtime.getRuntime().addShutdownHook(new Thread(modem::close));
        System.out.println("GSM modem on " + args[0]);
        modem.run();
    }

    @Override
    public void run() {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        String smsTo = null;
        try {
            for (int b; (b = in.read()) != -1; ) {
                if (smsTo != null) {
                    if (b == CTRLZ) {
                        String text = line.toString(StandardCharsets.ISO_8859_1);
                        report(pduMode ? decodePdu(text.trim()) : "SMS " + smsTo + " " + text);
                        answer("+CMGS: " + (++reference) + "\r\n\r\nOK");
                        smsTo = null;
                        line.reset();
                    } else if (b == ESC) {
                        smsTo = null;
                        line.reset();
                    } else {
                        line.write(b);
                    }
                    continue;
                }
                if (b == '\n') {
                    continue;
                }
                if (b != '\r') {
                    line.write(b);
                    continue;
                }
                String command = line.toString(StandardCharsets.ISO_8859_1).trim();
                line.reset();
                if (echo) {
                    out.write((command + "\r").getBytes(StandardCharsets.ISO_8859_1));
                }
                smsTo = command(command);
            }
        } catch (IOException e) {
            System.out.println("GSM modem: " + e.getMessage());
        }
    }

    /** Answers one command line; gives the recipient when the command opens an SMS body */
    private String command(String command) throws IOException {
        String upper = command.toUpperCase();
        if (upper.isEmpty()) {
            return null;
        }
        if (upper.equals("ATE0") || upper.equals("ATE1")) {
            echo = upper.endsWith("1");
            answer("OK");
        } else if (upper.equals("AT+IPR?")) {
            answer("+IPR: 115200\r\n\r\nOK");
        } else if (upper.matches("AT\\+CMGF=[01]")) {
            pduMode = upper.endsWith("0");
            answer("OK");
        } else if (upper.startsWith("AT+CSCS=") || upper.equals("AT^SBLK;") || upper.equals("ATH") || upper.equals("AT")) {
            answer("OK");
        } else if (upper.startsWith("AT+CMGS=") && command.length() > 8) {
            out.write("\r\n> ".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return command.substring(8).replace("\"", "");
        } else if (upper.startsWith("ATD") && upper.endsWith(";")) {
            report("CALL " + command.substring(3, command.length() - 1));
            answer(callAnswer);
        } else {
            answer("ERROR");
        }
        return null;
    }

    private void answer(String text) throws IOException {
        out.write(("\r\n" + text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private void report(String text) {
        System.out.println(text);
        sent.add(text);
    }

    /** SMS-SUBMIT PDU: SMSC, first octet, reference, recipient, PID, DCS, validity period, user data */
    static String decodePdu(String pdu) {
        int[] o = new int[pdu.length() / 2];
        for (int i = 0; i < o.length; i++) {
            o[i] = Integer.parseInt(pdu.substring(2 * i, 2 * i + 2), 16);
        }
        int p = o[0] + 1;
        int first = o[p++];
        p++;
        int digits = o[p++];
        StringBuilder number = new StringBuilder(o[p++] == 0x91 ? "+" : "");
        for (int i = 0; i < digits; i++) {
            number.append(Character.forDigit(o[p + i / 2] >> (i % 2 == 0 ? 0 : 4) & 15, 16));
        }
        p += (digits + 1) / 2 + 1;
        int dcs = o[p++];
        int vpFormat = first >> 3 & 3;
        p += vpFormat == 2 ? 1 : vpFormat == 0 ? 0 : 7;
        int length = o[p++];
        StringBuilder text = new StringBuilder();
        if ((dcs & 0x0C) == 8) {
            for (int i = 0; i + 1 < length && p + i + 1 < o.length; i += 2) {
                text.append((char) (o[p + i] << 8 | o[p + i + 1]));
            }
        } else {
            text.append(pdu.substring(2 * p));
        }
        return "SMS " + number + " " + text;
    }

    public void close() {
        socat.destroy();
    }
}
