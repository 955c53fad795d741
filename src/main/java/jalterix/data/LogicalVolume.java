/*
 * Wraps the raw byte record of one logical volume laid out by "logicalVolume.def": it reads the
 * operating-mode bits, the sizes and the list of member logical drive IDs stored from offset 20,
 * and forwards controller assignment, expansion, partition and write-policy changes to the Device
 * by volume ID. LogicalDrive347 calls isLdIncluded to find which volume holds a drive.
 */
package jalterix.data;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

import java.util.ArrayList;

import tool.Tool;

public class LogicalVolume extends EIObject
{
	public final static int ASSIGN_PRIMARY = 0,
		ASSIGN_SECONDARY = 1,
		WRITE_POLICY_DEFAULT = 0,
		WRITE_THROUGH = 2,
		WRITE_BACK = 3;

	public LogicalVolume( byte[] source, Device device )
	{
		super( source, 13, "logicalVolume.def" , device );
	}

	public int getAssignController()
	{
		int assign = getIntValue( "LogicalVolumeOperatingModes" );
		// Only bit 7 of the operating modes selects the controller, so 0x80 gives 1 and 0x7F gives
		// 0.
		assign = ( assign & 0x80 ) >> 7;
		return assign;
	}

	public long getBlockSize()
	{
		return ( 1L << getIntValue( "BlockSizeIndex" ) );
	}

	public long getExpandableSize()
	{
		long freeSize = 0;
		long defSize = 0;
		long curSize = 0;
		ArrayList ld_all =
			device.dataManager.getEIObjects( DataManager.LOGICAL_DRIVES );
		new ArrayList();
		String[] lds = getLdsIdString();
		LogicalDrive ld;

		// defSize becomes the smallest size among the logical drives whose hex ID string appears
		// in this volume's member list, found by scanning every logical drive the dataManager
		// holds.
		for ( int i = 0; i < ld_all.size(); i++ )
		{
			ld = (LogicalDrive)ld_all.get( i );

			for ( int j = 0; j < lds.length; j++ )
				if ( ld.getIdString().equals( lds[j] ) )
					if ( defSize == 0 || ld.getLogicalDriveSize() < defSize )
						defSize = ld.getLogicalDriveSize();
		}

		// Each member's current share is the volume size split evenly, and the result is clamped
		// at 0. Example: members of 1000 and 800 with a volume size of 1200 give 800 - 600 = 200.
		curSize = getSize() / lds.length;
		freeSize = defSize - curSize > 0 ? defSize - curSize : 0;

		return freeSize;
	}

	public int getId()
	{
		return ( 0xFFFFFFFF & getIntValue( "LogicalVolumeID" ) );
	}

	public String getIdString()
	{
		return Integer.toHexString( getId() ).toUpperCase();
	}

	public int getIndexOfLogicalVolume()
	{
		return getIntValue( "IndexofLogicalVolume" );
	}

	public int getLdCount()
	{
		return getIntValue( "LogicalDriveCount" );
	}

	public int[] getLdsId()
	{
		int count = getLdCount();
		int[] lds = new int[count];

		for ( int i = 0; i < count; i++ )
			lds[i] = Tool.getInt( source, 20 + 4 * i, 4 );

		return lds;
	}
	
	public String[] getLdsIdString()
	{
		int count = getLdCount();
		String[] lds = new String[count];
		int id;

		for ( int i = 0; i < count; i++ )
		{
			id = Tool.getInt( source, 20 + 4 * i, 4 );
			lds[i] = Integer.toHexString( id ).toUpperCase();
		}

		return lds;
	}

	/**
	 * this method obtains the RAID Level (please see .def)
	 * @return int representing a Raid Level.
	 */
	public int getLvRaidLev()
	{
		return getIntValue( "RAIDLevel" );
	}

	public int getMode()
	{
		return getIntValue( "LogicalVolumeOperatingModes" );
	}

	public long getNumberOfBlock()
	{
		return getLongValue( "LogicalVolumeSize" );
	}

	public long getSize()
	{
		// Multiplies the block count by the block size 2^BlockSizeIndex and shifts to MiB: 4194304
		// blocks at index 9 give 2^31 bytes, i.e. 2048.
		long size = ( ( getLongValue( "LogicalVolumeSize" ) * ( 1 << getIntValue( "BlockSizeIndex" ) ) ) >> 20 );
		return size;
	}

	public int getWritePolicy()
	{
		byte[] status = getByteValue( "LogicalVolumeOperatingModes" );
		// Bits 5 and 6 of the operating modes, so 0x40 gives 2 and 0x60 gives 3.
		return ( status[0] & 0x60 ) >> 5;
	}

	public boolean isLdIncluded( int id )
	{
		int[] lds = getLdsId();

		for ( int i = 0; i < lds.length; i++ )
			if ( id == lds[i] )
				return true;

		return false;
	}

	public boolean isLdStringIncluded( String id )
	{
		String[] lds = getLdsIdString();

		for ( int i = 0; i < lds.length; i++ )
			if ( id.equals( lds[i] ) )
				return true;

		return false;
	}

	public void setAssignController( int assign )
		throws AgentException, EIException
	{
		device.setLogicalVolumeAssignController( getId(), assign );
	}

	public void setLogicalVolumeExpand( long expandSize )
		throws AgentException, EIException
	{
		if ( expandSize <= 0 )
			return;

		// The block size index is passed along with the requested size; a non-positive size has
		// already been dropped.
		device.setLogicalVolumeExpandSize( this,
			getIntValue( "BlockSizeIndex" ), expandSize );
	}

	/**
	 * passes the given partition cells to the Device.
	 */
	public void setPartition( ArrayList partData )
		throws AgentException, EIException
	{
		if ( partData.size() == 0 )
			return;

		device.setPartition( getId(), partData );
	}

	public void setWritePolicy( int writePolicy )
		throws AgentException, EIException
	{
		device.setLogicalVolumeWritePolicy( getId(), writePolicy );
	}

	public String toString()
	{
		return "LV: " + Integer.toHexString( getId() ).toUpperCase();
	}
}
