/*
 * Reads and writes the application's settings and state files, most of them under the directory
 * from getServerAppDir, which other methods extend with relative paths such as "config/db.ini".
 * Line-based files (db, ipport, warning) are read positionally, so writers and readers must agree
 * on line order. Several getters create a file with default content when it is absent and then
 * read it back. On Windows a per-machine folder under ALLUSERSPROFILE is used, and
 * needImportWritables with importWritables moves older files from relative paths into it once,
 * marked by imported.ini. Most I/O failures are logged and turned into a null, empty or default
 * result.
 */
package utils;

import channelserver.NIOServer;
import gui.Tray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public class ParseFiles {
	/**
	 * Fills positions 7 and 8 of the default warning settings.
	 */
	private static final String maxLongText= String.valueOf(Long.MAX_VALUE);
	
	/**
	 * Reloads config.properties on every call; a missing file or key yields null.
	 */
	public static String getSetting(String set) {
		Properties prop= new Properties();
		try(InputStream istream= new FileInputStream(getServerAppDir()+"config/config.properties")) {
			prop.load(istream);
		} catch(IOException ex) {
			Logger.log(ex);
		}
		return prop.getProperty(set);
	}
	
	public static void rememberSetting(String set, String value) {
		Properties prop= new Properties();
		try {
			// Existing keys are loaded first so that storing rewrites the whole file without
			// losing them; a missing file just starts an empty set, and the write below creates
			// it.
			try( InputStream istream= new FileInputStream(getServerAppDir()+"config/config.properties")) {
				prop.load(istream);
			} catch(FileNotFoundException ex) {
				Logger.log(ex);
			}
			try( OutputStream output= new FileOutputStream(getServerAppDir()+"config/config.properties")) {
				prop.setProperty(set, value);
				prop.store(output, null);
			}
		} catch(IOException ex) {
			Logger.log(ex);
		}
	}

	/**
	 * A 32-bit JVM on 64-bit Windows reports PROCESSOR_ARCHITECTURE as "x86" but sets
	 * PROCESSOR_ARCHITEW6432, so either variable ending in "64" counts; e.g. "x86" with "AMD64"
	 * gives "64".
	 */
	public static boolean isServ64() {
		String arch= System.getenv("PROCESSOR_ARCHITECTURE");
	    String wow64Arch= System.getenv("PROCESSOR_ARCHITEW6432");
	    String realArch= (arch != null && arch.endsWith("64")) || (wow64Arch != null && wow64Arch.endsWith("64")) ? "64" : "32";
	    Logger.log("OS - "+realArch+"Bit");
		return realArch.equals("64");
	}

	/**
	 * The flag is stored inverted in sockets.ini: true writes "0" and false writes "1", and
	 * openSocketsOnStart reads it with the same mapping.
	 */
	public static void rememberSocketsOnStart(boolean onStart) {
		String fileName = getServerAppDir()+"config/sockets.ini";
		try(OutputStream os= new FileOutputStream(new File(fileName))) {
			os.write(onStart ? "0".getBytes() : "1".getBytes());
		} catch (IOException e) {
			Logger.log(e);
		}
	}
	
	/**
	 * Returns true only when the whole file content is exactly "0"; a missing file or any other
	 * content gives false.
	 */
	public static boolean openSocketsOnStart() {
		String fileName = getServerAppDir()+"config/sockets.ini";
		try (InputStream is = new FileInputStream(new File(fileName))) {
			byte[] b= new byte[is.available()];
			is.read(b);
			return new String(b).equals("0");
		} catch(IOException e) {
			Logger.log(e);
		}
		return false;
	}
	
	/**
	 * Returns host, port, user and password in that order, or null when fewer than four lines
	 * could be read; e.g. a three-line db.ini leaves i at 3, below 4, so null is returned.
	 */
	public static String[] getDbParams() {
		String fileName= getServerAppDir()+"config/db.ini";
		String[] res= new String[4];
		int i= 0;
		File db= new File(fileName);
		if(db.exists()) {
			i= readDBParams(fileName, res, i);
		} else {
			try {
				// A missing db.ini is first written with four default lines so the read below
				// always has a full set.
				db.createNewFile();
				try(FileWriter db_fw= new FileWriter(db)) {
					db_fw.write("127.0.0.1\r\n"
						+ "3306\r\n"
						+ "admin\r\n"
						+ "5492\r\n");
				}
				i= readDBParams(fileName, res, i);
			} catch (IOException ex) { Logger.log(ex); }
		}
		if(i<res.length) { return null; }
		else { return res; }
	}

	/**
	 * Fills res from index i onward with trimmed lines until the file ends or the array is full,
	 * and returns the next free index, which getDbParams treats as the count read.
	 */
	private static int readDBParams(String fileName, String[] res, int i) {
		String line;
		try(BufferedReader br= new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
			do {
				line= br.readLine();
				if(line != null) {
					res[i]= line.trim();
					i++;
				}
			} while(line != null && i< res.length);
		} catch (IOException e) { Logger.log(e); }
		return i;
	}
	
	public static void rememberDbParams(String host, String port, String user, String password) {
		// Line order must match what readDBParams fills: host, port, user, password.
		rememberSettingsList("config/db.ini", List.of(host, port, user, password));
	}
	
	/**
	 * Writes the built-in version only when version.ini did not exist and reads it back; when the
	 * file already exists it is not read and the built-in value is returned.
	 */
	public static String getServerVersion() {
		String v= "3.1";
		String fileName= getServerAppDir()+"config/version.ini";
		File version= new File(fileName);
		try {
			if(version.createNewFile()) {
				try(FileWriter version_fw= new FileWriter(version)) {
					version_fw.write(v+"\r\n");
				}
				try(BufferedReader br= new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
					v= br.readLine();
				} catch(IOException e) {
					Logger.log(e);
				}
			}
		} catch (IOException ex) {
			Logger.log(ex);
		}
		return v;
	}
	
	/**
	 * Reads config.properties at the top of the app directory, not under config/; any mode other
	 * than "secondary", including none, means main. If loading fails, a file with mode=main is
	 * written and true returned; false only if that write also fails.
	 */
	public static boolean getMainMode() {
		Properties prop= new Properties();
		try(InputStream istream= new FileInputStream(getServerAppDir()+"config.properties")) {
			prop.load(istream);
			return !"secondary".equals(prop.getProperty("mode"));
		} catch(IOException e) {
			Logger.log(e);
		}
		prop.setProperty("mode", "main");
		try( OutputStream ostream= new FileOutputStream(getServerAppDir()+"config.properties")) {
			prop.store(ostream, null);
			return true;
		} catch(IOException ex) {
			Logger.log(ex);
		}
		return false;
	}
	
	/**
	 * Returns five lines of ipport.ini (two addresses, two ports, a fifth value used by
	 * getComStart), creating the file with the local host address twice and default numbers when
	 * absent; null on I/O failure.
	 */
	public static String[] getRules() {
		try {
			String[] s= new String[5];
			String fileName= getServerAppDir()+"config/ipport.ini";
			Logger.log(fileName);
			File ports= new File(fileName);
			if(!ports.exists()) {
				ports.createNewFile();
				try(FileWriter ports_fw= new FileWriter(ports)) {
					ports_fw.write(InetAddress.getLocalHost().getHostAddress()+"\r\n"+
							       InetAddress.getLocalHost().getHostAddress()+"\r\n"+
								   "36001\r\n"+
								   "37000\r\n"+
								   "40\r\n");
				}
			}
			return getStrings(s, fileName);
		} catch(IOException e) { 
			Logger.log(e);
			return null;
		}
	}

	/**
	 * Fills each slot of s in order; if the file has fewer lines, the remaining slots are null.
	 */
	private static String[] getStrings(String[] s, String fileName) throws IOException {
		try(BufferedReader br= new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
			for(int i= 0; i< s.length; i++)
				s[i]= br.readLine();
		}
		return s;
	}

	public static String getComStart() {
		try {
			// When getRules returns null, requireNonNull throws and the catch turns it into an
			// empty string.
			String res= Objects.requireNonNull(getRules())[4];
			return res;
		} catch(Exception e) {
			Logger.log(e);
			return "";
		}
	}
	
	/**
	 * Overwrites the file, one list element per line in list order.
	 */
	private static void rememberSettingsList(String fileName, List<String> list) {
		try {
			String filePath= getServerAppDir()+fileName;
			try(PrintWriter pw= new PrintWriter(new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8))) {
				for(String s: list)
					pw.println(s);
			} 
		} catch(IOException ex) { 
			Logger.log(ex); 
		}
	}
	
	public static void rememberRulesSettings(String ip1, String ip2, String port1, String port2, String comStart) {
		// Argument order here is the line order getRules reads back.
		rememberSettingsList("config/ipport.ini", List.of(ip1, ip2, port1, port2, comStart));
	}
	
	/**
	 * Only the first line of loggers.ini matters: exactly "1" after trimming switches
	 * Tray.logToFile on; the logs folder under the working directory is created as a side effect.
	 */
	public static boolean initLogging() {
		String fileName= getServerAppDir()+"config/loggers.ini";
		try(BufferedReader br= new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
			String log= br.readLine().trim();
			Tray.logToFile= log.equals("1");
			String logDirPath= System.getProperty("user.dir")+"/logs/";
			File logDir= new File(logDirPath);
			if(!logDir.exists()) logDir.mkdir();
			return Tray.logToFile;
		} catch(IOException | NumberFormatException ex) {
			Logger.log(ex);
			return false;
		}
	}

	/**
	 * Resolved relative to the working directory, not the app directory, and decoded with the
	 * platform default charset; an empty string on failure.
	 */
	public static String getLicenseText(String lang) {
		String fileName= "../license/"+lang+".ini";
		String result= "";
		try(InputStream is= new FileInputStream(new File(fileName))) {
			byte[] b= new byte[is.available()];
			is.read(b);
			result= new String(b, Charset.defaultCharset());
		} catch (IOException e) {
			Logger.log(e);
		}
		return result;
	}

	/**
	 * The existence of license.ini is the only state; licenseAsked creates it, after which this
	 * returns false.
	 */
	public static boolean needAskLicense() {
		return !new File(getServerAppDir()+"config/license.ini").exists();
	}

	public static void licenseAsked() {
		try {
			new File(getServerAppDir()+"config/license.ini").createNewFile();
		} catch (IOException e) {
			Logger.log(e);
		}
	}

	/**
	 * Only relevant on Windows. If the shared folder does not exist yet it is created with its
	 * subfolders and import is needed whenever the old ../ChannelServer file is present; otherwise
	 * also requires that imported.ini has not been written.
	 */
	public static boolean needImportWritables() {
		if(!System.getProperty("os.name").toUpperCase().contains("WIN")) return false;
		String path= System.getenv("ALLUSERSPROFILE")+"/iRZ_Server_3/";
		File dir= new File(path);
		if(!dir.exists()) { dir.mkdir(); createWritableStructure(); return new File("../ChannelServer").exists(); }
		return new File("../ChannelServer").exists() && !new File(path+"imported.ini").exists();
	}
	
	public static void importWritables() throws IOException {
		String path= System.getenv("ALLUSERSPROFILE")+"/iRZ_Server_3/";
		//copy config catalog
		File conf= new File("../config");
		try {
			// Failures while copying the config folder are only logged, so the remaining steps
			// still run.
			if(conf.exists()) {
				FileUtils.copyDirectory(conf, new File(path+"config"));
				// After the copy these files are removed from the old location so they are not
				// taken from there again.
				FileUtils.deleteQuietly(new File("../config/com.ini"));
				FileUtils.deleteQuietly(new File("../config/license.ini"));
				FileUtils.deleteQuietly(new File("../config/ports.ini"));
				FileUtils.deleteQuietly(new File("../config/short.ini"));
				FileUtils.deleteQuietly(new File("../config/showCom.ini"));
				FileUtils.deleteQuietly(new File("../config/ipport.ini"));
			}
		} catch(Exception e) {
			Logger.log(e);
		}
		//copy selected lang
		File lang= new File("lang/selected.ini");
		if(lang.exists()) {
			FileUtils.copyFile(lang, new File(path+"lang/selected.ini"));
			FileUtils.deleteQuietly(lang);
		}
		//copy db file
		File db= new File("../ChannelServer");
		// Unlike the config step, failures here and below propagate, so imported.ini is only
		// created when they all succeed.
		FileUtils.copyFile(db, new File(path+"ChannelServer"));
		FileUtils.deleteQuietly(db);
		//remove remote control file
		FileUtils.deleteQuietly(new File("remoteControl"));
		//copy program configuration
		File prop= new File("../config.properties");
		if(prop.exists())
			FileUtils.copyFile(prop, new File(path+"config.properties"));
		//set ok flag
		new File(path+"imported.ini").createNewFile();
	}

	/**
	 * Creates config, lang and temp under the shared folder, skipping any that exist; mkdir needs
	 * the parent, so callers create that first.
	 */
	private static void createWritableStructure() {
		String path= System.getenv("ALLUSERSPROFILE")+"/iRZ_Server_3/";
		Arrays.asList(new String[]{"config", "lang", "temp"}).stream()
				.map(x-> new File(path+x))
					.forEach(f-> {
						if(!f.exists()) 
							f.mkdir();
				});
		
	}

	/**
	 * The Windows path ends with a slash, which callers rely on when appending "config/...". The
	 * folder and its subfolders are checked and created on each call.
	 */
	public static String getServerAppDir() {
		if (System.getProperty("os.name").toUpperCase().contains("WIN")) {
			String path = System.getenv("ALLUSERSPROFILE") + "/iRZ_Server_3/";
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdir();
			}
			createWritableStructure();
			return path;
		} 
		return NIOServer.getServerAppDir();
	}

	/**
	 * Writes the default set of keys only when the file is absent; failing to write it ends the
	 * process with status -1.
	 */
	public static void createMainConfigFileIfNotExist(String mainConfigPath) {
		File mainConfig = new File(mainConfigPath);
		if(!mainConfig.exists()){
			try (OutputStream out = new FileOutputStream(mainConfigPath)) {
				Properties properties = new Properties();
				properties.setProperty("LOCAL_ADDRESS", "");
				properties.setProperty("LOCAL_PORT", "5001");
				properties.setProperty("CLIENT_ADDRESS", "127.0.0.1");
				properties.setProperty("CLIENT_PORT", "5010");
				properties.setProperty("DEVICE_LOCAL_COM_PORT", "0");
				properties.setProperty("NEED_CHECK_DEVICE_LOCAL_COM_PORT", "false");
				properties.setProperty("NEW_DEVICES_BEHAVIOUR", "1");
				properties.store(out, null);
			} catch (IOException e) {
				Logger.log("Could not create config file. Exit serverConfig app", e);
				System.exit(-1);
			}
		}
	}

	/**
	 * Computed once at class load, which also runs getServerAppDir and its folder creation then.
	 */
	private static final String pidFileName = getServerAppDir()+ File.separatorChar + "temp" + File.separatorChar + "pid";

	/**
	 * A missing pid file gives an empty string without logging.
	 */
	public static String getPid() {
		String result= "";
		try (InputStream is= new FileInputStream(new File(pidFileName))) {
			byte[] b= new byte[is.available()];
			is.read(b);
			result= new String(b, Charset.defaultCharset());
		} catch(FileNotFoundException e) {
			// do nothing
		} catch(IOException e) {
			Logger.log(e);
		}
		return result;
	}

	/**
	 * Reads the pid file name with "S" appended; "0" when it is missing.
	 */
	public static String getServicePid() {
		String result= "0";
		try (InputStream is= new FileInputStream(new File( pidFileName + "S"))) {
			byte[] b= new byte[is.available()];
			is.read(b);
			result= new String(b, Charset.defaultCharset());
		} catch(FileNotFoundException e) {
			// do nothing
		} catch(IOException e) {
			Logger.log(e);
		}
		return result;
	}

	public static void setPid(String pid) {
		try (OutputStream os= new FileOutputStream(new File(pidFileName))) {
			// Keeps only the text before the first "@"; e.g. "1234@host" is stored as "1234".
			os.write(pid.split("@")[0].getBytes());
		} catch(IOException e) {
			Logger.log(e);
		}
	}

	/**
	 * Returns values at fixed indices (local port, client port, COM port, new-device behaviour,
	 * check flag) with defaults for missing keys; any load failure ends the process with status
	 * -2.
	 */
	public static List<String> getProperties() {
		List<String> list = new ArrayList<>();
		String mainConfigPath = getServerAppDir()+"config/mainConfig.properties";
		createMainConfigFileIfNotExist(mainConfigPath);
		try {
			Properties properties = new Properties();
			properties.load(new FileInputStream(new File(mainConfigPath)));
			list.add(properties.getProperty("LOCAL_PORT", "5001")); //index0
			list.add(properties.getProperty("CLIENT_PORT", "5010")); //index1
			list.add(properties.getProperty("DEVICE_LOCAL_COM_PORT", "")); //index2
			list.add(properties.getProperty("NEW_DEVICES_BEHAVIOUR", "1")); //index3
			list.add(properties.getProperty("NEED_CHECK_DEVICE_LOCAL_COM_PORT", "false")); //index4
		} catch (Exception e) {
			Logger.log("Could not load config file. Exit serverConfig app", e);
			System.exit(-2);
		}
		return list;
	}

	/**
	 * Expects four integer lines in modem.ini; an I/O failure returns null, while a non-numeric
	 * line throws NumberFormatException to the caller.
	 */
	public static Integer[] getLocalModemSettings() {
		String path= getServerAppDir()+"config/modem.ini";
		try(BufferedReader br= new BufferedReader(new InputStreamReader(new FileInputStream(new File(path))))) {
			Integer[] ints= new Integer[4];
			for(int i= 0; i<4; i++) {
				ints[i]= Integer.parseInt(br.readLine());
				Logger.log("I: " + ints[i]);
			}
			return ints;
		} catch(IOException e) {
			return null;
		}
	}

	/**
	 * Lines are joined with "<br>" so the log can be shown as HTML; an unreadable log gives an
	 * empty string.
	 */
	public static String getServiceStartLog() {
		String path= System.getProperty("user.dir")+"/../logs/startlog.log";
		try(BufferedReader reader= new BufferedReader(new InputStreamReader(new FileInputStream(new File(path)), StandardCharsets.UTF_8))) {
			StringBuilder answer= new StringBuilder();
			String line;
			while((line= reader.readLine())!= null) {
				answer.append(line).append("<br>");
			}
			return answer.toString();
		} catch(IOException e) {
			return "";
		}
	}

	public static File getTempFile() {
		return new File(getServerAppDir()+File.separatorChar+"temp");
	}

	public static void removeTempFile(String absolutePath) {
		FileUtils.deleteQuietly(new File(absolutePath));
	}

	/**
	 * True only when warning.ini exists as a regular file, not a directory.
	 */
	public static boolean isCanWarning() {
		File file= new File(getServerAppDir()+"config/warning.ini");
		return file.exists() && file.isFile();
	}

	public static List<String> getWarnSettings() {
		String fileName= getServerAppDir()+"config/warning.ini";
		List<String> sets= readLines(fileName);
		// Sixteen default entries, used whenever warning.ini cannot be read.
		return sets==null ? List.of("-", "", "", "", "1=0", "2=0", "3=0",
		maxLongText, maxLongText, "", "-", "00:00-00:00", "", "-", "00:00-00:00", "") : sets;
	}

	/**
	 * Returns null rather than an empty list on I/O failure, which getWarnSettings uses to pick
	 * the defaults.
	 */
	private static LinkedList<String> readLines(String path) {
		try(BufferedReader br= new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
			return br.lines()
					.collect(Collectors.toCollection(LinkedList::new));
		} catch(IOException e) {
			Logger.log(e);
			return null;
		}
	}

	public static void setWarnSettings(List<String> resset) {
		String fileName= getServerAppDir()+"config/warning.ini";
		writeLines(resset, fileName);
	}

	/**
	 * Overwrites the target in UTF-8, one element per line.
	 */
	private static void writeLines(List<String> lines, String pathTo) {
		try(PrintWriter pw= new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(pathTo)), StandardCharsets.UTF_8))) {
			for(String s: lines)
				pw.println(s);
		} catch(IOException e) {
			Logger.log(e);
		}
	}
}
