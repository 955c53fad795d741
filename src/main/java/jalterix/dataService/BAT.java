/*
 * Wraps one type 303 record from a Device and exposes its ids as numbers and as hex strings, along
 * with its entry counts. It is built from existing bytes or by having the Device create a record
 * for a given BAS and table id, and delMe passes it back to the Device. The owning BAS, found in
 * Device.dataManager, decides whether it is active.
 */
package jalterix.dataService;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.data.DataManager;
import jalterix.data.EIObject;

import java.util.Iterator;

public class BAT extends EIObject {

	String BASid = "";

	String BATid = "";

	String SASid = "";

	int dataBlockSize;

	public byte[] source = null;

	int IndexOfBAT;

	int totalDataBlockSize;

	public BAT(long BASUid, long BATUid, Device d) throws AgentException,
			EIException {
		// Only the record is built here, so the cached id strings and counts keep their defaults.
		super(d.createAndGetBAT(BASUid, BATUid), 303, "dsBAT.def", d);

	}

	public BAT(byte[] source, Device d) {
		super(source, 303, "dsBAT.def", d);
		this.source = source;
		SASid = getSASIdString();
		BASid = getBASIdString();
		BATid = getBATIdString();
		IndexOfBAT = getIndexOfBAT();
		totalDataBlockSize = this.getTotalDataBlockEntrySize();
		dataBlockSize = this.getDataBlockEntrySize();
	}

	public void delMe() throws AgentException, EIException {
		device.deleteBAT(this);
	}

	public long getBASId() {
		return getLongValue("BlockAssociationSystemUniqueID");
	}

	public String getBASIdString() {
		StringBuffer rc = new StringBuffer();
		byte[] id = getByteValue("BlockAssociationSystemUniqueID");
		// Same reversed-byte rendering as in BAS: byte 7 comes first, two digits per byte.
		for (int i = 7; i >= 0; i--) {
			rc.append(Integer.toHexString((id[i] & 0xf0) >> 4));
			rc.append(Integer.toHexString((id[i] & 0x0f)));
		}
		return rc.toString().toUpperCase();
	}

	public long getBATId() {
		return getLongValue("BlockAssociationTableUniqueID");
	}

	public String getBATIdString() {
		StringBuffer rc = new StringBuffer();
		byte[] id = getByteValue("BlockAssociationTableUniqueID");
		for (int i = 7; i >= 0; i--) {
			rc.append(Integer.toHexString((id[i] & 0xf0) >> 4));
			rc.append(Integer.toHexString((id[i] & 0x0f)));
		}
		return rc.toString().toUpperCase();
	}

	public int getDataBlockEntrySize() {
		return getIntValue("NumberOfDataBlockEntries");
	}

	public int getIndexOfBAT() {
		return getIntValue("IndexOfBATInSetOfBATs");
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

	public int getTotalDataBlockEntrySize() {
		return getIntValue("TotalNumberOfDataBlockEntries");
	}

	public boolean isActive() {
		// Scans every BAS in Device.dataManager. A match needs the same BAS id, and that BAS must
		// name this table's id as currently active. With no BASs or no match, the result is false.
		for (Iterator i = Device.dataManager.getEIObjects(DataManager.BASs)
				.iterator(); i.hasNext();) {
			BAS bas = (BAS) i.next();
			if (bas.getBASId() == getBASId()) {
				if (bas.getCurrentlyActiveBATUid() == getBATId()) {
					return true;
				}
			}
		}
		return false;
	}

}
