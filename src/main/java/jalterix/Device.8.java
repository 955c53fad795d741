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
package jalterix;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.EIObject;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.data.PeripheralDevice;
import jalterix.dataService.BAS;
import jalterix.dataService.SAS;
import jalterix.dataService.SpaceThresholdDes;
import jalterix.message.CreateDataServiceCmd;
import jalterix.message.CreateEICmd;
import jalterix.message.SetPageData;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import tool.Tool;

public class Device {
	 /**
	  * Transport for every command and the holder of the IO timeout and notify handler; every
	  * method below dereferences it.
	  */
	 Agent agent;

	CreateEICmd cmd;

	/**
	 * Static, so one DataManager is shared by every Device instance;
	 * transferPhysicalChannelToLogical searches its channel list, not a per-device copy.
	 */
	public static DataManager dataManager = new DataManager();

	/**
	 * Builder for the data-service requests used by setSASExtend and setSpaceThreadHold.
	 */
	CreateDataServiceCmd dcmd;

	public int deviceID;// the device handle value which is used by manage
						// command to identify the device

	int objInterfaceIdCode;

	public boolean support347FW; // set when creating device. While
								    // getLogicalDrive, the command will be
									// #342 or #347 according this variable

	public int type;

	public int uid;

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
		
		// Sends the same LogicalDriveRebuildAddConti request as setRebuildAddConti.
		agent.ndPassThrough(cmd.LogicalDriveRebuildAddConti(ld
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
