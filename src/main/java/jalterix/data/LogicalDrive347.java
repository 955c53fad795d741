/*
 * Wraps the raw byte record of one logical drive, reading named fields through the inherited
 * accessors laid out by "logicalDrive347.def", and forwards change requests (expand, rebuild,
 * rename, parity, write policy, partitions) to the owning Device. Queries that span objects, such
 * as the member disks, the free disks and the enclosing logical volume, scan the lists held by the
 * device's dataManager and match them on this drive's ID. The expandable-size methods combine
 * those member disks with the RAID level and the current size to estimate how much each disk could
 * still grow.
 */
package jalterix.data;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

import java.util.ArrayList;
import java.util.Iterator;

import tool.Tool;

public class LogicalDrive347 extends LogicalDrive
{
	public LogicalDrive347( byte[] source, Device device )
	{
		super( source, 15, "logicalDrive347.def", device );
	}

	/**
	 * An empty list is ignored, so no request reaches the device; otherwise the whole list is
	 * handed over in one call.
	 */
	public void AddDisks( ArrayList disks ) throws AgentException,
		EIException
	{
		if ( disks.size() <= 0 )
			return;
		
		device.setLogicalDriveAddDisks( this, disks );
	}
	
	/**
	 * Marks each element as a local spare of this logical drive by its ID; every element must be a
	 * Disk or the cast throws, and an empty list does nothing.
	 */
	public void AddSpareDisks( ArrayList disks ) throws AgentException,
		EIException
	{
		if ( disks.size() <= 0 )
			return;
		
		for ( int i = 0; i < disks.size(); i++ )
			( (Disk)disks.get( i ) ).setLocalSpareDrive( getLogicalDriveID() );
	}
	
	/**
	 * abort regenerate parity operation
	 */
	public void abortRegenerateParity() throws AgentException, EIException
	{
		device.setLogicalDriveRegenerateParityAbort( this );
	}

	/**
	 * get assigned controller for this logical drive
	 */
	public int getAssignController()
	{
		int assign = getIntValue( "LogicalDriveOperatingModes" );
		// Keeps bits 2 and 3 of the operating modes, so a value of 0x06 gives 0x04 >> 2 = 1.
		assign = ( assign & 0xC ) >> 2;
		return assign;
	}

	/**
	 * The block size is a power of two given by the stored index, e.g. index 16 gives 65536.
	 */
	public long getBlockSize()
	{
		return ( 1L << getIntValue( "StripeBlockSizeIndexBeforeMigration" ) );
	}

	/**
	 * Collects, in dataManager order, every disk whose logical drive ID equals this drive's ID;
	 * adding at index j is the same as appending.
	 */
	public ArrayList getDiskList()
	{
		ArrayList retDisks = new ArrayList();
		ArrayList disks = device.dataManager.getEIObjects( DataManager.DISKS );
		int j = 0;

		for ( int i = 0; i < disks.size(); i++ )
		{
			Disk disk = (Disk)disks.get( i );

			if ( disk.getLogicalDriveID() == getLogicalDriveID() )
				retDisks.add(j++, disk );
		}

		return retDisks;
	}

