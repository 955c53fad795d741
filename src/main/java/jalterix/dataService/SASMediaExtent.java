/*
 * Gives read-only access to a type 301 record from a Device. Each getter fetches one named field
 * through the inherited getIntValue, with no caching or conversion.
 */
package jalterix.dataService;

import jalterix.Device;
import jalterix.data.EIObject;

/**
 * Every value here comes back as int, including SectionAllocationSystemUniqueID, which SAS reads
 * as a long.
 */
public class SASMediaExtent extends EIObject {

	/**
	 * Only wraps existing bytes; no path here asks the Device to create a record.
	 */
	public SASMediaExtent(byte[] source, Device d) {
		super(source, 301, "dsSASMediaExtent.def", d);
	}

	public int getDataAreaSectionSize() {
		return getIntValue("DataAreaSectionSize");
	}

	public int getInodeTableEntrySize() {
		return getIntValue("InodeTableEntrySize");
	}

	public int getLogicalMediaID() {
		return getIntValue("LogicalMediaID");
	}

	public int getLogicalOffsetOfBaseOfMediaExtent() {
		return getIntValue("LogicalOffsetOfBaseOfMediaExtent");
	}

	public int getMediaExtendBaseOffset() {
		return getIntValue("MediaExtendBaseOffset");
	}

	public int getMediaExtentIndexInSAS() {
		return getIntValue("MediaExtentIndexInSAS");
	}

	public int getMediaExtentSize() {
		return getIntValue("MediaExtentSize");
	}

	public int getMediaExtentUniqueID() {
		return getIntValue("MediaExtentUniqueID");
	}

	public int getNumberOfDataAreaSectionsAlreadyAllocated() {
		return getIntValue("NumberOfDataAreaSectionsAlreadyAllocated");
	}

	public int getNumberOfInodesAlreadyAllocated() {
		return getIntValue("NumberOfInodesAlreadyAllocated");
	}

	public int getSectionAllocationSystemUniqueID() {
		return getIntValue("SectionAllocationSystemUniqueID");
	}

	public int getTotalNumberOfDataAreaSectionsInMediaExtent() {
		return getIntValue("TotalNumberOfDataAreaSectionsInMediaExtent");
	}

	public int getTotalNumberofInodesinMediaExtent() {
		return getIntValue("TotalNumberofInodesinMediaExtent");
	}
}
