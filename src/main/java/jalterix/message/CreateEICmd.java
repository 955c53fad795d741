package jalterix.message;

import jalterix.data.Disk;

import java.util.ArrayList;

import tool.Tool;

/**
 * Builds the controller requests that Device sends with Agent.ndPassThrough. Every request is
 * one block:
 *   0-1    operation code (below)
 *   2-3    72, where the data starts
 *   4-7    data length
 *   8-71   parameters P0 to P7, 8 bytes each, in the order the builder takes them (booleans 0/1)
 *   72..   data: the caller's block, byte arrays, or 4 bytes a disk (channel, id, lun, 0)
 * The reply starts with the operation code at 2-3, the status at 4-5 (0 when it succeeded) and
 * the additional status at 6-7; what follows is read by Device.
 *
 * Operation codes: 0x01 configuration page read, 0x02 page write (SetPageData), 0x03 peripheral
 * device, 0x04 valid values, 0x05/0x06 date and time; 0x10-0x15 channels, serial ports and
 * network; 0x20-0x2C drive devices; 0x30-0x42 logical drives; 0x50-0x59 logical volumes and
 * partitions; 0x60-0x64 host LUN mapping; 0x70-0x86 controller maintenance, events,
 * statistics and scheduled tasks; 0x90 SCSI pass-through.
 * A media scan is addressed by channel, id and lun of a disk, or to logical drive id with
 * channel 0xFF. Spare mode 0 makes a local spare of the logical drive, 1 a global spare.
 */
public class CreateEICmd {

    public CreateEICmd() {
    }

    static byte[] cmd(int op, byte[] data, long... params) {
        if (data == null) {
            data = new byte[0];
        }
        byte[] rc = new byte[72 + data.length];
        Tool.setValue(rc, op, 0, 2);
        Tool.setValue(rc, 72, 2, 2);
        Tool.setValue(rc, data.length, 4, 4);
        for (int i = 0; i < params.length; i++) {
            Tool.setValue(rc, params[i], 8 + 8 * i, 8);
        }
        Tool.setValue(rc, data, 72, data.length);
        return rc;
    }

