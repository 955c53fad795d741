package jalterix.data;

import jalterix.Device;

import tool.Tool;

/**
 * One 12-byte block of the host WWN name table: the first block of an entry holds the host id at
 * 4-11, the blocks after it 8 characters of its name; bit 3 of byte 0 says another block follows.
 */
public class WWNLabel {
    byte[] source;

    public WWNLabel(byte[] source, Device device) {
        this.source = source;
    }

    public byte[] getHostIdBytes() {
        return Tool.getByte(source, 4, 8);
    }

    public byte[] getNameBytes() {
        return Tool.getByte(source, 4, 8);
    }

    public boolean hasMoreDescriptor() {
        return (source[0] & 0x08) != 0;
    }
}
