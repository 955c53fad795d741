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
package jalterix;
import jalterix.data.Channel;
import jalterix.data.Disk;
import jalterix.data.EIObject;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.data.PeripheralDevice;
import jalterix.dataService.BAS;
import jalterix.dataService.BackupSchedule;
import jalterix.message.CreateDataServiceCmd;
import jalterix.message.CreateEICmd;
import jalterix.message.CreateGeneralTargetCmd;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observer;

import tool.Debug;
import tool.Tool;

public class Device {
	/**
	 * Carries every passthrough and registration call; it stays null until setAgent runs.
	 */
	Agent agent;
	CreateEICmd cmd;
	CreateDataServiceCmd dcmd;
	/**
	 * Sent with every ndPassThrough call and with register, so the agent can address this
	 * controller.
	 */
	public int deviceID;
	/**
	 * Read only by setBackupSchedule, to build the object identifier header for the attribute
	 * command.
	 */
	int objInterfaceIdCode;
	CreateGeneralTargetCmd tcmd;
	public int type;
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
			if(chl.getChannelType() == Channel.FIBER) dataBlock = new byte[24];
			else dataBlock = new byte[12];

			Tool.setValue(dataBlock, 0x04, 0, 4); //index
			Tool.setValue(dataBlock, 0, 4, 4); //mask
			// The primary and secondary bit maps share one 4-byte value field: pidMap in bytes 8-9
			// and sidMap in 10-11.
			Tool.setValue(dataBlock, pidMap, 8, 2); //value
			Tool.setValue(dataBlock, sidMap, 10, 2); //value

			if(chl.getChannelType() == Channel.FIBER){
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
	 * This overload takes a drive id and sends cmd.deleteLogicalDrive for that id.
	 */
	public synchronized void setDiskMediaScanAbort(int logicalDriveId)
	throws AgentException, EIException
	{
		byte[] outputData = new byte[8];

		agent.ndPassThrough(
		  cmd.deleteLogicalDrive(logicalDriveId),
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
}