    private static byte[] disks(ArrayList disks) {
        byte[] rc = new byte[4 * disks.size()];
        for (int i = 0; i < disks.size(); i++) {
            Disk d = (Disk) disks.get(i);
            rc[4 * i] = (byte) d.getLogicalChannelNumber();
            rc[4 * i + 1] = (byte) d.getScsiID();
            rc[4 * i + 2] = (byte) d.getScsiLun();
        }
        return rc;
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] rc = new byte[a.length + b.length];
        Tool.setValue(rc, a, 0, a.length);
        Tool.setValue(rc, b, a.length, b.length);
        return rc;
    }

    // configuration pages, valid values, date and time

    public byte[] getControllerConfig(int page, int subpage) {
        return cmd(0x01, null, page, subpage);
    }

    /** inputData selects within the page: a port, a protocol, or a whole general-target or data-service request. */
    public byte[] getControllerConfig(int page, int subpage, byte[] inputData) {
        return cmd(0x01, inputData, page, subpage);
    }

    public byte[] getPeripheralDevice() {
        return cmd(0x03, null);
    }

    public byte[] getPageValidValueList(int page, int subpage, int index) {
        return cmd(0x04, null, page, subpage, index);
    }

    public byte[] getPageValidValueList(int page, int subpage, byte[] spec, int index, int bit) {
        return cmd(0x04, spec, page, subpage, index, bit);
    }

    public byte[] getDateTime() {
        return cmd(0x05, null);
    }

    /** dataBlock: 0-3 time (seconds since 1970), 4 time zone in hours. */
    public byte[] setDateTime(byte[] dataBlock) {
        return cmd(0x06, dataBlock);
    }

    // channels, serial ports, network

    /** type 0 names the channel by its physical number, 2 the service channel by its logical number. */
    public byte[] getChannelData(int channel, int type, int majorVersion, int minorVersion) {
        return cmd(0x10, null, channel, type, majorVersion, minorVersion);
    }

    /** type 0: physical number; 1, 2: logical number of a drive or host channel. dataBlock: index, mask, value triplets. */
    public byte[] setChannelData(int channel, int type, int majorVersion, int minorVersion, byte[] dataBlock) {
        return cmd(0x11, dataBlock, channel, type, majorVersion, minorVersion);
    }

    public byte[] getHostIdList(int logicalChannel, int nodeType, int sequence, int count, int reserved) {
        return cmd(0x12, null, logicalChannel, nodeType, sequence, count, reserved);
    }

    public byte[] setRs232Baudrate(int portIndex, int baudrateIndex) {
        return cmd(0x13, null, portIndex, baudrateIndex);
    }

    public byte[] setRs232Termination(int portIndex, int enable) {
        return cmd(0x14, null, portIndex, enable);
    }

    /** Data: ip, mask, gateway, 4 bytes each; ipType 0 static, 1-3 a dynamic mechanism. */
    public byte[] setNetChannel(byte[] ip, byte[] mask, byte[] gateway, int phyChannel, int ipType, int curIpType) {
        return cmd(0x15, join(join(ip, mask), gateway), phyChannel, ipType, curIpType);
    }

    // drive devices

    public byte[] getSCSIDriveDeviceList(int logicalChannel, int type, int logicalDriveId) {
        return cmd(0x20, null, logicalChannel, type, logicalDriveId);
    }

    public byte[] getSCSIDriveDevice(int logicalChannel, int scsiId, int lun) {
        return cmd(0x21, null, logicalChannel, scsiId, lun);
    }

    /** operation 0 adds the device, 1 clears it. */
    public byte[] addClearScsiDevice(int logicalChannel, int scsiId, int lun, int operation, int action) {
        return cmd(0x22, null, logicalChannel, scsiId, lun, operation, action);
    }

    public byte[] scanScsiDevice(int logicalChannel, int scsiId, int lun, int operation) {
        return cmd(0x23, null, logicalChannel, scsiId, lun, operation);
    }

    /** dataBlock: index, mask, value triplets to set, or an index alone to ask for its valid values. */
    public byte[] setDisk(int logicalChannel, int scsiId, int lun, byte[] dataBlock) {
        return cmd(0x24, dataBlock, logicalChannel, scsiId, lun);
    }

    /** action 0 asks for the status of the format or read/write test, 1 aborts it. */
    public byte[] getFormatReadWriteTestStatus(int logicalChannel, int scsiId, int lun, int operation, int action) {
        return cmd(0x25, null, logicalChannel, scsiId, lun, operation, action);
    }

    public byte[] lowLevelFormatDrive(int logicalChannel, int scsiId, int lun, int operation, int action) {
        return cmd(0x26, null, logicalChannel, scsiId, lun, operation, action);
    }

    public byte[] readWriteTestDrive(int logicalChannel, int scsiId, int lun, int operation, int action, int modeFlag) {
        return cmd(0x27, null, logicalChannel, scsiId, lun, operation, action, modeFlag);
    }

    public byte[] DiskMediaScan(int mode, int priority, int logicalChannel, int scsiId, int lun) {
        return cmd(0x28, null, mode, priority, logicalChannel, scsiId, lun);
    }

    public byte[] DiskMediaScanAbort(int logicalChannel, int scsiId, int lun) {
        return cmd(0x29, null, logicalChannel, scsiId, lun);
    }

    /** Progress of the media scan or the clone of that disk. */
    public byte[] completedDiskMediaScan(int logicalChannel, int scsiId, int lun) {
        return cmd(0x2A, null, logicalChannel, scsiId, lun);
    }

    /** dataBlock byte 0: 0 clone, 1 clone and replace, 3 copy and replace, 0x80 replace by the clone, 0x81 abort. */
    public byte[] setLogicalDiskRebuild(int reserved, byte[] dataBlock) {
        return cmd(0x2B, dataBlock, reserved);
    }

    public byte[] AddSpareDisk(boolean support347FW, int logicalDriveId, int logicalChannel, int scsiId, int lun, int mode) {
        return cmd(0x2C, null, support347FW ? 1 : 0, logicalDriveId, logicalChannel, scsiId, lun, mode);
    }

    // logical drives

    /** logicalVolumeId 0 lists every logical drive. */
    public byte[] getLogicalDriveList(int logicalVolumeId) {
        return cmd(0x30, null, logicalVolumeId);
    }

    public byte[] getLogicalDrive342(long logicalDriveId) {
        return cmd(0x31, null, logicalDriveId);
    }

    public byte[] getLogicalDrive347(long logicalDriveId) {
        return cmd(0x32, null, logicalDriveId);
    }

    /** A new drive when the block's id is 0; else the disk listed joins, or with none leaves, drive id. */
    public byte[] setNewLogicalDrive(byte[] dataBlock) {
        return cmd(0x33, dataBlock);
    }

    public byte[] setNewLogicalDrive347(byte[] dataBlock) {
        return cmd(0x34, dataBlock);
    }

    public byte[] deleteLogicalDrive(int logicalDriveId) {
        return cmd(0x35, null, logicalDriveId);
    }

    /** dataBlock: action (4 modes, 5 state, 8 name), mask, value or name length, then the name. */
    public byte[] setLogicalDrive(int logicalDriveId, byte[] dataBlock) {
        return cmd(0x36, dataBlock, logicalDriveId);
    }

    public byte[] shutdownLogicalDrive(int logicalDriveId, byte[] dataBlock) {
        return cmd(0x37, dataBlock, logicalDriveId);
    }

    /** size in 512-byte blocks. */
    public byte[] expandLogicalDrive(int logicalDriveId, long size, boolean online) {
        return cmd(0x38, null, logicalDriveId, size, online ? 1 : 0);
    }

    public byte[] LogicalDriveExpandAbort(int logicalDriveId) {
        return cmd(0x39, null, logicalDriveId);
    }

    public byte[] LogicalDriveMigrate(int logicalDriveId, int stripeIndex, int raidLevel, int variation, int raidNLevel, long size, ArrayList disks) {
        return cmd(0x3A, disks(disks), logicalDriveId, stripeIndex, raidLevel, variation, raidNLevel, size);
    }

    public byte[] LogicalDriveRebuildMigrateConti(int logicalDriveId) {
        return cmd(0x3B, null, logicalDriveId);
    }

    public byte[] LogicalDriveAddDisks(int logicalDriveId, ArrayList disks) {
        return cmd(0x3C, disks(disks), logicalDriveId);
    }

    public byte[] LogicalDriveRebuild(int logicalDriveId) {
        return cmd(0x3D, null, logicalDriveId);
    }

    public byte[] LogicalDriveRebuildAddConti(int logicalDriveId) {
        return cmd(0x3E, null, logicalDriveId);
    }

    public byte[] LogicalDriveRegenerateParity(int logicalDriveId, int flag) {
        return cmd(0x3F, null, logicalDriveId, flag);
    }

    public byte[] LogicalDriveRegenerateParityAbort(int logicalDriveId) {
        return cmd(0x40, null, logicalDriveId);
    }

    /** Progress of the drive's background operation. */
    public byte[] completedLogicalDrive(int logicalDriveId) {
        return cmd(0x41, null, logicalDriveId);
    }

    public byte[] getLogicalDriveStripValueList(int raidLevel) {
        return cmd(0x42, null, raidLevel);
    }

    // logical volumes and partitions

    public byte[] getLogicalVolumeList() {
        return cmd(0x50, null);
    }

    public byte[] getLogicalVolume(long logicalVolumeId) {
        return cmd(0x51, null, logicalVolumeId);
    }

    /** Creates a volume from the block. */
    public byte[] setLogicalVolume(byte[] dataBlock) {
        return cmd(0x52, dataBlock);
    }

    /** dataBlock: action 8, mask, value of the operating modes. */
    public byte[] setLogicalVolume(int logicalVolumeId, byte[] dataBlock) {
        return cmd(0x53, dataBlock, logicalVolumeId);
    }

    /** Expands the volume by size blocks. */
    public byte[] setLogicalVolume(int logicalVolumeId, long size) {
        return cmd(0x54, null, logicalVolumeId, size);
    }

    public byte[] deleteLogicalVolume(int logicalVolumeId) {
        return cmd(0x55, null, logicalVolumeId);
    }

    public byte[] setLogicalVolumeOnline(int logicalVolumeId) {
        return cmd(0x56, null, logicalVolumeId);
    }

    public byte[] setLogicalVolumeOffline(int logicalVolumeId) {
        return cmd(0x57, null, logicalVolumeId);
    }

    public byte[] getPartitionAllData(long id) {
        return cmd(0x58, null, id);
    }

    /** dataBlock: 16 bytes a partition, its offset and its size in blocks. */
    public byte[] setPartitionData(long id, byte[] dataBlock) {
        return cmd(0x59, dataBlock, id);
    }

    // host LUN mapping

    public byte[] getScsiLunDef(int logicalChannel, int scsiId, int lun, int sequence, int blocks) {
        return cmd(0x60, null, logicalChannel, scsiId, lun, sequence, blocks);
    }

    /** start 0xFFFF adds a filter entry of count blocks (at least one). */
    public byte[] setScsiLunDef(int logicalChannel, int scsiId, int lun, int start, int count, byte[] dataBlock) {
        return cmd(0x61, dataBlock, logicalChannel, scsiId, lun, start, count);
    }

    public byte[] deleteScsiLun(int logicalChannel, int scsiId, int lun) {
        return cmd(0x62, null, logicalChannel, scsiId, lun);
    }

    public byte[] addWwn(int count, byte[] dataBlock) {
        return cmd(0x63, dataBlock, count);
    }

    public byte[] deleteWwn(int entryIndex) {
        return cmd(0x64, null, entryIndex);
    }

    // controller maintenance

    /** operation bit 0: set (else check), bits 4 and up: password index. */
    public byte[] miscCheckOrSetPassword(int operation, String password) {
        return cmd(0x70, password.getBytes(), operation);
    }

    public byte[] miscFlushCache(int operation) {
        return cmd(0x71, null, operation);
    }

    public byte[] miscMuteBeeper() {
        return cmd(0x72, null);
    }

    public byte[] miscRestoreFactoryDefault(int mode) {
        return cmd(0x73, null, mode);
    }

    /** operation 0 reads the service status, 1 sets it. */
    public byte[] miscGetService(int operation) {
        return cmd(0x74, null, operation);
    }

    /** operation 1 resets, 2 shuts down, 3 engages the downloaded firmware, 4 asks how that goes. */
    public byte[] miscResetCtlrOrEngageFirmware(int operation) {
        return cmd(0x75, null, operation);
    }

    public byte[] miscDownloadFirmwareFirstRecord(int bootLength, int firmwareLength, int biosLength) {
        return cmd(0x76, null, bootLength, firmwareLength, biosLength);
    }

    public byte[] miscDownloadFirmwareSubsequentRecord(byte[] dataBlock, int offset, int length) {
        return cmd(0x77, Tool.getByte(dataBlock, 0, length), offset, length);
    }

    public byte[] miscInitDownloadCfgData(int length) {
        return cmd(0x78, null, length);
    }

    public byte[] miscDownloadCfgDataRecord(byte[] dataBlock, int offset, int length) {
        return cmd(0x79, Tool.getByte(dataBlock, 0, length), offset, length);
    }

    public byte[] miscInitUploadCfgData() {
        return cmd(0x7A, null);
    }

    public byte[] miscGetUploadCfgDataRecord(int maxRecordLength, int offset) {
        return cmd(0x7B, null, maxRecordLength, offset);
    }

    /** operation 0 saves the configuration to the disks, 1 restores it. */
    public byte[] miscSaveRestoreCfgData(int operation, boolean supportRestorePSWD, int opModifier) {
        return cmd(0x7C, null, operation, supportRestorePSWD ? 1 : 0, opModifier);
    }

    public byte[] miscSaveRestoreCfgDataPollStatus() {
        return cmd(0x7D, null);
    }

    /** recordType bits: 1 serial number, 2 manufacturing code, 4 FRU-ID. */
    public byte[] miscDownloadSnOrMcOrFruId(int totalDataLength, int recordType) {
        return cmd(0x7E, null, totalDataLength, recordType);
    }

    /** Data: the manufacturing code, then the FRU-ID; P4 is the code's length. */
    public byte[] miscDownloadSnOrMcOrFruId(int recordType, int recordOffset, int recordLength, int controllerSn,
            byte[] manufacturingCode, byte[] fruId) {
        byte[] mc = manufacturingCode == null ? new byte[0] : manufacturingCode;
        return cmd(0x7F, join(mc, fruId == null ? new byte[0] : fruId), recordType, recordOffset, recordLength,
                controllerSn, mc.length);
    }

    public byte[] miscGetSnOrMcOrFruId(int recordType, int operation) {
        return cmd(0x80, null, recordType, operation);
    }

    public byte[] miscUploadSnOrMcOrFruId(int recordType, int operation, int maxRecordLength, int offset) {
        return cmd(0x81, null, recordType, operation, maxRecordLength, offset);
    }

    public byte[] readEvent(int source, int severity, int index) {
        return cmd(0x82, null, source, severity, index);
    }

    /** Data: the parameter target qualifier, then the data qualifier, 8 bytes each. */
    public byte[] getStatistic(int pageNum, int mode, int pageQualifier, byte[] parameterTargetQualifier, byte[] dataQualifier) {
        return cmd(0x83, join(parameterTargetQualifier, dataQualifier), pageNum, mode, pageQualifier);
    }

    /** mode 0x40 clears the counters; with 0x02, 0x80 turns counting on and its absence off. */
    public byte[] setResetStatistic(int pageNum, int mode) {
        return cmd(0x84, null, pageNum, mode);
    }

    /** operation 0 lists the tasks, 2 asks for the values of a task field, 3 clears a task. */
    public byte[] getScheduledTask(int operation, byte[] dataBlock) {
        return cmd(0x85, dataBlock, operation);
    }

    /** Adds the task, or replaces task identifier; sequence must be the list's current one. */
    public byte[] setScheduledTask(int sequence, int identifier, boolean executeOnInit, long startTime, int period,
            byte[] parameter) {
        return cmd(0x86, parameter, sequence, identifier, executeOnInit ? 1 : 0, startTime, period);
    }

    /** The parameters of a media-scan task: 0 priority, 1 id type, 2 concurrent, 3 count, then 4 bytes an id. */
    public byte[] setMediaScanSchedule(int priority, int idType, boolean executeConcurrent, int[] argv) {
        byte[] rc = new byte[4 + 4 * argv.length];
        rc[0] = (byte) priority;
        rc[1] = (byte) idType;
        rc[2] = (byte) (executeConcurrent ? 1 : 0);
        rc[3] = (byte) argv.length;
        for (int i = 0; i < argv.length; i++) {
            Tool.setValue(rc, argv[i], 4 + 4 * i, 4);
        }
        return rc;
    }

    /** dataBlock: the pass-through operation's block, its command tag at 8-15. */
    public byte[] setIssueSCSICmd(int operation, byte[] dataBlock) {
        return cmd(0x90, dataBlock, operation);
    }
}
