/*
 * Serves one external client over a socket: it checks the login and password taken from the first
 * message, then loops, answering "state{...}" requests and pushing device changes and removals
 * that other threads queue for it. The static addDevChanged and addDevGone methods walk
 * ServiceThread.foreignThreads and fill each instance's devs map or gone list, and run() drains
 * both on every pass of its 100 ms loop, writing each batch as an "ms{...}" frame. A 1 ms socket
 * timeout lets isEnd probe for a closed stream without stalling the loop. closeChannel closes the
 * streams and removes the thread from the registry.
 */
package service;

import channelserver.DBHelper;
import channelserver.Device;
import channelserver.DispatcherCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import utils.Logger;

public class ForeignService extends Thread {

    private Socket socket;
    private InputStream is;
    private OutputStream os;
    private ServiceMessage auth;
    private static final String AUTHERROR = "aerr";
    private static final String AUTHOK = "aok";
    private static final String GOODBYEMES = "goodbye";
    private static final String ALLSTATE = "all";
    private static final int resOK = 0;
    private static final int resErrorMes = 1;
    private static final int resGoodbye = 2;
    /**
     * Keyed by IMEI, so several changes to one device before the next drain collapse to the latest
     * Device. Other threads write to it through addDevChanged, which is why it is a concurrent
     * map.
     */
    private final Map<String, Device> devs = new ConcurrentHashMap(100, (float) 0.75, 2);
    /**
     * Guarded by synchronizing on the list itself, both in addDevGone and in run().
     */
    private final ArrayList<String> gone = new ArrayList<>();

    ForeignService(Socket socket, InputStream is, OutputStream os, ServiceMessage sm) {
        this.socket = socket;
        // The pushback wrapper lets isEnd read one byte to probe the stream and return it, so
        // readMessage still sees it.
        this.is = new PushbackInputStream(is);
        this.os = os;
        this.auth = sm;
    }

    /**
     * The interrupt ends the sleep in run(), which then returns. Closing the socket makes any
     * pending read fail with an IOException.
     */
    void close() {
        interrupt();
        closeChannel();
    }

    @Override
    public void run() {
        try {
            // A null result means the auth payload could not be parsed, so the channel is closed
            // without any reply.
            String[] au = getAuthData();
            if (au == null) {
                closeChannel();
                return;
            }
            // Bad credentials get "aerr" before the close. Good ones get "aok" and enter the loop.
            if(!DBHelper.checkUser(au[0], au[1])){
                os.write(AUTHERROR.getBytes());
                closeChannel();
                return;
            }
            os.write(AUTHOK.getBytes());
            socket.setSoTimeout(1); // isEnd() ждёт байт не дольше 1 мс
            while (true) {
                // Bytes already buffered are read at once; otherwise isEnd waits up to 1 ms. At
                // end of stream nothing is available, so readMessage returns null and the channel
                // closes.
                if (is.available() > 0 || isEnd()) {
                    byte[] mes = readMessage();
                    if (mes == null) {
                        closeChannel();
                        return;
                    }
                    // resErrorMes is ignored, and the loop keeps serving.
                    int res = processMessage(mes);
                    if(res == resGoodbye){
                        closeChannel();
                        return;
                    }
                }
                if (!devs.isEmpty()) {
                    ArrayList<Device> d = new ArrayList();
                    // Each key is removed while it is copied, and remove returns the latest value
                    // stored for it. A device put back after its removal waits for the next pass.
                    for (Map.Entry<String, Device> entry : devs.entrySet()) {
                        d.add(devs.remove(entry.getKey()));
                    }
                    // If the database read fails, one or both maps stay null, and writeDevInfo
                    // then omits balance and signal.
                    HashMap<String, String> bal = null;
                    HashMap<String, String> sig = null;
                    try {
                        bal = DBHelper.getAllBalance();
                        sig = DBHelper.getAllSignals();
                    } catch (SQLException ex) {
                        Logger.log(ex);
                    }
                    writeDevInfo(d, bal, sig);
                }
                // Holding the lock across both the write and the clear makes addDevGone wait, so
                // no IMEI is cleared unsent.
                synchronized(gone){
                    if(!gone.isEmpty()){
                        writeGone();
                        gone.clear();
                    }                    
                }
                // This 100 ms pause sets how often requests are read and notices pushed.
                try {
                    Thread.sleep(100);                    
                } catch (InterruptedException e) {
                    Logger.log(e);
                    return;
                }
            }
        } catch (IOException e) {
            Logger.log(e);
            closeChannel();
            return;
        }
    }

