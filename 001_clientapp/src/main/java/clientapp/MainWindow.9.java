package clientapp;

import enums.ServiceMessageType;
import enums.StandardError;

import gui.ButtonColumn;
import gui.DeliveryPanel;
import gui.DescriptionCellEditor;
import gui.SmsAtmDialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.Label;
import java.util.List;
import java.util.Map;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import org.jdesktop.swingx.JXDatePicker;

import ui.CheckboxRenderer;
import ui.DefaultTableHeaderCellRenderer;
import ui.VertHeaderRenderer;
import utils.Pair;
import utils.PasswordUtils;

public class MainWindow extends javax.swing.JFrame implements javax.swing.event.TableModelListener
{
private static long lastCheckLogin = 0;
public static String user_name = null;

private static List<String> access_set = null;
private static String access = null;
private static String enc_comm = null;
private static String mod_modem_set = null;
private static String update_set = null;
private static String add_delete_modem = null;      // proverka dlya dobavleniya
private static String firm_upgrade = null;
private static String user_pass = null;

//metod dlya ispravleniya ugolkov nazvanij tablic-otchetov
public static void resetDevicesTable()
  {
   SwingUtilities.invokeLater (new Runnable()
      {
      public void run()
         {
         //ustanovka vertikal'nyh rendererov zagolovkov
         devicesTable.getColumnModel().getColumn (3).setHeaderRenderer (new VertHeaderRenderer());
         devicesTable.getColumnModel().getColumn (5).setHeaderRenderer (new VertHeaderRenderer());
         devicesTable.getColumnModel().getColumn (8).setHeaderRenderer (new VertHeaderRenderer());
         devicesTable.getColumnModel().getColumn (6).setHeaderRenderer (new VertHeaderRenderer());
         devicesTable.getColumnModel().getColumn (9).setHeaderRenderer (new VertHeaderRenderer());
         devicesTable.getColumnModel().getColumn (10).setHeaderRenderer (new VertHeaderRenderer());
         devicesTable.getColumnModel().getColumn (11).setHeaderRenderer (new VertHeaderRenderer());
         devicesTable.getColumnModel().getColumn (15).setHeaderRenderer (new VertHeaderRenderer());
         devicesTable.getColumnModel().getColumn (16).setHeaderRenderer (new VertHeaderRenderer());
         devicesTable.getColumnModel().getColumn (17).setHeaderRenderer (new VertHeaderRenderer());
         devicesTable.getColumnModel().getColumn (18).setHeaderRenderer (new VertHeaderRenderer());
         devicesTable.getColumnModel().getColumn (19).setHeaderRenderer (new VertHeaderRenderer());

         //ustanovka vredera
         int [] hor = {0, 1, 2, 4, 7, 12, 13, 14};

         DefaultTableHeaderCellRenderer dth = new DefaultTableHeaderCellRenderer();
         dth.setFont (new Font ("Arial", Font.BOLD, 12));
         DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
         centerRenderer.setHorizontalAlignment (SwingConstants.CENTER);
         for (int i = 0; i < devicesTable.getColumnModel().getColumnCount(); i++)
             {
             //stolbcy 3 i 4 ostavlyaem s rendererom po umolchaniyu
             if (i == 3 || i == 4) continue;

             devicesTable.getColumnModel().getColumn (i).setCellRenderer (centerRenderer);
             }
         for (int aHor : hor)
             {
             devicesTable.getColumnModel().getColumn (aHor).setHeaderRenderer (dth);
             }
         devicesTable.getTableHeader().setBackground (new Color (160, 166, 170));
         devicesTable.getTableHeader().setForeground (Color.WHITE);
         devicesTable.setAutoResizeMode (JTable.AUTO_RESIZE_ALL_COLUMNS);
         }
      });
  } // end of resetDevicesTable

// ustanovka uglovkov dlya novyh ustrojstv
static void resetNewDevsHeader()
  {
   SwingUtilities.invokeLater (new Runnable()
      {
      public void run()
         {
         DefaultTableHeaderCellRenderer dth5 = new DefaultTableHeaderCellRenderer();
         dth5.setFont (new Font ("Arial", Font.BOLD, 12));
         DefaultTableCellRenderer centerRenderer5 = new DefaultTableCellRenderer();
         centerRenderer5.setHorizontalAlignment (SwingConstants.CENTER);
         for (int i = 0; i < newDevsTable.getColumnModel().getColumnCount(); i++)
             {
             if (i == 5) continue;
             newDevsTable.getColumnModel().getColumn (i).setCellRenderer (centerRenderer5);
             }
         for (int i2 = 0; i2 < newDevsTable.getColumnCount(); i2++)
             {
             newDevsTable.getColumnModel().getColumn (i2).setHeaderRenderer (dth5);
             }
         newDevsTable.getTableHeader().setBackground (new Color (160, 166, 170));
         newDevsTable.getTableHeader().setForeground (Color.WHITE);
         int[] width5 = {106, 150, 60, 60, 239, 115, 128, 100, 70};
         newDevsTable.setAutoResizeMode (JTable.AUTO_RESIZE_ALL_COLUMNS);
         for (int i3 = 0; i3 < width5.length; i3++)
             newDevsTable.getColumnModel().getColumn (i3).setPreferredWidth (width5[i3]);
         newDevsTable.getColumnModel().getColumn (4).setCellEditor (new DescriptionCellEditor (100, null));
         newDevsTable.getColumnModel().getColumn (6).setCellEditor (new DescriptionCellEditor (22, "[0-9.:]"));
         newDevsTable.getColumnModel().getColumn (5).setCellRenderer (new CheckboxRenderer());
         newDevsTable.getTableHeader().setReorderingAllowed (false);

         //knopki naznachaem tol'ko v tom sluchae, esli tekushchij polzovatel' avtorizovan
         if (!loginPanel.isVisible() && addModem())
             {
             new ButtonColumn (newDevsTable, HostConnection.addAction, 2, true);
             new ButtonColumn (newDevsTable, HostConnection.rejAction, 3, false);
             }
         }
      });
  }

static boolean flagModem = false;

// metod dostupa
public static boolean addModem()
    {
    if (user_name != null && user_pass != null && System.currentTimeMillis() - lastCheckLogin > 5 * 60 * 1000)
        {
        try
            {
            Pair<Map<String, Integer>, List<String>> access_set_query = DBHelper.addQuery (ServiceMessageType.ACCESS, user_name + "@@@" + PasswordUtils.encrypt (user_pass));
            access_set = access_set_query.getValue();
            Map<String, Integer> map = access_set_query.getKey();
            if (access_set.isEmpty())
                {
                log ("No such account for addition modem: name=" + user_name);
                HostConnection.disconnect();
                if (!isLoginShowing()) showLoginStat (true, "add modem");
                return false;
                }
            else
                {
                String[] values = access_set.get (0).split("###");
                access = DBHelper.getOrDefault (values, map, "access");
                if (access.equals ("1"))
                    {
                    enc_comm = DBHelper.getOrDefault (values, map, "enc_com");
                    mod_modem_set = DBHelper.getOrDefault (values, map, "mod_modem_set");
                    update_set = DBHelper.getOrDefault (values, map, "update_set");
                    add_delete_modem = DBHelper.getOrDefault (values, map, "add_delete_modem");
                    firm_upgrade = DBHelper.getOrDefault (values, map, "firm_upgrade");
                    if (add_delete_modem.equals ("1"))
                        {
                        lastCheckLogin = System.currentTimeMillis();
                        return true;
                        }
                    return false;
                    }
                else if (access.equals ("0"))
                    {
                    lastCheckLogin = System.currentTimeMillis();
                    return true;
                    }
                else return false;
                }
            }
        catch (Exception ex)
            {
            log (StandardError.SERVER, ex);
            return false;
            }
        }
    else
        {
        return add_delete_modem != null && add_delete_modem.equals ("1") || "0".equals (access);
        }
    }

public JTextField actualDay;
public static JCheckBox actualOn;
public static JCheckBox autoCSQ;
private JLabel AutoCSQLabel1;
private JLabel AutoCSQLabel12;
private JLabel AutoCSQLabel2;
public JTextField autoTime;
public JTextField autoTime1;
public static JButton SaveDesc;
private JLabel addrLabel;
private JLabel addrLabel1;
private JLabel addrLabel2;
private JLabel addrLabel3;
private JCheckBox addressCheck;
private static JTextField afterField;
private JLabel afterMin;
private JLabel afterText;
private JRadioButton allCommandsRadio;
private JRadioButton allConnectionsRadio;
protected static JRadioButton allWarnings;
private JTextField balNumberField;
private JLabel balNumberLabel;
private Label buildVersion;
private ButtonGroup buttonGroup1;
private JMenuItem callDevice;
private JRadioButton callsRadio;
private JCheckBox ccidCheck;
public static JDialog changeDialog;
private JButton clearGprsCsqDateButton;
private JLabel clockLabel;
private JLabel clockLabel1;
private JLabel clockLabel2;
private JLabel clockLabel3;
private JComboBox commandTypeCombo;
private JRadioButton commandsRadio;
protected static JRadioButton warnRadio;
public static JDialog commandsReportDialog;
private ButtonGroup conTypeGroup;
private JButton confCancel;
private JLabel confIcon;
private JLabel confIcon1;
private static JLabel confMessage;
private JButton confOk;
public static JDialog confirmDialog;
private JCheckBox connCheck;
private JRadioButton connectionsRadio;
private ButtonGroup csdGroup;
public static JLabel curLabel;
private JPanel curPanel;
private JPanel curNewPanel;
private JLabel dbStatsLabel;
private ButtonGroup delModeGroup;
private JPanel delPanel;
private static JTextField delPhoneField;
private static JTextField mailField;
private JLabel delPhoneText;
public static JLabel delSetSavedLabel;
private static JTextField delSinceHField;
private static JTextField delMailSinceHField;
private static JTextField delSinceMField;
private static JTextField delMailSinceMField;
private static JTextField delTillHField;
private static JTextField delMailTillHField;
private static JTextField delTillMField;
private static JTextField delMailTillMField;
private static JCheckBox delTimeCheck;
private static JCheckBox delTimeCheck2;
private JMenuItem deleteDevice;
private JLabel deliveryHeaderLabel;
private static JCheckBox smsSendBox;
private static JCheckBox mailSendBox;
protected JPanel deliveryPanel;
private JCheckBox descrCheck;
private JCheckBox devCheck;
private JLabel devStatsLabel;
public static JDialog devicesReportDialog;
public static JTable devicesReportTable;
public static JTable devicesTable;
private JMenuItem editDevice;
public static JCheckBox enableGpioStateListener;
public static JCheckBox enablePeriodSavingCsqData;
public static JCheckBox enablePeriodSavingGprsData;
public static JButton enterButton;
public static JRadioButton enterRadio;
private JLabel errLabel;
private static JLabel errMessage;
private JButton errOk;
public static JDialog errorDialog;
private JButton excelDevicesReportButton;
public static JDialog fileChooser;
private JCheckBox firmCheck;
private JRadioButton firmRadio;
public static JFileChooser firmwareFileChooser;
private static JXDatePicker firstDateField;
private static JXDatePicker firstDateField1;
public static JButton formReportButton;
public static JButton formReportButton1;
private JLabel fromLabel;
private JLabel fromLabel1;
private JButton generateCsqReport;
private JLabel generateCsqReportWithinLabel;
public static JDialog gprsReportDialog;
public static JTable gprsTable;
private JButton gprsToExcelButton;
private JButton gprsToXmlButton;
private ButtonGroup identGroup;
private JCheckBox imeiCheck;
private ButtonGroup immedGroup;
public static JButton inputCancelButton;
public static JDialog inputDialog;
public static JPasswordField inputField;
public static JButton inputOkButton;
public static JDialog instantDialog;
public static JProgressBar instantProgress;
private JLabel irzLabel;
private JLabel irzLabel1;
private JLabel irzLabel2;
private JLabel irzLabel3;
private JLabel jLabel10;
private JLabel jLabel11;
private JLabel jLabel20;
private JLabel jLabel21;
private JLabel jLabel6;
private JLabel jLabel7;
private JLabel jLabel9;
private JLabel since2;
private JLabel till2;
private JLayeredPane jLayeredPane1;
private JLayeredPane jLayeredPane4;
private JMenuItem jMenuItem1;
private JPanel jPanel1;
private JPanel jPanel10;
private JPanel jPanel11;
private JPanel jPanel12;
private JPanel jPanel13;
private JPanel jPanel14;
private JPanel jPanel15;
private JPanel jPanel16;
private JPanel jPanel17;
private JPanel jPanel20;
private JPanel jPanel21;
private JPanel jPanel22;
private JPanel jPanel23;
private JPanel jPanel26;
private JPanel jPanel27;
private JPanel jPanel3;
private JPanel jPanel9;
private JPanel jPanelStatisticSettings;
public static JScrollPane jScrollPane1;
private JScrollPane jScrollPane2;
public static JScrollPane jScrollPane3;
public static JScrollPane jScrollPane6;
private static JScrollPane jScrollPane9;
private JSeparator jSeparator13;
private JSeparator jSeparator2;
private JSeparator jSeparator4;
private JSlider jSlider2;
private JSlider jSlider3;
public static JTabbedPane jTabbedPane1;
private JComboBox languageBox1;
private JCheckBox licenseBox;
private JButton licenseCancel;
private static JDialog licenseDialog;
private JComboBox licenseLangBox;
private JButton licenseOk;
private static JTextPane licensePane;
private JPanel licensePanel;
private JMenuItem loadSettings;
public static JCheckBox loggirovanie;
public static JPanel loginPanel;
private JButton messOk;
public static JDialog messageDialog;
private static JLabel messageText;
private ButtonGroup modeGroup;
private JTextField mySqlIpField;
private JLabel mySqlIpLabel;
private JLabel mySqlLabel;
private JTextField mySqlPortField;
private JLabel mySqlPortLabel;
private JLabel mySqlPortLabel1;
private JTextField nameField;
private JLabel nameLabel;
public static JPanel newDevsPanel;
private JRadioButton newDevsRadio;
public static JTable newDevsTable;
public static JLabel noConnLabel;
public static JLabel noIrzConnLabel;
public static JRadioButton notEnterRadio;
public static JPanel notSavedPanel;
private static JCheckBox onlineInfCheck;
private JTextField opApnField;
private JLabel opApnLabel;
private JButton opCancelButton;
private JButton opCreateButton;
private JTextField opLoginField;
private JLabel opLoginLabel;
private JTextField opNameField;
private JLabel opNameLabel;
private JTextField opPassField;
private JLabel opPassLabel;
public static JFileChooser openConfFCh;
private JDialog operCreateDialog;
private JPanel operCreatePanel;
private JPopupMenu operPopup;
private JCheckBox otapCheck;
private JPanel paramsPanel;
private ButtonGroup passButtonGroup;
private JPasswordField passField;
private ButtonGroup passGroup;
private JLabel passLabel;
public static JPanel passPanel;
private JCheckBox phoneCheck;
public static JPopupMenu rPopUp;
private JLabel radiofidLabel;
private JLabel radiofidLabel1;
private JLabel radiofidLabel2;
private JLabel radiofidLabel3;
private JLabel rawSmsBut;
private JLabel addAllButton;
private JLabel rejAllButton;
private static JDialog rawSmsDialog;
private JTextField refreshField;
private JLabel refreshLabel;
public static JCheckBox remBox;
private JButton remote2excelButton;
private JButton remote2xmlButton;
public static JDialog remoteDialog;
public static JTable remoteReportTable;
private JMenuItem remoteSettings;
private JPanel report1Panel;
private JPanel report1Panel1;
private JPanel report2HeaderPanel;
private ButtonGroup reportGroup;
private JPanel reportHeaderPanel;
private JLabel reportLabel;
private JLabel reportLabel1;
private JPanel reportsPanel;
private static JCheckBox saveCheck;
public static JFileChooser saveConfigFileChooser;
private JLabel saveCurStateIc;
private JButton saveDelSetBut;
private static JDialog savePassDialog;
public static JFileChooser saveReportFileChooser;
private JButton saveSearchSet;
private JButton saveSysButton1;
public JTextField savingCsqDataPeriod;
private JLabel savingCsqDataPeriodLabel;
public JTextField savingGprsDataPeriod;
private JLabel savingGprsDataPeriodLabel;
private JLabel savingPeriodLabel;
private JLabel savingPeriodLabel1;
private JScrollPane scrollPanes;
private JLabel searchButton;
private JLabel searchNewButton;
private JTextField searchField;
private JTextField searchNewField;
private JLabel searchSetButton;
private JDialog searchSetDialog;
private static JXDatePicker secondDateField;
private static JXDatePicker secondDateField1;
private JLabel sekLabel;
private JLabel selDescrLabel;
public static JTextField selDescription;
public static JTextField selImei;
private JLabel selImeiLabel;
private JMenuItem sendCommand;
public static JDialog sendCommandDialog;
private JCheckBox servAddressCheck;
private JLabel servConnectLabel;
private JLabel servConnectLabel1;
private static JPanel servConnectPanel;
private JLabel servHeaderLabel1;
private JLabel servHeaderLabel2;
private JPanel servHeaderPanel;
private ButtonGroup servNumGroup;
private JPanel servSetInTab;
protected JPanel servSetTab;
protected DeliveryPanel servDelTab;
private JTextField serverIPField;
private JTextField serverPortField;
private JMenuItem setPass;
private JRadioButton setRadio;
private JLabel settingsSavedLabel;
private JLabel showColumnsBut;
private static JDialog showColumnsDialog;
private JCheckBox simCheck;
private ButtonGroup singleReportGroup;
private JMenuItem smsATM;
private static SmsAtmDialog smsATMDialog;
public static JLabel smsProgrIcon;
public static JLabel smsProgrLabel;
private static JFrame smsProgressFrame;
private JRadioButton smsRadio;
private static JPanel sqlConnectPanel;
private JTextField sqlNameField;
private JLabel sqlNameLabel;
public static JLabel sqlNoConnLabel;
private JPasswordField sqlPassField;
private JLabel sqlPassLabel;
private JCheckBox sqlSaveCheck;
private JButton statisticSettingsCancelButton;
public static JDialog statisticSettingsDialog;
private JButton statisticSettingsDialogButton;
private JButton statisticSettingsSaveButton;
private JButton stopInstant;
private JLabel support;
private JLabel support1;
private JLabel support2;
private JLabel support3;
private ButtonGroup sysConfButtonGroup;
private ButtonGroup tc65Group;
private JPanel tc65Panel;
private JLabel telExample;
private JLabel tillLabel;
private JLabel tillLabel1;
private JCheckBox timeCheck;
private JLabel trafficWarning;
public static JLabel unsavedLabel;
private ButtonGroup updButtonGroup;
private ButtonGroup updButtonGroup1;
private static JDialog updDialog;
private JMenuItem updateDevice;
public static JLabel validDataLabel;
private JDialog waitDialog;
private JButton xmlDevicesReportButton;
}
