package jalterix.data;

import jalterix.Device;

import tool.Tool;

/**
 * A subsystem of a hardware VDS provider: 0-3 record length, 4-19 id, 20 name length,
 * 21 identification length, 24.. name, then identification.
 */
public class SubSystem {
    byte[] source;
    int index;

    public SubSystem(byte[] source, Device device, int index) {
        this.source = source;
        this.index = index;
    }

    public byte[] getID() {
        return Tool.getByte(source, 4, 16);
    }

    public String getName() {
        return new String(source, 24, source[20]);
    }

    public String getIdentification() {
        return new String(source, 24 + source[20], source[21]);
    }
}