    /**
     * Removal from foreignThreads runs even when closing a stream throws.
     */
    private void closeChannel() {
        try {
            is.close();
            os.close();
            socket.close();
        } catch (IOException e) {
            Logger.log(e);
        }
        ServiceThread.foreignThreads.remove(this);
    }

    /**
     * Runs on the callers' threads. The cast assumes foreignThreads holds only ForeignService
     * instances.
     */
    public static void addDevChanged(Device d) {
        for (Thread t : ServiceThread.foreignThreads) {
            ((ForeignService) t).devs.put(d.getImei(), d);
        }        
    }

    /**
     * The device is looked up only when at least one client is connected.
     */
    public static void addDevChanged(String imei) throws SQLException {
        if(!ServiceThread.foreignThreads.isEmpty()){
            Device d = DispatcherCache.getDevice(imei);
            addDevChanged(d);
        }        
    }

    static void addDevGone(String imei) {
        for (Thread t : ServiceThread.foreignThreads) {
            synchronized(((ForeignService) t).gone){
                ((ForeignService) t).gone.add(imei);
            }
        }
    }

    static void addDevGone(List<String> ims) {
        for (Thread t : ServiceThread.foreignThreads) {
            synchronized(((ForeignService) t).gone){

                ((ForeignService) t).gone.addAll(ims);
            }
        }
        
    }

    /**
     * Text without "{" is either "goodbye" or an error. Otherwise the part before "{" is the
     * command, and only "state" is handled. "state{all}" sends every device; "state{imei=35}"
     * takes the text from after "imei=" up to "}", here "35", and sends that one device.
     */
    private int processMessage(byte[] mes) throws IOException {
        String m = new String(mes, StandardCharsets.UTF_8);
        if (!m.contains("{")) {
            if (m.equals(GOODBYEMES)) {
                closeChannel();
                return resGoodbye;
            }
            return resErrorMes;
        }
        String mt = m.substring(0, m.indexOf("{"));
        if ("state".equals(mt)) {
            // A missing "}" gives indexOf -1, which is below the "{" index, so this also rejects
            // unclosed requests.
            if (m.indexOf("}") < m.indexOf("{")) {
                return resErrorMes;
            }
            if (m.substring(m.indexOf("{") + 1, m.indexOf("}")).equals(ALLSTATE)) {
                List<Device> curD = null;
                HashMap<String, String> bal = null;
                HashMap<String, String> sig = null;
                try {
                    curD = DispatcherCache.deviceList("-1");
                    bal = DBHelper.getAllBalance();
                    sig = DBHelper.getAllSignals();
                } catch (SQLException ex) {
                    Logger.log(ex);
                }
                writeDevInfo(curD, bal, sig);
            } else {
                if(!m.contains("imei=") || !m.contains("}")){
                    return resErrorMes;
                }
                String imei = m.substring(m.indexOf("imei=") + 5, m.indexOf("}"));
                Device d = null;
                String bal = null;
                try {
                    d = DispatcherCache.getDevice(imei);
                    bal = DBHelper.getBalance(imei);
                } catch (SQLException ex) {
                    Logger.log(ex);
                }
                writeDevInfo(d, bal);
            }
            return resOK;
        } else {
            // Any other command gets the same code as resErrorMes.
            return 1;
        }
    }

    /**
     * Writes "ms{", then one "[key=value;...]" entry for each IP device, separated by ";", then
     * "}". A null list gives "ms{}". Balance or signal values that are absent, empty or the text
     * "null" are left out.
     */
    private void writeDevInfo(List<Device> curD, HashMap<String, String> bal, HashMap<String, String> sig) throws IOException {
        if(curD == null){
            os.write("ms{}".getBytes(StandardCharsets.UTF_8));
        }
        else{
            boolean b = bal == null || bal.isEmpty();
            boolean s = sig == null || sig.isEmpty();
            String curB = null;
            String curS = null;
            os.write("ms{".getBytes(StandardCharsets.UTF_8));
            boolean sep = false;
            for(Device d : curD){
                if(!d.isIp()){
                    continue;
                }
                String phone = d.getPhone2();
                // SIM 1 reports phone1; any other SIM number reports phone2.
                if(d.getSim() == 1){
                    phone = d.getPhone1();
                }
                if(!b){
                    curB = bal.get(d.getImei());
                    if(curB != null && curB.equals("null")){
                        curB = null;
                    }
                }
                if(!s){
                    curS = sig.get(d.getImei());
                    if(curS != null && curS.equals("null")){
                        curS = null;
                    }
                }
                // The separator goes only before entries that are actually written, so skipped
                // non-IP devices leave no stray ";".
                if(sep){
                    os.write(";".getBytes());
                }
                sep = true;
                os.write((
                    "[imei=" + d.getImei() + 
                    ";port=" + d.getIP() + ":" + d.getPort() + 
                    ";status=" + ((d.getStatus() > 0) ? "online" : "offline") + 
                    ";firmware=" + d.getFirmware() + 
                    ";numsim=" + d.getSim() + 
                    ";numtel=" + phone +
                    ";type=" + ((d.getDevGroup() == 0) ? "TC65" : "ATM") + 
                    ((curS != null && !curS.isEmpty()) ? ";signal=" + curS : "") +
                    ((curB != null && !curB.isEmpty()) ? ";balance=" + curB : "") +
                    "]"
                ).getBytes());
            }
            os.write("}".getBytes());
        }
    }

