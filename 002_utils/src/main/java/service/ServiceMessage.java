/*
 * Carries a typed message with a declared length and a byte payload, and travels as a
 * Java-serialized object. The static factories build each kind of message: bodyless ones with
 * length 0 and null data, text ones as UTF-8, and file ones as a header line followed by the file
 * bytes. deserialize allows only this class and its enum type. When deserialization fails but the
 * bytes are a plain-text "qa{...}" login, it wraps the raw bytes as a FOREIGNAUTH message instead.
 */
package service;

import enums.ServiceMessageType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import utils.Logger;

public class ServiceMessage implements Serializable {

    private ServiceMessageType type;
    /**
     * Stored as given, not computed from data. SETDELSET and SETWARSET messages carry data but
     * declare 0.
     */
    private int length;
    private byte[] data;
    /**
     * Fixed so that serialized bytes stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 7900498409291560597L;

    public ServiceMessage(ServiceMessageType type, int length, byte[] data) {
        this.type = type;
        this.length = length;
        this.data = data;
    }

    public int getLength() {
        return length;
    }

    static ServiceMessage getOKResponse() {
        return new ServiceMessage(ServiceMessageType.OK, 0, null);
    }


    /**
     * Ports are read in pairs; {3, 5, 7, 9} becomes "3,5.7,9" once the trailing "." is cut. A
     * non-null array must be non-empty and of even length. Null gives an empty body.
     */
    static ServiceMessage getAvailableComPorts(Integer[] comPorts) {
        String all = "";
        if (comPorts != null) {
            for (int i = 0; i < comPorts.length; i += 2) {
                all = all.concat(String.valueOf(comPorts[i])).concat(",").concat(String.valueOf(comPorts[i + 1])).concat(".");
            }
            all = all.substring(0, all.length() - 1);
        }
        return new ServiceMessage(ServiceMessageType.AVAILCOMS, all.length(), all.getBytes());
    }

    /**
     * Fields are "key###value" pairs joined by "%%%", and they include the sender's current time
     * in milliseconds. Length is the encoded byte count.
     */
    public static ServiceMessage getServerSettingsMessage(boolean mode, String IP, int portFirst, int portLast, boolean terminal, String gpioRules) {
        byte[] data = ("mainMode###" + mode
                + "%%%IP###" + IP
                + "%%%portFirst###" + portFirst
                + "%%%portLast###" + portLast
                + "%%%serverTimeMillis###" + System.currentTimeMillis()
                + "%%%terminal###" + terminal
                + "%%%gpioRules###" + gpioRules).getBytes();
        return new ServiceMessage(ServiceMessageType.SERVERTYPE, data.length, data);
    }

    static ServiceMessage getRawSmsReportReady() {
        return new ServiceMessage(ServiceMessageType.RAWSMSREPORTREADY, 0, null);
    }


    /**
     * The count is sent as decimal text; 42 becomes "42" with length 2.
     */
    static ServiceMessage getProgressMessage(int left) {
        String l = "" + left;
        return new ServiceMessage(ServiceMessageType.SMSPROGRESS, l.length(), l.getBytes());
    }

    static ServiceMessage getNoModemResponse() {
        return new ServiceMessage(ServiceMessageType.NOMODEM, 0, null);
    }

    static ServiceMessage getErrorFileFormatResponse() {
        return new ServiceMessage(ServiceMessageType.ERRORFILEFORMAT, 0, null);
    }

    /**
     * Every entry is followed by ";", so [a, b] becomes "a;b;". Length is the character count.
     */
    static ServiceMessage getDelSet(LinkedList<String> set) {
        StringBuilder text = new StringBuilder();
        set.forEach((s) -> {
            text.append(s).append(";");
        });
        return new ServiceMessage(ServiceMessageType.DELSET, text.length(), text.toString().getBytes());
    }

    public static ServiceMessage getWarnSet(LinkedList<String> set) {
        StringBuilder text = new StringBuilder();
        for (String s : set) {
            text.append(s).append(";");
        }
        return new ServiceMessage(ServiceMessageType.WARNSET, text.length(), text.toString().getBytes());
    }

