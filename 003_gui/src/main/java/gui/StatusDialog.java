/*
 * Builds and shows a status report on the database connection, the local COM port, system and
 * range ports and the service, reusing the message dialog window. show starts the database and COM
 * checks on a single background thread and runs the port checks on the calling thread in the
 * meantime. It then joins the results into HTML lines marked with the OK or error text and appends
 * the service start log. The OK button is rewired to rebuild and show the report again, and any
 * failure while collecting shows an error text in the same window.
 */
package gui;

import channelserver.DBHelper;

import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import utils.ComPortChecker;
import utils.Logger;
import utils.ParseFiles;
import utils.ServiceControl;

public class StatusDialog extends RememberMessageDialog {

    /**
     * A single thread runs the submitted checks one after another, the database check before the
     * COM check.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Removing every existing listener drops the inherited one that closes the window, so pressing
     * the button refreshes the report instead.
     */
    public StatusDialog() {
        messOk.setText(ConfigurationFrame.language[157]);
        for (ActionListener al : messOk.getActionListeners()) {
            messOk.removeActionListener(al);
        }
        messOk.addActionListener((e) -> {
            updateAndShow();
        });
    }

    public void updateAndShow() {
        show(Tray.isCheckingNow() ? ConfigurationFrame.language[144] : ConfigurationFrame.language[143], ConfigurationFrame.language[12]);
        // The label is set back because the inherited show puts the text of index 5 on the button.
        messOk.setText(ConfigurationFrame.language[157]);
    }

    @Override
    public boolean show(String message, String title) {
        Future<Boolean> dbFuture;
        Future<Boolean> comFuture;
        try {
            // The wait cursor stays until finally restores it, covering both the checks and the
            // display. The system port list is skipped while the service runs; otherwise each
            // entry gets the error text of index 22 appended.
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            //DB bağlantı kontrolü
            dbFuture = futureTask(this::isDBConnected);
            //Localdeki com port kontrolü
            comFuture = futureTask(this::isLocalModemConnected);
            //Sistemdeki port kontrolü
            List<String> list = ServiceControl.isRunning() ? Collections.emptyList()
                    : Tray.confFrame.checkSystemPorts().stream()
                    .map((x) -> x.concat(ConfigurationFrame.language[22])).collect(Collectors.toList());
            // The database line needs both the background check and a live connection at this
            // moment.
            boolean dbOp = dbFuture.get() && (DBHelper.isConnected());
            // An empty range-port list counts as OK; otherwise the ports follow the error label,
            // so COM3 and COM5 produce the line label, error text, then ". <br>COM3, COM5".
            List<String> portlist = Tray.confFrame.checkRangePorts();
            boolean comOp = comFuture.get();

            List<String> strList = new ArrayList<>(list);
            strList.add(okErrorMessage(ConfigurationFrame.language[104], dbOp));
            strList.add(okErrorMessage(ConfigurationFrame.language[137], comOp));
            // The label is index 30 cut before its first " *"; if that marker is absent, indexOf
            // gives -1, substring throws, and the catch below shows the error text instead.
            strList.add(okErrorMessage(
                    ConfigurationFrame.language[30].substring(0, ConfigurationFrame.language[30].indexOf(" *")),
                    portlist.isEmpty()
            ) + (portlist.isEmpty() ? "" : ". <br>" + String.join(", ", portlist)));
            String finalMessage = "<html><div align=\"center\">".concat(String.join("<br>", strList));

            // The status line shows index 142 while the service runs, and otherwise shows the
            // message passed in by the caller.
            finalMessage += "<br>" + ConfigurationFrame.language[141]
                    + " " + (ServiceControl.isRunning() ? ConfigurationFrame.language[142] : message) + " <br></div>";

            finalMessage += "<br><div align=\"center\"> ----"
                    + ConfigurationFrame.language[111] + "---- </div><br>";
            finalMessage += ParseFiles.getServiceStartLog();
            finalMessage += "</html>";

            return super.show(finalMessage, title);
        } catch (Exception executionException) {
            Logger.log(executionException);
            return super.show(ConfigurationFrame.language[126] + executionException.getMessage(), title);
        } finally {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Protected so that a subclass can change how checks are scheduled; by default they are queued
     * on the single-thread executor.
     */
    protected <T> Future<T> futureTask(Callable<T> task) {
        return executor.submit(task);
    }

    /**
     * Returns false without connecting when no parameters are found; otherwise it connects with
     * the first four entries and reports DBHelper's state. On any failure it logs the error and,
     * from the executor thread, opens an ErrorDialog that uses index 134 for an IO problem and
     * index 133 for anything else.
     */
    protected boolean isDBConnected() {
        try {
            String[] dbParams = ParseFiles.getDbParams();
            if (dbParams == null) {
                return false;
            }
            DBHelper.connectMySqlDb(dbParams[0], dbParams[1], dbParams[2], dbParams[3], true);
        } catch (Exception ex) {
            Logger.log(ex);
            new ErrorDialog().show(
                    ConfigurationFrame.language[50] + ". "
                    + ConfigurationFrame.language[ex instanceof IOException ? 134 : 133],
                    ConfigurationFrame.language[102]);
            return false;
        }

        return DBHelper.isConnected();
    }

    /**
     * Reports true when the port is unset ("-1"), when checking is turned off, or when
     * ComPortChecker accepts the port. If the file cannot be read, the defaults stay and the
     * result is true; for COM4 with checking on and the service stopped, it calls
     * checkComPort("COM4", true).
     */
    protected boolean isLocalModemConnected() {
        String mainConfigPath = ParseFiles.getServerAppDir() + "config/mainConfig.properties";
        ParseFiles.createMainConfigFileIfNotExist(mainConfigPath);
        String com = "-1";
        boolean needCheckCom = false;
        boolean checkModem = true;
        try {
            Properties properties = new Properties();
            properties.load(new FileInputStream(new File(mainConfigPath)));
            com = properties.getProperty("DEVICE_LOCAL_COM_PORT", "-1");
            needCheckCom = Boolean.parseBoolean(properties.getProperty("NEED_CHECK_DEVICE_LOCAL_COM_PORT", "false"));
            // The modem is only probed while the service is not running.
            checkModem = !ServiceControl.isRunning();
        } catch (IOException ex) {
            Logger.log(ex);
        }

        if (needCheckCom) {
            Tray.confFrame.setComs();
        }
        return com.equals("-1") || !needCheckCom || ComPortChecker.checkComPort(com, checkModem);
    }

    /**
     * Appends the OK text of index 5 or the error text of index 22; for example, label "DB" with
     * false gives "DB: " followed by the index 22 text.
     */
    public String okErrorMessage(String message, boolean option) {
        return message + ": " + (option ? ConfigurationFrame.language[5] : ConfigurationFrame.language[22]);
    }
}