	/**
	 * Same calculation as the no-argument overload, except that the RAID level comes from
	 * getRaidLevel(migration) rather than from the level after migration.
	 */
	public long getExpandableSize( int migration )
	{
		long freeSize = 0;
		long defSize = 0;
		long curSize = 0;
		ArrayList disks = getDiskList();
		Disk dsk;

		// defSize ends as the smallest positive disk size among the members; disks reporting 0 or
		// less are skipped, and with no usable disk it stays 0.
		for ( int i = 0; i < disks.size(); i++ )
		{
			dsk = (Disk)disks.get( i );

			if ( dsk.getDiskSize() > 0 )
				if ( defSize == 0 || dsk.getDiskSize() < defSize )
					defSize = dsk.getDiskSize();
		}

		int onlineDisk = getIntValue( "On-LineSCSIDriveCount" );

		if ( onlineDisk > 0 )
		{
			// curSize is the share of the current drive size held on each disk: level 2 divides by
			// all online disks, level 3 doubles the size first, levels 4 and 6 leave one disk out
			// and level 7 leaves two out; any other level keeps curSize at 0.
			switch ( getRaidLevel( migration ) )
			{
				case 2:
                    curSize = getLogicalDriveSize() / onlineDisk;
                    break;
				case 3:
                    curSize = getLogicalDriveSize() * 2 / onlineDisk;
                    break;
				case 4:
				case 6:
                    if ( onlineDisk <= 1 )
                        curSize = 0;
                    else
                        curSize = getLogicalDriveSize() / ( onlineDisk - 1 );
                    break;
				case 7:
					if ( onlineDisk <= 2 )
						curSize = 0;
					else
						curSize = getLogicalDriveSize() / ( onlineDisk - 2 );
					break;
			}

			// Not clamped, so the result is negative when the per-disk share exceeds the smallest
			// disk. Example at level 4 with size 3000 and 4 online disks: curSize is 3000 / 3 =
			// 1000, and a smallest disk of 1200 gives 200.
			freeSize = defSize - curSize;
		}
		else
			freeSize = 0;

		return freeSize;
	}

	/**
	 * Computes the growth still available on each member disk, using the RAID level after
	 * migration and the online disk count; with no online disks it returns 0.
	 */
	public long getExpandableSize()
	{
		long freeSize = 0;
		long defSize = 0;
		long curSize = 0;
		ArrayList disks = getDiskList();
		Disk dsk;

		for ( int i = 0; i < disks.size(); i++ )
		{
			dsk = (Disk)disks.get( i );

			if ( dsk.getDiskSize() > 0 )
				if ( defSize == 0 || dsk.getDiskSize() < defSize )
					defSize = dsk.getDiskSize();
		}

		int onlineDisk = getIntValue( "On-LineSCSIDriveCount" );

		if ( onlineDisk > 0 )
		{
			switch ( getRaidLevel() )
			{
				case 2:
					curSize = getLogicalDriveSize() / onlineDisk;
					break;
				case 3:
					curSize = getLogicalDriveSize() * 2 / onlineDisk;
					break;
				case 4:
				case 6:
					if ( onlineDisk <= 1 )
						curSize = 0;
					else
						curSize = getLogicalDriveSize() / ( onlineDisk - 1 );
					break;
				// Two disks' share is excluded here. With 2 online disks or fewer the used share is
				// taken as 0.
				case 7:
					if ( onlineDisk <= 2 )
						curSize = 0;
					else
						curSize = getLogicalDriveSize() / ( onlineDisk - 2 );
					break;
			}

			freeSize = defSize - curSize;
		}
		else
			freeSize = 0;

		return freeSize;
	}

	public int getFailedDriveCount()
	{
		return getIntValue( "FailedSCSIDriveCount" );
	}

	/**
	 * Free disks are those with logical drive ID 0 and drive status 0, taken from every disk the
	 * dataManager holds and not only this drive's members.
	 */
	public ArrayList getFreeDiskList()
	{
		ArrayList retDisks = new ArrayList();
		ArrayList disks =
			device.dataManager.getEIObjects(
				DataManager.DISKS );
		int j = 0;

		for ( int i = 0; i < disks.size(); i++ )
		{
			Disk disk = (Disk)disks.get( i );

			if ( disk.getLogicalDriveID() == 0
					&& disk.getDriveStatus() == 0 )
				retDisks.add( j++, disk );
		}

		return retDisks;
	}

	public int getFullStatus()
	{
		return 0;
	}

	public int getId()
	{
		return getIntValue( "LogicalDriveID" );
	}

	public String getIdString()
	{
		// Upper-case hex without leading zeros, e.g. ID 26 gives "1A", the same form
		// LogicalVolume.getLdsIdString produces for its member IDs.
		return Integer.toHexString( getId() ).toUpperCase();
	}

