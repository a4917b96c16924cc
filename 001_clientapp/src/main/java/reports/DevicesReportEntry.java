/*
 * Records one add, delete or edit action on a device, with its identity, phones, firmware fields
 * and one address string. The constructor builds that address from an endpoint and a number, and
 * the type flag sets how they are joined.
 */
package reports;

public class DevicesReportEntry {
    public long date;
    public int action;
    public String IMEI;
    public String description;
    public boolean tc65;
    public boolean type;
    public String address;
    public String phone1;
    public String phone2;
    public String firmRev;
    public String otap;
    public String devType;
    
    /**
     * Values for the action field.
     */
    public static final int ADD = 0;
    public static final int DELETE = 1;
    public static final int EDIT = 2; 
    
    public static final int IP = 1;
    public static final int COM = 0;
    
    /**
     * Values for the type field, which selects the address format in the constructor.
     */
    public static final boolean IPTYPE = true;
    public static final boolean COMTYPE = false;
    
    public DevicesReportEntry(long date, int action, String imei, String desc, boolean tc65, boolean type, String ip_com, int port_br, String phone1, String phone2,
            String firmRev, String otap, String devType) {
        this.date = date;
        this.action = action;
        this.IMEI = imei;
        this.description = desc;
        this.tc65 = tc65;
        this.type = type;
        
        // IP entries are joined with a colon and the others with a comma. For example, ip_com
        // "COM3" with port_br 9600 and type false gives "COM3, 9600".
        if(type) {
            address = ip_com + ":" + port_br;
        }
        else {
            address = ip_com + ", " + port_br; 
        }
        this.phone1 = phone1;
        this.phone2 = phone2;
        this.firmRev = firmRev;
        this.otap = otap;
        this.devType = devType;
    }
}
