package jalterix;

/**
 * One proxy agent host as listed in proxy.txt.
 */
public class IPEntry {
    public String ip;

    public IPEntry(String ip) {
        this.ip = ip;
    }

    public String toString() {
        return ip;
    }
}
