package jalterix.data;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

/**
 * A drive device on a controller channel.
 */
public class Disk extends EIObject {
    /** Physical number of the alternate channel of this disk's channel, -1 when it has none. */
    int altPhyChannelNum = -1;

    public Disk(byte[] source, Device device) {
        super(source, DataManager.DISKS, "disk.def", device);
    }

    public int getLogicalChannelNumber() {
        return getIntValue("LogicalChannelNumber");
    }

    public int getScsiID() {
        return getIntValue("SCSIID");
    }

    public int getScsiLun() {
        return getIntValue("SCSILUN");
    }

    public int getSlotNumber() {
        return getIntValue("SlotNumber");
    }

    public int getDriveStatus() {
        return getIntValue("DriveStatus");
    }

    /** 0 when the disk belongs to no logical drive. */
    public int getLogicalDriveID() {
        return getIntValue("LogicalDriveID");
    }

    /** In MiB. */
    public long getDiskSize() {
        return (getLongValue("DiskSize") * 512) >> 20;
    }

    public void setAltPhyChannelNum(int altPhyChannelNum) {
        this.altPhyChannelNum = altPhyChannelNum;
    }

    /** Makes this disk a spare of that logical drive only (mode 0, a local spare). */
    public void setLocalSpareDrive(int logicalDriveId) throws AgentException, EIException {
        device.addSpareDisk(0, logicalDriveId, this);
    }
}
