package clientapp;

import channelserver.Device;

import java.util.Comparator;
import java.util.List;

import utils.ServerSettings;

public class SetAddress {

    /**
     * An empty ip counts as no address and passes. Otherwise ip must be the server's and port must
     * lie within the range, ends included.
     */
    public static boolean checkAvailable(String ip, int port, String imei, ServerSettings sets) {
        if (ip == null || ip.isEmpty()) {
            return true;
        } else if ((ip.equals(sets.getIP())) && port >= sets.getPortFirst() && port <= sets.getPortLast()) {
            for (int i = 0; i < MainWindow.devicesTable.getRowCount(); i++) {
                if (((String) MainWindow.devicesTable.getModel().getValueAt(i, DeviceTableModel.locAddrColumn)).contains(":")) {
                    String address = ((String) MainWindow.devicesTable.getModel().getValueAt(i, DeviceTableModel.locAddrColumn));
                    // Splits at the last colon. A row with the same IMEI is the device itself, so
                    // it may keep its own address.
                    if ((address.substring(0, address.lastIndexOf(":")).equals(ip))
                            && (Integer.parseInt(address.substring(address.lastIndexOf(":") + 1)) == port)
                            && !MainWindow.devicesTable.getModel().getValueAt(i, DeviceTableModel.IMEIcolumn).equals((imei))) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public static Device.Address getAvailable(ServerSettings sets) {
        List<Integer> ports = ((DeviceTableModel) MainWindow.devicesTable.getModel()).getPorts("");
        ports.addAll(((NewDevsTableModel) MainWindow.newDevsTable.getModel()).getPorts());
        ports.sort(Comparator.comparingInt(o -> o));
        // Walks the sorted used ports until the first gap. With first 5000 and used [5000, 5001,
        // 5003], the result is 5002. Returns null when the gap lies past the last port.
        int i = sets.getPortFirst();
        for (int port : ports) {
            if (i < port) {
                break;
            }
            i++;
        }
        if (i > sets.getPortLast()) {
            return null;
        } else {
            return new Device.Address(sets.getIP(), i);
        }

    }

}
