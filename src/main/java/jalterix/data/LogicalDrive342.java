/*
 * Reads a logical drive record through the logicalDrive342.def layout, kept under key
 * LOGICAL_DRIVES.
 */
package jalterix.data;

import jalterix.Device;

/**
 * A logical drive as firmware before EI 2.31 reports it.
 */
public class LogicalDrive342 extends LogicalDrive {
    public LogicalDrive342(byte[] source, Device device) {
        super(source, DataManager.LOGICAL_DRIVES, "logicalDrive342.def", device);
    }

    public int getId() {
        return getIntValue("LogicalDriveID");
    }

    public String getIdString() {
        // The id in uppercase hexadecimal, so id 26 gives "1A".
        return Integer.toHexString(getId()).toUpperCase();
    }

    public int getLogicalDriveID() {
        return getId();
    }

    /**
     * Converts 512-byte blocks to MiB: 4096 blocks times 512 is 2097152 bytes, and shifting right
     * by 20 gives 2.
     */
    public long getLogicalDriveSize() {
        return (getLongValue("CurrentUsableLogicalDriveSize") * 512) >> 20;
    }
}
