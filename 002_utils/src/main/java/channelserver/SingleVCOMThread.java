/*
 * Bridges one serial port to a device's TCP connection. The port COM<pair> is opened at 9600 baud
 * with 8 data bits, 1 stop bit and no parity, and is polled every 100 ms. Bytes read from it go to
 * the channel found in WorkerThread.portsForDevices under COM<com>:<pair>, encrypted when the
 * device uses encryption; with no channel, a modem call to the IMEI may be queued instead. Bytes
 * from addDataToApp are written to the port, and each batch sets the state to 2 with a 15-second
 * reset, as NIOAppServer.write does. Port errors close the port, and the outer loop reopens it
 * until the thread is interrupted.
 */
package channelserver;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

import service.ModemThread;

import utils.Logger;
import utils.serial.PortInputStream;

public class SingleVCOMThread extends Thread {

    private final Integer com;
    /**
     * Serves both as the number of the serial port that is opened and as the port part of the
     * portsForDevices key.
     */
    private final Integer pair;

    /**
     * Filled by other threads through addDataToApp and drained by this thread.
     */
    private final Queue<byte[]> dataToApp = new ConcurrentLinkedQueue<>();
    private SerialPort pp;

    /**
     * Whether serial data with no device connection should trigger a modem call; it can be changed
     * at run time through setCallback.
     */
    private boolean callback;
    /**
     * With callbackTimeout at 300000 ms, at most one call is made per five minutes.
     */
    private long lastCallbackStamp = 0;
    private final String imei;
    private TimerTask lastTt = null;
    private PortInputStream in = null;

    SingleVCOMThread(Device.Address address, String imei, boolean callback) {
        // The digits after the last "COM" in the address, e.g. "COM7" gives 7.
        this.com = Integer.parseInt(address.ip.substring(address.ip.lastIndexOf("COM") + 3));
        this.pair = address.port;
        this.imei = imei;
        this.callback = callback;
    }

    public void setCallback(boolean callback) {
        this.callback = callback;
    }

    void addDataToApp(byte[] data) {
        this.dataToApp.add(data);
    }

    @Override
    public void run() {
        try {
            Thread.sleep(2000);
            // Each pass opens the port afresh; the queue is cleared so that data queued while the
            // port was down is discarded rather than written to the new session.
            while (!this.isInterrupted()) {
                SerialPortList.getPortNames();
                dataToApp.clear();
                try {
                    SerialPort commPort = new SerialPort("COM" + this.pair);
                    commPort.openPort();
                    this.pp = commPort;
                    this.pp.setParams(9600, 8, 1, 0);
                    dataToApp.clear();
                    this.in = new PortInputStream(pp);
                    try {
                        // Removes any listener still on the port before attaching the stream; a
                        // failure here is ignored.
                        this.pp.removeEventListener();
                    } catch (SerialPortException ex) {
                    }
                    // The stream receives bytes through serial events; the loop below only checks
                    // how many are buffered.
                    this.pp.addEventListener(in, SerialPort.MASK_RXCHAR);
                    this.pp.setRTS(true);

                    while (!this.isInterrupted()) {
                        try {
                            if (in.available() > 0) {
                                // Looked up each time data arrives, since the device connection
                                // can come or go while the port stays open.
                                SocketChannel socketChannel = WorkerThread.portsForDevices.get(new Device.Address("COM" + com, pair));
                                // Read even when no channel exists, so unrouted bytes are dropped
                                // instead of building up.
                                byte[] data = in.readAllBytes();
                                if (socketChannel == null) {
                                    if (this.callback && NIOServer.currentTimeMillis() - lastCallbackStamp > WorkerAppThread.callbackTimeout) {
                                        ModemThread.addCall("", new LinkedList<>(Collections.singletonList(imei)));
                                        lastCallbackStamp = NIOServer.currentTimeMillis();
                                    }
                                } else {
                                    if (WorkerThread.devUseEnc(socketChannel)) {
                                        try {
                                            EncMessage em = new EncMessage(data);
                                            NIOServer.send(socketChannel, em.getData(), true);
                                        } catch (IOException ex) {
                                            Logger.log(ex);
                                            NIOServer.breakConnection(null, socketChannel);
                                        }
                                    } else {
                                        NIOServer.send(socketChannel, data, true);
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            // A stream error ends the inner loop; finally closes the port, and the
                            // outer loop reopens it.
                            Logger.log(ex);
                            break;
                        }
                        if (!this.dataToApp.isEmpty()) {
                            Iterator<byte[]> it = this.dataToApp.iterator();
                            while (it.hasNext()) {
                                byte[] b = it.next();
                                pp.writeBytes(b);
                                it.remove();
                            }
                            // Only the latest batch's reset task stays scheduled.
                            if (lastTt != null) {
                                lastTt.cancel();
                                lastTt = null;
                            }
                            try {
                                DBHelper.setState(imei, 2);
                            } catch (SQLException e) {
                                Logger.log(e);
                            }
                            lastTt = new TimerTask() {
                                @Override
                                public void run() {
                                    try {
                                        Device dev;
                                        if ((dev = DispatcherCache.getDevice(imei)) != null) {
                                            if (dev.getStatus() == 2) {
                                                DBHelper.setState(imei, 1);
                                            }
                                        }
                                        lastTt = null;
                                    } catch (SQLException e) {
                                        Logger.log(e);
                                    }
                                }
                            };
                            NIOAppServer.dataTimer.schedule(lastTt, 15000);
                        }
                        Thread.sleep(100);
                    }
                } catch (SerialPortException ex) {
                    // An open or write failure waits 10 s, plus the 500 ms in finally, before the
                    // next attempt.
                    Logger.log(ex);
                    Thread.sleep(10000);
                } finally {
                    this.close();
                    Thread.sleep(500);
                }
            }
        } catch (InterruptedException e) {
            Logger.log(e);
            this.close();
        } catch (Exception ex) {
            Logger.log(ex);
        }
    }

    /**
     * Closes the input stream first, then the port; an error closing the port is ignored.
     */
    public void close() {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
        if (pp != null) {
            try {
                pp.closePort();
            } catch (SerialPortException ex) {
            }
        }
    }
}
