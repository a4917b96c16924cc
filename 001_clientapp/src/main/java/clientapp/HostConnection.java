/*
 * Manages the client's single TCP connection to the server, plus a queue of request tasks that a
 * background loop runs one at a time. All tasks share the static socket, streams, connected flag
 * and response timeout. UI code queues GeneralTasks subclasses through static helper methods, and
 * run() takes each one, calls it only while connected, and counts the attempt. Most tasks
 * serialize a ServiceMessage, poll is.available() in fixed sleeps until bytes arrive or a limit is
 * reached, then read one reply and push the result into MainWindow or a dialog. Login runs on its
 * own thread and reports through loginResult, and the two table actions check a new-device row
 * before approving or rejecting it.
 */
package clientapp;

import channelserver.Command;
import channelserver.Device;

import enums.ServiceMessageType;
import enums.StandardError;

import gui.ChangeDialog;
import gui.DeliveryPanel;
import gui.ShowColumnsDialog;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

import reports.RemoteReportEntry;

import service.ServiceMessage;

import utils.Sender;
import utils.ServerSettings;
import utils.Validation;

public class HostConnection extends Thread {

    /**
     * Copied from MainWindow once, when this class is initialised; a later change to MainWindow.IP
     * or PORT is not seen here unless these fields are reassigned.
     */
    static InetAddress IP = MainWindow.IP;
    static Integer PORT = MainWindow.PORT;
    /**
     * One socket and its two streams are shared by every task, the login thread and getSocket();
     * connect() creates them only while socket is null, and disconnect() closes them.
     */
    private static Socket socket = null;
    static InputStream is = null;
    private static OutputStream os = null;
    /**
     * Set by connect() once a socket is opened and cleared by disconnect(); processMessageWaitOK,
     * checkNewDevices and run() all check it before talking to the server.
     */
    private static boolean connected = false;
    
    /**
     * Becomes true only when a login is answered with ACCESS, and every disconnect() clears it.
     */
    static boolean wasConnectedOnce = false;
    /**
     * Counts consecutive timeouts in CheckNewThread; a reply or a new connection resets it to
     * zero, and the third timeout in a row disconnects.
     */
    private static int failCounter = 0;
    
    /**
     * Credentials kept by rememberLoginData for later use; the login thread itself takes its own
     * copies as constructor arguments.
     */
    static String login;
    static String password;

    /**
     * Unbounded FIFO of pending requests, drained by run() on this thread; producers are the
     * static helper methods, and some tasks put themselves back for a retry.
     */
    private static final LinkedBlockingQueue<GeneralTasks> tasks = new LinkedBlockingQueue<>();
    private static boolean ping = true;
    /**
     * Per-step poll delay is responseWait/10, and most waits allow 20 steps, so the default of
     * 15000 ms gives 1500 ms steps and about 30 s in total before a task gives up.
     */
    private static int responseWait = 15000;
    private static final int maxResponseWait = 15000;
    /**
     * A reply whose raw bytes equal this marker is not a serialized ServiceMessage; it is compared
     * byte for byte before deserialization is tried.
     */
    private static final byte[] VERSIONERROR = "VERSIONERROR".getBytes();
    /**
     * Stops the version error dialog from reappearing on every reply; it is set when the dialog is
     * shown and cleared by the next normal reply.
     */
    private static boolean vmismatch = false;
    
    private static final int toutPieces = 7;
    /**
     * Recomputed by setResponseWait and capped at maxToutPiece.
     */
    private static int toutPiece;
    private static final int maxToutPiece = 1000;
    
    /**
     * Values of loginResult: NOTREADY while a login is running, then NOCONN, VERSERROR, REJECTED
     * or OK once it ends.
     */
    public static final int NOTREADY = -1;
    public static final int NOCONN = 0;
    private static final int VERSERROR = 1;
    private static final int REJECTED = 2;
    public static final int OK = 3;
    
    /**
     * Static and shared, so a new login overwrites the result of an older one; LoginThread's
     * finally block never leaves it at NOTREADY.
     */
    public static int loginResult = NOTREADY;

    /**
     * Holds the most recent login thread so login() can interrupt it before starting a new one.
     */
    public static Thread loginTherad;
    
    static void rememberLoginData(String name, String password){
        HostConnection.login = name;
        HostConnection.password = password;
    }

    /**
     * Takes seconds and keeps 60% of them as milliseconds, capped at maxResponseWait. For example,
     * 10 s gives responseWait 6000 and toutPiece 50; 30 s gives 18000, capped to 15000, and
     * toutPiece 150; 300 s gives a toutPiece of 1500, capped to 1000.
     */
    static void setResponseWait(int seconds){
        responseWait = (int)(seconds*1000*0.6);
        if(responseWait>maxResponseWait) responseWait = maxResponseWait;
        toutPiece = (int)(seconds*1000*0.005);
        if(toutPiece>maxToutPiece) toutPiece=maxToutPiece;
    }
    
    /**
     * Opens the socket only when not connected and no socket object remains; a call while already
     * connected returns at once, so every task can call it before writing.
     */
    private static void connect() throws IOException {
        try{
            if(connected) return;
            // Shows the login status panel unless it is already visible, so a reconnect attempt is
            // visible to the user.
            if(!MainWindow.isLoginShowing()) MainWindow.showLoginStat(true, "connect1");
            if(socket==null){
                socket = new Socket(IP, PORT);
                is = socket.getInputStream();
                os = socket.getOutputStream();
                // The labels are Swing components, so they are hidden on the event thread, not on
                // the calling thread.
                SwingUtilities.invokeLater(()->{
                    MainWindow.noIrzConnLabel.setVisible(false);
                    MainWindow.noConnLabel.setVisible(false);
                });
                connected = true;
                ping = true;
                failCounter = 0;
                MainWindow.log("Connected to server. Address: " + IP+":"+PORT);
            }
        }catch(IOException e){
            // If the flag was set before the exception, the error is swallowed and the existing
            // connection is kept.
            if(connected) return;
            
            MainWindow.log("Connection to server failed. Address: " + IP+":"+PORT);
            MainWindow.log(StandardError.CONNECTION, e);
            // On a failed connect the pending new-device rows are aborted and tab 2 is disabled;
            // if that tab was selected, tab 0 is selected instead so the user is not left on a
            // disabled tab.
            SwingUtilities.invokeLater(()->{
                ((NewDevsTableModel)MainWindow.newDevsTable.getModel()).abortRows();
                MainWindow.jTabbedPane1.setEnabledAt(2, false);
                if(MainWindow.jTabbedPane1.getSelectedIndex()==2) MainWindow.jTabbedPane1.setSelectedIndex(0);
            });
            // Rethrown so the calling task takes its own IOException path, which usually logs and
            // calls disconnect().
            throw e;
        }
    }
    
    public static boolean isConnected(){
        return connected;
    }
    
    /**
     * Closes the input stream, output stream and socket in that order, then marks the client as
     * disconnected whether or not the closes succeeded.
     */
    public static void disconnect() {
        wasConnectedOnce = false;
        if(!MainWindow.isLoginShowing()) MainWindow.showLoginStat(true, "disconnectS");
        try {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
            if(socket!=null){
                socket.close();
            }   
            DBHelper.showDisconnect();
        } catch (IOException e) {
            MainWindow.log(StandardError.CONNECTION, e);
        } finally {
            // Cleared in finally so a failing close still leaves the client marked as
            // disconnected, which makes run() skip queued tasks.
            connected = false;
            SwingUtilities.invokeLater(()->{
                MainWindow.noIrzConnLabel.setVisible(true);
                if(!MainWindow.isLoginShowing()) MainWindow.showLoginStat(true, "disconnectS");
                // The socket reference is dropped later on the Swing event thread; connect() only
                // builds a new socket once this field is null.
                if(socket!=null){
                    socket=null;
                }                
            });
        }
    } 

