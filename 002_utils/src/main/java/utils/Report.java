/*
 * Holds int codes for call, SMS, update and settings results, for add, delete and edit actions,
 * for IP or COM connections and for the four report types.
 */
package utils;

public class Report {
	public static final int CALL_OK=0;
	public static final int CALL_ERROR=1;
	public static final int CALL_FAILED=2;
	
	public static final int SMS_OK=0;
	public static final int SMS_FAILED=1;
	
	/**
	 * Update codes start at 2, while the other groups reuse 0 and up, so a code means something
	 * only within its group.
	 */
	public static final int UPD_OK = 2;
	public static final int UPD_FAILED = 3;
	public static final int UPD_ERROR = 4;
	public static final int UPD_PASSERROR = 5;
	public static final int UPD_UPG = 6;
	
	public static final int SETTINGS_OK = 0;
	public static final int SETTINGS_ERROR = 1;
	public static final int SETTINGS_FAILED = 2;
	public static final int SETTINGS_PASSERROR = 3;
	public static final int SETTINGS_UPGRADE = 4;
	
	public static final int ADD = 0;
	public static final int DELETE = 1;
	public static final int EDIT = 2;
	
	public static final int IP = 1;
	public static final int COM = 0;
	public static final int TYPECALL=0;
	public static final int TYPESMS=1;
	public static final int TYPEUPD=2;
	public static final int TYPESET=3;
}
