package jalterix.data;

import jalterix.Device;

/**
 * The values a configuration setting accepts, as the controller lists them (validValueList.def).
 */
public class AvOptimizationDescriptor extends EIObject {
    public AvOptimizationDescriptor(byte[] source, Device device) {
        super(source, 0, "validValueList.def", device);
    }
}
