/*
 * Wraps one type 300 record from a Device, reading its media extent counts, section and inode
 * totals, and allocation counts. The byte[] constructor copies these into public fields, while the
 * creating constructor has the Device build the record and leaves them at -1. getPartitionByLdLvId
 * looks across all BAS objects in Device.dataManager to list the partitions used by one logical
 * media number.
 */
package jalterix.dataService;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.data.DataManager;
import jalterix.data.EIObject;

import java.util.ArrayList;
import java.util.Iterator;

public class SAS extends EIObject {

	public String SASId = "";

	/**
	 * -1 marks a field the byte[] constructor has not filled.
	 */
	public int maxMECount = -1;

	public int MECount = -1;

	public long DASSize = -1;

	public long InodeTableSize = -1;

	public int DASCount = -1;

	public int InodeAllocCount = -1;

	public int InodeCount = -1;

	public int DASAllocCount = -1;

	public byte[] source = null;

	public SpaceThresholdDes spaceThres;

	public SAS(long SASUid, long SASMEUid, int ldID, int partIdx,
			long MEOffset, long MESize, Device d) throws AgentException,
			EIException {
		super(d.createAndGetSAS(SASUid, ldID, partIdx, MEOffset, MESize),
				300, "dsSAS.def", d);

	}

	public SAS(byte[] source, Device d) throws AgentException, EIException {
		super(source, 300, "dsSAS.def", d);
		this.source = source;
		device = d;
		SASId = getSASIdString();
		maxMECount = this.getMaxMECount();
		MECount = this.getActualMECount();
		DASSize = this.getDASsize();
		InodeTableSize = this.getInodeTableSize();
		DASCount = this.getDataAreaSectionsCountMECombined();
		InodeCount = this.getInodesCountMECombined();
		InodeAllocCount = this.getInodesCountAllocated();
		DASAllocCount = this.getDataAreaSectionsCountAllocated();
	}

	public void delMe() throws AgentException, EIException {

		device.deleteSAS(this);
	}

	public int getActualMECount() {
		return getIntValue("ActualMediaExtentCount");
	}

	public long getDASsize() {
		// The stored value is an exponent: a section size of 10 gives 2 to the 9th, 512. The int
		// cast caps the result at Integer.MAX_VALUE once the exponent passes 31.
		return (int) (Math.pow(2, getDataAreaSectionSize() - 1));
	}

	public int getDataAreaSectionSize() {
		return getIntValue("DataAreaSectionSize");
	}

	public int getDataAreaSectionsCountAllocated() {
		return getIntValue("NumberOfDataAreaSectionsAlreadyAllocated");
	}

	public int getDataAreaSectionsCountMECombined() {
		return getIntValue("TotalNumberOfDataAreaSections");
	}

	public int getInodeTableEntrySize() {
		return getIntValue("InodeTableEntrySize");
	}

	public long getInodeTableSize() {
		// Unlike getDASsize, the exponent is used as is, so an entry size of 7 gives 128.
		return (int) (Math.pow(2, getInodeTableEntrySize()));
	}

	public int getInodesCountAllocated() {
		return getIntValue("NumberOfInodesAlreadyAllocated");
	}

	public int getInodesCountMECombined() {
		return getIntValue("TotalNumberOfInodes");
	}

	public int getMaxMECount() {
		return getIntValue("MaximumMediaExtentCount");
	}

	public int[] getPartitionByLdLvId(int LdLvId) {
		int idx = 0;
		ArrayList BASlist = Device.dataManager
				.getEIObjects(DataManager.BASs);
		// The array is sized for every BAS, not just matching ones, and cut to the matches at the
		// end.
		int[] dsAlloc = new int[BASlist.size()];
		for (Iterator i = BASlist.iterator(); i.hasNext();) {
			BAS bas = (BAS) i.next();
			// Media id bytes 4 to 7 of 02 00 00 00 print as "00000002" and parse to 2. A string
			// above 7FFFFFFF makes parseInt throw NumberFormatException.
			if (bas.getLdLvId() == LdLvId) {
				// the partition index string is written in hex
				dsAlloc[idx++] = Integer
						.parseInt(bas.getPartitionIdxString(), 16);
			}
		}
		// With five BASs and two matches, idx ends at 2 and a two-element array is returned. With
		// no match, an empty array is returned.
		int[] rc = new int[idx];
		System.arraycopy(dsAlloc, 0, rc, 0, idx);
		return rc;
	}

	public long getSASId() {

		return getLongValue("SectionAllocationSystemUniqueID");
	}

	public String getSASIdString() {
		StringBuffer rc = new StringBuffer();
		byte[] id = getByteValue("SectionAllocationSystemUniqueID");
		for (int i = 7; i >= 0; i--) {
			rc.append(Integer.toHexString((id[i] & 0xf0) >> 4));
			rc.append(Integer.toHexString((id[i] & 0x0f)));
		}
		return rc.toString().toUpperCase();
	}

	public byte[] getSource() {
		return source;
	}

}
