/*
 * Decodes device messages by splitting binary GPIO, COM and ADC event payloads into timestamped
 * record lists, and by classifying answers or extracting their command text. Each parser checks
 * the payload length first and returns null on a bad size. It then converts 6-byte relative device
 * timestamps to epoch milliseconds by adding protTimestampDif. All timestamp and period decoding
 * goes through bytesToLong, which reuses one static ByteBuffer and clears it after each read. The
 * byte-array answer helpers read byte 1 as the sign byte, with byte 0 as a leading prefix, and
 * look for '$', '%' or '@' to locate command text.
 */
package channelserver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.TimeZone;

import utils.HexConverter;
import utils.Logger;
import utils.parser.Searcher;

public class Command {

    /**
     * Settings-query command text. AvoidMemoryLeaks and the string checks below also use it to
     * build the expected error-answer prefixes.
     */
    public static byte[] GETALLSETTINGS = new byte[]{'$', 's', 'e', 't', 's', '?', '\r'};
    /**
     * Two-byte request headers, each the request sign '@' followed by a numeric code.
     */
    static byte[] GPIOCHANGE = new byte[]{'@', 6};
    static byte[] ADCPERIODVOLT = new byte[]{'@', 7};
    static byte[] ADCPERIODCUR = new byte[]{'@', 8};
    static byte[] ADCCHANGEVOLT = new byte[]{'@', 9};
    static byte[] ADCCHANGECUR = new byte[]{'@', 10};
    static byte[] COMCHANGE = new byte[]{'@', 11};
    
    /**
     * Base added to every decoded device timestamp. It is computed once at class load from a fixed
     * constant minus the default time zone's raw offset, so a later change of default zone is not
     * reflected.
     */
    private static long protTimestampDif = 1230768000000L - TimeZone.getDefault().getRawOffset();
    /**
     * Scratch buffer for bytesToLong; its 8 bytes hold exactly one long.
     */
    private static ByteBuffer longBuffer = ByteBuffer.allocate(8);

    /**
     * Sign bytes expected at index 1 of a byte message: '@' marks a request answer, '$' a command
     * and '%' an error.
     */
    public final static byte REQUESTSIGN = '@';
    private final static byte COMMANDSIGN = '$';
    public final static byte ERRORSIGN = '%';

    public static final int SETGPIOID = 1;
    public static final int SETDCDID = 2;
    public static final int SETDSRID = 3;
    public static final int SETCTSID = 4;
    public static final int SETRIID = 5;
    public static final int GETGPIOID = 6;
    public static final int GETCOMID = 7;
    static final int GPIOCHANGEID = 8;
    static final int ADCPERIODVOLTID = 9;
    static final int ADCPERIODCURID = 10;
    static final int ADCCHANGEVOLTID = 11;
    static final int ADCCHANGECURID = 12;
    static final int COMCHANGEID = 13;
    public static final int CSQID = 14;
    public static final int USSDID = 21;
    public static final int LBSID = 15;
    public static final int TEMPID = 16;
    public static final int IPRID = 17;
    public static final int SIMID = 18;
    public static final int WAITID = 19;
    public static final int DELCOUNTERID = 20;

    /**
     * One GPIO state change with its decoded epoch time. toByte and toString carry only the gpio
     * and state bytes, not the time.
     */
    public static class GpioChange {

        public byte state;
        public long time;
        public byte gpio;
        GpioChange(byte gpio, byte state, long time) {
            this.gpio = gpio;
            this.state = state;
            this.time = time;
        }

        public byte[] toByte(){
            return new byte[]{gpio, state};
        }

        @Override
        public String toString() {
            return new String(new byte[]{gpio, state}, StandardCharsets.UTF_8);
        }
    }

    /**
     * Same shape as GpioChange but for a COM line; the constructor takes time before state.
     */
    public static class ComChange {

