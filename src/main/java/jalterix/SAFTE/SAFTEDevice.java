package jalterix.SAFTE;

import tool.Tool;

/**
 * A device of an enclosure unit (fan, power supply, sensor ...), from its device configuration
 * (the general-target block: 8 type, 9 index, 10-11 data format revision); status and FRU-ID
 * are filled in from their own replies.
 */
public class SAFTEDevice {
    public int descriptor;
    public int typeCode;
    public int index;
    public int dataFormatRevMaj;
    public int dataFormatRevMin;
    public SAFTEUnit safteUnit;
    /** 0 when the device is good. */
    public int status;
    public int reading;
    public byte[] fruId;

    public SAFTEDevice(byte[] config, int descriptor, SAFTEUnit unit) {
        this.descriptor = descriptor;
        this.safteUnit = unit;
        typeCode = config[8] & 0xFF;
        index = config[9] & 0xFF;
        dataFormatRevMaj = config[10] & 0xFF;
        dataFormatRevMin = config[11] & 0xFF;
    }

    public SAFTEDevice getDevice() {
        return this;
    }

    public void parseStatus(byte[] block) {
        status = block[8] & 0xFF;
        reading = Tool.getInt(block, 12, 4);
    }

    public void parseFruId(byte[] block) {
        fruId = Tool.getByte(block, 12, Tool.getInt(block, 8, 4));
    }
}
