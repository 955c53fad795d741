/*
 * Reads controller information from configuration page 0.0 through page00.def, such as versions,
 * CPU type, cache, memory type and serial number; source starts null, so it must be set before any
 * getter runs.
 */
package jalterix.data;

/**
 * Configuration page 0.0: controller information.
 */
public class PAGE00 extends EIObject {
    public PAGE00() {
        super(null, DataManager.PAGE00, "page00.def", null);
    }

    /**
     * The text getters turn the field's raw bytes into a String and trim blanks and trailing zero
     * bytes.
     */
    public String getEISpecVersion() {
        return new String(getByteValue("EISpecVersion")).trim();
    }

    public String getBRVersion() {
        return new String(getByteValue("BootRecordVersion")).trim();
    }

    public String getCPUType() {
        return new String(getByteValue("CPUType")).trim();
    }

    /** In MB. */
    public int getCacheSize() {
        return getIntValue("CacheSize");
    }

    public int getMemoryType() {
        return getIntValue("MemoryType");
    }

    public int getSerialNum() {
        return getIntValue("SerialNumber");
    }
}
