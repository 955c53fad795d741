package jalterix.data;

import jalterix.Device;

import tool.Tool;

/**
 * A VDS provider record: 0-3 record length, 4-19 provider id, 20 flags (bit 0 hardware, bit 1
 * dynamic), 21 name length, 22 version length, 24.. name, then version.
 */
public class VdsProvider {
    byte[] source;

    public VdsProvider(byte[] source, Device device) {
        this.source = source;
    }

    public byte[] getID() {
        return Tool.getByte(source, 4, 16);
    }

    public boolean isHardware() {
        return (source[20] & 1) != 0;
    }

    public boolean isDynamic() {
        return (source[20] & 2) != 0;
    }

    public String getName() {
        return new String(source, 24, source[21]);
    }

    public String getVersion() {
        return new String(source, 24 + source[21], source[22]);
    }
}
