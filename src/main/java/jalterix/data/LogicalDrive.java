package jalterix.data;

import jalterix.Device;

/**
 * A logical drive record, in the form of the controller's firmware (LogicalDrive342 or 347).
 */
public abstract class LogicalDrive extends EIObject {
    public LogicalDrive(byte[] source, int dataIndex, String defFile, Device device) {
        super(source, dataIndex, defFile, device);
    }

    public abstract int getId();

    public abstract String getIdString();

    public abstract int getLogicalDriveID();

    /** In MiB. */
    public abstract long getLogicalDriveSize();

    /** The RAID level now (migration 0), or the level a migration leads to (migration not 0). */
    public int getRaidLevel(int migration) {
        return getIntValue(migration == 0 ? "LogicalDriveRAIDLevel" : "LogicalDriveRAIDLevelAfterMigration") & 0x0F;
    }
}
