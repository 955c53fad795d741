/*
 * Read-only view over a "lunMap.def" record that exposes its fields and the flag bits of "modes";
 * the constructor also prints a hex dump of each record it is given.
 */
package jalterix.data;

import jalterix.Device;

import tool.Tool;

public class LunMap extends EIObject
{

	public LunMap( byte[] source, Device device )
	{
		super( source, 20, "lunMap.def", device );
		Tool.printHexBytes( source, "LunMap" );
	}

	public int getDescriptorType()
	{
		return getIntValue( "modes" ) & 0x01;
	}

	public byte[] getIDMaskBytes()
	{
		return getByteValue( "byteID-Mask" );
	}

	public byte[] getIdTemplateBytes()
	{
		return getByteValue( "byteID-Template" );
	}

	public int getLogicalVolumeID()
	{
		return getIntValue( "LogicalVolumeID" );
	}

	public int getMode()
	{
		return getIntValue( "modes" );
	}

	public byte[] getNameBytes()
	{
		return getByteValue( "NameLabelString" );
	}

	public int getPartitionIndex()
	{
		return getIntValue( "PartitionIndex" );
	}

	public long getSnapShotLogicalVolID()
	{
		return getLongValue( "DataServiceLogicalVolumeID" );
	}
	
	public String getSnapShotLogicalVolIDString()
	{
		StringBuffer rc = new StringBuffer();
		byte[] id = getByteValue( "DataServiceLogicalVolumeID" );
		
		for ( int i = 7; i >= 0; i-- )
		{
			// The 8 ID bytes are written from the last to the first, each as two hex digits, so
			// bytes 01 00 00 00 00 00 00 AB give "AB00000000000001".
			rc.append( Integer.toHexString( ( id[i] & 0xf0 ) >> 4 ) );
			rc.append( Integer.toHexString( id[i] & 0x0f ) );
		}
		
		return rc.toString().toUpperCase();
	}
	
	public boolean hasMoreDescriptor()
	{
		// Tests bit 3 of modes; isIncludeWWN is true only when bit 1 is clear, and
		// writeProtectMode reads bit 2.
		return ( ( getIntValue( "modes" ) & 0x08 ) >> 3 ) == 1;
	}
	
	public boolean isIncludeWWN()
	{
		return ( ( getIntValue( "modes" ) & 0x02 ) >> 1 ) == 0;
	}

	public int writeProtectMode()
	{
		return ( getIntValue( "modes" ) & 0x04 ) >> 2;
	}
}
