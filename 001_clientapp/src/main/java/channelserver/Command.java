package channelserver;

import java.nio.charset.StandardCharsets;

public class Command {

    public static final byte REQUESTSIGN = 0x40;
    public static final int SETGPIOID = 0x01;
    public static final int SETDCDID = 0x02;
    public static final int SETDSRID = 0x03;
    public static final int SETCTSID = 0x04;
    public static final int SETRIID = 0x05;
    public static final int GETGPIOID = 0x06;
    public static final int GETCOMID = 0x07;
    public static final int GPIOCHANGEID = 0x08;
    public static final int GPIOCHANGEID_OLD = 0x58;
    public static final int ADCPERIODVOLTID = 0x09;
    public static final int ADCPERIODVOLTID_OLD = 0x63;
    public static final int ADCPERIODCURID = 0x0A;
    public static final int ADCPERIODCURID_OLD = 0x64;
    public static final int ADCCHANGEVOLTID = 0x0B;
    public static final int ADCCHANGEVOLTID_OLD = 0x6F;
    public static final int ADCCHANGECURID = 0x0C;
    public static final int ADCCHANGECURID_OLD = 0x7A;
    public static final int COMCHANGEID = 0x0D;
    public static final int CSQID = 0x0E;
    public static final int USSDID = 0x15;
    public static final int LBSID = 0x0F;
    public static final int TEMPID = 0x10;
    public static final int IPRID = 0x11;
    public static final int SIMID = 0x12;
    public static final int WAITID = 0x13;
    public static final int DELCOUNTERID = 0x14;

    
    private static final String GETALLSETTINGS = "$sets?\r";
    private static final byte ERRORSIGN = 0x25;

    public static boolean isErrorPassSetAns(String ans) {
        return ans.startsWith("%" + GETALLSETTINGS + "\04");
    }
    
    public static boolean isBadConnectionError(String ans) {
        return ans.startsWith("%" + GETALLSETTINGS + "%");
    }
    
    public static boolean isUnknownCommandError(String ans) {
        if(ans.charAt(0) == '%'){
            byte[] b = ans.getBytes(StandardCharsets.UTF_8);
            return b[b.length - 1] == 0x03;
        } else{
            return false;
        }
    }

    public static boolean isErrorAnswer(String mes) {
        return mes.charAt(0) == ERRORSIGN;
    }
    
}