    /**
     * A new Sender is wrapped around the shared socket on each call and returns one whole message
     * as bytes; callers first poll until is.available() is positive.
     */
    private static byte[] readMessage() throws IOException {
        Sender s = new Sender(socket);
        return s.getByteMessage();
    }
    
    static void commandDevices(){
        tasks.add(new CommandDevicesTask());
    }

    /**
     * Any earlier login thread is handed to MainWindow.interruptThread before it is replaced, so
     * at most one new login starts per call.
     */
    public static void login(String name, String pass, boolean startRefresh){
        MainWindow.interruptThread(loginTherad);
        loginTherad = new LoginThread(name, pass, startRefresh);
        loginTherad.start();
    }

    public static void getFreeComs(){
        // Cleared before the request is queued so callers can wait for GetFreeComsTask to fill it;
        // addAction polls this field for a non-null value.
        ChangeDialog.comPairs = null;
        tasks.add(new GetFreeComsTask());
    }
    
    private static void getRawSmsReportReady(){
        tasks.add(new GetRawSmsReportTask());
    }
    
    static void setDeliverySet(LinkedList<String> set){
        tasks.add(new SetDeliverySetTask(set));
    }

    static void getDeliverySet(boolean hard){
        // Skipped when more than three tasks are queued unless hard is true, so frequent refreshes
        // do not pile up; the wait cursor is set here and reset by the task.
        if(tasks.size()<=3 || hard){
            MainWindow.mw.deliveryPanel.setCursor(MainWindow.waitCursor);
            tasks.add(new GetDeliverySetTask());
        }
    }

    /**
     * Same throttle as getDeliverySet, but the cursor is shown on the service delivery tab.
     */
    static void getWarnSet(boolean hard){
        if(tasks.size()<=3 || hard){
            MainWindow.mw.servDelTab.setCursor(MainWindow.waitCursor);
            tasks.add(new GetWarnSetTask());
        }

    }
    public static void setMonitoringSet(LinkedList<String> set){
        tasks.add(new SetMonitoringSetTask(set));
    }
    
    static void sendRemoteSettings(String[] imeis, byte[] file, boolean tc65 , String[] pass, String filePath){
        tasks.add(new SetRemoteSettingsThread(imeis, file, tc65, pass, filePath));
    }
    
    static void firmwareATM(String[] imeis, byte[] b, String[] servicePass, String filePath){
        tasks.add(new FirmwareATMThread(imeis, b, servicePass, filePath));
    }

    static void getDevSettings(ArrayList<String[]> imPass){
        tasks.add(new GetDevSettingsTask(imPass));
    }

    /**
     * Besides queuing the send, passes needProgress to CheckNewPassThread; the same value reaches
     * the server as the task's row flag.
     */
    public static void smsDevices(ArrayList<String> numbers, String sms, boolean needProgress){
        tasks.add(new SMSDevicesThread(numbers, sms, needProgress));
        CheckNewPassThread.setNeedProgressFlag(needProgress);
    }
    
    static void getProgress(){
        tasks.add(new GetSmsProgressTask());
    }
    
    public static void pduSMSDevices(ArrayList<String> sms){
        tasks.add(new PDUSMSDevicesThread(sms));
    }
    
    /**
     * Sends a list of PDU-format messages for the current user and relies on processMessageWaitOK
     * both to wait for OK and to show the error.
     */
    static class PDUSMSDevicesThread extends GeneralTasks{
        
        ArrayList<String> sms;

        PDUSMSDevicesThread(ArrayList<String> sms) {
            this.sms = sms;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getPDUSMSDevices(MainWindow.user_name, sms);
            return processMessageWaitOK(sm, MainWindow.language[92]); //не только возврат, но и ошибку выводит
        }
        
    }
    
    /**
     * The row flag carries the needProgress value from smsDevices into the SMS request.
     */
    static class SMSDevicesThread extends GeneralTasks {
        ArrayList<String> numbers;
        String sms;
        boolean row;