        byte com, state;
        long time;
        ComChange(byte com, long time, byte state) {
            this.com = com;
            this.time = time;
            this.state = state;
        }

        byte[] toByte() {
            return new byte[]{com, state};
        }

        @Override
        public String toString() {
            return new String(new byte[] {com, state}, StandardCharsets.UTF_8);
        }
    }

    /**
     * ADC change event. state holds the two raw value bytes, and toByte and toString need it to
     * have at least two elements.
     */
    public static class AdcChange {

        byte gpio, state[];
        long time;
        AdcChange(byte gpio, long time, byte state[]) {
            this.gpio = gpio;
            this.time = time;
            this.state = state;
        }

        byte[] toByte() {
            return new byte[]{gpio, state[0], state[1]};
        }

        @Override
        public String toString() {
            return new String(new byte[] {gpio, state[0], state[1]}, StandardCharsets.UTF_8);
        }
    }

    /**
     * One sample from a periodic ADC report; its time is the start time plus the sample's position
     * times the period.
     */
    public static class AdcPeriod {

        byte gpio;
        byte state[];
        long time;
        AdcPeriod(byte gpio, long time, byte[] state) {
            this.gpio = gpio;
            this.time = time;
            this.state = state;
        }

        byte[] toByte() {
            return new byte[]{gpio, state[0], state[1]};
        }

        @Override
        public String toString() {
            return new String(new byte[] {gpio, state[0], state[1]}, StandardCharsets.UTF_8);
        }

    }

        /**
         * @param mesContent - must be a non-empty multiple of 8 bytes long;
         * the first byte is the GPIO channel, each 8-byte block holds a
         * state byte (0 or 1) at offset 1 and a 6-byte relative timestamp
         * @return list of parsed GpioChange objects, or null if the content is malformed
         */
    static LinkedList<GpioChange> parseGpioChange(byte[] mesContent) {
        // The length must be a non-zero multiple of 8. For example, a 16-byte payload gives
        // records at indices 1 and 9, with timestamps in bytes 2–7 and 10–15; byte 8 is passed
        // over by the 8-byte stride.
        if (mesContent.length % 8 != 0 || mesContent.length < 8)
            return null;
        byte gpio = mesContent[0];
        LinkedList<GpioChange> res = new LinkedList();
        long lastTime = 0;
        for (int ind = 1; mesContent.length >= ind + 8 - 1; ind += 8) {
            byte state = mesContent[ind];
            // Any state other than 0 or 1 rejects the whole payload, discarding records already
            // parsed.
            if (state != 0x00 && state != 0x01)
                return null; //error
            long dt = bytesToLong(mesContent, ind + 1, 6);
            long time = protTimestampDif + dt;
            // A timestamp equal to the previous record's is bumped by 1 ms so neighbouring events
            // stay distinct; only the immediately preceding time is compared.
            if (time == lastTime) time++;
            lastTime = time;
            res.add(new GpioChange(gpio, state, lastTime));
        }
        return res;
    }

        /**
         * @param answer - first byte is the COM number, followed by 7-byte
         * blocks of a state byte and a 6-byte relative timestamp
         * @return list of parsed ComChange objects, or null if the content is malformed
         */
    static LinkedList<ComChange> parseComChange(byte[] answer) {
        // Valid lengths are 1 + 7n with n ≥ 1. For example, 15 bytes gives blocks at 1 and 8, each
        // a state byte then a timestamp in bytes 2–7 and 9–14, and the loop stops at 15. States
        // are not range-checked here.
        if (answer.length % 7 != 1 || answer.length < 8) {
            return null;
        }
        byte com = answer[0];
        LinkedList<ComChange> res = new LinkedList();
        long time, lastTime = 0;
        byte state;
        for (int ind = 1; answer.length > ind + 7 - 1; ind += 7) {
            state = answer[ind];
            time = protTimestampDif + bytesToLong(answer, ind + 1, 6);
            if (time == lastTime) time++;
            lastTime = time;
            res.add(new ComChange(com, time, state));
        }
        return res;
    }