    /**
     * A null or non-IP device gives "ms{}". Unlike the list form, signal is always present, and it
     * stays 99 when the query fails.
     */
    private void writeDevInfo(Device d, String bal) throws IOException {
        if(d == null || !d.isIp()){
            os.write("ms{}".getBytes(StandardCharsets.UTF_8));
        }
        else{
            String phone = d.getPhone2();
            if(d.getSim() == 1){
                phone = d.getPhone1();
            }
            int signal = 99;
            try {
                signal = DBHelper.getSignalLevel(d.getImei());
            } catch (SQLException e){
                Logger.log(e);
            }
            os.write((
                "ms{[imei=" + d.getImei() + 
                ";port=" + (d.isIp() ? (d.getIP() + ":" + d.getPort()) : ("COM" + d.getIP())) + 
                ";status=" + ((d.getStatus() > 0) ? "online" : "offline") + 
                ";firmware=" + d.getFirmware() + 
                ";numsim=" + d.getSim() + 
                ";numtel=" + phone +
                ";type=" + ((d.getDevGroup() == 0) ? "TC65" : "ATM") + 
                ";signal=" + signal + 
                ((bal != null && !bal.isEmpty()) ? ";balance=" + bal : "") +
                "]}"
            ).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Example: gone = [a, b] writes "ms{[imei=a];[imei=b]}". Whether ";" follows an entry is
     * decided by comparing it with the last element.
     */
    private void writeGone() throws IOException {
        os.write("ms{".getBytes());
        for(String s : gone){
            os.write(("[imei=" + s + "]").getBytes());
            if(!s.equals(gone.get(gone.size() - 1))){
                os.write(";".getBytes());
            }
        }
        os.write("}".getBytes());
    }

    /** Конец потока: клиент отключился, не попрощавшись. */
    private boolean isEnd() throws IOException {
        // The read blocks at most for the 1 ms timeout set in run(). A timeout means the stream is
        // open but idle.
        try {
            int b = is.read();
            if (b >= 0) {
                ((PushbackInputStream) is).unread(b);
            }
            return b < 0;
        } catch (SocketTimeoutException e) {
            return false;
        }
    }

    /**
     * Takes whatever bytes are available as one chunk, then sleeps 30 ms so later parts of the
     * same message can arrive. It repeats until nothing is available and passes the chunks, with a
     * count of 0, to SingleService.parseBytes.
     */
    private byte[] readMessage() throws IOException {
        LinkedList<byte[]> temp = new LinkedList();
        while (is.available() > 0) {
            byte[] buf = new byte[is.available()];
            is.read(buf);
            temp.add(buf);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Logger.log(e);
            }
        }
        if (temp.isEmpty()) {
            // When called from run(), the current thread is this instance.
            ServiceThread.foreignThreads.remove(Thread.currentThread());
            return null;
        }
        int count = 0;
        return SingleService.parseBytes(temp, count);
    }

    /**
     * For "qa{login=u;pass=p}", login is the text from after "login=" up to the next ";", and pass
     * the text from after "pass=" up to the next "}". Any exception while parsing yields null.
     */
    private String[] getAuthData() {
        try {
            String au = new String(auth.getData(), StandardCharsets.UTF_8);
            String login = au.substring(au.indexOf("login=") + 6);
            login = login.substring(0, login.indexOf(";"));
            String pass = au.substring(au.indexOf("pass=") + 5);
            pass = pass.substring(0, pass.indexOf("}"));
            return new String[]{login, pass};
        } catch (Exception e) {
            Logger.log(e);
            return null;
        }
    }

}
