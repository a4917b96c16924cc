/*
 * Holds one device's settings and live state, and converts it to and from text: serialize writes
 * every field as "key=value" separated by NUL characters, and the String[] constructor reads such
 * pairs back. deserialize and deserializeDevices split that text, with "~" separating devices in a
 * byte array that serializeDevices builds. deviceFromCortege builds a device from a positional
 * list of string columns. The blocked field and the per-pin gpio map carry the lock holder and the
 * latest GPIO changes through the same text form.
 */
package channelserver;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import utils.Logger;

public class Device implements Serializable{

    public static final int IMPORTED = -11; // импортировано в базу
    public static final int ONREJECT = -4; // невозможно добавить
    public static final int ONADD = -3; // добавляется
    public static final int ERROR = -2; // ошибка при добавлении или удалении
    public static final int NEW = -1; // новое устройство в базе
    /**
     * Statuses 1 to 3 (ONLINE, DATA, REMOTE) are the ones isOnlineStatus treats as online.
     */
    public static final int OFFLINE = 0;
    public static final int ONLINE = 1; //  несколько различных статусов устройства
    public static final int DATA = 2;
    public static final int REMOTE = 3;
    @Override
    public String toString(){
        // Returns the same NUL-separated text that deserialize accepts, so printing a device shows
        // every serialized field.
        return new String(serialize());
    }
    public static final int REMOVED = 4; // удалено
    public static final int ONREMOVE = 5; // удаляется

    /**
     * Value type for an ip/port pair; equality and hashing use only ip and port, while isIp is
     * derived from ip once, at construction.
     */
    public static class Address {

        public String ip;
        public int port;
        private boolean isIp;

        public Address(String ip, int port) {
            this.ip = ip;
            this.port = port;
            // A serial port name such as "COM3" gives false; null, empty or any text not starting
            // with "COM" counts as a network address.
            this.isIp = ip == null || ip.isEmpty() || !ip.startsWith("COM");
        }

        @Override
        public String toString() {
            // A null ip prints as empty whatever the port is.
            if (this.ip == null) {
                return "";
            }
            // Network form is "ip:port"; serial form puts the number in brackets, e.g. "COM3
            // (9600)".
            if (this.isIp()) {
                return this.ip.concat(":").concat(String.valueOf(this.port));
            } else {
                return this.ip.concat(" (").concat(String.valueOf(this.port)).concat(")");
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof Address)) {
                return false;
            }
            Address na = (Address) o;
            // isIp is not compared, but it follows from ip, so equal ip values always agree on it.
            return na.port == this.port && Objects.equals(na.ip, this.ip);
        }

        @Override
        public int hashCode() {
            // Mixes the same two fields equals uses, so equal addresses get equal hashes.
            int hash = 3;
            hash = 17 * hash + Objects.hashCode(this.ip);
            hash = 17 * hash + this.port;
            return hash;
        }

