/*
 * Sends controller commands through an agent and decodes the fixed-offset replies into numbers,
 * vectors and data objects, storing what it discovers in a shared DataManager. Each query follows
 * the same path: build a request block with cmd, dcmd or tcmd, send it with agent.ndPassThrough or
 * getControllerConfiguration, pass the reply to chkStatus, then read fields at byte offsets. The
 * init methods fill the channel, disk, logical drive, logical volume, SAFTE and SAS/BAS/BAT lists.
 * initAllDisks and initAllSAFTEDevices read the channel list, so initAllChannels should run before
 * them.
 */
package jalterix;

import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.concurrent.ConcurrentHashMap;
import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.EIObject;
import jalterix.data.LogicalDrive342;
import jalterix.data.LogicalDrive347;
import jalterix.data.LogicalVolume;
import jalterix.data.PAGE00;
import jalterix.data.PAGE18;
import jalterix.data.ScheduleDescriptor;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.SAS;
import jalterix.dataService.SpaceThresholdDes;
import jalterix.message.CreateDataServiceCmd;
import jalterix.message.CreateEICmd;
import jalterix.message.CreateGeneralTargetCmd;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class defines the device object which provides direct control to device.
 */
public class Device {
	/**
	 * Static, so every Device instance reads and writes this one store: the getters for serial
	 * number, UID and vendor, and all the init methods.
	 */
	public static DataManager dataManager = new DataManager();

	/**
	 * Chooses both the request and the parser in initAllLogicalDrives; when false, the 342
	 * variants are used.
	 */
	public boolean support347FW = false;
	
	/**
	 * Maps each SAFTEUnit to a CopyOnWriteArrayList of its SAFTEDevice objects. It must be
	 * non-null before the no-argument initAllSAFTEDevices runs, because that path calls clear() on
	 * it.
	 */
	public ConcurrentHashMap SAFTEDevices;
	
	/**
	 * Passed with every ndPassThrough call to address this controller.
	 */
	public int deviceID;
	
	/**
	 * Set to true only after getTime gets a reply that passes chkStatus.
	 */
	private boolean supportDateTime = false;
	
	/**
	 * Used to build the object-identifier head for every data-service request (SAS, BAS, BAT and
	 * threshold queries).
	 */
	int objInterfaceIdCode;
	
    Agent agent;
    
    /**
     * Command builders; each must be assigned before the methods that use it run, or those calls
     * throw NullPointerException.
     */
    CreateEICmd cmd;
    CreateDataServiceCmd dcmd;
    CreateGeneralTargetCmd tcmd;
    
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
}
