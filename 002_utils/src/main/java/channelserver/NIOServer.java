/*
 * Runs the device-side TCP server on one selector thread: it accepts connections, reads bytes and
 * passes each chunk to WorkerThread.processMessage, and writes data that other threads queue
 * through send. The static maps keyed by SocketChannel or IMEI (imeiOnline/onlineImei,
 * keepAlivesMap, pendingData, traffic) are shared with the worker, app and service threads.
 * breakConnection is the single teardown path that clears them. A Swing timer checks every minute
 * for sockets that have gone silent and disconnects them, recording disconnections in the database
 * in one batch. main prepares directories and config, connects to the database, then starts the
 * worker, this server and the other service threads in a fixed order.
 */
package channelserver;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import javax.swing.Timer;

import org.apache.commons.io.FileUtils;

import service.CommandsThread;
import service.ForeignService;
import service.LongStatusedCommand;
import service.ModemThread;
import service.RemoteDevCommand;
import service.ServiceThread;

import utils.Logger;
import utils.Pair;
import utils.Warning;
import utils.parser.ParseFiles;

public class NIOServer implements Runnable {

	/**
	 * Written to the log at launch and added to the start-up log lines.
	 */
	private static String build = "build 20220830M";
	/**
	 * True when os.name contains WIN; it selects the directory root in getAppDir and enables the
	 * import path in needImportWritables.
	 */
	public static final boolean win = System.getProperty("os.name").toUpperCase().contains("WIN");
	
	/**
	 * The main listener address; null makes the server bind on all interfaces.
	 */
	private InetAddress hostAddress;
	private int port;
	/**
	 * The second listener is opened only when both the address and the port are non-null.
	 */
	private InetAddress secondHostAddress = null;
	private Integer secondPort = null;
	
	/**
	 * Each pair holds a replace key and a formatted line, and the whole list is pushed to
	 * ParseFiles after every change. Key Integer.MAX_VALUE means the line is only ever appended.
	 */
	private final static List<Pair<Integer, String>> startedLines = new ArrayList<>();
        
	// The channel on which we'll accept connections
	private static ServerSocketChannel serverChannel;
	/**
	 * Stays null when no second address was given, so closeAll checks it before closing.
	 */
	private static ServerSocketChannel secondServerChannel;

	// The selector we'll be monitoring
	private static Selector selector;

	// The buffer into which we'll read data when it's available

	private ByteBuffer readBuffer = ByteBuffer.allocate(8192);

	// A list of ChangeRequest instances
	private static final List<ChangeRequest> changeRequests = Collections
			.synchronizedList(new LinkedList<>());

	// Maps a SocketChannel to its pending DevData
	static final Map<SocketChannel, DevData> pendingData =
			Collections.synchronizedMap(new LinkedHashMap<>(
					100, 0.75f, false));
	/**
	 * Holds the last activity time for each accepted socket. accept adds the entry, each read and
	 * each finished write refreshes it, breakConnection removes it, and keepAliveTimer scans it,
	 * so its key set is the set of live client sockets.
	 */
	static final ConcurrentHashMap<SocketChannel, Date> keepAlivesMap = new ConcurrentHashMap<>(100,
			0.75f, 3);

	/**
	 * A socket whose last activity is older than 120000 ms (2 minutes) is disconnected. The device
	 * sweep in keepAliveTimer adds a further 10000 ms.
	 */
	static final int keepAliveTimeout = 120000;
	/**
	 * keepAliveTimer fires every 60000 ms, so a silent socket is dropped somewhere between about 2
	 * and 3 minutes after its last activity, plus the 10 s pause inside the check.
	 */
	private static final int keepAlivePeriod = 60000;
        
	/**
	 * The default is replaced by MAX_ROW from mainConfig.properties in main. A value that does not
	 * parse falls back to 10000.
	 */
	public static int maxRow = 10000;

	/**
	 * imeiOnline and onlineImei are the two directions of one socket-to-IMEI mapping.
	 * breakConnection removes an entry from both.
	 */
	static final ConcurrentHashMap<SocketChannel, String> imeiOnline = new ConcurrentHashMap<>(
			100, 0.75f, 1);
	public static final ConcurrentHashMap<String, SocketChannel> onlineImei = new ConcurrentHashMap<>(
			100, 0.75f, 1);
	
	// Counts socket errors that happened during this timeout (for statistical purposes)
	private static int closedHostsCounter = 0;
	
	// Device socket traffic
	public final static Map<SocketChannel, Integer> traffic = new ConcurrentHashMap<>(100, 0.75f, 2);

	// App invoke status
	public static boolean mainMode = true;

	// Invoke repeated commands count
	static int maxRemAttempts = 2;

	// Loggers launch status
	public static boolean loggers = false;

	// Server autostart for 64-bit modules
	public static boolean serv64 = true;

	/**
	 * Only the first character is used, in the app directory names: "3.1" gives '3'.
	 */
	public static final String version = "3.1";
        
        /**
         * A Swing timer that fires every 3600000 ms (one hour); run starts it together with
         * keepAliveTimer.
         */
        private final Timer memorySnapshotTimer = new Timer(3600000, ev -> {
            Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
            threadSet.toArray(new Thread[0]);
        });

	/**
	 * Stores the bind address and port, then opens the static selector. The worker argument is not
	 * kept. The constructor blocks until the main port binds (see initSelector), and a second
	 * instance would replace the shared static selector.
	 */
	public NIOServer(InetAddress hostAddress, int port, WorkerThread worker) throws IOException {
		this.hostAddress = hostAddress;		
		this.port = port;
		selector = this.initSelector();
	}

	/**
	 * Same as the other constructor, but it also opens a listener on the second address and port;
	 * a failure to bind that second port does not block.
	 */
	public NIOServer(InetAddress hostAddress, int port, InetAddress secondHostAddress, int secondPort,
			WorkerThread worker) throws IOException {
		this.hostAddress = hostAddress;
		this.port = port;
		this.secondHostAddress = secondHostAddress;
		this.secondPort = secondPort;
		selector = this.initSelector();
	}

