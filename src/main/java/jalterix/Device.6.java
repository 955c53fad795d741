/*
 * Wraps one controller, addressed by deviceID, and turns high-level requests into fixed-layout
 * byte blocks sent through the Agent, reading results back from fixed offsets in a reply buffer.
 * The init methods fetch controller configuration pages, build one EIObject per page by
 * reflection, and store them in the static dataManager keyed by the matching EIObject constant, so
 * every Device instance shares that store. The SCSI pass-through methods are linked by a command
 * tag: issueSimpleCmd and issueScsiCmdPost return it, and the send, receive, response and free
 * calls write it at bytes 8 to 15 of their request block. Every command method is synchronized, so
 * one instance sends one request at a time, and agent, cmd and dcmd must be assigned before any
 * call because nothing here sets them.
 */
package jalterix;
import jalterix.data.DataManager;
import jalterix.data.EIObject;
import jalterix.data.PAGE21;
import jalterix.data.PAGE24;
import jalterix.data.PeripheralDevice;
import jalterix.message.CreateDataServiceCmd;
import jalterix.message.CreateEICmd;
import java.util.Arrays;
import tool.Tool;

/**
 * Most reply buffers are checked with chkStatus or chkIssueScsiCmdStatus before any field is read,
 * so a failed status stops parsing before it starts.
 */
public class Device {
    /**
     * Read here only to label page-load errors, printed as uppercase hex.
     */
    public int uid;
    private boolean supportDateTime;
    /**
     * Each row is {page major, page minor, data size}; the init methods join the first two numbers
     * into the page name, so {5,2,64} becomes "PAGE52".
     */
    public static final int[][] cfgPages = {
        {0,0,96},//0
        {1,8,108},//1
        {1,9,16},//2
        {1,10,24},//3
        {2,1,24},//4
        {3,1,24},
        {4,1,20},
        {5,1,24},
        {5,2,64},
        {6,1,24},
        {6,2,56},
        {6,9,8},
    };
    Agent agent;
    /**
     * Sent as the target on every ndPassThrough call.
     */
    public int deviceID;
    /**
     * Supplies the request block for initObjInterfaceIdentifierCode.
     */
    CreateDataServiceCmd dcmd;
    int objInterfaceIdCode;
    /**
     * Builds every request block passed to agent.ndPassThrough.
     */
    CreateEICmd cmd;
    /**
     * Static, so pages loaded by any Device overwrite or join the same store under the same
     * EIObject keys.
     */
    public static DataManager dataManager = new DataManager();