    /**
     * A request with no body; getGetWarnSet simply delegates here.
     */
    public static ServiceMessage getWarnSet() {
        return new ServiceMessage(ServiceMessageType.GETWARSET, 0, null);
    }

    static ServiceMessage getAccessMessage(int access) {
        String body = "" + access;
        return new ServiceMessage(ServiceMessageType.ACCESS, body.length(), body.getBytes());
    }

    static ServiceMessage getRejectResponse() {
        return new ServiceMessage(ServiceMessageType.REJECT, 0, null);
    }

    static ServiceMessage getNoDataResponse() {
        return new ServiceMessage(ServiceMessageType.NODATA, 0, null);
    }

    public static ServiceMessage getUsedDataResponse() {
        return new ServiceMessage(ServiceMessageType.USED, 0, null);
    }

    static ServiceMessage getCallReportReady() {
        return new ServiceMessage(ServiceMessageType.CALLREPORTREADY, 0, null);
    }

    static ServiceMessage getUpdReportReady() {
        return new ServiceMessage(ServiceMessageType.UPDREPORTREADY, 0, null);
    }

    static ServiceMessage getSettingsReportReady() {
        return new ServiceMessage(ServiceMessageType.SETTINGSREPORTREADY, 0, null);
    }

    static ServiceMessage getSMSReportReady() {
        return new ServiceMessage(ServiceMessageType.SMSREPORTREADY, 0, null);
    }

    /**
     * Login and password are joined by "%%%".
     */
    public static ServiceMessage getAuthorization(String login, String pass) {
        return getTextMessage(ServiceMessageType.AUTHORIZATION, login + "%%%" + pass);
    }

    public static ServiceMessage getServerSettings() {
        return new ServiceMessage(ServiceMessageType.SERVERTYPE, 0, null);
    }

    public static ServiceMessage getNewList() {
        return new ServiceMessage(ServiceMessageType.NEW, 0, null);
    }

    public static ServiceMessage getGetAvailComs() {
        return new ServiceMessage(ServiceMessageType.GETAVAILCOMS, 0, null);
    }

    public static ServiceMessage getGetDelSet() {
        return new ServiceMessage(ServiceMessageType.GETDELSET, 0, null);
    }

    /**
     * Data uses the getDelSet encoding, but length is 0.
     */
    public static ServiceMessage getSetDelSet(LinkedList<String> set) {
        return new ServiceMessage(ServiceMessageType.SETDELSET, 0, getDelSet(set).getData());
    }

    public static ServiceMessage getGetWarnSet() {
        return getWarnSet();
    }

    public static ServiceMessage getMonitorSetMes(LinkedList<String> set) {
        return new ServiceMessage(ServiceMessageType.SETWARSET, 0, getWarnSet(set).getData());
    }

    /**
     * Example: descr "d" with imeis [1, 2] gives "d%%%1,2".
     */
    public static ServiceMessage getCallDevices(List<String> imeis, String descr) {
        return getTextMessage(ServiceMessageType.CALLDEVICES, descr + "%%%" + String.join(",", imeis));
    }

    /**
     * Example: user "u", row true, numbers [1, 2], sms "hi" gives "u%%%row%%%1,2%%%hi".
     */
    public static ServiceMessage getSMSDevices(ArrayList<String> numbers, String sms, String user, boolean row) {
        return getTextMessage(ServiceMessageType.SMSDEVICES,
                user + "%%%" + (row ? "row" : "dev") + "%%%" + String.join(",", numbers) + "%%%" + sms);
    }

    public static ServiceMessage getPDUSMSDevices(String user, ArrayList<String> sms) {
        return getTextMessage(ServiceMessageType.PDUSMSDEVICES, user + "%%%" + String.join("%%%", sms));
    }

    public static ServiceMessage getGetProgressMessage() {
        return new ServiceMessage(ServiceMessageType.GETSMSPROGRESS, 0, null);
    }

    public static ServiceMessage getRawSmsReport() {
        return new ServiceMessage(ServiceMessageType.RAWSMSREPORT, 0, null);
    }

