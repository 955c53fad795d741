package jalterix.data;

import jalterix.Device;

/**
 * The values a configuration setting accepts, as the controller lists them (validValueList.def).
 */
public class ValidValueList extends EIObject {
    public ValidValueList(byte[] source, Device device) {
        super(source, 0, "validValueList.def", device);
    }
}
