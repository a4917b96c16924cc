/*
 * Stand-in for an iRZ GPRS modem (ATM2/ATM21/TC65) that logs in to the server's device port.
 * It is not the modem's firmware: it speaks the server's side of the wire as channelserver.WorkerThread,
 * EncMessage, Command and NIOServer read it: the hello line, keep-alives, answers to queued commands,
 * telemetry frames on request, the password check that opens a firmware or settings job, and an echo of the relay
 * data. After a broken connection it logs in again.
 *
 * Start: java -cp <jar and class path> stubs.GprsModem <host> <port> <imei> <password> [enc]
 * then type on stdin: gpio <n> <0|1> | adc <n> <value> [cur] | adcperiod <n> <seconds> <value>...
 * | com <n> <state> | sms <text> | csq <n> | quit
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class GprsModem implements Runnable {
    private static final byte[] encPrefix = {-56, -54, -53, -52, -51};
    private static final byte[] encPostfix = {13, 10};
    private static final byte[] keepalive = {-75, -68, -67, -66, -65};
    private static final byte COM0 = 1, KEEPALIVE = 2, FIRMUPDATE = 4, ATMSETUPDATE = 5, DEVICESENTINFO = 11, DISPCOMMAND = 12;
    private static final byte WRONGPASSWORD = 4, UNKNOWNCOMMAND = 3;
    // the protocol's timestamps count milliseconds from 2009-01-01 local time
    private static final long protTimestampStart = 1230768000000L - TimeZone.getDefault().getRawOffset();
    private static final Charset cp1251 = Charset.forName("Cp1251");

    private final String host;
    private final int port;
    public final String imei;
    public volatile String password;
    public final boolean encapsulated;
    public volatile int csq = 23;
    public volatile String balance = "100.50";
    public final byte[] gpio = {0, 0, 0};
    public final Map<String, String> settings = new LinkedHashMap<>();
    public volatile long keepAlivePeriod = 30000;
    public volatile long reconnectDelay = 5000;
    public volatile long answerPause = 300;
    /** the server's answers to each hello line */
    public final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

    private volatile boolean running = true;
    private volatile Socket socket;
    private volatile OutputStream out;

    public GprsModem(String host, int port, String imei, String password, boolean encapsulated) {
        this.host = host;
        this.port = port;
        this.imei = imei;
        this.password = password;
        this.encapsulated = encapsulated;
        settings.put("apn", "internet");
        settings.put("baud", "9600");
    }

    public String hello() {
        return "AT$IMEI=" + imei + ",PSW=" + password + ",TYP=ATM,DEV=ATM21,VER=12,REV=3,HDW=2,SIM=0,CSQ=" + csq
                + (encapsulated ? ",COLPROT=1.3" : "") + ",INT=485+232,BLN=" + balance + ",LOG=Stand-in modem " + imei + ",\n";
    }

    public Thread start() {
        Thread t = new Thread(this, "modem " + imei);
        t.setDaemon(true);
        t.start();
        Thread k = new Thread(this::keepAlives, "keep-alive " + imei);
        k.setDaemon(true);
        k.start();
        return t;
    }

    public void close() {
        running = false;
        disconnect();
    }

    /** Drops the connection; the modem logs in again after reconnectDelay. */
    public void disconnect() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && !s.isClosed();
    }

    @Override
    public void run() {
        while (running) {
            try (Socket s = new Socket(host, port)) {
                socket = s;
                out = s.getOutputStream();
                InputStream in = s.getInputStream();
                write(hello().getBytes(cp1251));
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1 && b != '\r') {
                    reply.write(b);
                }
                log(b == -1 ? "closed before the reply" : "reply: " + reply);
                if (b != -1) {
                    replies.add(reply.toString());
                    jobLogin(reply.toString());
                }
                byte[] buf = new byte[8192];
                ByteArrayOutputStream frames = new ByteArrayOutputStream();
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (!encapsulated) {
                        write(Arrays.copyOf(buf, n));
                        continue;
                    }
                    frames.write(buf, 0, n);
                    frames = readFrames(frames.toByteArray());
                }
            } catch (IOException e) {
                log("connection: " + e.getMessage());
            } finally {
                socket = null;
                out = null;
            }
            sleep(reconnectDelay);
        }
    }

    private ByteArrayOutputStream readFrames(byte[] data) throws IOException {
        int pos = 0;
        while (data.length - pos >= encPrefix.length + 3) {
            if (!Arrays.equals(Arrays.copyOfRange(data, pos, pos + encPrefix.length), encPrefix)) {
                pos++;
                continue;
            }
            byte type = data[pos + encPrefix.length];
            int length = ((data[pos + 6] & 0xFF) << 8) + (data[pos + 7] & 0xFF);
            int end = pos + encPrefix.length + 3 + length + encPostfix.length;
            if (data.length < end) {
                break;
            }
            byte[] content = Arrays.copyOfRange(data, pos + encPrefix.length + 3, pos + encPrefix.length + 3 + length);
            pos = end;
            if (type == COM0) {
                write(frame(COM0, content));
            } else if (type == FIRMUPDATE || type == ATMSETUPDATE) {
                log("job data: " + new String(content, cp1251).trim());
            } else if (type == DISPCOMMAND && content.length > 1) {
                answer(content[0] == 1, Arrays.copyOfRange(content, 1, content.length));
            }
        }
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        rest.write(data, pos, data.length - pos);
        return rest;
    }

    /**
     * A firmware (MOD=FRM) or settings (MOD=SET) job begins with the job's password: the modem says whether it is its own.
     * The pages and setting lines that follow are only logged.
     */
    private void jobLogin(String reply) throws IOException {
        if (!reply.contains("MOD=FRM,") && !reply.contains("MOD=SET,")) {
            return;
        }
        String pass = reply.substring(reply.indexOf("PSW=") + 4);
        byte[] answer = (pass.substring(0, pass.indexOf(',')).equals(password) ? "PASSOK" : "PASSWRONG").getBytes(cp1251);
        send(encapsulated ? frame(reply.contains("MOD=FRM,") ? FIRMUPDATE : ATMSETUPDATE, answer) : answer);
    }

    /** Answers a queued command: [password]@code, [password]$name?\r, [password]$name=value\r. */
    private void answer(boolean interrupt, byte[] request) throws IOException {
        int start = 0;
        while (start < request.length && request[start] != '@' && request[start] != '$') {
            start++;
        }
        byte[] command = Arrays.copyOfRange(request, start, request.length);
        String pass = new String(request, 0, start, cp1251);
        log("command" + (interrupt ? " (interrupt): " : ": ") + new String(command, cp1251).trim());
        if (command.length < 2 || (start > 0 && !pass.equals(password))) {
            send(frame(DISPCOMMAND, concat(new byte[] {1, '%'}, command, new byte[] {WRONGPASSWORD})));
            return;
        }
        byte[] answer;
        if (command[0] == '@' && command[1] == 1) {
            answer = new byte[] {(byte) csq};
        } else if (command[0] == '@' && command[1] == 2) {
            answer = new byte[gpio.length];
            for (int i = 0; i < gpio.length; i++) {
                answer[i] = (byte) (0x80 | (gpio[i] << 1));
            }
        } else if (command[0] == '$' && command[command.length - 1] == '\r') {
            String text = new String(command, 1, command.length - 2, cp1251);
            answer = setting(text).getBytes(cp1251);
            if (text.startsWith("ussd=")) {
                send(frame(DISPCOMMAND, concat(new byte[] {1}, command)));
                String cusd = "\r\n+CUSD: 0,\"Balance " + balance + "\",15\r\n";
                send(frame(DEVICESENTINFO, concat(new byte[] {1}, command, new byte[] {2}, cusd.getBytes(cp1251))));
                return;
            }
        } else {
            send(frame(DISPCOMMAND, concat(new byte[] {1, '%'}, command, new byte[] {UNKNOWNCOMMAND})));
            return;
        }
        send(frame(DISPCOMMAND, concat(new byte[] {1}, command, answer)));
    }

    private String setting(String text) {
        synchronized (settings) {
            if (text.equals("sets?")) {
                StringBuilder all = new StringBuilder();
                settings.forEach((k, v) -> all.append('$').append(k).append('=').append(v).append("\r\n"));
                return all.toString();
            } else if (text.endsWith("?")) {
                return settings.getOrDefault(text.substring(0, text.length() - 1), "");
            } else if (text.contains("=")) {
                settings.put(text.substring(0, text.indexOf('=')), text.substring(text.indexOf('=') + 1));
            }
            return "OK";
        }
    }

    public void sendGpioChange(int number, int state) throws IOException {
        gpio[number - 1] = (byte) state;
        sendInfo(6, concat(new byte[] {(byte) number, (byte) state}, timestamp(System.currentTimeMillis())));
    }

    public void sendAdcChange(int number, int value, boolean current) throws IOException {
        sendInfo(current ? 10 : 9, concat(new byte[] {(byte) number}, timestamp(System.currentTimeMillis()), shortBytes(value)));
    }

    public void sendAdcPeriod(int number, int periodSec, int... values) throws IOException {
        long start = System.currentTimeMillis() - periodSec * 1000L * values.length;
        byte[] content = concat(new byte[] {(byte) number}, timestamp(start), ByteBuffer.allocate(4).putInt(periodSec * 1000).array());
        for (int v : values) {
            content = concat(content, shortBytes(v));
        }
        sendInfo(7, content);
    }

    public void sendComChange(int number, int state) throws IOException {
        sendInfo(11, concat(new byte[] {(byte) number, (byte) state}, timestamp(System.currentTimeMillis())));
    }

    /** An SMS the modem received, passed on as a +CMGR read-out with the text in UCS2 hex. */
    public void sendSms(String text) throws IOException {
        String date = new SimpleDateFormat("yy/MM/dd,HH:mm:ss").format(new Date()) + "+12";
        String head = "$ussd=\r\1\r\n+CMGR: \"REC UNREAD\",\"+79001234567\",,\"" + date + "\"\r\n";
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            hex.append(String.format("%04X", (int) c));
        }
        head = head.substring(0, head.length() - 2) + " ".repeat(76 - head.length()) + "\r\n";
        send(frame(DEVICESENTINFO, concat(new byte[] {1}, (head + hex + "\r\n\r\nOK\r\n").getBytes(cp1251))));
    }

    private void sendInfo(int code, byte[] data) throws IOException {
        send(frame(DEVICESENTINFO, concat(new byte[] {1, '@', (byte) code}, data)));
    }

    private void keepAlives() {
        while (running) {
            sleep(keepAlivePeriod);
            try {
                if (isConnected() && keepAlivePeriod > 0) {
                    write(encapsulated ? frame(KEEPALIVE, new byte[0]) : keepalive);
                }
            } catch (IOException e) {
                log("keep-alive: " + e.getMessage());
            }
        }
    }

    /** The modem runs one command at a time: it sends an answer or a report, then takes a moment before the next. */
    private synchronized void send(byte[] frame) throws IOException {
        write(frame);
        sleep(answerPause);
    }

    private synchronized void write(byte[] data) throws IOException {
        OutputStream o = out;
        if (o == null) {
            throw new IOException("not connected");
        }
        o.write(data);
        o.flush();
    }

    static byte[] frame(byte type, byte[] content) {
        return concat(encPrefix, new byte[] {type, (byte) (content.length >> 8), (byte) content.length}, content, encPostfix);
    }

    private static byte[] timestamp(long millis) {
        return Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(millis - protTimestampStart).array(), 2, 8);
    }

    private static byte[] shortBytes(int v) {
        return new byte[] {(byte) (v >> 8), (byte) v};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            res.write(p, 0, p.length);
        }
        return res.toByteArray();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(Math.max(ms, 100));
        } catch (InterruptedException ignored) {
        }
    }

    private void log(String s) {
        System.out.println(imei + ": " + s);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.out.println("usage: stubs.GprsModem <host> <port> <imei> <password> [enc]");
            return;
        }
        GprsModem m = new GprsModem(args[0], Integer.parseInt(args[1]), args[2], args[3], args.length > 4 && args[4].equals("enc"));
        m.start();
        Scanner sc = new Scanner(System.in);
        while (sc.hasNextLine()) {
            String[] w = sc.nextLine().trim().split("\\s+");
            try {
                switch (w[0]) {
                    case "gpio": m.sendGpioChange(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
                    case "adc": m.sendAdcChange(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w.length > 3); break;
                    case "adcperiod":
                        int[] v = Arrays.stream(w, 3, w.length).mapToInt(Integer::parseInt).toArray();
                        m.sendAdcPeriod(Integer.parseInt(w[1]), Integer.parseInt(w[2]), v);
                        break;
                    case "com": m.sendComChange(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
                    case "sms": m.sendSms(String.join(" ", Arrays.copyOfRange(w, 1, w.length))); break;
                    case "csq": m.csq = Integer.parseInt(w[1]); break;
                    case "quit": m.close(); return;
                    default: System.out.println("?");
                }
            } catch (IOException | RuntimeException e) {
                System.out.println(e);
            }
        }
        m.close();
    }
}
