/*
 * Wraps one storage controller, addressed by deviceID, behind query methods that build a request
 * with the CreateEICmd or CreateGeneralTargetCmd builders, send it, check the reply and decode
 * fixed byte offsets into values or data objects. Configuration reads go through
 * getControllerConfiguration, whose replies begin with a 12-byte header that callers skip.
 * Pass-through reads go through agent.ndPassThrough and are then checked with chkStatus. Other
 * methods answer only from the static DataManager cache of disks, channels, logical drives and
 * pages. Most device-facing methods are synchronized, so two such requests on the same Device
 * never overlap.
 */
package jalterix;

import jalterix.SAFTE.SAFTEDevice;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.EIObject;
import jalterix.data.HostDriveStatisticsPage_RWCount;
import jalterix.data.HostSideValidValueList;
import jalterix.data.LogicalDrive;
import jalterix.data.LunMap;
import jalterix.data.LunPackage;
import jalterix.data.PAGE00;
import jalterix.data.PAGE19;
import jalterix.data.PAGE21;
import jalterix.data.PAGE24;
import jalterix.data.PAGE31;
import jalterix.data.PeripheralDevice;
import jalterix.data.WWNLabel;
import jalterix.message.CreateEICmd;
import jalterix.message.CreateGeneralTargetCmd;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import tool.Tool;

public class Device {
    /**
     * Passed to agent.ndPassThrough with every pass-through request this object sends.
     */
    public int deviceID;
    public String name;
    /**
     * Used by getDeviceConfiguration when building its request; getDeviceDescriptor ignores it and
     * uses a local value of 1 instead.
     */
    public int type;

    Agent agent;

    /**
     * Builds the pass-through request blocks; tcmd builds the general target requests that are
     * sent as page 1.1 configuration reads.
     */
    CreateEICmd cmd;
    CreateGeneralTargetCmd tcmd;
    // {page, subpage, data size}
    public static final int[][] cfgPages = {
        { 0, 0, 96 },
        { 1, 8, 108 },
        { 1, 9, 16 },
        { 1, 10, 24 },
        { 2, 1, 24 },
        { 3, 1, 24 },
        { 4, 1, 20 },
        { 5, 1, 24 },
        { 5, 2, 64 },
        { 6, 1, 24 },
        { 6, 2, 56 },
        { 6, 9, 8 }
    };

    /**
     * Static, so every Device instance reads and shares the same cached disks, channels, logical
     * drives and pages.
     */
    public static DataManager dataManager = new DataManager();

