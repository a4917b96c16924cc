package com.model;

public class Report {

    public static final int ADD = 0;
    public static final int DELETE = 1;
    public static final int EDIT = 2;

    public static final int TYPEUSSD = -1; /* test number or query for USSD test */
    public static final int TYPECALL = 0;  /* call and hang */
    public static final int TYPESMS = 1;   /* send SMS & wait for response */
    public static final int TYPEUPD = 2;   /* GPRS update */
    public static final int TYPESET = 3;   /* set modem */

    public static int parseReport(String value){
        String s = value.toLowerCase();
        // Checks run in this order and the first match wins, so "sms set" gives TYPESMS. Text with
        // no keyword throws rather than falling back to a type.
        if(s.contains("ussd"))
            return TYPEUSSD;
        else if(s.contains("call"))
            return TYPECALL;
        else if(s.contains("sms"))
            return TYPESMS;
        else if(s.contains("frm") || s.contains("firm"))
            return TYPEUPD;
        else if(s.contains("set"))
            return TYPESET;
        else throw new UnsupportedOperationException("String '" + value + "' doesn't contain any report types");
    }
}
