/*
 * Wraps one controller, identified by deviceID, as a source of status and configuration data. Live
 * queries build a request with cmd, tcmd or dcmd and send it through agent.ndPassThrough into a
 * fixed-size buffer. They then call chkStatus on the reply and decode fields at fixed byte offsets
 * with Tool. Cached pages, channels, logical drives and volumes are read from the static
 * dataManager instead, with no request sent. Most live queries are synchronized on the instance,
 * so such calls on one Device run one at a time.
 */
package jalterix;

import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.concurrent.ConcurrentHashMap;
import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.data.PAGE00;
import jalterix.data.PAGE110;
import jalterix.data.PAGE18;
import jalterix.data.PAGE19;
import jalterix.data.PAGE21;
import jalterix.data.PAGE24;
import jalterix.data.PAGE31;
import jalterix.data.PAGE41;
import jalterix.data.PAGE51;
import jalterix.data.PAGE52;
import jalterix.data.PAGE61;
import jalterix.data.PAGE62;
import jalterix.data.PAGE69;
import jalterix.data.PeripheralDevice;
import jalterix.data.ValidValueList;
import jalterix.dataService.BAT;
import jalterix.dataService.BackupSchedule;
import jalterix.message.CreateDataServiceCmd;
import jalterix.message.CreateEICmd;
import jalterix.message.CreateGeneralTargetCmd;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import tool.Tool;

public class Device {
    /**
     * Keys are SAFTEUnit objects and values are CopyOnWriteArrayList instances of SAFTEDevice;
     * getSAFTEDevice casts both, so any other content fails there with ClassCastException.
     */
    public ConcurrentHashMap SAFTEDevices;
    Agent agent;
    /**
     * Each row is {page, subpage, size}; getPageSize returns the third column of the first
     * matching row, e.g. page 5 subpage 2 gives 64.
     */
    public static final int[][] cfgPages = { { 0, 0, 96 }, { 1, 8, 108 }, { 1, 9, 16 }, { 1, 10, 24 },
            { 2, 1, 24 }, { 3, 1, 24 }, { 4, 1, 20 }, { 5, 1, 24 }, { 5, 2, 64 }, { 6, 1, 24 }, { 6, 2, 56 },
            { 6, 9, 8 } };
    CreateEICmd cmd;
    /**
     * Static, so every Device instance reads and shares the same cached pages and object lists.
     */
    public static DataManager dataManager = new DataManager();
    CreateDataServiceCmd dcmd;
    /**
     * Passed with every ndPassThrough call so the request reaches this controller.
     */
    public int deviceID;
    int objInterfaceIdCode;
    CreateGeneralTargetCmd tcmd;
    /**
     * Sent as the configuration type by getLogicalUnitConfiguration; getLogicalUnitDescriptor
     * declares a local of the same name set to 1, which hides this field there.
     */
    public int type;