    public synchronized HashMap getControllerPagesData(int[][] cfgPages)
    throws AgentException, EIException {
    	// Result map keyed by page*10+subpage, holding one decoded page object per table row that
    	// was read and built.
    	HashMap pages = new HashMap();

        for (int i = 0; i < cfgPages.length; i++) {
            // The class name is the two numbers written side by side, so {5, 2, 64} loads
            // jalterix.data.PAGE52 and stores it under key 52.
            String pageclass = "jalterix.data.PAGE" + cfgPages[i][0] + cfgPages[i][1];
            int size = cfgPages[i][2];
            // Twelve extra bytes hold the reply header, which Tool.shiftByte(data, 12) skips
            // before the page payload is parsed.
            byte[] data = new byte[size + 12];
            Integer key = new Integer(cfgPages[i][0] * 10 + cfgPages[i][1]);
            // Reflection failures are printed and only that page is left out; AgentException or
            // EIException from a non-2.4 read propagates and ends the whole loop.
            try{
                if( cfgPages[i][0] == 2 && cfgPages[i][1] == 4) {
                    // Any failure on page 2.4, including a device error, is printed and the page
                    // is simply left out of the map.
                    try{
                        // page 2.4 is read with an input block
                        byte[] inBlock = new byte[4];
                        inBlock[0] = 0;
                        Tool.setValue(inBlock, 0, 1, 3);
                        getControllerConfiguration(cfgPages[i][0], cfgPages[i][1], inBlock, data);
                        PAGE24 p24 = new PAGE24(Tool.shiftByte(data, 12), this);
                        pages.put(key, p24);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }else{
                    // The parameter shadows the static cfgPages, so callers can request any subset
                    // or order of pages.
                    getControllerConfiguration(cfgPages[i][0], cfgPages[i][1], data);
                    Class cl = this.getClass().getClassLoader().loadClass(pageclass);
                    // The loaded class must have a no-argument constructor and extend EIObject, or
                    // newInstance or the cast throws.
                    EIObject o = (EIObject) cl.newInstance();
                    o.source = Tool.shiftByte(data, 12);
                    o.setDevice(this);
                    pages.put(key, o);
                    // page 2.1 also gets a second source read with an input block
                    if(cfgPages[i][0] == 2 && cfgPages[i][1] == 1) {
                        try{
                            // The second read reuses the same data buffer, so it runs only after
                            // the first source has been handed to the page object.
                            byte[] inBlock = new byte[4];
                            inBlock[0] = 1;
                            Tool.setValue(inBlock, 0, 1, 3);
                            // A failure here is ignored, leaving the page in the map without its
                            // second source.
                            getControllerConfiguration(cfgPages[i][0], cfgPages[i][1], inBlock, data);
                            ((PAGE21)o).setSource2(Tool.shiftByte(data, 12));
                        }catch(Exception ex){
                        }
                    }
                }
            }catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return pages;
    }

    public int getControllerSlot() {
        // Reads the cached DataManager entry 14 and casts it; no request is sent to the
        // controller.
        return ((PeripheralDevice) dataManager.getEIObject(14)).
               getControllerSlot();
    }

    //Get page 1.1
    public synchronized void getDeviceConfiguration(int descriptor, byte[] outputData)
    throws AgentException, EIException {
    	// The reply is read into a buffer 12 bytes larger, then exactly outputData.length bytes
    	// after the header are copied back to the caller.
    	byte[] out = new byte[outputData.length + 12];
    	getControllerConfiguration(1, 1, tcmd.getDeviceConfiguration(type, descriptor), out);
        System.arraycopy(out, 12, outputData, 0, outputData.length);
    }

    public synchronized int[] getDeviceDescriptor(int unitDescriptor) throws AgentException, EIException{
        int[] rc = null;

        int type = 1;
        // Room for 512 payload bytes after the 12-byte header.
        byte[] output = new byte[512 + 12];
        getControllerConfiguration(1,1,tcmd.getDeviceDescriptor(type, unitDescriptor), output);

        // The count sits at byte 34, that is 12 header bytes plus 22; the 4-byte entries follow
        // from byte 36, 8 bytes apart, so entry 2 is read at 52.
        int count = Tool.getInt(output, 14 + 8 + 12, 2);

        rc = new int[count];
        for ( int i = 0; i<count; i++){
            rc[i] = Tool.getInt(output, 16 + 8*i +  8 +12,4);
        }

        return rc;
    }

    //Get Device Status Command
    public synchronized void getDeviceStatus(SAFTEDevice device) throws AgentException, EIException{
    	// The full reply, minus its 12-byte header, is passed to the device so it can fill in its
    	// own status fields.
    	byte[] out = new byte[256 + 12];
    	getControllerConfiguration(1, 1,
                tcmd.getDeviceStatus(device.descriptor,device.dataFormatRevMaj,device.dataFormatRevMin), out);
        byte[] output = Tool.shiftByte(out,12);

        device.parseStatus(output);
    }


    //Get Device Configuration FRU-ID
    public synchronized void getDeviceConfigurationFruId(SAFTEDevice device) throws AgentException, EIException{
    	byte[] out = new byte[256+12];
    	getControllerConfiguration(1, 1,
                tcmd.getDeviceConfigurationFruId(0x22,device.descriptor,0x100), out);
        byte[] output = Tool.shiftByte(out,12);

        // The status word is read from the unshifted buffer at byte 16, that is byte 4 of the
        // payload; any non-zero value aborts before parsing.
        int status = Tool.getInt(out,16,2);
        if(status != 0x0000)
            throw new EIException(1, "General Targent Get FRU-ID Cmd Error:" +
                Integer.toHexString(status).toUpperCase());

        device.parseFruId(output);
    }


    //get Disk Object
    public Disk getDiskObject(int logicalChlID, int scsiID) {
        // Linear search of the cached disks returning the first match on both channel and SCSI ID,
        // or null when none match.
        Disk rc = null;
        ArrayList disks = dataManager.getEIObjects(DataManager.DISKS);
        Iterator i = disks.iterator();
        while (i.hasNext()) {
            Disk dsk = (Disk) i.next();
            if (dsk.getLogicalChannelNumber() == logicalChlID && dsk.getScsiID() == scsiID) {
                rc = dsk;
                break;
            }
        }
        return rc;
    }

    public synchronized byte[] getDiskReserveSpaceValueList(int chlLogicalNumber, int scsiId,
        int scsiLun) throws AgentException, EIException {
        // Unlike most readers here the whole buffer is returned, header included, so callers index
        // the raw reply.
        byte[] outputData = new byte[512];
        byte[] dataBlock = {
            0x12, 0x00, 0x00, 0x00
        };
        agent.ndPassThrough(cmd.setDisk(chlLogicalNumber, scsiId, scsiLun, dataBlock),
                            outputData, deviceID);
        chkStatus(outputData);

        return outputData;
    }

    //get Disk's slot
    public int getDiskSlotNum(int logicalChlID, int scsiID) {
        // Returns -1 when no cached disk matches the channel and SCSI ID.
        int rc = -1;
        Disk dsk = this.getDiskObject(logicalChlID, scsiID);
        if (dsk != null) {
            rc = dsk.getSlotNumber();
        }
        return rc;
    }

	//get Channels in drive mode
	public Channel[] getDriveChannel(){
           Vector chs = new Vector();
    	   Channel[] ch = null;
    	   ArrayList chls = dataManager.getEIObjects(jalterix.data.DataManager.CHANNELS);
    	   Iterator i = chls.iterator();
    	   while(i.hasNext()){
    		   Channel tt = (Channel)i.next();
    		   // Only the low bit of the channel mode is compared, so other mode bits do not
    		   // affect the result.
    		   if((tt.getChannelMode() & 1) == Channel.DRIVE){
    			   chs.addElement(tt);
    		   }
	       }
    	   ch = new Channel[chs.size()];
    	   chs.toArray(ch);
	return ch;
	}
    //Get EI Specification Version
    public String getEISpecVersion() {
        // Both version getters read pages cached in DataManager and throw NullPointerException if
        // that page has not been loaded.
        PAGE00 p00 = (PAGE00) dataManager.getEIObject(DataManager.PAGE00);
        return p00.getEISpecVersion();
    }


    //Get Firmware Version(1.9)
    public String getFWVersion() {
        PAGE19 p19 = (PAGE19) dataManager.getEIObject(DataManager.PAGE19);
        return p19.getExFwVersion();
    }
    public synchronized int[] getFormatReadWriteProgress(int logicalChannelNumber, int scsiId,
        int scisLun, int operation, int action) throws AgentException, EIException {

        byte[] outputData = new byte[0x10];

        agent.ndPassThrough(cmd.getFormatReadWriteTestStatus(logicalChannelNumber, scsiId,
                                                             scisLun, operation, action),
                            outputData, deviceID);
        // When the status word at bytes 6-7 is not 1 the method returns {-1, -1} at once, without
        // calling chkStatus.
        if (Tool.getInt(outputData, 6, 2)!=0x01){
            int[] ret = new int[2];
            ret[0]= -1;
            ret[1]= -1;
            return ret;
        }

        chkStatus(outputData);

        int[] ret = new int[2];
        // ret[0] keeps only the low 12 bits of bytes 14-15, so 0x1234 becomes 0x234; ret[1] is
        // byte 9.
        ret[0] = Tool.getInt(outputData, 14, 2)&0x0fff;
        ret[1] = Tool.getInt(outputData, 9, 1);
        return ret;

    }

    public synchronized int[] getFormatReadWriteStatus(int logicalChannelNumber,
                                                       int scsiId, int scisLun, int operation,
                                                       int action) throws AgentException,
        EIException {
        byte[] outputData = new byte[16];

        agent.ndPassThrough(cmd.getFormatReadWriteTestStatus(logicalChannelNumber, scsiId,
                                                             scisLun, operation, action),
                            outputData, deviceID);

        // Same request as getFormatReadWriteProgress, but the status is always checked and the raw
        // word at bytes 6-7 and byte 8 are returned instead.
        chkStatus(outputData);

        int[] ret = new int[2];
        ret[0] = Tool.getInt(outputData, 6, 2);
        ret[1] = Tool.getInt(outputData, 8, 1);
        return ret;

    }


    //Get free disk list
    public synchronized ArrayList getFreeDiskList() {
        ArrayList retDisks = new ArrayList();
        ArrayList disks = dataManager.getEIObjects(DataManager.DISKS);
        for (int i = 0; i < disks.size(); i++) {
            Disk disk = (Disk) disks.get(i);
            // A disk counts as free when it belongs to no logical drive (ID 0) and its drive
            // status is 0 or 2.
            if ((disk.getLogicalDriveID() == 0) &&
                ((disk.getDriveStatus() == 0) ||
                 (disk.getDriveStatus() == 2))) {
                retDisks.add(disk);
            }
        }
        return retDisks;
    }

    // 获得 可以做为逻辑盘成员的 逻辑盘列表
    public synchronized ArrayList getFreeLogicalDriveList() throws AgentException, EIException {
    	ArrayList retLds = new ArrayList();
    	ArrayList lds = dataManager.getEIObjects(DataManager.LOGICAL_DRIVES);
    	ArrayList partList;
    	LogicalDrive ld;
    	Vector part;//分区
    	String size;
    	int j = 0;

    	for (int i=0; i<lds.size(); i++) {
    		ld = (LogicalDrive)lds.get(i);
    		// Each cached logical drive is checked with getPartitionAllList, so this makes one
    		// partition query per drive and any device error stops the scan.
    		partList = getPartitionAllList(ld.getLogicalDriveID() );
    		part = (Vector)partList.get(1);//(1)是逻辑分区列表
    		size = (String)part.elementAt(1);//size列
    		if (size.equals("")) {//没有分区
    			// Because j counts only added drives, adding at index j always appends, keeping
    			// the cache order.
    			retLds.add(j++, ld);
    		}
    	}

    	return retLds;
    }

    public synchronized void getGeneralUpdateSeqNum(byte[] outputData) throws AgentException, EIException{
    	byte[] out = new byte[outputData.length + 8];
    	getControllerConfiguration(1, 1, tcmd.getGeneralUpdateSeqNum(), out);
    }

    //get Host Channel List
    public Channel[] getHostChannel() {
    	   Vector chs = new Vector();
    	   Channel[] ch = null;
    	   ArrayList chls = dataManager.getEIObjects(jalterix.data.DataManager.CHANNELS);
    	   Iterator i = chls.iterator();
    	   while(i.hasNext()){
    		   Channel tt = (Channel)i.next();
    		   // Mirrors getDriveChannel but keeps channels whose low mode bit equals
    		   // Channel.HOST.
    		   if((tt.getChannelMode()&1) == Channel.HOST){
    			   chs.addElement(tt);
    		   }
	       }
    	   ch = new Channel[chs.size()];
    	   chs.toArray(ch);
	return ch;
    }

    //get Host Side Statiscs Page count/Read Write
    public synchronized HostDriveStatisticsPage_RWCount getHostDriveStatisticPages_RWCount(boolean isHost) throws AgentException, EIException {
        // 256 payload bytes plus 20 header bytes, which the shift below skips before parsing.
        byte[] outputData = new byte[256 + 12 + 8];
        byte[] parameterTargetQualifier = new byte[8];
        int pageNum;
        byte[] dataQualifier;
        if (isHost) { //Host Side
        	// Host side asks for statistics page 2 and drive side for page 3, each with its own
        	// fixed target and data qualifiers.
        	pageNum = 2;
        	parameterTargetQualifier = new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
        			0x00, 0x00, 0x00, 0x00 };
        	dataQualifier = new byte[] { (byte) 0xE0, 0x01, 0x00, 0x00,
        			0x00, 0x00, 0x00, 0x00 };
        } else {
        	pageNum = 3;
        	parameterTargetQualifier = new byte[] { 0x00, 0x00, 0x00, 0x00,
        			(byte)0xff, (byte) 0xff, (byte)0xff, (byte)0xff };
        	dataQualifier = new byte[] { (byte)0xf0, 0x00, 0x00, 0x00,
        			0x00, 0x00, 0x00, 0x00 };
        }
        this.getStatistics(pageNum, 0x08, 0x01, parameterTargetQualifier, dataQualifier, outputData);
        HostDriveStatisticsPage_RWCount count = new HostDriveStatisticsPage_RWCount(Tool.shiftByte(outputData, 20), isHost);
        return count;
    }

    //get Host Identifier
    public synchronized String[][] getHostIdentifier(int logicalChlNum, int nodeType) throws AgentException, EIException{
        String[][] rc;
        byte[] output = new byte[ 0x14 ];
        // First request with zero sequence and count only learns how many identifiers exist; the
        // list itself is read by the second request.
        agent.ndPassThrough(cmd.getHostIdList(logicalChlNum,nodeType,0,0,0),output,deviceID);
        chkStatus(output);
        // A status word of 0xfffe at bytes 6-7 is reported as EIException 89.
        if(Tool.getInt(output,6,2)==0xfffe) throw new EIException(89);

        int seq = Tool.getInt(output,8,4);
        int count = Tool.getInt(output,12,4);
        // The second buffer holds a 20-byte header plus 20 bytes per entry, so a count of 2 needs
        // 60 bytes.
        output = new byte[ 0x14 + 0x14*count ];
        agent.ndPassThrough(cmd.getHostIdList(logicalChlNum,nodeType,seq,count,0),output,deviceID);
        chkStatus(output);

        // The count is read again from the second reply, which may differ from the first.
        count = Tool.getInt(output,12,4);
        rc = new String[count][3];

        for(int i=0;i<count; i++){
           // Each 20-byte entry yields a 3-byte value at +1 in decimal and two 8-byte values at +4
           // and +12 in upper-case hex, all read big-endian.
           rc[i][0] = String.valueOf(Tool.getIntInBig(output,0x14+i*0x14+1,0x03)).toUpperCase();
           rc[i][1] = Long.toHexString(Tool.getLongInBig(output, 0x14+i*0x14+4,0x08)).toUpperCase();
           rc[i][2] = Long.toHexString(Tool.getLongInBig(output, 0x14+i*0x14+12,0x08)).toUpperCase();
        }

        return rc;

    }

    //get Host LUN
    public synchronized Vector getHostLun(int logicalChlNum,int scsiID,int lun) throws AgentException, EIException {
    	Vector rc = new Vector();
    	byte[] output = new byte[24];
        // This first read only returns a sequence number and, at bytes 10-11, how many blocks the
        // full list needs.
        agent.ndPassThrough(cmd.getScsiLunDef(logicalChlNum, scsiID, lun,0, 0), output,deviceID);
        chkStatus(output);
        if(Tool.getInt(output,6,2)==0xfffe) throw new EIException(89);

        int start_sequence_number = Tool.getInt(output,8,2);
        int position = Tool.getInt(output,10,2);

        // Name lists (LUN 0xFF) use 12-byte WWNLabel blocks, other LUNs 20-byte LunMap blocks,
        // which sizes the second buffer: 5 blocks of a normal LUN need 12 + 5*20 = 112 bytes.
        int extendSize = (lun==0xFF)?12:20;
        if(position != 0){
            output = new byte[12 + position * extendSize];
            agent.ndPassThrough(cmd.getScsiLunDef(logicalChlNum, scsiID, lun,0, position), output,deviceID);
            chkStatus(output);

            int entryIndex = 0;

            if(lun == 0xFF){ //get name Command
            	int neededBlockTotal = Tool.getInt(output,10,2);
            	output = Tool.shiftByte(output, 12);

                int j = 0; //用于 引用在output中的块

                for(int i=0; i<neededBlockTotal; i++){
                    jalterix.data.WWNLabel wwn = null;
                    String hostId=null;
                    StringBuffer name = new StringBuffer();

                    int block = 0;
                    // One entry may span several 12-byte blocks: the first gives the host ID,
                    // later ones append name bytes, and the chain ends when hasMoreDescriptor is
                    // false.
                    do{
                        byte[] wwnBytes = Tool.getByte(output,j*12,12);
                        wwn =  new WWNLabel(wwnBytes, this);
                        if(block == 0){//add new item
                        	hostId = Long.toHexString(Tool.getLong(wwn.getHostIdBytes(), 0, 8));
                        }else
                        	name.append(new String(wwn.getNameBytes()));
                        block ++;
                        j ++;
                    }while(wwn.hasMoreDescriptor());

                    rc.add(new LunPackage(hostId, name, entryIndex++));
                }

                return rc;
            }

            //非 0xFF 时
            int neededBlockTotal = Tool.getInt(output,10,2);
            output = Tool.shiftByte(output, 12);

            int j = 0; //用于 引用在output中的块

            // Each entry is a chain of 20-byte blocks that continues while mode bit 0x08 is set; j
            // keeps advancing across entries so the next entry starts where the last chain ended.
            for(int i=0; i<neededBlockTotal; i++){
                jalterix.data.LunMap lunmap = null;
                int lvID=0,pIndex=0,mode=0;
                long snapshot = 0;
                String hostId=null,idmask=null;
                StringBuffer name = new StringBuffer();

                int block = 0;
                do{
                    byte[] lunBytes = Tool.getByte(output,j*20,20);
                    lunmap =  new LunMap(lunBytes, this);
                    // The first block supplies volume, partition, snapshot, mode and host ID;
                    // later blocks supply an ID mask when mode bit 0 is clear, otherwise name
                    // text.
                    if(block == 0){//add new item
                        lvID = lunmap.getLogicalVolumeID();
                        pIndex = lunmap.getPartitionIndex();
                        snapshot = lunmap.getSnapShotLogicalVolID();
                        mode = lunmap.getMode();
                        hostId = Long.toHexString(Tool.getLong(lunmap.getIdTemplateBytes(), 0, 8));
                    }else
                        if((lunmap.getMode()&0x01)==0)
                        	idmask = Long.toHexString(Tool.getLong(lunmap.getIDMaskBytes(), 0, 8));
                        else
                        	name.append(new String(lunmap.getNameBytes()).trim());
                    block ++;
                    j ++;
                }while( (lunmap.getMode()&0x08)>0 );

                rc.add(new LunPackage(lvID, pIndex, snapshot, logicalChlNum, scsiID, lun,mode,hostId,idmask,name,entryIndex++));
            }
            return rc;
        }else{
        	// With no extra blocks the short reply itself holds the volume ID at bytes 12-15 and
        	// partition index at byte 16; a volume ID of 0 leaves the vector empty.
        	int LogicalVolumeID = Tool.getInt(output,12,4);
        	if(LogicalVolumeID!=0 && lun!=0xff)
        		rc.add(new LunPackage(LogicalVolumeID,Tool.getInt(output,16,1),logicalChlNum,scsiID,lun,0));
        }

	return rc;
    }

    //get Host Side Valid Value List
    public HostSideValidValueList getHostSideValidValueList(int page, int subpage, int index)throws AgentException, EIException {
        byte[] outputData = new byte[200+12+4];

        agent.ndPassThrough(cmd.getPageValidValueList(page, subpage, index), outputData, deviceID);
        chkStatus(outputData);
        // The first 16 bytes of the reply are header and are skipped before the value list is
        // parsed.
        HostSideValidValueList rc = new HostSideValidValueList(Tool.shiftByte(outputData, 16), this);
        return rc;
    }

    //Get Logical Drive
    public synchronized void getLogicalDrive342(long logicalDriveId, byte[] outputData)
    throws AgentException, EIException {
        // ID 0 is rejected with EIException 50 before any request is sent.
        if (logicalDriveId == 0) {
            throw new EIException(50);
        }
        agent.ndPassThrough(cmd.getLogicalDrive342(logicalDriveId), outputData, deviceID);
        chkStatus(outputData);
    }

    //get logical Drive status
    public synchronized void getLogicalDrive347(long logicalDriveId, byte[] outputData)
    throws AgentException, EIException {
        if (logicalDriveId == 0) {
            throw new EIException(50);
        }
        agent.ndPassThrough(cmd.getLogicalDrive347(logicalDriveId), outputData, deviceID);
        chkStatus(outputData);
    }

    public synchronized int getLogicalDriveAddDisksCompletedStatus(LogicalDrive ld)
    throws AgentException, EIException {
        byte[] outputData = new byte[32];

        agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()), outputData,
                            deviceID);
        // A word of 1 at bytes 4-5 yields -1 before the status is checked.
        if (Tool.getInt(outputData, 4, 2) == 1) {
            return -1;
        }
        chkStatus(outputData);
        // The counters start at byte 8 and each of the two flag bits in byte 7 moves them 8 bytes
        // on, so with both set total is read at 24 and completed at 28.
        int offset = 8;
        if ((Tool.getInt(outputData, 7, 1) & 0x01) > 0) {
            offset += 8;
        }
        if ((Tool.getInt(outputData, 7, 1) & 0x02) > 0) {
            offset += 8;
        }
        int total = Tool.getInt(outputData, offset, 4);
        // A zero total is treated as 1 to avoid division by zero; completed 50 of total 200 gives
        // 25.
        total = total == 0 ? 1 : total;
        int completed = Tool.getInt(outputData, offset + 4, 4);
        int percentage = (int) Math.floor(completed * 100 / total);
        return percentage;
    }

    public synchronized int getLogicalDriveAddSpareCompletedStatus(LogicalDrive ld)
    throws AgentException, EIException {
        byte[] outputData = new byte[32];

        agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()), outputData,
                            deviceID);
        // Same decoding as getLogicalDriveAddDisksCompletedStatus, but without the early -1
        // return, so every reply goes through chkStatus.
        chkStatus(outputData);
        int offset = 8;
        if ((Tool.getInt(outputData, 7, 1) & 0x01) > 0) {
            offset += 8;
        }
        if ((Tool.getInt(outputData, 7, 1) & 0x02) > 0) {
            offset += 8;
        }
        int total = Tool.getInt(outputData, offset, 4);
        total = total == 0 ? 1 : total;
        int completed = Tool.getInt(outputData, offset + 4, 4);
        int percentage = (int) Math.floor(completed * 100 / total);
        return percentage;
    }

    //Get Logical Drive Clone Copy Progress Status
    public synchronized int getLogicalDriveCloneCompletedStatus(int logicalChannelId, int scsiId,
        int scsiLun) throws AgentException, EIException {
        byte[] outputData = new byte[32];
        int ret = -1;

        agent.ndPassThrough(cmd.completedDiskMediaScan(logicalChannelId, scsiId, scsiLun),
                            outputData, deviceID);

        // A word of 1 at bytes 4-5 gives -1 without checking status; otherwise total at byte 8 and
        // completed at byte 12 give the percentage.
        if (Tool.getInt(outputData, 4, 2) == 1) {
            return ret;
        }

        chkStatus(outputData);
        int total = Tool.getInt(outputData, 8, 4);
        total = total == 0 ? 1 : total;
        int completed = Tool.getInt(outputData, 12, 4);
        ret = (int) Math.floor(completed * 100 / total);
        return ret;
    }


}