	public int getIndexAssignedToLogicalDrive()
	{
		return getIntValue( "IndexAssignedToLogicalDrive" );
	}

	public int getLDDataNotSyncConditions()
	{
		byte[] state = getByteValue( "LogicalDriveStateConditions" );
		// Bit 0 of the first state-conditions byte; getLDOffLineConditions reads bit 1 of the same
		// byte.
		return ( state[0] & 0x01 );
	}

	public int getLDOffLineConditions()
	{
		byte[] state = getByteValue( "LogicalDriveStateConditions" );
		return ( ( state[0] & 0x02 ) >> 1 );
	}

	public int getLogicalDriveID()
	{
		return ( 0xFFFFFFFF & getIntValue( "LogicalDriveID" ) );
	}

	public int getLogicalDriveMode()
	{
		return getIntValue( "LogicalDriveOperatingModes" );
	}

	public String getLogicalDriveName()
	{
		// The name sits inside the record at the stored offset and runs for the stored current
		// length.
		int NO = getIntValue( "LogicalDriveNameStartingOffset" );
		int NL = getIntValue( "LogicalDriveNameCurrentLength" );

		return getStringValue( NO, NL );
	}

	public long getLogicalDriveSize()
	{
		// Converts a count of 512-byte blocks to MiB: 4194304 blocks * 512 = 2^31 bytes, shifted
		// right by 20 gives 2048. The expandable-size methods divide this value by disk counts.
		long ldSize = ( getLongValue( "CurrentUsableLogicalDriveSize" ) * 512 ) >> 20;
		return ldSize;
	}

	public int getLogicalDriveState()
	{
		return getIntValue( "LogicalDriveState" );
	}

	public int getLogicalDriveStateConditions()
	{
		return getIntValue( "LogicalDriveStateConditions" );
	}
	
	public int getLogicalDriveStatus()
	{
		return getIntValue( "LogicalDriveStatus" );
	}

	/**
	 * Returns the ID of the first logical volume whose member list contains this drive's ID, or 0
	 * when no volume includes it.
	 */
	public int getLogicalVolumeID()
	{
		int rc = 0;
		int ldid = getId();
		Iterator lvs = device.dataManager.getEIObjects(
				DataManager.LOGICAL_VOLUMES ).iterator();

		while ( lvs.hasNext() )
		{
			LogicalVolume lv = (LogicalVolume)lvs.next();

			if ( lv.isLdIncluded( ldid ) )
			{
				rc = lv.getId();
				break;
			}
		}

		return rc;
	}

	public int[] getMapCfg()
	{
		int[] cfg = null;

		ArrayList chlList = device.dataManager.getEIObjects( 
			DataManager.CHANNELS );

		for ( int i = 0; i < chlList.size(); i++ )
		{
			Channel chl = (Channel)chlList.get( i );
			int chlMode = chl.getIntValue( "ChannelModeFlags" ) & 1;
			
			if ( chlMode == Channel.HOST )
			{
				
			}
		}
		
		return cfg;
	}
	
	public int getMaxLogicalDriveName()
	{
		return getIntValue( "LogicalDriveNameMaximumLength" );
	}

	public long getNumberOfBlock()
	{
		return getLongValue( "CurrentUsableLogicalDriveSize" );
	}

	public int getOnlineDriveCount()
	{
		return getIntValue( "On-LineSCSIDriveCount" );
	}

	/**
	 * get a target RAID Level of logicalDrive.
	 */
	public int getRaidLevel()
	{
		int lv = 0;
		// Only the low four bits hold the level, so a stored 0x15 gives 5.
		lv = getIntValue( "LogicalDriveRAIDLevelAfterMigration" ) & 0x0F;
		return lv;
	}

