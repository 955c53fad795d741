package jalterix.SAFTE;

/**
 * An enclosure-service unit, from its logical unit configuration (the general-target block:
 * 8 type, 9 channel, 10 controller state).
 */
public class SAFTEUnit {
    public int descriptor;
    public int typeCode;
    public int channelNum;
    public int controllerState;
    public int I2CIndex;
    public int SESIndex;

    public SAFTEUnit(byte[] config, int descriptor) {
        this.descriptor = descriptor;
        typeCode = config[8] & 0xFF;
        channelNum = config[9] & 0xFF;
        controllerState = config[10] & 0xFF;
    }
}
