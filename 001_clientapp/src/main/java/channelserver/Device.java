package channelserver;

import clientapp.MainWindow;

import enums.StandardError;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class Device implements Serializable {

    public static final int ONREJECT = -4;
    public static final int ONADD = -3;
    public static final int ERROR = -2;
    public static final int NEW = -1;
    public static final int OFFLINE = 0;
    public static final int ONLINE = 1;
    public static final int DATA = 2;
    public static final int REMOTE = 3;    
    public static final int REMOVED = 4;    
    public static final int ONREMOVE = 5;    
    
    private String imei;
    private String ip;
    private int status = 0;
    private boolean ipType = true; // true - internet, false - COM
    private String description = "";
    private int port;

    private int firmware;
    private String phone1;
    private String phone2 = "";
    private String timetable = "";
    private String otap = "";

    private String csq = "";

    private String password = "";

    private int sim;

    private boolean tc65 = false; //is Device TC65
    
    private boolean delivery = false; //delivery mode    
    
    private boolean server = false; //server mode
    private String serverAddress = null; //server address
    
    private String devType = "";
    
    private Integer revision = 0;
    
    private String interf = "-";
    private String hardware = "-";
    
    private String encProt = "";
    
    private boolean callback = false;
    
    private String lastVisit = "";
    
    private byte channel = -1;
    
    //client-blocked device
    private long blocked = 0L;

    private final Map<Byte, Gpio> gpio = new HashMap<>();
    
    public Device(String[] kv) {
        for (String aKv : kv) {
            if (aKv.contains("imei=") || aKv.contains("Imei=") || aKv.contains("IMEI=")) {
                    imei = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("description=") || aKv.contains("Description=") || aKv.contains("DESCRIPTION=")) {
                    description = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("timetable=") || aKv.contains("Timetable=") || aKv.contains("TIMETABLE=")) {
                    timetable = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("devType=")) {
                    this.devType = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("server=") || aKv.contains("Server=") || aKv.contains("SERVER=")) {
                    this.server = Boolean.parseBoolean(aKv.substring(aKv.indexOf("=") + 1));
            } else if (aKv.contains("serveraddress=") || aKv.contains("serverAddress=") || aKv.contains("SERVERADDRESS=")) {
                    this.serverAddress = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("phone2=") || aKv.contains("Phone2=") || aKv.contains("PHONE2=")) {
                    phone2 = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("phone1=") || aKv.contains("Phone1=") || aKv.contains("PHONE1=")) {
                    phone1 = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("otap=") || aKv.contains("Otap=") || aKv.contains("OTAP=")) {
                    otap = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("password=") || aKv.contains("Password=") || aKv.contains("PASSWORD=")) {
                    password = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("firmware=") || aKv.contains("Firmware=") || aKv.contains("FIRMWARE=")) {
                    firmware = Integer.parseInt(aKv.substring(aKv.indexOf("=") + 1));
            } else if (aKv.contains("sim=") || aKv.contains("Sim=") || aKv.contains("SIM=")) {
                    sim = Integer.parseInt(aKv.substring(aKv.indexOf("=") + 1));
            } else if (aKv.contains("callback=") || aKv.contains("Callback=") || aKv.contains("CALLBACK=")) {
                    callback = Boolean.parseBoolean(aKv.substring(aKv.indexOf("=") + 1));
            } else if (aKv.contains("delivery=") || aKv.contains("Delivery=") || aKv.contains("DELIVERY=")) {
                    delivery = Boolean.parseBoolean(aKv.substring(aKv.indexOf("=") + 1));
            } else if (aKv.contains("tc65=")) {
                    tc65 = Boolean.parseBoolean(aKv.substring(aKv.indexOf("=") + 1));
            } else if (aKv.contains("type=")) {
                    ipType = Boolean.parseBoolean(aKv.substring(aKv.indexOf("=") + 1));
            } else if (aKv.contains("ip=") || aKv.contains("Ip=") || aKv.contains("IP=")) {
                    ip = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("encProt=")) {
                    encProt = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("port=") || aKv.contains("Port=") || aKv.contains("PORT=")) {
                    try {
                        port = Integer.parseInt(aKv.substring(aKv.indexOf("=") + 1));
                    } catch (NumberFormatException e) {
                        MainWindow.log(StandardError.DATA, e);
                    }
            } else if (aKv.contains("revision=") || aKv.contains("Revision=") || aKv.contains("REVISION=")) {
                    try {
                        revision = Integer.parseInt(aKv.substring(aKv.indexOf("=") + 1));
                    } catch (NumberFormatException e) {
                        MainWindow.log(StandardError.DATA, e);
                    }
            } else if (aKv.contains("hardware=") || aKv.contains("Hardware=") || aKv.contains("HARDWARE=")) {
                    hardware = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("interf=") || aKv.contains("Interf=") || aKv.contains("INTERF=")) {
                    interf = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("csq=")) {
                    csq = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("status=")) {
                    try {
                        status = Integer.parseInt(aKv.substring(aKv.indexOf("=") + 1));
                    } catch (NumberFormatException e) {
                        MainWindow.log(StandardError.DATA, e);
                    }
            } else if (aKv.contains("disconnect=")) {
                    lastVisit = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("channel=")) {
                    try {
                        channel = Byte.parseByte(aKv.substring(aKv.indexOf("=") + 1));
                    } catch (NumberFormatException e) {
                        MainWindow.log(StandardError.DATA, e);
                    }
            }
            if (aKv.contains("blocked=")) {
                setBlocked(Long.parseLong(aKv.substring(aKv.indexOf("=") + 1)));
            } else if (aKv.contains("gpio=")) {
                List<Gpio> list = new ArrayList<>();
                // entries follow the "gpio=" key as gpioN=state(time)
                for (int y = aKv.indexOf("gpio", aKv.indexOf("gpio=") + 5); y >= 0; y = aKv.indexOf("gpio", y + 4)) {
                    int indEq = aKv.indexOf("=", y);
                    int indOpenBracket = aKv.indexOf("(", y);
                    int indCloseBracket = aKv.indexOf(")", y);
                    if (indEq < 0 || indOpenBracket < 0 || indCloseBracket < 0) {
                        break;
                    }
                    byte g = Byte.parseByte(aKv.substring(y + 4, indEq));
                    byte state = Byte.parseByte(aKv.substring(indEq + 1, indOpenBracket));
                    long time = Long.parseLong(aKv.substring(indOpenBracket + 1, indCloseBracket));
                    list.add(new Gpio(g, state, time));
                }
                setGPIO(list);
            }
        }
    }

    public Device(String imei, String ip, String description, int status, int port, byte channel, int firmware, int currentSIM,
            String phone1, String phone2, String otap, String csq, String timetable,
            String password, boolean server, String serverAddress, boolean delivery, int revision,
            String interf, String hardware, String encProt, String devType, boolean callback, String lastVisit, long blocked, List<Gpio> gpio) {
        this.imei = imei;
        this.ip = ip;
        this.description = description;
        this.status = status;
        this.port = port;
        this.ipType = !ip.startsWith("COM");
        this.channel = channel;
        this.firmware = firmware;
        this.sim = currentSIM;
        this.phone1 = get(phone1);
        this.phone2 = get(phone2);
        this.csq = csq;
        this.otap = get(otap);
        this.timetable = get(timetable);
        this.password = password;
        this.tc65 = devType.contains("TC65");
        this.server = server;
        this.serverAddress = serverAddress;
        this.delivery = delivery;
        this.revision = revision;
        if (interf != null) {
            this.interf = interf;
        }
        this.hardware = hardware;
        this.encProt = encProt;
        this.devType = devType;
        this.callback = callback;
        this.lastVisit = lastVisit;
        setBlocked(blocked);
        setGPIO(gpio);
    }
    
    private String get(String value) {
        return value == null || value.isEmpty() ? "" : value;
    }
    
    public void setLastVisit(String lastVisit) {
        this.lastVisit = lastVisit;
    }

    public void setGPIO(Collection<Gpio> changes) {
        changes.forEach((gc) -> {
            gpio.put(gc.gpio, gc);
        });
    }

    public List<Gpio> getGpio(List<Byte> gpio) {
        List<Gpio> res = new ArrayList<>();
        for (byte b : gpio) {
            res.add(this.gpio.getOrDefault(b, new Gpio(b, (byte)2, 0L)));
        }
        return res;
    }

    public String getGpioString() {
        return gpio.values().stream()
                .sorted(Comparator.comparingInt((gc) -> gc.gpio))
                .map((g) -> "gpio" + g.gpio + "=" + g.state + "(" + g.time + ")")
                .collect(Collectors.joining(","));
    }
    
    public String serialize() {
        String s = "";
        s += "imei=" + getImei() + "\0";
        s += "ip=" + getIP() + "\0";
        s += "type=" + isIp() + "\0";
        s += "description=" + getDescription() + "\0";
        s += "status=" + getStatus() + "\0";
        s += "port=" + getPort() + "\0";
        s += "channel=" + getChannel() + "\0";
        s += "firmware=" + getFirmware() + "\0";
        s += "sim=" + getSim() + "\0";

        s += "phone1=" + getPhone1() + "\0";
        s += "phone2=" + getPhone2() + "\0";
        s += "csq=" + getCSQ() + "\0";
        s += "otap=" + getOTAP() + "\0";
        s += "timetable=" + getTimetable() + "\0";
        s += "password=" + getPassword() + "\0";
        s += "tc65=" + isTC65() + "\0";
        s += "server=" + isServerMode() + "\0";
        s += "serverAddress=" + getServAddress() + "\0";
        s += "delivery=" +  getDelivery() + "\0";
        s += "revision=" + getRevision() + "\0";
        s += "interf=" +  getInterface() + "\0";
        s += "hardware=" +  getHardware() + "\0";
        s += "encProt=" +  getEncProt() + "\0";
        s += "devType=" +  getDevType() + "\0";
        s += "callback=" + getCallback() + "\0";
        s += "disconnect=" + getLastVisit() + "\0";
        s += "blocked=" + blocked + "\0";
        s += "gpio=" + getGpioString();
        
        return s;
    }
    
    public static byte[] serializeDevices(ArrayList<Device> v) throws IOException {
        StringBuilder s = new StringBuilder();
        Device d;
        Iterator<Device> it = v.iterator();
        while (it.hasNext()) {
            d = it.next();
            s.append(d == null ? null : d.serialize()).append("~");
        }
        if (s.length() == 0) {
            throw new IOException("EMPTY LIST");
        }
        s = new StringBuilder(s.substring(0, s.length() - 1));
        return s.toString().getBytes();
    }

    public static Device deserialize(String s) {
        return new Device(s.split("\0"));
    }
    
    public static ArrayList<Device> deserializeDevices(byte[] b) throws IOException, ClassNotFoundException {
        ArrayList<Device> device = new ArrayList<>();
        String[] ss = new String(b).split("~");
        for (String s : ss) {
            if(s.length() > 0) {
                device.add(Device.deserialize(s));
            }
        }
        return device;
    }

    public boolean getCallback() {
        return this.callback;
    }

    public void setCallback(boolean callback) {
        this.callback = callback;
    }

    public String getDevType() {
        return this.devType;
    }

    public void setDevType(String type) {
        this.devType = type;
    }

    public String getEncProt() {
        return this.encProt;
    }

    public void setEncProt(String encProt) {
        this.encProt = encProt;
    }
    

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getIP() {
        return ip;
    }

    public void setIP(String ip) {
        this.ip = ip;
    }

    public String getCSQ() {
        return csq;
    }

    public void setCSQ(String csq) {
        this.csq = csq;
    }

    public int getSim() {
        return sim;
    }

    public void setSim(int currentSIM) {
        this.sim = currentSIM;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public boolean isTC65() {
        return tc65;
    }

    public void setTC65(boolean tc65) {
        this.tc65 = tc65;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isIp() {
        return ipType;
    }

    public void setIp(boolean type) {
        this.ipType = type;
    }

    public String getCSQString() {
        return csq;
    }

    public Integer getFirmware() {
        return firmware;
    }

    public void setFirmware(Integer firmware) {
        this.firmware = firmware;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getTimetable() {
        return timetable;
    }

    public void setTimetable(String timetable) {
        this.timetable = timetable;
    }

    public String getOTAP() {
        return otap;
    }
    
    public void setServMode(boolean server) {
        this.server = server;
    }

    public boolean isServerMode() {
        return this.server;
    }
    
    public String getServAddress() {
        return this.serverAddress;        
    }
    
    public void setServAddress(String address) {
        this.serverAddress = address;
    }
    
    public boolean getDelivery() {
        return this.delivery;        
    }
    
    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }
    
    public Integer getRevision() {
        return revision;
    }
    
    public String getInterface() {
        return interf;        
    }
    
    public void setInterface(String interf) {
       this.interf = interf;
    }
    
    public String getHardware() {
        return hardware;        
    }
    
    public void setHardware(String hardware) {
       this.hardware = hardware;
    }

    public boolean isEqual(Device other) {
        if (other == null) {
            return false;
        }
        if (other.timetable.equals("-")) {
            other.setTimetable("-");
        }
        if (other.phone2 == null) {
            other.setPhone2("");
        }
        if (phone2 == null) {
            phone2 = "";
        }
        return other.ipType == ipType
                && (((other.description == null) ? description == null : other.description.equals(description))
                || other.description.equals(description))
                && other.imei.equals(imei)
                && ((other.ip == null) ? ip == null : other.ip.equals(ip))
                && ((other.otap == null) ? otap == null : other.otap.equals(otap))
                && (((other.phone1 == null) ? phone1 == null : other.phone1.equals(phone1))
                || Objects.equals(other.phone1, phone1))
                && ((other.phone2 == null) ? phone2 == null : other.phone2.equals(phone2))
                && other.port == port
                && ((other.timetable == null) ? timetable == null : other.timetable.equals(timetable))
                && other.delivery == delivery
                && ((other.devType == null) ? devType == null : other.devType.equals(devType))
                && other.callback == callback;
    }

    public Device.Address getAddress() {
        return new Device.Address(ip, port);
    }

    
    public static class Address {

        String ip;
        int port;

        public Address(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }

        @Override
        public String toString() {
            if (ip == null) {
                return "";
            } else if (ip.contains(".") || ip.isEmpty()) {
                return ip.concat(":").concat(String.valueOf(port));
            } else {
                return ip.concat(" (").concat(String.valueOf(port)).concat(")");
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof Device.Address)) {
                return false;
            }
            Device.Address na = (Device.Address) obj;
            return na.port == port && Objects.equals(na.ip, ip);
        }

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 17 * hash + Objects.hashCode(this.ip);
            hash = 17 * hash + this.port;
            return hash;
        }

    }

    public String getLastVisit() {
        return lastVisit;
    }

    public byte getChannel() {
        return channel;
    }

    public byte setChannel(byte channel) {
        return this.channel = channel;
    }

    public boolean isBlocked() {
        return blocked != MainWindow.user_name.hashCode() && blocked != 0;

    }

    public void setBlocked(long blocked) {
        this.blocked = blocked;
    }

    public boolean isBlockedByMe() {
        return blocked == MainWindow.user_name.hashCode();
    }
}
