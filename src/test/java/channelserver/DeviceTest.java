package channelserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DeviceTest {

    @Test
    void anEditedDeviceThatNeverSentItsSignalLevelGoesOverTheWire() throws Exception {
        Device dev = new Device("imei=123456789012345~description=Pump 1~ip=COM5~port=6~phone1=+79001234567~devType=ATM21".split("~"));
        ArrayList<Device> pair = new ArrayList<>(List.of(dev, dev));

        List<Device> read = Device.deserializeDevices(Device.serializeDevices(pair));

        assertEquals(2, read.size());
        assertEquals("Pump 1", read.get(0).getDescription());
        assertEquals("COM5 (6)", read.get(0).getAddress().toString());
        assertEquals("+79001234567", read.get(0).getPhone1());
    }
}