    /**
     * A reply whose two-byte field at offset 4 equals 1 returns -1 before chkStatus runs, so that
     * case never throws. Otherwise total and completed are consecutive four-byte fields starting
     * at offset 8, or at 16 when bit 0 of byte 7 is set.
     */
    public synchronized int getLogicalDriveExpandCompletedStatus(LogicalDrive ld) throws AgentException, EIException {
        byte[] outputData = new byte[32];
        agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()), outputData, deviceID);
        if (Tool.getInt(outputData, 4, 2) == 1) {
            return -1;
        }
        chkStatus(outputData);
        int offset = 8;
        if ((Tool.getInt(outputData, 7, 1) & 1) > 0) {
            offset += 8;
        }
        int total = Tool.getInt(outputData, offset, 4);
        // A zero total becomes 1 so the division below cannot throw ArithmeticException.
        total = (total == 0) ? 1 : total;
        int completed = Tool.getInt(outputData, (offset + 4), 4);
        // Integer percentage, e.g. total 200 and completed 50 give 100*50/200 = 25.
        int percentage = (int) Math.floor(100 * completed / total);
        return percentage;
    }

    /**
     * Reads the same reply as the expand query, but moves to offset 16 only when the low three
     * bits of byte 6 are zero and bit 0 of byte 7 is set; e.g. byte 6 = 0x02 keeps offset 8
     * whatever byte 7 holds.
     */
    public synchronized int getLogicalDriveInitializationCompletedStatus(LogicalDrive ld)
            throws AgentException, EIException {
        byte[] outputData = new byte[32];
        agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()), outputData, deviceID);
        if (Tool.getInt(outputData, 4, 2) == 1) {
            return -1;
        }
        chkStatus(outputData);
        int offset = 8;
        if (((Tool.getInt(outputData, 6, 1) & 7) == 0) && ((Tool.getInt(outputData, 7, 1) & 1) > 0)) {
            offset += 8;
        }
        int total = Tool.getInt(outputData, offset, 4);
        total = (total == 0) ? 1 : total;
        int completed = Tool.getInt(outputData, (offset + 4), 4);
        int percentage = (int) Math.floor(100 * completed / total);
        return percentage;
    }

    /**
     * The count is one byte at offset 8, so it is never above 255; each ID is a four-byte field
     * starting at offset 12, with entries 4 bytes apart.
     */
    public synchronized long[] getLogicalDriveList(int logicalVolumeId) throws AgentException, EIException {
        byte[] outputData = new byte[1024];
        agent.ndPassThrough(cmd.getLogicalDriveList(logicalVolumeId), outputData, deviceID);
        chkStatus(outputData);
        int count = Tool.getInt(outputData, 8, 1);
        long[] rc = new long[count];
        for (int i = 0; i < count; i++) {
            rc[i] = Tool.getInt(outputData, (i * 4 + 12), 4);
        }
        return rc;
    }

    /**
     * Linear search of the cached LOGICAL_DRIVES list by getId, sending no request; returns the
     * first match, or null when none matches.
     */
    public LogicalDrive getLogicalDriveObject(int id) {
        LogicalDrive rc = null;
        Iterator lds = dataManager.getEIObjects(DataManager.LOGICAL_DRIVES).iterator();
        while (lds.hasNext()) {
            LogicalDrive ld = (LogicalDrive) lds.next();
            if (ld.getId() == id) {
                rc = ld;
                break;
            }
        }
        return rc;
    }

    /**
     * Unlike the expand and initialization queries, always reads total at offset 8 and completed
     * at offset 12, with no flag-dependent shift.
     */
    public synchronized int getLogicalDriveRebuildingCompletedStatus(LogicalDrive ld) throws AgentException, EIException {
        byte[] outputData = new byte[32];
        agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()), outputData, deviceID);
        if (Tool.getInt(outputData, 4, 2) == 1) {
            return -1;
        }
        chkStatus(outputData);
        int total = Tool.getInt(outputData, 8, 4);
        total = (total == 0) ? 1 : total;
        int completed = Tool.getInt(outputData, 12, 4);
        int percentage = (int) Math.floor(100 * completed / total);
        return percentage;
    }

    /**
     * Decodes exactly as the rebuild query does: -1 when the field at offset 4 is 1, otherwise
     * completed at 12 over total at 8 as a percentage.
     */
    public synchronized int getLogicalDriveRegenerateParityCompletedStatus(LogicalDrive ld)
            throws AgentException, EIException {
        byte[] outputData = new byte[32];
        agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()), outputData, deviceID);
        if (Tool.getInt(outputData, 4, 2) == 1) {
            return -1;
        }
        chkStatus(outputData);
        int total = Tool.getInt(outputData, 8, 4);
        total = (total == 0) ? 1 : total;
        int completed = Tool.getInt(outputData, 12, 4);
        int percentage = (int) Math.floor(100 * completed / total);
        return percentage;
    }

    /**
     * Sends six requests with arguments 2 through 7 and stores the result for argument i+2 at
     * index i. Each reply after its first 8 bytes goes to ValidValueList. An exception from any
     * request ends the loop, so no partial array is returned.
     */
    public ValidValueList[] getLogicalDriveStripeValueList() throws AgentException, EIException {
        ValidValueList[] rc = new ValidValueList[6];
        byte[] outputData;
        for (int i = 0; i < 6; i++) {
            outputData = new byte[52];
            agent.ndPassThrough(cmd.getLogicalDriveStripValueList(i + 2), outputData, deviceID);
            chkStatus(outputData);
            ValidValueList value = new ValidValueList(Tool.shiftByte(outputData, 8), this);
            rc[i] = value;
        }
        return rc;
    }

    /**
     * Returns a pair: element 0 is the four-byte field right after the completed count, element 1
     * the percentage done. Both are -1 when the field at offset 4 equals 1. The fields move from
     * offset 8 to 16 only when byte 6 is exactly 0x11.
     */
    public synchronized int[] getLogicalMediaScanCompletedStatus(int logicalChannelId, int scsiId, int scsiLun)
            throws AgentException, EIException {
        byte[] outputData = new byte[32];
        agent.ndPassThrough(cmd.completedDiskMediaScan(logicalChannelId, scsiId, scsiLun), outputData, deviceID);
        if (Tool.getInt(outputData, 4, 2) == 1) {
            int[] ret = new int[2];
            ret[0] = -1;
            ret[1] = -1;
            return ret;
        }
        chkStatus(outputData);
        int offset = 8;
        if (Tool.getInt(outputData, 6, 1) == 0x11) {
            offset += 8;
        }
        int[] ret = new int[2];
        int total = Tool.getInt(outputData, offset, 4);
        total = (total == 0) ? 1 : total;
        int completed = Tool.getInt(outputData, (offset + 4), 4);
        ret[0] = Tool.getInt(outputData, (offset + 8), 4);
        ret[1] = (int) Math.floor(100 * completed / total);
        return ret;
    }

    public synchronized void getLogicalUnitConfiguration(int descriptor, byte[] outputData) throws AgentException, EIException {
        // The reply carries a 12-byte prefix, so a buffer 12 bytes larger is filled. Everything
        // after the prefix is then copied, filling outputData exactly.
        byte[] out = new byte[outputData.length + 12];
        getControllerConfiguration(1, 1, tcmd.getLogicalUnitConfiguration(type, descriptor), out);
        System.arraycopy(out, 12, outputData, 0, outputData.length);
    }

    /**
     * Requests type 1, class qualifier 0 into a 268-byte buffer. The count is a two-byte field at
     * offset 30. Value i is a four-byte field at 32 + 8*i, so the second value comes from offset
     * 40.
     */
    public synchronized int[] getLogicalUnitDescriptor() throws AgentException, EIException {
        int[] rc = null;
        int type = 1;
        int classQualifier = 0;
        byte[] output = new byte[268];
        getControllerConfiguration(1, 1, this.tcmd.getLogicalUnitDescriptor(type, classQualifier), output);
        CreateGeneralTargetCmd tcmd = this.tcmd;
        int count = Tool.getInt(output, 10 + 8 + 12, 2);
        rc = new int[count];
        for (int i = 0; i < count; i++) {
            CreateGeneralTargetCmd tcmd1 = this.tcmd;
            rc[i] = Tool.getInt(output, 12 + 8 * i + 8 + 12, 4);
        }
        return rc;
    }

    /**
     * ID 0 is rejected with EIException code 50 before any request is sent; otherwise the raw
     * reply lands in a buffer whose size the caller chooses.
     */
    public synchronized void getLogicalVolume(long logicalVolumeId, byte[] outputData) throws AgentException, EIException {
        if (logicalVolumeId == 0) {
            throw new EIException(50);
        }
        agent.ndPassThrough(cmd.getLogicalVolume(logicalVolumeId), outputData, deviceID);
        chkStatus(outputData);
    }

    /**
     * Same layout as getLogicalDriveList, a one-byte count at offset 8 and four-byte IDs from
     * offset 12, but decoded with Tool.getLong into a long array.
     */
    public synchronized long[] getLogicalVolumeList() throws AgentException, EIException {
        byte[] outputData = new byte[1024];
        agent.ndPassThrough(cmd.getLogicalVolumeList(), outputData, deviceID);
        chkStatus(outputData);
        int count = Tool.getInt(outputData, 8, 1);
        long[] lv_id = new long[count];
        for (int i = 0; i < count; i++) {
            lv_id[i] = Tool.getLong(outputData, (12 + i * 4), 4);
        }
        return lv_id;
    }

    /**
     * Searches the cached LOGICAL_VOLUMES list by getId; returns null when no volume has that ID.
     */
    public LogicalVolume getLogicalVolumeObject(int id) {
        LogicalVolume rc = null;
        Iterator lvs = dataManager.getEIObjects(DataManager.LOGICAL_VOLUMES).iterator();
        while (lvs.hasNext()) {
            LogicalVolume lv = (LogicalVolume) lvs.next();
            if (lv.getId() == id) {
                rc = lv;
                break;
            }
        }
        return rc;
    }

    /**
     * Does not check the cached PAGE18 for null, so it throws NullPointerException when that page
     * is absent; getModelName handles the same case.
     */
    public String getLogoName() {
        PAGE18 p18 = (PAGE18) dataManager.getEIObject(DataManager.PAGE18);
        return p18.getLogoName();
    }

    /**
     * Throws NullPointerException when PAGE00 is not cached.
     */
    public int getMemoryType() {
        PAGE00 p00 = (PAGE00) dataManager.getEIObject(DataManager.PAGE00);
        return p00.getMemoryType();
    }

    /**
     * Returns an empty string instead of failing when PAGE18 is not cached.
     */
    public String getModelName() {
        PAGE18 p18 = (PAGE18) dataManager.getEIObject(DataManager.PAGE18);
        if (p18 != null) {
            return p18.getModelName();
        }
        return "";
    }

    /**
     * Keeps Network channels whose mode masked with 0x201 is not exactly 1; e.g. mode 0x001 is
     * dropped while 0x201 or 0x000 is kept. The array is sized to the match count, so no match
     * gives an empty array.
     */
    public Channel[] getNetworkChannel() {
        Vector chs = new Vector();
        Channel[] ch = null;
        ArrayList chls = dataManager.getEIObjects(DataManager.CHANNELS);
        Iterator i = chls.iterator();
        while (i.hasNext()) {
            Channel tt = (Channel) i.next();
            if ((tt.getChannelType() == Channel.Network) && ((tt.getChannelMode() & 0x201) != 1)) {
                chs.addElement(tt);
            }
        }
        ch = new Channel[chs.size()];
        chs.toArray(ch);
        return ch;
    }

    /**
     * Each page getter returns the cached object straight from dataManager and sends no request;
     * the cast throws if another type is stored under that key.
     */
    public PAGE00 getPage00() {
        return (PAGE00) dataManager.getEIObject(DataManager.PAGE00);
    }

    public PAGE110 getPage110() {
        return (PAGE110) dataManager.getEIObject(DataManager.PAGE110);
    }

    public PAGE18 getPage18() {
        return (PAGE18) dataManager.getEIObject(DataManager.PAGE18);
    }

    public PAGE19 getPage19() {
        return (PAGE19) dataManager.getEIObject(DataManager.PAGE19);
    }

    public PAGE21 getPage21() {
        return (PAGE21) dataManager.getEIObject(DataManager.PAGE21);
    }

    public PAGE24 getPage24() {
        return (PAGE24) dataManager.getEIObject(DataManager.PAGE24);
    }

    public PAGE31 getPage31() {
        return (PAGE31) dataManager.getEIObject(DataManager.PAGE31);
    }

    public PAGE41 getPage41() {
        return (PAGE41) dataManager.getEIObject(DataManager.PAGE41);
    }

    public PAGE51 getPage51() {
        return (PAGE51) dataManager.getEIObject(DataManager.PAGE51);
    }

    public PAGE52 getPage52() {
        return (PAGE52) dataManager.getEIObject(DataManager.PAGE52);
    }

    public PAGE61 getPage61() {
        return (PAGE61) dataManager.getEIObject(DataManager.PAGE61);
    }

    public PAGE62 getPage62() {
        return (PAGE62) dataManager.getEIObject(DataManager.PAGE62);
    }

    public PAGE69 getPage69() {
        return (PAGE69) dataManager.getEIObject(DataManager.PAGE69);
    }

    /**
     * The request carries spec, so the buffer grows by spec's length and the value list starts at
     * 16 plus that length. A null spec counts as length 0. A 4-byte spec gives a 108-byte buffer
     * and a start of 20.
     */
    public ValidValueList getPageDataValueList(int page, int subpage, byte[] spec, int index, int bit)
            throws AgentException, EIException {
        int specLength = 0;
        if (spec != null) {
            specLength = spec.length;
        }
        byte[] outputData = new byte[104 + specLength];
        agent.ndPassThrough(cmd.getPageValidValueList(page, subpage, spec, index, bit), outputData, deviceID);
        chkStatus(outputData);
        ValidValueList rc = new ValidValueList(Tool.shiftByte(outputData, 16 + specLength), this);
        return rc;
    }

    /**
     * Form without spec: a fixed 104-byte buffer, with the value list starting at offset 16.
     */
    public ValidValueList getPageDataValueList(int page, int subpage, int index) throws AgentException, EIException {
        byte[] outputData = new byte[104];
        agent.ndPassThrough(cmd.getPageValidValueList(page, subpage, index), outputData, deviceID);
        chkStatus(outputData);
        ValidValueList rc = new ValidValueList(Tool.shiftByte(outputData, 16), this);
        return rc;
    }

    public int getPageSize(int page, int subpage) {
        // look up the size in cfgPages by page and subpage; 120 if not listed
        int rc = 120;
        for (int i = 0; i < cfgPages.length; i++) {
            if ((cfgPages[i][0] == page) && (cfgPages[i][1] == subpage)) {
                rc = cfgPages[i][2];
                break;
            }
        }
        return rc;
    }

    /**
     * The buffer is a 16-byte header plus 16 bytes per partition, sized from PAGE00's
     * MaxSupportedPartitionCountPerLogicalVolume. PAGE00 must be cached, or this throws
     * NullPointerException. The one-byte total at offset 8 drives the loop.
     */
    public synchronized ArrayList getPartitionAllList(long logicalVolumeId) throws AgentException, EIException {
        ArrayList partitionList = new ArrayList();
        PAGE00 page = (PAGE00) dataManager.getEIObject(DataManager.PAGE00);
        int maxPartCount = page.getIntValue("MaxSupportedPartitionCountPerLogicalVolume");
        int offset = 16;
        byte[] outputData = new byte[16 + 16 * maxPartCount];
        agent.ndPassThrough(cmd.getPartitionAllData(logicalVolumeId), outputData, deviceID);
        chkStatus(outputData);
        int totalPartCount = Tool.getInt(outputData, 8, 1);
        int curPartCount = Tool.getInt(outputData, 10, 1);
        Vector rowData;
        for (int i = 0; i < totalPartCount; i++) {
            rowData = new Vector();
            // Each entry holds two eight-byte values, both shifted right by 11 bits, which divides
            // them by 2048; e.g. a raw 4096 becomes 2.
            rowData.add(new Long(Tool.getLong(outputData, offset + i * 16, 8) >> 11));
            rowData.add(new Long(Tool.getLong(outputData, offset + 8 + i * 16, 8) >> 11));
            partitionList.add(rowData);
        }
        return partitionList;
    }

    /**
     * Sends the same request as getPartitionAllList but keeps only the 16-byte header and returns
     * its byte at offset 12.
     */
    public synchronized int getPartitionAttributeFlags(long logicalVolumeId) throws AgentException, EIException {
        byte[] outputData = new byte[16];
        agent.ndPassThrough(cmd.getPartitionAllData(logicalVolumeId), outputData, deviceID);
        chkStatus(outputData);
        int modeFlag = Tool.getInt(outputData, 12, 1);
        return modeFlag;
    }

    /**
     * Reads the cached object stored under key 14, the same one getRedundantStatus and
     * getRedundantStatusString use.
     */
    public PeripheralDevice getPeripheralDeviceStatus() {
        return (PeripheralDevice) dataManager.getEIObject(14);
    }

    public synchronized void getPeripheralStatusStructure(byte[] outputData)
            throws AgentException, EIException {
        agent.ndPassThrough(cmd.getPeripheralDevice(), outputData, deviceID);
        chkStatus(outputData);
    }

    /**
     * Asks for the attribute named BATPruneGroup on object type 18, identified by the BAT's SAS,
     * BAS and BAT IDs with -1 in the remaining ID slot. The reply is shifted past its first 16
     * bytes before chkStatus. Attribute data begins at the offset read from 18, and its total
     * length is read from 16.
     */
    public ArrayList getPruneGroup(BAT bat) throws AgentException, EIException {
        ArrayList rc = new ArrayList();
        byte[] output;
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        long SASUid = -1;
        long BASUid = -1;
        long BATUid = -1;
        int idlen = 16;
        int type = 18;
        SASUid = bat.getSASId();
        BASUid = bat.getBASId();
        BATUid = bat.getBATId();
        String key = "BATPruneGroup";
        byte[] out = new byte[36 + idlen + key.length() + 1024];
        getControllerConfiguration(1, 2, dcmd.getObjAttribute(head, type, SASUid, -1L, BASUid, BATUid, key), out);
        Tool.printHexBytes(out, "getPruneGroup: ");
        output = Tool.shiftByte(out, 16);
        chkStatus(output);
        int actualLen = Tool.getInt(output, 12, 2);
        int attriLen = Tool.getInt(output, 16, 2);
        int attriOff = Tool.getInt(output, 18, 2);
        System.out.println("getPruneGroup: actual avaiable len:" + actualLen + " attribute data len:" + attriLen
                + " attribute data offset:" + attriOff);
        int desLen;
        BackupSchedule sche;
        // Each descriptor's length is the two-byte field two bytes into it. The loop steps by that
        // length until the total is used up, so total 48 with two 24-byte descriptors yields two
        // BackupSchedule objects.
        while (attriLen > 0) {
            desLen = Tool.getInt(output, attriOff + 2, 2);
            sche = new BackupSchedule(Tool.getByte(output, attriOff, desLen));
            rc.add(sche);
            attriOff += desLen;
            attriLen -= desLen;
        }
        return rc;
    }

    /**
     * Throws NullPointerException when PAGE51 is not cached.
     */
    public int getRedundantCfg() {
        PAGE51 p51 = (PAGE51) dataManager.getEIObject(DataManager.PAGE51);
        return p51.getRControllerConfig();
    }

    /**
     * Throws NullPointerException when nothing is cached under key 14.
     */
    public int getRedundantStatus() {
        return ((PeripheralDevice) dataManager.getEIObject(14)).getRedundantStatus();
    }

    public String getRedundantStatusString() {
        return ((PeripheralDevice) dataManager.getEIObject(14))
                .getRedundantStatusString();
    }

    /**
     * Looks only at units whose typeCode equals unitType and returns the first device of the given
     * type on the requested side. Index -1 accepts any index; otherwise the index must match too.
     * The key-set iteration order decides which match comes first, and null means none matched.
     */
    public SAFTEDevice getSAFTEDevice(int unitType, int type, int index, boolean pri) {
        SAFTEDevice dev = null;
        SAFTEUnit unit;
        SAFTEDevice temp;
        Iterator units = SAFTEDevices.keySet().iterator();
        while (units.hasNext()) {
            unit = (SAFTEUnit) units.next();
            if (unit.typeCode == unitType) {
                Iterator devs = ((CopyOnWriteArrayList) SAFTEDevices.get(unit)).iterator();
                while (devs.hasNext()) {
                    temp = (SAFTEDevice) devs.next();
                    // bit 1 of controllerState set means the unit belongs to the secondary controller
                    if (index == -1) {
                        if ((temp.typeCode == type)
                                && ((((temp.safteUnit.controllerState >> 1) & 1) == 1) == (!pri))) {
                            dev = temp;
                            return dev;
                        }
                    } else if ((temp.typeCode == type) && (temp.index == index)
                            && ((((temp.safteUnit.controllerState >> 1) & 1) == 1) == (!pri))) {
                        dev = temp;
                        return dev;
                    }
                }
            }
        }
        return dev;
    }

    /**
     * Shorthand that always asks for the primary-side device.
     */
    public SAFTEDevice getSAFTEDevice(int unitType, int type, int index) {
        return getSAFTEDevice(unitType, type, index, true);
    }

    /**
     * Raw reply goes into the caller's buffer, which the caller must size; chkStatus runs before
     * returning.
     */
    public synchronized void getSCSIDriveDevice(int logicalChl, int scsiID, int lun, byte[] outputData)
            throws AgentException, EIException {
        agent.ndPassThrough(cmd.getSCSIDriveDevice(logicalChl, scsiID, lun), outputData, deviceID);
        chkStatus(outputData);
    }

    /**
     * The count is a two-byte field at offset 8, and each entry copies four single bytes from
     * offset 12 + 4*i into one row.
     */
    public synchronized int[][] getSCSIDriveDeviceList(int logicalChl, int type, int logicalDriveID)
            throws AgentException, EIException {
        byte[] outputData = new byte[1024];
        agent.ndPassThrough(cmd.getSCSIDriveDeviceList(logicalChl, type, logicalDriveID), outputData, deviceID);
        chkStatus(outputData);
        int count = Tool.getInt(outputData, 8, 2);
        int[][] rc = new int[count][4];
        for (int i = 0; i < count; i++) {
            // Java bytes are signed, so a raw byte of 0x80 or more is stored as a negative int;
            // e.g. 0xFF becomes -1.
            rc[i][0] = outputData[i * 4 + 12];
            rc[i][1] = outputData[i * 4 + 13];
            rc[i][2] = outputData[i * 4 + 14];
            rc[i][3] = outputData[i * 4 + 15];
        }
        return rc;
    }
}