    public static ServiceMessage getFirmwareUpdate(String[] imeis, String[] pass, byte[] b, String filePath) {
        return getFileMessage(ServiceMessageType.FIRMWAREUPDATE, imeis, pass, "", filePath, b);
    }

    /**
     * The flag is the text "true" or "false"; firmware updates use an empty flag.
     */
    public static ServiceMessage getRemoteSettings(String[] imeis, byte[] file, boolean tc65, String[] pass, String filePath) {
        return getFileMessage(ServiceMessageType.REMOTESETTINGS, imeis, pass, "" + tc65, filePath, file);
    }

    /**
     * Only the first two elements of each array are used, written as "imei,pass;".
     */
    public static ServiceMessage getGetDevSettings(ArrayList<String[]> imPass) {
        StringBuilder text = new StringBuilder();
        for (String[] ip : imPass) {
            text.append(ip[0]).append(",").append(ip[1]).append(";");
        }
        return getTextMessage(ServiceMessageType.GETDEVSETTINGS, text.toString());
    }

    public static ServiceMessage getSendCommand() {
        return new ServiceMessage(ServiceMessageType.SENDCOMMANDS, 0, null);
    }

    public static ServiceMessage getCsqTask() {
        return new ServiceMessage(ServiceMessageType.CSQUPDATETASK, 0, null);
    }

    public static ServiceMessage getDeviceRejected(String imei) {
        return getTextMessage(ServiceMessageType.REJECTNEW, imei);
    }

    public static ServiceMessage getUpdateDeviceAddress(String imei) {
        return getTextMessage(ServiceMessageType.UPDATEDEVICEADDRESS, imei);
    }

    /**
     * Length is the UTF-8 byte count, so it matches data.
     */
    private static ServiceMessage getTextMessage(ServiceMessageType type, String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        return new ServiceMessage(type, data.length, data);
    }

    /**
     * format is
     * imei,imei;pass,pass;flag;path\n + file
     */
    private static ServiceMessage getFileMessage(ServiceMessageType type, String[] imeis, String[] pass, String flag, String filePath, byte[] file) {
        // Example: imeis [a, b], pass [p, q], flag "", path "f" gives the header "a,b;p,q;;f\n",
        // and the file bytes are copied in right after it.
        byte[] head = (String.join(",", imeis) + ";" + String.join(",", pass) + ";" + flag + ";" + filePath + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[head.length + file.length];
        System.arraycopy(head, 0, data, 0, head.length);
        System.arraycopy(file, 0, data, head.length, file.length);
        return new ServiceMessage(type, data.length, data);
    }

    public byte[] serialize() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(os);
        oos.writeObject(this);
        // The flush pushes the stream's buffered block data into os before its bytes are taken.
        oos.flush();
        return os.toByteArray();
    }

    public static ServiceMessage deserialize(byte[] src) throws IOException, ClassNotFoundException {
        try (ByteArrayInputStream s = new ByteArrayInputStream(src);
            ObjectInputStream d = new ObjectInputStream(s)) {
            // Classes other than the three listed are rejected by "!*", which raises an exception
            // that the catch below handles.
            d.setObjectInputFilter(ObjectInputFilter.Config.createFilter("service.ServiceMessage;enums.ServiceMessageType;java.lang.Enum;!*"));
            return (ServiceMessage)d.readObject();
        } catch (Exception e) {
            Logger.log(e);
            // Any failure is logged first. Bytes that look like a foreign login become a message
            // whose data is the raw input, and any other failure is rethrown.
            if(isForeignAuth(src)){
                return new ServiceMessage(ServiceMessageType.FOREIGNAUTH, src.length, src);
            }
            else{
                throw e;
            }            
        }

    }

    public byte[] getData() {
        return this.data;
    }

    public ServiceMessageType getType() {
        return this.type;
    }

    private static boolean isForeignAuth(byte[] src){
        /**
         * format is
         * qa{login=user;pass=qwerty}
         */
        String s = new String(src, StandardCharsets.UTF_8);
        // Checks only the "qa{" prefix, the "}" suffix and that both keys appear somewhere, in any
        // order.
        return s.startsWith("qa{") && s.contains("login=") && s.contains("pass=") && s.endsWith("}");
    }

}
