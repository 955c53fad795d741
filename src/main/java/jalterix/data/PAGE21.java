package jalterix.data;

/**
 * Configuration page 2.1: serial port settings; source2 holds the second port.
 */
public class PAGE21 extends EIObject {
    public PAGE21() {
        super(null, DataManager.PAGE21, null, null);
    }

    public byte[] source2;

    public void setSource2(byte[] source2) {
        this.source2 = source2;
    }
}
