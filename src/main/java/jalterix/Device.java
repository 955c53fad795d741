/*
 * Wraps one session with a RAID controller, reached through an Agent, and turns each high-level
 * request into a binary data block. The block is built by the CreateEICmd or CreateDataServiceCmd
 * builders and sent with agent.ndPassThrough or getControllerConfiguration for this deviceID. Each
 * reply is then checked by chkStatus, which throws EIException when the status word is nonzero.
 * Objects created on the controller (BAS, BAT, LogicalDrive342) are fetched back after creation
 * and appended to the static dataManager, which every Device shares. A constructor must log in
 * before any request, and close logs out before closing the agent; most request methods are
 * synchronized so one instance sends one request at a time.
 */
package jalterix;
import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.concurrent.ConcurrentHashMap;
import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.data.AvOptimizationDescriptor;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.EIObject;
import jalterix.data.HostDriveStatisticsPage_RWCount;
import jalterix.data.HostSideValidValueList;
import jalterix.data.LogicalDrive342;
import jalterix.data.LogicalDrive347;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.data.LunMap;
import jalterix.data.LunPackage;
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
import jalterix.data.ScheduleDescriptor;
import jalterix.data.ValidValueList;
import jalterix.data.WWNLabel;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.BackupSchedule;
import jalterix.dataService.SAS;
import jalterix.dataService.SpaceThresholdDes;
import jalterix.event.Event;
import jalterix.message.CreateDataServiceCmd;
import jalterix.message.CreateEICmd;
import jalterix.message.CreateGeneralTargetCmd;
import jalterix.message.SetPageData;
import jalterix.message.SystemFunction;
import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.Vector;
import tool.Debug;
import tool.Tool;
public class Device {
    public static final int[][] cfgPages = { {0, 0, 96}, {1, 8, 108}, {1, 9, 16}, {1, 10, 24}, {2, 1, 24},
                                            {3, 1, 24}, {4, 1, 20}, {5, 1, 24}, {5, 2, 64}, {6, 1, 24},
                                            {6, 2, 56}, {6, 9, 8}};
    /**
     * Static, so objects registered by any Device end up in the same lists.
     */
    public static DataManager dataManager = new DataManager();
    public String name;
    public String modelName;
    public int uid;
    final int UTILITY_DEFAULT = 0;
    public final int UTILITY_RAIDWATCH = 1;
    final int UTILITY_CENTRALIZE_MANAGEMENT = 2;
    public int type;
    public int deviceID;
    public int path;
    public ConcurrentHashMap SAFTEDevices = new ConcurrentHashMap(new HashMap());
    Agent agent;
    CreateEICmd cmd;
    CreateGeneralTargetCmd tcmd;
    CreateDataServiceCmd dcmd;
    /**
     * Field initializers run before the constructor body, so SystemFunction receives this while
     * agent is still null.
     */
    public SystemFunction systemFunction = new SystemFunction(this);
    private boolean supportDateTime = false;
    /**
     * Set together with support351FW by chkEIVersion; addSpareDisk passes it to the command
     * builder.
     */
    public boolean support347FW = false;
    public boolean support351FW = false;
    public static String codeBase = "";
    public Component creater;
    final int BLOCK_SIZE = 9;
    /**
     * Passed to getObjIdentifierKnow to build the header for every BAS and BAT request.
     */
    int objInterfaceIdCode;

    /**
     * Logs in and loads communication data, then copies uid and deviceID from the first entry of
     * agent.devices, so that list must be non-empty or get(0) throws.
     */
    public Device(Component creater, String ip, int port, byte clientType, boolean ssl) throws AgentException, IOException {
	agent = new Agent(ip, port, clientType, ssl, this);
	try {
	    agent.login();
	    agent.getAllComm();
	    cmd = new CreateEICmd();
	    tcmd = new CreateGeneralTargetCmd();
	    dcmd = new CreateDataServiceCmd();
	    uid = ((Device) agent.devices.get(0)).uid;
	    deviceID = ((Device) agent.devices.get(0)).deviceID;
	} catch (Exception e) {
	    // The caller gets no Device to close, so the agent is closed here.
	    agent.close();
	    throw e;
	}
	this.creater = creater;
    }

    /**
     * Unlike the first constructor, uid and deviceID are supplied by the caller and getAllComm is
     * not called.
     */
    public Device(String ip, int port, int uid, int deviceID, byte clientType, boolean ssl) throws AgentException, IOException {
	agent = new Agent(ip, port, clientType, ssl, this);
	cmd = new CreateEICmd();
	tcmd = new CreateGeneralTargetCmd();
	dcmd = new CreateDataServiceCmd();
	this.uid = uid;
	this.deviceID = deviceID;
	login();
    }

    public Device(Component creater, String ip, int port, int uid, int deviceID, byte clientType, boolean ssl) throws AgentException, IOException {
	agent = new Agent(ip, port, clientType, ssl, this);
	login();
	cmd = new CreateEICmd();
	tcmd = new CreateGeneralTargetCmd();
	dcmd = new CreateDataServiceCmd();
	this.uid = uid;
	this.deviceID = deviceID;
	this.creater = creater;
    }

    /** Logs in; a failed login closes the agent, as the caller gets no Device to close. */
    private void login() throws AgentException {
	try {
	    agent.login();
	} catch (AgentException e) {
	    agent.close();
	    throw e;
	}
    }

    /**
     * Reuses an agent that already exists without logging in; cmd, tcmd and dcmd stay null in
     * instances built this way.
     */
    public Device(int uid, int deviceID, Agent agent) {
	this.uid = uid;
	this.deviceID = deviceID;
	this.agent = agent;
    }

    public void close() throws AgentException {
	// Logout must go out while the connection is still open, so it precedes close.
	try {
	    agent.logout();
	} finally {
	    agent.close();
	}
    }

    public synchronized void addClearScsiDevice(int logicalChannelNumber, int scsiId, int scisLun, int operation, int action) throws AgentException, EIException {
	byte[] outputData= new byte[8];
	agent.ndPassThrough(cmd.addClearScsiDevice(logicalChannelNumber, scsiId, scisLun, operation, action), outputData, deviceID);
	// The 8-byte reply carries the operation code at bytes 2-3 and the status at bytes 4-5.
	chkStatus(outputData);
    }

    public synchronized void addEvtListener(Observer observer) {
	agent.addEvtListener(observer);
    }

    public synchronized void addHostLunFilter(int chlLogicalNum, int scsiId, int lun, int filterType, int writeMode,
	    int LdLvId, int partitionNo, String strMask, String strId, String strName) throws AgentException, EIException {
	byte[] mask = new byte[8];
	// Reads 16 hex characters two at a time from the end, so the byte order is reversed:
	// "0102030405060708" gives mask[0]=0x08 and mask[7]=0x01.
	for(int i = 7; i >= 0; i -- ) {
	    mask[7 - i] = (byte) Integer.parseInt(strMask.substring(2* i, 2* (i+ 1)) , 16);
	}
	byte[] id = new byte[8];
	for(int i = 7; i >= 0; i -- ) {
	    id[7 - i] = (byte) Integer.parseInt(strId.substring(2* i, 2* (i+ 1)) , 16);
	}
	// An all-F mask needs no mask descriptor; otherwise one 20-byte descriptor holds it.
	int descriptor = (strMask.toLowerCase().equals("ffffffffffffffff"))? 0: 1;
	int startDescriptor = descriptor;
	if (strName != null && strName.length() > 0) {
	    // Integer division plus the remainder check gives ceil(length/8) name descriptors; e.g. a
	    // custom mask and a 10-character name give 1+1+1=3, so dataBlock is 80 bytes.
	    descriptor += (int) Math.floor(strName.length()/ 8);
	    if (strName.length() % 8 != 0) descriptor++;
	}
	byte[] dataBlock = new byte[20* (descriptor + 1)];
	byte[] outputData = new byte[8];
	// Byte 0 packs filterType at bit 1, writeMode at bit 2 and bit 3 when descriptors follow;
	// filterType 1, writeMode 1 with descriptors gives 2|4|8=14.
	Tool.setValue(dataBlock, filterType<< 1| writeMode<< 2| ((descriptor == 0)? 0: 8), 0, 1);
	Tool.setValue(dataBlock, 0, 1, 3);	// Reserved
	Tool.setValue(dataBlock, LdLvId, 4, 4);
	Tool.setValue(dataBlock, partitionNo, 8, 1);
	Tool.setValue(dataBlock, 0, 9, 3);	// Reserved
	Tool.setValue(dataBlock, id, 12, 8);
	if (!strMask.toLowerCase().equals("ffffffffffffffff")) {
	    // Bit 3 in the mask descriptor signals that name descriptors follow it.
	    Tool.setValue(dataBlock, ((strName != null && strName.length() > 0)? 8: 0), 20, 1);	// String data, not support LUN mask
	    Tool.setValue(dataBlock, 0, 21, 11);	// Reserved
	    Tool.setValue(dataBlock, mask, 32, mask.length);
	}
	int startIdx, endIdx;
	// Name descriptors start after the mask descriptor if there is one; strName is only read here
	// when descriptor exceeds startDescriptor, which needs a non-empty name.
	for(int i=startDescriptor+1, j=0; i <= descriptor; i++, j++) {
	    if (i == descriptor) {
		// Flag 1 marks the last name chunk, and 9 marks a chunk that has more after it.
		Tool.setValue(dataBlock, 1, 20* i, 1);
	    } else {
		Tool.setValue(dataBlock, 9, 20* i, 1);
	    }
	    Tool.setValue(dataBlock, 0, 20* i+ 1, 11);	// Reserved
	    startIdx = j* 8;	// sring offset
	    endIdx = startIdx+ 8;
	    // The final chunk may be shorter than 8 characters; the rest of its 20 bytes stays zero.
	    if (strName.length() <= endIdx) endIdx = strName.length();
	    byte[] nameBlock = strName.substring(startIdx, endIdx).getBytes();
	    Tool.setValue(dataBlock, nameBlock, 20* i+ 12, endIdx- startIdx);
	}
	// The block count sent is descriptor+1 because the header record counts too.
	agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId, lun, 0xFFFF, descriptor+ 1, dataBlock),
	    	outputData, deviceID);
	chkStatus(outputData);
    }

    public synchronized void addSnapshotLunFilter(int chlLogicalNum, int scsiId, int lun, int filterType, int writeMode,
    	long VolId, String strMask, String strName) throws AgentException, EIException {
	// The descriptor count here only decides bit 3 of byte 0; mask and name content are not
	// written, and the block is always one 20-byte record sent with a count of 0.
	int descriptor = (strMask.toLowerCase().equals("ffffffffffffffff"))? 0: 1;
	if (strName != null && strName.length() > 0) {
	    descriptor += (int) Math.floor(strName.length()/ 8);
	    if (strName.length() % 8 != 0) descriptor++;
	}
    	byte[] dataBlock = new byte[20];
    	byte[] outputData = new byte[8];
    	Tool.setValue(dataBlock, filterType<< 1| writeMode<< 2| ((descriptor == 0)? 0: 8), 0, 1);
	Tool.setValue(dataBlock, 0, 1, 2);	// Reserved
	Tool.setValue(dataBlock, 128, 3, 1);	// Reserved
    	Tool.setValue(dataBlock, VolId, 4, 8);
    	Tool.setValue(dataBlock, 0, 12, 8);	// Reserved
    	agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId, lun, 0xFFFF, 0, dataBlock), outputData, deviceID);
