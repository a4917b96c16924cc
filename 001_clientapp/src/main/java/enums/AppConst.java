package enums;

public class AppConst {

   public static final String ENABLE_GPRS_DATA_STORE = "ENABLE_GPRS_DATA_STORE";
   public static final String ENABLE_CSQ_DATA_STORE = "ENABLE_CSQ_DATA_STORE";
   public static final String GPRS_DATA_PERIOD_STORE = "GPRS_DATA_PERIOD_STORE";
   public static final String CSQ_DATA_PERIOD_STORE = "CSQ_DATA_PERIOD_STORE";
   /**
    * The separators are backslashes, the Windows form.
    */
   public static final String ACC_DB_FILE_NAME = "acc\\db.ini";
   public static final String ACC_SERV_FILE_NAME = "acc\\serv.ini";
   /**
    * Matches the pattern of RemoteReportTableModel.df.
    */
   public static final String DEFAULT_DATE_FORMAT = "dd.MM.yyyy HH:mm:ss";
}
