package jalterix.data;

import jalterix.Device;

/**
 * The values a configuration setting accepts, as the controller lists them (validValueList.def).
 */
public class HostSideValidValueList extends EIObject {
    public HostSideValidValueList(byte[] source, Device device) {
        super(source, 0, "validValueList.def", device);
    }
}
