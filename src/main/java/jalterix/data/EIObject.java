package jalterix.data;

import jalterix.Device;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.StringTokenizer;

import tool.Tool;

/**
 * A controller record: the raw bytes in source, read by field name through a layout resource
 * beside this class (one field a line: name, offset, length; lines starting with # are
 * comments). Names are matched without regard to case.
 */
public class EIObject {
    // keys of the configuration pages in DataManager, looked up by name ("PAGE" + page + subpage)
    public static int PAGE00 = DataManager.PAGE00;
    public static int PAGE18 = DataManager.PAGE18;
    public static int PAGE19 = DataManager.PAGE19;
    public static int PAGE110 = DataManager.PAGE110;
    public static int PAGE21 = DataManager.PAGE21;
    public static int PAGE24 = DataManager.PAGE24;
    public static int PAGE31 = DataManager.PAGE31;
    public static int PAGE41 = DataManager.PAGE41;
    public static int PAGE51 = DataManager.PAGE51;
    public static int PAGE52 = DataManager.PAGE52;
    public static int PAGE61 = DataManager.PAGE61;
    public static int PAGE62 = DataManager.PAGE62;
    public static int PAGE69 = DataManager.PAGE69;

    private static HashMap layouts = new HashMap();

    public byte[] source;
    /** Tells Device.refreshEIObjectData which record this is and how to read it again. */
    public int dataIndex;
    protected Device device;
    private String defFile;

    public EIObject(byte[] source, int dataIndex, String defFile, Device device) {
        this.source = source;
        this.dataIndex = dataIndex;
        this.defFile = defFile;
        this.device = device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public int getIntValue(String name) {
        int[] f = field(name);
        return Tool.getInt(source, f[0], Math.min(f[1], 4));
    }

    public int getIntValue(int offset, int length) {
        return Tool.getInt(source, offset, length);
    }

    public long getLongValue(String name) {
        int[] f = field(name);
        return Tool.getLong(source, f[0], Math.min(f[1], 8));
    }

    public byte[] getByteValue(String name) {
        int[] f = field(name);
        return Tool.getByte(source, f[0], f[1]);
    }

    /** Text at offset, with trailing zero bytes and blanks left out. */
    public String getStringValue(int offset, int length) {
        return new String(source, offset, length).trim();
    }

    private int[] field(String name) {
        int[] f = (int[]) layout(defFile).get(name.toLowerCase());
        if (f == null) {
            throw new IllegalArgumentException("no field " + name + " in " + defFile);
        }
        return f;
    }

    private static synchronized HashMap layout(String defFile) {
        HashMap fields = (HashMap) layouts.get(defFile);
        if (fields == null) {
            fields = new HashMap();
            try {
                InputStream in = EIObject.class.getResourceAsStream(defFile);
                BufferedReader r = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
                String line;
                while ((line = r.readLine()) != null) {
                    StringTokenizer t = new StringTokenizer(line);
                    if (t.countTokens() == 3 && !line.trim().startsWith("#")) {
                        fields.put(t.nextToken().toLowerCase(),
                                new int[] { Integer.parseInt(t.nextToken()), Integer.parseInt(t.nextToken()) });
                    }
                }
                r.close();
            } catch (Exception e) {
                throw new IllegalStateException("cannot read layout " + defFile, e);
            }
            layouts.put(defFile, fields);
        }
        return fields;
    }
}
