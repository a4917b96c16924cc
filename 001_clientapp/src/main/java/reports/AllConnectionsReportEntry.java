/*
 * Holds the totals for one device row of an all-connections report: connection count, traffic,
 * duration, IMEI and description.
 */
package reports;

public class AllConnectionsReportEntry {
    public int count;
    public long traffic;
    public long duration;
    public String imei;
    public String description;
    
    public AllConnectionsReportEntry(int count, long traffic, long duration, String imei, String description) {
        this.count = count;
        this.traffic = traffic;
        this.duration = duration;
        this.imei = imei;
        this.description = description;
    }    
}
