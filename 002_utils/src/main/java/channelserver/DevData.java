/*
 * Holds an IMEI, a flag and a growable list of byte-array chunks for it.
 */
package channelserver;

import java.util.ArrayList;
import java.util.List;

public class DevData {

    boolean isData;
    public List<byte[]> data = new ArrayList();
    public String imei;

    DevData(String imei, boolean isData) {
        this.imei = imei;
        this.isData = isData;
    }
}