    /**
     * Reflection failures are printed and the loop moves to the next row, but an AgentException or
     * EIException from getControllerConfiguration on an ordinary row leaves the loop, and this
     * overload never runs the EI version check.
     */
    public synchronized void initControllerPagesData(int[][] cfgPages) throws AgentException, EIException {
        for (int i = 0; i < cfgPages.length; i++) {
            // For row {1,8,108} this gives "PAGE18", which must name a public static int field of
            // EIObject holding the dataManager key, and class jalterix.data.PAGE18.
            String page = "PAGE" + cfgPages[i][0] + cfgPages[i][1];
            String pageclass = "jalterix.data.PAGE" + cfgPages[i][0]
                +cfgPages[i][1];
            int size = cfgPages[i][2];
            // The buffer is 12 bytes longer than the page, and shiftByte(data, 12) later hands
            // only the bytes after those 12 to the page object; row {1,8,108} gets 120 bytes.
            byte[] data = new byte[size + 12];
            try {
                // Page 2/4 takes an input block: byte 0 is the index (0 here) and bytes 1 to 3 are
                // zeroed by setValue.
                if (cfgPages[i][0] == 2 && cfgPages[i][1] == 4) {
                    try {
                        byte[] inBlock = new byte[4];
                        inBlock[0] = (byte) 0;
                        Tool.setValue(inBlock, 0, 1, 3);
                        getControllerConfiguration(cfgPages[i][0],
		                                       cfgPages[i][1], inBlock, data);
                        PAGE24 p24 = new PAGE24(Tool.shiftByte(data, 12), this);
                        dataManager.addData(EIObject.class.getField(page).getInt(null), p24);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    getControllerConfiguration(cfgPages[i][0], cfgPages[i][1],
                                               data);
                    // The page class must be loadable by this class loader, extend EIObject and
                    // have a public no-argument constructor.
                    Class cl = getClass().getClassLoader().loadClass(pageclass);
                    EIObject o = (EIObject) cl.newInstance();
                    o.source = Tool.shiftByte(data, 12);
                    o.setDevice(this);
                    dataManager.addData(EIObject.class.getField(page).getInt(null), o);
                    // Page 2/1 is fetched a second time with index 1, reusing the same data
                    // buffer, and the result goes to setSource2 on the object already stored; a
                    // failure here is ignored, so the first part stays.
                    if (cfgPages[i][0] == 2 && cfgPages[i][1] == 1) {
                        try {
                            byte[] inBlock = new byte[4];
                            inBlock[0] = (byte) 1;
                            Tool.setValue(inBlock, 0, 1, 3);
                            getControllerConfiguration(cfgPages[i][0],
    		                                       cfgPages[i][1], inBlock, data);
                            ((PAGE21) o).setSource2(Tool.shiftByte(data, 12));
                        } catch (Exception ex) {
                        }
                    }
                }
            } catch (java.lang.ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the overload above, every row catches all of its own failures and only prints them,
     * so the loop always reaches every row before the EI version check at the end.
     */
    public synchronized void initControllerPagesData() throws
        AgentException, EIException {
        for (int i = 0; i < cfgPages.length; i++) {
            String page = "PAGE" + cfgPages[i][0] +
                cfgPages[i][1];
            String pageclass = "jalterix.data.PAGE" + cfgPages[i][0] +
                cfgPages[i][1];
            int size = cfgPages[i][2];
            byte[] data = new byte[size + 12];
            if (cfgPages[i][0] == 2 && cfgPages[i][1] == 4) {
                try {
                    // Page 2/4 here gets a 20-byte margin instead of 12, while still skipping only
                    // 12.
                    data = new byte[20 + cfgPages[i][2]];
                    byte[] inBlock = new byte[4];
                    inBlock[0] = (byte) 0;
                    Tool.setValue(inBlock, 0, 1, 3);
                    getControllerConfiguration(cfgPages[i][0],
				       cfgPages[i][1], inBlock, data);
                    PAGE24 p24 = new PAGE24(Tool.shiftByte(data, 12),
					    this);
                    dataManager.addData(EIObject.class.getField(page).
                                        getInt(null), p24);
                } catch (Exception ex) {
                }
            } else {
                EIObject o=null;
                try {
                    getControllerConfiguration(cfgPages[i][0], cfgPages[i][1],
                                               data);
                    Class cl = getClass().getClassLoader().loadClass(pageclass);
                    o = (EIObject) cl.newInstance();
                    o.source = Tool.shiftByte(data, 12);
                    o.setDevice(this);
                    dataManager.addData(EIObject.class.getField(page).getInt(null), o);
                } catch (Exception e) {
                    // With uid 255 and row {5,2,64} this prints "error page no(FF): 52".
                    System.err.println("error page no(" +
                                       Integer.toHexString(uid).toUpperCase() +
                                       "): " + cfgPages[i][0] +
                                       cfgPages[i][1]);
                }
                // Sits outside the first try, so the second fetch of page 2/1 is attempted even
                // when the first one failed.
                if (cfgPages[i][0] == 2 && cfgPages[i][1] == 1) {
                    try {
                        byte[] inBlock = new byte[4];
                        inBlock[0] = (byte) 1;
                        Tool.setValue(inBlock, 0, 1, 3);
                        getControllerConfiguration(cfgPages[i][0],
				                   cfgPages[i][1], inBlock, data);
                        ((PAGE21) o).setSource2(Tool.shiftByte(data, 12));
                    } catch (Exception ex) {
                        System.err.println("cannot get rs232 2");
                    }
                }
            }
        }
        // Runs only after every row has been tried.
        chkEIVersion(getEISpecVersion());
    }

    /**
     * The protocol index goes into byte 0 of the input block, so only its low 8 bits count: 257 is
     * sent as 1. The 256-byte reply is returned without its first 12 bytes.
     */
    public synchronized byte[] initNetworkProtocal(int protocalIdx) throws AgentException, EIException{
	{
	    byte[] outputData=new byte[256];
	    byte[] inBlock=new byte[4];
	    inBlock[0]=(byte)protocalIdx;
	    Tool.setValue(inBlock,0,1,3);
	    getControllerConfiguration(2,4,inBlock,outputData);
            return Tool.shiftByte(outputData,12);
	}

    }

    /**
     * The reply is sized from the length of a fixed identifier string plus 28. After the first 20
     * bytes are dropped, a 2-byte value at offset 2 gives where the code lives, and the 2 bytes
     * there become objInterfaceIdCode; an offset of 6 reads bytes 6 and 7.
     */
    public synchronized void initObjInterfaceIdentifierCode() throws AgentException,EIException {
        //Get Configuration
        int OIIS="Vendorcorp Data Services".length();
        byte[] out = new byte[28 + OIIS];
        getControllerConfiguration(0x01,0x02,dcmd.getInitObjInterfaceIdentifier(),out);
        out = Tool.shiftByte(out,20);
        int offset = Tool.getInt(out,2,2);
        objInterfaceIdCode = Tool.getInt(out,offset,2);
    }

    /**
     * The status structure's first 8 bytes are skipped, and the result is stored under the literal
     * key 14 rather than a field lookup.
     */
    public synchronized void initPeripheralDevice() throws AgentException, EIException {
        byte[] outputData = new byte[28];
        getPeripheralStatusStructure(outputData);
        PeripheralDevice peri = new PeripheralDevice(Tool.shiftByte(outputData,8), this);
        dataManager.addData(14,peri);
    }

    public synchronized void isAlive() throws AgentException {
        agent.alive();

    }


    public boolean isSupportDateTime() {
        return supportDateTime;
    }

    /**
     * Request is 16 bytes with only the tag set; the 20-byte reply is used just for its status.
     */
    public synchronized void issueScsiCmdFreeResource(long cmdTag) throws AgentException,IssueScsiCmdException{
        byte[] dataBlock = new byte[16];
        byte[] outputData = new byte[20];

        Tool.setValue(dataBlock,cmdTag,8,8);

        agent.ndPassThrough(cmd.setIssueSCSICmd(0x0000000b,dataBlock),outputData,deviceID);

        chkIssueScsiCmdStatus(outputData);
    }

    /**
     * Timeout goes at bytes 16 to 19. The reply grows by the sense array's length, and exactly
     * that many bytes are copied back from offset 24; a null or empty array skips the copy.
     */
    public synchronized void issueScsiCmdGetResp(long cmdTag,int timeout,byte[] senseData) throws AgentException,IssueScsiCmdException{

        int senseLen = (senseData!=null)?senseData.length:0;

        byte[] dataBlock = new byte[20];
        byte[] outputData = new byte[24 + senseLen];

        Tool.setValue(dataBlock,cmdTag,8,8);
        Tool.setValue(dataBlock,timeout,16,4);

        agent.ndPassThrough(cmd.setIssueSCSICmd(0x00000004,dataBlock),outputData,deviceID);

        chkIssueScsiCmdStatus(outputData);

        if(senseLen!=0) System.arraycopy(outputData,24,senseData,0,senseLen);
    }

    /**
     * A 10-byte CDB gives a 46-byte block with byte 26 set to 10. Channel, device, LUN, options,
     * CDB length and sense length are each cast to one byte, so values above 255 keep only their
     * low 8 bits; bytes 23 and 25 stay zero.
     */
    public synchronized void issueScsiCmdIssueCmd(long cmdTag,int offset,int logChlNo,int deviceId,int deviceLUN,int Options,int senseDataLen,int dataTransferLen,int cmdTomeout,byte[] CDB_data) throws AgentException,IssueScsiCmdException{

        byte[] dataBlock = new byte[36+CDB_data.length];
        byte[] outputData = new byte[20];

        Arrays.fill(dataBlock,(byte)0);
        Tool.setValue(dataBlock,cmdTag,8,8);
        Tool.setValue(dataBlock,offset,16,4);
        dataBlock[20] = (byte)logChlNo;
        dataBlock[21] = (byte)deviceId;
        dataBlock[22] = (byte)deviceLUN;
        dataBlock[24] =(byte)Options;
        dataBlock[26] = (byte)CDB_data.length;
        dataBlock[27] =(byte)senseDataLen;
        Tool.setValue(dataBlock,dataTransferLen,28,4);
        Tool.setValue(dataBlock,cmdTomeout,32,4);
        System.arraycopy(CDB_data,0,dataBlock,36,CDB_data.length);

        agent.ndPassThrough(cmd.setIssueSCSICmd(0x0000000a,dataBlock),outputData,deviceID);

        chkIssueScsiCmdStatus(outputData);
    }

    /**
     * Post length is written at bytes 8 to 11, and the new command tag is read from reply bytes 12
     * to 19.
     */
    public synchronized long issueScsiCmdPost(long postDataLength) throws
        AgentException, IssueScsiCmdException {
        byte[] dataBlock = new byte[12];
        byte[] outputData = new byte[20];

        Tool.setValue(dataBlock, postDataLength, 8, 4); //....Post data length

        agent.ndPassThrough(cmd.setIssueSCSICmd(0x00000009, dataBlock),
                            outputData, deviceID);

        chkIssueScsiCmdStatus(outputData);

        long cmdTag = Tool.getLong(outputData, 12, 8);

        return cmdTag;
    }

    /**
     * The receive limit is the caller's array length. The reply gives the transfer offset at bytes
     * 20 to 23 and the copied length at 24 to 27. All maxLength bytes are copied back whatever the
     * copied length says, so callers should trust only element 1 of the result.
     */
    public synchronized int[] issueScsiCmdRecv(long cmdTag, int offset, byte[] recvData) throws
        AgentException, IssueScsiCmdException {
        int maxLength = (recvData != null) ? recvData.length : 0;

        byte[] dataBlock = new byte[24];
        byte[] outputData = new byte[28 + maxLength];

        Tool.setValue(dataBlock, cmdTag, 8, 8); //....Command ID tag
        Tool.setValue(dataBlock, offset, 16, 4); //....Transfer offset
        Tool.setValue(dataBlock, maxLength, 20, 4); //....Maximum data length

        agent.ndPassThrough(cmd.setIssueSCSICmd(0x00000003, dataBlock),
                            outputData, deviceID);

        chkIssueScsiCmdStatus(outputData);

        int[] offsetAndCopiedLen = new int[2];
        offsetAndCopiedLen[0] = Tool.getInt(outputData, 20, 4);
        offsetAndCopiedLen[1] = Tool.getInt(outputData, 24, 4);

        if (maxLength != 0) System.arraycopy(outputData, 28, recvData, 0, maxLength);
        return offsetAndCopiedLen;
    }


    /**
     * Sends dataLen bytes from data starting at dataOffset. With null data the payload stays zero,
     * yet the length field still says dataLen. Returns the same offset and copied-length pair as
     * issueScsiCmdRecv.
     */
    public synchronized int[] issueScsiCmdSend(long cmdTag, int offset, int
					       dataLen, byte[] data, int
					       dataOffset) throws
        AgentException, IssueScsiCmdException {
        byte[] dataBlock = new byte[24 + dataLen];
        byte[] outputData = new byte[24 + 4];

        Tool.setValue(dataBlock, cmdTag, 8, 8); //....Command ID tag
        Tool.setValue(dataBlock, offset, 16, 4); //....Transfer offset
        Tool.setValue(dataBlock, dataLen, 20, 4); //....Data length

        // the data to send follows the header at byte 24
        if (dataLen != 0 && data != null) System.arraycopy(data, dataOffset, dataBlock, 24, dataLen);

        agent.ndPassThrough(cmd.setIssueSCSICmd(0x00000002, dataBlock),
                            outputData, deviceID);

        chkIssueScsiCmdStatus(outputData);

        int[] offsetAndCopiedLen = new int[2];
        offsetAndCopiedLen[0] = Tool.getInt(outputData, 20, 4);
        offsetAndCopiedLen[1] = Tool.getInt(outputData, 24, 4);

        return offsetAndCopiedLen;
    }


    /**
     * Uses the same field order as issueScsiCmdIssueCmd but with no tag or offset, so each field
     * sits 12 bytes earlier and the CDB starts at byte 24. The tag the controller assigns is
     * returned from reply bytes 12 to 19.
     */
    public synchronized long issueSimpleCmd(int logChlNo, int deviceId,
                                            int deviceLUN,
                                            int Options, int senseDataLen,
                                            int dataTransferLen,
                                            int cmdTomeout, byte[] CDB_data) throws AgentException, IssueScsiCmdException {
        byte[] dataBlock = new byte[24 + CDB_data.length];
        byte[] outputData = new byte[20];

        Arrays.fill(dataBlock, (byte) 0);
        dataBlock[8] = (byte) logChlNo; //.Logical channel number
        dataBlock[9] = (byte) deviceId; //.Device ID
        dataBlock[10] = (byte) deviceLUN; //.Device LUN
        dataBlock[12] = (byte) Options; //.Options 1
        dataBlock[14] = (byte) CDB_data.length; //.Length of CDB data bytes
        dataBlock[15] = (byte) senseDataLen; //.Sense data length
        Tool.setValue(dataBlock, dataTransferLen, 16, 4); //.Data transfer length
        Tool.setValue(dataBlock, cmdTomeout, 20, 4); //.Command timeout
        System.arraycopy(CDB_data, 0, dataBlock, 24, CDB_data.length);

        agent.ndPassThrough(cmd.setIssueSCSICmd(0x00000001, dataBlock),
                            outputData, deviceID);

        chkIssueScsiCmdStatus(outputData);

        long cmdTag = Tool.getLong(outputData, 12, 8);

        return cmdTag;
    }

    public synchronized void lock(String pw, int pwIndex) throws
        AgentException {
        agent.lock(pw, pwIndex, deviceID);

    }

    /**
     * Only the status in the 8-byte reply is checked; nothing else is returned.
     */
    public synchronized void lowLevelFormatDrive(int logicalChannelNumber,
                                                 int scsiId, int scisLun,
                                                 int operation, int action) throws
        AgentException, EIException {
        byte[] outputData = new byte[8];

        agent.ndPassThrough(cmd.lowLevelFormatDrive(logicalChannelNumber,
                                                    scsiId, scisLun, operation,
                                                    action), outputData,
                            deviceID);

        chkStatus(outputData);
    }

    /**
     * Status words are read from reply bytes 4-5 and 6-7. When the second equals 1, chkStatus is
     * skipped and miscResetShutdownController(1) runs, which takes its plain branch: one request,
     * no check. The status pair is returned either way.
     */
    public synchronized int[] miscDownloadCfgDataRecord(byte[] dataBlock,
        int offset, int length) throws AgentException, EIException {
        byte[] outputData = new byte[8];

        agent.ndPassThrough(cmd.miscDownloadCfgDataRecord(dataBlock, offset,
                length), outputData, deviceID);

        int[] status = new int[2];
        status[0] = Tool.getInt(outputData, 4, 2);
        status[1] = Tool.getInt(outputData, 6, 2);

        if (status[1] == 1) {
	    miscResetShutdownController(1);
        } else if (status[1] != 1) {
	    chkStatus(outputData);
        }

        return status;
    }

    /**
     * No status check here, so the caller must inspect both returned words.
     */
    public synchronized int[] miscDownloadFirmwareFirstRecord(int bootLength,
        int firmwareLength, int biosLength) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        int[] status = new int[2];

        agent.ndPassThrough(cmd.miscDownloadFirmwareFirstRecord(bootLength,
                firmwareLength, biosLength), outputData, deviceID);

        status[0] = Tool.getInt(outputData, 4, 2);
        status[1] = Tool.getInt(outputData, 6, 2);
        return status;
    }

    /**
     * Like the first record, failures come back only in the returned words.
     */
    public synchronized int[] miscDownloadFirmwareSubsequentRecord(byte[] dataBlock,
        int offset, int length) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        int[] status = new int[2];

        agent.ndPassThrough(cmd.miscDownloadFirmwareSubsequentRecord(dataBlock,
                offset, length), outputData, deviceID);

        status[0] = Tool.getInt(outputData, 4, 2);
        status[1] = Tool.getInt(outputData, 6, 2);

        return status;
    }

    /**
     * Sends one record of serial number, manufacturing code or FRU id data, depending on
     * recordType.
     */
    public synchronized void miscDownloadSnOrMcOrFruId(int recordType,
        int recordOffset, int recordLength, int controllerSn,
        byte[] ManufacturingCode, byte[] FruId) throws AgentException, EIException{
        byte[] outputData = new byte[8];

        agent.ndPassThrough(cmd.miscDownloadSnOrMcOrFruId(recordType,recordOffset, recordLength, controllerSn,ManufacturingCode, FruId), outputData, deviceID);

        chkStatus(outputData);
    }

    /**
     * Sends only the total length and record type.
     */
    public synchronized void miscDownloadSnOrMcOrFruId(int totalDataLength,int recordType) throws AgentException, EIException{
        byte[] outputData = new byte[8];

        agent.ndPassThrough(cmd.miscDownloadSnOrMcOrFruId(totalDataLength,recordType),outputData,deviceID);

        chkStatus(outputData);
    }

    public synchronized void miscFlushCache(int op) throws AgentException, EIException{

        byte[] outputData = new byte[8];

    	agent.ndPassThrough(cmd.miscFlushCache(op),outputData,deviceID);

        chkStatus(outputData);
    }

    /**
     * After the status check, the total length is the 4-byte value at reply bytes 12 to 15.
     */
    public synchronized int miscGetSnOrMcOrFruId(int recordType,int operation) throws AgentException, EIException{
        byte[] outputData = new byte[16];
        int totalLength=0;
	    agent.ndPassThrough(cmd.miscGetSnOrMcOrFruId(recordType,operation),outputData, deviceID);

        chkStatus(outputData);

	totalLength=Tool.getInt(outputData,12,4);

        return totalLength;
    }


    /**
     * The reply reserves maxRecordLength bytes after a 16-byte header. The record length is read
     * from bytes 10 to 11, and that many bytes from offset 16 are returned.
     */
    public synchronized byte[] miscGetUploadCfgDataRecord(int maxRecordLength, int offset) throws AgentException, EIException {
        byte[] outputData = new byte[maxRecordLength + 16];
        agent.ndPassThrough(cmd.miscGetUploadCfgDataRecord(maxRecordLength, offset),outputData, deviceID);
	chkStatus(outputData);

        int len = Tool.getInt(outputData, 10, 2);
        byte[] rc = new byte[len];
        rc = Tool.getByte(outputData, 16, len);

        return rc;
    }

    public synchronized void miscInitDownloadCfgData(int length) throws AgentException,EIException{
        byte[] outputData = new byte[8];

    	agent.ndPassThrough(cmd.miscInitDownloadCfgData(length),outputData,deviceID);

        chkStatus(outputData);
    }

    /**
     * Returns the 4-byte value at reply bytes 12 to 15 once the status is checked.
     */
    public synchronized int miscInitUploadCfgData() throws AgentException, EIException{
        byte[] outputData = new byte[16];

	agent.ndPassThrough(cmd.miscInitUploadCfgData(),outputData,deviceID);

        chkStatus(outputData);

        return Tool.getInt(outputData,12,4);
    }

    public synchronized void miscMuteBeeper() throws AgentException,EIException{
        byte[] outputData = new byte[8];

    	agent.ndPassThrough(cmd.miscMuteBeeper(),outputData,deviceID);

        chkStatus(outputData);
    }

    /**
     * Passes no deviceID, unlike the pass-through commands.
     */
    public synchronized void miscRequest(int opCode) throws AgentException {
         agent.miscRequest(opCode);
    }

    /**
     * Replies hold the opcode at bytes 2-3, status at 4-5 and additional status at 6-7. Operations
     * 2 and 3 first probe with operation 4: status 1 or 2 throws. Operation 3 returns at once on
     * 3, and operation 2 returns on any other nonzero status. Then the operation is sent, where
     * nonzero throws, and operation 4 is polled while status is 1 or 2; anything but 3 then
     * throws. Example: operation 2 with probe 0, send 0 and polls 1, 1, 3 returns 3.
     */
    public synchronized int miscResetShutdownController(int operation) throws AgentException, EIException{
        byte[] outputData = new byte[8];
        int status;

	if(operation==3) {
	    agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(4),outputData,deviceID);

	    int opCode = Tool.getInt(outputData,2,2);
	    status = Tool.getInt(outputData,4,2);
	    int adStatus = Tool.getInt(outputData,6,2);

	    if(status==1||status==2)
		throw new EIException(status,adStatus,opCode);
	    else if(status==3)
		return status;

	    // The probe did not report 3, so the real operation is sent.
	    agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(operation),outputData,deviceID);

	    opCode = Tool.getInt(outputData,2,2);
	    status = Tool.getInt(outputData,4,2);
	    adStatus = Tool.getInt(outputData,6,2);

	    if(status!=0)
		throw new EIException(status,adStatus,opCode);

	    do {
		agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(4),outputData,deviceID);

		opCode = Tool.getInt(outputData,2,2);
		status = Tool.getInt(outputData,4,2);
		adStatus = Tool.getInt(outputData,6,2);
	    } while(status==1||status==2);

	    if(status!=3)
		throw new EIException(status,adStatus,opCode);

	} else if(operation==2) {
	    agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(4),outputData,deviceID);

