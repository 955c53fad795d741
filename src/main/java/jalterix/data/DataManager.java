package jalterix.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The records a Device has loaded, by key: one EIObject (a configuration page, the peripheral
 * device under 14) or one list (channels, disks, drives ...). A key equals the dataIndex of its
 * records.
 */
public class DataManager {
    public static final int PAGE00 = 1;
    public static final int PAGE18 = 2;
    public static final int PAGE21 = 3;
    public static final int PAGE31 = 4;
    public static final int PAGE41 = 5;
    public static final int PAGE51 = 6;
    public static final int PAGE52 = 7;
    public static final int PAGE61 = 8;
    public static final int PAGE62 = 9;
    public static final int CHANNELS = 10;
    public static final int DISKS = 11;
    public static final int LOGICAL_DRIVES = 12;
    public static final int LOGICAL_VOLUMES = 13;
    public static final int PAGE19 = 16;
    public static final int PAGE24 = 17;
    public static final int PAGE110 = 18;
    public static final int PAGE69 = 19;
    public static final int SASs = 300;
    public static final int BASs = 302;
    public static final int BATs = 303;

    private HashMap data = new HashMap();

    /** The list stored under key, or null when none is. */
    public synchronized ArrayList getEIObjects(int key) {
        return (ArrayList) data.get(new Integer(key));
    }

    public synchronized EIObject getEIObject(int key) {
        return (EIObject) data.get(new Integer(key));
    }

    public synchronized void addData(int key, EIObject o) {
        data.put(new Integer(key), o);
    }

    public synchronized void addData(int key, ArrayList list) {
        data.put(new Integer(key), list);
    }
}
