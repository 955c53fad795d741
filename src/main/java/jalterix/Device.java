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
import jalterix.concurrent.ConcurrentHashMap;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.LogicalDrive342;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.message.CreateDataServiceCmd;
import jalterix.message.CreateEICmd;
import jalterix.message.CreateGeneralTargetCmd;
import jalterix.message.SystemFunction;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;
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
	agent.login();
	agent.getAllComm();
	cmd = new CreateEICmd();
	tcmd = new CreateGeneralTargetCmd();
	dcmd = new CreateDataServiceCmd();
	uid = ((Device) agent.devices.get(0)).uid;
	deviceID = ((Device) agent.devices.get(0)).deviceID;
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
	agent.login();
    }

    public Device(Component creater, String ip, int port, int uid, int deviceID, byte clientType, boolean ssl) throws AgentException, IOException {
	agent = new Agent(ip, port, clientType, ssl, this);
	agent.login();
	cmd = new CreateEICmd();
	tcmd = new CreateGeneralTargetCmd();
	dcmd = new CreateDataServiceCmd();
	this.uid = uid;
	this.deviceID = deviceID;
	this.creater = creater;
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
	agent.logout();
	agent.close();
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
	int opCode = (int) source[8];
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
	    targetStatus = ((int) source[22]) & 0x00FF;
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
	getControllerConfiguration(1, 2, dcmd.createBAS(head, SASUid, (long)0, ldID, partIdx, dataBlkIndex, maxBATBlocksForCreate), out);
	// skip head and status size
	byte[] output= Tool.shiftByte(out, 16);
	chkStatus(output);
	data= new byte[92];
	getControllerConfiguration(1, 2, dcmd.get_or_deleteObjById(head, 1, 17, Tool.getByte(output, 8, 16)), data);
	// The BAS is built and registered before the fetch status is checked, so it is added to
	// dataManager even when the check below throws.
	BAS bas= new BAS(Tool.shiftByte(data, 24), this);
	dataManager.getEIObjects(DataManager.BASs).add(bas);
	chkStatus(Tool.shiftByte(data, 16));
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
	BAT bat= new BAT(Tool.shiftByte(data, 24), this);
	dataManager.getEIObjects(DataManager.BATs).add(bat);
	chkStatus(Tool.shiftByte(data, 16));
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

}
