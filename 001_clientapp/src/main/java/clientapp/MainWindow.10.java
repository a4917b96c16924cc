package clientapp;

import enums.StandardError;
import gui.ChangeDialog;
import gui.CommandsReportDialog;
import gui.DeliveryPanel;
import gui.LineWrapTableCellRenderer;
import gui.RawSmsDialog;
import gui.SavePassDialog;
import gui.SendCommandDialog;
import gui.SetComProgress;
import gui.ShowColumnsDialog;
import gui.UpdDialog;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import org.jdesktop.swingx.JXDatePicker;
import ui.DefaultTableHeaderCellRenderer;
import utils.ServerSettings;

public class MainWindow extends JFrame implements TableModelListener {

	private final Map<String, Locale> localeMap = Map.of(
			"english", new Locale("en-US"),			
			"русский", new Locale("ru"));
	
	public static String[] language = new String[479];
	static String selectedLang = null;
	public static ServerSettings serverSettings = null;
	public static SetComProgress scp = null;
	public static gui.CommandsReportDialog crd = null;
	public static gui.CommandsReportDialog crdg = null;

	public static JCheckBox actualOn;
	public static JCheckBox autoCSQ;
	private JLabel AutoCSQLabel1;
	private JLabel AutoCSQLabel12;
	private JLabel AutoCSQLabel2;
    public static JButton SaveDesc;
	private JLabel addrLabel;
    private JLabel addrLabel1;
	private JLabel addrLabel2;
	private JLabel addrLabel3;
	private JCheckBox addressCheck;
	private JLabel afterMin;
	private JLabel afterText;
	private JRadioButton allCommandsRadio;
	private JRadioButton allConnectionsRadio;
	protected static JRadioButton allWarnings;
	private JLabel balNumberLabel;
	private JMenuItem callDevice;
	private JRadioButton callsRadio;
	private JCheckBox ccidCheck;
	public static JDialog changeDialog;
	private JButton clearGprsCsqDateButton;
	private JComboBox commandTypeCombo;
	private JRadioButton commandsRadio;
	protected static JRadioButton warnRadio;
	private JButton confCancel;
	private JButton confOk;
	private JCheckBox connCheck;
	private JRadioButton connectionsRadio;
	public static JLabel curLabel;
	private JLabel dbStatsLabel;
	private JLabel delPhoneText;
	public static JLabel delSetSavedLabel;
	private static JCheckBox delTimeCheck;
	private static JCheckBox delTimeCheck2;
	private JMenuItem deleteDevice;
	private JLabel deliveryHeaderLabel;
	private static JCheckBox smsSendBox;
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
	private JButton errOk;
	private JButton excelDevicesReportButton;
	private JCheckBox firmCheck;
	private JRadioButton firmRadio;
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
	private JCheckBox imeiCheck;
	public static JButton inputCancelButton;
	public static JButton inputOkButton;
	public static JDialog instantDialog;
	private JLabel irzLabel;
	private JLabel irzLabel1;
	private JLabel irzLabel2;
	private JLabel irzLabel3;
	private JLabel jLabel10;
	private JLabel jLabel20;
	private JLabel jLabel21;
	private JLabel jLabel7;
	private JLabel since2;
	private JLabel till2;
	public static JTabbedPane jTabbedPane1;
	private JCheckBox licenseBox;
	private JButton licenseCancel;
	private JButton licenseOk;
	private static JTextPane licensePane;
	private JMenuItem loadSettings;
	public static JCheckBox loggirovanie;
	public static JPanel loginPanel;
	private JButton messOk;
	private JLabel mySqlLabel;
	private JLabel mySqlPortLabel1;
	private JLabel nameLabel;
	private JRadioButton newDevsRadio;
	public static JTable newDevsTable;
	public static JLabel noConnLabel;
	public static JLabel noIrzConnLabel;
	public static JRadioButton notEnterRadio;
	private static JCheckBox onlineInfCheck;
	private JLabel opApnLabel;
	private JButton opCancelButton;
	private JButton opCreateButton;
	private JLabel opLoginLabel;
	private JLabel opNameLabel;
	private JLabel opPassLabel;
	private JDialog operCreateDialog;
	private JCheckBox otapCheck;
	private JLabel passLabel;
	private JCheckBox phoneCheck;
	private JLabel rawSmsBut;
	private JLabel addAllButton;
	private JLabel rejAllButton;
	private static JDialog rawSmsDialog;
	private JLabel refreshLabel;
	public static JCheckBox remBox;
	private JButton remote2excelButton;
	private JButton remote2xmlButton;
	public static JTable remoteReportTable;
	private JMenuItem remoteSettings;
	private JLabel reportLabel;

