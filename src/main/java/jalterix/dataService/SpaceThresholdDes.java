/*
 * Holds threshold levels as three parallel arrays plus a block size index. They are decoded from,
 * and encoded to, a layout of a 12-byte header followed by one packed 4-byte word per level.
 * Levels are appended or removed by index, each time by rebuilding all three arrays.
 */
package jalterix.dataService;

import tool.Tool;

public class SpaceThresholdDes  {
	
	public int blkSizeIndex;

	/**
	 * Index i of all three arrays describes one level, and the methods here keep their lengths
	 * equal.
	 */
	public int[] levValue, levType, policyCode;

	public SpaceThresholdDes(int blkSizeIndex, int[] levValue, int[] levType,
			int[] policyCode) {
		this.blkSizeIndex = blkSizeIndex;
		// levType and policyCode must be at least as long as levValue. The arrays are copied
		// element by element, so copy() shares nothing with the original.
		int count = levValue.length;
		this.levValue = new int[count];
		this.levType = new int[count];
		this.policyCode = new int[count];
		for (int i = 0; i < count; i++) {
			this.levValue[i] = levValue[i];
			this.levType[i] = levType[i];
			this.policyCode[i] = policyCode[i];
		}
	}
	public SpaceThresholdDes(byte[] source) {
		blkSizeIndex = Tool.getInt(source, 5, 1);
		int count = Tool.getInt(source, 8, 2);
		int baseOff = Tool.getInt(source, 10, 2);
		levValue = new int[count];
		levType = new int[count];
		policyCode = new int[count];
		for (int i = 0; i < count; i++) {
			// Bits 0 to 23 give the value, bit 24 the type and bits 28 to 31 the policy code,
			// matching the packing in toAttributeData.
			int allV = Tool.getInt(source, baseOff, 4);
			levValue[i] = Tool.getBitValue(allV, 0, 23);
			levType[i] = Tool.getBitValue(allV, 24, 24);
			policyCode[i] = Tool.getBitValue(allV, 28, 31);
			baseOff += 4;
		}
	}
	public SpaceThresholdDes copy() {
		SpaceThresholdDes rc = new SpaceThresholdDes(blkSizeIndex, levValue,
				levType, policyCode);
		return rc;
	}
	/**
	 * At least one level must exist and index must lie in 0 to length-1. Otherwise the new size
	 * goes negative, or j runs past the new arrays, and an exception is thrown.
	 */
	public void del(int index) {
		int newc = levType.length - 1;
		int[] newlevType = new int[newc];
		int[] newpolicyCode = new int[newc];
		int[] newlevValue = new int[newc];
		for (int i = 0, j = 0; i < newc + 1; i++) {
			if (i != index) {
				newlevValue[j] = levValue[i];
				newlevType[j] = levType[i];
				newpolicyCode[j] = policyCode[i];
				j++;
			}
		}
		levType = newlevType;
		levValue = newlevValue;
		policyCode = newpolicyCode;
	}
	public void insert() {
		// The added level goes at the end with value, type and policy all zero.
		int newc = levType.length + 1;
		int[] newlevType = new int[newc];
		int[] newpolicyCode = new int[newc];
		int[] newlevValue = new int[newc];
		for (int i = 0; i < newc - 1; i++) {
			newlevValue[i] = levValue[i];
			newlevType[i] = levType[i];
			newpolicyCode[i] = policyCode[i];
		}
		levType = newlevType;
		levValue = newlevValue;
		policyCode = newpolicyCode;
	}
	public byte[] toAttributeData() {
		int count = levValue.length;
		int off = 12;
		byte[] rc = new byte[(4 * count + 12)];
		// For two levels the array is 20 bytes: byte 4 holds 8, bytes 8-9 hold the count 2, bytes
		// 10-11 hold the offset 12, and entries sit at 12 and 16. Value 100, type 1 and policy 3
		// pack to 0x31000064.
		rc[4] = (byte) (4 * count);
		rc[5] = (byte) blkSizeIndex;
		Tool.setValue(rc, count, 8, 2);
		Tool.setValue(rc, off, 10, 2);
		for (int i = 0; i < count; i++) {
			int v = (levValue[i]) | (levType[i] << 24) | (policyCode[i] << 28);
			Tool.setValue(rc, v, off, 4);
			off += 4;
		}
		return rc;
	}

}