// Prints the reply before the status check, so failing replies are printed too.
Tool.printHexBytes(outputData, "addSnapshotLunFilter o");
    	chkStatus(outputData);
    }

    public synchronized void addSpareDisk(int modeFlag, int logicalDriveId, Disk disk) throws AgentException, EIException {
	byte[] outputData= new byte[8];
	// The LUN comes from the disk's "SCSILUN" attribute.
	agent.ndPassThrough(cmd.AddSpareDisk(support347FW, logicalDriveId,
		disk.getLogicalChannelNumber(), disk.getScsiID(), disk.getIntValue("SCSILUN"), modeFlag),
		outputData, deviceID);
	chkStatus(outputData);
    }

    public synchronized void addWwn(String strId, String strName) throws AgentException, EIException {
	byte[] id = new byte[8];
	// Same reversed hex decoding as addHostLunFilter; strId must hold at least 16 hex characters.
	for(int i = 7; i >= 0; i -- ) {
	    id[7 - i] = (byte) Integer.parseInt(strId.substring(2* i, 2* (i+ 1)) , 16);
	}
	// Records here are 12 bytes, with the name chunk at offset 4; a 5-character name gives
	// descriptor 1 and a 24-byte block. strName must be non-null, and an empty name sends the
	// header alone with count 1.
	int descriptor = (int) Math.floor(strName.length()/ 8);
	if (strName.length() % 8 != 0) descriptor++;
	byte[] dataBlock = new byte[12* (descriptor + 1)];
	byte[] outputData = new byte[8];
	Tool.setValue(dataBlock, 8, 0, 1);	// Input Type 8
	Tool.setValue(dataBlock, 0, 1, 1);	// Number of Logical Channels
	Tool.setValue(dataBlock, 0xFF, 2, 1);	// Logical Channel : 0xFF
	Tool.setValue(dataBlock, 0, 3, 1);	// Reserved
	Tool.setValue(dataBlock, id, 4, 8);	// ID
	int startIdx, endIdx;
	for(int i=1, j=0; i <= descriptor; i++, j++) {
	    if (i == descriptor) {
		Tool.setValue(dataBlock, 1, 12* i, 1);
	    } else {
		Tool.setValue(dataBlock, 9, 12* i, 1);
	    }
	    Tool.setValue(dataBlock, 0, 12* i+ 1, 3);	// Reserved
	    startIdx = j* 8;	// sring offset
	    endIdx = startIdx+ 8;
	    if (strName.length() <= endIdx) endIdx = strName.length();
	    byte[] nameBlock = strName.substring(startIdx, endIdx).getBytes();
	    Tool.setValue(dataBlock, nameBlock, 12* i+ 4, endIdx- startIdx);
	}
	agent.ndPassThrough(cmd.addWwn(descriptor+ 1, dataBlock), outputData, deviceID);
	chkStatus(outputData);
    }

    public synchronized void authenticateAgentByControllerPwd(String pwd) throws AgentException {
	agent.authenticate(pwd, deviceID);
    }

    /**
     * Plain case-insensitive string comparison, so versions must share the zero-padded form:
     * "02.30" clears both flags, while "02.31" and "10.00" set them.
     */
    public void chkEIVersion(String curEI) {
	String fw347 = "02.31";
	if (curEI.compareToIgnoreCase(fw347) < 0) {
	    support347FW = false;
	    support351FW = false;
	} else if (curEI.compareToIgnoreCase(fw347) >= 0) {
	    support347FW = true;
	    support351FW = true;
	}
    }

    private void chkIssueScsiCmdStatus(byte[] source) throws IssueScsiCmdException{
	// Status is read from bytes 4-5, the additional code from 6-7 and the operation code from byte
	// 8.
	int status = Tool.getInt(source, 4, 2);
	int addStatusCode = Tool.getInt(source, 6, 2);
	int ioOpStatus = 0;	// This item is valid for "Issue SCSI command" operation
	int targetStatus = 0;	// This item is valid for "Issue SCSI command" operation
	int opCode = source[8];
	String strStatus = "";
	if (status == 0x0000) {
	    strStatus = "Command/Operation completed successfully.";
	} else if (status == 0x0001) {
	    if (opCode == 0x03) {
		strStatus = "Command-in-progress.";
	    } else { // All the others
		strStatus = "Busy";
	    }
	} else if (status == 0xFFFF) {
	    switch (addStatusCode) {
	    case 0:
		strStatus = "General invalid parameter.";
		break;
	    case 1:
		strStatus = "Command tag not found (may hava timed out).";
		break;
	    case 2:
		strStatus = "Invalid Operation. Command tag was found but current command inconsistent with operation corresponding to command tag.";
		break;
	    case 3:
		strStatus = "Command parameter error.";
		break;
	    default:
		strStatus = "Not defined, status: " + status + " additional status: " + addStatusCode;
	    }
	} else if (status == 0xFFFD) {
	    // Additional codes above 2 leave the message empty.
	    if (addStatusCode == 0) {
		strStatus = "General insufficient resources.";
	    } else if (addStatusCode == 1) {
		strStatus = "Maximum number of concurrent operations exceeded.";
	    } else if (addStatusCode == 2) {
		strStatus = "For \"Issue Simple Command\" or \"Post Data\" Set data length exceeds maximum supported length.";
	    }
	} else if (status == 0xFFFC) {
	    strStatus = "Not ready.";
	} else {
	    strStatus = "Unknown issue";
	}

	// For this operation code the I/O status at bytes 20-21 replaces the earlier message; values
	// outside the switch keep the message chosen from status.
	if (opCode == 0x04) {	// The item is valid only for "Issue SCSI command"
	    ioOpStatus = Tool.getInt(source, 20, 2);
	    targetStatus = source[22] & 0x00FF;
	    switch(ioOpStatus) {
	    case(0):
		strStatus = "OK";
		if (targetStatus != 0xFF) {
		    strStatus += ", and Target Status is " + targetStatus;
		}
		break;
	    case(1):
		strStatus = "Select timeout";
		break;
	    case(2):
		strStatus = "Gross Target Error";
		break;
	    case(3):
		strStatus = "Unexpected Disconnet";
		break;
	    case(9):
		strStatus = "Parity Error";
		break;
	    case(17):
		strStatus = "Command Timeout";
		break;
	    case(18):
		strStatus = "Command Abort";
		break;
	    case(24):
		strStatus = "Command Should be retried";
		break;
	    case(31):
		strStatus = "Command was cleared from queue (e.q., due to other command failure). Can be retried.";
		break;
	    case(33):
		strStatus = "Data Underrun encountered";
		break;
	    case(34):
		strStatus = "Data Overrun encountered";
		break;
	    case(35):
		strStatus = "Data Under/Overrun encountered";
		break;
	    case(127):
		strStatus = "Undefined error";
		break;
	    case(65535):
		strStatus = "Command in progress.";
		break;
	    }
	}
	// ioOpStatus stays 0 for other operation codes, so only status decides for them; for opcode
	// 0x04 a zero status with a nonzero I/O status still throws.
	if (status != 0 || ioOpStatus != 0) {
	    IssueScsiCmdException excp = new IssueScsiCmdException(strStatus);
	    excp.status = status;
	    excp.addStatus = addStatusCode;
	    if (opCode == 0x04) {
		excp.ioOpStatus = ioOpStatus;
		excp.targetStatus = targetStatus;
	    }
	    throw excp;
	}
    }

    public synchronized void chkPassword(int idx, String password) throws AgentException, EIException {
	byte[] outputData= new byte[16];
	// The index goes in the upper nibble: idx 2 gives operation 0x20.
	int operation = idx << 4;
	agent.ndPassThrough(cmd.miscCheckOrSetPassword(operation, password), outputData, deviceID);
	chkStatus(outputData);
    }

    private void chkStatus(byte[] source) throws EIException {
	// The operation code goes into the exception so callers can tell which request failed.
	int op = Tool.getInt(source, 2, 2);
	int status = Tool.getInt(source, 4, 2);
	if (status != 0) {
	    throw new EIException(op);
	}
    }

    public synchronized long clearAgentEventLog(long sIndex) throws AgentException {
	return agent.clearLog(sIndex, deviceID);
    }

    public synchronized void clearScheduledTask(int seqNum, int identifier) throws AgentException, EIException {
	byte[] dataBlock = new byte[8];
	byte[] output = new byte[8];
	Tool.setValue(dataBlock, seqNum, 0, 4);
   	Tool.setValue(dataBlock, identifier, 4, 4);
	// Operation 3 of the scheduled-task command with seqNum in bytes 0-3 and identifier in bytes
	// 4-7.
	agent.ndPassThrough(cmd.getScheduledTask(3, dataBlock), output, deviceID);
	chkStatus(output);
     }

    /**
     * Two round trips: the first creates the BAS and returns its identifier, and the second
     * fetches the new object by that identifier.
     */
    public synchronized byte[] createAndGetBAS(long SASUid, int ldID, int partIdx, int dataBlkIndex, int maxBATBlocksForCreate) throws AgentException, EIException {
	byte[] out= new byte[76], data;
	byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
	getControllerConfiguration(1, 2, dcmd.createBAS(head, SASUid, 0, ldID, partIdx, dataBlkIndex, maxBATBlocksForCreate), out);
	// skip head and status size
	byte[] output= Tool.shiftByte(out, 16);
	chkStatus(output);
	data= new byte[92];
	getControllerConfiguration(1, 2, dcmd.get_or_deleteObjById(head, 1, 17, Tool.getByte(output, 8, 16)), data);
	chkStatus(Tool.shiftByte(data, 16));
	BAS bas= new BAS(Tool.shiftByte(data, 24), this);
	dataManager.getEIObjects(DataManager.BASs).add(bas);
	return Tool.shiftByte(data, 24);
    }

    /**
     * Same create-then-fetch sequence as createAndGetBAS, but the identifier is 24 bytes and the
     * fetch type is 18.
     */
    public synchronized byte[] createAndGetBAT(long BASUid, long BATUid) throws AgentException, EIException {
	byte[] out= new byte[56], data;
	byte[] head= dcmd.getObjIdentifierKnow(objInterfaceIdCode);
	getControllerConfiguration(1, 2, dcmd.createBAT(head, BASUid, BATUid), out);
	// skip head and status size
	byte[] output= Tool.shiftByte(out, 16);
	chkStatus(output);
	data= new byte[68];
	getControllerConfiguration(1, 2, dcmd.get_or_deleteObjById(head, 1, 18, Tool.getByte(output, 8, 24)), data);
	chkStatus(Tool.shiftByte(data, 16));
	BAT bat= new BAT(Tool.shiftByte(data, 24), this);
	dataManager.getEIObjects(DataManager.BATs).add(bat);
	return Tool.shiftByte(data, 24);
    }

    public synchronized LogicalDrive342 createAndGetLogicalDrive342(int raidLev, int stripeIdx, boolean mapLun,
		boolean mapSpare, boolean mapVolume, boolean initOnLine, int writePolicy, int assignCtlr,
    		long drvSize, ArrayList disks, int spareCount, int reserve) throws AgentException, EIException {
	byte[] outputData = new byte[12];
	// A 16-byte header is followed by 4 bytes per disk, so three disks give 28 bytes.
	byte[] dataBlock = new byte[16+ 4* disks.size()];

	// Header
	Tool.setValue(dataBlock, 0, 0, 4);
   	Tool.setValue(dataBlock, raidLev, 4, 1);
   	Tool.setValue(dataBlock, (byte) stripeIdx, 5, 1);
   	// Flag bits: 0 mapLun, 1 mapSpare, 2 mapVolume, 4 initOnLine, writePolicy from bit 5 and
   	// assignCtlr from bit 7; mapLun with initOnLine and writePolicy 1 gives 1|16|32=49.
   	int flg = 0;
   	if (mapLun) flg |= (1<< 0);
   	int onlineDrvCount = disks.size();
   	if (mapSpare) {
   		flg |= (1<< 1);
   	}
   	if (mapVolume) {
   		flg |= (1<< 2);
   	}
   	if (initOnLine) {
   		flg |= (1<< 4);
   	}
   	flg |= (writePolicy<< 5);
	flg |= (assignCtlr<< 7);
   	Tool.setValue(dataBlock, flg, 6, 2);
   	// Shifting by 11 multiplies the size by 2048, so drvSize 10 is written as 20480.
   	Tool.setValue(dataBlock, drvSize<< 11, 8, 4);
   	// Every listed disk counts as an online drive, and the count must fit in one byte.
   	Tool.setValue(dataBlock, onlineDrvCount, 12, 1);
   	Tool.setValue(dataBlock, spareCount, 13, 1);
   	Tool.setValue(dataBlock, 0, 14, 1);	//JBOD type
   	Tool.setValue(dataBlock, reserve, 15, 1);	//internal flag

	// Disk list
	int offset = 16;
	for(int i=0; i< disks.size(); i++) {
	    Disk disk = (Disk) disks.get(i);
	    Tool.setValue(dataBlock, disk.getLogicalChannelNumber(), offset+ i* 4, 1);
	    Tool.setValue(dataBlock, disk.getScsiID(), offset+ 1+ i* 4, 1);
	    Tool.setValue(dataBlock, disk.getByteValue("SCSILUN"), offset+ 2+ i* 4, 1);
	    Tool.setValue(dataBlock, 0, offset+ 3+ i* 4, 1);
	}
	agent.ndPassThrough(cmd.setNewLogicalDrive(dataBlock), outputData,deviceID);
	chkStatus(outputData);
	// The new logical drive ID is returned in bytes 8-11 of the 12-byte reply.
	long ldID = Tool.getLong(outputData, 8, 4);
	// The buffer holds an 8-byte status header followed by the drive record, which is shifted out
	// before building the LogicalDrive342.
	outputData = new byte[8+ 72+ 52];
	getLogicalDrive342(ldID, outputData);
	chkStatus(outputData);
	LogicalDrive342 logicaldrive= new LogicalDrive342(Tool.shiftByte(outputData, 8), this);
	ArrayList logicalDrives= dataManager.getEIObjects(DataManager.LOGICAL_DRIVES);
	logicalDrives.add(logicaldrive);
	return logicaldrive;
    }

    /*
     * Drives one storage controller, chosen by deviceID, through an Agent. Each request is built as a
     * byte block or a CreateEICmd/CreateDataServiceCmd message, sent with ndPassThrough or
     * getControllerConfiguration, and its reply is passed to chkStatus. Create methods follow a fixed
     * order: send the create request, check status, read the new ID from the reply, fetch the full
     * record, wrap it in a data object, and append it to the matching list in the shared DataManager.
     * Delete methods remove the object from its list only after the status check. Most methods are
     * synchronized, so a Device's requests run one at a time.
     */

    public synchronized LogicalDrive347 createAndGetLogicalDrive347 (
            int raidLev, int raidVariation, int raidNLev, int stripeIdx,
            boolean mapLun, boolean mapSpare, boolean mapVolume,
            boolean initOnLine, int writePolicy, int assignCtlr, long drvSize,
            ArrayList disks, int spareCount, int reserve, int index)
            throws AgentException, EIException
    {
        byte[] outputData = new byte[12];
        // The fixed header is 60 bytes, with 4 more bytes per member disk; three disks give a
        // 72-byte block.
        byte[] dataBlock = new byte[60 + 4 * disks.size ()];

        Tool.setValue (dataBlock, 0, 0, 1);
        Tool.setValue (dataBlock, 1, 1, 1);
        Tool.setValue (dataBlock, 0, 2, 2);
        Tool.setValue (dataBlock, 0, 4, 4);
        Tool.setValue (dataBlock, (byte) stripeIdx, 8, 1);
        Tool.setValue (dataBlock, 0, 9, 1);

        int tolMemberDrvCount = disks.size ();
        Tool.setValue (dataBlock, tolMemberDrvCount, 10, 2);
        Tool.setValue (dataBlock, raidLev, 12, 1);
        Tool.setValue (dataBlock, raidVariation, 13, 1);
        Tool.setValue (dataBlock, raidNLev, 14, 2);

        // The size is shifted left by 11, which multiplies it by 2048 before it is written as an
        // 8-byte field; drvSize 3 becomes 6144.
        Tool.setValue (dataBlock, drvSize << 11, 16, 8);

        int flg = 0;
        int addflg = 0;
        int initLdflg = 0;
        if (initOnLine)
            flg |= 1;
        Tool.setValue (dataBlock, flg, 24, 2);

        if (mapLun)
            addflg |= 0x01;
        if (mapSpare)
            addflg |= 0x02;
        if (mapVolume)
            addflg |= 0x04;
        Tool.setValue (dataBlock, addflg, 26, 2);

        // writePolicy fills the low bits and assignCtlr starts at bit 2, so writePolicy must fit
        // in two bits to stay clear of it; writePolicy 1 with assignCtlr 1 gives 1 | 4 = 5.
        initLdflg |= writePolicy;
        initLdflg |= assignCtlr << 2;
        Tool.setValue (dataBlock, initLdflg, 28, 4);
        Tool.setValue (dataBlock, index, 32, 2);
        Tool.setValue (dataBlock, 0, 34, 2);
        Tool.setValue (dataBlock, spareCount, 36, 2);
        Tool.setValue (dataBlock, 0, 38, 1);
        Tool.setValue (dataBlock, reserve, 39, 1);
        Tool.setValue (dataBlock, 0, 40, 16);

        // This count adds spareCount to the member count, while the list at offset 60 holds only
        // the member disks.
        Tool.setValue (dataBlock, tolMemberDrvCount + spareCount, 56, 2);
        // Bytes 58 and 59 hold the start offset of the member list, which is the same 60 used by
        // the loop below.
        Tool.setValue (dataBlock, 60, 58, 2);
        // member drive list start offset
        int offset = 60;
        // Each disk takes 4 bytes: logical channel, SCSI ID, LUN, then a zero byte. Disk i starts
        // at 60 + 4i, so the third disk (i = 2) fills bytes 68 to 71.
        for (int i = 0; i < disks.size (); i++)
        {
            Disk disk = (Disk) disks.get (i);
            Tool.setValue (dataBlock, disk.getLogicalChannelNumber (), offset
                    + i * 4, 1);
            Tool.setValue (dataBlock, disk.getScsiID (), offset + 1 + i * 4, 1);
            Tool.setValue (dataBlock, disk.getByteValue ("SCSILUN"),
                    offset + 2 + i * 4, 1);
            Tool.setValue (dataBlock, 0, offset + 3 + i * 4, 1);
        }
        agent.ndPassThrough (cmd.setNewLogicalDrive347 (dataBlock),
                outputData, deviceID);
        chkStatus (outputData);
        // The controller returns the new drive's ID as 4 bytes at offset 8 of the 12-byte reply.
        long ldID = Tool.getLong (outputData, 8, 4);
        // A new 132-byte buffer receives the full record, and the record is taken from offset 8
        // when the LogicalDrive347 is built.
        outputData = new byte[132];
        getLogicalDrive347 (ldID, outputData);
        chkStatus (outputData);
        LogicalDrive347 logicaldrive =
                new LogicalDrive347 (Tool.shiftByte (outputData, 8), this);
        ArrayList logicalDrives =
                dataManager.getEIObjects (DataManager.LOGICAL_DRIVES);
        logicalDrives.add (logicaldrive);
        return logicaldrive;
    }

    public synchronized LogicalVolume createAndGetLogicalVolume (ArrayList lds,
            int writePolicy, int assign, int raidLev, int index)
            throws AgentException, EIException
    {
        // The block has an 8-byte header plus one 4-byte logical drive ID per member, so two
        // drives give 16 bytes.
        byte[] dataBlock = new byte[8 + 4 * lds.size ()];
        byte[] outputData = new byte[12];
        Tool.setValue (dataBlock, 0, 0, 4);
        Tool.setValue (dataBlock, lds.size (), 4, 1);
        if (!this.support351FW)
            Tool.setValue (dataBlock, 0, 5, 1);
        else
            Tool.setValue (dataBlock, raidLev, 5, 1);

        // writePolicy is shifted to bit 5 and assign to bit 7 of a single byte; writePolicy 2 with
        // assign 1 gives 0x40 | 0x80 = 0xC0.
        Tool.setValue (dataBlock, (writePolicy << 5) | (assign << 7), 6, 1);
        Tool.setValue (dataBlock, 0, 7, 1);
        for (int i = 0; i < lds.size (); i++)
        {
            LogicalDrive ld = (LogicalDrive) lds.get (i);
            Tool.setValue (dataBlock, ld.getLogicalDriveID (), 8 + 4 * i, 4);
        }
        agent.ndPassThrough (cmd.setLogicalVolume (dataBlock), outputData,
                deviceID);
        chkStatus (outputData);
        // The new volume ID is read from offset 8 of the reply and used to fetch the 108-byte
        // volume record.
        long id = Tool.getLong (outputData, 8, 4);

        byte[] data = new byte[108];
        getLogicalVolume (id, data);

        LogicalVolume lv = new LogicalVolume (Tool.shiftByte (data, 8), this);
        dataManager.getEIObjects (DataManager.LOGICAL_VOLUMES).add (lv);
        return lv;
    }

    public synchronized byte[] createAndGetSAS (long SASUid, long ldID,
            int partIdx, long MEOffset, long MESize) throws AgentException,
            EIException
    {

        byte[] out = new byte[76];

        byte[] head = dcmd.getObjIdentifierKnow (objInterfaceIdCode);
        // Offset and size are both multiplied by 2048 before they are sent; MESize 10 becomes
        // 20480.
        MEOffset <<= 11;
        MESize <<= 11;

        getControllerConfiguration (1, 2, dcmd.createSASME (head, SASUid, 0L,
                ldID, partIdx, MEOffset, MESize, 9, 0), out);
        // The status area of the reply starts at offset 16, and the id to read the new object
        // back with is its 8 bytes at offset 8.
        byte[] output = Tool.shiftByte (out, 16);
        chkStatus (output);
        byte[] data = new byte[68];
        // The new SAS is read back with operation 1 and SAS type 1, as BAS and BAT are, and its
        // record is taken from offset 24 of the 68-byte reply.
        getControllerConfiguration (1, 2, dcmd.get_or_deleteObjById (head, 1,
                1, Tool.getByte (output, 8, 8)), data);
        chkStatus (Tool.shiftByte (data, 16));
        SAS sas = new SAS (Tool.shiftByte (data, 24), this);
        dataManager.getEIObjects (DataManager.SASs).add (sas);
        return Tool.shiftByte (data, 24);
    }

    public synchronized void deleteBAS (BAS bas) throws AgentException,
            EIException
    {

        byte[] out = new byte[40];
        byte[] head = dcmd.getObjIdentifierKnow (objInterfaceIdCode);
        // The -1L values fill the ID slots that do not apply; a BAS is named by its SAS ID and its
        // own BAS ID.
        getControllerConfiguration (1, 2, dcmd.get_or_delObj (head, 34, 17, bas
                .getSASId (), -1L, bas.getBASId (), -1L), out);
        chkStatus (Tool.shiftByte (out, 16));

        dataManager.getEIObjects (DataManager.BASs).remove (bas);
    }

    public synchronized void deleteBAT (BAT bat) throws AgentException,
            EIException
    {
        byte[] out = new byte[40];
        byte[] head = dcmd.getObjIdentifierKnow (objInterfaceIdCode);
        // Unlike deleteBAS, this fills all three ID slots: SAS, BAS and BAT.
        getControllerConfiguration (1, 2, dcmd.get_or_delObj (head, 34, 18, bat
                .getSASId (), -1L, bat.getBASId (), bat.getBATId ()), out);
        chkStatus (Tool.shiftByte (out, 16));

        dataManager.getEIObjects (DataManager.BATs).remove (bat);
    }

    public synchronized void deleteHostLun (int chlLogicalNum, int scsiId,
            int lunNum) throws AgentException, EIException
    {
        byte[] outputData = new byte[8];
        agent.ndPassThrough (cmd.deleteScsiLun (chlLogicalNum, scsiId, lunNum),
                outputData, deviceID);
        chkStatus (outputData);

    }

    public synchronized void deleteLogicalDrive (LogicalDrive LD)
            throws AgentException, EIException
    {
        byte[] outputData = new byte[8];

        agent.ndPassThrough (cmd.deleteLogicalDrive (LD.getLogicalDriveID ()),
                outputData, deviceID);
        chkStatus (outputData);
        dataManager.getEIObjects (DataManager.LOGICAL_DRIVES).remove (LD);
    }

    public synchronized void deleteLogicalVolume (LogicalVolume LV)
            throws AgentException, EIException
    {
        byte[] outputData = new byte[8];
        agent.ndPassThrough (cmd.deleteLogicalVolume (LV.getId ()), outputData,
                deviceID);
        chkStatus (outputData);
        dataManager.getEIObjects (DataManager.LOGICAL_VOLUMES).remove (LV);
    }

    public synchronized void deleteSAS (SAS sas) throws AgentException,
            EIException
    {

        byte[] out = new byte[32];
        byte[] head = dcmd.getObjIdentifierKnow (objInterfaceIdCode);
        // A SAS is identified by its SAS ID alone, so the other three ID slots are -1L.
        getControllerConfiguration (1, 2, dcmd.get_or_delObj (head, 34, 1, sas
                .getSASId (), -1L, -1L, -1L), out);
        byte[] output = Tool.shiftByte (out, 16);
        chkStatus (output);

        dataManager.getEIObjects (DataManager.SASs).remove (sas);
    }

    public synchronized void deleteWwn (int entryIndex) throws AgentException,
            EIException
    {
        byte[] outputData = new byte[8];
        agent.ndPassThrough (cmd.deleteWwn (entryIndex), outputData, deviceID);
        chkStatus (outputData);
    }

    public synchronized void driveFormatReadWriteOp (int logicalChannelNumber,
            int scsiId, int scisLun, int operation, int action)
            throws AgentException, EIException
    {
        byte[] outputData = new byte[16];
        agent.ndPassThrough (cmd.getFormatReadWriteTestStatus (
                logicalChannelNumber, scsiId, scisLun, operation, action),
                outputData, deviceID);
        chkStatus (outputData);
    }

    public byte[] fillATA_PassthroughCmdCDB (int dataLength)
    {
        // The 27-byte block starts zeroed, and only the bytes written below carry values.
        byte[] b = new byte[27];
        Arrays.fill (b, (byte) 0);
        b[2] = (byte) 0x02;
        b[4] = (byte) 0x07;
        b[5] = (byte) 0x07;

        b[7] = (byte) 0x07;
        // The length is split into a low byte at index 9 and a high byte at index 11, so only its
        // low 16 bits are kept; 512 gives b[9] = 0x00 and b[11] = 0x02.
        b[9] = (byte) (dataLength & 0xff);
        b[11] = (byte) ((dataLength >> 8) & 0xff);
        b[19] = (byte) 0x92;

        // The loop writes 1 to 7 into the even indexes 6 to 18 and into indexes 20 to 26. It never
        // touches the odd indexes 9 and 11 set above, or index 19.
        for (int i = 0; i < 7; i++)
        {
            b[6 + i * 2] = (byte) (i + 1);
            b[20 + i] = (byte) (i + 1);
        }
        return b;
    }

    public void forceClose ()
    {
        agent.close ();
    }

    public synchronized void forceLock (String pw, int pwIndex)
            throws AgentException
    {
        agent.forceLock (pw, pwIndex, deviceID);
    }

    public Agent getAgent ()
    {
        return this.agent;
    }

    /**
     * Events are read in requests of 1024, starting at the agent's earliest index and stopping
     * once the index reaches curEvtIndex. If the two indexes are already equal, an empty list is
     * returned with no request sent.
     */
    public synchronized List getAllEvents () throws AgentException
    {
        LinkedList evtList = new LinkedList ();
        long getIndex = agent.earliestEvtIndex;
        int addSize = 0;
        System.out.println ("cur index:" + agent.curEvtIndex);
        System.out.println ("getIndex " + getIndex);
        if (getIndex == agent.curEvtIndex)
            return evtList;
        try
        {
            while (getIndex < agent.curEvtIndex)
            {
                System.out.println ("get index:" + getIndex);
                long sIndex = agent.getEvent (getIndex, 1024, evtList, deviceID);
                // addSize first holds the list size from the previous pass and is turned into the
                // number of events just added. If a call returns sIndex 100 and grows the list
                // from 50 to 80, the next read starts at 130.
                addSize = evtList.size () - addSize;
                getIndex = sIndex + addSize;
                addSize = evtList.size ();
                System.out.println ("size:" + evtList.size ());
                System.out.println ("index:" + sIndex);
            }
        }
        catch (AgentException agE)
        {
            // With file_not_exist, the events gathered before the exception are still returned.
            agE.printStackTrace ();
            // file_not_exist ends the read without an error
            if (agE.status != Code.file_not_exist)
            {
                throw agE;
            }
        }

        return evtList;
    }

    public synchronized Event getAnEvent (long index) throws AgentException
    {
        ArrayList evtList = new ArrayList ();
        // Only the first event the agent adds is returned; null means the agent added nothing.
        agent.getEvent (index, 200, evtList, deviceID);
        if (evtList.size () > 0)
            return (Event) evtList.get (0);
        return null;
    }

    public synchronized Disk getAndSetNewDisk (int logicalChlNum, int scsiid,
            int lun) throws AgentException, EIException
    {
        byte[] data = new byte[132];
        getSCSIDriveDevice (logicalChlNum, scsiid, lun, data);
        Disk dsk = new Disk (Tool.shiftByte (data, 8), this);
        dataManager.getEIObjects (DataManager.DISKS).add (dsk);
        return dsk;
    }

    public synchronized LogicalDrive getAndSetNewLogicalDrive (int logicalID)
            throws AgentException, EIException
    {
        byte[] data = new byte[132];
        LogicalDrive ld;
        // Both record layouts use the same 132-byte buffer and start at offset 8; the flag decides
        // which fetch and which class is used.
        if (this.support347FW)
        {
            getLogicalDrive347 (logicalID, data);
            ld = new LogicalDrive347 (Tool.shiftByte (data, 8), this);

        }
        else
        {
            getLogicalDrive342 (logicalID, data);
            ld = new LogicalDrive342 (Tool.shiftByte (data, 8), this);
        }
        dataManager.getEIObjects (DataManager.LOGICAL_DRIVES).add (ld);
        return ld;
    }

    public synchronized LogicalVolume getAndSetNewLogicalVolume (int logicalID)
            throws AgentException, EIException
    {
        byte[] data = new byte[108];
        getLogicalVolume (logicalID, data);
        LogicalVolume lv = new LogicalVolume (Tool.shiftByte (data, 8), this);
        dataManager.getEIObjects (DataManager.LOGICAL_VOLUMES).add (lv);
        return lv;
    }

    public AvOptimizationDescriptor getAvOptDescriptor (int page, int subpage,
            int index) throws AgentException, EIException
    {
        // The descriptor is taken from offset 16 of the 104-byte reply, after chkStatus has run.
        byte[] outputData = new byte[104];
        agent.ndPassThrough (cmd.getPageValidValueList (page, subpage, index),
                outputData, deviceID);
        chkStatus (outputData);

        AvOptimizationDescriptor rc =
                new AvOptimizationDescriptor (Tool
                        .shiftByte (outputData, 16), this);
        return rc;
    }

    public String getBRVersion ()
    {
        // PAGE00 must already be loaded in the DataManager; if getEIObject returns null, this
        // throws NullPointerException. getControllerName handles that case instead.
        PAGE00 p00 = (PAGE00) dataManager.getEIObject (DataManager.PAGE00);
        return p00.getBRVersion ();
    }

    public ArrayList getBackupSchedule (BAS bas) throws AgentException,
            EIException
    {
        ArrayList rc = new ArrayList ();
        byte[] head = dcmd.getObjIdentifierKnow (objInterfaceIdCode);

        // Both IDs start at -1L and are then replaced by the BAS's own SAS and BAS IDs.
        long SASUid = -1L;
        long BASUid = -1L;
        int idlen = 16;
        int type = 17;
        {
            SASUid = bas.getSASId ();
            BASUid = bas.getBASId ();
        }

        String key = "BASBackupSchedule";
        // The buffer covers the reply header, the 16-byte ID and the key, plus 1024 bytes of
        // attribute data. With this 17-character key it is 1093 bytes.
        byte[] out = new byte[36 + idlen + key.length () + 1024];

        getControllerConfiguration (1, 2, dcmd.getObjAttribute (head, type,
                SASUid, -1L, BASUid, -1L, key), out);
        Tool.printHexBytes (out, "getBackupSchedule: ");
        byte[] output = Tool.shiftByte (out, 16);
        chkStatus (output);
        // These offsets are read from the status area, which starts at byte 16 of the reply:
        // available length at 12, attribute length at 16, attribute offset at 18.
        int actualLen = Tool.getInt (output, 12, 2);
        int attriLen = Tool.getInt (output, 16, 2);
        int attriOff = Tool.getInt (output, 18, 2);
        System.out.println ("getBackupSchedule: actual avaiable len:"
                + actualLen + " attribute data len:" + attriLen
                + " attribute data offset:" + attriOff);
        // Each schedule descriptor holds its own length in 2 bytes at offset 2. That length is
        // used to slice out the descriptor and to step to the next one, until the attribute length
        // is used up.
        while (attriLen > 0)
        {
            int desLen = Tool.getInt (output, attriOff + 2, 2);
            BackupSchedule sche = new BackupSchedule (Tool
                    .getByte (output, attriOff, desLen));
            rc.add (sche);
            attriLen -= desLen;
            attriOff += desLen;
        }
        return rc;
    }

    public String getCPUType ()
    {
        PAGE00 p00 = (PAGE00) dataManager.getEIObject (DataManager.PAGE00);
        return p00.getCPUType ();
    }

    public int getCachesize ()
    {
        PAGE00 p00 = (PAGE00) dataManager.getEIObject (DataManager.PAGE00);
        return p00.getCacheSize ();
    }

    public synchronized void getChannelData (int logicalChannelNum, int type,
            int proMajVer, int proMinVer, byte[] outputData)
            throws AgentException, EIException
    {
        agent.ndPassThrough (cmd.getChannelData (logicalChannelNum, type,
                proMajVer, proMinVer), outputData, deviceID);
        chkStatus (outputData);
    }

    public Channel getChannelObject (int logicalID, int driveOrhostMode)
    {
        // Returns the first channel whose logical number matches and which is not a Network
        // channel. The low bit of its mode must equal driveOrhostMode, so only 0 or 1 can match.
        // Returns null when no channel qualifies.
        Channel chl = null;
        ArrayList chls = dataManager.getEIObjects (DataManager.CHANNELS);
        for (Iterator i = chls.iterator (); i.hasNext ();)
        {
            Channel tt = (Channel) i.next ();
            if (tt.getLogicalChannelNumber () == logicalID)
            {
                if (tt.getChannelType () != Channel.Network
                        && ((tt.getChannelMode () & 1) == driveOrhostMode))
                {
                    chl = tt;
                    break;
                }
            }
        }
        return chl;
    }

    public synchronized void getControllerConfiguration (int page, int subpage,
            byte[] outputData) throws AgentException, EIException
    {
        // Sends only the page and subpage, with no input block; callers read the reply from
        // outputData after chkStatus.
        agent.ndPassThrough (cmd.getControllerConfig (page, subpage),
                outputData, deviceID);
        chkStatus (outputData);
    }

    public synchronized void getControllerConfiguration (int page, int subpage,
            byte[] inputData, byte[] outputData) throws AgentException,
            EIException
    {
        // This overload also sends inputData with the request. The SAS, BAS, BAT and backup
        // schedule methods use it with page 1, subpage 2.
        agent.ndPassThrough (cmd.getControllerConfig (page, subpage, inputData),
                outputData, deviceID);
        chkStatus (outputData);
    }

    public String getControllerName ()
    {
        PAGE18 p18 = (PAGE18) dataManager.getEIObject (DataManager.PAGE18);
        // Returns an empty string rather than failing when PAGE18 has not been loaded.
        if (p18 != null)
        {
            return p18.getControllerName ();
        }
        else
            return "";
    }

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
    		if (partList.size() < 2) {//没有分区: one row, the partition over the whole drive
    			// Because j counts only added drives, adding at index j always appends, keeping
    			// the cache order.
    			retLds.add(j++, ld);
    		}
    	}

    	return retLds;
    }

    public synchronized void getGeneralUpdateSeqNum(byte[] outputData) throws AgentException, EIException{
    	byte[] out = new byte[outputData.length + 12];
    	getControllerConfiguration(1, 1, tcmd.getGeneralUpdateSeqNum(), out);
    	System.arraycopy(out, 12, outputData, 0, outputData.length);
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

                for(int i=0; j<neededBlockTotal; i++){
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
            for(int i=0; j<neededBlockTotal; i++){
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
        int percentage = (int) Math.floor(completed * 100L / total);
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
        int percentage = (int) Math.floor(completed * 100L / total);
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
        ret = (int) Math.floor(completed * 100L / total);
        return ret;
    }

    /*
     * Wraps one controller, identified by deviceID, as a source of status and configuration data. Live
     * queries build a request with cmd, tcmd or dcmd and send it through agent.ndPassThrough into a
     * fixed-size buffer. They then call chkStatus on the reply and decode fields at fixed byte offsets
     * with Tool. Cached pages, channels, logical drives and volumes are read from the static
     * dataManager instead, with no request sent. Most live queries are synchronized on the instance,
     * so such calls on one Device run one at a time.
     */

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
        int percentage = (int) Math.floor(100L * completed / total);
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
        int percentage = (int) Math.floor(100L * completed / total);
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
        int percentage = (int) Math.floor(100L * completed / total);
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
        int percentage = (int) Math.floor(100L * completed / total);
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
        ret[1] = (int) Math.floor(100L * completed / total);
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

    /*
     * Sends controller commands through an agent and decodes the fixed-offset replies into numbers,
     * vectors and data objects, storing what it discovers in a shared DataManager. Each query follows
     * the same path: build a request block with cmd, dcmd or tcmd, send it with agent.ndPassThrough or
     * getControllerConfiguration, pass the reply to chkStatus, then read fields at byte offsets. The
     * init methods fill the channel, disk, logical drive, logical volume, SAFTE and SAS/BAS/BAT lists.
     * initAllDisks and initAllSAFTEDevices read the channel list, so initAllChannels should run before
     * them.
     */
    /*
     * This class defines the device object which provides direct control to device.
     */

    /**
     * Sends an 8-byte header: TISL at bytes 0-1, TISO at 2-3, field at 4, zero at 5-7. Fields 0
     * and 12 also carry the task name. Field 0 returns [datatype]. Field 12 returns [count, bytes,
     * datatype, values...] with values read from offset 20. Field 20 returns [count, bytes,
     * datatype, offset, byteLen, values...] with values from offset 24. Any other field returns
     * null. Example: field 12 with count 3 and bytes 2 reads values at 20, 22 and 24 into an array
     * of length 6.
     */
    public synchronized int[] getScheduleValueList(int field)throws AgentException, EIException {
		byte[] output = new byte[1024];
		int TISL = 0;
		int TISO = 0;
		byte[] dataBlock = null;
		
		switch(field) {
		case 0:
		case 12:
			// TISL is the 9-character name length, so the block is 17 bytes and the name is
			// written at index TISO-12 = 8, right after the header.
			TISL = "MediaScan".length();
			TISO = 20;
			dataBlock = new byte[8+TISL];
			tool.Tool.setValue(dataBlock, "MediaScan".getBytes(), TISO-12, TISL);
			break;
		default:
			// With no name, TISL and TISO stay 0 in the header.
			dataBlock = new byte[8];
			break;
		}
		tool.Tool.setValue(dataBlock, TISL, 0, 2);
		tool.Tool.setValue(dataBlock, TISO, 2, 2);
		tool.Tool.setValue(dataBlock, field, 4, 1);//field
		tool.Tool.setValue(dataBlock, 0, 5, 3);//reserved
				
		agent.ndPassThrough(cmd.getScheduledTask(2, dataBlock), output, deviceID);
		
		chkStatus(output);

		int count = 0;
		int bytes = 0;
		int valueList[] = null;
		switch(field) {
		case 12:
			// count*bytes must fit within the 1024-byte output buffer, starting at offset 20.
			count = tool.Tool.getInt(output, 12, 2);
			bytes = tool.Tool.getInt(output, 14, 1);
			valueList = new int[3 + count];
			
			for(int i=0; i < count; i++) {
				valueList[3 + i] = tool.Tool.getInt(output, 20+i*bytes, bytes);
			}
			valueList[0]=count;
			valueList[1]=bytes;
			valueList[2]= tool.Tool.getInt(output, 16, 1); //datatype 
			break;
		case 20:
			count = tool.Tool.getInt(output, 12, 2);
			bytes = tool.Tool.getInt(output, 14, 1);
			valueList = new int[5 + count];
			for(int i=0; i < count; i++) {
				valueList[5 + i] = tool.Tool.getInt(output, 24+i*bytes, bytes);
			}
			valueList[0]=count;
			valueList[1]=bytes;
			valueList[2]= tool.Tool.getInt(output, 16, 2); //datatype 
			valueList[3]= tool.Tool.getInt(output, 18, 2); //offset
			valueList[4]= tool.Tool.getInt(output, 20, 4); //byte len
			break;
		case 0:
			valueList = new int[1];
			valueList[0]= tool.Tool.getInt(output, 12, 1); //datatype 
			break;
		}
		
		return valueList;
	}

	/**
	 * Two round trips. An all-zero request returns a header with the sequence number at 8 and the
	 * task count at 12. A second request passes that sequence and count back to fetch the
	 * descriptors. Element 0 of the returned Vector is always the sequence Integer;
	 * ScheduleDescriptor objects follow. If count is 0, only the sequence is returned.
	 */
	public synchronized Vector getScheduledTaskList()throws AgentException, EIException {
		Vector tasks = new Vector();
		byte[] output = new byte[16];
		byte[] dataBlock = new byte[12];
		tool.Tool.setValue(dataBlock, 0, 0, 4);
		tool.Tool.setValue(dataBlock, 0, 4, 4);
		tool.Tool.setValue(dataBlock, 0, 8, 4);
		
		//get header
		agent.ndPassThrough(cmd.getScheduledTask(0, dataBlock), output, deviceID);
		
		chkStatus(output);
		int seqNum = tool.Tool.getInt(output, 8, 4);
		tasks.add(new Integer(seqNum));//first element: SEQ
		int count = tool.Tool.getInt(output, 12, 4);
		
		//get data
		if( count > 0 ) {
			output = new byte[2048];
			dataBlock = new byte[12];
			tool.Tool.setValue(dataBlock, seqNum, 0, 4);
			tool.Tool.setValue(dataBlock, count, 4, 4);
			tool.Tool.setValue(dataBlock, 0, 8, 4);
			
			agent.ndPassThrough(cmd.getScheduledTask(0, dataBlock), output, deviceID);
			
			chkStatus(output);
			// Descriptors are variable length and their length sits in the byte at offset+2.
			// Example: a first TTL of 24 puts the next descriptor at offset 44.
			int offset = 20;
			for(int i=0; i<count; i++) {
				int TTL = tool.Tool.getInt(output, offset+2, 1);
	    		tasks.add(new ScheduleDescriptor(tool.Tool.getByte(output, offset, TTL), this));
	    		offset+=TTL;
			}
		}
		
		return tasks;
	}

	/**
	 * Reads the cached PAGE00 and sends nothing to the device; that page must already be stored in
	 * dataManager.
	 */
	public int getSerialNum() {
        PAGE00 p00 = (PAGE00) dataManager.getEIObject(DataManager.PAGE00);
        return p00.getSerialNum();
	}

    public synchronized int getServiceStatus()throws AgentException, EIException {
    	byte outputData[] = new byte[8];
		agent.ndPassThrough(cmd.miscGetService(0), outputData, deviceID);
		
		chkStatus(outputData);
		// The service value is the last two bytes of the 8-byte reply.
		int val = tool.Tool.getInt(outputData, 6, 2);
		
		return val;
    }

    /**
     * Anything that is not a SAS is cast to BAS, so other types throw ClassCastException. A SAS
     * query uses type 1, an 8-byte id and BASUid -1. A BAS query uses type 17 and a 16-byte id.
     * Returns null when the attribute length is 0.
     */
    public SpaceThresholdDes getSpaceThreadHold(Object SASorBAS)throws AgentException, EIException {
    	SpaceThresholdDes rc = null;
    	
    	byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
    	String key;
    	long SASUid = -1;
    	long BASUid = -1;
    	int idlen;
    	int type;
    	
    	if(SASorBAS instanceof SAS) {
    		SAS sas = (SAS)SASorBAS;
    		SASUid = sas.getSASId();
    		key = "SASSpaceUtilThresholds";
        	idlen = 8;
        	type = 1;
    	}else {
    		BAS bas = (BAS)SASorBAS;
    		SASUid = bas.getSASId();
    		BASUid = bas.getBASId();
    		key = "BASSpaceAllocThresholds";
        	idlen = 16;
        	type = 17;
    	}

    	// Example: for a SAS the 22-character key gives 36 + 8 + 22 + 1024 = 1090 bytes; for a
    	// BAS, 36 + 16 + 23 + 1024 = 1099.
    	byte[] out = new byte[36 + idlen + key.length() + 1024];
    	this.getControllerConfiguration(1, 2, 
    			dcmd.getObjAttribute(head, type, 
    			SASUid, -1, BASUid, -1, key), out);

    	tool.Tool.printHexBytes(out, "getSpaceThreadHold: ");
    	
    	// As in the init methods, status and field offsets are read from the array returned by
    	// shiftByte(out, 16), not from out itself.
    	byte[] output = tool.Tool.shiftByte(out, 16);
		chkStatus(output);
		
		int actualLen = tool.Tool.getInt(output, 12, 2);
		int attriLen = tool.Tool.getInt(output, 16, 2);
		int attriOff = tool.Tool.getInt(output, 18, 2);
		
		System.out.println("getSpaceThreadHold: actual avaiable len:" + actualLen +
				" attribute data len:" + attriLen +
				" attribute data offset:" + attriOff);

		if(attriLen>0)
			rc = new SpaceThresholdDes(tool.Tool.getByte(output, attriOff, attriLen));
		
    	return rc;
    }

	/**
	 * No parsing is done here: the caller sizes outputData for the requested page and decodes the
	 * raw reply left in it after chkStatus.
	 */
	public synchronized void getStatistics(
			int pageNum, 
			int mode, 
			int pageQualifier, 
			byte parameterTargetQualifier[],
			byte dataQualifier[],
			byte[] outputData)throws AgentException, EIException {
		
		agent.ndPassThrough(cmd.getStatistic(
				pageNum, mode, pageQualifier, parameterTargetQualifier, dataQualifier), 
				outputData, deviceID);
		
		chkStatus(outputData);
	}
	
	public synchronized int getTargetCapabilities(int targetIdentifier)throws AgentException, EIException {
		int rc = 0;
		byte[] output = new byte[44];
		getControllerConfiguration(1, 1, tcmd.getTargetConfiguration(targetIdentifier), output);
		// The capability word is read from offset 32 of the 44-byte reply; initAllSAFTEDevices
		// tests its bit 0 for target 0.
		rc = tool.Tool.getInt(output, 12 + 8 + 12, 2);
		return rc;
	}
	
	/**
	 * Returns [time, zone, boot]: time comes from bytes 16-19, zone from byte 20 and boot from
	 * bytes 8-11. Zone is a Java byte widened to Integer, so raw values above 127 come out
	 * negative.
	 */
	public Vector getTime()throws AgentException, EIException {
		Vector rc = new Vector();
		
		byte[] outputData = new byte[28];
		
		this.agent.ndPassThrough(cmd.getDateTime(), outputData, deviceID);
		
		chkStatus(outputData);

		Long time = new Long(tool.Tool.getLong(outputData, 16, 4));
		Long boot = new Long(tool.Tool.getLong(outputData, 8, 4));
		Integer zone = new Integer(outputData[20]);
		rc.add(time);
		rc.add(zone);
		rc.add(boot);
		
		this.supportDateTime = true;
		
		return rc;
	}
	
	/**
	 * Like the next two getters, this reads the cached PAGE18 and sends no command.
	 */
	public long getUID() {
        PAGE18 p18 = (PAGE18) dataManager.getEIObject(DataManager.PAGE18);
        return p18.getUID();
	}
	
	public String getUIDName() {
        PAGE18 p18 = (PAGE18) dataManager.getEIObject(DataManager.PAGE18);
        return p18.getUIDName();
	}

    public String getVendorName() {
        PAGE18 p18 = (PAGE18) dataManager.getEIObject(DataManager.PAGE18);
        return p18.getVendorName();
    }

	/**
	 * Enumerates the BAS entries of one SAS with a cursor. Each request passes the last BASUid (0
	 * at first), and the status at offset 6 of the shifted reply decides the loop. Status 0 adds
	 * the item and continues, 1 stops without adding, and any other value adds the item and then
	 * stops. Each BAS triggers initAllBAT before the next is fetched. The BAS list must already
	 * exist in dataManager, which initAllSASAndBASAndBAT ensures.
	 */
	private synchronized void initAllBAS(long SASUid)throws AgentException, EIException {
		byte[] out = new byte[92];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		EIObject bas = null;
		byte[] output = null;
		int addiStatus = 0;
		long BASUid = 0;
		ArrayList BASs = dataManager.getEIObjects(dataManager.BASs);
		
		// status 1 means no further item
		while(addiStatus == 0) {
			this.getControllerConfiguration(1, 2, 
					dcmd.get_or_delObj(head, 1, 17, 
							SASUid, -1, BASUid, -1), out);
			output = tool.Tool.shiftByte(out, 16);
			// addiStatus is read before chkStatus runs, so a failing reply still sets the loop
			// condition before the exception propagates.
			addiStatus = tool.Tool.getInt(output, 6, 2);
			chkStatus(output);
			if(addiStatus!=1) {
				bas = new BAS(tool.Tool.shiftByte(output, 8), this);
				BASs.add(bas);
				BASUid = ((BAS)bas).getBASId();
				
				initAllBAT(SASUid, BASUid);
			}
		}
	}
	
	/**
	 * Same cursor walk as initAllBAS, with object type 18, a fixed SAS/BAS pair and BATUid
	 * advancing from 0.
	 */
	private synchronized void initAllBAT(long SASUid, long BASUid)throws AgentException, EIException {
		byte[] out = new byte[68];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		EIObject bat = null;
		byte[] output = null;
		int addiStatus = 0;
		long BATUid = 0;
		ArrayList BATs = dataManager.getEIObjects(dataManager.BATs);
		
		// status 1 means no further item
		while(addiStatus == 0) {
			this.getControllerConfiguration(1, 2, 
					dcmd.get_or_delObj(head, 1, 18, 
							SASUid, -1, BASUid, BATUid), out);
			output = tool.Tool.shiftByte(out, 16);
			addiStatus = tool.Tool.getInt(output, 6, 2);
			chkStatus(output);
			if(addiStatus!=1) {
				bat = new BAT(tool.Tool.shiftByte(output, 8), this);
				BATs.add(bat);
				BATUid = ((BAT)bat).getBATId();
			}
		}
	}
	
	/**
	 * Runs two passes. The first uses mode 2 over the host channels and keeps only Network
	 * channels whose mode has bit 0 set and bit 9 clear. The second uses mode 0 over every channel
	 * and keeps them all. Channels whose query throws EIException are skipped. The drive channel
	 * count is read but not used.
	 */
	public synchronized void initAllChannels()throws AgentException, EIException {
		PAGE00 p00 = getPage00();
		int tolCount = p00.getIntValue("totalchannelcount"); 
		int hostCount = p00.getIntValue("hostchannelcount");
		p00.getIntValue("drivechannelcount");
		ArrayList channels = new ArrayList();
		byte[] data = new byte[8 + 124];
		
		for(int i=0; i < hostCount; i++) {
			try {
				this.getChannelData(i, 2, 0, 2, data);
			}catch(EIException e) {
				continue;
			}
			Channel chl = new Channel(tool.Tool.shiftByte(data, 8), this);
			if(chl.getChannelType()==Channel.Network) {
				// Example: mode 0x001 gives 1 and the channel is kept; mode 0x201 gives 0x201 and
				// it is dropped.
				if((chl.getChannelMode()&0x201) == 1) {
					channels.add(chl);
				}
			}
		}
		for(int i=0; i < tolCount; i++) {
			try {
				this.getChannelData(i, 0, 0, 2, data);
			}catch(EIException e) {
				continue;
			}
			Channel chl = new Channel(tool.Tool.shiftByte(data, 8), this);
			channels.add(chl);
		}
		
		this.dataManager.addData(DataManager.CHANNELS, channels);
	}

	/**
	 * Builds a map from logical channel to alternate logical channel, using channels whose
	 * alternate number is non-negative. It then loads each listed disk whose fourth field is
	 * non-negative. For a disk on a mapped channel, it records the physical number of the channel
	 * that matches the alternate logical number and has mode DRIVE. If no channel list is cached
	 * the map stays empty, so the inner scan never touches the null list.
	 */
	public synchronized void initAllDisks()throws AgentException, EIException {
		ArrayList disks = new ArrayList();
		HashMap altChlMap = new HashMap();//alternate logical channel number
		
		ArrayList channels = dataManager.getEIObjects(dataManager.CHANNELS);
		if(channels!=null) {
			for(int i=0; i<channels.size(); i++) {
				Channel chl = (Channel)channels.get(i);
				if(chl.getAltLogicalChannelNumber()>=0) {
					altChlMap.put(new Integer(chl.getLogicalChannelNumber()),
							new Integer(chl.getAltLogicalChannelNumber()));
				}
			}
		}
		
		int[][] list = getSCSIDriveDeviceList(
				255, 
				255, 
				0);
		byte[] data = new byte[132];
		
		for(int i=0; i < list.length; i++) {
			// Entries with a negative fourth value are skipped without a device query.
			if(list[i][3] >= 0) {
				try {
					this.getSCSIDriveDevice(list[i][0], list[i][1], list[i][2], 
							data);
				}catch(EIException e) {
					continue;
				}
				Disk dsk = new Disk(tool.Tool.shiftByte(data, 8), this);
				//check for alternate logical channel
				Iterator altCh = altChlMap.keySet().iterator();
				while(altCh.hasNext()) {
					Integer altLogiCh = (Integer)altCh.next();
					if(dsk.getLogicalChannelNumber() == altLogiCh.intValue()) {
						for(int j=0; j<channels.size(); j++) {
							Channel chl = (Channel)channels.get(j);
							if(chl.getLogicalChannelNumber() == ((Integer)altChlMap.get(altLogiCh)).intValue() &&
									chl.getChannelMode() == Channel.DRIVE)
								dsk.setAltPhyChannelNum(chl.getPhysicalChannelNumber());
						}
					}
				}
				disks.add(dsk);
			}
		}
		
		this.dataManager.addData(DataManager.DISKS, disks);
	}

	/**
	 * The request and the parser both follow support347FW, so the 132-byte reply is always decoded
	 * by the matching LogicalDrive class.
	 */
	public synchronized void initAllLogicalDrives()throws AgentException, EIException {
		ArrayList logicalDrives = new ArrayList();
		long[] list = getLogicalDriveList(0);
		byte[] data = new byte[132];
		
		for(int i=0; i < list.length; i++) {
			try {
				if(support347FW)
					this.getLogicalDrive347(list[i], data);
				else
					this.getLogicalDrive342(list[i], data);
			}catch(EIException e) {
				continue;
			}
			
			EIObject logicaldrive;
			if(support347FW)
				logicaldrive = new LogicalDrive347(tool.Tool.shiftByte(data, 8), this);
			else
				logicaldrive = new LogicalDrive342(tool.Tool.shiftByte(data, 8), this);
			
			logicalDrives.add(logicaldrive);
		}
		
		this.dataManager.addData(DataManager.LOGICAL_DRIVES, logicalDrives);
	}

	public synchronized void initAllLogicalVolumes()throws AgentException, EIException {
		ArrayList logicalVolumes = new ArrayList();
		long[] list = getLogicalVolumeList();
		
		for(int i=0; i < list.length; i++) {
			// A fresh buffer is allocated on each pass, so no bytes carry over from the previous
			// volume.
			byte[] data = new byte[108];
			try {
				this.getLogicalVolume(list[i], data);
			}catch(EIException e) {
				continue;
			}
			EIObject lv = new LogicalVolume(tool.Tool.shiftByte(data, 8), this); 
			logicalVolumes.add(lv);
		}
		
		this.dataManager.addData(DataManager.LOGICAL_VOLUMES, logicalVolumes);
	}
	
	/**
	 * Clears the map, then stops early if target 0 lacks capability bit 0 or there are no unit
	 * descriptors. Type-3 units get increasing I2C indexes. Type-4 units get increasing SES
	 * indexes, but a type-4 unit on a SATA, SAS or PATA channel takes index 0 and shifts the
	 * type-4 units already in the map up by one. Only units of type 4 or lower that have devices
	 * are stored.
	 */
	public synchronized void initAllSAFTEDevices(ConcurrentHashMap SAFTEDevices)throws AgentException, EIException {
		int I2CIndex = 0;
		int SESIndex = 0;
		
		SAFTEDevices.clear();
		int unitDescriptor[];
		goahead:
		{
			if((getTargetCapabilities(0) & 1) != 1)
				break goahead;
				
			unitDescriptor = getLogicalUnitDescriptor();
			if(unitDescriptor == null)
				break goahead;
				
			for(int i=0; i<unitDescriptor.length; i++) {
				byte[] unitConfig = new byte[512];
				getLogicalUnitConfiguration(unitDescriptor[i], unitConfig);
				SAFTEUnit unit = new SAFTEUnit(unitConfig, unitDescriptor[i]);
				if(unit.typeCode == 3) {
					unit.I2CIndex = I2CIndex++;
				}else if(unit.typeCode == 4) {
					//find if the enclosure service unit belong to controller
					ArrayList chls = dataManager.getEIObjects(DataManager.CHANNELS);
					boolean isEnclosure = false;
					for(int c=0; chls!=null && c<chls.size(); c++) {
						Channel chl = (Channel)chls.get(c);
						if(chl.getPhysicalChannelNumber() == unit.channelNum) {
							int chlType = chl.getChannelType();
							if(chlType == Channel.SATA || 
									chlType == Channel.SAS ||
									chlType == Channel.PATA) {
								isEnclosure = true;
								break;
							}
						}
					}
					unit.SESIndex = SESIndex;
					// Example: external units A and B get 0 and 1. A third unit C on a SATA
					// channel becomes 0, while A and B become 1 and 2. Only units already added to
					// the map are shifted.
					if(isEnclosure && SESIndex>0) {
						unit.SESIndex = 0;
						Iterator units = SAFTEDevices.keySet().iterator();
						while(units.hasNext()) {
							SAFTEUnit myUnit = (SAFTEUnit)units.next();
							if(myUnit.typeCode == 4) {
								++myUnit.SESIndex;
							}
						}
					}
					SESIndex++;
				}
				
				if(unit.typeCode <= 4) {
					int deviceDescriptor[] = getDeviceDescriptor(
							unitDescriptor[i]);
					// A unit with no device descriptors is skipped and never added to the map.
					if(deviceDescriptor == null)
						continue;
					
					for(int j=0; j < deviceDescriptor.length; j++) {
						byte[] deviceConfig = new byte[512];
						getDeviceConfiguration(deviceDescriptor[j], deviceConfig);
						SAFTEDevice device = new SAFTEDevice(deviceConfig, deviceDescriptor[j], unit).getDevice();
						getDeviceStatus(device);
						try {
							// A missing FRU ID is tolerated; the device is still added without it.
							getDeviceConfigurationFruId(device);
						}catch(EIException ee) {
							//ignore FRU ID, not all has
						}
						
						try {
							CopyOnWriteArrayList values = (CopyOnWriteArrayList) SAFTEDevices.get(unit);
							
							if(values == null) {
								values = new CopyOnWriteArrayList();
								SAFTEDevices.put(unit, values);
							}
							values.add(device);
						}catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Fills the SAFTEDevices field; the synchronized overload does the work.
	 */
	public void initAllSAFTEDevices()throws AgentException, EIException {
		initAllSAFTEDevices(SAFTEDevices);
	}
	
	/**
	 * Makes sure the SAS, BAS and BAT lists exist in dataManager and are empty. Existing lists are
	 * cleared in place, so holders of those references see the new contents. SAS entries are then
	 * enumerated with the same cursor scheme as initAllBAS, each descending into its BAS and BAT
	 * entries, so all three lists fill depth-first.
	 */
	public synchronized void initAllSASAndBASAndBAT()throws AgentException, EIException {
		byte[] out = new byte[68];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		EIObject sas = null;
		byte[] output = null;
		int addiStatus = 0;
		long sasId = 0;
		ArrayList SASs = dataManager.getEIObjects(dataManager.SASs);
		if(SASs== null) {
			SASs = new ArrayList();
			dataManager.addData(dataManager.SASs, SASs);
		}else
			SASs.clear();
		ArrayList BASs = dataManager.getEIObjects(dataManager.BASs);
		if(BASs== null) {
			BASs = new ArrayList();
			dataManager.addData(dataManager.BASs, BASs);
		}else
			BASs.clear();
		ArrayList BATs = dataManager.getEIObjects(dataManager.BATs);
		if(BATs== null) {
			BATs = new ArrayList();
			dataManager.addData(dataManager.BATs, BATs);
		}else
			BATs.clear();
		
		// status 1 means no further item
		while(addiStatus == 0) {
			this.getControllerConfiguration(1, 2, 
					dcmd.get_or_delObj(head, 1, 
							1, 
							sasId, -1, -1, -1), out);
			output = tool.Tool.shiftByte(out, 16);
			addiStatus = tool.Tool.getInt(output, 6, 2);
			chkStatus(output);
			if(addiStatus!=1) {
				sas = new SAS(tool.Tool.shiftByte(output, 8), this);
				SASs.add(sas);
				sasId = ((SAS)sas).getSASId();
				
				initAllBAS(sasId);
			}
		}
	}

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
    /*
     * Most reply buffers are checked with chkStatus or chkIssueScsiCmdStatus before any field is read,
     * so a failed status stops parsing before it starts.
     */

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

    /*
     * Device sends commands to one controller, addressed by deviceID, through a shared Agent and
     * checks each reply. Most methods either build a command with CreateEICmd and pass it to
     * agent.ndPassThrough with an output buffer sized for the reply, then call chkStatus, or build a
     * general-target or data-service command and pass it to getControllerConfiguration, then read its
     * status at offset 16 of a 24-byte reply. setAgent must run first, because it stores the agent and
     * creates the three command builders that every other method uses. Most methods are synchronized,
     * so on one Device only one command exchange runs at a time. Many data blocks are index/mask/value
     * triplets of 4 bytes each.
     */
	//--------------------------------------------------------
	public synchronized int[] miscSaveRestoreCfgData(int operation, boolean supportRestorePSWD, int opModifier) 
		throws AgentException, EIException
	{
		// The same 16-byte buffer is reused for the start call and every poll; status is read from
		// bytes 4-5 and adStatus from bytes 6-7.
		byte[] outputData = new byte[16];
		agent.ndPassThrough(cmd.miscSaveRestoreCfgData(operation, supportRestorePSWD, opModifier), 
		  outputData, this.deviceID);
		int[] rc = new int[2];
		int status = Tool.getInt(outputData,4,2);
		int adStatus = -1;
		rc[0]=status;
		rc[1]=adStatus;
		// A failed start returns right away with adStatus still -1, so a caller can tell that no
		// polling happened.
		if(status != 0) return rc;
		// poll until the operation is no longer in progress
		do {
			agent.ndPassThrough(cmd.miscSaveRestoreCfgDataPollStatus(), 
			  outputData, this.deviceID);
			status = Tool.getInt(outputData,4,2);
			adStatus = Tool.getInt(outputData,6,2);
		}while ((status == 0) && (adStatus==1)); 
		
		rc[0]=status;
		rc[1]=adStatus;
		return rc;
	}

	/**
	 * 
	 * @param recordType Request 1-Sn, 2-Mc, 3-Sn+Mc, 4-FruId, 5-Sn+FruId, 6-Mc+FruId, 7-All
	 * @param operation
	 * @param maxRecordLength - 16 bits.
	 * @param offset - 32 bits
	 * @param totalLength length of the record data following the 16-byte header
	 * @return map with key 0: Sn, 1: Mc, 2: FruId
	 * @throws AgentException, EIException
	 */

	public synchronized HashMap miscUploadSnOrMcOrFruId(int recordType, int operation, 
		 				int maxRecordLength, int offset, int totalLength)
		throws AgentException, EIException
	{
		// The reply is a 16-byte header followed by the records. The caller must pass a
		// totalLength large enough for every record that recordType asks for.
		byte[] outputData = new byte[16+totalLength];
		
		agent.ndPassThrough(
				cmd.miscUploadSnOrMcOrFruId(recordType, 
		        operation, maxRecordLength, offset),
				outputData, this.deviceID);
		chkStatus(outputData);

		//THE OUTPUT DATA
		int Sn = 0;
		byte[] Mc = null;
		byte[] FruId = null;
		
		// Records follow the header in the order Sn, Mc, FruId. Sn is 4 bytes, Mc is a 1-byte
		// length and its bytes, and FruId is a 4-byte length and its bytes. A recordType outside
		// 1-7 leaves all three at their defaults.
		switch(recordType) {
		case 1: 
			Sn = Tool.getInt(outputData,16,4);
			break;
		case 2: 
			Mc = new byte[Tool.getInt(outputData,16,1)];
			Mc = Tool.getByte(outputData, 17, Tool.getInt(outputData,16,1));					
			break;
		case 3: 
			Sn = Tool.getInt(outputData,16,4);
			Mc = new byte[Tool.getInt(outputData,20,1)];
			Mc = Tool.getByte(outputData, 21, Tool.getInt(outputData,20,1));
			break;
		case 4:
			FruId = new byte[Tool.getInt(outputData,16,4)];
			FruId = Tool.getByte(outputData, 20, Tool.getInt(outputData,16,4));
			break;
		case 5: 
			Sn = Tool.getInt(outputData,16,4);
			FruId = new byte[Tool.getInt(outputData,20,4)];
			FruId = Tool.getByte(outputData, 24, Tool.getInt(outputData,20,4));
			break;
		case 6:
			Mc = new byte[Tool.getInt(outputData,16,1)];
			Mc = Tool.getByte(outputData, 17, Tool.getInt(outputData,16,1));					
			// In case 6, Mc starts at 16. If its length byte is 5, the Mc bytes are 17-21, the
			// FruId length is at 22-25, and the FruId data starts at 26.
			FruId = new byte[Tool.getInt(outputData,17+Tool.getInt(outputData,16,1),4)];
			FruId = Tool.getByte(outputData, 17+Tool.getInt(outputData,16,1)+4, Tool.getInt(outputData, 17+Tool.getInt(outputData,16,1),4));
			break;
		case 7: 
			Sn = Tool.getInt(outputData,16,4);
			Mc = new byte[Tool.getInt(outputData,20,1)];
			Mc = Tool.getByte(outputData, 21, Tool.getInt(outputData,20,1));
			// In case 7, Sn takes bytes 16-19 and the Mc length is at 20. If that length is 3, Mc
			// is 21-23, the FruId length is 24-27, and the data starts at 28.
			FruId = new byte[Tool.getInt(outputData,21+Tool.getInt(outputData,20,1),4)];
			FruId = Tool.getByte(outputData, 21+Tool.getInt(outputData,20,1)+4, Tool.getInt(outputData, 21+Tool.getInt(outputData,20,1),4));
			break;
		}

		// All three keys are always present. A record that was not requested appears as Sn 0, or
		// as a null Mc or FruId.
		HashMap dataList = new HashMap();
		dataList.put(new Integer(0), new Integer(Sn));
		dataList.put(new Integer(1), Mc);
		dataList.put(new Integer(2), FruId);
		return dataList;

	}
	
	public synchronized void readEvent(int source, int severity, int index) 
		throws AgentException, EIException
	{
		// Only the status in the reply is checked. Nothing else from the 256-byte buffer reaches
		// the caller.
		byte[] outputData = new byte[256];
		
		agent.ndPassThrough(
				cmd.readEvent(source, severity, index),
				outputData, this.deviceID);
		chkStatus(outputData); 
		return;
	}

	/**
	 * 
	 * @param modeFlag, if the flag is 1, the logicalChannelNumber, scsiId, scisLun are valid.
	 * @throws AgentException, EIException
	 */
	public synchronized void readWriteTestDrive(int logicalChannelNumber, 
		int scsiId, int scisLun, int operation, int action, 
		int modeFlag)
		throws AgentException, EIException
	{
		// The 8-byte reply carries only the status that chkStatus examines.
		byte[] outputData = new byte[8];
		agent.ndPassThrough(
				cmd.readWriteTestDrive(logicalChannelNumber,
		  scsiId, scisLun, operation, action, modeFlag),
		  outputData, this.deviceID);
		chkStatus(outputData);
		return;
	}
	
	public synchronized  EIObject refreshEIObjectData(EIObject old) 
		throws AgentException, EIException
	{
		EIObject newOne = null; 
		// Indexes 1-9 and 17 reread a page through updatePageData with two fixed numbers. Indexes
		// 10-15 cast old to the matching subclass, so a mismatched object throws
		// ClassCastException. Any other index, such as 16, returns null.
		switch(old.dataIndex)
		{
		case 1: newOne = updatePageData(old, 0,0);
			break;
		case 2: newOne = updatePageData(old, 1,8);
			break;
		case 3: newOne = updatePageData(old, 2,1);
			break;
		case 4: newOne = updatePageData(old, 3,1);
			break;
		case 5: newOne = updatePageData(old, 4,1);
			break;
		case 6: newOne = updatePageData(old, 5,1);
			break;
		case 7: newOne = updatePageData(old, 5,2);
			break;
		case 8: newOne = updatePageData(old, 6,1);
			break;
		case 9: newOne = updatePageData(old, 6,2);
			break;
		case 10: newOne = updateChannelData((Channel)old);
			break;
		case 11: newOne = updateDiskData((Disk)old);
			break;
		case 12: newOne = updateLogicalDriveData((LogicalDrive)old);
			break;
		case 13: newOne = updateLogicalVolumeData((LogicalVolume)old);
			break;
		case 14: newOne = updatePeripheralDeviceData((PeripheralDevice)old);
			break;
		case 15: newOne = updateLogicalDriveData((LogicalDrive)old);
			break;
		case 17: newOne = updatePageData(old, 2,4);
		break;

		}
		return newOne;
	}

	public synchronized void register() throws AgentException {
		// Registers this deviceID with the agent.
		agent.register(deviceID);
	}

	// clears all event listeners
	public synchronized void removeAllEvtListener() {
		agent.removeAllEvtListener();
		return;
	}

	// removes one event listener
	public synchronized void removeEvtListener(Observer observer) {
		agent.removeEvtListener(observer);
		return;
	}
	
	public synchronized void scanScsiDevice(int logicalChannelNumber, 
		int scsiId, int scsiLun, int operation)
		throws AgentException, EIException
	{ 
		byte[] outputData = new byte[8];
		agent.ndPassThrough(
				cmd.scanScsiDevice(logicalChannelNumber,
		  scsiId, scsiLun, operation),
		  outputData, this.deviceID);
		chkStatus(outputData);
		return;
	}
	
	/**
	 * Not synchronized. Each call replaces all three command builders, and every other method
	 * relies on them, so this must run before them.
	 */
	public void setAgent(Agent agent) {
		this.agent = agent;
		cmd = new CreateEICmd();
		tcmd = new CreateGeneralTargetCmd();
		dcmd = new CreateDataServiceCmd();
	}
	public synchronized void setAssociateSingleDrive(int logicalDriveId, 
	int writePolicy, int assignCtlr, Disk disk)
		throws AgentException, EIException
	{
		// Layout: bytes 0-3 are the drive id, 4 the type, 5 the priority, 6-7 the flags, 8-11 the
		// reserved space, 12 the disk count, and 13-15 padding. One 4-byte disk entry follows:
		// channel, id, LUN and 0.
		byte[] dataBlock = new byte[20];
		byte[] outputData = new byte[12];
		Tool.setValue(dataBlock, logicalDriveId, 0, 4);
		Tool.setValue(dataBlock, 0, 4, 1); //type = 0.
		Tool.setValue(dataBlock, 0, 5, 1); //priority = 0.
		int flg = 0;
		// writePolicy is shifted to bit 5 and assignCtlr to bit 7. For example, writePolicy 1 and
		// assignCtlr 1 give 0x20 | 0x80 = 0xA0.
		flg |= (writePolicy << 5);
		flg |= (assignCtlr << 7);
		Tool.setValue(dataBlock, flg, 6, 2); //flag: write policy and assigned controller.
		Tool.setValue(dataBlock, 0, 8, 4); //reserved space = 0.
		dataBlock[12] = 1;
		//add one disk to logicalDrive.
		dataBlock[13] = 0x00; 
		dataBlock[14] = 0x00;
		dataBlock[15] = 0x00;
		dataBlock[16] = (byte)disk.getLogicalChannelNumber();
		dataBlock[17] = (byte)disk.getScsiID();
		dataBlock[18] = (byte)disk.getScsiLun();
		dataBlock[19] = 0x00;
		// This is the same setNewLogicalDrive command that setDisassociateSingleDrive sends with a
		// disk count of 0.
		agent.ndPassThrough(cmd.setNewLogicalDrive(dataBlock), 
		  outputData, this.deviceID);
		chkStatus(outputData);
		return;		
	}
	public void setBackupSchedule(BAS bas)
	throws AgentException, EIException{
		byte[] head = 
			dcmd.getObjIdentifierKnow(
				objInterfaceIdCode);
		long SASUid = -1;
		long BASUid = -1;
		int idlen = 16;
		// This local type hides the field type; 17 is passed to setObjAttribute.
		int type = 17;

		SASUid = bas.getSASId();
		BASUid = bas.getBASId();
		String key = "BASBackupSchedule";
		byte[] attri = null;
	    try
	    {
	      ByteArrayOutputStream bs = new ByteArrayOutputStream();
	      // Each schedule's toListData bytes are appended in iteration order, forming one
	      // attribute value.
	      Iterator i = bas.backups.iterator();

	      while(i.hasNext())
	      {
	        BackupSchedule bak =(BackupSchedule)i.next();
	        bs.write(bak.toListData());
	      }
	      attri = bs.toByteArray();
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    	attri = new byte[0];
	    }
		Tool.printHexBytes(attri, "setBackupSchedule attri: ");
		byte[] out = new byte[24];
		// The data-service attribute command goes through getControllerConfiguration with
		// arguments 1 and 2 into a 24-byte reply.
		getControllerConfiguration(1, 2, 
			dcmd.setObjAttribute(head, type, SASUid, 
			-1L, BASUid, -1L, 
			key, attri), out);
		// chkStatus gets the reply shifted by 16 bytes, which is the same offset where
		// setDeviceConfiguration reads its status.
		byte[] output = Tool.shiftByte(out, 16);
		chkStatus(output);
	}
	public synchronized void setChannelParameter(
	Channel chl, int index, int mask, int value)
		throws AgentException, EIException
	{
		// The block is a single triplet. Mask 0 is sent unchanged.
		byte[] dataBlock = new byte[12];
		byte[] outputData = new byte[8];
		Tool.setValue(dataBlock, index, 0, 4); //index
		Tool.setValue(dataBlock, mask, 4, 4); //mask
		Tool.setValue(dataBlock, value, 8, 4); //value
		// This call addresses the channel by its physical number, while the SCSI id setters below
		// use the logical number.
		agent.ndPassThrough(cmd.setChannelData(
		  chl.getPhysicalChannelNumber(), 0, 0, 1, dataBlock), 
		  outputData, this.deviceID); //set global channel data.
		chkStatus(outputData);
		return;		
	}
	public void setChannelScsiIdInMap(Channel chl, byte[] idMap)
	throws AgentException, EIException 
	{ 
        //idMap[0] is written at index 0x04, idMap[1] at index 0x05.
		byte[] dataBlock = null;
		byte[] outputData = new byte[8];
		// Bit 0 of the channel mode picks the layout. With 0, each id gets its own triplet:
		// idMap[1] at index 0x05 first when present, then idMap[0] at 0x04. With 1, the raw idMap
		// bytes become the 0x04 value.
		if((chl.getChannelMode() & 1) == 0){
			int offset = 0;
			if(idMap.length == 2){
				dataBlock = new byte[24];
				Tool.setValue(dataBlock, 0x05, 0, 4); //index
				Tool.setValue(dataBlock, 0, 4, 4); //mask
				Tool.setValue(dataBlock, idMap[1], 8, 4); //value
				offset = 12;
			}else dataBlock = new byte[12];

			Tool.setValue(dataBlock, 0x04, offset, 4); //index
			Tool.setValue(dataBlock, 0, offset + 4, 4); //mask
			Tool.setValue(dataBlock, idMap[0], offset + 8, 4); //value
		}else {
			dataBlock = new byte[12];
			Tool.setValue(dataBlock, 0x04, 0, 4); //index
			Tool.setValue(dataBlock, 0, 4, 4); //mask
			Tool.setValue(dataBlock, idMap, 8, idMap.length); //value
		}
		// The type sent is 1 or 2, derived from the same mode bit that chose the layout above.
		int type = (chl.getChannelMode() & 1) +1;
		agent.ndPassThrough(cmd.setChannelData(
		  chl.getLogicalChannelNumber(), type, 1, 1, dataBlock), 
		  outputData, this.deviceID);
		chkStatus(outputData);
		return;		
	}

	public synchronized void setChannelScsiIds(
	Channel chl, int[] pids, int[] sids)
	throws AgentException, EIException
	{
		int pidMap = 0, sidMap = 0, base = 0;
		byte[] dataBlock = null;
		byte[] outputData = new byte[8];
		// In this layout only sids[0] and pids[0] are used. pids must be non-null and non-empty
		// here, while sids may be null or empty.
		if((chl.getChannelMode() & 1) == 0){
			int offset = 0;
			if(sids != null && sids.length > 0){
				dataBlock = new byte[24];
				Tool.setValue(dataBlock, 0x05, 0, 4); //index
				Tool.setValue(dataBlock, 0, 4, 4); //mask
				Tool.setValue(dataBlock, sids[0], 8, 4); //value
				offset = 12;
			}else dataBlock = new byte[12];

			Tool.setValue(dataBlock, 0x04, offset, 4); //index
			Tool.setValue(dataBlock, 0, offset + 4, 4); //mask
			Tool.setValue(dataBlock, pids[0], offset + 8, 4); //value
		}else {
			// each id sets one bit within its group of 16 ids
			for(int i = 0; (pids != null) && (i < pids.length); i++){
				base = (int)Math.ceil(pids[i] / 16);
				pidMap |= 1 << (pids[i] - base * 16);
			}
			for(int i = 0; (sids != null) && (i < sids.length); i++){
				base = (int)Math.ceil(sids[i] / 16);
				sidMap |= 1 << (sids[i] - base * 16);
			}

			// Fiber channels get a second triplet, so the block grows to 24 bytes.
			if((chl.getChannelType() & 0x3f) == Channel.FIBER) dataBlock = new byte[24];
			else dataBlock = new byte[12];

			Tool.setValue(dataBlock, 0x04, 0, 4); //index
			Tool.setValue(dataBlock, 0, 4, 4); //mask
			// The primary and secondary bit maps share one 4-byte value field: pidMap in bytes 8-9
			// and sidMap in 10-11.
			Tool.setValue(dataBlock, pidMap, 8, 2); //value
			Tool.setValue(dataBlock, sidMap, 10, 2); //value

			if((chl.getChannelType() & 0x3f) == Channel.FIBER){
				Tool.setValue(dataBlock, 0x03, 12, 4); //index
				Tool.setValue(dataBlock, 0, 16, 4); //mask
				// base is whatever the last loop iteration left, taken from sids if any exist and
				// otherwise from pids. For example, base 1 is written as 1<<5 = 32.
				Tool.setValue(dataBlock, base<<5, 20, 4); //value
			}
		}
		int type = (chl.getChannelMode() & 1) +1;
		agent.ndPassThrough(cmd.setChannelData(
		  chl.getLogicalChannelNumber(), type, 1, 1, dataBlock), 
		  outputData, this.deviceID);
		// The reply is dumped before chkStatus, so it is logged even when the status check throws.
		Debug.println(outputData, "set channel");
		chkStatus(outputData);
		return;		
	}
	
	public synchronized void setDateTime(
		byte[] dataBlock)
		throws AgentException,EIException
	{
		byte[] outputData = new byte[8];
		// The caller's dataBlock goes to the builder unchanged, so its format is whatever
		// cmd.setDateTime expects.
		agent.ndPassThrough(cmd.setDateTime(dataBlock), 
		  outputData, this.deviceID);
		chkStatus(outputData);
		return;
	}
	
	public synchronized void setDeviceConfiguration(int type, int descriptor, 
		int index, long value)
		throws AgentException, EIException
	{
		byte[] out = new byte[24];
		getControllerConfiguration(1, 
			1, tcmd.setDeviceConfiguration(type, 
			descriptor, index, value), out);
		// The status at offset 16 is accepted when it is 0 and also when it equals index. Any
		// other value throws.
		int status = Tool.getInt(out, 16, 2);
		if((status!=0) && (status!=index)) {
			throw new EIException(1, 
				"General Targent Set Cmd Error");
			}
		return;
	}
	
	public synchronized void setDeviceConfigurationFruId(int descriptor,
	byte[] FruId) throws AgentException, EIException
	{
		// Three steps share one reply buffer: announce the length, send the FRU-ID bytes, then
		// finish with 0. A nonzero status at offset 16 throws at once and skips the remaining
		// steps. A null FruId fails at FruId.length before anything is sent.
		byte[] out = new byte[24];
		getControllerConfiguration(1, 
			1, tcmd.setDeviceConfigurationFruId(
			34,
			descriptor, FruId.length), out);
		int status = Tool.getInt(out, 16, 2);
		if(status!=0) throw new EIException(1, 
			"General Targent Set FRU-ID First Cmd Error");

		getControllerConfiguration(1, 
			1, tcmd.setDeviceConfigurationFruId(
			34,
			descriptor, FruId), out);
		status = Tool.getInt(out, 16, 2);
		if(status!=0) throw new EIException(1, 
			"General Targent Set FRU-ID Subsequent Cmd Error");

		getControllerConfiguration(1, 
			1, tcmd.setDeviceConfigurationFruId(
			34,
			descriptor, 0), out);
		status = Tool.getInt(out, 16, 2);
		if(status!=0) throw new EIException(1, 
			"General Targent Set FRU-ID finish Cmd Error");
	}
	public synchronized void setDisassociateSingleDrive(LogicalDrive LD)
		throws AgentException, EIException
	{
		// The layout matches setAssociateSingleDrive, but the flags are 0, the disk count is 0 and
		// no disk entry follows.
		byte[] dataBlock = new byte[16];
		byte[] outputData = new byte[12];
		Tool.setValue(dataBlock, LD.getId(), 0, 4);
		Tool.setValue(dataBlock, 0, 4, 1); //type = 0.
		Tool.setValue(dataBlock, 0, 5, 1); //priority = 0.
		Tool.setValue(dataBlock, 0, 6, 2); //flag
		Tool.setValue(dataBlock, 0, 8, 4); //reserved space = 0.
		dataBlock[12] = 0;
		dataBlock[13] = 0x00; 
		dataBlock[14] = 0x00;
		dataBlock[15] = 0x00;
		
		agent.ndPassThrough(cmd.setNewLogicalDrive(dataBlock), 
		  outputData, this.deviceID);
		chkStatus(outputData);
		return;		
	}
	public synchronized void setDiskClone(
		boolean replace,
		int beClonedLogicalChannelNumber, int beClonedScsiId, int beClonedScsiLun,
		int freeDiskLogicalChannelNumber, int freeDiskScsiId, int freeDiskScsiLun)
		throws AgentException, EIException
	{
		byte[] outputData = new byte[8];
		byte[] dataBlock = new byte[15];
		// The operation byte is 1 for replace and 0 otherwise. Bytes 4-6 identify the disk to
		// clone.
		if(replace == true) Tool.setValue(dataBlock, 0x01, 0, 1); //dataBlock[0] = operation.
		else Tool.setValue(dataBlock, 0x00, 0, 1); //dataBlock[0] = operation.
		Tool.setValue(dataBlock, 0, 1, 3); //dataBlock[1-3] = reserved = 0.
		Tool.setValue(dataBlock, beClonedLogicalChannelNumber, 4, 1);
		Tool.setValue(dataBlock, beClonedScsiId, 5, 1);
		Tool.setValue(dataBlock, beClonedScsiLun, 6, 1);
		Tool.setValue(dataBlock, 0, 7, 1);
		Tool.setValue(dataBlock, 0xffffffff, 8, 1);
		Tool.setValue(dataBlock, 0, 9, 3);
		// Clone, copy-and-replace and its abort all travel through setLogicalDiskRebuild with
		// first argument 0. Only the operation byte and the block contents distinguish them.
		agent.ndPassThrough(cmd.setLogicalDiskRebuild(0,
		  dataBlock), outputData, this.deviceID);
		chkStatus(outputData);
		return;
	}
	public synchronized void setDiskCopyAndReplace(
		int beCopiedLogicalChannelNumber, int beCopiedScsiId, int beCopiedScsiLun,
		int freeDiskLogicalChannelNumber, int freeDiskScsiId, int freeDiskScsiLun)
		throws AgentException, EIException
	{
		byte[] outputData = new byte[8];
		byte[] dataBlock = new byte[12];
		// Operation 0x03. Bytes 4-6 name the source disk and bytes 8-10 the free disk as channel,
		// id and LUN. Bytes 7 and 11 are zero.
		Tool.setValue(dataBlock, 0x03, 0, 1); //dataBlock[0] = operation.
		Tool.setValue(dataBlock, 0, 1, 3); //dataBlock[1-3] = reserved = 0.
		Tool.setValue(dataBlock, beCopiedLogicalChannelNumber, 4, 1);
		Tool.setValue(dataBlock, beCopiedScsiId, 5, 1);
		Tool.setValue(dataBlock, beCopiedScsiLun, 6, 1);
		Tool.setValue(dataBlock, 0, 7, 1);
		Tool.setValue(dataBlock, freeDiskLogicalChannelNumber, 8, 1);
		Tool.setValue(dataBlock, freeDiskScsiId, 9, 1);
		Tool.setValue(dataBlock, freeDiskScsiLun, 10, 1);
		Tool.setValue(dataBlock, 0, 11, 1);
		agent.ndPassThrough(cmd.setLogicalDiskRebuild(0,
		  dataBlock), outputData, this.deviceID);
		chkStatus(outputData);
		return;
	}	
	public synchronized void setDiskCopyAndReplaceAbort(
		int beCopiedLogicalChannelNumber, int beCopiedScsiId, int beCopiedScsiLun,
		int freeDiskLogicalChannelNumber, int freeDiskScsiId, int freeDiskScsiLun)
		throws AgentException, EIException
	{
		byte[] outputData = new byte[8];
		byte[] dataBlock = new byte[12];
		// This differs from setDiskCopyAndReplace only in the operation byte, 0x81 instead of
		// 0x03.
		Tool.setValue(dataBlock, 0x81, 0, 1); //dataBlock[0] = operation.
		Tool.setValue(dataBlock, 0, 1, 3); //dataBlock[1-3] = reserved = 0.
		Tool.setValue(dataBlock, beCopiedLogicalChannelNumber, 4, 1);
		Tool.setValue(dataBlock, beCopiedScsiId, 5, 1);
		Tool.setValue(dataBlock, beCopiedScsiLun, 6, 1);
		Tool.setValue(dataBlock, 0, 7, 1);
		Tool.setValue(dataBlock, freeDiskLogicalChannelNumber, 8, 1);
		Tool.setValue(dataBlock, freeDiskScsiId, 9, 1);
		Tool.setValue(dataBlock, freeDiskScsiLun, 10, 1);
		Tool.setValue(dataBlock, 0, 11, 1);
		agent.ndPassThrough(cmd.setLogicalDiskRebuild(0,
		  dataBlock), outputData, this.deviceID);
		chkStatus(outputData);
		return;
	}
	public synchronized void setDiskMediaScan(Disk disk, int mode, int priority)
	throws AgentException, EIException
	{
		byte[] outputData = new byte[8];

		// The LUN here comes from the disk's "SCSILUN" value, while setAssociateSingleDrive uses
		// getScsiLun.
		agent.ndPassThrough(
		  cmd.DiskMediaScan(mode, priority,
				disk.getLogicalChannelNumber(),
				disk.getScsiID(), disk.getIntValue("SCSILUN")),
		  outputData, this.deviceID);
		chkStatus(outputData);
		return;
	}	
	
	public synchronized void setDiskMediaScanAbort(Disk disk)
	throws AgentException, EIException
	{
		byte[] outputData = new byte[8];

		agent.ndPassThrough(
		  cmd.DiskMediaScanAbort(
				disk.getLogicalChannelNumber(),
				disk.getScsiID(), disk.getIntValue("SCSILUN")),
		  outputData, this.deviceID);
		chkStatus(outputData);
		return;
	}
	/**
	 * This overload takes a logical drive id and aborts that drive's media scan (channel 0xFF
	 * names a logical drive).
	 */
	public synchronized void setDiskMediaScanAbort(int logicalDriveId)
	throws AgentException, EIException
	{
		byte[] outputData = new byte[8];

		agent.ndPassThrough(
		  cmd.DiskMediaScanAbort(0xFF, logicalDriveId, 0),
		  outputData, this.deviceID);
		chkStatus(outputData);
		return;
	}
	public synchronized void setDiskReserveSpace(
		int logicalChannelNumber, int scsiId, int scsiLun, int reserveSpace)
		throws AgentException, EIException
	{
		byte[] outputData = new byte[8];
		byte[] dataBlock = new byte[12];
		
		// A single triplet with index 0x12 carries reserveSpace to the disk addressed by channel,
		// id and LUN.
		Tool.setValue(dataBlock, 0x12, 0, 4); //index.
		Tool.setValue(dataBlock, 0, 4, 4); //mask.
		Tool.setValue(dataBlock, reserveSpace, 8, 4); //value.
		agent.ndPassThrough(cmd.setDisk(logicalChannelNumber, scsiId, scsiLun, dataBlock),
				outputData, this.deviceID);
		chkStatus(outputData);
		return;
	}	

    /*
     * Wraps one managed storage controller, identified by deviceID, and turns each requested change
     * into a raw command sent through agent.ndPassThrough. Most methods build a byte block, have cmd
     * (EI commands) or dcmd (data-service commands) wrap it into a request, send it with a small
     * output buffer, and pass the reply to chkStatus, which may throw. Data-service requests go
     * through getControllerConfiguration with page 1, subpage 2, and the first 16 reply bytes are
     * dropped before the status check. The private update methods re-read raw bytes for an existing
     * data object and replace its source with the reply minus its header. Nearly every method is
     * synchronized on the Device, so commands to one device run one at a time; agent, cmd and dcmd
     * must be set before any call.
     */

	/* SCSI Cmd */
	public synchronized void setHostLun(
			int chlLogicalNum,
			int scsiId, int lunNum, int startIdx, int desCount, int LdLvId,
			int partNum) throws AgentException, EIException {
		// The 8-byte parameter block holds LdLvId in 4 bytes at offset 0, partNum in 1 byte at
		// offset 4, and zeroes bytes 5 to 7.
		byte[] dataBlock = new byte[8];
		
		byte[] outputData = new byte[8];

		Tool.setValue(dataBlock, LdLvId, 0, 4);
		Tool.setValue(dataBlock, partNum, 4, 1);
		Tool.setValue(dataBlock, 0, 5, 3);

		agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId, lunNum,
				startIdx, desCount, dataBlock), outputData, deviceID);
		chkStatus(outputData);
	}
	
	/**
	 * Sets the IO timeout limit.
	 * @param utility
	 * int: 0-set the manage utility timeout, 1-set the RAIDWatch timeout.
	 */
	public void setIOTimeout(int utility){
		// Values other than 0 or 1 leave the current timeout unchanged; this method is not
		// synchronized.
		if(utility==0)
			agent.io.Timeout=IOService.defaultManageTimeout;
		else if(utility==1)
			agent.io.Timeout=IOService.RAIDWatchTimeout;
	}

	/*
	 * ArrayManagement
	 */
	public synchronized void setLogicalDriveAddDisks(LogicalDrive ld,
			ArrayList disks) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		
		agent.ndPassThrough(cmd.LogicalDriveAddDisks(ld.getLogicalDriveID(),
				disks), outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized void setLogicalDriveAssignController(LogicalDrive ld,
			int assign) throws AgentException, EIException {
		byte[] dataBlock = new byte[12];
		byte[] outputData = new byte[8];

		Tool.setValue(dataBlock, 4, 0, 4);// LD_MODIFY_PREFERED_CONTROLLER
		Tool.setValue(dataBlock, 128, 4, 4);
		// Shifting puts assign at bit 7, so assign 1 is written as 128 and assign 0 as 0.
		Tool.setValue(dataBlock, assign << 7, 8, 4);// AssignController

		agent.ndPassThrough(cmd.setLogicalDrive(ld.getLogicalDriveID(),
				dataBlock), outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized void setLogicalDriveExpand(LogicalDrive ld,
			long expand, boolean online) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		
		// The size is shifted left by 11 (multiplied by 2048) before encoding, so expand 10 is
		// sent as 20480.
		agent.ndPassThrough(cmd.expandLogicalDrive(ld.getLogicalDriveID(),
				expand << 11, online), outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized void setLogicalDriveExpandAbort(LogicalDrive ld)
			throws AgentException, EIException {
		byte[] outputData = new byte[8];
		
		agent.ndPassThrough(cmd.LogicalDriveExpandAbort(ld.getLogicalDriveID()),
				outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized void setLogicalDriveMigrate(LogicalDrive ld,
		int stripIdx, int raidLev, int variation, int raidNLevel,
		long drvSize, ArrayList disks) throws AgentException, EIException {
	
		byte[] outputData = new byte[8];
		
		agent.ndPassThrough(cmd.LogicalDriveMigrate(ld.getLogicalDriveID(),
				stripIdx, raidLev, variation, raidNLevel, drvSize, disks),
				outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized void setLogicalDriveMigrateConti(LogicalDrive ld)
			throws AgentException, EIException {
		byte[] outputData = new byte[8];
		
		// Sends the LogicalDriveRebuildMigrateConti request for this drive ID.
		agent.ndPassThrough(cmd.LogicalDriveRebuildMigrateConti(ld
				.getLogicalDriveID()), outputData, deviceID);
		chkStatus(outputData);
	}
	public synchronized void setLogicalDriveName(LogicalDrive ld,
			String logicalDriveName) throws AgentException, EIException {
		// check name's size
		int maxLen = ld.getIntValue("LogicalDriveNameMaximumLength");
		// A name longer than the drive's reported maximum fails with code 51 before anything is
		// sent; a name of exactly maxLen is accepted, and a null name throws NullPointerException
		// here.
		if (logicalDriveName.length() > maxLen)
			throw new AgentException(51,
					"Size of LogicalDrive Name has exceeds " + maxLen
							+ " characters.");

		// A 12-byte header (action, parameter data, parameter size) precedes the name bytes, so
		// "DATA01" gives an 18-byte block with ParameterSize 6.
		byte[] dataBlock = new byte[12 + logicalDriveName.length()];
		byte[] outputData = new byte[8];

		Tool.setValue(dataBlock, 8, 0, 4);// Action
		Tool.setValue(dataBlock, 0, 4, 4);// ParameterData
		Tool.setValue(dataBlock, logicalDriveName.length(), 8, 4);// ParameterSize
		Tool.setValue(dataBlock, logicalDriveName.getBytes(), 12,
				logicalDriveName.length());

		agent.ndPassThrough(cmd.setLogicalDrive(ld.getLogicalDriveID(),
				dataBlock), outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * Unlike the other setters this does not call chkStatus; it returns the 2-byte value at reply
	 * offset 4, so the caller must check it.
	 */
	public synchronized int setLogicalDriveOffline(int id) throws AgentException,
			EIException {
		byte[] dataBlock = new byte[12];
		byte[] outputData = new byte[8];

		Tool.setValue(dataBlock, 5, 0, 4);// LD_MODIFY_READ_CACHE_POLICY
		Tool.setValue(dataBlock, 128, 4, 4);
		Tool.setValue(dataBlock, 128, 8, 4);
		
		agent.ndPassThrough(cmd.setLogicalDrive(id, dataBlock), outputData, deviceID);
		return Tool.getInt(outputData, 4, 2);
	}
	public synchronized void setLogicalDriveRebuild(LogicalDrive ld)
			throws AgentException, EIException {
		byte[] outputData = new byte[8];
		
		agent.ndPassThrough(cmd.LogicalDriveRebuild(ld.getLogicalDriveID()),
				outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized void setLogicalDriveRebuildAbort(LogicalDrive ld)
			throws AgentException, EIException {
		byte[] outputData = new byte[8];
		
		// Sends the same LogicalDriveRegenerateParityAbort request as
		// setLogicalDriveRegenerateParityAbort.
		agent.ndPassThrough(cmd.LogicalDriveRegenerateParityAbort(ld
				.getLogicalDriveID()), outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized void setLogicalDriveRegenerateParity(LogicalDrive ld,
			int flag) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		
		agent.ndPassThrough(cmd.LogicalDriveRegenerateParity(ld
				.getLogicalDriveID(), flag), outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized void setLogicalDriveRegenerateParityAbort(LogicalDrive ld)
			throws AgentException, EIException {
		byte[] outputData = new byte[8];
		
		agent.ndPassThrough(cmd.LogicalDriveRegenerateParityAbort(ld
				.getLogicalDriveID()), outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized void setLogicalDriveWritePolicy(LogicalDrive ld,
			int writePolicy) throws AgentException, EIException {
		byte[] dataBlock = new byte[12];
		byte[] outputData = new byte[8];

		Tool.setValue(dataBlock, 4, 0, 4);
		Tool.setValue(dataBlock, 32800, 4, 4);
		// writePolicy is placed from bit 5 upward, so a value of 2 is written as 64.
		Tool.setValue(dataBlock, writePolicy << 5, 8, 4);// WritePolicy

		agent.ndPassThrough(cmd.setLogicalDrive(ld.getLogicalDriveID(),
				dataBlock), outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized void setLogicalVolumeAssignController(int id, int assign)
			throws AgentException, EIException {
		byte[] dataBlock = new byte[12];
		byte[] outputData = new byte[8];

		Tool.setValue(dataBlock, 8, 0, 4);
		Tool.setValue(dataBlock, 128, 4, 4);
		Tool.setValue(dataBlock, assign << 7, 8, 4);// AssignController

		agent.ndPassThrough(cmd.setLogicalVolume(id, dataBlock), outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized void setLogicalVolumeExpandSize(LogicalVolume lv,
			int index, long size) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		
		// The size is scaled by 2 to the power (20 - index): index 11 and size 5 give 5 << 9 =
		// 2560, and index 20 sends size unchanged; an index above 20 makes the shift count
		// negative, which Java reduces modulo 64 for a long.
		agent.ndPassThrough(cmd.setLogicalVolume(lv.getId(), size
				<< (20 - index)), outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized void setLogicalVolumeOnOffline(int id, boolean online)
			throws AgentException, EIException {
		byte[] outputData = new byte[8];
		
		// The flag picks between two separate commands rather than encoding a parameter.
		if (online)
			agent.ndPassThrough(cmd.setLogicalVolumeOnline(id), outputData, deviceID);
		else
			agent.ndPassThrough(cmd.setLogicalVolumeOffline(id), outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized void setLogicalVolumeWritePolicy(int id, int writePolicy)
			throws AgentException, EIException {
		byte[] dataBlock = new byte[12];
		byte[] outputData = new byte[8];

		Tool.setValue(dataBlock, 8, 0, 4);
		Tool.setValue(dataBlock, 96, 4, 4);
		Tool.setValue(dataBlock, writePolicy << 5, 8, 4);// WritePolicy

		agent.ndPassThrough(cmd.setLogicalVolume(id, dataBlock), outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized void setMediaScanSchedule(int seqNum, int id,
			boolean isExeOnCtlrInit, long startDate, int period,
			boolean isExeConcurrent, int priority, int idType, int argv[])
			throws AgentException, EIException {
		// The media-scan parameters are built first and then embedded as the payload of a
		// scheduled-task request.
		byte[] mediaScanParameter = cmd.setMediaScanSchedule(priority, idType,
				isExeConcurrent, argv);
		byte[] output = new byte[8];
		
		agent.ndPassThrough(cmd.setScheduledTask(seqNum, id, isExeOnCtlrInit,
				startDate, period, mediaScanParameter), output, deviceID);
		chkStatus(output);
	}

	public synchronized void setNetworkChannel(String ip, String mask,
			String gateway, int phyChNo, int ipType) throws AgentException,
			EIException {
		byte[] outputData = new byte[12];
		// The current IP configuration is read from the channel list so the command can carry both
		// the requested ipType and the existing one.
		Channel[] lan = getNetworkChannel();
		
		// Stays -1 when no channel matches phyChNo or the matching channel has no IP entry or an
		// unrecognised type; more than one entry gives 0, a single entry of type 1, 2 or 3 gives
		// that type, and if several channels match, the last one wins.
		int curIpType = -1;
		for (int i = 0; i < lan.length; i++) {
			if (lan[i].getPhysicalChannelNumber() != phyChNo) {
				continue;
			}
			ArrayList mechList = new ArrayList();
			lan[i].getIPEntry(mechList);
			if (mechList.size() > 1)
				curIpType = 0;
			else if (mechList.size() == 1) {
				int type = ((Integer) mechList.get(0)).intValue();
				if (type == 1)
					curIpType = 1;
				else if (type == 2)
					curIpType = 2;
				else if (type == 3)
					curIpType = 3;
			}
		}
		
		agent.ndPassThrough(cmd.setNetChannel(Tool.getIpByte(ip), Tool
				.getIpByte(mask), Tool.getIpByte(gateway), phyChNo, ipType,
				curIpType), outputData, deviceID);
		chkStatus(outputData);
	}
	
	/**
	 * Not synchronized; replaces whatever handler the agent held.
	 */
	public void setNotifyHandler(NotifyHandler handler){
		agent.handler=handler;
	}

	public synchronized void setPageData(SetPageData page) throws AgentException,
			EIException {
		// The reply buffer is 12 bytes plus the page's specific block, so the page's own data fits
		// after the header.
		byte[] outputData = new byte[12 + page.getSpecificBlockLength()];
		
		agent.ndPassThrough(page.getDataBlock(), outputData, deviceID);
		
		chkStatus(outputData);
		
		// Runs only after chkStatus passes, letting the page refresh itself through this device; a
		// failed status leaves the page untouched.
		page.updatePageData(this);
	}

	public synchronized void setPartition(long logicalVolumeId, ArrayList partList)
			throws AgentException, EIException {
		byte[] outputData = new byte[8];
		
		// Each partition takes a 16-byte slot: its first value at 16*i and its second at 16*i+8,
		// both shifted left by 11; two partitions give a 32-byte block with the second at offsets
		// 16 and 24.
		byte[] dataBlock = new byte[16 * partList.size()]; // partition count *
															// item size
		int offset = 0;// first
		
		for (int i = 0; i < partList.size(); i++) {
			Vector v = (Vector) partList.get(i);
			// Every Vector must hold at least two Long values; fewer throws
			// ArrayIndexOutOfBoundsException, and non-Long elements make toArray throw
			// ArrayStoreException.
			Long[] part = new Long[v.size()];
			v.toArray(part);
			Tool.setValue(dataBlock, part[0].longValue() << 11, offset + 16
					* i, 8);
			Tool.setValue(dataBlock, part[1].longValue() << 11, offset + 8 + 16
					* i, 8);
		}
		
		agent.ndPassThrough(cmd.setPartitionData(logicalVolumeId, dataBlock),
				outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized void setPassword(int idx, String password)
			throws AgentException, EIException {
		byte[] outputData = new byte[16];
		
		// Bit 0 selects the set operation and idx starts at bit 4, so idx 2 gives 1 | 32 = 33.
		int operation = 1 | (idx << 4); // Set Password
		agent.ndPassThrough(cmd.miscCheckOrSetPassword(operation, password),
				outputData, deviceID);
		chkStatus(outputData);
		// After a successful change, pages 00 and 18 are re-read so cached objects reflect the new
		// password state.
		refreshEIObjectData(getPage00());
		refreshEIObjectData(getPage18());
	}

	public synchronized void setRebuildAddConti(LogicalDrive ld)
			throws AgentException, EIException {
		byte[] outputData = new byte[8];
		
		agent.ndPassThrough(cmd.LogicalDriveRebuildAddConti(ld
				.getLogicalDriveID()), outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized void setRebuildMigrationConti(LogicalDrive ld)
			throws AgentException, EIException {
		byte[] outputData = new byte[8];
		
		// Continues the drive's migration, like setLogicalDriveMigrateConti.
		agent.ndPassThrough(cmd.LogicalDriveRebuildMigrateConti(ld
				.getLogicalDriveID()), outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized void setReplaceClone(int beClonedLogicalChannelNumber,
			int beClonedScsiId, int beClonedScsiLun,
			int freeDiskLogicalChannelNumber, int freeDiskScsiId,
			int freeDiskScsiLun) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		byte[] dataBlock = new byte[12];
		
		// The 12-byte block is laid out in 4-byte groups: byte 0 set to 128 with 3 reserved bytes,
		// then channel, SCSI ID and LUN of the disk being cloned, then the same triple for the
		// free disk, each followed by a reserved zero.
		Tool.setValue(dataBlock, 128, 0, 1);
		Tool.setValue(dataBlock, 0, 1, 3);// rsd

		Tool.setValue(dataBlock, beClonedLogicalChannelNumber, 4, 1);
		Tool.setValue(dataBlock, beClonedScsiId, 5, 1);
		Tool.setValue(dataBlock, beClonedScsiLun, 6, 1);
		Tool.setValue(dataBlock, 0, 7, 1);// rsd

		Tool.setValue(dataBlock, freeDiskLogicalChannelNumber, 8, 1);
		Tool.setValue(dataBlock, freeDiskScsiId, 9, 1);
		Tool.setValue(dataBlock, freeDiskScsiLun, 10, 1);
		Tool.setValue(dataBlock, 0, 11, 1);// rsd

		agent.ndPassThrough(cmd.setLogicalDiskRebuild(0,
				dataBlock), outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized void setResetStatistics(int pageNum, int mode)
			throws AgentException, EIException {
		byte[] outputData = new byte[8];
		
		agent.ndPassThrough(cmd.setResetStatistic(pageNum, mode), outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized void setRs232Baudrate(int portIndex, int baudrateIndex)
			throws AgentException, EIException {
		byte[] outputData = new byte[12];
		
		agent.ndPassThrough(cmd.setRs232Baudrate(portIndex, baudrateIndex),
				outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized void setRs232Termination(int portIndex, int enable)
			throws AgentException, EIException {
		byte[] outputData = new byte[12];
		
		agent.ndPassThrough(cmd.setRs232Termination(portIndex, enable),
				outputData, deviceID);
		chkStatus(outputData);
	}
	
	public synchronized void setSASExtend(long SASUid, long MEUid, int ldID,
			int partIdx, long MEOffset, long MESize) throws AgentException,
			EIException {
		// Data-service replies carry a 16-byte header before the status, hence the 76-byte buffer
		// and the shift below.
		byte out[] = new byte[76];
		
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		// Offset and size are scaled by 2048 before encoding, so 4 becomes 8192.
		MEOffset = (MEOffset << 11);
		MESize = (MESize << 11);
		getControllerConfiguration(1, 2, dcmd.createSASME(head, SASUid, 0L,
				ldID, partIdx, MEOffset, MESize, 9, 0), out);
		byte output[]=Tool.shiftByte(out,16);
		chkStatus(output);
	}

	public synchronized void setServiceStatus() throws AgentException, EIException {
		byte[] outputData = new byte[8];
		
		// Sends miscGetService with argument 1 and only checks the status.
		agent.ndPassThrough(cmd.miscGetService(1), outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * Not synchronized, unlike the other setters; any argument that is not a SAS is cast to BAS,
	 * so another type throws ClassCastException.
	 */
	public void setSpaceThreadHold(Object SASorBAS)
			throws AgentException, EIException {

		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		int idlen=8;
		long SASUid=-1,BASUid=-1;
		
		int type;
		String key;
		SpaceThresholdDes space;
		
		if (SASorBAS instanceof SAS) {
			SAS sas=(SAS)SASorBAS;
			SASUid=sas.getSASId();
			
			key="SASSpaceUtilThresholds";
			idlen=8;
			// For a SAS the BAS ID stays -1 and attribute type 1 is used; the BAS branch sends
			// both IDs with type 17.
			type=1;

			space=sas.spaceThres;
		} else {
			BAS bas=(BAS)SASorBAS;
			SASUid=bas.getSASId();
			BASUid=bas.getBASId();
			
			key="BASSpaceAllocThresholds";
			idlen=16;
			type=17;
			space=bas.spaceThres;
		}
		
		byte[] attri = space.toAttributeData();
		// Prints the encoded attribute bytes before sending.
		Tool.printHexBytes(attri,"setSpaceThreadHold attri: ");
		byte out[] = new byte[24];
		
		getControllerConfiguration(1, 2, dcmd.setObjAttribute(head, type, SASUid,
				-1L, BASUid, -1L,key, attri), out);
		byte[] output=Tool.shiftByte(out,16);
		chkStatus(output);
	}
	
	public synchronized void setStatistics(boolean enable) throws AgentException,
    		EIException {
		// Base mode 0x42, with 0x80 added when enabling, so enabling sends 0xC2 for page 0.
		int mode=0x42;
		if(enable)
			mode|=0x80;
		
		// Calls another synchronized method on the same object, which Java's reentrant monitors
		// allow.
		setResetStatistics(0,mode);
	}

	public synchronized void shutdownLogicalDrive(int logicalDriveId)
			throws AgentException, EIException {
		byte[] dataBlock = new byte[12];
		byte[] outputData = new byte[8];

		Tool.setValue(dataBlock, 5, 0, 4);// LD_MODIFY_READ_CACHE_POLICY
		Tool.setValue(dataBlock, 128, 4, 4);
		Tool.setValue(dataBlock, 128, 8, 4);
		
		agent.ndPassThrough(cmd.shutdownLogicalDrive(logicalDriveId, dataBlock),
				outputData, deviceID);
		chkStatus(outputData);
	}
	
	public String toString() {
		// Name and model are added only when page 18 is available; otherwise only the UID is
		// shown.
		if (getPage18() != null)
			return new StringBuffer("Device(UID:").append(uid).append(", Name:")
					.append(getControllerName()).append(", Model:").append(
							getModelName()).append(")").toString();
		return new StringBuffer("Device(UID:").append(uid).append(")").toString();
	}

	/*
	 * data and source
	 */

	public int transferLogicalChannelToPhysical(int logicalID, int driveOrhostMode){
		// Returns -1 when getChannelObject finds no channel for the logical ID and mode.
		int rc = -1;
		Channel chl;
		if((chl=getChannelObject(logicalID,driveOrhostMode))!=null)
			rc=chl.getPhysicalChannelNumber();
		return rc;
	}
	
	/**
	 * There is no exception and the function will return -1 when meet error.
	 * @param physicalID
	 * @return the logical channel number of the first matching channel, or -1
	 */
	public int transferPhysicalChannelToLogical(int physicalID) {
		// Takes the first channel whose physical number matches from the shared channel list and
		// returns -1 when none does; it is not synchronized.
		int rc=-1;
		Channel ch=null;
		for (Iterator i = dataManager
				.getEIObjects(DataManager.CHANNELS).iterator(); i
				.hasNext();) {
			Channel tt = (Channel) i.next();
			if (tt.getPhysicalChannelNumber() == physicalID) {
				rc=tt.getLogicalChannelNumber();
				break;
			}
		}
		return rc;
	}
	
	public synchronized void unLock() throws AgentException{
		agent.unLock(deviceID);
	}

	public synchronized void unRegister() throws AgentException{
		agent.unRegister(deviceID);
	}

	private synchronized Channel updateChannelData(Channel oldchannel)
			throws AgentException, EIException {
		byte[] data = new byte[132];

		// for service channel. a special process
		if (((oldchannel.getChannelMode() & 0x201) == 1)
				&& oldchannel.getChannelType() == Channel.Network) {
			getChannelData(oldchannel.getLogicalChannelNumber(),
					2, 0, 2, data);
		} else
			getChannelData(oldchannel.getPhysicalChannelNumber(),
					0, 0, 2, data);

		// Drops the 8-byte reply header and replaces the object's raw data in place; the same
		// object is returned.
		oldchannel.source = Tool.shiftByte(data, 8);
		return oldchannel;
	}

	private synchronized Disk updateDiskData(Disk olddisk)
			throws AgentException, EIException {
		byte[] data = new byte[132];

		// The disk is located by its logical channel, SCSI ID and LUN.
		getSCSIDriveDevice(olddisk.getLogicalChannelNumber(),
				olddisk.getScsiID(), olddisk.getScsiLun(), data);

		olddisk.source = Tool.shiftByte(data, 8);
		return olddisk;
	}
	
	private synchronized LogicalDrive updateLogicalDriveData(LogicalDrive oldLd)
			throws AgentException, EIException {
		byte[] data = new byte[132];
		
		// support347FW, set when the device is created, decides which logical-drive query format
		// is used.
		if (support347FW)
			getLogicalDrive347(oldLd.getId(), data);
		else
			getLogicalDrive342(oldLd.getId(), data);
		
		oldLd.source = Tool.shiftByte(data, 8);
		return oldLd;
	}

	private synchronized LogicalVolume updateLogicalVolumeData(
			LogicalVolume oldLv) throws AgentException,
			EIException {
		// Logical volumes use a smaller 108-byte reply buffer than drives and channels.
		byte[] data = new byte[108];
		
		getLogicalVolume(oldLv.getId(), data);
		
		oldLv.source = Tool.shiftByte(data, 8);
		return oldLv;
	}

	private synchronized EIObject updatePageData(EIObject old, int page,
			int subpage) throws AgentException, EIException {
		// The buffer is the page's reported size plus a 12-byte header, which is stripped after
		// the read.
		byte data[] = new byte[getPageSize(page, subpage) + 12];

		String className = new StringBuffer("PAGE").append(page).append(
				subpage).toString();
		String classPath = new StringBuffer("jalterix.data.").append(
				className).toString();
		
		getControllerConfiguration(page, subpage, data);
		
		old.source = Tool.shiftByte(data, 12);
		return old;
	}

	private synchronized PeripheralDevice updatePeripheralDeviceData(
			PeripheralDevice oldPeri) throws AgentException, EIException {
		byte[] outputData = new byte[28];

		// The peripheral status reply is 28 bytes; after the 8-byte header is stripped, the rest
		// becomes the object's source.
		getPeripheralStatusStructure(outputData);
		oldPeri.source = Tool.shiftByte(outputData, 8);
		return oldPeri;
	}
}
