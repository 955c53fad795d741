/*
 * Wraps one channel record, a byte array decoded through EIObject with the field layout named
 * channel.def. Its fields are exposed as typed getters that look values up by field name or, in
 * one case, by raw byte position. Most getters return the stored number unchanged. The others mask
 * single bits, turn codes into text, expand the SCSI ID bitmap into an ID list, or cut IP and MAC
 * bytes into printable strings. The network speed lookup also reads the other Channel objects held
 * by the device's data manager, and the setters send changes through the owning device instead of
 * editing the bytes here.
 */
package jalterix.data;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

import java.util.ArrayList;

import tool.Tool;

public class Channel extends EIObject {
	/**
	 * Channel type codes that are compared with the channel type field. getFiberHostIDBase and
	 * getHostIdList mask that field with 0x3f before comparing it to FIBER. These fields are not
	 * final, so assigning one changes the comparisons for every Channel.
	 */
	public static int SCSI = 0;
	public static int PCI = 1;
	public static int FIBER = 2;
	public static int PATA = 3;
	public static int SATA = 4;
	public static int SAS = 5;
	public static int Network = 0x11;
	
	/**
	 * The two values of bit 0 of the mode flags, as returned by getDriveHostMode.
	 */
	public static int HOST = 1;
	public static int DRIVE = 0;
	
	/**
	 * RCC sets bit 0 and bit 9, while DrvRCC sets only bit 9. getChannelModeString maps the same
	 * two values, 0x0201 and 512.
	 */
	public static int RCC = 0x0201;
	public static int DrvRCC = 0x0200;
	
	/**
	 * Bit 6 of the alternate channel information. The low 5 bits of that field hold the alternate
	 * logical channel number.
	 */
	public static int activeAlternative = 0x0040;
		
	public static final int MAX = 0;
	public static final int MIN = 1;
	public static final int DEFAULT = 2;
	public static final int CURRENT = 3;
	
	public Channel(byte[] source, Device agent){
		super(source, 10, "channel.def", agent);
	}
	
