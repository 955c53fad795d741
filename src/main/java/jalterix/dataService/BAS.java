/*
 * Wraps one type 302 record held by a Device. It reads named fields through the inherited getters
 * and renders the 8-byte ids as hex strings. A BAS is built either from bytes already read or by
 * asking the Device to create the record, and delMe passes it back to the Device for removal.
 * BAT.isActive and SAS.getPartitionByLdLvId walk the BAS list in Device.dataManager and query
 * these objects by id, active table, logical media number and partition string.
 */
package jalterix.dataService;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.data.EIObject;

import java.util.ArrayList;

import tool.Tool;

public class BAS extends EIObject {

	public ArrayList backups = new ArrayList();

	/**
	 * This and the id and count fields below are copied once by the byte[] constructor, and
	 * nothing shown refreshes them. The getters read the record itself.
	 */
	String BASid = "";

	String SASid = "";

	String logicalMediaId = "";

	int dataBlockSize;

	long activeBATUid;

	int maxNumOfBat;

	long maxDataBlock;

	int numOfBat;

	long totalBATAlloc;

	long SASFileUid;

	public byte[] source = null;

	public SpaceThresholdDes spaceThres;

	public BAS(byte[] source, Device d) {
		super(source, 302, "dsBAS.def", d);
		this.source = source;
		device = d;
		SASid = getSASIdString();
		BASid = getBASIdString();
		SASFileUid = getSASFileUid();
		logicalMediaId = this.getAffLogicalMediaIdString();
		dataBlockSize = this.getDataBlockSize();
		activeBATUid = this.getCurrentlyActiveBATUid();
		maxNumOfBat = this.getMaximumNumOfBAT();
		maxDataBlock = this.getMaxDataBlockQuota();
		numOfBat = this.getActualNumOfBATs();
		totalBATAlloc = this.getTotalNumOfDataBlocksAllocated();
	}

	public BAS(long SASUid, long BASUid, long SASFileUid, int ldID,
			int partIdx, int dataBlkIndex, int maxBat, Device d)
			throws AgentException, EIException {
		// This constructor has the device build the record and leaves every cached field at its
		// default, "" or zero; source is the record, as in the other constructor.
		super(d.createAndGetBAS(SASUid, ldID, partIdx, dataBlkIndex, maxBat),
				302, "dsBAS.def", d);
		// BAS declares its own source field, which hides the inherited one. Copying super.source
		// here lets getSource and getPartitionIdx, which read this class's field, see the record
		// the device built.
		source = super.source;

	}

	public boolean chkBASByLdLv(int LdLvId, int partIdx) {
		boolean rc = false;
		// Both must match: the number from the first four media id bytes and the partition index
		// at raw offset 28.
		if (getLdLvId() == LdLvId && getPartitionIdx() == partIdx) {
			rc = true;
		}

		return rc;
	}

	public void delMe() throws AgentException, EIException {

		device.deleteBAS(this);
	}

	public int getActualNumOfBATs() {
		return getIntValue("ActualNumberOfBATs");
	}

	public String getAffLogicalMediaIdString() {
		StringBuffer rc = new StringBuffer();
		byte[] id = getByteValue("AffiliatedLogicalMediaID");
		// Bytes go out from index 7 down to 0, two hex digits each, so byte order is reversed: 01
		// 00 00 00 00 00 00 AB prints as "AB00000000000001". Masking each nibble keeps leading
		// zeros.
		for (int i = 7; i >= 0; i--) {
			rc.append(Integer.toHexString((id[i] & 0xf0) >> 4));
			rc.append(Integer.toHexString((id[i] & 0x0f)));
		}
		return rc.toString().toUpperCase();
	}

	public byte[] getAffiliatedLogicalMediaID() {
		byte[] id = getByteValue("AffiliatedLogicalMediaID");
		return id;
	}

	public long getBASId() {
		return getLongValue("BlockAssociationSystemUniqueID");
	}

	public String getBASIdString() {
		StringBuffer rc = new StringBuffer();
		byte[] id = getByteValue("BlockAssociationSystemUniqueID");
		for (int i = 7; i >= 0; i--) {
			rc.append(Integer.toHexString((id[i] & 0xf0) >> 4));
			rc.append(Integer.toHexString((id[i] & 0x0f)));
		}
		return rc.toString().toUpperCase();
	}

	public long getCurrentlyActiveBATUid() {
		return getLongValue("CurrentlyActiveBlockAssociationTableUniqueID");
	}

	public int getDataBlockSize() {
		return getIntValue("DataBlockSize");
	}

	public int getLdLvId() {
		byte[] id = getByteValue("AffiliatedLogicalMediaID");
		// Bytes 0 to 3 of the media id; getPartitionIndex reads bytes 4 to 7 of the same id.
		return Tool.getInt(id, 0, 4);
	}

	public String getLdLvIdString() {
		return Integer.toHexString(getLdLvId()).toUpperCase();
	}

	public long getMaxDataBlockQuota() {
		return getIntValue("MaximumDataBlockQuotaForThisBAS");
	}

	public int getMaximumNumOfBAT() {
		return getIntValue("MaximumNumberOfBlockAssociationTables");
	}

	public int getPartitionIdx() {
		// Reads offset 28 of the raw record directly rather than a named field.
		return Tool.getInt(source, 28, 4);
	}

	public String getPartitionIdxString() {
		StringBuffer rc = new StringBuffer();
		byte[] id = getByteValue("AffiliatedLogicalMediaID");
		// Only bytes 7 down to 4 are printed, giving eight hex digits that
		// SAS.getPartitionByLdLvId parses back as hex.
		for (int i = 7; i >= 4; i--) {
			rc.append(Integer.toHexString((id[i] & 0xf0) >> 4));
			rc.append(Integer.toHexString((id[i] & 0x0f)));
		}
		return rc.toString().toUpperCase();
	}

	public int getPartitionIndex() {
		byte[] id = getByteValue("AffiliatedLogicalMediaID");
		return Tool.getInt(id, 4, 4);
	}

	public long getSASFileUid() {
		return getIntValue("SASFileUniqueID");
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

	public long getTotalNumOfDataBlocksAllocated() {
		return getIntValue("TotalNumberOfDataBlocksAllocated");
	}

	public boolean isActive() {
		// An active table id of zero means no table is active.
		return this.getCurrentlyActiveBATUid() != 0;
	}

}
