/*
 * Holds one sample of a device's GPRS state: signal, connect and disconnect times, traffic, SIM,
 * balance and firmware numbers. It also maps a signal value to a localized label taken from
 * MainWindow.language.
 */
package reports;

import clientapp.MainWindow;

public class GPRSReportEntry {
    public int signal;
    public long connected;
    public long disconnected;
    public int traffic;
    public int sim;
    public float balance;
    public int firm;
    public int revision;
    
    public GPRSReportEntry(int signal, long connected, long disconnected, int traffic, int sim, float balance, int firm, int revision) {
        this.disconnected = disconnected;
        this.traffic = traffic;
        this.signal = signal;
        this.balance = balance;
        this.sim = sim;
        this.firm = firm;
        this.revision = revision;
        this.connected = connected;
    }
    
    /**
     * Sorts the value into buckets: 0 or 99 first, then below 9, below 16, below 20, below 25, and
     * 25 upward. For example, 12 gives index 288, and negative values land in the below-9 bucket.
     */
    public static String getSignalLabel(int s) {
        String label;
        
        if(s == 0 || s == 99) {
            label = MainWindow.language[286];
        }
        else if(s < 9) {
            label = MainWindow.language[287];
        }
        else if(s < 16) {
            label = MainWindow.language[288];
        }
        else if(s < 20) {
            label = MainWindow.language[289];
        }
        else if(s < 25) {
            label = MainWindow.language[290];
        }
        else {
            label = MainWindow.language[291];
        }
        
        return label;
    }
    
    /**
     * Only signal, connection times and traffic are checked, so sim, balance, firm and revision
     * never affect emptiness.
     */
    public boolean isEmpty() {
        return signal == 0 && connected == 0 && disconnected == 0 && traffic == 0;
    }
}