	/**
	 * get a size which LogicalDrive shall be when Expanding.
	 */
	public long getSizeToBeSize()
	{
		// Same 512-byte block to MiB conversion as getLogicalDriveSize.
		long toBeSize = ( getLongValue( "Size-to-beofLogicalDrive" ) * 512 ) >> 20;
		return toBeSize;
	}

	public int getSpareDriveCount()
	{
		return getIntValue( "SpareSCSIDriveCount" );
	}

	public long getState()
	{
		long state = getLongValue( "LogicalDriveState" );
		return state;
	}

	/**
	 * get Status of LogicalDrive.
	 */
	public int getStatus()
	{
		byte[] status = getByteValue( "LogicalDriveStatus" );
		// Masking with 0xFF reads the byte as unsigned, so 0xF0 gives 240 rather than -16.
		return ( status[0] & 0xFF );
	}

	public int getStripeIndex()
	{
		return getIntValue( "StripeBlockSizeIndexAfterMigration" );
	}

	public int getWritePolicy()
	{
		byte[] status = getByteValue( "LogicalDriveOperatingModes" );
		// The write policy is the low two bits of the operating modes byte, giving values 0 to 3.
		return status[0] & 3;
	}

	public int getfullState()
	{
		byte[] state = getByteValue( "LogicalDriveState" );
		return state[0] & 0x0010001d;
	}

	public void printAll()
	{
		// Hex dump of the whole raw record, labelled with this drive's ID string.
		Tool.printHexBytes( source, "LD 347 " + getIdString() );
	}

	public void setAssignController( int assign ) throws AgentException,
		EIException
	{
		device.setLogicalDriveAssignController( this, assign );
	}

	public void setLogicalDriveExpand( long expandSize, boolean online )
			throws AgentException, EIException
	{
		// A non-positive size is dropped without contacting the device.
		if ( expandSize <= 0 )
			return;

		device.setLogicalDriveExpand( this, expandSize, online );
	}

	/**
	 * abort expand operation.
	 */
	public void setLogicalDriveExpandAbort() throws AgentException,
		EIException
	{
		device.setLogicalDriveExpandAbort( this );
	}

	public void setLogicalDriveName( String name ) throws AgentException,
		EIException
	{
		device.setLogicalDriveName( this, name );
	}

	public void setLogicalDriveRebuild() throws AgentException,
		EIException
	{
		device.setLogicalDriveRebuild( this );
	}

	public void setLogicalDriveRebuildAbort() throws AgentException,
		EIException
	{
		device.setLogicalDriveRebuildAbort( this );
	}

	public void setPartition( ArrayList partData )
			throws AgentException, EIException
	{
		// An empty partition list is ignored; otherwise the cells are sent together with this
		// drive's ID.
		if ( partData.size() == 0 )
			return;

		device.setPartition( getLogicalDriveID(), partData );
	}
	
	public void setRebuildAddConti() throws AgentException, EIException
	{
		device.setRebuildAddConti( this );
	}
	
	/**
	 * perform regenerate parity operation
	 */
	public void setRegenerateParity( int flag ) throws AgentException, EIException
	{
		device.setLogicalDriveRegenerateParity( this, flag );
	}

	public void setWritePolicy( int writePolicy ) throws AgentException, EIException
	{
		device.setLogicalDriveWritePolicy( this, writePolicy );
	}

	//Utilities

	/**
	 * shut down this LogicalDrive.
	 */
	public int shutdownLogicalDrive()
	throws AgentException, EIException
	{
		// Takes the drive offline by its ID and returns whatever result code the device reports.
		return device.setLogicalDriveOffline( getLogicalDriveID() );
	}
	
	public String toString()
	{
		String name = getLogicalDriveName();
		
		// The name is wrapped in parentheses only when present, so the output is "LD: (data) 1A"
		// or just "LD: 1A".
		if ( !name.equals( "" ) )
			name = "(" + name + ") ";
		
		return "LD: " + name + Long.toString( getLogicalDriveID(), 16 ).toUpperCase();
	}
}