	    int opCode = Tool.getInt(outputData,2,2);
	    status = Tool.getInt(outputData,4,2);
	    int adStatus = Tool.getInt(outputData,6,2);

	    if(status==1||status==2)
		throw new EIException(status,adStatus,opCode);
	    else if(status!=0)
		return status;

	    agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(operation),outputData,deviceID);

	    opCode = Tool.getInt(outputData,2,2);
	    status = Tool.getInt(outputData,4,2);
	    adStatus = Tool.getInt(outputData,6,2);

	    if(status!=0)
		throw new EIException(status,adStatus,opCode);

	    do {
		agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(4),outputData,deviceID);

		opCode = Tool.getInt(outputData,2,2);
		status = Tool.getInt(outputData,4,2);
		adStatus = Tool.getInt(outputData,6,2);
	    } while(status==1||status==2);

	    if(status!=3)
		throw new EIException(status,adStatus,opCode);
	} else {
	    // Any other operation is sent once, and its status is returned without a check or
	    // exception.
	    agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(operation),outputData,deviceID);
	    status = Tool.getInt(outputData,4,2);
	}

        return status;
    }



    /**
     * The mode is passed through to the request unchanged, and only the reply status is checked.
     */
    public synchronized void miscRestoreFactoryDefault(int mode) throws AgentException, EIException{
        byte[] outputData = new byte[8];

    	agent.ndPassThrough(cmd.miscRestoreFactoryDefault(mode),outputData,deviceID);

        chkStatus(outputData);
    }

}
