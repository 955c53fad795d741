/*
 * Reads the peripheral device record through peripheralDevice.def and keeps it under key 14; it
 * gives the controller slot and turns the redundancy code into text.
 */
package jalterix.data;

import jalterix.Device;

/**
 * The controller's peripheral device status: its slot and the redundancy state.
 */
public class PeripheralDevice extends EIObject {
    public PeripheralDevice(byte[] source, Device device) {
        super(source, 14, "peripheralDevice.def", device);
    }

    public int getControllerSlot() {
        return getIntValue("ControllerSlot");
    }

    public int getRedundantStatus() {
        return getIntValue("RedundantStatus");
    }

    /**
     * Only codes 0 to 2 get a description; any other value, including a negative one, gives
     * Unknown.
     */
    public String getRedundantStatusString() {
        switch (getRedundantStatus()) {
        case 0:
            return "Not redundant";
        case 1:
            return "Redundant, both controllers good";
        case 2:
            return "Redundant, partner failed";
        default:
            return "Unknown";
        }
    }
}