    static LinkedList<AdcPeriod> parseAdcPeriod(byte[] mesContent) {
        // Layout is byte 0 gpio, bytes 1–6 start time, bytes 7–10 period, then 2-byte samples from
        // index 11, hence an odd length of at least 13.
        if (mesContent.length % 2 != 1 || mesContent.length < 13) {
            return null;
        }
        long period = bytesToLong(mesContent, 7, 4);
        long startTime = protTimestampDif + bytesToLong(mesContent, 1, 6);
        byte gpio = mesContent[0];
        int ind = 11;
        LinkedList<AdcPeriod> res = new LinkedList();
        // Each pair gets the next step of the period. For example, 15 bytes yields samples at
        // 11–12 and 13–14 with times start and start + period; 13 bytes yields one sample.
        while (mesContent.length > ind + 1) {
            res.add(new AdcPeriod(gpio, startTime, new byte[]{mesContent[ind], mesContent[ind+1]}));
            startTime += period;
            ind+=2;
        }
        return res;
    }

    static LinkedList<AdcChange> parseAdcChange(byte[] answer) {
        // Valid lengths are 1 + 8n, and each block is a 6-byte timestamp followed by 2 value
        // bytes. A 9-byte payload gives one record, with its time from bytes 1–6 and its value
        // from bytes 7–8.
        if (answer.length % 8 != 1 || answer.length < 9) {
            return null;
        }
        byte gpio = answer[0];
        long lastTime = 0, time;
        LinkedList<AdcChange> res = new LinkedList();
        for (int ind = 1; answer.length > ind + 8 - 1; ind += 8) {
            time = protTimestampDif + bytesToLong(answer, ind, 6);
            if (time == lastTime) time++;
            lastTime = time;
            res.add(new AdcChange(gpio, lastTime, new byte[]{answer[ind + 6], answer[ind + 7]}));
        }
        return res;
    }

    /**
     * Requires at least two bytes, since byte 1 holds the sign.
     */
    static boolean isErrorAnswer(byte[] content) {
        return content[1] == ERRORSIGN;
    }

    // the client's checks of a device's answer to GETALLSETTINGS, as text

    public static boolean isErrorPassSetAns(String ans) {
        // Matches '%' followed by the GETALLSETTINGS text and then byte 0x04.
        return ans.startsWith("%" + new String(GETALLSETTINGS, StandardCharsets.UTF_8) + "\04");
    }

    public static boolean isBadConnectionError(String ans) {
        // Matches '%' followed by the GETALLSETTINGS text and then '%', the form AvoidMemoryLeaks
        // passes on for an expired settings request.
        return ans.startsWith("%" + new String(GETALLSETTINGS, StandardCharsets.UTF_8) + "%");
    }

    public static boolean isUnknownCommandError(String ans) {
        // An empty string throws here. Otherwise an error answer counts as unknown-command when
        // its last UTF-8 byte is 0x03.
        if(ans.charAt(0) == '%'){
            byte[] b = ans.getBytes(StandardCharsets.UTF_8);
            return b[b.length - 1] == 0x03;
        } else{
            return false;
        }
    }

    public static boolean isErrorAnswer(String mes) {
        // Unlike the byte[] overload, the sign is expected at index 0 of the string, which must be
        // non-empty.
        return mes.charAt(0) == ERRORSIGN;
    }