	/**
	 * True when bit 6 (0x40) is set. For the value 0x45 the test gives 0x40, so the alternate
	 * channel counts as active.
	 */
	public boolean getAltChannelActive() {
		int v = this.getIntValue("AlternateChannelInformation");
		if ((v & activeAlternative) > 0){
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Reads the alternate channel byte by position instead of by name. For 0x45, shifting right by
	 * 6 leaves 1, so the result is 0x45 & 0x1f = 5. When bit 6 is clear, the result stays -1.
	 */
	public int getAltLogicalChannel() {
		int rc = -1;
		// byte 14 holds the alternate channel information
		if (((this.getIntValue(14, 1) >> 6) & 0x1) == 1) {
			rc = this.getIntValue(14, 1) & 0x1f;
		}
		return rc;
	}
	
	/**
	 * Gives the same result as getAltLogicalChannel, but through the named field. The low 5 bits
	 * give a number from 0 to 31, and -1 means no alternate channel is active.
	 */
	public int getAltLogicalChannelNumber() {
		if (getAltChannelActive())
			return (getIntValue("AlternateChannelInformation") & 0x1f);
		else
			return -1;
	}
	public int getChannelMode() {
		return getIntValue("channelmodeflags");
	}
	
	/**
	 * Only four exact flag values get a name. Any other combination falls to the default, for
	 * example 0x2001, which also has the fibre connection bit set.
	 */
	public String getChannelModeString() {
		String mode = "";
		switch(getChannelMode()) {
			case 0:	
				mode =  "Drive";
				break;
			case 1:
				mode = "Host";
				break;
			case 512:
				mode = "Drive+RCC";
				break;
			case 0x0201:
				mode = "RCC";
				break;
			default:
				mode = "Unknow";
		}
		return mode;
	}
	
	public int getChannelType() {
		return getIntValue("channeltype");
	}
	
	/**
	 * Masking with 0x0201 and expecting 1 requires bit 0 set and bit 9 clear. Mode 1 passes, but
	 * mode 0x0201 and mode 0 do not, and both of those return 0. For a host network channel, the
	 * method prefers the speed of the first drive-mode network channel in the data manager's list
	 * that has the same logical number. When none matches, it falls back to its own field.
	 */
	public int getCurrentNetXferSpeed(){
		if ((this.getChannelMode()&0x0201) == 1 &&
			this.getChannelType() == Channel.Network){
			ArrayList chls = device.dataManager.getEIObjects(DataManager.CHANNELS);
			Channel chl = null;
			for (int i=0; i<chls.size(); i++){
				Channel candidate = (Channel)chls.get(i);
				if (candidate.getLogicalChannelNumber() == this.getLogicalChannelNumber() &&
					(candidate.getChannelMode()&0x0201) == 0 && candidate.getChannelType() == Channel.Network){
					chl = candidate;
					break;
				}
			}
			if (chl != null)
				return chl.getIntValue("CurrentNegotiatedTransferSpeed");
			else
				return this.getIntValue("CurrentNegotiatedTransferSpeed");
		}
		else
			return 0;
	}
		
	public String getCurrentTransferSpeed(){
		String rc = "";
		// Codes that are not listed, such as 0x05, leave the empty string.
		switch (this.getIntValue("CurrentNegotiatedTransferSpeed")){
		    case 0x00: rc = "Link not detected"; break;
		    case 0x01: rc = "Link detected - currently negotiating"; break;
		    case 0x02: rc = "10Mb, half-duplex"; break;
		    case 0x03: rc = "100Mb, half-duplex"; break;
		    case 0x04: rc = "1Gb, half-duplex"; break;
		    case 0x08: rc = "10Mb, full-duplex"; break;
		    case 0x09: rc = "100Mb, full-duplex"; break;
		    case 0x0A: rc = "1Gb, full-duplex"; break;
		    case 0xFF: rc = "Link detected but negotiation failed"; break;
		    default:
		    	
		}
		return rc;		
	}
	
	public int getCurrentXferClock(){
		return getIntValue("CurrentSync.TransferPeriod");
	}

	public int getCurrentXferOffset(){
		return getIntValue("CurrentSync.TransferOffset");
	}

	public int getCurrentXferWidth(){
		return getIntValue("CurrentDataTransferWidthIndex");
	}
	
	public int getDefaultTagCount(){
		return this.getIntValue("DefaultTagCount");
	}
	
	
	public int getDefaultXferClock(){
		return getIntValue("DefaultSync.TransferPeriod");
	}
	
	public int getDefaultXferOffset(){
		return getIntValue("DefaultSync.TransferOffset");
	}
	
	public int getDefaultXferWidth(){
		return getIntValue("DefaultDataTransferWidthIndex");
	}
	

	/**
	 * Returns bit 0 of the mode flags, which matches HOST (1) or DRIVE (0).
	 */
	public int getDriveHostMode() {
		return getIntValue("channelmodeflags") & 1;
	}
	
	public int getDriveId(boolean primary) {
		if (primary)
			return getIntValue("PrimaryControllerDrive-sideChannelSCSIID");
		else
			return getIntValue("SecondaryControllerDrive-sideSCSIID");
	}

	/**
	 * For fibre channels, the ID base is the field's bits above bit 4, counted in steps of 16. A
	 * field value of 0x40 gives (0x40 >> 5) * 16 = 32. Other channel types return 0.
	 */
	public int getFiberHostIDBase() {
		int base;
		if ((getChannelType() & 0x3f)==FIBER){
			base = (getIntValue("FibreHostChannelIDBase") >> 5) * 16;
		}
		else
			base = 0;
		return base;
	}
	
	/**
	 * Returns 0 or 0x2000 itself rather than 0 or 1, so callers must test for non-zero.
	 */
	public int getFibreConnectionMode() {
		return getIntValue("channelmodeflags") & 0x2000;
	}
	
	/**
	 * Bytes 0 and 1 of the bitmap belong to the primary controller and bytes 2 and 3 to the
	 * secondary, so the bitmap must hold at least four bytes. Bit i of byte k of the pair becomes
	 * ID i + 8k + base. For example, primary bytes 0x05 and 0x80 with base 0 give IDs 0, 2 and 15.
	 */
	public int[] getHostIdList(boolean primary) {
		byte one;
		int stByte ;
		int base = 0;
		ArrayList<Integer> ids = new ArrayList();
		
		if((getChannelType() & 0x3f) == FIBER) {
			base = getFiberHostIDBase();
		}
		
		byte[] bitmap = getByteValue("ChannelSCSIIDBitmap");
		stByte = (primary)?0:2;
		for (int all = 0; all < 2; all++) {
			one = bitmap[stByte];
			for (int i = 0; i < 8; i++) {
				if ((one & 0x01) == 1) {
					ids.add(new Integer(i + (all * 8) + base));
				}
				// Shifting a byte sign-extends it. Only eight tests run per byte, though, so only
				// the eight original bits ever reach bit 0 and the extra ones are never tested.
				one>>=1;
			}
			stByte++;	
		}
		int[] rc = new int[ids.size()];
		for (int i=0; i < ids.size(); i++) {
			rc[i] = ((Integer)ids.get(i)).intValue();
		}
		return rc;
	}
	
	public long getIDBitmap() {
		return getLongValue("ChannelSCSIIDBitmap");
	}
	
	public byte[] getIDBitmapInBytes() {
		return getByteValue("ChannelSCSIIDBitmap");
	}
	
	public long getIDBitmapScan() {
		return getLongValue("BitmapofSCSIIDswhicharenottobescannedbyFW");
	}
	
	public int getIPAssignMechs(){
		return getIntValue("SupportedDynamicIPAssignmentMechanisms");
	}
	
	/**
	 * Adds one entry to mechList per mechanism byte, as a side effect, and only when the dynamic
	 * list is non-empty. The dynamic address list takes precedence over the static one. When both
	 * lengths are 0, a zeroed 12-byte entry is returned, which the IP helpers read as address at
	 * offset 0, mask at 4 and gateway at 8.
	 */
	public byte[] getIPEntry(ArrayList mechList){
		byte[] rc = null;
		int len=0;
		int off=0;
		if ((len=getIntValue("DynamicIPAssignmentMechanismListLength"))>0){
			off = getIntValue("DynamicIPAssignmentMechanismListOffset");
			for (int i=0; i<len; i++)
				mechList.add(new Integer(Tool.getInt(source, off+i, 1)));
			len = getIntValue("Dynamically-assignedIPAddressListLength");
			off = getIntValue("Dynamically-assignedIPAddressListOffset");
			rc = Tool.getByte(source, off, len);
		}
		else if ((len=getIntValue("StaticIPAddressEntryListLength"))>0){
			off = getIntValue("StaticIPAddressEntryListOffset");
			len = getIntValue("StaticIPAddressEntryListLength");
			rc = Tool.getByte(source, off, len);	
		}
		else
		{			
			rc = new byte[12];
		}
		return rc;
	}
	
	public String getIPGateString(byte[] IPEntry){
		return toIPFormat(IPEntry, 8);
	}
	
	public String getIPMaskString(byte[] IPEntry){
		return toIPFormat(IPEntry, 4);
	}
	
	public String getIPString(byte[] IPEntry){
		return toIPFormat(IPEntry, 0);
	}
	
	public int getLogicalChannelNumber(){
		return getIntValue("logicalchannelnumber");
	}
	
	public String getMacHexString(){
		StringBuffer rc = new StringBuffer();
		// Each of the first six bytes becomes two hex digits, high nibble first, so 0x0A is
		// written as 0 and then a. toUpperCase then turns the lowercase output of toHexString into
		// 0A.
		byte[] mac = getByteValue("chipmacaddress");
		for (int i=0; i<6; i++){
			rc.append(Integer.toHexString((mac[i]&0xf0)>>4));
			rc.append(Integer.toHexString(mac[i]&0xf));
		}
		return rc.toString().toUpperCase();
	}
	
	public int getMaxSupportLun() {
		return getIntValue("MaxSupportedSCSILUNperID");
	}

	public int getMaxSupportSCSIID() {
		return getIntValue("MaxSupportedSCSIID");
	}
	
	public int getMaxTagCount(){
		return this.getIntValue("MaximumTagCount");
	}
		
	public int getMaxXferClock(){
		return getIntValue("MaximumSync.TransferPeriod");
	}

	public int getMaxXferOffset(){
		return getIntValue("MaximumSync.TransferOffset");
	}

	public int getMaxXferWidth(){
		return getIntValue("MaximumDataTransferWidthIndex");
	}

	public int getMinXferClock(){
		return getIntValue("MininumSync.TransferPeriod");
	}

	public int getMinXferOffset(){
		return getIntValue("MininumSync.TransferOffset");
	}

	public int getMinXferWidth(){
		return getIntValue("MinimumDataTransferWidthIndex");
	}

	public int getNetChannelMode(){
		return getIntValue("netchannelmodeflags") & 1;
	}
	
	public int getPhysicalChannelNumber(){
		return getIntValue("physicalchannelnumber");
	}
	
	public int getSupportTransferSpeed(){
		return getIntValue("SupportedTransferSpeed");
	}
	
	public boolean getTerminatorEnable() {
		return ((getIntValue("ChannelModeFlags") & 0x02)>0);
	}
	
	/**
	 * Takes column 1 of the first row returned for this logical channel. A null result gives the
	 * empty string, and any exception, including an index error on an empty array, is caught and
	 * gives the empty string as well.
	 */
	public String getWwnn(){
		String wwnn = "";
		try{			
			String[][] ids = device.getHostIdentifier(
							getLogicalChannelNumber(),	1);
			if (ids != null)
				wwnn = ids[0][1];
		}
		catch(Exception ex){}
		
		return wwnn;
	}

	/**
	 * Uses the same lookup as getWwnn but reads column 2 of the first row.
	 */
	public String getWwpn(){
		String wwpn = "";
		try{
			
			String ids[][] = device.getHostIdentifier(
							getLogicalChannelNumber(),	1);
			if (ids != null)
				wwpn = ids[0][2];						
		}
		catch(Exception ex){}
		
		return wwpn;
	}
	
	
	
	/**
	 * Passes this channel to the device, which performs the change. AgentException and EIException
	 * from the device propagate to the caller.
	 */
	public void setChannelParameter(int index, int mask, int value) throws AgentException, EIException{
		device.setChannelParameter(this, index, mask, value);
	}

	
	public void setScsiId(int[] pids, int[] sids)  throws AgentException, EIException{
		device.setChannelScsiIds(this, pids, sids);
	}
	
	public void setScsiIdInMap(byte[] idMap)  throws AgentException, EIException{
		device.setChannelScsiIdInMap(this, idMap);
	}
	
	
	/**
	 * Formats four bytes starting at offset as dotted decimal. Masking with 0xff makes a byte of
	 * -64 print as 192. The entry must hold at least offset + 4 bytes, and a null or empty entry
	 * gives the empty string.
	 */
	private String toIPFormat(byte[] IPEntry, int offset){
		if (IPEntry == null || IPEntry.length==0)
			return "";
		StringBuffer buf = new StringBuffer();
		for (int i=0; i<4; i++){
			buf.append(Integer.toString(IPEntry[i+offset] & 0xff));
			if (i!=3) buf.append(".");
		}
		return buf.toString();
	}
	
	/**
	 * Shows the logical and physical numbers along with the raw type and mode values, for example
	 * Channel(L:0,P:1,type:17,mode:1) for a host network channel.
	 */
	public String toString() {
		return "Channel(L:" + this.getLogicalChannelNumber() + ",P:" +
			this.getPhysicalChannelNumber() + ",type:" + 
			this.getChannelType() + ",mode:" + 
			this.getChannelMode() + ")";
	}
}
