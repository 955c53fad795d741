package jalterix;

/**
 * One controller a proxy agent watches. Entries from different replies are equal when they name
 * the same controller: same address, port and uid.
 */
public class DeviceEntry {
    public int uid;
    public String ip = "";
    public int deviceID;
    public int port;
    public boolean useSSL;
    public String modelName = "";
    public String ctlrName = "";

    public boolean equals(Object o) {
        if (!(o instanceof DeviceEntry)) {
            return false;
        }
        DeviceEntry d = (DeviceEntry) o;
        return d.uid == uid && d.port == port && d.ip.equals(ip);
    }

    public int hashCode() {
        return ip.hashCode() * 31 + port * 17 + uid;
    }

    public String toString() {
        return modelName + " " + ctlrName + " (" + Integer.toHexString(uid).toUpperCase() + ", " + ip + ":" + port + ")";
    }
}
