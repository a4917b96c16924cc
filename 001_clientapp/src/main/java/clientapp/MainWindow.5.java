package clientapp;
import enums.StandardError;
import gui.DeliveryPanel;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.TableModelListener;

import jxl.write.WriteException;
import reports.WriteExcel;
import ui.ConfirmDialog;
import utils.CommonUtils;

public class MainWindow extends javax.swing.JFrame implements TableModelListener {

	static InetAddress SQLIP = null;
	static int SQLPORT = 5010;

	private static long lastCheckLogin = 0;
	
	public static String[] language = new String[479];
	protected static boolean mainMode = true;
	private final static DateFormat df = new SimpleDateFormat("dd.MM.yyyy");

	public static String user_name = null;
	public static Thread authThread = null;
	private static String user_pass = null;

	private static boolean showing = true;
	private JCheckBox addressCheck;
	private JCheckBox ccidCheck;
	public static JDialog confirmDialog;
	private JCheckBox connCheck;
	private JPanel curPanel;
	private JPanel curNewPanel;
	private JCheckBox descrCheck;
	private JCheckBox devCheck;
	public static JTable devicesTable;
	public static JButton enterButton;
	public static JRadioButton enterRadio;
	private JCheckBox firmCheck;
	public static JButton formReportButton1;
	private JCheckBox imeiCheck;

	public static JPasswordField inputField;
	private JLabel irzLabel;

	private JLabel irzLabel1 ;
	private JLabel irzLabel2;
	private JLabel irzLabel3;
	private JLayeredPane jLayeredPane1;
	private JLayeredPane jLayeredPane4;
	public static JScrollPane jScrollPane1;
	public static JScrollPane jScrollPane3;
	public static JTabbedPane jTabbedPane1;
	private JComboBox languageBox1;
	public static JPanel loginPanel;

	private JTextField nameField;
	public static JTable newDevsTable;
	public static JLabel noIrzConnLabel;
	private JDialog operCreateDialog;
	private JCheckBox otapCheck;
	private JPasswordField passField;
	private JCheckBox phoneCheck;
	private JLabel radiofidLabel ;
	private JLabel radiofidLabel1 ;

	private JLabel radiofidLabel2;
	private JLabel radiofidLabel3;
	public static JCheckBox remBox;
	private JPanel report1Panel;
	private JPanel report1Panel1;
	private JPanel reportsPanel;
	private static JCheckBox saveCheck;

	private static JDialog savePassDialog;

	public static JFileChooser saveReportFileChooser ;

	private JTextField searchField;
	private JTextField searchNewField;
	private JDialog searchSetDialog;
	private JCheckBox servAddressCheck;
	private JPanel servHeaderPanel;

	private JPanel servSetInTab;

	protected DeliveryPanel servDelTab;
	private JCheckBox simCheck;
	private JLabel support;
	private JLabel support1;
	private JLabel support2;
	private JLabel support3;
	private JCheckBox timeCheck;
	public static JLabel validDataLabel;

	public static Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
	public static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