        public boolean isIp() {
            return isIp;
        }
    }

    /**
     * Pairs an Address with an IMEI string; a plain holder with no behaviour of its own.
     */
    static class AddressImei {

        Address address;
        String imei;

        AddressImei(Address da, String imei) {
            this.address = da;
            this.imei = imei;
        }
    }

    /**
     * Reads fixed column positions, so the list needs at least 31 entries (index 30 is read).
     * Numeric columns get "0" appended and are then divided by 10, so an empty column becomes 0
     * and "25" becomes 250/10 = 25; a value above 214748364 overflows int once the "0" is added
     * and throws. Channel is always -1, blocked 0 and the gpio list empty. The last-visit column
     * is column 30 unless that is "0", empty, null or "null", in which case column 26 is used.
     */
    public static Device deviceFromCortege(List<String> list) {
        return new Device(list.get(0),
                list.get(2),
                list.get(4),
                Integer.parseInt(list.get(1)+"0")/10,
                Integer.parseInt(list.get(3)+"0")/10,
                Byte.parseByte("-1"),
                Integer.parseInt(list.get(23)+"0")/10,
                Integer.parseInt(list.get(29)+"0")/10,
                list.get(19),
                list.get(20),
                list.get(22),
                list.get(27),
                list.get(21),
                list.get(5),
                "1".equals(list.get(9)),
                list.get(10),
                "1".equals(list.get(6)),
                Integer.parseInt(list.get(24)+"0")/10,
                list.get(8),
                list.get(12),
                list.get(11),
                list.get(7),
                "1".equals(list.get(13)),
                getOrDefault("0".equals(list.get(30)) ? list.get(26) : list.get(30), list.get(26)),
                0L,
                new ArrayList<>());
    }

    /**
     * Treats null, empty and the literal text "null" in any case as missing.
     */
    private static String getOrDefault(String answer, String _default) {
        if (answer == null || answer.isEmpty() || answer.equalsIgnoreCase("null")) {
            return _default;
        }
        return answer;
    }

    private String imei = "";
    private String ip = "";
    private int status = 0;
    private String description = "";
    private int port = 0;
    private int firmware = 0;
    private int sim = 0;
    private String phone1 = "";
    private String phone2 = "";
    private String timetable = "";
    private String otap = "";
    private String balance = "";
    private String password = "";
    /**
     * Has no default and stays null unless set; getDevGroup and isTC65 call methods on it, so it
     * must be set first.
     */
    private String devType;
    private boolean delivery = false;  // есть ли подтверждения от устройства
    private Integer revision = 0;
    private String hardware = "-";
    private boolean callback = false;
    /**
     * IPs, interfaces and ports are filled only through their setters and are not part of the
     * serialized text.
     */
    private List<String> IPs;
    private List<String> interfaces;
    private List<Integer> ports;
    private boolean server = false;
    private String serverAddress = "";
    private String encapsulation;
    private String _interface;
    private String csq = "";
    /**
     * Written and read under the key "disconnect".
     */
    private String lastVisit = "0";
    private byte channel = -1;
    /**
     * 0 means no lock; any other value is the hashCode of the locking user's name.
     */
    private long blocked;
    /**
     * Keyed by pin number, so only the latest change per pin is kept.
     */
    private final Map<Byte,Command.GpioChange> gpio = new HashMap<>();

    /**
     * Null otap or timetable keep the "" defaults. The gpio list is merged through setGPIO and
     * must not be null, because setGPIO iterates it. encProt is stored as encapsulation and
     * currentSIM as sim.
     */
    public Device(String imei, String ip, String description
            , int status, int port, byte channel, int firmware, int currentSIM
            , String phone1, String phone2, String otap, String csq
            , String timetable, String password, boolean server, String serverAddress
            , boolean delivery, int revision, String _interface, String hardware, String encProt
            , String devType, boolean callback, String lastVisit, long blocked, List<? extends Command.GpioChange> gpio) {
        this.imei = imei;
        this.ip = ip;
        this.description = description;
        this.status = status;
        this.port = port;
        this.channel = channel;
        this.set_interface(_interface);
        this.firmware = firmware;
        this.sim = currentSIM;
        this.phone1 = phone1;
        this.phone2 = phone2;
        this.csq = csq;
        if (otap != null) {
            this.otap = otap;
        }
        if (timetable != null) {
            this.timetable = timetable;
        }
        this.password = password;
        this.delivery = delivery;
        this.revision = revision;
        this.hardware = hardware;
        this.setServer(server);
        this.setServerAddress(serverAddress);
        this.setEncapsulation(encProt);
        this.devType = devType;
        this.callback = callback;
        this.lastVisit = lastVisit;
        this.setBlocked(blocked);
        this.setGPIO(gpio);
    }

    /**
     * Each entry is one "key=value" pair. It is matched by the first branch whose key text appears
     * anywhere in the entry, value included, and the value is everything after the first "=". So
     * "description=a imei=b" is taken by the imei branch and sets imei to "a imei=b". Unknown keys
     * such as "tc65=" are skipped. Parse errors for channel, port, revision and status are logged
     * and leave the default; firmware, sim and blocked errors throw.
     */
    public Device(String[] kv) {
        for (String aKv : kv) {
            if (aKv.contains("imei=") || aKv.contains("Imei=") || aKv.contains("IMEI=")) {
                this.imei = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("description=") || aKv.contains("Description=") || aKv.contains("DESCRIPTION=")) {
                this.description = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("timetable=") || aKv.contains("Timetable=") || aKv.contains("TIMETABLE=")) {
                this.timetable = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("devType=")) {
                this.devType = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("serverAddress=") || aKv.contains("Serveraddress=") || aKv.contains("SERVERADDRESS=") || aKv.contains("serveraddress=")) {
                this.setServerAddress(aKv.substring(aKv.indexOf("=") + 1));
            } else if (aKv.contains("server=") || aKv.contains("Server=") || aKv.contains("SERVER=")) {
                this.setServer(Boolean.parseBoolean(aKv.substring(aKv.indexOf("=") + 1)));
            } else if (aKv.contains("phone2=") || aKv.contains("Phone2=") || aKv.contains("PHONE2=")) {
                this.phone2 = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("phone1=") || aKv.contains("Phone1=") || aKv.contains("PHONE1=")) {
                this.phone1 = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("otap=") || aKv.contains("Otap=") || aKv.contains("OTAP=")) {
                this.otap = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("password=") || aKv.contains("Password=") || aKv.contains("PASSWORD=")) {
                this.password = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("firmware=") || aKv.contains("Firmware=") || aKv.contains("FIRMWARE=")) {
                this.firmware = Integer.parseInt(aKv.substring(aKv.indexOf("=") + 1));
            } else if (aKv.contains("sim=") || aKv.contains("Sim=") || aKv.contains("SIM=")) {
                this.sim = Integer.parseInt(aKv.substring(aKv.indexOf("=") + 1));
            } else if (aKv.contains("callback=") || aKv.contains("Callback=") || aKv.contains("CALLBACK=")) {
                this.callback = Boolean.parseBoolean(aKv.substring(aKv.indexOf("=") + 1));
            } else if (aKv.contains("delivery=") || aKv.contains("Delivery=") || aKv.contains("DELIVERY=")) {
                this.delivery = Boolean.parseBoolean(aKv.substring(aKv.indexOf("=") + 1));
            } else if (aKv.contains("ip=") || aKv.contains("Ip=") || aKv.contains("IP=")) {
                this.ip = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("encProt=")) {
                this.encapsulation = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("channel=") || aKv.contains("Channel=") || aKv.contains("CHANNEL=")) {
                try {
                    this.channel = Byte.parseByte(aKv.substring(aKv.indexOf("=") + 1));
                } catch (NumberFormatException e) {
                    Logger.log(e);
                }
            } else if (aKv.contains("port=") || aKv.contains("Port=") || aKv.contains("PORT=")) {
                try {
                    this.port = Integer.parseInt(aKv.substring(aKv.indexOf("=") + 1));
                } catch (NumberFormatException e) {
                    Logger.log(e);
                }
            } else if (aKv.contains("revision=") || aKv.contains("Revision=") || aKv.contains("REVISION=")) {
                try {
                    this.revision = Integer.parseInt(aKv.substring(aKv.indexOf("=") + 1));
                } catch (NumberFormatException e) {
                    Logger.log(e);
                }
            } else if (aKv.contains("hardware=") || aKv.contains("Hardware=") || aKv.contains("HARDWARE=")) {
                this.hardware = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("interf=") || aKv.contains("Interf=") || aKv.contains("INTERF=")) {
                this._interface = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("csq=")) {
                this.csq = aKv.substring(aKv.indexOf("=") + 1);
            } else if (aKv.contains("status=")) {
                try {
                    this.status = Integer.parseInt(aKv.substring(aKv.indexOf("=") + 1));
                } catch (NumberFormatException e) {
                    Logger.log(e);
                }
            } else if (aKv.contains("disconnect=")) {
                this.lastVisit = aKv.substring(aKv.indexOf("=") + 1);
            }else if (aKv.contains("blocked=")) {
                this.setBlocked(Long.parseLong(aKv.substring(aKv.indexOf("=") + 1)));
            }else if (aKv.contains("gpio=")) {
               // Expects "gpio=gpioN=S(T),..."; for "gpio=gpio1=0(5),gpio2=1(7)" the first scan
               // starts at index 5 and yields pin 1, state 0, time 5, then the search resumes
               // after "gpio" and finds pin 2. An empty list "gpio=" finds no match and adds
               // nothing.
               int y = aKv.indexOf("gpio",aKv.indexOf("gpio=")+5);
               List<Command.GpioChange> list = new ArrayList<>();
               while(y>=0){
                   int indEq = aKv.indexOf("=",y);
                   int indOpenBracket = aKv.indexOf("(",y);
                   int indCloseBracket = aKv.indexOf(")",y);
                   // Parsing stops at the first entry that lacks "=", "(" or ")" after its start.
                   if(indEq<0 || indOpenBracket<0 || indCloseBracket<0){
                       break;
                   }
                   byte g = Byte.parseByte(aKv.substring(y+4, indEq));
                   byte state = Byte.parseByte(aKv.substring(indEq+1, indOpenBracket));
                   long time = Long.parseLong(aKv.substring(indOpenBracket+1, indCloseBracket));
                   list.add(new Command.GpioChange(g, state, time));
                   y=aKv.indexOf("gpio",y+4);
               }
               // Merged into the existing map, so a repeated pin keeps its last listed change.
               this.setGPIO(list);
            }
        }
    }

    public boolean getCallback() {
        return callback;
    }

    public void setCallback(boolean callback) {
        this.callback = callback;
    }

    public String getDevType() {
        return devType;
    }

    /**
     * Case-insensitive: "tc65" gives 0, "ATM2" gives 1, any other "ATM" followed by at least one
     * character gives 2, and everything else, including a bare "ATM", gives 255.
     */
    public int getDevGroup() {
        switch(devType.toUpperCase()){
            case "TC65": return 0;
            case "ATM2": return 1;
            default: return devType.toUpperCase().matches("ATM.+")?2:255;
        }
    }

    public void setDevType(String devType) {
        this.devType = devType;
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

    public int getSim() {
        return this.sim;
    }

    public void setSim(int sim) {
        this.sim = sim;
    }

    public void setIP(String ip) {
        this.ip = ip;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return this.password;
    }

    public int getStatus() {
        return status;
    }
    
    public boolean isOnlineStatus(){
        return 1<=getStatus() && getStatus()<=3;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Case-insensitive check of devType, which must not be null.
     */
    public boolean isTC65() {
        return this.devType.equalsIgnoreCase("TC65");
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setFirmware(Integer firmware) {
        this.firmware = firmware;
    }

    public Integer getFirmware() {
        return firmware;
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

    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }

    public boolean getDelivery() {
        return this.delivery;
    }

    public Integer getRevision() {
        return revision;
    }

    public void setRevision(Integer revision) {
        this.revision = revision;
    }

    public String getHardware() {
        return hardware;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    /**
     * String.split drops trailing empty pieces, so a missing final value is no problem; keys
     * absent from the text keep their field defaults.
     */
    public static Device deserialize(String s) {
        return new Device(s.split("\0"));
    }

    /**
     * Reverse of serializeDevices: the bytes are decoded with the platform default charset and
     * split on "~", so a "~" inside any field value would split that device. Empty or "null"
     * pieces become null entries, keeping list positions aligned.
     */
    public static ArrayList<Device> deserializeDevices(byte[] b) throws IOException, ClassNotFoundException {
        ArrayList<Device> device = new ArrayList<>();
        String[] ss = (new String(b)).split("~");
        for (String s : ss) {
            // the password value is masked before logging
            Logger.log(s.replaceAll("(?i)password=[^\\x00]*", "password=***"));
            if (s.length() > 0 && !s.equalsIgnoreCase("null")) {
                device.add(deserialize(s));
            } else {
                device.add(null);
            }
        }
        return device;
    }
    
    /**
     * Compares only the user-editable fields; status, channel, firmware, sim, csq, gpio and
     * blocked are ignored. It also normalises a null phone2 to "" on both devices before
     * comparing. other.imei must not be null.
     */
    public boolean isEqual(Device other){
        if(other==null) return false;
        if(other.timetable.equals("-")) other.setTimetable("-");
        if(other.phone2==null) other.setPhone2("");
        if(this.phone2==null) this.phone2="";
        return (Objects.equals(this.description, other.description)||other.description.equals(this.description))
                && other.imei.equals(this.imei)
                && (Objects.equals(other.ip, this.ip))
                && Objects.equals(other.otap, this.otap)
                && Objects.equals(other.phone1, this.phone1)
                && Objects.equals(other.phone2, this.phone2)
                && (other.port==this.port || other.port==this.port)
                && Objects.equals(other.timetable, this.timetable)
                && other.delivery==this.delivery
                && other.callback==this.callback
                && Objects.equals(other.devType, this.devType)
                && Objects.equals(this.password, other.password)
                ;
    }

    /**
     * Builds a new Address on each call, so changes to it do not reach this device.
     */
    public Address getAddress() {
        return new Address(this.ip, this.port);
    }

    /**
     * Same rule as Address.isIp, applied to the current ip.
     */
    public boolean isIp() {
        return this.ip == null || this.ip.isEmpty() || !this.ip.startsWith("COM");
    }

    public List<String> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(List<String> interfaces) {
        this.interfaces = interfaces;
    }

    public List<Integer> getPorts() {
        return ports;
    }

    public void setPorts(List<Integer> ports) {
        this.ports = ports;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public boolean isServer() {
        return server;
    }

    public void setServer(boolean server) {
        this.server = server;
    }

    public String getEncapsulation() {
        return encapsulation;
    }

    public void setEncapsulation(String encapsulation) {
        this.encapsulation = encapsulation;
    }

    public List<String> getIPs() {
        return IPs;
    }

    public void setIPs(List<String> IPs) {
        this.IPs = IPs;
    }

    public String get_interface() {
        return _interface;
    }

    public void set_interface(String _interface) {
        this._interface = _interface;
    }
    
    /**
     * Adds or replaces entries per pin and never removes one, so pins absent from changes keep
     * their previous state.
     */
    public void setGPIO(Collection<? extends Command.GpioChange> changes){
        changes.forEach(gc->this.gpio.put(gc.gpio,gc));
    }
    
    /**
     * Produces the format the parser reads, sorted by pin number, e.g. "gpio1=0(5),gpio2=1(7)"; an
     * empty map gives "".
     */
    public String getGpioString(){
        return gpio.values().stream().sorted(Comparator.comparingInt(gc -> gc.gpio))
                .map(g->
                        "gpio"+g.gpio+"="+g.state+"("+g.time+")"
                ).collect(Collectors.joining(","));
    }

    public void setCSQ(int csq) {
        this.csq = Integer.toString(csq);
    }

    /**
     * Throws NumberFormatException when csq is not a number, including the "" default.
     */
    public int getCSQ() {
        return Integer.parseInt(csq);
    }

    /**
     * The key order is fixed, but the parser does not depend on it. Null fields are written as the
     * text "null", and "tc65" is written but not read back because devType carries the same fact.
     * The gpio pair comes last and has no trailing NUL.
     */
    public String serialize() {
        String s = "";
        s += "imei=" + this.getImei() + "\0";
        s += "ip=" + this.getIP() + "\0";
        s += "description=" + this.getDescription() + "\0";
        s += "status=" + this.getStatus() + "\0";
        s += "port=" + this.getPort() + "\0";
        s += "channel=" + this.getChannel() + "\0";
        s += "firmware=" + this.getFirmware() + "\0";
        s += "sim=" + this.getSim() + "\0";
        s += "phone1=" + this.getPhone1() + "\0";
        s += "phone2=" + this.getPhone2() + "\0";
        s += "csq=" + this.csq + "\0";
        s += "otap=" + this.getOTAP() + "\0";
        s += "timetable=" + this.getTimetable() + "\0";
        s += "password=" + this.getPassword() + "\0";
        s += "tc65=" + this.isTC65() + "\0";
        s += "server=" + this.isServer() + "\0";
        s += "serverAddress=" + this.getServerAddress() + "\0";
        s += "delivery=" + this.getDelivery() + "\0";
        s += "revision=" + this.getRevision() + "\0";
        s += "interf=" + this.get_interface() + "\0";
        s += "hardware=" + this.getHardware() + "\0";
        s += "encProt=" + this.getEncapsulation() + "\0";
        s += "devType=" + this.getDevType() + "\0";
        s += "callback=" + this.getCallback() + "\0";
        s += "disconnect=" + this.getLastVisit() + "\0";
        s += "blocked=" + this.getBlocked() + "\0";
        s += "gpio=" + this.getGpioString();
        return s;
    }

    /**
     * Every element must be non-null because serialize is called on each one. An empty list throws
     * instead of returning empty bytes.
     */
    public static byte[] serializeDevices(ArrayList<Device> v) throws IOException {
        StringBuilder s = new StringBuilder();
        for (Device d : v) {
            s.append(d.serialize()).append("~");
        }
        if (s.length() == 0) {
            throw new IOException("EMPTY LIST");
        }
        // Drops the final "~", so n devices give n pieces when split again.
        s = new StringBuilder(s.substring(0, s.length() - 1));
        return s.toString().getBytes();
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getBalance() {
        return balance;
    }

    public String getLastVisit() {
        return lastVisit;
    }

    public void setLastVisit(String lastVisit) {
        this.lastVisit = lastVisit;
    }

    public void setChannel(byte channel) {
        this.channel = channel;
    }

    public byte getChannel() {
        return channel;
    }

    public long getBlocked(){
        return blocked;
    }

    // the client's view of the device: the lock holder is stored as the hash of the user's name

    public boolean isBlocked(String userName) {
        // True only when someone else holds the lock: with blocked 0 it is false for every user,
        // and with blocked equal to the given name's hashCode it is false for that user.
        return blocked != userName.hashCode() && blocked != 0;
    }

    /**
     * Compares against the name's hashCode, so a different name with the same hash also matches.
     */
    public boolean isBlockedByMe(String userName) {
        return blocked == userName.hashCode();
    }

    /**
     * Returns one entry per requested pin, in request order and repeating duplicates; a pin with
     * no recorded change gets a placeholder with state 2 and time 0.
     */
    public List<Command.GpioChange> getGpio(List<Byte> gpio) {
        List<Command.GpioChange> res = new ArrayList<>();
        for (byte b : gpio) {
            res.add(this.gpio.getOrDefault(b, new Command.GpioChange(b, (byte)2, 0L)));
        }
        return res;
    }

    public String getCSQString() {
        return csq;
    }

    public void setCSQ(String csq) {
        this.csq = csq;
    }

    // TC65 is a device type here
    public void setTC65(boolean tc65) {
        // Passing false clears devType only when it is currently TC65, and leaves any other type
        // unchanged.
        if (tc65) setDevType("TC65");
        else if (isTC65()) setDevType("");
    }
    
    public void setBlocked(long blocked){
        this.blocked = blocked;
    }
    
    private static final long serialVersionUID = 8211817931349474982L;
}
