/*
 * Represents one remote operation on a device (a call, SMS, update or settings change) with its
 * date, result code and entry type. It also turns a type and result pair into a localized label
 * from MainWindow.language. A result code only has meaning together with its entry type, because
 * the same number stands for different outcomes in different types. getResultLabel therefore
 * switches on type first and then on result, and it returns an empty string for any unknown type
 * or result.
 */
package reports;

import clientapp.MainWindow;

public class RemoteReportEntry {
    /**
     * Entry types. RAWSMS is negative and is labelled exactly like SMS.
     */
    public static final int CALL = 0;
    public static final int UPDATE = 2;
    public static final int SETTINGS = 3;
    public static final int SMS = 1;
    public static final int RAWSMS = -1;
    
    public static final int CALLOK = 0;
    public static final int CALLERROR = 1;
    public static final int CALLFAILED = 2;
    
    /**
     * PDU SMS results belong to UPDATE entries and take codes 0 and 1, so the update codes below
     * start at 2 and the whole update range 0 to 6 has no clashes.
     */
    public static final int PDUSMSOK = 0;
    public static final int PDUSMSFAILED = 1;
    
    public static final int UPDOK = 2;
    public static final int UPDFAILED = 3;
    public static final int UPDERROR = 4;
    public static final int UPDPASSERROR = 5;
    public static final int UPD_UPG = 6;
    
    /**
     * Settings results reuse codes 0 to 4, which overlap the call and SMS codes.
     */
    public static final int SETTINGSOK = 0;
    public static final int SETTINGSERROR = 1;
    public static final int SETTINGSFAILED = 2;
    public static final int SETTINGSPASSERROR = 3;
    public static final int SETTINGS_UPGRADE = 4;
    
    public static final int SMSOK = 0;
    public static final int SMSERROR = 1;
    
    public long date;
    /**
     * Read through entryType, using the constant groups above.
     */
    public int result;
    public String IMEI;
    public String description;
    public int entryType;
    
    public RemoteReportEntry(long date, String imei, String description, int result, int entryType) {
        this.date = date;
        this.IMEI = imei;
        this.description = description;
        this.entryType = entryType;
        this.result = result;
    }
    
    /**
     * Result 2, for example, gives index 193 for a CALL entry, 112 for an UPDATE entry and 196 for
     * a SETTINGS entry. Several outcomes share text: CALLOK, UPDOK and SETTINGSOK all map to 112.
     */
    public static String getResultLabel(int entryType, int result) {
        String label;
        
        switch(entryType) {
            case(RemoteReportEntry.CALL): 
                switch(result) {
                    case(CALLOK): 
                        label = MainWindow.language[112];
                        break;
                    case(CALLERROR): 
                        label = MainWindow.language[192];
                        break;
                    case(CALLFAILED): 
                        label = MainWindow.language[193];
                        break;
                    default:
                        label = "";
                        break;
                }
                break;
            // Both SMS types fall through to one inner switch, so raw and normal SMS entries get
            // identical labels.
            case(RemoteReportEntry.SMS):
            case(RemoteReportEntry.RAWSMS):
                switch(result) {
                    case(SMSOK): 
                        label = MainWindow.language[194];
                        break;
                    case(SMSERROR): 
                        label = MainWindow.language[195];
                        break;
                    default:
                        label = "";
                        break;
                }
                break;
            case(RemoteReportEntry.UPDATE):                         
                switch(result) {
                    // Codes 0 and 1 reuse the SMS labels 194 and 195, so the PDU SMS step of an
                    // update reads like a plain SMS result.
                    case(RemoteReportEntry.PDUSMSOK):                         
                        label = MainWindow.language[194];
                        break;
                    case(RemoteReportEntry.PDUSMSFAILED):                         
                        label = MainWindow.language[195];
                        break;
                    case(RemoteReportEntry.UPDOK):                         
                        label = MainWindow.language[112];
                        break;
                    case(RemoteReportEntry.UPDFAILED):                         
                        label = MainWindow.language[196];
                        break;   
                    case(RemoteReportEntry.UPDERROR):                         
                        label = MainWindow.language[473];
                        break;
                    case(RemoteReportEntry.UPDPASSERROR):                         
                        label = MainWindow.language[185];
                        break; 
                    case(RemoteReportEntry.UPD_UPG):
                        label = MainWindow.language[454];
                        break;
                    default:                         
                        label = "";
                        break;   
                } 
                break;
            // Pairs up with the update codes: SETTINGSERROR and UPDERROR both give 473,
            // SETTINGSFAILED and UPDFAILED give 196, the two password errors give 185, and the two
            // upgrade codes give 454.
            case(RemoteReportEntry.SETTINGS):                 
                switch(result) {
                    case(RemoteReportEntry.SETTINGSOK):                         
                        label = MainWindow.language[112];
                        break;
                    case(RemoteReportEntry.SETTINGSERROR):                         
                        label = MainWindow.language[473];
                        break;
                    case(RemoteReportEntry.SETTINGSFAILED):                         
                        label = MainWindow.language[196];
                        break;
                    case(RemoteReportEntry.SETTINGSPASSERROR):                         
                        label = MainWindow.language[185];
                        break;
                    case(RemoteReportEntry.SETTINGS_UPGRADE):                         
                        label = MainWindow.language[454];
                        break;
                    default:
                        label = "";
                        break;   
            }
            break;
            // Any other entry type gets an empty label instead of an exception.
            default:
                label = "";
                break;
        }
        
        return label;
    }
}