	private void formComponentResized(java.awt.event.ComponentEvent evt) {

		int w = getContentPane().getSize().width;
		int h = getHeight();

		jLayeredPane4.setPreferredSize(new Dimension(w, h));
		jLayeredPane4.setSize(jLayeredPane4.getPreferredSize());
		jTabbedPane1.setPreferredSize(new Dimension(w, h));
		jTabbedPane1.setSize(jTabbedPane1.getPreferredSize());

		curPanel.setLocation((w - curPanel.getWidth()) / 2, curPanel.getLocation().y);
		curNewPanel.setLocation((w - curNewPanel.getWidth()) / 2, curNewPanel.getLocation().y);
		languageBox1.setLocation(curPanel.getLocation().x + curPanel.getWidth() - languageBox1.getWidth() - 50,
				languageBox1.getLocation().y);
		jLayeredPane1.setLocation(curPanel.getLocation().x, jLayeredPane1.getLocation().y);

		Dimension contSize = getContentPane().getSize();

		reportsPanel.setLocation(curPanel.getLocation().x + 50,
				contSize.height - 25 - radiofidLabel.getHeight() - reportsPanel.getHeight());
		validDataLabel.setLocation(curPanel.getLocation().x,
				contSize.height - 25 - radiofidLabel.getHeight() - reportsPanel.getHeight() - 20);

		jLayeredPane1.setSize(jScrollPane1.getPreferredSize().width, contSize.height - 25 - radiofidLabel.getHeight()
				- reportsPanel.getHeight() - 20 - 13 - curPanel.getHeight());
		jScrollPane1.setSize(jLayeredPane1.getSize());
		if (!report1Panel.isVisible()) {
			reportsPanel.setLocation(reportsPanel.getLocation().x, reportsPanel.getLocation().y + report1Panel.getHeight());
			validDataLabel.setLocation(curPanel.getLocation().x,
					contSize.height - 25 - radiofidLabel.getHeight() - reportsPanel.getHeight() - 20 + report1Panel.getHeight());
			jLayeredPane1.setSize(jLayeredPane1.getWidth(), jLayeredPane1.getHeight() + report1Panel.getHeight());
			jScrollPane1.setSize(jLayeredPane1.getSize());

		}

		int x = 10;
		int y = contSize.height - radiofidLabel.getHeight() - 28;
		int ix = contSize.width - irzLabel.getSize().width - 10;
		int sx = 10 + radiofidLabel.getSize().width + 30;
		int ex = w / 2 - noIrzConnLabel.getSize().width / 2;

		radiofidLabel.setLocation(x, y);
		irzLabel.setLocation(ix, y);
		support.setLocation(sx, y + 2);
		noIrzConnLabel.setLocation(ex, y + 3);

		servHeaderPanel.setLocation((w - servHeaderPanel.getWidth()) / 2, servHeaderPanel.getLocation().y);

		servSetInTab.setLocation((w - servSetInTab.getWidth()) / 2, servSetInTab.getLocation().y);

		servDelTab.setInnerLocation(w);

		radiofidLabel1.setLocation(x, y);
		irzLabel1.setLocation(ix, y);
		support1.setLocation(sx, y + 2);
		radiofidLabel3.setLocation(x, y);
		irzLabel3.setLocation(ix, y);
		support3.setLocation(sx, y + 2);

		jScrollPane3.setLocation((w - jScrollPane3.getWidth()) / 2, jScrollPane3.getLocation().y);
		if (newDevsTable.getHeight() + 20 < h - 165)
			jScrollPane3.setPreferredSize(new Dimension(jScrollPane3.getPreferredSize().width, jScrollPane3.getPreferredSize().height));
		else
			jScrollPane3.setPreferredSize(new Dimension(jScrollPane3.getPreferredSize().width, h - 125));
		jScrollPane3.setSize(jScrollPane3.getPreferredSize());

		radiofidLabel2.setLocation(x, y);
		irzLabel2.setLocation(ix, y);
		support2.setLocation(sx, y + 2);

	}

	private void searchSetButtonMouseClicked(java.awt.event.MouseEvent evt) {
	}

	private void devCheckActionPerformed(java.awt.event.ActionEvent evt) {
	}

	private void saveSearchSetActionPerformed(java.awt.event.ActionEvent evt) {
		ParseFiles.rememberSearchSettings(imeiCheck.isSelected(), descrCheck.isSelected(), connCheck.isSelected(),
				addressCheck.isSelected(), servAddressCheck.isSelected(), firmCheck.isSelected(), simCheck.isSelected(),
				phoneCheck.isSelected(), timeCheck.isSelected(), otapCheck.isSelected(), devCheck.isSelected(), ccidCheck.isSelected());
		searchSetDialog.setVisible(false);
	}

	private void searchButtonMouseClicked(java.awt.event.MouseEvent evt) {
	}

	private void searchSetDialogComponentShown(java.awt.event.ComponentEvent evt) {
		searchSetDialog.setSize(searchSetDialog.getPreferredSize());
		boolean[] s = ParseFiles.getSearch();
		imeiCheck.setSelected(s[0]);
		descrCheck.setSelected(s[1]);
		connCheck.setSelected(s[2]);
		addressCheck.setSelected(s[3]) ;
		servAddressCheck.setSelected(s[4]);
		firmCheck.setSelected(s[5]);
		simCheck.setSelected(s[6]);
		phoneCheck.setSelected(s[7]);
		timeCheck.setSelected(s[8]);
		otapCheck.setSelected(s[9]);
		devCheck.setSelected(s[10]);
		ccidCheck.setSelected(s[11]);
	}

	private void searchFieldActionPerformed(java.awt.event.ActionEvent evt) {
		searchButtonMouseReleased(new MouseEvent(searchField, 1, 0, 1, 1, 1, 1, true));
	}

	private void searchNewFieldActionPerformed(java.awt.event.ActionEvent evt) {
		searchNewButtonMouseReleased(new MouseEvent(searchNewField, 1, 0, 1, 1, 1, 1, true));
	}

