package service;

import enums.ServiceMessageType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import utils.Logger;

public class ServiceMessage implements Serializable {

    private ServiceMessageType type;
    private int length;
    private byte[] data;
    private static final long serialVersionUID = 7900498409291560597L;

    ServiceMessage(ServiceMessageType type, int length, byte[] data) {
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

    byte[] serialize() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(os);
        oos.writeObject(this);
        oos.flush();
        byte[] answer = os.toByteArray();
        return answer;
    }

    static ServiceMessage deserialize(byte[] src) throws IOException, ClassNotFoundException {
        try (ByteArrayInputStream s = new ByteArrayInputStream(src);
            ObjectInputStream d = new ObjectInputStream(s)) {
            return (ServiceMessage)d.readObject();
        } catch (Exception e) {
            Logger.log(e);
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
        return s.startsWith("qa{") && s.contains("login=") && s.contains("pass=") && s.endsWith("}");
    }

}
