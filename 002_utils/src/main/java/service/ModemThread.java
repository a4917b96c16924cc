/*
 * Drives one serial GSM modem with AT commands. It works through four queues that other code fills
 * through static methods: voice calls, prepared PDU messages, text messages and alert messages
 * built by the delivery task. run() loads the port name and detects the line settings once, then
 * loops forever. Each pass serves the head of each non-empty queue, opening the port and closing
 * it again around each batch, and writes per-device results through DBHelper or rawSmsReport. A
 * nested Delivery thread checks device online/offline changes every minute and turns them into PDU
 * texts or an HTML mail. setDeliverySettings configures the recipients, time windows and delay
 * that this thread uses.
 */
package service;

import channelserver.DBHelper;
import channelserver.Device;
import channelserver.DispatcherCache;
import channelserver.NIOServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.mail.MessagingException;

import jssc.SerialPort;
import jssc.SerialPortException;

import utils.Logger;
import utils.MailUtil;
import utils.Pair;
import utils.TimeUtil;
import utils.parser.ParseFiles;
import utils.serial.PortInputStream;
import utils.serial.PortOutputStream;

public class ModemThread implements Runnable {

    /**
     * Pending voice calls: each pair is a user and the IMEIs still to call. makeCalls removes
     * finished IMEIs and rotates an unfinished pair to the tail.
     */
    private static final LinkedList<Pair<String, LinkedList<String>>> callRequests = new LinkedList<>();
    /**
     * Pending prepared PDU messages: each pair is a user and a list of hex PDU strings, one per
     * target device.
     */
    private static final LinkedList<Pair<String, LinkedList<String>>> pduSmsRequests = new LinkedList<>();
    /**
     * Pending text messages: each value list is laid out as [type, text, number1, number2, ...],
     * so it holds at least two entries.
     */
    private static final LinkedList<Pair<String, List<String>>> smsRequests = new LinkedList<>();
    /**
     * Port name read from the config by loadCom; openComPort requires it to be set first.
     */
    private String com;
    /**
     * Last known port health; it is used only so that a log line is written when the state flips.
     */
    private boolean comOK = false;
    /**
     * Numbers (for text messages) and IMEIs (for calls) that have failed once. A second failure of
     * the same key is final and removes it from this list.
     */
    private static final LinkedList<String> alreadyFailed = new LinkedList<>();
    /**
     * IMEI to pending online/offline change, filled by addDevStateChanged and read and processed
     * by the Delivery thread.
     */
    private static final ConcurrentHashMap<String, DelEntry> smsDevOffline = new ConcurrentHashMap<>();
    public static boolean deliveryOn = false;
    /**
     * Work buffer for create_pdu_mem; the hex PDU it builds stays here until sendAllDeliveryPDU
     * writes it out.
     */
    private final byte[] sbuf = new byte[512];
    /**
     * Delay before a failed delivery PDU is queued once more.
     */
    private static final int sendRepeatTimeout = 5 * 60 * 1000; //5 min

    /**
     * Results of "row" type text messages keyed by (number, user), each holding the send time and
     * 0 for success or 1 for failure.
     */
    static final Map<Pair<String, String>, DateRes> rawSmsReport = new HashMap<>();

    /**
     * Becomes false only when loadCom fails, after which run() has returned and no queue is
     * served.
     */
    private static boolean alive = true;

    private static final DateFormat localDF = DateFormat.getTimeInstance();

    /**
     * Port and streams are static, so every instance and closeComPort share one open connection.
     */
    private static SerialPort serialPort;
    private static PortOutputStream out;
    private static PortInputStream in;

    /**
     * A value of -1 means the settings are unknown; openComPort then scans the rates and formats.
     * search fills these on success, and a SerialPortException resets them.
     */
    private static int databits = -1;
    private static int parity = -1;
    private static int stopbits = -1;
    private static int baudrate = -1;

    /**
     * Waits for the modem's reply to settle. It sleeps 400 ms per step and stops once some bytes
     * have arrived and the count stopped growing, or after sec*3 steps (waitSec(3) waits at most 9
     * x 400 = 3.6 s).
     */
    private void waitSec(int sec) throws IOException {
        int avPrev = 0;
        // The loop keeps going while nothing has arrived yet (avPrev <= 0) or more bytes came
        // since the last step.
        for (int i = 0; avPrev <= 0 || in.available() > avPrev; i++)
            if (i < sec * 3) {
                avPrev = in.available();
                try {
                    Thread.sleep(400);
                } catch (InterruptedException ex) {
                    Logger.log(ex);
                }
            } else
                break;
    }

    /**
     * Counts the numbers still queued across all text requests; the 2 subtracted per request are
     * the type and text entries.
     */
    static int getSMSDevLeft() {
        int all = 0;
        synchronized (smsRequests) {
            for (Pair<String, List<String>> smsRequest : smsRequests)
                all += smsRequest.getValue().size() - 2;
        }
        return all;
    }

    /**
     * Drops any pending change for the device, so Delivery will no longer report it.
     */
    static void removeDevState(String imei) {
        smsDevOffline.remove(imei);
    }

    /**
     * Records an online/offline change for a device. This happens only while delivery is on and
     * DBHelper flags the device for delivery; an SQL error drops the event.
     */
    public static void addDevStateChanged(String imei, long date, boolean online) {
        if (deliveryOn) {
            try {
                if (!DBHelper.isDevDeliver(imei))
                    return;
            } catch (SQLException ex) {
                Logger.log(ex);
                return;
            }

            Logger.log("addDevStateChanged: " + imei);
            // An entry is reused so that DelEntry can compare the new state with the earlier one.
            // A fresh entry needs two calls before stateChanged() can be true.
            DelEntry last = smsDevOffline.get(imei);
            if (last == null) {
                last = new DelEntry();
            }
            last.setCurState((byte) (online ? 1 : 0), date);
            smsDevOffline.put(imei, last);
        }
    }

    /**
     * Queues one call request; the lock matches the one makeCalls takes when it rotates the queue.
     */
    public static void addCall(String user, LinkedList<String> imeis) {
        synchronized (callRequests) {
            callRequests.add(new Pair<>(user, imeis));
        }
    }

    public static void addCall(String user, String imei) {
        addCall(user, new LinkedList<>(Collections.singletonList(imei)));
    }

    /**
     * Queues a (user, hex PDU list) pair as is; sendPDUSmses computes the AT+CMGS length from each
     * string's length.
     */
    static void addPDUSMS(Pair<String, LinkedList<String>> imeis) {
        synchronized (pduSmsRequests) {
            pduSmsRequests.add(imeis);
        }
    }