	private void opCancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
		operCreateDialog.setVisible(false);
	}

	private void notEnterRadioActionPerformed(java.awt.event.ActionEvent evt) {

		inputField.setText("");
		inputField.setEnabled(false);
		remBox.setEnabled(false);
		remBox.setSelected(false);

	}
	private void enterRadioActionPerformed(java.awt.event.ActionEvent evt) {

		inputField.setEnabled(true);
		remBox.setEnabled(true);

	}

	private void setPassActionPerformed(java.awt.event.ActionEvent evt) {
		savePassDialog.setSize(savePassDialog.getPreferredSize());
		savePassDialog.setModal(true);
		savePassDialog.setVisible(true);
	}

	private void savePassDialogComponentShown(java.awt.event.ComponentEvent evt) {
	}

	private void servConnectLabelMouseClicked(java.awt.event.MouseEvent evt) {
	}

	/**
	 * User login.
	 *
	 */
	private void enterButtonActionPerformed(java.awt.event.ActionEvent evt) {

		showing = false;

		String name = nameField.getText().trim();
		String pass = (new String(passField.getPassword())).trim();
		user_name = name;
		user_pass = pass;

		if (name.isEmpty() || pass.isEmpty()) {
			if (name.isEmpty())
				showValid(nameField, false);
			if (pass.isEmpty())
				showValid(passField, false);
			return;
		} else {
			showValid(nameField, true);
			showValid(passField, true);
		}

		enterButton.setEnabled(false);

		try {
			ParseFiles.rememberLastUser(name, name);
		} catch (IOException e) {
			log(StandardError.DATA, e);

		}

		loginPanel.setCursor(waitCursor);

		HostConnection.rememberLoginData(user_name, user_pass);
		interruptThread(authThread);

		Runnable r = () -> {

			Thread t = null;
			lastCheckLogin = 0;
			mainMode = false;
			HostConnection.login(user_name, user_pass, true);
			((NewDevsTableModel) newDevsTable.getModel()).abortRows();					
			((DeviceTableModel) devicesTable.getModel()).setDataVector(new ArrayList<>(), true, true);

			try {

				t = new Thread(() -> {
					try {
						DBHelper.setDbParams(new String[] { SQLIP.getHostAddress(), Integer.toString(SQLPORT), user_name, user_pass }, false);
						DBHelper.connectMySqlDb(System.currentTimeMillis());
					} catch (IOException | NumberFormatException ex) {
						log(StandardError.SERVER, ex);
					}

				});
				t.start();

				// wait up to 10 s for both the host and the database login to succeed
				for (int count = 0; count < 50; count++) {

					if( DBHelper.loginResult == 1 && HostConnection.loginResult == 3 )
						break;
					Thread.sleep(200);

					
				}

				log("Status: " + HostConnection.loginResult + " / " + DBHelper.loginResult);
				loginPanel.setCursor(defaultCursor);

				if (DBHelper.loginResult == 1 && HostConnection.loginResult == 3) {

					showNoIrzConn(false);
					showSqlConnLost(false);

					showLogin(false, "loginOK");

					HostConnection.getDeliverySet(true);

					DBHelper.RefreshCommands.startListenGpioAndAdcData();
					DBHelper.RefreshCommands.startListenSmsUssdData();

					HostConnection.isServerMain();

					allowUpdateTimeColumn.start();

					if (saveCheck.isSelected())
						try {
							ParseFiles.rememberServerAccount(user_name, user_pass);
						} catch (Exception e) {
							log(StandardError.DATA, e);
						}

				} else
					HostConnection.disconnect();

			} catch (InterruptedException e) {

				interruptThread(t);
				log( StandardError.SYSTEM, e);
				loginPanel.setCursor(defaultCursor);
			}

		};
		authThread = new Thread(r);
		authThread.start();

	}

	public static void interruptThread(Thread thread) {
		if (thread != null && thread.isAlive())
			thread.interrupt();
	}

	static boolean allowUpdateTimeColumnFlag = false;
	
	static Timer allowUpdateTimeColumn = new Timer( 10000, e -> allowUpdateTimeColumnFlag = true );

	private final java.util.Timer moveToMainScreenTimer = new java.util.Timer();

	private void nameFieldFocusLost(java.awt.event.FocusEvent evt) {
	}

	private void passFieldActionPerformed(java.awt.event.ActionEvent evt) {
		enterButtonActionPerformed(evt);
	}

	private void loginPanelComponentShown(java.awt.event.ComponentEvent evt) {

	}

	private void jPanel13ComponentHidden(java.awt.event.ComponentEvent evt) {

	}

	/**
	 * After switching to screen.
	 * 
	 * @param evt
	 */
	private void jPanel13ComponentShown(java.awt.event.ComponentEvent evt) {

		enterRadio.setSelected(true);

	}

	private void dbStatsLabelMouseReleased(java.awt.event.MouseEvent evt) {
		if (report1Panel.isVisible()) {
			report1Panel.setVisible(false);
			report1Panel1.setVisible(false);
			Point r = reportsPanel.getLocation();
			r.y += 185;
			reportsPanel.setLocation(r);
			validDataLabel.setLocation(curPanel.getLocation().x, r.y - 21);
			jScrollPane1.setSize(jScrollPane1.getWidth(), jScrollPane1.getHeight() + 185);
			devicesTable.setSize(devicesTable.getWidth(), devicesTable.getHeight() + 185);
			jLayeredPane1.setSize(jLayeredPane1.getWidth(), jLayeredPane1.getHeight() + 185);
		} else {
			report1Panel.setVisible(true);
			report1Panel1.setVisible(true);
			Point r = reportsPanel.getLocation();
			r.y -= 185;
			reportsPanel.setLocation(r);
			validDataLabel.setLocation(curPanel.getLocation().x, r.y - 21);
			jScrollPane1.setSize(jScrollPane1.getWidth(), jScrollPane1.getHeight() - 185);
			devicesTable.setSize(devicesTable.getWidth(), devicesTable.getHeight() - 185);
			jLayeredPane1.setSize(jLayeredPane1.getWidth(), jLayeredPane1.getHeight() - 185);
		}
	}

	private void devStatsLabelMouseReleased(java.awt.event.MouseEvent evt) {
		dbStatsLabelMouseReleased(evt);
	}

	private void searchButtonMouseReleased(java.awt.event.MouseEvent evt) {

		final String search = searchField.getText().trim();

		if (search.isEmpty())
			return;

		devicesTable.clearSelection();
		formReportButton1.setEnabled(false);
		List<Integer> r = ((DeviceTableModel) devicesTable.getModel()).search(search);
		selectRows(devicesTable, r);

		if (r.size() > 0)
			devicesTable.scrollRectToVisible(new Rectangle(devicesTable.getCellRect(devicesTable.convertRowIndexToView(r.get(0)), 0, true)));

	}

	private void searchNewButtonMouseReleased(java.awt.event.MouseEvent evt) {

		final String search = searchNewField.getText().trim();

		if (search.isEmpty())
			return;

		newDevsTable.clearSelection();
		List<Integer> r = ((NewDevsTableModel) newDevsTable.getModel()).search(search);
		selectRows(newDevsTable, r);

		if (r.size() > 0)
			newDevsTable.scrollRectToVisible(new Rectangle(newDevsTable.getCellRect(newDevsTable.convertRowIndexToView(r.get(0)), 0, true)));

	}

	private void searchSetButtonMouseReleased(java.awt.event.MouseEvent evt) {
		searchSetDialog.setSize(searchSetDialog.getPreferredSize());
		searchSetDialog.setLocationRelativeTo(this);
		searchSetDialog.setVisible(true);

	}

	private void saveCurStateIcMouseReleased(java.awt.event.MouseEvent evt) {

		CommonUtils.setFileChooserExcelMode( MainWindow.saveReportFileChooser );
		MainWindow.saveReportFileChooser.setSelectedFile( new File( MainWindow.language[13] + " " + MainWindow.df.format( new Date( ) ) + ".xls" ) );

		final int returnVal = MainWindow.saveReportFileChooser.showDialog( this, MainWindow.language[90] );
		if (returnVal == JFileChooser.APPROVE_OPTION) {

			File file = MainWindow.saveReportFileChooser.getSelectedFile();
			if (file.exists()) {

				prepareConfirm( MainWindow.language[178], MainWindow.language[179] );
				boolean res = ((ConfirmDialog) MainWindow.confirmDialog).showDialog( );
				if( res == false ) {
					saveCurStateIcMouseClicked( evt );
					return;
				}
			}

			WriteExcel cur = new WriteExcel( );
			cur.setOutputFile( file.getAbsolutePath( ) );

			try {
				cur.writeCurrentReport( DeviceTableModel.devices );

			} catch (IOException | WriteException ex) {
				log(StandardError.DATA, ex);
				
				MainWindow.showError( MainWindow.language[136], MainWindow.language[12] );
 
			}
		}
	}

}
