package jalterix.data;

import jalterix.Device;

/**
 * Configuration page 2.4: one network protocol, read with its index.
 */
public class PAGE24 extends EIObject {
    public PAGE24(byte[] source, Device device) {
        super(source, DataManager.PAGE24, null, device);
    }
}
