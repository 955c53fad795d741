package jalterix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

import tool.Tool;

/** SCSI pass-through, enclosure units and devices. */
public class ScsiEnclosureTest extends StandInCase {
    /**
     * The 10-byte READ CAPACITY(10) CDB, opcode 0x25; its 8-byte reply holds the last block
     * address and then the block length, both big-endian.
     */
    static final byte[] READ_CAPACITY = { 0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * TEST UNIT READY is opcode 0 in a 6-byte CDB, so all six bytes are zero.
     */
    static final byte[] TEST_UNIT_READY = { 0, 0, 0, 0, 0, 0 };

    @Test
    public void simpleCommandAndItsData() throws Exception {
        long tag = dev.issueSimpleCmd(1, 0, 0, 0, 18, 8, 10, READ_CAPACITY);
        byte[] capacity = new byte[8];
        assertArrayEquals(new int[] { 0, 8 }, dev.issueScsiCmdRecv(tag, 0, capacity));
        // READ CAPACITY reports the last block address, one less than the block count, hence the
        // minus one.
        assertEquals(0x1D1C1118 - 1, Tool.getIntInBig(capacity, 0, 4));
        assertEquals(512, Tool.getIntInBig(capacity, 4, 4));
        byte[] sense = new byte[18];
        dev.issueScsiCmdGetResp(tag, 10, sense);
        // Sense byte 2 holds the sense key, and 0 there means the command ended without error.
        assertEquals(0, sense[2]);
        dev.issueScsiCmdFreeResource(tag);

        // a command the drive does not know: CHECK CONDITION, with the sense data
        tag = dev.issueSimpleCmd(1, 0, 0, 0, 18, 0, 10, new byte[] { (byte) 0xC1, 0, 0, 0, 0, 0 });
        // The sense buffer is reused, so the checks below pass only because GetResp overwrites the
        // zero key left by the first command.
        dev.issueScsiCmdGetResp(tag, 10, sense);
        // Sense key 5 and additional sense code 0x20 at byte 12 are the SCSI codes for an illegal
        // request with an invalid operation code.
        assertEquals(5, sense[2]);
        assertEquals(0x20, sense[12]);
    }

    @Test
    public void postSendIssue() throws Exception {
        long tag = dev.issueScsiCmdPost(16);
        byte[] data = new byte[20];
        data[4] = 7;
        assertArrayEquals(new int[] { 0, 16 }, dev.issueScsiCmdSend(tag, 0, 16, data, 4));
        // the posted tag runs READ CAPACITY on drive 1.0: its data comes back, with no sense data
        dev.issueScsiCmdIssueCmd(tag, 0, 1, 0, 0, 0, 18, 8, 10, READ_CAPACITY);
        byte[] capacity = new byte[8];
        assertArrayEquals(new int[] { 0, 8 }, dev.issueScsiCmdRecv(tag, 0, capacity));
        assertEquals(512, Tool.getIntInBig(capacity, 4, 4));
        byte[] sense = new byte[18];
        // Filling the buffer with 0x7F first makes the zero at byte 2 prove that GetResp wrote
        // sense data rather than leaving the buffer alone.
        Arrays.fill(sense, (byte) 0x7F);
        dev.issueScsiCmdGetResp(tag, 10, sense);
        assertEquals(0, sense[2]);
        dev.issueScsiCmdFreeResource(tag);
        byte[] cdb = dev.fillATA_PassthroughCmdCDB(512);
        assertEquals(2, cdb[11]);
        assertEquals((byte) 0x92, cdb[19]);
        assertEquals(7, cdb[26]);
    }

    @Test
    public void statusDecoding() throws Exception {
        try {
            // Tag 99 was never issued, so the lookup fails before any data moves, and it comes
            // back as status 0xFFFF with additional status 1.
            dev.issueScsiCmdRecv(99, 0, new byte[4]);
            fail("an unknown tag accepted");
        } catch (IssueScsiCmdException e) {
            assertEquals(0xFFFF, e.status);
            assertEquals(1, e.addStatus);
            assertEquals("Command tag not found (may hava timed out).", e.getMessage());
        }
        // The second argument is 9 here instead of 0, and no device answers there; issuing still
        // yields a tag, and the select timeout shows up only when the response is fetched.
        long tag = dev.issueSimpleCmd(1, 9, 0, 0, 18, 0, 10, TEST_UNIT_READY);
        try {
            dev.issueScsiCmdGetResp(tag, 10, new byte[18]);
            fail("no device, yet no error");
        } catch (IssueScsiCmdException e) {
            assertEquals(1, e.ioOpStatus);
            assertEquals("Select timeout", e.getMessage());
        }
    }

    /**
     * Walks the keys of SAFTEDevices for the unit with this descriptor and returns null when none
     * matches, so a caller reading a field of the result then fails with NullPointerException.
     */
    SAFTEUnit unit(int descriptor) {
        for (Iterator i = dev.SAFTEDevices.keySet().iterator(); i.hasNext();) {
            SAFTEUnit u = (SAFTEUnit) i.next();
            if (u.descriptor == descriptor) return u;
        }
        return null;
    }

    @Test
    public void enclosureUnitsAndDevices() throws Exception {
        dev.initControllerPagesData();
        dev.initAllChannels();
        dev.initAllSAFTEDevices();
        assertEquals(1, dev.getTargetCapabilities(0));
        assertArrayEquals(new int[] { 3, 1, 2 }, dev.getLogicalUnitDescriptor());
        assertArrayEquals(new int[] { 11, 12, 13, 14, 15, 16 }, dev.getDeviceDescriptor(1));
        // the unit on the SAS channel takes SES index 0 and the external one moves up
        assertEquals(0, unit(1).SESIndex);
        assertEquals(1, unit(3).SESIndex);
        assertEquals(0, unit(2).I2CIndex);

        SAFTEDevice fan = dev.getSAFTEDevice(4, 3, 0);
        assertEquals(11, fan.descriptor);
        assertEquals(4200, fan.reading);
        assertEquals("FAN-0001", new String(fan.fruId));
        assertEquals(12, dev.getSAFTEDevice(4, 3, 1, true).descriptor);
        // Index -1 gives descriptor 21 when the last argument is false and null when it is true,
        // so that flag alone decides the result here.
        assertEquals(21, dev.getSAFTEDevice(3, 3, -1, false).descriptor);
        assertNull(dev.getSAFTEDevice(3, 3, -1, true));
        try {
            // The device at (4, 4, 0) has no FRU-ID, so the read ends in EIException, whose
            // message must match exactly.
            dev.getDeviceConfigurationFruId(dev.getSAFTEDevice(4, 4, 0));
            fail("FRU-ID of a device without one");
        } catch (EIException e) {
            assertEquals("General Targent Get FRU-ID Cmd Error:1 (1)", e.getMessage());
        }

        byte[] seq = new byte[12];
        dev.getGeneralUpdateSeqNum(seq);
        // The update sequence number sits in bytes 8-11 of the 12-byte buffer and reads 1 before
        // any change.
        assertEquals(1, Tool.getInt(seq, 8, 4));
        dev.setDeviceConfiguration(0, 11, 0, 1);
        dev.setDeviceConfigurationFruId(12, "FAN-NEW".getBytes());
        dev.getDeviceStatus(fan);
        assertEquals(1, fan.status);
        SAFTEDevice second = dev.getSAFTEDevice(4, 3, 1);
        // Descriptor 12 is the second fan, so the FRU-ID written above is read back through it.
        dev.getDeviceConfigurationFruId(second);
        assertEquals("FAN-NEW", new String(second.fruId));
        dev.getGeneralUpdateSeqNum(seq);
        // Two changes, a configuration and a FRU-ID, took the sequence number from 1 to 3, one
        // step per change.
        assertEquals(3, Tool.getInt(seq, 8, 4));
        byte[] cfg = new byte[16];
        // cfg is reused, and each call overwrites byte 8: 4 for logical unit 1, then 3 for device
        // 11.
        dev.getLogicalUnitConfiguration(1, cfg);
        assertEquals(4, cfg[8]);
        dev.getDeviceConfiguration(11, cfg);
        assertEquals(3, cfg[8]);
    }
}
