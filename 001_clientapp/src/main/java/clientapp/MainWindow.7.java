package clientapp;

import channelserver.Device;
import channelserver.Gpio;

import enums.ServiceMessageType;
import enums.StandardError;
import gui.ConfDialog;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimerTask;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelListener;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.jdesktop.swingx.JXDatePicker;
import ui.ConfirmDialog;
import gui.RoundBorder;
import gui.RoundFieldUI;
import utils.Pair;
import utils.ServerSettings;
import utils.Validation;

public class MainWindow extends JFrame implements TableModelListener {
    
    static InetAddress IP = null;
    static int PORT = 3000;
    static InetAddress SQLIP = null;
    static int SQLPORT = 5010;
    public static boolean gpios = false;
    static int seconds = 5;
	
	public static String[] language = new String[479];
	private String tmpDesc = "";
	public static ServerSettings serverSettings = null;
	public static Thread authThread;
	public static int alive = 0;
	
	public JTextField actualDay;
	public static JCheckBox actualOn;
	public static JCheckBox autoCSQ;
	private JLabel AutoCSQLabel1;
	public JTextField autoTime;
	public JTextField autoTime1;
	
	public static JDialog confirmDialog;
	public static JLabel curLabel;
	public static JTable devicesTable;
	
	public static JCheckBox enableGpioStateListener;
	public static JButton enterButton;
	private static JXDatePicker firstDateField;
	public static JButton formReportButton;
	private JButton generateCsqReport;
	
	private JLabel irzLabel2;
	
	static public JPasswordField inputField;
	private JSlider jSlider2;
	private JSlider jSlider3;
	public static JTabbedPane jTabbedPane1;
	public static JPanel loginPanel;
	
	private JTextField mySqlIpField;
	private JTextField mySqlPortField;
	public static JTable newDevsTable;
	public static JFileChooser saveReportFileChooser;		
	
	private JButton saveSysButton1;
	private static JXDatePicker secondDateField;
	public static JTextField selDescription;
	public static JTextField selImei;
	private JTextField serverIPField;
	
	private JTextField serverPortField;

	private JLabel settingsSavedLabel;
	public static Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
	public static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	
	private void irzLabel2MouseExited(MouseEvent evt) {
		irzLabel2.setForeground(new java.awt.Color(88,99,105));
		irzLabel2.setCursor(new java.awt.Cursor(Cursor.DEFAULT_CURSOR));
	}		

	private void inputFieldKeyTyped(KeyEvent evt) {
		
	}	
	
	private void inputFieldKeyReleased(KeyEvent evt) {
		if(inputField.getPassword().length>6){
			inputField.setText(new String(Arrays.copyOf(inputField.getPassword(), 6)));
		}
	}
	
	private void serverIPFieldActionPerformed(ActionEvent evt) {
		
	}
	
	private void ActualOnActionPerformed(ActionEvent evt) {
		
	}
	
	private void ActualDayActionPerformed(ActionEvent evt) {
		
	}
	
	private void AutoCSQActionPerformed(ActionEvent evt) {
		
	}
	
	private void AutoTimeActionPerformed(ActionEvent evt) {
		
	}
	
	private String translit(Long n, String str1, String str2, String str3){
		n = Math.abs(n) % 100;
		long n1 = n % 10;
		if (n > 10 && n < 20) return str3;
		if (n1 >= 1 && n1 < 5) return str2;
		return str3;
	}
	
	private void jSlider2StateChanged(ChangeEvent evt) {
		Object source = evt.getSource();
		JSlider theJSlider = (JSlider) source;
		if (!theJSlider.getValueIsAdjusting()) {
			autoTime.setText(Integer.toString(theJSlider.getValue()));
		}
	}
	
	private void AutoTime1ActionPerformed(ActionEvent evt) {
		
	}
	
	private void jSlider3StateChanged(ChangeEvent evt) {
		Object source = evt.getSource();
		JSlider theJSlider = (JSlider) source;
		if (!theJSlider.getValueIsAdjusting()) {
			autoTime1.setText(Integer.toString(theJSlider.getValue()));
			AutoCSQLabel1.setText(translit(Long.parseLong(autoTime1.getText()), language[409], language[413], language[410]));
		}
	}
	