        SMSDevicesThread(ArrayList<String> numbers, String sms, boolean row) {
            this.numbers = numbers;
            this.sms = sms;
            this.row = row;
        }
        
        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getSMSDevices(numbers, sms, MainWindow.user_name, row);
            return processMessageWaitOK(sm, MainWindow.language[70]);
        }
        
    }
    
    /**
     * Carries a settings file, its path and per-device passwords for the listed IMEIs; the tc65
     * flag goes into the request unchanged.
     */
    static class SetRemoteSettingsThread extends GeneralTasks {
        String[] imeis; 
        byte[] file; 
        boolean tc65;
        String[] pass; 
        String filePath;

        SetRemoteSettingsThread(String[] imeis, byte[] file, boolean tc65, String[] pass, String filePath) {
            this.imeis = imeis;
            this.file = file;
            this.tc65 = tc65;
            this.pass = pass;
            this.filePath = filePath;
        }
        
        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getRemoteSettings(imeis, file, tc65 , pass , filePath);
            return processMessageWaitOK(sm, MainWindow.language[53]);
        }
        
    }

    /**
     * Asks the server to read settings from devices; the settings themselves arrive later as a
     * DEVSETTINGSLOADED message handled by CheckNewThread.
     */
    static class GetDevSettingsTask extends GeneralTasks {
        ArrayList<String[]> imPass;

        GetDevSettingsTask(ArrayList<String[]> imPass) {
            this.imPass = imPass;
        }
        
        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getGetDevSettings(imPass);
            // Logs the serialized request payload before it is sent.
            MainWindow.log("Wait settings "+new String(sm.getData()));
            return processMessageWaitOK(sm, MainWindow.language[329]);
        }
        
    }

    /**
     * Saves the delivery settings and, on success, shows the saved label for three seconds.
     */
    static class SetDeliverySetTask extends GeneralTasks {

        LinkedList<String> set;
        
        SetDeliverySetTask(LinkedList<String> set) {
            this.set = set;
        }
        
        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getSetDelSet(set);
            boolean res = processMessageWaitOK(sm, MainWindow.language[268]);
            // The cursor is reset whatever the outcome, because processMessageWaitOK has already
            // shown any error.
            MainWindow.mw.servSetTab.setCursor(MainWindow.defaultCursor);
            if(res){
                // The 3-second label display runs on its own thread so the task queue is not held
                // up by the sleep.
                new Thread(()->{
                    MainWindow.delSetSavedLabel.setVisible(true);
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        MainWindow.log(StandardError.SYSTEM, e);
                    }
                    MainWindow.delSetSavedLabel.setVisible(false);
                }).start();
            }
            return res;
        }
        
    }

    /**
     * Saves the monitoring set and, on success, shows the saved label on DeliveryPanel for three
     * seconds; the wait cursors of the service delivery tab and the save button are reset whatever
     * the outcome.
     */
    static class SetMonitoringSetTask extends GeneralTasks {

        LinkedList<String> set;
        
        SetMonitoringSetTask(LinkedList<String> set) {
            this.set = set;
        }
        
        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getMonitorSetMes(set);
            boolean res = processMessageWaitOK(sm, MainWindow.language[268]);
            MainWindow.mw.servDelTab.setCursor(MainWindow.defaultCursor);
            if(res){
                new Thread(()->{
                    DeliveryPanel.delSetSavedLabel.setVisible(true);
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        MainWindow.log(StandardError.SYSTEM, e);
                    }
                    DeliveryPanel.delSetSavedLabel.setVisible(false);
                }).start();
            }
            DeliveryPanel.saveDelSetBut.setCursor(MainWindow.defaultCursor);
            return res;
        }
        
    }
    
    /**
     * Writes the request, polls up to 20 times every responseWait/10 ms for reply bytes,
     * deserializes one reply and maps its type to a result. Only OK, NOMODEM and ERRORFILEFORMAT
     * return true, and the last two show their own error first. Any other type shows errorMessage,
     * or a default text when it is null, and returns false. A timeout or IOException disconnects;
     * a null reply means the version check already handled it.
     */
    private static boolean processMessageWaitOK(ServiceMessage sm, String errorMessage){
        // Returns false without showing anything when not connected, so callers that retry on
        // false will queue themselves again.
        if (!connected) {
            return false;
        }
        ServiceMessage ans;
        try {
            connect();
            os.write(sm.serialize());            
            // Polling loop: with responseWait 15000 each sleep is 1500 ms, and the check at i ==
            // 19 gives up after 20 sleeps, about 30 s, with no bytes.
            for(int i=0; ;i++){
                try {
                    Thread.sleep(responseWait/10);
                } catch (InterruptedException e) {
                    MainWindow.log(StandardError.SYSTEM, e);
                }
                if(is.available()>0) break;
                if(i==19){
                    MainWindow.log("Wait answer from server: long time access. Disconnect");
                    disconnect();
                    MainWindow.showError(MainWindow.language[382], MainWindow.language[12]);
                    return false;
                }
            }
            
            // Returns null after handling a version error, and the caller reports failure without
            // showing another dialog.
            ans = deserializeServiceMessage();
            
            if(ans==null) return false;
            
            if(ans.getType().equals(ServiceMessageType.NOMODEM)){
                MainWindow.showError(MainWindow.language[193], MainWindow.language[12]);
                return true;
            }
            
            if(ans.getType().equals(ServiceMessageType.ERRORFILEFORMAT)){
                MainWindow.showError(MainWindow.language[272], MainWindow.language[12]);
                return true;
            }
            
            if(!ans.getType().equals(ServiceMessageType.OK)){
                MainWindow.showError(errorMessage==null? MainWindow.language[382] : errorMessage, MainWindow.language[12]);
                return false;
            }

        } catch (IOException ex) {
            MainWindow.log(StandardError.SERVER, ex);
            disconnect();
            MainWindow.showError(errorMessage, MainWindow.language[12]);
            return false;
        } catch (ClassNotFoundException ex) {
            MainWindow.log(StandardError.SYSTEM, ex);
            MainWindow.showError(errorMessage, MainWindow.language[12]);
            return false;
        }
        return true;
    }
    
    /**
     * Asks the server to run the prepared device command; a null error message makes
     * processMessageWaitOK fall back to its default text.
     */
    static class CommandDevicesTask extends GeneralTasks {

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getSendCommand();
            return processMessageWaitOK(sm, null);
        }
        
    }
 
    /**
     * Fire and forget: the request is written but no reply is read here, and an IOException is
     * only logged, without disconnecting.
     */
    static void sTask(){
        try {
            ServiceMessage sm = ServiceMessage.getCsqTask();
            connect();
            os.write(sm.serialize());   
        } catch (IOException ex) {
            MainWindow.log(StandardError.SERVER, ex);
        }
    }


    /**
     * Fetches the raw SMS report, fills the remote report table and shows the remote dialog, or
     * shows a message when there are no rows.
     */
    static class GetRawSmsReportTask extends GeneralTasks{
        @Override
        public Boolean call() {
            try {
                ServiceMessage sm = ServiceMessage.getRawSmsReport();
                connect();
                os.write(sm.serialize());
                // Same 20-step poll as processMessageWaitOK, but a timeout disconnects without
                // showing an error dialog.
                for(int i=0; ;i++){
                    try {
                        Thread.sleep(responseWait/10);
                    } catch (InterruptedException e) {
                        MainWindow.log(StandardError.SYSTEM, e);
                    }
                    if(is.available()>0) break;
                    if(i==19){
                        MainWindow.log("GetRawSmsReportTask: long time access. Disconnect");
                        disconnect();
                        return false;
                    }
                }
                byte[] answer = readMessage();
                LinkedList<RemoteReportEntry> res = new LinkedList<>();
                // The reply is plain text rather than a ServiceMessage: one entry per line, fields
                // split on ';'. A line "1000;a;b;4" becomes an entry with 1000L, "a", "b", 4 and
                // -1 as the last argument.
                String[] data = (new String(answer)).split("\n");
                for(String d : data){
                    String[] dd = d.split(";");
                    res.add(new RemoteReportEntry(Long.parseLong(dd[0]), dd[1], dd[2], Integer.parseInt(dd[3]), -1));
                }
                // The table and dialog are changed through invokeLater so Swing is only touched on
                // the event thread; the report type is set to -1 before the rows are loaded.
                if(res.isEmpty()) SwingUtilities.invokeLater(()->{MainWindow.showMessage(MainWindow.language[88], MainWindow.language[217]);});
                else SwingUtilities.invokeLater(()->{
                    ((RemoteReportTableModel)MainWindow.remoteReportTable.getModel()).reportType = -1;
                    ((RemoteReportTableModel)MainWindow.remoteReportTable.getModel()).setDataVector(res);
                    MainWindow.remoteDialog.setSize(MainWindow.remoteDialog.getPreferredSize());
                    MainWindow.remoteDialog.setLocationRelativeTo(MainWindow.jTabbedPane1);
                    MainWindow.remoteDialog.setVisible(true);
                    MainWindow.remoteDialog.toFront();
                });   
            } catch (IOException e) {
                MainWindow.log(StandardError.SERVER, e);
                disconnect();
                return false;
            }
            return true;
        }

    }
    
    /**
     * Loads the list of free COM pairs that addAction and the change dialog wait for.
     */
    static class GetFreeComsTask extends GeneralTasks{

        @Override
        public Boolean call() throws Exception{
            try {
                MainWindow.log("getComsTask started");
                ServiceMessage sm = ServiceMessage.getGetAvailComs();
                ServiceMessage ans = getLongAns(sm);
                if(ans==null) return false;
                // NODATA becomes an empty array, which still counts as a filled list for anyone
                // waiting on comPairs.
                if(ans.getType()==ServiceMessageType.NODATA) ChangeDialog.setComPairs(new int[0]);
                else{
                    // Pairs are separated by '.' and their two numbers by ','. For example,
                    // "3,4.7,8" splits into "3,4" and "7,8" and is flattened to [3, 4, 7, 8].
                    String[] pairs = new String(ans.getData(), StandardCharsets.UTF_8).split("\\.");
                    int[] cp = new int[pairs.length*2];
                    for(int i=0; i<pairs.length; i++){
                        String[] pp = pairs[i].split(",");
                        cp[i*2] = Integer.parseInt(pp[0]);
                        cp[i*2+1] = Integer.parseInt(pp[1]);
                    }
                    ChangeDialog.setComPairs(cp);
                }
                MainWindow.log("getComsTask finished");
                
            } catch (IOException e) {
                MainWindow.log(StandardError.SERVER, e);
                disconnect();
                return false;
            } catch (ClassNotFoundException e) {
                MainWindow.log(StandardError.SYSTEM, e);
                return false;
            } finally {
                // Runs on every exit path, so comPairs is set at least to an empty list and the
                // polling loop in addAction, which waits for a non-null value, can finish.
                if(ChangeDialog.comPairs==null) ChangeDialog.setComPairs(new int[0]);
            }
            return true;
        }
        
    }
    
    /**
     * Loads the delivery set; the wait cursor set by getDeliverySet is reset on each exit path.
     */
    static class GetDeliverySetTask extends GeneralTasks {

        @Override
        public Boolean call() {
            try {
                ServiceMessage sm = ServiceMessage.getGetDelSet();
                connect();
                os.write(sm.serialize());
                for (int i = 0;; i++) {
                    try {
                        Thread.sleep(responseWait / 10);
                    } catch (InterruptedException e) {
                        MainWindow.log(StandardError.SYSTEM, e);
                    }
                    if (is.available() > 0) {
                        break;
                    }
                    if (i == 19) {
                        MainWindow.log("GetDeliverySetTask: long time access. Disconnect");
                        disconnect();
                        MainWindow.mw.deliveryPanel.setCursor(MainWindow.defaultCursor);
                        return false;
                    }
                }
                ServiceMessage ans = deserializeServiceMessage();
                if(ans==null){
                    MainWindow.mw.deliveryPanel.setCursor(MainWindow.defaultCursor);
                    return false;
                }
                // NODATA clears the delivery settings; reply types other than NODATA and DELSET
                // leave them unchanged.
                if (ans.getType() == ServiceMessageType.NODATA) {
                    MainWindow.clearDelSet();
                } else if (ans.getType() == ServiceMessageType.DELSET) {
                    // The -1 limit keeps trailing empty fields, so "a;;b;" gives the four values
                    // "a", "", "b", "" and field positions stay fixed even when the last values
                    // are empty.
                    String[] data = (new String(ans.getData())).split(";", -1);
                    LinkedList<String> set = new LinkedList<>(Arrays.asList(data));
                    MainWindow.fillDelSet(set);
                }
                MainWindow.mw.deliveryPanel.setCursor(MainWindow.defaultCursor);
            } catch (IOException e) {
                MainWindow.log(StandardError.SERVER, e);
                disconnect();
                MainWindow.mw.deliveryPanel.setCursor(MainWindow.defaultCursor);
                return false;
            } catch (ClassNotFoundException e) {
                MainWindow.log(StandardError.SYSTEM, e);
                MainWindow.mw.deliveryPanel.setCursor(MainWindow.defaultCursor);
                return false;
            }
            return true;
        }

    }

    /**
     * Loads the warning set for the service delivery tab; it has the same structure as
     * GetDeliverySetTask but handles WARNSET and fills DeliveryPanel.
     */
    private static class GetWarnSetTask extends GeneralTasks {

        @Override
        public Boolean call() {
            try {
                ServiceMessage sm = ServiceMessage.getGetWarnSet();
                connect();
                os.write(sm.serialize());
                for (int i = 0;; i++) {
                    try {
                        Thread.sleep(responseWait / 10);
                    } catch (InterruptedException e) {
                        MainWindow.log(StandardError.SYSTEM, e);
                    }
                    if (is.available() > 0) {
                        break;
                    }
                    if (i == 19) {
                        MainWindow.log("GetDeliverySetTask: long time access. Disconnect");
                        disconnect();
                        MainWindow.mw.servDelTab.setCursor(MainWindow.defaultCursor);
                        return false;
                    }
                }
                ServiceMessage ans = deserializeServiceMessage();
                if(ans==null){
                    MainWindow.mw.servDelTab.setCursor(MainWindow.defaultCursor);
                    return false;
                }
                // NODATA clears DeliveryPanel; a WARNSET payload is split on ';' keeping empty
                // trailing fields, logged, then passed to DeliveryPanel.init.
                if (ans.getType() == ServiceMessageType.NODATA) {
                    DeliveryPanel.clearSet();
                } else if (ans.getType() == ServiceMessageType.WARNSET) {
                    String[] data = (new String(ans.getData())).split(";", -1);
                    LinkedList<String> set = new LinkedList<>(Arrays.asList(data));
                    MainWindow.log(set.toString());
                    DeliveryPanel.init(set);
                }
                MainWindow.mw.servDelTab.setCursor(MainWindow.defaultCursor);
            } catch (IOException e) {
                MainWindow.log(StandardError.SERVER, e);
                disconnect();
                MainWindow.mw.servDelTab.setCursor(MainWindow.defaultCursor);
                return false;
            } catch (ClassNotFoundException e) {
                MainWindow.log(StandardError.SYSTEM, e);
                MainWindow.mw.servDelTab.setCursor(MainWindow.defaultCursor);
                return false;
            }
            return true;
        }

    }
    
    /**
     * Reads one message and checks it for the version marker before deserializing; if the marker
     * is found it shows the dialog once, disconnects and returns null, so every caller must handle
     * null.
     */
    private static ServiceMessage deserializeServiceMessage()
        throws IOException, ClassNotFoundException{
        byte[] answer = readMessage();
        if(Arrays.equals(answer, VERSIONERROR)){
            if(!vmismatch){
                MainWindow.showError(MainWindow.language[269], MainWindow.language[12]);
                vmismatch = true;
            }
            disconnect();
            return null;
        }else vmismatch = false;
        return ServiceMessage.deserialize(answer);
    }
    
    /**
     * Polls the server for SMS sending progress and passes the text to MainWindow.setSmsProgress.
     */
    static class GetSmsProgressTask extends GeneralTasks{

        @Override
        public Boolean call() {
            try {
                ServiceMessage sm = ServiceMessage.getGetProgressMessage();
                connect();
                os.write(sm.serialize());
                for (int i = 0;; i++) {
                    try {
                        Thread.sleep(responseWait / 10);
                    } catch (InterruptedException e) {
                        MainWindow.log(StandardError.SYSTEM, e);
                    }
                    if (is.available() > 0) {
                        break;
                    }
                    if (i == 19) {
                        MainWindow.log("GetSmsProgressTask: long time access. Disconnect");
                        disconnect();
                        return false;
                    }
                }
                byte[] answer = readMessage();
                // Does the same version check as deserializeServiceMessage, inline, returning
                // false instead of null.
                if(Arrays.equals(answer, VERSIONERROR)){
                    if(!vmismatch){
                        MainWindow.showError(MainWindow.language[269], MainWindow.language[12]);
                        vmismatch = true;
                    }
                    disconnect();
                    return false;
                }else vmismatch = false;
                ServiceMessage ans =  ServiceMessage.deserialize(answer);
                // Only an SMSPROGRESS reply updates the display; other types are ignored and still
                // count as success.
                if(ans.getType() == ServiceMessageType.SMSPROGRESS){
                    MainWindow.setSmsProgress(new String(ans.getData()));
                }
            } catch (IOException e) {
                MainWindow.log(StandardError.SERVER, e);
                disconnect();
                return false;
            } catch (ClassNotFoundException e) {
                MainWindow.log(StandardError.SYSTEM, e);
                return false;
            }
            return true;
        }
   
    }
    
    static void callDevices(List<String> imeis, String descr){
        tasks.add(new CallDevicesThread(imeis, descr));
    }
    
    /**
     * Asks the server to call the listed IMEIs with the given description.
     */
    static class CallDevicesThread extends GeneralTasks{

        List<String> imeis;
        String descr;
        
        CallDevicesThread(List<String> imeis, String descr){
            this.descr = descr;
            this.imeis = imeis;
        }

        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getCallDevices(imeis, descr);
            return processMessageWaitOK(sm, MainWindow.language[187]);
        }
 
    }
    
    /**
     * Queues a rejection for one IMEI; it is used by rejAction after the row is hidden.
     */
    private static void devRejected (String imei, boolean showDialogs){
        tasks.add(new RejectDevice(imei, showDialogs));
    }
    
    /**
     * Sends the rejection and shows an error that names the IMEI when the server does not answer
     * OK.
     */
    static class RejectDevice extends GeneralTasks{
        
        String imei;
        boolean showDialogs;
        
        RejectDevice(String imei, boolean showDialogs){
            this.imei = imei;
            this.showDialogs = showDialogs;
        }
        
        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getDeviceRejected(imei);
            return processMessageWaitOK(sm, MainWindow.language[183]+": "+imei);
        }
        
    }
    
    /**
     * Sends firmware bytes with per-device service passwords for the listed IMEIs.
     */
    static class FirmwareATMThread extends GeneralTasks{
        
        String[] imeis; 
        String filePath;
        byte[] b;
        String[] servicePass;
        
        FirmwareATMThread(String[] imeis, byte[] b, String[] servicePass, String filePath){
            this.imeis = imeis;
            this.filePath= filePath;
            this.b = b;
            this.servicePass = servicePass;
        }
        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getFirmwareUpdate(imeis, servicePass, b, filePath);
            return processMessageWaitOK(sm, MainWindow.language[92]);   //не только возврат, но и ошибку выводит
        }
    }
    
    /**
     * Asks the server to refresh the stored address of one device; addAction queues it after a
     * refused approval.
     */
    private static class UpdateDeviceAddressThread extends GeneralTasks{
        
        private final String imei;

        private UpdateDeviceAddressThread(String imei) {
            this.imei = imei;
        }
        
        @Override
        public Boolean call() {
            ServiceMessage sm = ServiceMessage.getUpdateDeviceAddress(imei);
            return processMessageWaitOK(sm, null);
        }
    }
    
    public static void editDevice(Device newDev, Device oldDev) {
        tasks.add(new EditDevice(newDev, oldDev));
    }
    
    public static void muchApproveDevices(){
        tasks.add(new MuchApproveDevices());
    }
    
    /**
     * Adds a poll for new devices only while connected and fewer than three tasks are waiting, so
     * polling never floods the queue.
     */
    static void checkNewDevices() {
        if (tasks.size()<3 && connected) {
            tasks.add(new CheckNewThread());
        }
    }

    static void removeDevices(List<String> list) {
        tasks.add(new RemoveDeviceThread(list));
    }

    /**
     * The periodic poll: sends a new-list request, then reads the server's reply and acts on its
     * type, such as fetching a remote report, the warn set or the raw SMS report, or saving device
     * settings to files.
     */
    static class CheckNewThread extends GeneralTasks {

        @Override
        public Boolean call()  {
            try {
                ServiceMessage sm = ServiceMessage.getNewList();

                ArrayList<byte[]> temp = new ArrayList<>();
                int bCount=0;
                connect();
                os.write(sm.serialize());
                // A timeout here does not disconnect at once: failCounter must pass 2, so only the
                // third timeout in a row drops the connection.
                for(int i=0; ;i++){
                    try {
                        Thread.sleep(responseWait/10);
                    } catch (InterruptedException e) {
                        MainWindow.log(StandardError.SYSTEM, e);
                    }
                    if(is.available()>0) break;
                    if(i==19){
                        MainWindow.log("Check new devices thread: long time access.");
                        failCounter++;
                        if(failCounter>2) disconnect();
                        return false;
                    }
                }
                // Any reply bytes reset the timeout count.
                failCounter = 0;
				
                // Reads messages while bytes remain, but the return after the switch ends the task
                // after the first message that deserializes; a message that fails with
                // StreamCorruptedException or ClassCastException is logged and the next one is
                // read.
                while(is.available()>0){
                    byte[] actByte = readMessage();
                
                try{
                    sm = ServiceMessage.deserialize(actByte);
                    Calendar cal = Calendar.getInstance();
                    Calendar cal2 = Calendar.getInstance();        
                    // Uses server time when server settings are loaded, otherwise local time;
                    // report requests cover the 24 hours before that time and 2 hours after it.
                    long time = MainWindow.serverSettings==null? System.currentTimeMillis() : MainWindow.serverSettings.currentServerTimeMillis();
                    // 7_200_000 ms is 2 hours ahead and 86_400_000 ms is 24 hours back, for
                    // example a time of 12:00 gives a window from 12:00 the previous day to 14:00.
                    cal2.setTime(new Date(time+7_200_000));
                    cal.setTime(new Date(time-86_400_000));
                    // Each report-ready type passes its own code (0 to 3) to
                    // DBHelper.getRemoteReport for the same time window; GETWARSET forces a
                    // warn-set reload past the queue throttle.
                    switch(sm.getType()){
                        case GETWARSET:
                            getWarnSet(true);
                            break;
                        case CALLREPORTREADY:
                            DBHelper.getRemoteReport(cal.getTime(), cal2.getTime(), 0);
                            break;
                        case UPDREPORTREADY:
                            DBHelper.getRemoteReport(cal.getTime(), cal2.getTime(), 2);
                            break;
                        case SETTINGSREPORTREADY:
                            DBHelper.getRemoteReport(cal.getTime(), cal2.getTime(), 3);
                            break;
                        case SMSREPORTREADY:
                            DBHelper.getRemoteReport(cal.getTime(), cal2.getTime(), 1);
                            break;
                        case RAWSMSREPORTREADY:
                            getRawSmsReportReady();
                            break;
                        case DEVSETTINGSLOADED:
                            // entries are "imei;length;settings;" one after another
                            String settings = new String(sm.getData(), StandardCharsets.UTF_8);
                            // Worked trace for "123;5;abcde;456;3;xyz;" (22 chars): the first pass
                            // finds imei "123", length 5, settings "abcde" and moves ind to 12;
                            // the second finds "456", length 3, "xyz" and moves ind to 22, where
                            // no ';' remains and the loop stops.
                            int ind = 0;
                            int allLength = settings.length();
                            // The loop needs another ';' after ind that is not the final
                            // character; for an empty string, indexOf returns -1 and nothing is
                            // parsed.
                            while(settings.indexOf(";", ind)>0 && settings.indexOf(";", ind)!=allLength-1){
                                int next = settings.indexOf(";", ind);
                                String imei = settings.substring(ind, next);
                                next = settings.indexOf(";", next+1);
                                // The length field sits between the first and second ';' of the
                                // entry, so the settings text is cut by count and may itself
                                // contain ';' without breaking the parse.
                                int length = Integer.parseInt(settings.substring(ind+imei.length()+1, next));
                                String set = settings.substring(next+1, next+1+length);
                                // Skips the settings text and its trailing ';'. ind is advanced
                                // before any later continue, so a skipped entry cannot repeat.
                                ind = next+1+length+1;
                                // A device error answer becomes a status text in the settings list
                                // and nothing is written to disk.
                                if(Command.isErrorAnswer(set)){
                                    if(Command.isErrorPassSetAns(set)) MainWindow.updSettingsLoaded(imei, MainWindow.language[185], "");
                                    else if(Command.isBadConnectionError(set)) MainWindow.updSettingsLoaded(imei, MainWindow.language[196], "");
                                    else if(Command.isUnknownCommandError(set)) MainWindow.updSettingsLoaded(imei, MainWindow.language[330], "");
                                    else MainWindow.updSettingsLoaded(imei, MainWindow.language[12]+": "+set, "");
                                }else{
                                    // The target comes from the IMEI-to-File map filled when the
                                    // request was made; a directory means a file named after the
                                    // IMEI is created inside it.
                                    File f = MainWindow.saveLoadedSettings.get(imei);
                                    if(f.isDirectory()){
                                        File dir = f;
                                        f = new File(dir, imei+".atm2");
                                        // The canonical parent must equal the chosen folder. An
                                        // IMEI holding path parts such as "../" would resolve
                                        // elsewhere, so that entry gets an error status and the
                                        // loop moves on.
                                        File parent = f.getCanonicalFile().getParentFile();
                                        if(parent==null || !parent.equals(dir.getCanonicalFile())){
                                            MainWindow.log("Settings file is outside of the selected folder: "+imei);
                                            MainWindow.updSettingsLoaded(imei, MainWindow.language[12], "");
                                            continue;
                                        }
                                    }
                                    // An existing file is deleted before the new content is
                                    // written to the same path.
                                    if (f.exists()){
                                        f.delete();
                                    } 
                                    // try-with-resources closes the stream even when the write
                                    // throws; the settings text is written as UTF-8.
                                    try (FileOutputStream out = new FileOutputStream(f)) {
                                        try{
                                            out.write(set.getBytes(StandardCharsets.UTF_8));
                                        }
                                        catch(UnsupportedEncodingException ex){
                                            MainWindow.log(StandardError.DATA, ex);
                                            out.write(set.getBytes());
                                        }
                                    }
                                    // The absolute path is shown in the settings list next to the
                                    // IMEI, together with the status text.
                                    String path = f.getAbsolutePath();
                                    MainWindow.updSettingsLoaded(imei, MainWindow.language[327], path);
                                }
                            }
                            break;
                    }
                    return true;

                }catch(StreamCorruptedException | ClassCastException e){
                    MainWindow.log(StandardError.SYSTEM, e);
                }
				}
				return true;
            } catch (IOException e) {
                MainWindow.log(StandardError.SERVER, e);
                disconnect();
                return false;
            } catch (ClassNotFoundException e){
                MainWindow.log(StandardError.SYSTEM, e);
                return false;
            } finally {
                // ping is set back to true on every exit, including timeouts and errors.
                ping = true;
            }
        }
    }
    /**
     * Joins the chunks in list order into one array of bCount bytes; bCount must equal the sum of
     * chunk lengths, or arraycopy throws.
     */
    private static byte[] concatAnswer(ArrayList<byte[]> temp, int bCount){
        byte[] all = new byte[bCount];
        int pos=0;
        for(byte[] temp1 : temp){
            System.arraycopy(temp1, 0, all, pos, temp1.length);
            pos+=temp1.length;
        }
        return all;
    }

        /**
         * Queues loading of server settings; the result decides the main mode and whether the
         * terminal tab and warning column are shown.
         */
        public static void getServerSettings(){
            tasks.add(new GetServerSettingsTask());
        }
        
        /**
         * Uses getLongAns because this reply may take longer than a normal request.
         */
        private static class GetServerSettingsTask extends GeneralTasks{

            @Override
            public Boolean call() throws Exception {
                ServiceMessage sm = ServiceMessage.getServerSettings();
                ServiceMessage ans = getLongAns(sm);
                MainWindow.log("ServerSettings: "+ans);
                if(ans==null) return false;
                // Parses the payload as text into ServerSettings; later code such as addAction's
                // address check and CheckNewThread's time window reads these values.
                MainWindow.serverSettings = ServerSettings.parseSettings(new String(ans.getData()));
                MainWindow.mainMode = MainWindow.serverSettings.isMainMode();
                ArrayList<String> cols = ParseFiles.getColumnsShown();
                // In terminal mode the service delivery tab is added and its warn set is loaded
                // with hard=true, so the queue throttle cannot skip it.
                if(MainWindow.serverSettings.isTerminal()){
                    MainWindow.jTabbedPane1.addTab(MainWindow.language[460], MainWindow.mw.servDelTab);
                    getWarnSet(true);
                    ShowColumnsDialog.warnCheck.setVisible(true);
                    MainWindow.allWarnings.setVisible(true);
                    MainWindow.warnRadio.setVisible(true);
                    
                } else {
                    MainWindow.jTabbedPane1.remove(MainWindow.mw.servDelTab);
                    cols.remove("warn");
                    ShowColumnsDialog.warnCheck.setVisible(false);
                }
                MainWindow.updColumnsDisp(cols);
                return true;
            }
            
        }
        
        /**
         * A longer version of the poll loop, with 31 sleeps of responseWait/10, about 46.5 s at
         * the default 15000. A timeout disconnects and returns null. There is no version-marker
         * check, so the marker bytes go straight to deserialize.
         */
        private static ServiceMessage getLongAns(ServiceMessage sm) throws Exception{
            MainWindow.log("get long answer");
                connect();
                os.write(sm.serialize());
                for(int i=0; i<=30; i++){
                    try {
                        Thread.sleep(responseWait / 10);
                    } catch (InterruptedException e) {
                        MainWindow.log(StandardError.SYSTEM, e);
                    }
                    if (is.available() > 0) {
                        break;
                    }
                    if (i == 30) {
                        MainWindow.log("GetFreeComsTask: long time access. Disconnect");
                        disconnect();
                        return null;
                    }
                }
                byte[] answer = readMessage();
                MainWindow.log("answer accept");
                return ServiceMessage.deserialize(answer);
            }           

    /**
     * Runs one login on a separate thread so the caller is not blocked, and reports the outcome
     * through the static loginResult.
     */
    static class LoginThread extends Thread{
        String login, pass;
        boolean startRefresh;
        
        LoginThread(String login, String pass, boolean startRefresh){
            this.login = login;
            this.pass = pass;
            this.startRefresh = startRefresh;
        }
        
        @SuppressWarnings("empty-statement")
        @Override
        public void run() {
            // Reset first, so anything watching loginResult sees NOTREADY until this attempt ends.
            loginResult = NOTREADY;
            ServiceMessage sm = ServiceMessage.getAuthorization(login, pass);
            try {
                connect();
                // loginResult is static and shared with any newer login thread; if it changed
                // while connect() was running, this thread stops without sending.
                if(loginResult!=NOTREADY) return;
                os.write(sm.serialize());
                for(int i=0; ;i++){
                    try {
                        Thread.sleep(responseWait/10);
                    } catch (InterruptedException e) {
                        MainWindow.log(StandardError.SYSTEM, e);
                    }
                    if(is.available()>0){
                         break;
                    }
                    // On timeout it disconnects only while the result is still unset, so a result
                    // already written by another thread is not undone.
                    if(i==19){
                        if(loginResult==NOTREADY){
                            MainWindow.log("LoginTask: long time access. Disconnect");
                            disconnect();
                        }
                        return;
                    }
                }
                byte[] answer = readMessage();
                // A version mismatch ends the login as VERSERROR and drops the connection; the
                // dialog appears only once until a normal reply is seen.
                if (Arrays.equals(answer, VERSIONERROR)) {
                    loginResult = VERSERROR;
                    if (!vmismatch) {
                        MainWindow.showError(MainWindow.language[269], MainWindow.language[12]);
                        vmismatch = true;
                    }
                    disconnect();
                    return;
                } else {
                    vmismatch = false;
                }
                ServiceMessage ans = ServiceMessage.deserialize(answer);
                // NODATA means the credentials were refused: REJECTED, an error dialog only when
                // startRefresh is set, then disconnect.
                switch (ans.getType()) {
                    case NODATA:
                        loginResult = REJECTED;
                        if (startRefresh) {
                            MainWindow.showError(MainWindow.language[251], MainWindow.language[12]);
                        }
                        disconnect();
                        break;
                    // ACCESS keeps the connection open and returns before the disconnect after the
                    // switch; periodic refresh starts only when the caller asked for it.
                    case ACCESS:
                        loginResult = OK;
                        if (startRefresh) {
                            MainWindow.log("StartRefr");
                            MainWindow.startRefreshing();
                        }
                        wasConnectedOnce = true;
                        return;
                }
                // Reached for any reply type other than NODATA and ACCESS; the finally block then
                // turns the unset result into NOCONN.
                disconnect();
            } catch (IOException ex) {
                MainWindow.log(StandardError.SERVER, ex);
                disconnect();
                return;
            } catch (ClassNotFoundException ex) {
                MainWindow.log(StandardError.SYSTEM, ex);
                return;
            } finally {
                // Makes sure every path ends with a result; timeouts and exceptions that set
                // nothing become NOCONN.
                if (loginResult == NOTREADY) {
                    loginResult = NOCONN;
                }
            }
        }
    }
    
	
    /**
     * Worker loop: tasks run strictly one at a time in queue order, so requests and replies on the
     * shared socket never overlap.
     */
    @Override
    public void run(){
        while(!isInterrupted()){
            try{
                GeneralTasks t;
                try{
                    // Blocks until a task arrives; an InterruptedException thrown here is caught
                    // by the inner handler, which sleeps one second before the next pass.
                    t = tasks.take();
                    // More than five waiting tasks are logged with the queue contents, to show
                    // when producers outrun the server.
                    if(tasks.size()>5) MainWindow.log("TOO LARGE QUEUE! TASKSSIZE: "+tasks.size()+" // "+tasks.toString()+" // "+t);
                    // A task runs only while connected; otherwise it is counted as an attempt and
                    // dropped without running, followed by a one-second pause.
                    if(connected){
                        t.call(); 
                        t.attemptMade();
                    }
                    else{
                        t.attemptMade();
                        Thread.sleep(1000);
                    }
                } catch(Exception e){
                    MainWindow.log(StandardError.SYSTEM, e);
                    Thread.sleep(1000);
                } 
            }catch(InterruptedException e){
                 MainWindow.log(StandardError.SYSTEM, e);
            }
        }
    }

    /**
     * Approve button handler for the new-devices table: it checks the row's description, password
     * and address, then either approves through DBHelper or aborts the row and asks the server to
     * refresh the device address.
     */
    static Action addAction =new AbstractAction(){
        @Override
        public void actionPerformed(ActionEvent e) {
            int modelRow;
            String description="", imei, pass;
            boolean ipType, tc65, valid = true;
            Device existingDev;
            String devType = "";
            String address;
            // Reading and hiding the row is done while holding the table object's lock, which
            // rejAction also takes, so approve and reject handling of rows does not overlap.
            synchronized (MainWindow.newDevsTable) {
                modelRow = getRowAndStopEdit(e);
                // -1 means no row could be found from the event or the selection.
                if(modelRow<0) return;
                description = new String(MainWindow.newDevsTable.getModel().getValueAt(modelRow, 4).toString());
                System.out.println(description);
                imei = MainWindow.newDevsTable.getModel().getValueAt(modelRow, 0).toString();
                // isUnblockedRow returns true for rows that must not be handled now, and the
                // handler returns.
                if(isUnblockedRow(imei, description, modelRow)) return;
                MainWindow.log("addAction");
                // Characters that Validation rejects are removed. If any were removed, the cleaned
                // text is written back and the action stops, so the user sees the change and must
                // confirm again.
                StringBuilder descrBuilder = new StringBuilder();
                for(char c : description.toCharArray()){
                    if(!Validation.isBadCharacter(c)) descrBuilder.append(c);
                    else valid = false;
                }
                description = descrBuilder.toString();
                if(!valid){
                    MainWindow.newDevsTable.getModel().setValueAt(description, modelRow, 4);
                    return;
                }
                ((NewDevsTableModel)MainWindow.newDevsTable.getModel()).hideRow(modelRow, true);

                // Looks for the device in the main device table first and falls back to the
                // new-devices model.
                existingDev= DeviceTableModel.getDevice(imei);
                if(existingDev==null) existingDev=((NewDevsTableModel)MainWindow.newDevsTable.getModel()).getDevice(imei);
                pass = MainWindow.newDevsTable.getModel().getValueAt(modelRow, 1).toString();
                
                // Column 5 is a Boolean that chooses an IP address (true) or a COM port (false);
                // column 6 holds the address text.
                ipType = (Boolean) MainWindow.newDevsTable.getModel().getValueAt(modelRow, 5);
                address = MainWindow.newDevsTable.getModel().getValueAt(modelRow, 6).toString();
                // Column 7 is compared with two language strings: the first sets tc65, and a value
                // equal to neither is kept as devType.
                tc65 = MainWindow.newDevsTable.getModel().getValueAt(modelRow, 7).equals(MainWindow.language[189]);
                if(!tc65 && !MainWindow.newDevsTable.getModel().getValueAt(modelRow, 7).equals(MainWindow.language[190])) devType = MainWindow.newDevsTable.getModel().getValueAt(modelRow, 7).toString();
                if(ipType){
                    // An empty address falls back to the existing device's "ip:port" when it is an
                    // IP device, otherwise to "".
                    address = (address!=null && !address.isEmpty() ? address :  (existingDev!=null && existingDev.isIp() ? existingDev.getIP().concat(":").concat(String.valueOf(existingDev.getPort())) : ""));
                    int indexOfDelimiter = address.indexOf(":");
                    String ip = "", port = "";
                    if(indexOfDelimiter==-1) port = address.isEmpty() ? "" : "-1";
                    else{
                        ip = address.substring(0, indexOfDelimiter);
                        port = address.substring(indexOfDelimiter+1); 
                    }
                    // The format must pass, an IP needs a port, and the address must then be the
                    // server's own IP with a port in its configured range; a non-empty IP also has
                    // to pass SetAddress.checkAvailable, else an error is shown and valid becomes
                    // false.
                    valid = (ip.isEmpty() || !port.isEmpty()) && Validation.isIP(ip, true) && Validation.isPortOrEmpty(port, true);
                    if(!valid){
                        MainWindow.showError(MainWindow.language[263].concat(" '").concat(address).concat("'"), MainWindow.language[12]);
                    } else if(ip.equals(MainWindow.serverSettings.getIP()) && Integer.parseInt(port)>=MainWindow.serverSettings.getPortFirst() && Integer.parseInt(port)<=MainWindow.serverSettings.getPortLast()) {
                        if(!ip.isEmpty()){
                            if(!SetAddress.checkAvailable(ip, Integer.parseInt(port), imei, MainWindow.serverSettings)){
                                MainWindow.showError(MainWindow.language[21], MainWindow.language[12]);
                                valid=false;
                            }
                        }
                    } else {
                        MainWindow.showError(MainWindow.language[452], MainWindow.language[12]);
                        valid=false;
                    }
                } else {
                    // COM branch: a fresh free-port list is requested and this handler waits for
                    // it before checking the chosen port.
                    address = (address!=null && !address.isEmpty() ? address : "");
                    HostConnection.getFreeComs();
                    MainWindow.log("get coms check");
                    // Polls every 100 ms until GetFreeComsTask sets comPairs, or the connection
                    // drops; the task's finally step makes sure the value is set.
                    while(ChangeDialog.comPairs==null && connected){
                        try{
                            Thread.sleep(100);
                        } catch(InterruptedException ex){
                            MainWindow.log(StandardError.SYSTEM, ex);
                        }
                    }
                    // After a disconnect the list may still be unset, so it is set to empty before
                    // use.
                    if(ChangeDialog.comPairs==null) ChangeDialog.setComPairs(new int[0]);
                    MainWindow.log("got coms check");
                    // The check passes when the address is already this device's own address on a
                    // device with status -2, or when it is in the free list.
                    List<String> cps = new ArrayList<>(Arrays.asList(ChangeDialog.comPairs));
                    // On failure, ports already entered in other rows (column 6) are removed from
                    // the free list, and the first remaining pair that passes isPairComPort is
                    // written into the row, or the cell is cleared.
                    if(!(existingDev.getAddress().toString().endsWith(address) && existingDev.getStatus()==-2) && !(cps.contains(address))){
                        int rows = MainWindow.newDevsTable.getModel().getRowCount();
                        for(int i=0; i<rows; i++) cps.remove(MainWindow.newDevsTable.getValueAt(i, 6).toString());
                        if(!cps.isEmpty() && Validation.isPairComPort(cps.get(0))) MainWindow.newDevsTable.setValueAt(cps.get(0), modelRow, 6);
                        else MainWindow.newDevsTable.setValueAt("", modelRow, 6);
                        MainWindow.showError(MainWindow.language[36].concat(address).concat(" ").concat(MainWindow.language[286]), MainWindow.language[12]);
                        valid = false;
                    } else address = (address.startsWith("COM")? address : "COM".concat(address));
                } 
            }
            // Approval needs both a valid address and a password accepted by
            // isServiceModePassword; all other outcomes abort the row.
            if(valid && Validation.isServiceModePassword(pass)){
                MainWindow.log("APPROVE");
                DBHelper.deviceApproved(imei, pass, description, ipType, address, tc65, existingDev, devType);
            } else{
                ((NewDevsTableModel)MainWindow.newDevsTable.getModel()).abortRow(modelRow, !valid);
                System.out.println(description);
                MainWindow.newDevsTable.getModel().setValueAt(description, modelRow, 4);
                // After a refused approval, the server is asked to refresh the device address, and
                // the row stays selected through NewDevsTableModel.selectedRow.
                updateDeviceAddress(imei);
                NewDevsTableModel.selectedRow = modelRow;
            }
        }
    };
    
    private static void updateDeviceAddress(String imei){
        tasks.add(new UpdateDeviceAddressThread(imei));
    }
    
    /**
     * Returns true when the description cell is not editable, when the description equals either
     * of two language strings, or when a device with another IMEI is currently blocked.
     */
    private static boolean isUnblockedRow(String imei, String description, int modelRow){
        if(!MainWindow.newDevsTable.isCellEditable(modelRow, 4) || description.equals(MainWindow.language[446]) || 
                description.equals(MainWindow.language[447]) || 
                (DeviceTableModel.blockedDevice!=null && !DeviceTableModel.blockedDevice.getImei().equals(imei)))
            return true;
        else return false;
    }
    
    /**
     * Reject button handler: it makes the same row checks as addAction, hides the row and queues a
     * rejection for its IMEI.
     */
    static Action rejAction = new AbstractAction(){

        @Override
        public void actionPerformed(ActionEvent e) {
            int modelRow;
            String description="", imei;
            synchronized (MainWindow.newDevsTable) {
                modelRow = getRowAndStopEdit(e);
                if(modelRow<0) return;
                imei = MainWindow.newDevsTable.getModel().getValueAt(modelRow, 0).toString();
                description = MainWindow.newDevsTable.getModel().getValueAt(modelRow, 4).toString();
                if(isUnblockedRow(imei, description, modelRow)) return;
                ((NewDevsTableModel)MainWindow.newDevsTable.getModel()).hideRow(modelRow, false);
            }
            MainWindow.log("DISAPPROVE");
            NewDevsTableModel.selectedRow = modelRow;
            devRejected(imei, true);
        }
            
    };
    
    /**
     * The action command is tried as a model row index first. If it is not a number, exactly one
     * selected row is required; none or several gives -1.
     */
    private static int getRowAndStopEdit(ActionEvent e){
        int modelRow;
        try{
            modelRow = Integer.parseInt(e.getActionCommand());
        } catch(NumberFormatException ex){
            if(MainWindow.newDevsTable.getSelectedRows().length!=1) return -1;
            else modelRow = MainWindow.newDevsTable.getSelectedRow();
        }
        // If the target row is being edited, editing is stopped first so a value still typed in a
        // cell reaches the model before it is read.
        if(modelRow==MainWindow.newDevsTable.getEditingRow()) MainWindow.newDevsTable.editingStopped(null);
        return modelRow;
    }
    
    /**
     * Sends the edited device and its previous state to the server in one EDITDEVICE message, then
     * unblocks the device and closes the change dialog.
     */
    static class EditDevice extends GeneralTasks{
        Device newDev, oldDev;

        EditDevice(Device newDev, Device oldDev){
            this.newDev=newDev;
            this.oldDev=oldDev;
        }
        @Override
        public Boolean call() {
            MainWindow.log("editAction");
            // The order matters: newDev is serialized first and oldDev second.
            ArrayList<Device> dev = new ArrayList<>();
            dev.add(newDev);
            dev.add(oldDev);
            byte[] devSerialized;
            try {
                devSerialized = Device.serializeDevices(dev);
            } catch (IOException e) {
                MainWindow.log(StandardError.DATA, e);
                MainWindow.showError(MainWindow.language[14]+": "+newDev.getImei(), MainWindow.language[12]);
                return false;
            }
            
            ServiceMessage sm = new ServiceMessage(ServiceMessageType.EDITDEVICE, devSerialized.length, devSerialized);
            ChangeDialog dialog = (ChangeDialog)MainWindow.changeDialog;
            // The change dialog counts only when it is open for this same IMEI; its buttons are
            // enabled again before the request is sent.
            boolean changeDialogUsed = dialog!=null && dialog.getImei().equals(newDev.getImei());
            String errorMessage = MainWindow.language[452];
            if(changeDialogUsed){
                dialog.setEnabledButtons(true);
                // When the dialog is used, the message loses the text from its first '.' up to its
                // second '.'; for example "A. B. C." becomes "A. C.".
                int ind = errorMessage.indexOf(".");
                errorMessage = errorMessage.substring(0, ind).concat(errorMessage.substring(errorMessage.indexOf(".", ind+1)));
            }
            
            MainWindow.log("editActionFinished");
            // Only a failed request for a device with status at or below -1 shows the error and
            // aborts its row in the new-devices table; all other outcomes unblock the device.
            if(!HostConnection.processMessageWaitOK(sm, errorMessage) && newDev.getStatus()<=-1){
                MainWindow.showError(errorMessage, MainWindow.language[12]);
                NewDevsTableModel model = ((NewDevsTableModel)MainWindow.newDevsTable.getModel());
                model.abortRow(model.getRow(newDev.getImei()), true);
                return false;
            }
            DBHelper.unblockDevice(newDev.getImei(), MainWindow.user_name);
            if(changeDialogUsed) dialog.dispose();
            return true;
        }
        
    }
    
    /**
     * Tells the server to register the approved devices and retries through the queue when it
     * fails.
     */
    public static class MuchApproveDevices extends GeneralTasks{
        
        @Override
        public Boolean call() {
            ServiceMessage sm = new ServiceMessage(ServiceMessageType.REGISTEREDEVICE, 0, null);
            if(!processMessageWaitOK(sm, null)){//не только возврат, но и ошибку выводит
                // Requeued before run() counts the attempt. Failures at attempt counts 0, 1 and 2
                // are requeued, the one at 3 is not, so up to four calls happen while connected.
                if(!allAttemptsUsed()) tasks.add(this);
                SwingUtilities.invokeLater(()->{MainWindow.showError(MainWindow.language[318], MainWindow.language[12]);});
                return false;
            }
            return true;
            
        }
        
    }
    
    /**
     * Asks the server to unregister a list of devices, with the same retry rule as
     * MuchApproveDevices.
     */
    static class RemoveDeviceThread extends GeneralTasks{

        private final List<String> devs;
        
        RemoveDeviceThread(List<String> list) {
            devs = list;
        }
        
        @Override
        public Boolean call() {
            // IMEIs are joined with commas, for example a, b, c becomes "a,b,c"; an empty list
            // sends a zero-length payload.
            byte[] ser = devs.stream().reduce((x,y)->x.concat(",").concat(y)).orElse("").getBytes();
            ServiceMessage sm = new ServiceMessage(ServiceMessageType.UNREGISTERDEVICE, ser.length, ser);
            if(!processMessageWaitOK(sm, null)){//не только возврат, но и ошибку выводит
                if(!allAttemptsUsed()) tasks.add(this);
                SwingUtilities.invokeLater(()->{MainWindow.showError(MainWindow.language[318], MainWindow.language[12]);});
                return false;
            }
            return true;
            
        }
        
    }

    /**
     * Base of every queued request: a Callable<Boolean> with an attempt counter that run()
     * increases after each pass and that the requeuing tasks check.
     */
    private abstract static class GeneralTasks implements Callable<Boolean>{

        /**
         * A task counts as exhausted once three attempts have been recorded.
         */
        private static final int maxAttempts = 3;
        
        private int attempts;

        GeneralTasks() {
            this.attempts = 0;
        }

        boolean allAttemptsUsed(){
            return attempts>=maxAttempts;
        }
        
        void attemptMade(){
            attempts++;
        }
        
        /**
         * Marks the task as exhausted, so allAttemptsUsed() returns true and a requeuing task will
         * not add itself again.
         */
        void setAllAttemptsMade(){
            attempts = maxAttempts;
        }
        
    }

    /**
     * Connects first if needed, so callers get the shared socket; it is null if connect() left it
     * unset.
     */
    public static Socket getSocket() throws IOException {
        connect();
        return socket;
    }
    
}
