package channelserver;

import enums.MessageType;
import java.nio.channels.SocketChannel;

public class DeviceMessage {

    public SocketChannel socket;
    private final byte[] data;
    private final MessageType type;
    private final String imei;

    public DeviceMessage(SocketChannel socket, byte[] data, MessageType type, String imei) {
        this.socket = socket;
        this.data = data;
        this.type = type;
        this.imei = imei;
    }

    public byte[] getData() {
        return data;
    }

    public MessageType getType() {
        return type;
    }

    public String getImei() {
        return imei;
    }
}