	private JLabel support;

	static void resetRemoteHeader(){		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				remoteReportTable.getTableHeader().setBackground(new Color(160, 166, 170));
				remoteReportTable.getTableHeader().setForeground(Color.WHITE);
				remoteReportTable.getTableHeader().setFont(new Font("Arial", Font.PLAIN, 12));
				int[] width4 = new int[] {126, 110, 247, 201};
				remoteReportTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
				for (int i = 0; i < width4.length; i++) {
					remoteReportTable.getColumnModel().getColumn(i).setPreferredWidth(width4[i]);
					remoteReportTable.getColumnModel().getColumn(i).setWidth(width4[i]);
				}
				DefaultTableCellRenderer centerRenderer4 = new LineWrapTableCellRenderer();
				centerRenderer4.setHorizontalAlignment(JLabel.CENTER);
				for (int i = 0; i < remoteReportTable.getColumnModel().getColumnCount(); i++) {
					remoteReportTable.getColumnModel().getColumn(i).setCellRenderer(centerRenderer4);
				}
				DefaultTableHeaderCellRenderer dth4 = new DefaultTableHeaderCellRenderer();
				dth4.setFont(new Font("Arial", Font.BOLD, 12));
				for (int i = 0; i < remoteReportTable.getColumnModel().getColumnCount(); i++) {
					remoteReportTable.getColumnModel().getColumn(i).setHeaderRenderer(dth4);	
				}
			}
		});
	}
	

		
	private void setLanguage(String lang, boolean flag) {
		 
		Locale currentLocale = localeMap.getOrDefault(lang, Locale.getDefault()); 
		log(currentLocale.toString());
		selectedLang = lang;
		boolean loginVisible = loginPanel.isVisible();
		String fileName = "lang\\" + lang + ".ini";
		
		try (InputStream is = new FileInputStream(fileName);
			InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
			BufferedReader br = new BufferedReader(isr)) {
			String s;
			
			// each line holds a key, a space, then the text; missing lines become empty
			for (int i = 0; i < language.length; i++) {
				s = br.readLine();
				if (s != null)
					language[i] = s.trim().split(" ", 2)[1];
				else
					language[i] = "";
			}
		} catch (IOException ex) {
			log(StandardError.FILE, ex);
		}
		curLabel.setForeground(Color.RED);
		curLabel.setText(language[448]);

		if (MainWindow.showColumnsDialog != null)
			((ShowColumnsDialog) MainWindow.showColumnsDialog).setLanguage();
		jTabbedPane1.setTitleAt(2, language[33]);
		rawSmsBut.setText(language[60]);
		addAllButton.setText(language[180] + " " + language[475]);
		rejAllButton.setText(language[4] + " " + language[475]);
		support.setText(language[395]);
		support1.setText(language[395]);
		support2.setText(language[395]);
		support3.setText(language[395]);
		imeiCheck.setText(language[22]);
		descrCheck.setText(language[78]);
		connCheck.setText(language[253]);
		addressCheck.setText(language[254]);
		servAddressCheck.setText(language[256]);
		firmCheck.setText(language[95]);
		simCheck.setText(language[98]);
		phoneCheck.setText(language[157]);
		timeCheck.setText(language[209]);
		otapCheck.setText(language[253] + " №");
		devCheck.setText(language[188]);
		ccidCheck.setText(language[239]);
		saveSearchSet.setText(language[210]);
		searchSetDialog.setTitle(language[240]);
		irzLabel.setText(language[478]);
		irzLabel1.setText(language[478]);
		irzLabel2.setText(language[478]);
		irzLabel3.setText(language[478]);
		remoteSettings.setText(language[42]);
		callDevice.setText(language[186]);
		updateDevice.setText(language[91]);
		deleteDevice.setText(language[4]);
		editDevice.setText(language[3]);
		smsATM.setText(language[60]);
		setPass.setText(language[244]);
		sendCommand.setText(language[303]);
		loadSettings.setText(language[342]);
		jTabbedPane1.setTitleAt(1, language[32]);
		servHeaderLabel2.setText(language[401]);
		firstDateField.setLocale(currentLocale);
		firstDateField1.setLocale(currentLocale);
		secondDateField.setLocale(currentLocale);	
		secondDateField1.setLocale(currentLocale);	
		validDataLabel.setText(language[100]);
		noIrzConnLabel.setText(language[323]);
		fromLabel1.setText(language[94]);
		tillLabel1.setText(language[97]);
		formReportButton1.setText(language[126]);
		selDescrLabel.setText(language[78]);
		selImeiLabel.setText(language[22]);
		reportLabel1.setText(language[93]);
		commandTypeCombo.setModel(new DefaultComboBoxModel<>(new String[] { language[349], language[350],
				language[351] }));
		newDevsRadio.setText(language[74]);
		callsRadio.setText(language[197]);
		firmRadio.setText(language[198]);
		smsRadio.setText(language[99]);
		setRadio.setText(language[199]);
		allConnectionsRadio.setText(language[324]);
		allWarnings.setText(language[459]);
		warnRadio.setText(language[459]);
		allCommandsRadio.setText(language[439]);
		commandsRadio.setText(language[309].replace("<br>", " "));
		connectionsRadio.setText(language[324].replace("<br>", " "));
		tillLabel.setText(language[97]);
		fromLabel.setText(language[94]);
		reportLabel.setText(language[93]);
		formReportButton.setText(language[126]);
		((DeviceTableModel) devicesTable.getModel()).modelChanged();
		dbStatsLabel.setText(language[204]);
		devStatsLabel.setText(language[205]);
		setTitle(language[10] + " " + "3.1");
		jTabbedPane1.setTitleAt(0, language[13]);
		((NewDevsTableModel) newDevsTable.getModel()).modelChanged();
		if (MainWindow.rawSmsDialog != null)
			((RawSmsDialog) MainWindow.rawSmsDialog).setLanguage(language);
		if (MainWindow.changeDialog != null)
			((gui.ChangeDialog) MainWindow.changeDialog).setLanguage(language);
		addrLabel.setText("<html><div align=\"right\">" + language[200] + "</div></html>");
		jTabbedPane1.setTitleAt(2, language[33]);
		
		if (serverSettings != null && serverSettings.isTerminal() && HostConnection.isConnected())
			if (jTabbedPane1.getTabCount() > 3)
				jTabbedPane1.setTitleAt(3, language[460]);	
		jLabel20.setText(language[37]);
		jLabel21.setText(language[38]);	
		refreshLabel.setText("<html><div align=\"right\">" + language[47] + "</div></html>");
		addrLabel1.setText(language[200]);
		mySqlLabel.setText(language[314]);
		generateCsqReport.setText(language[411]);
		servHeaderLabel1.setText(language[203]);
		settingsSavedLabel.setText(language[145]);
		delSetSavedLabel.setText(language[145]);
		waitDialog.setTitle(language[45]);
		devicesReportDialog.setTitle(language[39]);
		excelDevicesReportButton.setText(language[81]);
		xmlDevicesReportButton.setText(language[135]);
		((DevicesReportTableModel) devicesReportTable.getModel()).modelChanged();
		remote2xmlButton.setText(language[135]);
		remote2excelButton.setText(language[81]);
		((RemoteReportTableModel) remoteReportTable.getModel()).modelChanged();
		saveReportFileChooser.setDialogTitle(language[90]);
		if (updDialog != null)
			((UpdDialog) updDialog).setLanguage(language);
		gprsReportDialog.setTitle(language[43]);
		trafficWarning.setText(language[392]);
		gprsToExcelButton.setText(language[81]);
		gprsToXmlButton.setText(language[135]);
		((GPRSTableModel) gprsTable.getModel()).modelChanged();
		
		instantDialog.setTitle(language[54]);
		opNameLabel.setText(language[214]);
		balNumberLabel.setText(language[215]);		
		opApnLabel.setText(language[29]);
		opLoginLabel.setText(language[30]);
		opPassLabel.setText(language[31]);
		operCreateDialog.setTitle(language[129]);
		opCreateButton.setText(language[213]);
		opCancelButton.setText(language[1]);
		confOk.setText(language[15]);
		confCancel.setText(language[16]);
		errLabel.setText(language[216] + ":");
		errOk.setText(language[114]);
		messOk.setText(language[114]);
		unsavedLabel.setText(language[241] + " " + language[242]);
		enterRadio.setText(language[184]);
		notEnterRadio.setText(language[243]);
		remBox.setText(language[238]);
		inputOkButton.setText(language[114]);
		inputCancelButton.setText(language[1]);
		saveReportFileChooser.setDialogTitle(language[90]);
		licenseBox.setText(language[234]);
		licenseOk.setText(language[235]);
		licenseCancel.setText(language[1]);
		licensePane.setText(ParseFiles.getLicenseText());
		if (savePassDialog != null)
			((SavePassDialog) savePassDialog).setLanguage(language);
		saveCheck.setText(language[238]);
		passLabel.setText(language[31]);
		nameLabel.setText(language[30]);
		servConnectLabel.setText(language[249]);
		sqlNameLabel.setText(language[30]);
		sqlPassLabel.setText(language[31]);
		servConnectLabel1.setText(language[316]);
		sqlSaveCheck.setText(language[238]);
		enterButton.setText(language[250]);
		smsSendBox.setText("");
		delPhoneText.setText("<html><div align=\"right\">" + language[267] + "</div></html>");
		delTimeCheck.setText(language[265]);
		delTimeCheck2.setText(language[469]);
		till2.setText(language[97]);
		since2.setText(language[94]);
		jLabel7.setText(language[94]);
		jLabel10.setText(language[97]);
		afterText.setText("<html><div align=\"right\">" + language[262] + "</html>");
		afterMin.setText(language[154]);
		onlineInfCheck.setText(language[264]);
		deliveryHeaderLabel.setText(language[266]);
		saveDelSetBut.setText(language[202]);
		smsProgrLabel.setText(language[281]);
		smsProgressFrame.setTitle(language[282]);
		if (MainWindow.rawSmsDialog != null)
			((RawSmsDialog) MainWindow.rawSmsDialog).setLanguage(language);
		
		if (MainWindow.scp != null)
			scp.setLanguage(language);
		if (crd != null)			
			crd.setLanguage(language);
		if (crdg != null)
			crdg.setLanguage(language);
		UIManager.put("FileChooser.cancelButtonText", language[1]);
		UIManager.put("FileChooser.lookInLabelText", language[292]);
		UIManager.put("FileChooser.fileNameLabelText", language[293]);
		UIManager.put("FileChooser.filesOfTypeLabelText", language[294]);
		UIManager.put("FileChooser.acceptAllFileFilterText", language[295]);
		UIManager.put("FileChooser.openButtonText", language[296]);
		UIManager.put("FileChooser.openDialogTitleText", language[296]);
		actualOn.setText(language[403]);
		mySqlPortLabel1.setText(language[404]);
		addrLabel3.setText(language[405]);
		autoCSQ.setText(language[406]);
		AutoCSQLabel12.setText(language[414]);
		generateCsqReportWithinLabel.setText(language[438]);
		AutoCSQLabel2.setText(language[408]);
		addrLabel2.setText(language[407]);
		AutoCSQLabel1.setText(language[413]);
		saveSysButton1.setText(language[202]);
	    SaveDesc.setText(language[415]);
		loggirovanie.setText(language[419]);
		enableGpioStateListener.setText(language[425]);
		statisticSettingsDialogButton.setText(language[429]);
		statisticSettingsSaveButton.setText(language[210]);
		statisticSettingsCancelButton.setText(language[1]);
		
		enablePeriodSavingGprsData.setText(language[426]);
    	enablePeriodSavingCsqData.setText(language[427]);
    	savingCsqDataPeriodLabel.setText(language[404]);
    	savingGprsDataPeriodLabel.setText(language[404]);
    	clearGprsCsqDateButton.setText(language[428]);
    	statisticSettingsDialog.setTitle(language[429]);
    	savingPeriodLabel.setText(language[434]);
    	savingPeriodLabel1.setText(language[434]);
    	noConnLabel.setText(language[6]);
    	if (MainWindow.sendCommandDialog != null)
    		((SendCommandDialog) MainWindow.sendCommandDialog).setLanguage(language);

        updColumnsDisp(ParseFiles.getColumnsShown());

        
		formReportButton1.setEnabled(false);
		DeliveryPanel.setLanguage();
		
		
		if (loginVisible) {
			loginPanel.setVisible(true);
			loginPanel.updateUI();
		}

	}


}
