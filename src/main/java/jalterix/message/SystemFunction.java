package jalterix.message;

import jalterix.Device;

/**
 * The system functions of one Device.
 */
public class SystemFunction {
    Device device;

    public SystemFunction(Device device) {
        this.device = device;
    }
}
