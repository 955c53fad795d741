package jalterix.message;

/**
 * Builds general-target requests (enclosure units and their devices). Each is sent as the input
 * block of a page 1.1 read and is laid out like a CreateEICmd request, with these operation
 * codes: 1 target configuration, 2 logical unit descriptors, 3 logical unit configuration,
 * 4 device descriptors, 5 device configuration, 6 device status, 7 device FRU-ID, 8 set device
 * configuration, 9 FRU-ID length to come (0: the FRU-ID is complete), 10 FRU-ID bytes,
 * 12 general update sequence number.
 * The reply's block follows the 12-byte header: 0-1 operation, 4-5 status, then from 8:
 *   1: 12-13 capabilities (bit 0: enclosure services)
 *   2: 10-11 count, 12 + 8i descriptor     4: 14-15 count, 16 + 8i descriptor
 *   3: 0 type, 1 channel, 2 controller state (bit 1: secondary controller)
 *   5: 0 device type, 1 index, 2-3 data format revision
 *   6: 0 status (0 good), 4-7 reading     7: 0-3 length, 4.. FRU-ID     12: 0-3 sequence number
 */
public class CreateGeneralTargetCmd {

    public CreateGeneralTargetCmd() {
    }

    public byte[] getTargetConfiguration(int targetIdentifier) {
        return CreateEICmd.cmd(1, null, targetIdentifier);
    }

    public byte[] getLogicalUnitDescriptor(int type, int classQualifier) {
        return CreateEICmd.cmd(2, null, type, classQualifier);
    }

    public byte[] getLogicalUnitConfiguration(int type, int descriptor) {
        return CreateEICmd.cmd(3, null, type, descriptor);
    }

    public byte[] getDeviceDescriptor(int type, int unitDescriptor) {
        return CreateEICmd.cmd(4, null, type, unitDescriptor);
    }

    public byte[] getDeviceConfiguration(int type, int descriptor) {
        return CreateEICmd.cmd(5, null, type, descriptor);
    }

    public byte[] getDeviceStatus(int descriptor, int dataFormatRevMaj, int dataFormatRevMin) {
        return CreateEICmd.cmd(6, null, descriptor, dataFormatRevMaj, dataFormatRevMin);
    }

    public byte[] getDeviceConfigurationFruId(int type, int descriptor, int maxLength) {
        return CreateEICmd.cmd(7, null, type, descriptor, maxLength);
    }

    public byte[] setDeviceConfiguration(int type, int descriptor, int index, long value) {
        return CreateEICmd.cmd(8, null, type, descriptor, index, value);
    }

    public byte[] setDeviceConfigurationFruId(int type, int descriptor, int length) {
        return CreateEICmd.cmd(9, null, type, descriptor, length);
    }

    public byte[] setDeviceConfigurationFruId(int type, int descriptor, byte[] fruId) {
        return CreateEICmd.cmd(10, fruId, type, descriptor);
    }

    public byte[] getGeneralUpdateSeqNum() {
        return CreateEICmd.cmd(12, null);
    }
}
