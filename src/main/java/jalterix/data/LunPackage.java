/*
 * Holds the settings of one LUN map entry in one of three kinds chosen by the constructor: a plain
 * LUN, a WWN name entry, or a LUN filter that combines both. Fields a constructor does not set
 * keep -1 or null, and several getters return -1 or null for fields that do not belong to the
 * package's type. Host IDs and masks are upper-cased and left-padded with zeros to 16 characters.
 */
package jalterix.data;

public class LunPackage
{
	public final static int TYPE_LUN = 0,
		TYPE_WWN = 1,
		TYPE_FILTER = 2;
	int chlNum = -1;
	int entryIndex = -1;
	String hostId;
	String idMask;
	int lunNo = -1;
	String name;
	int lvId = -1;
	int partitionNo = -1;
	long snapshotLVolId = -1;
	int mode = -1;
	int scsiid = -1;
	int type = -1;
	
	/**
	 * constructor for constructing a package for LUNFilter
	 */
	public LunPackage( int logicalVolumeId, int partitionNo, long snapshotLVolId,
		int chl, int scsiid, int lunNo, int mode, String id,
		String mask, StringBuffer name, int entryIndex )
	{
		type = TYPE_FILTER;
		lvId = logicalVolumeId;
		this.partitionNo = partitionNo;
		this.snapshotLVolId = snapshotLVolId;
		this.mode = mode;
		hostId = id.toUpperCase();
		this.lunNo = lunNo;
		chlNum = chl;
		this.scsiid = scsiid;
		this.entryIndex = entryIndex;
		
		// Prepending 16 zeros and keeping the last 16 characters pads short IDs, e.g. "1a2b"
		// becomes "0000000000001A2B"; IDs of 16 or more characters are kept as they are.
		if ( hostId.length() < 16 )
			hostId = ( "0000000000000000" + hostId ).substring( hostId.length(), 16 + hostId.length() );
		
		if ( mask != null )
		{
			idMask = mask.toUpperCase();
			
			if ( idMask.length() < 16 )
				idMask = ( "0000000000000000" + idMask )
					.substring( idMask.length(), 16 + idMask.length() );
		}
		
		// A null name leaves name null; otherwise surrounding whitespace is trimmed.
		if ( name != null )
			this.name = name.toString().trim();
	}

	/**
	 * constructor for constructing WWN package.
	 */
	public LunPackage( String id, StringBuffer name, int entryIndex )
	{
		type = TYPE_WWN;
		hostId = id.toUpperCase();
		this.entryIndex = entryIndex;
		
		if ( hostId.length() < 16 )
			hostId = ( "0000000000000000" + hostId ).substring( hostId.length(), 16 + hostId.length() );
		
		// name must not be null here, since it is converted without a check.
		this.name = name.toString().trim();
	}
	
	/**
	 * constructor for constructing LUN package
	 */
	public LunPackage( int logicalVolumeId, int partitionNo, int chl, int scsiid, int lunNo,
		int entryIndex )
	{
		type = TYPE_LUN;
		lvId = logicalVolumeId;
		this.partitionNo = partitionNo;
		this.lunNo = lunNo;
		chlNum = chl;
		this.scsiid = scsiid;
		this.entryIndex = entryIndex;
	}
	
	public int getEntryIndex()
	{
		return entryIndex;
	}
	
	public String getHostId()
	{
		if ( type == TYPE_LUN )
			return null;
		else
			return hostId;
	}
	
	public String getIdMask()
	{
		// When no mask was given, the all-ones mask is reported.
		return idMask == null ? "FFFFFFFFFFFFFFFF" : idMask;
	}
	
	/**
	 * The include flag is bit 1 of mode and the protect flag is bit 2, the same bits setMode
	 * writes.
	 */
	public int getIncludeMode()
	{
		if ( type != TYPE_FILTER )
			return -1;
		else
			return ( mode & 2 ) >> 1;
	}

	public int getLogicalChlNum()
	{
		return chlNum;
	}
	
	public int getLogicalVolumeId()
	{
		if ( type == TYPE_WWN )
			return -1;
		else
			return lvId;
	}
	
	public int getLunNo()
	{
		return lunNo;
	}
	
	public String getName()
	{
		if ( type == TYPE_LUN )
			return null;
		else
			return name;
	}
	
	public int getPackageType()
	{
		return type;
	}
	
	public int getPartitionNo()
	{
		if ( type == TYPE_WWN )
			return -1;
		else
			return partitionNo;
	}
	
	public int getProtectMode()
	{
		if ( type != TYPE_FILTER )
			return -1;
		else
			return ( mode & 4 ) >> 2;
	}
	
	
	public int getScsiID()
	{
		return scsiid;
	}
	
	public long getSnapshotLVolId()
	{
		if ( type != TYPE_FILTER )
			return -1;
		else
			return snapshotLVolId;
	}
	
	/**
	 * Filter packages match on volume, channel, SCSI ID, LUN, partition, host ID and both mode
	 * flags; plain LUN packages match on the same fields without host ID and modes. Entry index,
	 * name and snapshot ID are never compared, and WWN packages never match.
	 */
	public boolean isSameSetting( LunPackage lun )
	{
		if ( lun.type == type && lun.type == TYPE_FILTER && lun.lvId == lvId &&
			lun.chlNum == chlNum && lun.scsiid == scsiid && lun.lunNo == lunNo &&
			lun.partitionNo == partitionNo && lun.hostId.equals( hostId ) &&
			lun.getProtectMode() == getProtectMode() && lun.getIncludeMode() == getIncludeMode() )
			return true;
		else if ( lun.type == type && lun.type == TYPE_LUN && lun.lvId == lvId &&
			lun.chlNum == chlNum && lun.scsiid == scsiid && lun.lunNo == lunNo &&
			lun.partitionNo == partitionNo )
			return true;
		else
			return false;
	}
	
	public void setHostID( String id )
	{
		hostId = id.toUpperCase();
		
		if ( hostId.length() < 16 )
			hostId = ( "0000000000000000" + hostId ).substring( hostId.length(), 16 + hostId.length() );
	}

	/**
	 * set mode property for LUN please see lunMap.def for info. 
	 * @param include LUNFILTER's setting
	 * @param rw read/write setting(write is inhibited if value is 1)
	 */
	public void setMode( int include, int rw )
	{
		// Clears only bits 1 and 2 and keeps the rest: mode 0x0F with include 1 and rw 0 becomes
		// 0x09 | 2 = 0x0B, and the default of -1 first becomes 0xF9.
		mode &= 0xf9;
		
		if ( include == 1 )
			mode |= 2;

		if ( rw == 1 )
			mode |= 4;
	}

	public void setType( int type )
	{
		this.type = type;
	}
}