    static byte[] getCommandAnswer(byte[] content) {
        Logger.log("EncCommand answer: " + HexConverter.bytesToHex(content));
        // Dispatches on the sign at index 1, so content must have at least two bytes.
        switch (content[1]) {
            case REQUESTSIGN:
                // Drops the prefix byte, '@' and the code byte; a 3-byte answer gives an empty
                // array.
                if (content.length > 3) {
                    return Arrays.copyOfRange(content, 3, content.length);
                } else {
                    return new byte[0];
                }
            case ERRORSIGN:
                // Keeps the '%' sign and everything after it; answers of 4 bytes or fewer collapse
                // to a single zero byte.
                if (content.length > 4) {
                    return Arrays.copyOfRange(content, 1, content.length);
                } else {
                    return new byte[]{0};
                }
            default:
                int ind;
                // Any other answer is whatever follows the first carriage return, e.g. x '$' 'a'
                // '\r' 'O' 'K' yields "OK". With no CR, the same array is returned uncopied.
                if ((ind = findIndex(content, (byte) 0x0d)) > -1) {
                    return Arrays.copyOfRange(content, ind + 1, content.length);
                } else {
                    return content;
                }
        }
    }

    /**
     * Linear scan returning the first index of t, or -1.
     */
    private static int findIndex(byte[] arr, byte t) {
        for (int i = 0; i < arr.length; i++)
            if (arr[i] == t)
                return i;
        return -1;
    }

    static boolean hasPassword(byte[] content) {
        // A password is assumed when the content exceeds 4 bytes and the index Searcher.search
        // returns for the '$', '%' or '@' pattern is above 1.
        int ind = Searcher.search(content, 0, "\\$|\\%|@");
        return content.length > 4 && ind > 1;
    }

    public static byte[] getCommandTextWithoutPass(byte[] content){
        int ind;
        // Strips everything before the position Searcher.search returns; a negative result returns
        // the input array itself.
        if((ind = Searcher.search(content, 0, "\\$|\\%|@")) >= 0){
            return Arrays.copyOfRange(content, ind, content.length);
        }
        return content;
    }

    static byte[] getCommandText(byte[] content) {
        // Returns null for content of 2 bytes or less, and for CR-terminated forms whose CR is
        // missing.
        Logger.log("Content: '" + new String(content) + "'. Hex: '" + HexConverter.bytesToHex(content) + "'.");
        if (content.length > 2) {
            int ind;
            if(content[1] == REQUESTSIGN){
                // A request yields just '@' and its code byte.
                return new byte[]{content[1], content[2]};
            }
            else if (content[1] == COMMANDSIGN) {
                if ((ind = findIndex(content, (byte) 0x0d)) > -1) {
                    // The returned command keeps its terminating CR.
                    return Arrays.copyOfRange(content, 1, ind + 1);
                } else {
                    return null;
                }
            } else if (content[1] == ERRORSIGN) {
                // Error form: drops the prefix byte, the '%' sign and the last byte.
                return Arrays.copyOfRange(content, 2, content.length - 1);
            } else if (content.length >= 6 && content[5] == COMMANDSIGN) {
                // A '$' at index 5 means the four bytes after the prefix are skipped; the slice
                // runs from that '$' through the first CR.
                if ((ind = findIndex(content, (byte) 0x0d)) > -1) {
                    return Arrays.copyOfRange(content, 5, ind + 1);
                } else {
                    return null;
                }
            } else if ((ind = findIndex(content, (byte) 0x0d)) > -1) {
                // Fallback: any other content from after the prefix byte up to and including its
                // first CR.
                return Arrays.copyOfRange(content, 1, ind + 1);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Big-endian read of length bytes, at most 8. Zero-padding the front first means the 6-byte
     * value 00 00 00 00 01 00 becomes 256.
     */
    private static long bytesToLong(byte[] bytes, int startInd, int length) {
        for (int i = 0; i < 8 - length; i++) {
            longBuffer.put((byte) 0x00);
        }
        longBuffer.put(bytes, startInd, length);
        // flip sets the limit to the 8 bytes written and the position to 0 so getLong reads them.
        // The clear afterwards readies the shared buffer for the next call.
        longBuffer.flip();//need flip 
        long result = longBuffer.getLong();
        longBuffer.clear();
        return result;
    }

}
