package jalterix.data;

import jalterix.Device;

/**
 * One scheduled task of the controller; its parameters follow the fixed fields.
 */
public class ScheduleDescriptor extends EIObject {
    public ScheduleDescriptor(byte[] source, Device device) {
        super(source, 0, "scheduleDescriptor.def", device);
    }
}