    /**
     * Builds the [type, text, numbers...] list that sendSmsesToDevices and getSMSDevLeft rely on.
     */
    static void addSMS(String user, String type, String sms, String[] numbers) {
        Logger.log("SMS: " + Arrays.asList(numbers));
        List<String> value = new ArrayList<>(numbers.length + 2);
        value.add(type);
        value.add(sms);
        value.addAll(Arrays.asList(numbers));
        Pair<String, List<String>> toAdd = new Pair<>(user, value);
        synchronized (smsRequests) {
            smsRequests.add(toAdd);
        }
        Logger.log(smsRequests.toString());
    }

    @Override
    public void run() {
        // Starts the Delivery thread if delivery was enabled before this runner started and no
        // such thread is alive.
        if (deliveryOn && (deliveryThread == null || !deliveryThread.isAlive())) {
            deliveryThread = new Thread(new Delivery());
            deliveryThread.start();
        }
        try {
            // A missing config file or empty port setting ends this runner for good.
            loadCom();
        } catch (IOException ex) {
            Logger.log(ex.getMessage());
            alive = false;
            if (ParseFiles.showComWarn())
                NIOServer.startLogLine(DBHelper.language[42]);
            return;
        }
        // Queues are served in a fixed order each pass: alert PDUs, calls, prepared PDUs, then
        // text messages. Each handler deals with at most one head request (or the whole alert
        // deque) per pass.
        while (true) {
            if (!pduDeliverySMS.isEmpty()) {
                sendAllDeliveryPDU();
            }

            if (!callRequests.isEmpty())
                makeCalls();

            if (!pduSmsRequests.isEmpty()) {
                sendPDUSmses();
            }

            if (!smsRequests.isEmpty())
                sendSmsesToDevices();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Logger.log(ex);
            }

            // If the port has not been opened for 24 hours, every queue is purged so that stale
            // requests are not sent later. Resetting lastComOpened restarts the countdown.
            long timeout = 1000 * 60 * 60 * 24; //24 hours
            if (NIOServer.currentTimeMillis() - lastComOpened > timeout) {
                pduDeliverySMS.clear();
                callRequests.clear();
                pduSmsRequests.clear();
                smsRequests.clear();
                lastComOpened = NIOServer.currentTimeMillis();
            }
        }
    }

    /**
     * Puts the modem into PDU mode (AT+CMGF=0) with the UCS2 character set. It returns true only
     * if both commands answer with OK.
     */
    private boolean setModemPDU() {
        try {
            out.write("ATE0\r".getBytes()); //eliminate echoing
            waitSec(3);
            // Drops the reply to ATE0 so that it is not read as the answer to the next command.
            in.skip(in.available());

            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                Logger.log(ex);
            }
            out.write("AT+CMGF=0\r".getBytes());
            waitSec(3);
            if (in.available() < 1)
                return false;
            byte[] ans = in.readAllBytes();
            if (!new String(ans).contains("OK")) {
                return false;
            }
            out.write("AT+CSCS=\"UCS2\"\r".getBytes());
            waitSec(3);
            if (in.available() < 1)
                return false;
            ans = in.readAllBytes();
            return new String(ans).contains("OK");
        } catch (IOException ex) {
            Logger.log(ex);
        }
        return false;
    }

    /**
     * Same sequence as setModemPDU but for text mode (AT+CMGF=1) and the GSM character set. Here
     * only the final command's reply is checked without first testing whether bytes arrived.
     */
    private boolean setModemText() {
        try {
            out.write("ATE0\r".getBytes()); //eliminate echoing
            waitSec(3);
            in.skip(in.available());
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                Logger.log(ex);
            }
            out.write("AT+CMGF=1\r".getBytes());
            waitSec(3);
            if (in.available() < 1)
                return false;
            byte[] ans = in.readAllBytes();
            if (!new String(ans).contains("OK"))
                return false;
            out.write("AT+CSCS=\"GSM\"\r".getBytes());
            waitSec(3);
            ans = in.readAllBytes();
            return new String(ans).contains("OK");
        } catch (IOException ex) {
            Logger.log(ex);
        }
        return false;
    }


    /**
     * Encodes a phone number and a message as hex PDU text in sbuf and returns the octet count for
     * AT+CMGS, which leaves out the leading "00" octet. Both arrays must end in a zero element
     * (callers pad them with 10 zeros), and the result must fit in 512 bytes, which is 4 hex
     * digits per message char. Example: "+12345" and "Hi" give digit count "05", type "91", digits
     * "2143F5", then "0008", length "04", and "00480069"; the method returns 14.
     */
    private int create_pdu_mem(byte[] num, char[] msg) {
        int i, j;
        int u;
        byte n;

        // Writes the fixed header "000100"; positions 6 and 7 are overwritten with the digit count
        // further down.
        for (i = 0; i < 7; i++)
            sbuf[i] = '0';
        sbuf[3] = '1';
        sbuf[9] = '1';
        // A leading '+' selects type "91" and skips the plus sign; otherwise the type is "81".
        if (num[0] == '+') {
            // international format
            sbuf[8] = '9';
            i = 1;
        } else {
            // local number
            sbuf[8] = '8';
            i = 0;
        }
        // Digits are written at 11, 10, 13, 12, 15, ..., so each pair is stored swapped. The loop
        // stops at the first byte outside '0'..'9', which is normally the zero padding.
        for (j = 11, n = 0; num[i] <= '9'; ) {
            // convert number, swapping digits in pairs
            if (num[i] < '0')
                break;
            sbuf[j] = num[i++];
            n++;
            if ((j & 1) != 0)
                j--;
            else
                j += 3;
        }
        // An odd digit count puts 'F' in the empty high slot and moves j past the final digit. For
        // "12345", 'F' lands at 14 and j ends at 16. For an even count, j steps back to the first
        // free position.
        if ((n & 1) != 0) {
            sbuf[j++] = 'F';
            j++;
        } else j--;
        // The digit count (not the octet count) becomes two hex digits.
        sbuf[7] = this.bin2hex(n);
        sbuf[6] = this.bin2hex((byte) (n >> 4));
        // Appends "00" and "08"; the message that follows is encoded as 16-bit units.
        sbuf[j++] = '0';
        sbuf[j++] = '0';
        sbuf[j++] = '0';
        sbuf[j++] = '8';
        // n remembers where the two-digit message length goes; j skips that slot and is filled
        // after the text is known.
        n = (byte) j;
        j += 2;
        // Each char becomes four hex digits, high nibble first, until the first zero char.
        for (i = 0; ; ) {
            // convert message
            u = msg[i];
            if (u == 0)
                break;
            i++;
            sbuf[j++] = this.bin2hex((byte) (u >> 12));
            sbuf[j++] = this.bin2hex((byte) (u >> 8));
            sbuf[j++] = this.bin2hex((byte) (u >> 4));
            sbuf[j++] = this.bin2hex((byte) u);
        }
        // The message length in octets is twice the char count.
        i <<= 1;
        sbuf[n++] = this.bin2hex((byte) (i >> 4));
        sbuf[n++] = this.bin2hex((byte) i);
        // The buffer ends with Ctrl-Z, CR and a zero byte. sendAllDeliveryPDU only copies the hex
        // part and adds its own Ctrl-Z.
        sbuf[j] = 26;
        sbuf[j + 1] = 13;
        sbuf[j + 2] = 0;

        // j is always even here, so j/2 is the total octets; the leading "00" octet is subtracted.
        return (j >> 1) - 1;
    }

    /**
     * Removes control characters so that a number cannot end the AT command line early.
     */
    private static String stripControlChars(String s) {
        return s == null ? null : s.replaceAll("\\p{Cntrl}", "");
    }

    /**
     * Removes Ctrl-Z and ESC from message text, because either one would end or cancel the message
     * body.
     */
    private static String stripMessageTerminators(String s) {
        return s == null ? null : s.replace("\032", "").replace("\033", "");
    }

    /**
     * Returns the uppercase hex digit of the low four bits of n.
     */
    private byte bin2hex(byte n) {
        n &= 0xF;
        if (n > 9)
            return (byte) (n - 10 + 'A');
        return (byte) (n + '0');
    }

    /**
     * Sends the head request's hex PDUs one by one and records a firmware-update entry per device:
     * 0 if the modem answered OK, otherwise 1. If the port or PDU mode cannot be set up, the
     * request stays at the head for the next pass.
     */
    private void sendPDUSmses() {
        Pair<String, LinkedList<String>> data = pduSmsRequests.getFirst();
        String user = data.getKey();
        LinkedList<String> smses = data.getValue();
        LinkedList<String> toDelete = new LinkedList<>();
        Logger.log("ADDPDUSMSes: " + smses);

        if (!openComPort())
            return;

        if (!setModemPDU())
            return;

        for (String sm : smses) {
            try {
                // The AT+CMGS length is the hex string's octet count minus one, in the same way
                // create_pdu_mem leaves out the leading octet.
                out.write(("AT+CMGS=" + (sm.length() / 2 - 1) + "\r").getBytes());
                waitSec(3);

                byte[] temp = in.readAllBytes();
                String answ_string = "";


                // The body is sent only after the modem's '>' prompt. Without it, answ_string
                // stays empty and the result is recorded as 1.
                if (new String(temp).contains(">")) {
                    out.write(((sm) + "\032").toUpperCase().getBytes());
                    waitSec(10);

                    temp = in.readAllBytes();
                    answ_string = new String(temp);
                }

                StringBuilder number = new StringBuilder();
                // Recovers the target number from the PDU text: it takes the characters between
                // the offset marker and "7D15AA", swaps each pair back and drops a trailing 'F'
                // pad.
                String tempNumber = sm.substring(sm.indexOf("0011000") + 10, sm.indexOf("7D15AA"));
                for (int k = 0; k < tempNumber.length() - 1; k += 2) {
                    number.append(tempNumber.charAt(k + 1));
                    number.append(tempNumber.charAt(k));
                }
                if (number.toString().endsWith("F"))
                    number = new StringBuilder(number.substring(0, number.length() - 1));

                try {
                    // Looks the number up as is first, then with a leading '+', because the PDU
                    // digits never contain the plus sign.
                    Device dev = DBHelper.getDeviceByPhone(number.toString());
                    if (dev == null) {
                        if (!number.toString().startsWith("+"))
                            number.insert(0, "+");
                        dev = DBHelper.getDeviceByPhone(number.toString());
                        if (dev == null)
                            throw new SQLException("no such device");
                    }
                    if (answ_string.contains("OK"))
                        DBHelper.addUpdateFirmwareEntry(dev.getImei(), user + ": By SMS", 0);
                    else
                        DBHelper.addUpdateFirmwareEntry(dev.getImei(), user + ": By SMS", 1);
                    // Every PDU that got this far is removed, whether it succeeded, failed or
                    // matched no device, so it is not sent twice.
                    toDelete.add(sm);
                } catch (SQLException e) {
                    Logger.log(e);
                    toDelete.add(sm);
                }
            } catch (IOException ex) {
                // An I/O error leaves the whole request at the head, so its PDUs are all sent
                // again on the next pass.
                Logger.log(ex);
                closeComPort();
                return;
            }
        }

        closeComPort();

        // After the processed PDUs are removed, the head request is dropped entirely. Once the
        // queue is empty the update report is signalled.
        synchronized (pduSmsRequests) {
            for (String aToDelete : toDelete) pduSmsRequests.getFirst().getValue().remove(aToDelete);
            pduSmsRequests.removeFirst();
            if (pduSmsRequests.isEmpty())
                ServiceThread.updReportReady();
        }
    }

    /**
     * Sends the text of the head request to each number still listed. Each number gets a result in
     * rawSmsReport ("row" type) or DBHelper; a first failure is kept for one more try.
     */
    private void sendSmsesToDevices() {
        Pair<String, List<String>> user_sms = smsRequests.getFirst();
        // sms views the stored list from index 1, so sms.get(0) is the text and numbers start at
        // 1. Removing from this view also removes from the queued request.
        List<String> sms = user_sms.getValue().subList(1, user_sms.getValue().size());
        String typeSms = user_sms.getValue().get(0);
        if (!openComPort())
            return;

        Logger.log("SMS sending: " + sms);

        try {
            if (!setModemText())
                return;

            // After a number is removed, i-- makes the loop visit the element that moved into slot
            // i.
            for (int i = 1; i < sms.size(); i++) {
                try {
                    out.write(("AT+CMGS=" + stripControlChars(sms.get(i)) + "\r").getBytes());
                    waitSec(3);
                    // If the modem gives no reply, the method returns; finally closes the port and
                    // the request stays at the head.
                    if (in.available() < 1)
                        return;

                    byte[] temp = in.readAllBytes();
                    String answ_string = "";

                    if (new String(temp).contains(">")) {
                        out.write((stripMessageTerminators(sms.get(0)) + "\032").getBytes());
                        waitSec(10);

                        temp = in.readAllBytes();
                        answ_string = new String(temp);
                    }

                    String number = sms.get(i);
                    try {
                        Device dev = DBHelper.getDeviceByPhone(number);
                        if (answ_string.contains("OK")) {
                            Logger.log("SMS OK " + number);
                            sms.remove(number);
                            i--;
                            if (typeSms.equalsIgnoreCase("row"))
                                rawSmsReport.put(new Pair<>(number, user_sms.getKey()), new DateRes(NIOServer.currentTimeMillis(), 0));
                            else
                                DBHelper.addSMSEntry(dev, user_sms.getKey(), 0);
                        } else {
                            Logger.log("SMS FAILED " + number);
                            // The second failure for a number records result 1 and drops it. The
                            // first failure only marks the number and keeps it queued.
                            if (alreadyFailed.contains(number)) {
                                alreadyFailed.remove(number);
                                sms.remove(number);
                                i--;
                                if (typeSms.equalsIgnoreCase("row"))
                                    rawSmsReport.put(new Pair<>(number, user_sms.getKey()), new DateRes(NIOServer.currentTimeMillis(), 1));
                                else
                                    DBHelper.addSMSEntry(dev, user_sms.getKey(), 1);
                            } else
                                alreadyFailed.add(number);
                        }
                    } catch (SQLException ex) {
                        Logger.log(ex);
                    }
                } catch (IOException e) {
                    Logger.log(e);
                    return;
                }
            }

            // Requests with a number left (more than type and text) go to the tail, so other
            // users' requests get a turn before the retry.
            synchronized (smsRequests) {
                user_sms = smsRequests.removeFirst();
                if (user_sms.getValue().size() > 2)
                    smsRequests.add(user_sms);
            }
            Logger.log("SMS logic ended: " + smsRequests + " // " + rawSmsReport + " // " + alreadyFailed);
            // A report is signalled only when the last request is done: the plain SMS report if no
            // raw results were collected, otherwise the raw report.
            if (smsRequests.isEmpty() && rawSmsReport.isEmpty())
                ServiceThread.smsReportReady();
            else if (smsRequests.isEmpty() && !rawSmsReport.isEmpty())
                ServiceThread.rawSmsReportReady();
        } finally {
            closeComPort();
        }
    }

    /**
     * Alert messages as "number@text" strings, filled by handleFormedSMS. A concurrent deque lets
     * the retry threads add entries while the modem loop is iterating.
     */
    private static final ConcurrentLinkedDeque<String> pduDeliverySMS = new ConcurrentLinkedDeque<>();
    /**
     * Alert messages that have already failed once and were queued again after the delay.
     */
    private static final ConcurrentLinkedDeque<String> failedPduDelivery = new ConcurrentLinkedDeque<>();

    private static void addPDUDelivery(LinkedList<String> pdu) {
        synchronized (pduDeliverySMS) {
            pduDeliverySMS.addAll(pdu);
        }
    }

    /**
     * Encodes and sends every queued alert message. A first failure removes the entry and queues
     * it again after sendRepeatTimeout; a second failure drops it. An I/O error stops the batch
     * and leaves the remaining entries queued.
     */
    private void sendAllDeliveryPDU() {
        if (!openComPort())
            return;

        if (!setModemPDU())
            return;

        for (Iterator<String> it = pduDeliverySMS.iterator(); it.hasNext(); ) {
            String all = it.next();
            // The split is at the first '@', so the text may contain '@' but the number may not.
            String anum = all.split("@", 2)[0];
            String asms = all.split("@", 2)[1];
            // Both arrays get 10 extra zero elements, which act as the terminators that
            // create_pdu_mem stops at.
            byte[] num = new byte[anum.length() + 10];
            byte[] snum = anum.getBytes();
            char[] smsg = new char[asms.length() + 10];
            asms.getChars(0, asms.length(), smsg, 0);
            System.arraycopy(snum, 0, num, 0, anum.length());

            int len = create_pdu_mem(num, smsg);

            try {
                out.write(("AT+CMGS=" + len + "\r").getBytes());
                waitSec(3);
                byte[] temp = in.readAllBytes();
                String answ_string = "";

                if (new String(temp).contains(">")) {
                    // len*2+2 hex chars is the whole PDU including the leading "00" octet; for the
                    // example in create_pdu_mem that is 30.
                    String strAT2 = new String(sbuf, 0, len * 2 + 2);
                    Logger.log("SMS: " + strAT2);
                    out.write((strAT2 + "\032").getBytes());

                    waitSec(10);

                    temp = in.readAllBytes();
                    answ_string = new String(temp);
                }
                Logger.log("ANSW: " + answ_string);
                if (answ_string.contains("OK"))
                    it.remove();
                else {
                    if (failedPduDelivery.contains(all)) {
                        failedPduDelivery.remove(all);
                        it.remove();
                    } else {
                        it.remove();
                        // The delayed re-add runs on its own thread so the modem loop is not held
                        // up for five minutes. It also marks the entry as already failed, so the
                        // next failure is final.
                        new Thread(() -> {
                            try {
                                Thread.sleep(sendRepeatTimeout);
                            } catch (InterruptedException ex) {
                                Logger.log(ex);
                            }
                            failedPduDelivery.add(all);
                            pduDeliverySMS.add(all);
                        }).start();
                    }
                }
            } catch (IOException ex) {
                Logger.log(ex);
                closeComPort();
                return;
            }
        }
        closeComPort();
    }

    /**
     * Dials each IMEI of the head request and records a call result per device: 0 for BUSY or OK,
     * 1 for NO CARRIER, 2 for no answer or a second unrecognised reply. Finished IMEIs are removed
     * and an unfinished request goes to the tail.
     */
    private void makeCalls() {
        Pair<String, LinkedList<String>> user_devices = callRequests.getFirst();
        String user = user_devices.getKey();
        LinkedList<String> devices = user_devices.getValue();
        LinkedList<String> toDelete = new LinkedList<>();

        if (!openComPort())
            return;

        try {
            // Both setup commands go out before the reply is read, and the reply is discarded.
            out.write("ATE0\r".getBytes()); //eliminate echoing
            out.write("AT^SBLK;\r".getBytes());
            waitSec(3);
            in.skip(in.available());
        } catch (IOException e) {
            Logger.log(e);
            closeComPort();
            return;
        }
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ex) {
            Logger.log(ex);
        }

        // A device missing from DispatcherCache is dropped without a call entry.
        for (String dev1 : devices) {
            try {
                Device dev = DispatcherCache.getDevice(dev1);
                if (dev == null) {
                    toDelete.add(dev1);
                    continue;
                }
                String phone = dev.getPhone1();
                // SIM slot 2 selects the second phone number; any other value uses the first.
                if (dev.getSim() == 2)
                    phone = dev.getPhone2();
                // The trailing ';' makes ATD place a voice call rather than a data call.
                out.write(("ATD" + stripControlChars(phone) + ";\r").getBytes());

                int callTimeout = 60;
                // Polls every 200 ms for up to 60 s (300 polls) and stops at the first reply byte.
                for (int j = 0; j < callTimeout * 5; j++) {
                    Thread.sleep(200);
                    if (in.available() > 0)
                        break;
                }
                if (in.available() > 0) {
                    byte[] b = in.readAllBytes();
                    String ans = new String(b);
                    Logger.log("ANSWER CALL: " + ans);
                    // Replies are tested in this order, so a reply containing both BUSY and OK
                    // counts as BUSY.
                    if (ans.contains("BUSY")) {
                        toDelete.add(dev1);
                        DBHelper.addCallEntry(dev, user, 0);
                    } else if (ans.contains("OK")) {
                        out.write("ATH\r".getBytes());
                        toDelete.add(dev1);
                        DBHelper.addCallEntry(dev, user, 0);
                        // After hanging up, it waits up to another 60 s for the modem to answer
                        // ATH.
                        for (int k = 0; k < callTimeout * 5 && in.available() < 1; k++) {
                            Thread.sleep(200);
                        }
                    } else if (ans.contains("NO CARRIER")) {
                        toDelete.add(dev1);
                        DBHelper.addCallEntry(dev, user, 1);
                    } else {
                        // An unrecognised reply is tolerated once per IMEI. The second time the
                        // result is 2, and a 10 s pause follows before the next device.
                        if (alreadyFailed.contains(dev.getImei())) {
                            DBHelper.addCallEntry(dev, user, 2);
                            alreadyFailed.remove(dev.getImei());
                            toDelete.add(dev.getImei());
                            Thread.sleep(10000);
                        } else
                            alreadyFailed.add(dev.getImei());
                    }

                } else {
                    // No reply within the timeout hangs up and records result 2 straight away.
                    out.write("ATH\r".getBytes());
                    toDelete.add(dev1);
                    DBHelper.addCallEntry(dev, user, 2);
                }
                // The pause and skip discard late replies so they are not read as the answer for
                // the next device.
                Thread.sleep(3000);
                in.skip(in.available());
            } catch (SQLException | InterruptedException ex) {
                Logger.log(ex);
            } catch (IOException ex) {
                Logger.log(ex);
                closeComPort();
                return;
            }
        }
        closeComPort();

        // Finished IMEIs are removed, and the request is re-queued at the tail only if IMEIs
        // remain. The call report is signalled when the queue is empty.
        synchronized (callRequests) {
            for (String aToDelete : toDelete) callRequests.getFirst().getValue().remove(aToDelete);
            user_devices = callRequests.removeFirst();
            if (!user_devices.getValue().isEmpty())
                callRequests.add(user_devices);
            if (callRequests.isEmpty())
                ServiceThread.callReportReady();
        }
    }

    /**
     * Reads the port name from config/mainConfig.properties under the server app dir. It then
     * opens and closes the port once, so line settings are detected before any request arrives.
     */
    private void loadCom() throws IOException {
        String mainConfigPath = NIOServer.getServerAppDir() + "config" + File.separatorChar
                + "mainConfig" + ".properties";
        Properties properties = new Properties();
        properties.load(new FileInputStream(new File(mainConfigPath)));
        com = properties.getProperty("DEVICE_LOCAL_COM_PORT");
        if (com == null || com.trim().isEmpty()) {
            throw new IOException("no COM port set");
        }
        com = com.trim();
        if (openComPort())
            closeComPort();
    }

    /**
     * Time of the last successful port open; run() purges the queues when this is 24 hours old.
     */
    private static long lastComOpened = NIOServer.currentTimeMillis();

    /**
     * Opens the port with the stored settings, or scans for settings first when any is unknown. It
     * returns true only if the modem answers AT+IPR? afterwards. A log line is written each time
     * comOK changes value.
     */
    private boolean openComPort() {
        try {
            // Any earlier connection is closed first because the port and streams are shared
            // statics.
            closeComPort();
            serialPort = new SerialPort(com);
            // Rates are tried in list order, and for each rate the formats in list order. The
            // first combination that gets a reply is kept, so 115200 8-N-1 wins whenever it works.
            if (baudrate == -1 || databits == -1 || stopbits == -1 || parity == -1) {
                int[] baudrates = {115200, 9600, 921600, 460800, 230400, 57600, 38400,
                        28800, 19200, 14400, 4800, 2400, 1200, 600, 300};
                String[] formats = {"8-N-1", "7-E-1", "7-O-1", "8-E-1", "8-O-1", "8-N-2"};
                boolean found = false;
                for (int baudrate1 : baudrates) {
                    for (String format : formats) {
                        if (search(serialPort, baudrate1, parseFormat(format))) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        if (!comOK)
                            NIOServer.startLogLine(27, DBHelper.language[27] + ": " + DBHelper.language[5]);
                        comOK = true;
                        break;
                    }
                }
                if (!found) {
                    if (comOK)
                        NIOServer.startLogLine(27, DBHelper.language[27] + ": " + DBHelper.language[22]);
                    comOK = false;
                    return false;
                }
            }
            // search closes the port after probing, so it is opened again here with the stored
            // values.
            serialPort.openPort();
            serialPort.setParams(baudrate, databits, stopbits, parity);
            out = new PortOutputStream(serialPort);
            in = new PortInputStream(serialPort);
            try {
                serialPort.removeEventListener();
            } catch (SerialPortException ignored) {
            }
            // The input stream receives bytes through jssc's RX event, so in.available() only
            // grows while this listener is registered.
            serialPort.addEventListener(in, SerialPort.MASK_RXCHAR);
            lastComOpened = NIOServer.currentTimeMillis();
            // The detected settings are handed to ParseFiles each time the port opens.
            ParseFiles.rememberModemSettings(List.of(String.valueOf(baudrate), String.valueOf(databits), String.valueOf(stopbits), String.valueOf(parity)));
            boolean check = checkPort();
            if (!check)
                closeComPort();
            if (comOK != check)
                NIOServer.startLogLine(27, DBHelper.language[27] + ": " + (check ? DBHelper.language[5] : DBHelper.language[22]));
            comOK = check;
            return check;
        } catch (SerialPortException ex) {
            Logger.log(ex);
            closeComPort();
            // Clearing the settings forces a fresh scan on the next open, because a serial error
            // may mean the device or its rate changed.
            baudrate = -1;
            databits = -1;
            stopbits = -1;
            parity = -1;
            if (comOK)
                NIOServer.startLogLine(27, DBHelper.language[27] + ": " + DBHelper.language[22]);
            comOK = false;
            return false;
        }
    }

    /**
     * Quick probe after opening: waits 200 ms, sends AT+IPR? and accepts any reply ending in a
     * line break within about 200 ms.
     */
    private boolean checkPort() {
        try {
            Thread.sleep(200);
            out.write("AT+IPR?\r".getBytes());
            String ipr = wait(in, 200);
            return ipr != null;
        } catch (IOException | InterruptedException e) {
            Logger.log(e);
            return false;
        }
    }

    /**
     * Turns "data-parity-stop" into {data bits, parity, stop bits} using jssc's parity codes N=0,
     * O=1, E=2; for example, "7-E-1" gives {7, 2, 1}.
     */
    private static Integer[] parseFormat(String format) {
        Integer[] temp = new Integer[3];
        temp[0] = Integer.parseInt(format.split("-")[0]);
        temp[2] = Integer.parseInt(format.split("-")[2]);
        switch (format.split("-")[1]) {
            case "N":
                temp[1] = 0;
                break;
            case "E":
                temp[1] = 2;
                break;
            case "O":
                temp[1] = 1;
                break;
            default:
                break;
        }
        return temp;
    }

    /**
     * Reads one reply in five equal sleeps of ceil(wait/5) ms. It reads once the byte count is
     * nonzero and unchanged since the last step, and returns the text only if it has a CR or LF.
     * Otherwise it returns null. With wait=2000 the steps are 400 ms.
     */
    public static String wait(InputStream is, int wait) {
        int step = (int) Math.ceil((double) wait / 5);
        int avPrev = 0;
        int i;
        for (i = 0; i < 5; i++) {
            try {
                Thread.sleep(step);
            } catch (InterruptedException ex) {
                Logger.log(ex);
            }
            try {
                // The first step always just records the count (avPrev starts at 0), so at least
                // two steps are needed before a read.
                if (!(is.available() - avPrev == 0 && avPrev > 0)) {
                    avPrev = is.available();
                    continue;
                }
                byte b[];
                b = is.readAllBytes();
                String ans = new String(b);
                // The text is cut at the first NUL before the line-break check.
                if (ans.contains("\0")) {
                    ans = ans.substring(0, ans.indexOf('\0'));
                }
                if (ans.contains("\r") || ans.contains("\n")) {
                    Logger.log(ans + " OK");
                    return ans;
                } else
                    return null;
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
        return null;
    }

    /**
     * Probes one rate and format with AT+IPR?. On a reply it stores the settings in the static
     * fields and returns true. The port is always closed before returning, so openComPort must
     * reopen it.
     */
    private static boolean search(SerialPort pp, Integer baudrate, Integer[] format) throws SerialPortException {
        // A rate of 0 becomes 115200; none of the listed rates is 0.
        if (baudrate == 0) {
            baudrate = 115200;
        }
        try {
            pp.openPort();
            pp.setParams(baudrate, format[0], format[2], format[1]);
            pp.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            pp.setDTR(true);
            pp.setRTS(true);

            PortOutputStream os = new PortOutputStream(pp);
            PortInputStream is = new PortInputStream(pp);
            pp.addEventListener(is, SerialPort.MASK_RXCHAR);


            os.write("AT+IPR?\r".getBytes());
            String ipr = wait(is, 2000);
            if (ipr == null)
                return false;
            // A reply containing ": 0" stores 115200 instead of the probed rate.
            if (ipr.contains(": 0"))
                baudrate = 115200;

            ModemThread.baudrate = baudrate;
            databits = format[0];
            stopbits = format[2];
            parity = format[1];

            pp.removeEventListener();
            is.close();
            os.close();

            return true;
        } catch (SerialPortException | IOException ex) {
            Logger.log(ex);
        } finally {
            if (pp != null)
                pp.closePort();
        }
        return false;
    }

    /**
     * Closes the input stream, the output stream and then the port. An exception from any step is
     * logged and the later steps are skipped.
     */
    public static void closeComPort() {
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (serialPort != null) {
                serialPort.closePort();
            }
        } catch (IOException | SerialPortException e) {
            Logger.log(e);
        }
        Logger.log("Port Closed");
    }

    public static boolean isAlive() {
        return alive;
    }

    /**
     * Reads eight entries in order: SMS flag, comma-separated numbers and an "HH:MM-HH:MM" window;
     * mail flag, comma-separated addresses and a window; online-notice flag; delay in minutes. A
     * flag other than "+" skips its two following entries. It starts or interrupts the Delivery
     * thread to match the new flags.
     */
    public static void setDeliverySettings(LinkedList<String> delSet) {
        Iterator<String> it = delSet.listIterator();
        if (it.next().equals("+")) {
            delivOn = true;
            String[] numbers = it.next().split(",");
            deliveryNumbers.clear();
            deliveryNumbers.addAll(Arrays.asList(numbers));

            // "08:00-20:30" fills the window as {8, 0, 20, 30}. A non-numeric part leaves the
            // window disabled, so sending is allowed at any time.
            String[] fromTill = it.next().split("-");
            delTtEnabled = false;
            if (fromTill.length >= 2) {
                try {
                    fromTillDelivery[0] = Integer.parseInt(fromTill[0].substring(0, fromTill[0].indexOf(":")));
                    fromTillDelivery[1] = Integer.parseInt(fromTill[0].substring(fromTill[0].indexOf(":") + 1));
                    fromTillDelivery[2] = Integer.parseInt(fromTill[1].substring(0, fromTill[1].indexOf(":")));
                    fromTillDelivery[3] = Integer.parseInt(fromTill[1].substring(fromTill[1].indexOf(":") + 1));

                    delTtEnabled = true;
                } catch (NumberFormatException ignored) {
                }
            }
        } else {
            delivOn = false;
            it.next();
            it.next();
        }
        if (it.next().equals("+")) {
            delivMailOn = true;
            String[] mails = it.next().split(",");
            emails.clear();
            emails.addAll(Arrays.asList(mails));

            String[] fromTill = it.next().split("-");
            delMailTtEnabled = false;
            if (fromTill.length >= 2) {
                try {
                    fromTillMailDelivery[0] = Integer.parseInt(fromTill[0].substring(0, fromTill[0].indexOf(":")));
                    fromTillMailDelivery[1] = Integer.parseInt(fromTill[0].substring(fromTill[0].indexOf(":") + 1));
                    fromTillMailDelivery[2] = Integer.parseInt(fromTill[1].substring(0, fromTill[1].indexOf(":")));
                    fromTillMailDelivery[3] = Integer.parseInt(fromTill[1].substring(fromTill[1].indexOf(":") + 1));

                    delMailTtEnabled = true;
                } catch (NumberFormatException ignored) {
                }
            }
        } else {
            delivMailOn = false;
            it.next();
            it.next();
        }

        // When this is false, online changes are still processed but never reported.
        onlineDInform = it.next().equals("+");
        // Appending "0" and dividing by 10 turns an empty entry into 0: "" becomes "0" and then 0,
        // while "5" becomes "50" and then 5.
        waitTillDeliver = Integer.parseInt(it.next().concat("0")) / 10; //minutes
        if (!(delivOn || delivMailOn)) {
            if (deliveryThread != null && deliveryThread.isAlive())
                deliveryThread.interrupt();
        } else if (deliveryThread == null || !deliveryThread.isAlive()) {
            deliveryThread = new Thread(new Delivery());
            deliveryThread.start();
        }
        // deliveryOn is updated after the thread is started or stopped; addDevStateChanged and
        // run() read it.
        deliveryOn = delivOn || delivMailOn;
        Logger.log("SETDELSETTINGS");
    }

    private static boolean delivOn = false;
    private static boolean delivMailOn = false;


    /**
     * Tracks one device's reported state (1 online, 0 offline) against the last state already
     * handled; -1 means not known yet.
     */
    public static class DelEntry {

        /**
         * Time of the latest state change, used to delay offline notices.
         */
        public long date = 0L;
        public byte lastState;
        public byte curState = -1;

        public DelEntry(byte lastState) {
            this.lastState = lastState;
        }

        public DelEntry() {
            this.lastState = -1;
        }

        /**
         * If nothing has been handled yet, the previous current state becomes the baseline. On a
         * fresh entry the first call keeps lastState at -1; the second call sets it to the first
         * state, so for example 0 then 1 counts as a change.
         */
        void setCurState(byte state, long date) {
            Logger.log("SET: " + this.curState + " -> " + state);
            this.lastState = this.lastState == -1 ? this.curState : this.lastState;
            this.curState = state;
            this.date = date;
        }

        /**
         * Marks the current state as handled, so stateChanged() is false until the state moves
         * again.
         */
        void process() {
            Logger.log("PROCESS: " + this.curState);
            this.lastState = this.curState;
        }

        /**
         * A change counts only once a baseline exists and differs from the current state. An
         * outage that ends before it was processed brings the two states back together, so it is
         * never reported.
         */
        boolean stateChanged() {
            return this.lastState != this.curState && this.lastState != -1;
        }

        byte getCurState() {
            return this.curState;
        }

        public long getDate() {
            return this.date;
        }
    }

    /**
     * Recipients for alert texts and alert mails, replaced wholesale by setDeliverySettings.
     */
    private static final List<String> deliveryNumbers = new ArrayList<>();
    private static final List<String> emails = new ArrayList<>();
    /**
     * An alert text names the device only when at most this many changes are due; above that, a
     * summary with counts is sent.
     */
    private static final int descrDelLimit = 1;
    private static boolean onlineDInform = false;
    private static boolean delTtEnabled = false;
    private static boolean delMailTtEnabled = false;
    /**
     * Sending windows as {from hour, from minute, till hour, till minute}, used only while the
     * matching enabled flag is true.
     */
    private static final int[] fromTillDelivery = new int[4];
    private static final int[] fromTillMailDelivery = new int[4];

    /**
     * Minutes an offline state must last before it is reported and processed; online changes are
     * handled at once.
     */
    private static int waitTillDeliver = 2;
    /**
     * Device descriptions longer than this are cut in alert texts.
     */
    private static final int descrSymbolsDelivery = 40;
    private static Thread deliveryThread;

    /**
     * Every minute, while changes are pending, it builds the alert text and the mail from one
     * timestamp. It queues or sends them within their windows, then marks the reported changes as
     * processed. An interrupt clears pending changes and ends the thread.
     */
    private static class Delivery implements Runnable {

        @Override
        public void run() {
            while (true) {
                if (!smsDevOffline.isEmpty()) {
                    long now = new Date().getTime();
                    String email = formEmail(now);
                    String sms = formSMS(now);
                    Logger.log("deliv: " + delivOn + " " + delivMailOn);
                    if (sms != null && !sms.isEmpty()) {
                        Logger.log("sms: " + sms);
                        if (delivOn && maySendNow()) {
                            Logger.log("may: " + maySendNow());
                            handleFormedSMS(sms, deliveryNumbers);
                        }
                    }
                    Logger.log("email: " + email);
                    if (!email.isEmpty() && delivMailOn && maySendMailNow()) {
                        Logger.log("may2: " + maySendMailNow());
                        try {
                            MailUtil.sendMail("Connection warning", email, emails);
                        } catch (IOException | MessagingException ex) {
                            Logger.log(ex);
                        }
                    }
                    // Processing uses the same criteria as formSMS and formEmail, so exactly the
                    // changes reported in this round are marked as handled.
                    if (delivOn || delivMailOn) {
                        allProcess(now);
                    }
                }
                try {
                    Thread.sleep(60 * 1000);
                } catch (InterruptedException ex) {
                    Logger.log(ex);
                    // Pending changes are dropped on interrupt so that a restarted thread does not
                    // report them late.
                    smsDevOffline.clear();
                    break;
                }
            }
        }
    }

    /**
     * Queues one "number@text" alert per number; sendAllDeliveryPDU later splits each entry at the
     * first '@'.
     */
    public static void handleFormedSMS(String sms, List<String> numbers) {
        LinkedList<String> pduList = new LinkedList<>();
        for (String number : numbers) {
            pduList.add(number + "@" + sms);
        }
        addPDUDelivery(pduList);
    }

    /**
     * Marks as handled each online change, and each offline change older than waitTillDeliver
     * minutes. Offline changes that are younger stay pending for a later round.
     */
    private static void allProcess(long now) {
        for (Map.Entry<String, DelEntry> me : smsDevOffline.entrySet()) {
            DelEntry ent = me.getValue();
            DispatcherCache.getDevice(me.getKey());
            if (ent.stateChanged()) {
                if (ent.getCurState() == 1)
                    ent.process();
                else if ((now - ent.getDate()) > waitTillDeliver * 1000 * 60) {
                    ent.process();
                }
            }
        }
    }

    /**
     * Builds the alert text or returns null. With at most one due change, the text names the
     * device, for example "Pump: <notice> <time>."; with more, it gives only the offline and
     * online counts. Devices no longer in DispatcherCache are dropped from the pending map here.
     */
    private static String formSMS(long now) {
        String wholeGenSMS = "";
        StringBuilder wholeIndSMS = new StringBuilder();

        Iterator<Map.Entry<String, DelEntry>> it;
        int count = 0;
        int offline = 0;
        int online = 0;
        Map.Entry<String, DelEntry> me;
        DelEntry ent;
        String text;

        for (it = smsDevOffline.entrySet().iterator(); it.hasNext(); ) {
            me = it.next();
            ent = me.getValue();
            Device d = DispatcherCache.getDevice(me.getKey());
            if (d == null) {
                it.remove();
                continue;
            }
            Logger.log("DEL: " + d.getImei() + " " + ent.getCurState() + " " + ent.stateChanged() + " " + d.getLastVisit());
            // count only grows with due changes: an online change, or an offline one older than
            // the delay.
            if (ent.stateChanged()) {
                if (ent.getCurState() == 1) {
                    count++;
                    online++;
                } else if ((now - ent.getDate()) > waitTillDeliver * 1000 * 60) {
                    count++;
                    offline++;
                }
            }
            Logger.log("c: " + count);
            // Device text is collected only while count is still within the limit. Once a second
            // due change is seen, the summary below is used instead.
            if (count <= descrDelLimit) {
                text = "";
                if (ent.stateChanged()) {
                    if (ent.getCurState() == 1) {
                        if (onlineDInform)
                            text += DBHelper.language[74] + " " + localDF.format(Long.parseLong(d.getLastVisit())) + ", ";
                    } else if ((now - ent.getDate()) > waitTillDeliver * 1000 * 60)
                        text += DBHelper.language[73] + " " + localDF.format(Long.parseLong(d.getLastVisit())) + ", ";
                }
                if (!text.isEmpty()) {
                    // The trailing ", " becomes ". "; the space after the last sentence is removed
                    // before returning.
                    text = text.substring(0, text.length() - 2);
                    text += ". ";
                    // The label is the IMEI when there is no description, otherwise the
                    // description cut to 40 chars.
                    if (d.getDescription().isEmpty()) {
                        text = d.getImei() + ": " + text;
                    } else if (d.getDescription().length() > descrSymbolsDelivery) {
                        text = d.getDescription().substring(0, descrSymbolsDelivery) + ": " + text;
                    } else
                        text = d.getDescription() + ": " + text;
                    wholeIndSMS.append(text);
                }
            }
        }


        if (count <= descrDelLimit) {
            if (wholeIndSMS.length() > 0) {
                wholeIndSMS = new StringBuilder(wholeIndSMS.substring(0, wholeIndSMS.length() - 1));
                Logger.log("wisms: " + wholeIndSMS);
                return wholeIndSMS.toString();
            }
        } else {
            // Language entry 72 takes the offline count in place of "@@" and entry 75 the online
            // count in place of "@@@". The online part is added only when online notices are on.
            if (offline > 0) {
                wholeGenSMS = DBHelper.language[72];
                wholeGenSMS = wholeGenSMS.replace("@@", offline + "") + ". ";
            }
            if (onlineDInform && online > 0) {
                wholeGenSMS += DBHelper.language[75].replace("@@@", online + "");
                wholeGenSMS += ".";
            }
            if (!wholeGenSMS.isEmpty()) {
                Logger.log("wgsms: " + wholeGenSMS);
                return wholeGenSMS;
            }
        }
        Logger.log("sms: null");
        return null;
    }

    /**
     * Time and result code (0 sent, 1 failed) stored for each raw text message in rawSmsReport.
     */
    public static class DateRes {
        public long date;
        int res;

        DateRes(long date, int res) {
            this.date = date;
            this.res = res;
        }
    }

    /**
     * Builds the HTML alert mail, or "" when no change is due. Due offline changes go in the first
     * table and online ones, if enabled, in the second. Each row holds IMEI, description padded
     * with spaces to 100 chars, and last visit time.
     */
    public static String formEmail(long now) {
        int offline = 0;
        int online = 0;

        StringBuilder mail;
        Iterator<Map.Entry<String, DelEntry>> it;
        Map.Entry<String, DelEntry> me;
        DelEntry ent;
        List<List<String>> table1 = new ArrayList<>();
        List<List<String>> table2 = new ArrayList<>();
        for (it = smsDevOffline.entrySet().iterator(); it.hasNext(); ) {
            me = it.next();
            ent = me.getValue();
            Device d = DispatcherCache.getDevice(me.getKey());
            if (d == null) {
                it.remove();
                continue;
            }
            Logger.log("DEL: " + d.getImei() + " " + ent.getCurState() + " " + ent.stateChanged());
            if (ent.stateChanged()) {
                if (ent.getCurState() == 1) {
                    if (onlineDInform) {
                        online++;
                        table2.add(List.of(
                                d.getImei(),
                                d.getDescription().concat(" ".repeat(Math.max(0, 100 - d.getDescription().length()))),
                                localDF.format(Long.parseLong(d.getLastVisit()))
                        ));
                    }
                } else if ((now - ent.getDate()) > waitTillDeliver * 1000 * 60) {
                    offline++;
                    table1.add(List.of(
                            d.getImei(),
                            d.getDescription().concat(" ".repeat(Math.max(0, 100 - d.getDescription().length()))),
                            localDF.format(Long.parseLong(d.getLastVisit()))
                    ));
                }
            }
        }
        // With onlineDInform off, online changes add nothing here, so a round with only such
        // changes gives no mail.
        if (online + offline == 0)
            return "";

        mail = new StringBuilder();
        mail.append("<h3>").append(DBHelper.language[72].replace("@@", Integer.toString(offline))).append(".</h3><br><br>");
        createPseudoTable(table1, mail);
        mail.append("<h3>").append(DBHelper.language[75].replace("@@@", Integer.toString(online))).append(".</h3><br><br>");
        createPseudoTable(table2, mail);
        mail.append("<p>Collector 3.1</p>");

        // Every cell opened by createPseudoTable gets centred styling in one pass over the
        // finished text.
        return mail.toString().replaceAll("<td>", "<td style=\"text-align: center; vertical-align: middle;\">");
    }

    /**
     * Appends one bordered three-column table (IMEI, DESCRIPTION, TIME) inside a centred 1000 px
     * box, with one row per entry and a rule after it. An empty list gives just the header.
     */
    private static void createPseudoTable(List<List<String>> table2, StringBuilder mail) {
        mail.append("<div align=\"center\">"); //CENTER
        mail.append("<div style=\"border: 1px solid; width: 1000px; padding: 1px;\">"); //WRAP
        mail.append("<table border=\"1\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" style=\"text-align: center;\">"); //TABLE BY 100%
        mail.append("<thead>");
        mail.append("<th width=\"160px\">IMEI</th>");
        mail.append("<th>DESCRIPTION</th>");
        mail.append("<th width=\"100px\">TIME</th></thead><tbody>"); //HEAD
        for (List<String> ss : table2) {
            mail.append("<tr>");
            for (String s : ss)
                mail.append("<td>").append(s).append("</td>");
            mail.append("</tr>");
        }
        mail.append("</tbody></table>");
        mail.append("</div>");
        mail.append("</div><br><hr><br>");
    }

    /**
     * Alert texts may go out at any time unless a window was set; otherwise the four window values
     * go to TimeUtil.between.
     */
    private static boolean maySendNow() {
        if (!delTtEnabled)
            return true;
        return TimeUtil.between(fromTillDelivery[0], fromTillDelivery[1], fromTillDelivery[2], fromTillDelivery[3]);
    }

    /**
     * Same check as maySendNow, using the mail window.
     */
    private static boolean maySendMailNow() {
        if (!delMailTtEnabled)
            return true;
        return TimeUtil.between(fromTillMailDelivery[0], fromTillMailDelivery[1], fromTillMailDelivery[2], fromTillMailDelivery[3]);
    }
}
