/*
 * Stores one command sent to a device, with its answer and retry state, and decides whether that
 * exchange is finished. The constructor re-encodes the answer only for command 21. isComplete then
 * weighs the attempts, error flag, answer date and answer length against maxRemAttempts.
 */
package reports;

import java.nio.charset.Charset;

public class CommandReportEntry {
    /**
     * Attempts must exceed this before the command counts as given up, so 3 or more attempts make
     * isComplete true.
     */
    public static final int maxRemAttempts = 2;
    
    public long comDate;
    public int comId;
    public byte[] com;
    public long ansDate;
    public byte[] ans;
    public boolean error;
    public long entryId;
    public int attempts;
    public long queued;
    public String imei;
    public String description;
    public String protVer;
    
    public CommandReportEntry(long comDate, int comId, byte[] com, long ansDate, byte[] ans, boolean error, long entryId, int attempts,
            long queued, String imei, String description, String protVer) {
        
        this.comDate = comDate;
        this.comId = comId;
        this.com = com;
        this.ansDate = ansDate;
        
        // command 21 answers in Cp1251 text
        if(comId == 21) {
            // The Cp1251 text is re-encoded with the platform default charset, so the stored bytes
            // follow that charset rather than Cp1251.
            String dtm = new String(ans, Charset.forName("Cp1251"));
            byte[] win1251 = dtm.getBytes();
            this.ans = win1251; 
        }else{
            this.ans = ans;
        }
        
        this.error = error;
        
        this.entryId = entryId;
        this.attempts = attempts;
        this.queued = queued;
        this.imei = imei;
        this.description = description;
        
        this.protVer = protVer;
    }
    
    public boolean isComplete() {
        // True when attempts exceed 2, an error is recorded, or an answer date is set. For command
        // 21 the answer must also be non-empty, so a dated but empty answer stays pending.
        return attempts > maxRemAttempts || error || (ansDate != 0 && (comId != 21 || ans.length != 0));
    }
}