	private void saveSysButton1ActionPerformed(ActionEvent evt) {
		boolean result = new ConfDialog(this, true).showDialog(language[458] + " " + language[235] + "?", language[202]);
		if (!result) {
            return;
        }
		final String ip = serverIPField.getText().trim();
		final String port = serverPortField.getText().trim();
		String actDay = actualDay.getText().trim();
		
		showValid(serverIPField, true);
		showValid(serverPortField, true);
		showValid(actualDay, true);
		
		if (Validation.isIP(ip, false) && Validation.isPort(port, false) && actDay.matches("\\d*")) {
			saveSysButton1.setCursor(waitCursor);		
			interruptThread(authThread);
			interruptThread(HostConnection.loginTherad);
			loginPanel.setCursor(defaultCursor);
			mySqlIpField.setText(ip);
			mySqlIpField.updateUI();
			mySqlPortField.setText(Integer.toString(Integer.parseInt(port) + 1));
            mySqlPortField.updateUI();
			final String sqlIp = mySqlIpField.getText().trim();
			final String sqlPort = mySqlPortField.getText().trim();
			seconds =  15;
			HostConnection.setResponseWait(seconds);
			HostConnection.disconnect();
			log("disconnected");
			devicesTable.setVisible(false);
			((NewDevsTableModel) newDevsTable.getModel()).abortRows();
			jTabbedPane1.setEnabledAt(2, false);
			curLabel.setForeground(Color.RED);
			curLabel.setText(language[448]);
			new Thread(() -> {
				try{
					IP = InetAddress.getByName(ip);
					PORT = Integer.parseInt(port);					
					SQLIP = InetAddress.getByName(sqlIp);
					SQLPORT = Integer.parseInt(sqlPort);		
					HostConnection.IP = IP;
					HostConnection.PORT = PORT;
					gpios = enableGpioStateListener.isSelected();
					try {
						log("Saving dispatcher settings");
						log("MYSQL: " + mySqlIpField.getText() + " " + mySqlPortField.getText() + " Server: " + serverIPField.getText() + " " + serverPortField.getText());
						log("Device actuality ?: " + actualOn.isSelected() + " Days: " + actualDay.getText());
						log("Signal strength indication ?: " + autoCSQ.isSelected() + " Each: " + autoTime.getText() + " minutes");
						
						ParseFiles.rememberClientSettings(ip, port, String.valueOf(5));
						ParseFiles.rememberActual(actualOn.isSelected(), actualDay.getText());
						ParseFiles.rememberIndication(autoCSQ.isSelected(), Integer.toString(jSlider2.getValue()));
						
						ParseFiles.getExtraSet();
						ParseFiles.getActual();
						ParseFiles.getIndication();
						ParseFiles.getIndicationTimer();
						ParseFiles.rememberLoggers();
						ParseFiles.rememberGpioStateNotification(gpios);
					} catch (IOException ex) {
						log(StandardError.DATA, ex);
					}
					ParseFiles.rememberDbParams(sqlIp, sqlPort);
					
					DBHelper.setRefreshPeriod(seconds);
					DBHelper.setIpPort(sqlIp, sqlPort, true);
					
					HostConnection.wasConnectedOnce = false;
				} catch (UnknownHostException ex) {
					log(StandardError.DATA, ex);
					showError(language[41], language[12]);
					return;
				} catch (IOException e) {
					log(StandardError.SERVER, e);
					DBHelper.forgetTasks();
					return;
				} finally {
					showLogin(true, "settings");
				}
			}).start();
			new Thread(() -> {				
				saveSysButton1.setCursor(defaultCursor);	
				settingsSavedLabel.setVisible(true);
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					log(StandardError.SYSTEM, e);
				}
				settingsSavedLabel.setVisible(false);
			}).start(); 
			if (autoCSQ.isSelected()){
				showMessage(language[416], language[418]);				
				if (ParseFiles.sIndication) {
					java.util.Timer IndicationTask = new java.util.Timer();
					TimerTask task;
					task = new TimerTask() {

						@Override
						public void run() {
							if (DBHelper.connected) {
								HostConnection.sTask();
							}
						}
					};
					IndicationTask.schedule(task, 100L, ParseFiles.sIndicationTimer * 1000L*60);					
				}
			}
			return;
		} else {
			if (!Validation.isIP(ip, false)) {
				showValid(serverIPField, false);
			}
			if (!Validation.isPort(port, false) || Integer.parseInt(port) == 65535) {
				showValid(serverPortField, false);
			}	
			if (!actDay.matches("\\d*")) {
				showValid(actualDay, false);
			}
		}
	}	
	
	public static void stopEnterButtonEnable() {
		enterButton.setEnabled(false);
		int alive_local = new Random().nextInt();
		alive = alive_local;
		log("STOPENTERBUTTONSTART");
		int x = 20;
		while (x > 0 && alive == alive_local) {
			enterButton.setText(language[250] + " (" + x-- + ")");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				log(StandardError.SYSTEM, e);
				x = -1;
			}
		}
		if (alive == alive_local) {
			enterButton.setText(language[250]);
			log("STOPENTERBUTTONEND");
			enterButton.setEnabled(true);
            alive = 0;
		}
	}
	
	private void generateCsqReportActionPerformed(ActionEvent evt) {
        generateCsqReport.setCursor(waitCursor);
        generateCsqReport.setEnabled(false);
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {//Excel book
			String ago = "(" + (serverSettings.currentServerTimeMillis() - jSlider3.getValue() * 60L * 60L * 1000L) + ");";
			
			Pair<Map<String, Integer>, List<String>> sessionsPair = DBHelper.addQuery("SELECT imei, csq, conndate FROM sessions WHERE conndate > " + ago);
			Pair<Map<String, Integer>, List<String>> commandsPair = DBHelper.addQuery(	"SELECT imei, answer, ans_date FROM commands WHERE command_id = 14 and ans_date > " + ago);
			
			log("NOW: " + serverSettings.currentServerTimeMillis());
			
			List<String[]> imeis = sessionsPair.getValue().stream()
					.map(row1 -> row1.split("###"))
					.collect(Collectors.toList());
			
			imeis.addAll(commandsPair.getValue().stream()
					.map(row1 -> row1.split("###"))
					.filter(values ->
							!DBHelper.getOrDefault(values, commandsPair.getKey(), "answer").isEmpty() &&
							!DBHelper.getOrDefault(values, commandsPair.getKey(), "ans_date").isEmpty() &&
							!DBHelper.getOrDefault(values, commandsPair.getKey(), "ans_date").equals("0"))
					.map(values -> new String[]{
						DBHelper.getOrDefault(values, commandsPair.getKey(), "imei"),
						Integer.toString(DBHelper.getOrDefault(values, commandsPair.getKey(), "answer").getBytes()[0]),
						DBHelper.getOrDefault(values, commandsPair.getKey(), "ans_date")
					})
					.collect(Collectors.toList()));
			
			imeis.sort(Comparator.comparingLong(a -> Long.parseLong(a[2])));
			
			List<String> imeisGroup =  imeis.stream().map(x -> x[0]).distinct().collect(Collectors.toList());
			Map<String, List<Pair<String, String>>> igs = new HashMap<>();
			imeis.stream()
					.map(values -> new Pair<>(values[0], new Pair<>(values[1], values[2])))
					.forEach(p1 -> igs.merge(
							p1.getKey(),
							List.of(p1.getValue()),
							(a, b) -> Stream.concat(a.stream(), Stream.of(p1.getValue()))
									.collect(Collectors.toList())
					));

			HSSFSheet sheet = workbook.createSheet("FirstSheet");
			HSSFRow rowhead = sheet.createRow(0);
			rowhead.createCell(0).setCellValue("Imei");
			int t = 1;
			try {
				Date date = new Date();			
				String hours = new SimpleDateFormat("HH").format(date);
				String minutes = new SimpleDateFormat("mm").format(date);
				int column;
				int time = Integer.parseInt(hours);
				int min = Integer.parseInt(minutes) / 10 * 10;

				for (column = 0; column < jSlider3.getValue()&& t != 217; column++) {
					ColumnTime(time, Integer.toString(min), t, rowhead);
					ColumnTime(time, Integer.toString(min - 10), t + 1, rowhead);
					ColumnTime(time, Integer.toString(min - 20), t + 2, rowhead);
					ColumnTime(time, Integer.toString(min - 30), t + 3, rowhead);
					ColumnTime(time, Integer.toString(min - 40), t + 4, rowhead);
					ColumnTime(time, Integer.toString(min - 50), t + 5, rowhead);
					t = t + 6;
					if (--time < 0) time = 23;
				}
				HSSFRow row;
				
				t = 1;			
				for (Map.Entry<String, List<Pair<String, String>>> ig : igs.entrySet()) {
					row = sheet.createRow((short) t++);
					row.createCell(0).setCellValue(ig.getKey());
					for (Pair<String, String> p : ig.getValue()) {
						date = new Date(Long.parseLong(p.getValue()));
						hours = new SimpleDateFormat("HH").format(date);
						minutes = new SimpleDateFormat("mm").format(date);
						int times = Integer.parseInt(hours);
						int mins = Integer.parseInt(minutes) / 10 * 10;
						String STime = times + ":" + mins;
						int columnNo = 0;
						int rowNo = 0;
						
						for (Cell cel : rowhead) {
							String cellV = cel.getStringCellValue();
							if (cellV.equals(STime) && columnNo == 0) {
								columnNo = cel.getColumnIndex();
							}
						}

						if (columnNo != 0) {
							row.createCell(columnNo).setCellValue(p.getKey());
						}
					}
				}
				sheet.autoSizeColumn(0);

				int returnVal = saveReportFileChooser.showDialog(this, language[90]);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = saveReportFileChooser.getSelectedFile();
					if (file.exists()) {
						prepareConfirm(language[178], language[179]);
						boolean res = ((ConfirmDialog) confirmDialog).showDialog();
						if (!res) {
							showError(language[136], language[12]);
							return;
						}
					}

					try {
						String path = file.getAbsolutePath();
						FileOutputStream fileOut = new FileOutputStream(path + (path.endsWith(".xls") ? "" : ".xls"));
						workbook.write(fileOut);
						fileOut.close();
					} catch (FileNotFoundException ex) {
						log(StandardError.FILE, ex);
					} catch (IOException ex) {
						log(StandardError.FILE, ex);
						showError(language[136], language[12]);
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				log(StandardError.SYSTEM, e);
				showError(language[420], language[12]);
			}
		}   catch (NullPointerException | IOException ex) {
			log(StandardError.SERVER, ex);
		} finally {		
			generateCsqReport.setCursor(defaultCursor);
			generateCsqReport.setEnabled(DBHelper.isConnected());
		}			
	}
	
	
	private void selDescriptionKeyPressed(KeyEvent evt) {
		if (!tmpDesc.equals(selDescription.getText())) {
			selDescription.setBorder(BorderFactory.createMatteBorder(4, 4, 4, 4, Color.red));
		}
	}
	
	private void SaveDescActionPerformed(ActionEvent evt) {
		if (tmpDesc == null ? selDescription.getText() != null : !tmpDesc.equals(selDescription.getText())) {
			try {
				selDescription.setBorder(BorderFactory.createLineBorder(new Color(143, 143, 143, 1)));
				selDescription.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
				selDescription.setUI(new RoundFieldUI());
				String imei = selImei.getText();
				String newDescription = selDescription.getText();
				Pair<Map<String, Integer>, List<String>> prep = DBHelper.addQuery(
						ServiceMessageType.DEVICEINFO,
						"SELECT devices.*, deviceHistory.*, sessions.* FROM devices JOIN deviceHistory ON devices.imei = deviceHistory.imei JOIN sessions ON devices.imei = sessions.imei WHERE devices.imei='"
								+ (imei == null ? null : imei.replace("'", "''")) + "'"
								+ "AND deviceHistory.id IN (SELECT max(id) FROM deviceHistory GROUP BY imei)"
								+ "AND sessions.id IN (SELECT max(id) FROM sessions GROUP BY imei);");
				
				Map<String, Integer> map = prep.getKey();
				List<String> rows = prep.getValue();
				
				if (rows.size() > 0) {
					String[] values = rows.get(0).split("###");
					int state = Integer.parseInt(DBHelper.getOrDefault(values, map, "state"));
					Device newDevice = new Device(
							DBHelper.getOrDefault(values, map, "imei"),
							DBHelper.getOrDefault(values, map, "ips"),
							newDescription, //update
							state,
							Integer.parseInt(DBHelper.getOrDefault(values, map, "ports")),
							Byte.parseByte(DBHelper.getOrDefault(values, map, "channel")),
							Integer.parseInt(DBHelper.getOrDefault(values, map, "firmware")),
							Integer.parseInt(DBHelper.getOrDefault(values, map, "sim")),
							DBHelper.getOrDefault(values, map, "phone1"),
							DBHelper.getOrDefault(values, map, "phone2"),
							DBHelper.getOrDefault(values, map, "otap"),
							DBHelper.getOrDefault(values, map, "csq"),
							DBHelper.getOrDefault(values, map, "timetable"),
							DBHelper.getOrDefault(values, map, "password"),
							Boolean.parseBoolean(DBHelper.getOrDefault(values, map, "isserver")),
							DBHelper.getOrDefault(values, map, "serveraddress"),
							Boolean.parseBoolean(DBHelper.getOrDefault(values, map, "delivery")),
							Integer.parseInt(DBHelper.getOrDefault(values, map, "revision")),
							DBHelper.getOrDefault(values, map, "interfaces"),
							DBHelper.getOrDefault(values, map, "hardware"),
							DBHelper.getOrDefault(values, map, "encapsulation"),
							DBHelper.getOrDefault(values, map, "devtype"),
							Boolean.parseBoolean(DBHelper.getOrDefault(values, map, "callback")),
							state == 0 ? DBHelper.getOrDefault(values, map, "disdate") : Long.toString(serverSettings.currentServerTimeMillis()),
							Long.parseLong(DBHelper.getOrDefault(values, map, "blocked")),
							Gpio.parse(DBHelper.getOrDefault(values, map, "gpio", "")));
					
					DBHelper.editDevice(newDevice, false);
				}
			} catch (NullPointerException ex) {
				log(StandardError.SERVER, ex);
			}
		}
	}
	
	private void firstDateFieldActionPerformed(java.awt.event.ActionEvent evt) {
		if (firstDateField.getDate() != null) {
			setLowerBoundForDatePicker(firstDateField,secondDateField);
		}
		formReportButton.setEnabled(formReportButtonShouldBeEnabled());
	}

}