   /**
    * Writes 0 to restart.ini and, if restartDelay.ini holds a non-zero delay,
    * schedules writing 1 to it after that delay.
    */ 
    private static void startServiceFunc(){		 
        // FileWriter truncates the file, so any earlier value is replaced by 0 on every launch.
        String restartFile = getServerAppDir() + "config" + File.separatorChar + "restart.ini";		 
        File rf = new File(restartFile);
        try {
            FileWriter rf_wr = new FileWriter(rf);
            rf_wr.write("0");
            rf_wr.close();
        } catch (IOException e) {
            Logger.log(e);
        }
		
        String restartDelayFile = getServerAppDir() + "config" + File.separatorChar + "restartDelay.ini";
        File rfd = new File(restartDelayFile);
        if (rfd.exists()){
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(restartDelayFile), StandardCharsets.UTF_8))) {
                String s = br.readLine();
                // The value "0" turns the scheduled restart off completely.
                if (s.equals("0")) {
                    Logger.log("startServiceFunc: disabled");
                    return;
                }
                
                int period = Integer.parseInt(s);				
	        Logger.log("sRestartServiceTimeout = " + s);
                // javax.swing.Timer repeats by default, so executeRestartService rewrites 1 every
                // period milliseconds for as long as the process runs.
                Timer timer = new Timer(period, e -> executeRestartService());
                timer.start();
            } catch (IOException e) {
                Logger.log(e);
            }
        } else {
            Logger.log("startServiceFunc: file not exists");
        }			
    }		
	
	/**
	 * Sets restart.ini to 1, creating the file first if it is missing. It is the counterpart of
	 * the 0 that startServiceFunc writes at launch.
	 */
	private static void executeRestartService(){
		
		Logger.log("executeRestartService");
		String restartFile = getServerAppDir() + "config" + File.separatorChar + "restart.ini";
               
		File rf = new File(restartFile);

		if (!rf.exists()){
			try {
                            rf.createNewFile();
			} catch (IOException ex) {
                            Logger.log(ex);
			}
		}		
		
		try {
			FileWriter rf_wr = new FileWriter(rf);
			rf_wr.write("1");
			rf_wr.close();
		} catch (IOException ex) {
                    Logger.log(ex);
		}
		
	}	
	/**
	 * Runs on the Swing timer thread every keepAlivePeriod. It collects sockets that have no IMEI
	 * (to be paused and checked again) and stale sockets (to be disconnected), writes one combined
	 * log entry, and waits 10 s before rechecking the paused ones. It then disconnects both
	 * groups, sweeps cached devices that are still online without a live socket, and flushes all
	 * disconnection records as one batch.
	 */
	private Timer keepAliveTimer = new Timer(NIOServer.keepAlivePeriod, new ActionListener() {

		public void actionPerformed(ActionEvent ev) {

			StringBuilder logBuffer = new StringBuilder();

			logBuffer.append("\nCheck keepAlivesMap");

			ArrayList<Pair<SocketChannel, String>> modemsListToBeDisconnected = new ArrayList<>();
			ArrayList<Pair<SocketChannel, String>> modemsListToBePaused = new ArrayList<>();

			// When no sockets are tracked, the whole scan and the statistics are skipped, but the
			// device sweep below still runs.
			if (!keepAlivesMap.isEmpty()) {
				logBuffer.append("\n/*******keepAlivesMap device list*******/");
				int nullImeiCounter = 0;
				int registeredCounter = 0;

				Iterator<Entry<SocketChannel, Date>> i = keepAlivesMap.entrySet().iterator();
				while (i.hasNext()) {

					Entry<SocketChannel, Date> entry = i.next();
					// A null IMEI means the socket has not identified itself yet, or its mapping
					// was already removed.
					String imei = imeiOnline.get(entry.getKey());
                    Date lastVisit = entry.getValue();
                    
					// in case when device is being deleted from serverCache we pause it
					// and if after 10 sec it still doesn't exist in memory
					// break the connection

					if (imei == null) {
						SocketChannel socket = entry.getKey();
						// A socket without an IMEI is queued for a second look after the pause.
						// Its own timestamp is still checked against the timeout below.
						modemsListToBePaused.add(new Pair<>(socket, imei));
						nullImeiCounter++;
					} else {
						Device dev;
						if ((dev = DispatcherCache.getDevice(imei)) != null){
							registeredCounter++;
                                                        // For a cached device, its lastVisit string (in
                                                        // milliseconds) replaces the socket timestamp.
                                                        // Example: the socket was stamped 3 minutes ago but
                                                        // the device lastVisit is 30 s ago, so the device is
                                                        // kept.
                                                        lastVisit = new Date(Long.parseLong(dev.getLastVisit()));
                                                } 
                                        }		

					logBuffer.append("\nIMEI: ").append(imeiOnline.get(entry.getKey()))
									.append(" - Last keepAlive: ")
									.append(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS")
											.format(lastVisit));
                                       // The cutoff is now minus 120000 ms. Example: at 10:00:00
                                       // the cutoff is 09:58:00, so a last visit at 09:57:59 puts
                                       // the socket on the disconnect list.
                                       if (lastVisit.before(new Date(new Date(currentTimeMillis())
							.getTime() - keepAliveTimeout))) {
                                               SocketChannel socket = entry.getKey();
                                               modemsListToBeDisconnected.add(new Pair<>(socket, imei));
                                               logBuffer.append("\nDevice timed out - IMEI: ").append(imei)
                                                       .append(" - Last keepAlive: ")
                                                       .append(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS")
                                                                       .format(lastVisit))
                                                       .append(" Now: ").append(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS")
                                                                       .format(new Date(NIOServer.currentTimeMillis())));
                                               logBuffer.append("\nDisconnecting the device on timeout - IMEI: ").append(imei);
                                       }
                                    }

				// Counted after the loop. Other threads keep changing the map, so the count can
				// differ from what the loop saw.
				int deviceCountSize = keepAlivesMap.entrySet().size();

				logBuffer.append("\n/*******keepAlivesMap size: ").append(deviceCountSize).append("*******/");
				logBuffer.append("\n/*******keepAlivesMap size(err): ").append(closedHostsCounter).append("*******/");
				logBuffer.append("\n/*******keepAlivesMap size(null): ").append(nullImeiCounter).append("*******/");
				logBuffer.append("\n/*******keepAlivesMap size(registered): ").append(registeredCounter)
						.append("*******/");

				try {
					// Both ratios are relative to the current socket count. Example: 5 read errors
					// among 40 sockets is 12.5 %, which is above 10 and so logs the big-error
					// line; 10 sockets without an IMEI among 40 is 25 %, above 20.
					float diffErr = ((float) closedHostsCounter) / deviceCountSize;
					float diffNull = ((float) nullImeiCounter) / deviceCountSize;

					logBuffer.append("\n/*******Socket error percentage: ").append(diffErr * 100).append("*******/");
					logBuffer.append("\n/*******Socket null percentage: ").append(diffNull * 100).append("*******/");

					if ((diffErr * 100) > 10) {
						logBuffer.append("\n/*******Big socket error percentage: ").append(diffErr * 100)
								.append("*******/");
					}

					if ((diffNull * 100) > 20) {
						logBuffer.append("\n/*******Big socket null percentage: ").append(diffNull * 100)
								.append("*******/");
					}
				} catch (ArithmeticException ex) {
					Logger.log(ex);
				}

				// read increments this counter on each IOException. Resetting it here makes each
				// error percentage cover a single timer period.
				closedHostsCounter = 0;

				try {
					// This blocks the timer thread for 10 s, which gives the cache time to gain
					// the device before the paused sockets are rechecked.
					Thread.sleep(10000L);
				} catch (InterruptedException e) {
					Logger.log("Interrupted check keep alives");
				}

				for (Pair<SocketChannel, String> p : modemsListToBePaused) {
					// The IMEI is read again after the pause. A socket that has since identified
					// itself with a cached device is left open.
					String imei = imeiOnline.get(p.getKey());
					// check if our device still doesn't exist in memory
					if (imei == null || DispatcherCache.getDevice(imei) == null) {
						modemsListToBeDisconnected.add(p);
						String logStr = "Disconnecting the device - IMEI: " + p.getValue();
						try {
							logStr += " | Local address: " + p.getKey().getRemoteAddress();
						} catch (IOException e) {
							Logger.log("Couldn't get local address for log - IMEI: " + p.getValue(), e);
						}
						logBuffer.append("\n" + logStr);
					}
				}

			}

			Logger.log(logBuffer.toString());

			// Always true, so every disconnection record queued below is written by the single
			// executeBatchDisconnect call at the end.
			boolean batch = true;

			// Disconnect devices in modemsListToBeDisconnected
			for (Pair<SocketChannel, String> p : modemsListToBeDisconnected) {
				NIOServer.breakConnection(p.getValue(), p.getKey(), batch); 
			}

			modemsListToBeDisconnected.clear();

			// Disconnect devices still marked online that have no live socket and no recent visit
			for (Device device : DispatcherCache.getAllDevices()) {
				SocketChannel sc = onlineImei.get(device.getImei());
				// Skips devices that have a socket still present in keepAlivesMap, and devices
				// whose status is 0 or below.
				if ((sc != null && keepAlivesMap.containsKey(sc)) || device.getStatus() <= 0) {
					continue;
				}

				// The extra 10000 ms matches the pause above. Example: a lastVisit 130001 ms old
				// triggers a disconnect. Here sc may be null, and breakConnection then looks the
				// socket up by IMEI.
				if (Long.parseLong(device.getLastVisit()) < currentTimeMillis()
						- keepAliveTimeout - 10000L) {
					NIOServer.breakConnection(device.getImei(), sc, batch);
				}
			}

			// Disconnect devices in batch
			if (batch) {
                            try {
                                // Writes every disconnection record queued with batch=true during
                                // this tick.
                                DBHelper.executeBatchDisconnect();
                            } catch (SQLException ex) {
                                Logger.log(ex);
                            }
			}
		}
	});

	/**
	 * Disconnects by IMEI. With a known socket it does the full teardown. Without one, it only
	 * acts if the cached device has a status above 0: it writes a disconnection entry with traffic
	 * 0 at the current time and sets the state to 0, both immediately and not in a batch.
	 */
	public static void breakConnection(String imei) {

		SocketChannel socketChannel = onlineImei.get(imei);

		if (socketChannel != null) {
			breakConnection(imei, socketChannel);
		} else if ((DispatcherCache.getDevice(imei) != null)
				&& (DispatcherCache.getDevice(imei).getStatus() > 0)) {
			try {
				DBHelper.addGPRSDisconnectionEntry(imei, 0, currentTimeMillis(), false);
				DBHelper.setState(imei, 0);
			} catch (SQLException e) {
				Logger.log(e);
			}
		}
	}

	/**
	 * Logs both addresses and then does a teardown that is not batched. If the channel is already
	 * closed, the address calls throw, and the line is logged with null addresses instead.
	 */
	static void breakConnection(String imei, SocketChannel socketChannel) {

		try {
			Logger.log(
					"Breaking connection - IMEI: " + imei + " | Local address: "
							+ socketChannel.getLocalAddress()
							+ " | Remote address: "
							+ socketChannel.getRemoteAddress());
		} catch (IOException e) {
			Logger.log("Breaking connection - IMEI: " + imei + " | Local address: "
					+ "null" + " | Remote address: " + "null");
		}

		breakConnection(imei, socketChannel, false);

	}

	/**
	 * The shared teardown. Either argument may be null, and the missing one is looked up from the
	 * maps; if both are null, nothing happens. The IMEI part records the disconnection, notifies
	 * listeners and prunes queued commands. The socket part removes the socket from every
	 * per-socket map, cancels its timers and port threads, deregisters it and closes it.
	 */
	public static void breakConnection(String imei, SocketChannel socketChannel,
			boolean batch) {

		if (!((imei == null) && (socketChannel == null))) {

			if ((imei == null) && (socketChannel != null)) {
				imei = imeiOnline.get(socketChannel);
			}

			if ((socketChannel == null) && (imei != null)) {
				socketChannel = onlineImei.get(imei);
			}

			Device device = null;
                        Integer traffic;
                        // Traffic is taken out first so that the byte count reaches the
                        // disconnection record before the per-socket maps are cleared. It is null
                        // when no socket is known.
                        traffic = (socketChannel == null) ? null : NIOServer.traffic.remove(socketChannel);
			if (null != imei) {
				Date date = keepAlivesMap.get(imei);

				// Only a cached device with a status from 1 to 3 gets a database disconnection
				// record. The empty branch covers every other case.
				if (((device = DispatcherCache.getDevice(imei)) == null)
						|| ((device.getStatus() < 1) || (device.getStatus() > 3))) {
                                }
				else {

					// now is captured before the task is queued, so the record holds the time of
					// the disconnect and not the time the worker runs the task. im and dev are
					// final copies for the lambda.
					final long now = currentTimeMillis();
					String im = imei;
					Device dev = device;
					Logger.log("Modem has disconnected - IMEI: " + imei);
					WorkerThread.addTaskExecutor(() -> {
						try {
							// Picks the timestamp in this order: date if it is set and non-zero,
							// otherwise the device lastVisit if that is non-zero, otherwise now.
							if ((date == null) || (date.getTime() == 0L)) {
								if (Long.parseLong(dev
										.getLastVisit()) != 0L) {
									DBHelper.addGPRSDisconnectionEntry(
											im, traffic,
											Long.parseLong(dev
													.getLastVisit()),
											batch);
								} else {
									DBHelper.addGPRSDisconnectionEntry(im, traffic,
											now, batch);
								}
							} else {
								DBHelper.addGPRSDisconnectionEntry(im, traffic,
										date.getTime(), batch);
							}
							DBHelper.setState(im, 0);
						} catch (SQLException ex1) {
                                                        Logger.log(ex1);
						}
					});
				}
				try {
					
					ForeignService.addDevChanged(imei);
					
					// Reports the state change with date, otherwise the device lastVisit,
					// otherwise the current time when the device is not cached.
					ModemThread.addDevStateChanged(imei,
							date == null
									? device == null
											? currentTimeMillis() : Long.parseLong(device.getLastVisit())
									: date.getTime(), false);
				} catch (SQLException ex) {
                                    Logger.log("Error updating info about disconnecting the modem - IMEI: " + imei, ex);
				}
				// Once this is removed, lookups by IMEI (for example breakConnection(imei)) no
				// longer find the closing socket.
				onlineImei.remove(imei);
                                
				// Drops queued remote commands that have failed too often or waited too long:
				// attempts above maxRemAttempts (2), so 3 or more, or queued more than 86400000 ms
				// (24 h) ago. A command with 2 attempts queued an hour ago is kept.
				ConcurrentLinkedQueue<RemoteDevCommand> list = WorkerThread.devCommands
						.get(imei);
				if ((list != null) && !list.isEmpty()) {
					Iterator<RemoteDevCommand> i = list.iterator();
					while (i.hasNext()) {
						RemoteDevCommand rdc = i.next();
						if ((rdc.attempts > maxRemAttempts)
								|| (System.currentTimeMillis()
										- rdc.queued > 86400000L)) {
                                                    
                                                    // When a dropped command is the settings request,
                                                    // ServiceThread.settingsLoaded still gets a fixed
                                                    // reply, so the settings report does not wait on it.
                                                    if (Arrays.equals(Command
							.getCommandTextWithoutPass(rdc.command),
									Command.GETALLSETTINGS)) {
						ServiceThread.settingsLoaded(imei, "%$sets?\r%"
								.getBytes(StandardCharsets.UTF_8));
                                            }
                                            i.remove();						
					}
                                    }
                            }
                        }

			// Everything below is keyed by the socket, so it runs only when a socket was given or
			// found.
			if (socketChannel != null) {
				pendingData.remove(socketChannel);
				NIOServer.traffic.remove(socketChannel);
				imeiOnline.remove(socketChannel);
				NIOServer.keepAlivesMap.remove(socketChannel);
				WorkerThread.serverDevices.remove(socketChannel);
				WorkerThread.notAuthYet.remove(socketChannel);
				WorkerThread.waitImei.remove(socketChannel);
				WorkerThread.encapsProtocols.remove(socketChannel);
				WorkerThread.dataFromDev.remove(socketChannel);
				WorkerThread.serverDevices.remove(socketChannel);
				WorkerThread.commandAnswers.remove(socketChannel);

				// Cancels the data-status task that write scheduled for this socket, so it does
				// not fire after the socket is gone.
				TimerTask tt = NIOAppServer.devStateTimerTasks.get(socketChannel);
				if (tt != null) {
					tt.cancel();
					NIOAppServer.devStateTimerTasks.remove(socketChannel);
				}

				// When ports are opened on demand, the port bound to this device is released by
				// stopping its TCP or COM thread. The COM case needs the cached device for its
				// address.
				Device.Address address = WorkerThread.devicesForPorts.remove(socketChannel);
				if (address != null) {
					WorkerThread.portsForDevices.remove(address);
					if (!WorkerThread.openServerSocketsOnStart) {
						if (address.isIp()) {
							WorkerThread.stopAppTCPThread(address,
									true);
						} else if (device != null) {
							WorkerThread.stopAppCOMThread(device.getAddress());
						}
					}
				}
				
				try {
					// The key is cancelled before the close so the selector loop stops getting
					// events for this channel.
					if (socketChannel.keyFor(selector) != null) {
						socketChannel.keyFor(selector).cancel();
					}
				} catch (NullPointerException e) {
					// the key may already be gone
				}

				try {
					socketChannel.close();
					socketChannel.socket().close();
				} catch (IOException e1) {
					Logger.log(e1);
				}
			}
		}
	}

	/**
	 * Opens the selector and a non-blocking main listener with SO_REUSEADDR. The bind is retried
	 * every second with no limit, so the constructor and main block until the port is free. The
	 * second listener is tried only once; if it fails, that is logged and added to the start log,
	 * and the server runs with the main port alone.
	 */
	private Selector initSelector() throws IOException {

		// Create a new selector
		Selector socketSelector = SelectorProvider.provider().openSelector();

		// Create a new non-blocking server socket channel
		serverChannel = ServerSocketChannel.open();
		serverChannel.configureBlocking(false);
		serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);

		// Bind the server socket to the specified address and port
		InetSocketAddress isa = new InetSocketAddress(this.hostAddress, this.port);
		// Makes sure the start-log line about the busy port is added only once, however many
		// retries follow.
		boolean first = true;
		while (true) {
			try{
				// Only BindException is retried; any other IOException leaves the method and the
				// constructor.
				serverChannel.socket().bind(isa);
				Logger.log("Server socket bound " + isa.getHostString() + ":" + serverChannel.socket().getLocalPort());
				serverChannel.register(socketSelector, SelectionKey.OP_ACCEPT);
				break;
			}
			catch(BindException ex) {
				Logger.log(ex);
				if (first) {
					startLogLine(DBHelper.language[21]);
					first = false;
				}
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Logger.log(e);
				}
			}
		}

		// Create a server channel for second host address if it is established
		if (this.secondHostAddress != null && this.secondPort != null) {
			
			secondServerChannel = ServerSocketChannel.open();
			secondServerChannel.configureBlocking(false);

			// Bind the server socket to the specified address and port
			InetSocketAddress isa2 = new InetSocketAddress(this.secondHostAddress,
					this.secondPort);
			try{
				secondServerChannel.socket().bind(isa2);
				secondServerChannel.register(socketSelector, SelectionKey.OP_ACCEPT);
			}
			catch(BindException ex) {
				Logger.log(ex);
				// The failure is not fatal: the selector is returned with only the main listener
				// registered.
				startLogLine(DBHelper.language[23]);
			}
		}

		return socketSelector;
	}

	/**
	 * Closes every client socket tracked in keepAlivesMap and then both listeners. The maps
	 * themselves are left unchanged.
	 */
	private static void closeAll() {
		if (keepAlivesMap != null) {
			for (Entry<SocketChannel, Date> entry : keepAlivesMap.entrySet()) {
				try {
					entry.getKey().close();
				} catch (IOException ex) {
					Logger.log(ex);
				}
			}
		}
		try {
			if (serverChannel != null)
				serverChannel.close();
		} catch (IOException ex) {
			Logger.log(ex);
		}
		if (secondServerChannel != null)
			try {
				secondServerChannel.close();
			} catch (IOException ex) {
				Logger.log(ex);
			}
	}

	/**
	 * Can be called from any thread. It queues a request to switch the socket to write interest,
	 * appends the bytes to the socket's pending DevData, and wakes the selector so run applies the
	 * change. A null socket or null data is ignored. fromApp can set isData to true but never back
	 * to false.
	 */
	public static void send(SocketChannel socket, byte[] data, boolean fromApp) {

		if ((socket == null) || (data == null)) {
			return;
		}

		changeRequests.add(new ChangeRequest(socket,
				2, SelectionKey.OP_WRITE));

		// Holds the same lock that write holds while draining, so a chunk cannot be added between
		// write's final empty check and its removal of the entry.
		synchronized (pendingData) {
		DevData dd = pendingData.get(socket);
		// A new DevData captures the socket's IMEI at queue time; write uses it later to update
		// the device.
		if (dd == null)
			dd = new DevData(
					NIOServer.imeiOnline.get(socket), fromApp);
		else if (fromApp)
			dd.isData = fromApp;

		dd.data.add(data);
		pendingData.put(socket, dd);
		}

		// Makes a select call that is currently blocked return, so the queued interest change is
		// applied without waiting for other traffic.
		NIOServer.selector.wakeup();
	}

	/**
	 * Accepts a pending connection, turns off Nagle's algorithm so small frames go out at once,
	 * and registers the socket for reads. The keepAlivesMap entry puts even an unidentified socket
	 * under the timeout.
	 */
	private void accept(SelectionKey key) throws IOException {
		// For an accept to be pending the channel must be a server socket channel.

		ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key
				.channel();

		// Accept the connection and make it non-blocking
		SocketChannel socketChannel = serverSocketChannel.accept();
		Socket socket = socketChannel.socket();
		socket.setTcpNoDelay(true);
		socketChannel.configureBlocking(false);
		
		// Register the new SocketChannel with our Selector, indicating
		// we'd like to be notified when there's data waiting to be read

		socketChannel.register(selector, SelectionKey.OP_READ);
		keepAlivesMap.put(socketChannel, new Date(currentTimeMillis()));
	}

	/**
	 * Records the settings outcome for the IMEI (code 1 when ondevice, otherwise 2) and removes
	 * the entry. The settings report is signalled once the map becomes empty. The entry must
	 * exist, which manageRemoteSettingsErrorOccured checks first.
	 */
	private static void removeFromTC65(String imei, boolean ondevice) {
		final String descr = WorkerThread.tc65Settings.get(imei).command.description;
		
		try {
			if (ondevice)
				DBHelper.addSettingsEntry(imei, descr,
						1);
			else
				DBHelper.addSettingsEntry(imei, descr,
						2);
		} catch (SQLException e) {
			Logger.log(e);
		}
		
		WorkerThread.tc65Settings.remove(imei);
		
		if (WorkerThread.tc65Settings.isEmpty()) {
			ServiceThread.settingsReportReady();
		}
	}
	
	/**
	 * The same steps as removeFromTC65, applied to the atmSettings map.
	 */
	private static void removeFromATM(String imei, boolean ondevice) {
		final String descr = WorkerThread.atmSettings.get(imei).command.description;
		
		try {
			if (ondevice)
				DBHelper.addSettingsEntry(imei, descr,
						1);
			else
				DBHelper.addSettingsEntry(imei, descr,
						2);
		} catch (SQLException e) {
			Logger.log(e);
		}
		
		WorkerThread.atmSettings.remove(imei);
		
		if (WorkerThread.atmSettings.isEmpty()) {
			ServiceThread.settingsReportReady();
		}
	}

	/**
	 * An entry is given up only after its attempt count exceeds maxRemAttempts (2), so from
	 * attempt 3 on. If the IMEI is in both maps, only the tc65Settings entry is checked.
	 */
	static void manageRemoteSettingsErrorOccured(String imei,
			boolean ondevice) {
		
		LongStatusedCommand lsc1 = WorkerThread.tc65Settings.get(imei);
		LongStatusedCommand lsc2 = WorkerThread.atmSettings.get(imei);
		
		if (lsc1 != null) {
			if (lsc1.attempt > maxRemAttempts) 
				removeFromTC65(imei, ondevice);
		} else if (lsc2 != null) {
			if (lsc2.attempt > maxRemAttempts) {
				removeFromATM(imei, ondevice);
			}
		}
	}
	
	/**
	 * Records the firmware outcome (code 4 when ondevice, otherwise 3) and removes the entry. The
	 * update report is signalled once the map becomes empty.
	 */
	private static void removeFromUpd(String imei, boolean ondevice) {
		final String descr =
				WorkerThread.updateFirmware.get(imei).command.description;
		
		try {
			if (ondevice)
				DBHelper.addUpdateFirmwareEntry(imei, descr,
						4);
			else
				DBHelper.addUpdateFirmwareEntry(imei, descr,
						3);
		} catch (SQLException e) {
			Logger.log(e);
		}
		
		WorkerThread.updateFirmware.remove(imei);
		
		if (WorkerThread.updateFirmware.isEmpty()) {
			ServiceThread.updReportReady();
		}
	}

	/**
	 * Unlike the settings case, a firmware update is removed on its first error, with no attempt
	 * count.
	 */
	static void manageRemoteUpdateErrorOccured(String imei,
			boolean ondevice) {
		if (WorkerThread.updateFirmware.get(imei) != null){
			removeFromUpd(imei, ondevice);
		}
	}

	// Our method to read data from the SocketChannel
	private void read(SelectionKey key) {

		SocketChannel socketChannel = (SocketChannel) key.channel();
		int numRead = 0;
		// Looked up before the read, so it is null for a socket that has not identified itself
		// yet.
		String imei = imeiOnline.get(socketChannel);

		// readBuffer is a single 8192-byte field reused by every read on the selector thread.
		// clear allows up to 8192 bytes per call.
		readBuffer.clear();

		// Attempt to read off the channel
		try {
			// An IOException counts toward the error statistic in keepAliveTimer and tears the
			// connection down.
			numRead = socketChannel.read(readBuffer);
		} catch (IOException e) {
                    try {
                        Logger.log("Error reading data(IOException) - IMEI: " + imei + " Socket: " + socketChannel.getRemoteAddress().toString() + " - ", e);
                    } catch (IOException ex) {
                        Logger.log("Error reading data(IOException)", ex);
                    }
                    ++closedHostsCounter;
                    // The remote forcibly closed the connection, cancel
                    // the selection key and close the channel.
                    NIOServer.breakConnection(imei, socketChannel);

                    return;
		} catch (NotYetConnectedException e) {
			Logger.log("Error reading data(NotYetConnectedException) - IMEI: " + imei, e);
		}

		readBuffer.flip();

		// -1 means the peer closed the connection in an orderly way.
		if (numRead == -1) {
			
			Logger.log("Error reading data(numRead = -1) - IMEI: " + imei);

			NIOServer.breakConnection(imei, socketChannel);			
			return;
		}
                
                // traffic counts bytes both read and written per socket. breakConnection passes
                // the total to the disconnection record.
                traffic.putIfAbsent(socketChannel, 0);
                
                // Setting 'lastVisit' for device object
		Device dev;
		// Only real data (numRead above 0) from an identified, cached device updates lastVisit.
		// Status 0 is raised to 1 here.
		if (numRead > 0 && ((imei != null) && (dev = DispatcherCache.getDevice(imei)) != null)) {
			
			dev.setLastVisit(Long.toString(currentTimeMillis()));
			
                        if (dev.getStatus() == 0){
                            dev.setStatus(1);
                        }
			
			// Writes the changed device back to the cache.
			DispatcherCache.putDevice(dev);
		}
		
		// Collecting device traffic
		traffic.merge(socketChannel, numRead, Integer::sum);

		// Copy the bytes we've received
		byte[] actualMessage = new byte[numRead];
		// The bytes are copied out because readBuffer is overwritten on the next read. The array
		// length equals numRead, so the NotYetConnected case gives an empty array.
		System.arraycopy(readBuffer.array(), 0, actualMessage, 0, numRead);

		try {
				Logger.log("Read data - Socket: "
						+ socketChannel.getRemoteAddress() + " | IMEI: "
						+ imei + " | Data: "
						+ new String(actualMessage, "UTF-8"));
		} catch (IOException e) {
                        // If the remote address cannot be read, the message is dropped: the
                        // keep-alive is not refreshed and the message is not processed.
                        Logger.log("Couldn't get socket address for logging");
                        return;
		}

		// Refresh keepAliveTimeout
		keepAlivesMap.put(socketChannel, new Date(currentTimeMillis()));

		// Get data from device/client
		WorkerThread.processMessage(socketChannel, actualMessage);
	}

	/**
	 * Runs on the selector thread when the socket can be written. It sends queued chunks in order;
	 * after a partial write it keeps the rest at the head and returns with write interest still
	 * set, so the next select continues. Once everything is sent it removes the entry, schedules
	 * the data-status task for app data, refreshes lastVisit and the keep-alive, and switches back
	 * to read interest.
	 */
	private void write(SelectionKey key) {

		SocketChannel socketChannel = (SocketChannel) key.channel();

		DevData dd;
		// The lock is held for the whole drain, so send calls on other threads wait until it ends.
		synchronized (pendingData) {
		dd = pendingData.get(socketChannel);
		// We can only send data if we have data to send
		if ((dd != null) && (!dd.data.isEmpty())) {

			while (!dd.data.isEmpty()) {
				// A null chunk is skipped and removed without being written.
				if (dd.data.get(0) != null) {
					try {
						ByteBuffer buf = ByteBuffer.wrap(dd.data.get(0));
						int q = socketChannel.write(buf);
                                                
						// The log shows at most the first 50 bytes of each chunk.
						int debLength = Math.min(dd.data.get(0).length, 50);

						// We log pure write operation with non-empty data
						Logger.log("Write data - Socket: " + socketChannel.getRemoteAddress()
                                                        + " | IMEI: " + imeiOnline.get((SocketChannel) key.channel())
                                                        + " | Data: " + new String(Arrays.copyOf(dd.data.get(0), debLength)));
                                                
						String bytes = "";
						for (int i = 0; i < debLength; i++) {
                                                    bytes = bytes.concat(" "
                                                            + Integer.toHexString(dd.data.get(0)[i])
								.toUpperCase());
						}

                                                traffic.putIfAbsent(socketChannel, 0);
                                                // Adds only the q bytes the channel actually
                                                // accepted.
                                                Integer t = traffic.get(socketChannel) + q;
                                                traffic.put(socketChannel, t);
                                                // Example: for a 100-byte chunk where write returns
                                                // 60, the position is 60, the remaining 40 bytes
                                                // replace slot 0, and the method returns. The early
                                                // return skips the keep-alive refresh and the switch
                                                // back to read interest.
                                                if (buf.hasRemaining()) {
                                                    dd.data.set(0, Arrays.copyOfRange(dd.data.get(0), buf.position(), buf.limit()));
                                                    return;
                                                }
					} catch (IOException ex) {
						Logger.log(ex);
						String imei = imeiOnline.get((SocketChannel) key.channel());
						NIOServer.breakConnection(imei, socketChannel);
						return;
					}
				}
				
				dd.data.remove(0);
			}

			// All chunks were sent, so the entry is removed and the next send creates a fresh
			// DevData.
			pendingData.remove(socketChannel);

                        // For app data, NIOAppServer.setDataStatus builds a task from the previous
                        // one. It runs after 15000 ms and is stored so that breakConnection can
                        // cancel it.
                        if (dd.isData) {
                            TimerTask tt = NIOAppServer.setDataStatus(socketChannel, dd,
                                NIOAppServer.devStateTimerTasks.get(socketChannel));
                            NIOAppServer.dataTimer.schedule(tt, 15000);
                            NIOAppServer.devStateTimerTasks.put(socketChannel, tt);
                        }
		}
		}

		// Update devices status or just consider we have keep-alive bytes sent
		// even if no data has been sent since the last read/write operation

		String imei = (dd != null && dd.imei != null) ? dd.imei 
				: imeiOnline.get((SocketChannel) key.channel());
                
		// Uses the IMEI captured in DevData first and falls back to the current mapping; null when
		// neither is known.
		Device dev = (imei == null)
				? null
				: DispatcherCache.getDevice(imei);

		// A writable event counts as activity even when nothing was queued.
		if (dev != null) {
			dev.setLastVisit(Long.toString(currentTimeMillis()));
			DispatcherCache.putDevice(dev);
		}

		// Refresh keepAliveTimeout
		keepAlivesMap.put((SocketChannel) key.channel(),
				new Date(currentTimeMillis()));

		// Finished writing, now we can unregister and enable reads

		key.interestOps(SelectionKey.OP_READ);
	}

	/**
	 * The selector loop, which never returns. Each pass applies queued interest changes, blocks in
	 * select, and handles each ready key with accept, read or write. Every socket operation and
	 * readBuffer run on this thread alone.
	 */
	public void run() {
            
		keepAliveTimer.start();
                memorySnapshotTimer.start();
                // Makes sure a select failure prints its stack trace only once; later failures are
                // only logged.
                int k = 0;
                
		while (true) {

			// Process any pending changes
			if (!changeRequests.isEmpty()) {
				// The check outside the lock is a cheap hint. Iterating a synchronizedList
				// requires holding its lock, and the check is repeated inside.
				synchronized (changeRequests) {
					if (!changeRequests.isEmpty()) {
						Iterator<ChangeRequest> changes = changeRequests.iterator();
						while (changes.hasNext()) {
							ChangeRequest change = changes.next();
							switch (change.type) {
								// The only type handled; it is the one that send queues.
								case 2:
									SelectionKey key = change.socket
											.keyFor(selector);

									// keyFor returns null when the channel is not registered with
									// this selector. Such a socket is closed and its request
									// dropped.
									if (key == null) {
										try {
											change.socket.close();
										} catch (IOException ex) {
											Logger.log(ex);
										}
										changes.remove();
										continue;
									}

									// A cancelled key is skipped quietly instead of throwing
									// CancelledKeyException.
									if (key.isValid())
										key.interestOps(change.ops);
									changes.remove();
							}
						}
						// Clears any requests of types not handled above.
						changeRequests.clear();
					}
				}

			}

			// Wait for an event one of the registered channels

			try {
				// Blocks until a channel is ready or send calls wakeup.
				selector.select();
			} catch (IOException ex) {
                            Logger.log(ex);
				if (k == 0) {
					ex.printStackTrace();
					k++;
				}
				continue;
			}

			// Iterate over the set of keys for which events are available
			Iterator<?> selectedKeys = selector.selectedKeys().iterator();
			while (selectedKeys.hasNext()) {
				try {
					SelectionKey key = (SelectionKey) selectedKeys.next();
					// The selector never removes keys from its selected set by itself. Without
					// this remove, the same event would be handled again on the next pass.
					selectedKeys.remove();


					// A key can be cancelled by breakConnection earlier in the same pass.
					if (!key.isValid()) {
						continue;
					}

					// Check what event is available and deal with it
					if (key.isAcceptable()) {
						try {
							this.accept(key);
						} catch (IOException ex) {
							Logger.log(ex);
						}
					} else if (key.isReadable()) {
						this.read(key);
					} else if (key.isWritable()) {
						this.write(key);
					}
				}
				catch(CancelledKeyException ex) {
					Logger.log(ex);
				}
			}
		}
	}

	/**
	 * The server data directory: the fixed server name with the first version character appended,
	 * so version 3.1 gives a name ending in 3.
	 */
	public static String getServerAppDir() {
		return getAppDir("iRZ_Server_" + version.charAt(0));
	}

	/**
	 * The dispatcher directory, named the same way as the server directory.
	 */
	public static String getDispatcherAppDir() {
		return getAppDir("iRZ_Dispatcher_" + version.charAt(0));
	}

	/**
	 * Returns the directory path with a trailing separator: under ALLUSERSPROFILE on Windows and
	 * under /etc otherwise. A missing directory is created with mkdir, which makes only the last
	 * level, followed by config and lang under the server directory whatever the mode.
	 */
	public static String getAppDir(String mode) {
		String path = "";
		if (win)
			path = System.getenv("ALLUSERSPROFILE")
					.concat(String.valueOf(File.separatorChar))
					.concat(mode)
					.concat(String.valueOf(File.separatorChar));
		else
			path = String.valueOf(File.separatorChar).concat("etc")
					.concat(String.valueOf(File.separatorChar))
					.concat(mode)
					.concat(String.valueOf(File.separatorChar));
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdir();
			createWritableStructure();
		}
		return path;
	}
        
        /**
         * Uses key Integer.MAX_VALUE, so the line is always appended and never replaced.
         */
        public static void startLogLine(String line) {
            startLogLine(Integer.MAX_VALUE, line);
        }

	public static void startLogLine(int replace, String line) {
            // a line with the same key replaces the earlier one; Integer.MAX_VALUE lines are always appended
            startedLines.removeIf(p -> p.getKey() == replace && replace != Integer.MAX_VALUE);
            startedLines.add(new Pair<>(replace, Logger.getFormatter() + " " + line));
            ParseFiles.setServiceStartLog(startedLines.stream().map(Pair::getValue).collect(Collectors.toList()));
	}

	/**
	 * Applies only on Windows. If the server directory is missing, it is created and the method
	 * returns whether a ChannelServer file exists in the working directory. Otherwise it returns
	 * true only when that file exists and the imported.ini marker does not.
	 */
	private static boolean needImportWritables() {
		if (!win)
			return false;

		String path = System.getenv("ALLUSERSPROFILE")
				+ File.separatorChar
				+ "iRZ_Server_" + version.charAt(0)
				+ File.separatorChar;
		File dir = new File(path);

		if (!dir.exists()) {
			// create main folder and subfolders
			dir.mkdir();
			createWritableStructure();
			// whether db file exists
			return new File("ChannelServer").exists();
		}

		// was imported already?
		return new File("ChannelServer").exists()
				&& !new File(path + "imported.ini").exists();
	}

	/**
	 * Moves writable files from the working directory into the server directory: the config
	 * folder, the selected language, the ChannelServer database and config.properties. Because the
	 * marker is created last, a failure partway through means the import is tried again on the
	 * next launch.
	 */
	private static void importWritables() throws IOException {
		final String path = System.getenv("ALLUSERSPROFILE")
				+ File.separatorChar
				+ "iRZ_Server_" + version.charAt(0)
				+ File.separatorChar;

		// import config files
		File conf = new File("config");
		if (conf.exists()) {			
			FileUtils.copyDirectory(conf, new File(path + "config"));
			// These files are deleted from the working-directory config only after the whole
			// folder was copied, so the copies in the server directory keep them.
			FileUtils.deleteQuietly(new File("config" + File.separatorChar + "com.ini"));
			FileUtils.deleteQuietly(new File("config" + File.separatorChar + "license.ini"));
			FileUtils.deleteQuietly(new File("config" + File.separatorChar + "ports.ini"));
			FileUtils.deleteQuietly(new File("config" + File.separatorChar + "short.ini"));
			FileUtils.deleteQuietly(new File("config" + File.separatorChar + "showCom.ini"));
			FileUtils.deleteQuietly(new File("config" + File.separatorChar + "ipport.ini"));
		}

		File lang = new File("lang" + File.separatorChar + "selected.ini");
		if (lang.exists()) {
			// import selected language
			FileUtils.copyFile(lang,
					new File(path + "lang" + File.separatorChar + "selected.ini"));

			FileUtils.deleteQuietly(lang);
		}

		// import db
		File db = new File("ChannelServer");
		// Throws an IOException if ChannelServer is missing. needImportWritables returns true only
		// when it exists.
		FileUtils.copyFile(db, new File(path + "ChannelServer"));

		FileUtils.deleteQuietly(db);
        // remove old files, if exist
        FileUtils.deleteQuietly(new File("remoteControl"));

		// import properties
		File prop = new File("config.properties");
		if (prop.exists()) {
			FileUtils.copyFile(prop, new File(path + "config.properties"));
		}

		// create file which indicates that import is already done
		new File(path + "imported.ini").createNewFile();
	}


	/**
	 * Creates the config and lang subfolders. On a system that is neither Windows nor Linux, path
	 * stays empty and the folders are made relative to the working directory. mkdir fails silently
	 * if the parent folder is missing.
	 */
	private static void createWritableStructure() {
		String path = "";
		if (win)
			path = System.getenv("ALLUSERSPROFILE")
					+ File.separatorChar
					+ "iRZ_Server_" + version.charAt(0)
					+ File.separatorChar;
		else
		{			
                    if (System.getProperty("os.name").toUpperCase().contains("LINUX")){
                            path = File.separatorChar + "etc"
                                            + File.separatorChar
                                            + "iRZ_Server_" + version.charAt(0)
                                            + File.separatorChar;
                    }						
                }
		new File(path + "config").mkdir();
		new File(path + "lang").mkdir();
	}

	/**
	 * Correctly finishes app by setting all as offline, close all open
	 * connections and free objects.
	 */
	static void finishAppCorrectly() {

		// The database steps come first, and any exception is caught, so the sockets and other
		// threads below are still closed.
		try {
			DBHelper.flushGPRSStats();
			DBHelper.setAllOffline(false);
			DBHelper.close();
		} catch (Exception ex) {
                    Logger.log(ex);
		}
                // App-side connections are closed before this server's client sockets and
                // listeners.
                NIOAppServer.closeAll();
                closeAll();
		
		ServiceThread.closeAll();
                ModemThread.closeComPort();
		Thread.currentThread().interrupt();
		
		Logger.log("Server closed");
	}

	/**
	 * The single clock used for all keep-alive, lastVisit and disconnection timestamps in this
	 * class.
	 */
	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Start-up sequence: logging, PID and restart flag, shutdown hook, language, a one-time
	 * import, database parameters, a database connection with retries, default user, run mode,
	 * config files, server construction, and then the threads.
	 */
	public static void main(String[] args) {
		loggers = ParseFiles.initLogging();
		Logger.log("/*******************************Launched version: " + build + "*******************************/");
                startLogLine("Launched version: " + build);
		ParseFiles.setPid(ManagementFactory.getRuntimeMXBean().getName());
		// Resets restart.ini to 0 and schedules the periodic restart flag before anything else can
		// fail.
		startServiceFunc();
                // The hook runs finishAppCorrectly on any JVM exit, including the System.exit
                // calls further down.
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    public void run() {
                        Logger.log("Server stopped\n");
                        finishAppCorrectly();
                    }
                });
		ParseFiles.dumpVersion();
		DBHelper.loadLanguage();

		// Runs before the database parameters are read.
		if (NIOServer.needImportWritables()) {
			try {
				NIOServer.importWritables();
			} catch (IOException ex) {
				Logger.log(ex);
			}
		}

		String[] dbParams = null;
		// Polls once a second with no limit until parameters are available.
		while (dbParams == null) {
			dbParams = ParseFiles.getDbParams();

			if (dbParams == null)
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					Logger.log(ex);
				}
		}

		boolean firstConnect = true;
		int counter = 0;
		// Retries every 15000 ms. After 20 failed attempts, about 5 minutes, the process exits
		// with status 0. The first failure is added to the start log under key 82.
		while (true)
			try {
				DBHelper.connectMySqlDb(dbParams[0], dbParams[1], dbParams[2],
						dbParams[3]);

				break;
			} catch (IOException | SQLException e) {
				Logger.log(e);

				if (firstConnect) {
                                    startLogLine(82, DBHelper.language[92] + " " + e.getMessage());
					firstConnect = false;
				}

				try {
					Thread.sleep(15000);
					counter++;
				} catch (InterruptedException ex) {
					Logger.log(ex);
				}
				
				// After the 20th failed attempt, shut down
				if (counter == 20) {
					Logger.log("Connect to DB failed. System failure. Shutdown");
					System.exit(0);
				}
			}

		// Key 82 replaces the earlier connection-failure line with the success line.
		startLogLine(82, DBHelper.language[82] + ": " + DBHelper.language[5]);
		
		try {
			// Creates a default admin account when the users table is empty.
			if (DBHelper.isUsersEmpty())
				DBHelper.addUser("admin", DBHelper.DEFAULT_PASSWORD, 0, "Y", "Y", "Y", "Y", "Y", "Y");
		} catch (SQLException e) {
			Logger.log(e);
		}

		// mode=secondary in config.properties turns mainMode off. If the file cannot be read, a
		// new one with mode=main is written.
		Properties prop = new Properties();
		try {
			prop.load(new FileInputStream(getServerAppDir() + "config.properties"));
			if ("secondary".equals(prop.getProperty("mode")))
				mainMode = false;
		} catch (IOException e) {
			Logger.log(e);
			prop.setProperty("mode", "main");
			mainMode = true;
			try {
				prop.store(new FileOutputStream(getServerAppDir() +
						"config.properties"), null);
			} catch (IOException ex) {
				Logger.log(ex);
			}
		}

		try {
			// 64.ini is read from the working-directory config, not the server directory. A first
			// line of "+" gives true, anything else false, and a missing file gives true.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("config"  
                                + File.separatorChar + "64.ini"), StandardCharsets.UTF_8))) {
                            String s64 = br.readLine();
                            serv64 = s64.equals("+");
                        } catch (IOException ex) {
                            Logger.log(ex);
                            serv64 = true;
                        }
			
			// Get the config from file
			String mainConfigPath = getServerAppDir() + "config"
	                + File.separatorChar + "mainConfig.properties";
			//create config file if it not exist
			ParseFiles.createMainConfigFileIfNotExist(mainConfigPath);
			
			String localAddress = null;
			String localPort = null;
			String clientAddress = null;
			String clientPort = null;
                        // Defaults to 5011, the default CLIENT_PORT 5010 plus 1. Once the file
                        // loads, it is always recomputed as CLIENT_PORT + 1.
                        int dataBasePort = 5011;
                        try {
                                Properties properties = new Properties();
                                properties.load(new FileInputStream(new File(mainConfigPath)));
                                localAddress = properties.getProperty("LOCAL_ADDRESS", "");
                                localPort = properties.getProperty("LOCAL_PORT", "5001");

                                clientAddress = properties.getProperty("CLIENT_ADDRESS", "127.0.0.1");
                                clientPort = properties.getProperty("CLIENT_PORT", "5010");
                                dataBasePort = Integer.parseInt(clientPort)+1;
                                String newDevicesBehaviour = properties.getProperty("NEW_DEVICES_BEHAVIOUR", "1");
                                try {
                                    String maxRowTmp = properties.getProperty("MAX_ROW", "10000");
                                    maxRow = Integer.parseInt(maxRowTmp);
                                } catch (NumberFormatException e) {
                                    maxRow = 10000;
                                }

                                if (!newDevicesBehaviour.isEmpty())
                                        WorkerThread.newMode = Integer.parseInt(newDevicesBehaviour);
                                
                        }
                        catch (Exception ex){
                                Logger.log("Could not load config file. Exit service", ex);
                                System.exit(-2);
                        }				

			// Rules settings
			String[] params = ParseFiles.getRules();
			// The rules address and ports, and the client address and port, are copied into
			// WorkerThread only when rules exist.
			if (params != null) {
				WorkerThread.rulesIp = params[0];
				WorkerThread.rulesPort1 = Integer.parseInt(params[2]);
				WorkerThread.rulesPort2 = Integer.parseInt(params[3]);
				WorkerThread.clientIp = clientAddress;
				WorkerThread.clientPort = clientPort;
				WorkerThread.rulesCom = Integer.parseInt(params[4]);
			}
                        
                        // Line delivery settings exist?
                        LinkedList<String> delSet = ParseFiles.getDeliverySettings();
                        if (delSet != null && !delSet.isEmpty()) {
                            ModemThread.setDeliverySettings(delSet);
                        } else {
                            ModemThread.deliveryOn = false;
                        }

			// Whether to open all server sockets on the start or open them only when
			// devices try to connect to them
			WorkerThread.openServerSocketsOnStart = ParseFiles.getSocketsOnStart();

			Warning.update();
			
			WorkerThread worker = new WorkerThread();
			NIOServer nioServer;

			// An empty LOCAL_ADDRESS passes null, which binds on all interfaces. Construction
			// blocks until the port binds.
			if (localAddress != null && !localAddress.isEmpty()) {
				nioServer = new NIOServer(InetAddress
						.getByName(localAddress),
						Integer.parseInt(localPort), worker);
			} else {
				// bind to all available interfaces
				nioServer = new NIOServer(null, Integer.parseInt(localPort), worker);
			}
			// Polls every 200 ms, so the selector thread starts only after the worker reports that
			// it is running.
			new Thread(worker).start();
                        try {
				while (!worker.isRun())
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Logger.log(e);
			}
			new Thread(nioServer).start();

			WorkerAppThread.setCallbackOn(DBHelper.getCallbackOn());
			new Thread(new WorkerAppThread()).start();
			new Thread(new ServiceThread(worker, clientAddress, Integer.parseInt(clientPort),
								     dataBasePort)).start();
                        new Thread(new ModemThread()).start();
                        new Thread(new CommandsThread()).start();
                        new Thread(new NIOAppServer(WorkerThread.openServerSocketsOnStart)).start();
                        
                        new Thread(new AvoidMemoryLeaks()).start();
		} catch (HeadlessException | IOException | SQLException e) {
			Logger.log(e);
		}
	}
}
