/*
 * Checks channel and drive commands on dev by re-reading each object from the controller after a
 * change. Setup loads controller pages, channels and disks in that order, and the channel and disk
 * helpers refresh an object's bytes so each assertion sees the state left by the command before
 * it. Progress queries are expected to step through -1, 50 and 100 on successive calls, so the
 * number of queries between a start and an assertion matters. Commands the controller refuses
 * surface as EIException with an "EI error" message.
 */
package jalterix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import jalterix.data.Channel;
import jalterix.data.Disk;

import org.junit.Before;
import org.junit.Test;

import tool.Tool;

/** Channel settings, drive changes, drive maintenance and clone. */
public class DiskChannelTest extends StandInCase {

    @Before
    public void load() throws Exception {
        dev.initControllerPagesData();
        dev.initAllChannels();
        dev.initAllDisks();
    }

    Channel channel(int logical, int mode) throws Exception {
        // Looks up the cached Channel by logical number and mode, then re-reads it, so each call
        // returns current data.
        return (Channel) dev.refreshEIObjectData(dev.getChannelObject(logical, mode));
    }

    Disk disk(int chl, int id) throws Exception {
        return (Disk) dev.refreshEIObjectData(dev.getDiskObject(chl, id));
    }

    @Test
    public void channelSettings() throws Exception {
        // Each step fetches the channel afresh, so the getters below read what the controller
        // stored, not the local copy.
        channel(1, Channel.DRIVE).setChannelParameter(7, 0, 64);
        assertEquals(64, channel(1, Channel.DRIVE).getDefaultTagCount());
        channel(1, Channel.DRIVE).setScsiId(new int[] { 9 }, new int[] { 10 });
        // true reads the primary id (9), false the secondary (10).
        assertEquals(9, channel(1, Channel.DRIVE).getDriveId(true));
        assertEquals(10, channel(1, Channel.DRIVE).getDriveId(false));
        // Writing the map with the byte 12 is expected to replace the primary id 9.
        channel(1, Channel.DRIVE).setScsiIdInMap(new byte[] { 12 });
        assertEquals(12, channel(1, Channel.DRIVE).getDriveId(true));
    }

    @Test
    public void hostIdBitmapsAndFibreBase() throws Exception {
        // ids 33 and 35 primary, 34 secondary: block base 2, written as 2 << 5
        dev.setChannelScsiIds(channel(0, Channel.HOST), new int[] { 33, 35 }, new int[] { 34 });
        Channel fibre = channel(0, Channel.HOST);
        // The raw field reads 64 while the decoded base is 32, and the listed ids 33, 34 and 35
        // all lie in the block starting at 32.
        assertEquals(64, fibre.getIntValue("FibreHostChannelIDBase"));
        assertEquals(32, fibre.getFiberHostIDBase());
        assertArrayEquals(new int[] { 33, 35 }, fibre.getHostIdList(true));
        assertArrayEquals(new int[] { 34 }, fibre.getHostIdList(false));
        // a flag bit above the type's low six bits: still fibre
        fibre.source[2] |= 0x40;
        assertArrayEquals(new int[] { 33, 35 }, fibre.getHostIdList(true));
        // Two bytes per bitmap, low byte first: 0x05 sets bits 0 and 2, giving 32 and 34 as
        // primary; 0x02 sets bit 1, giving 33 as secondary.
        dev.setChannelScsiIdInMap(fibre, new byte[] { 0x05, 0x00, 0x02, 0x00 });
        assertArrayEquals(new int[] { 32, 34 }, channel(0, Channel.HOST).getHostIdList(true));
        assertArrayEquals(new int[] { 33 }, channel(0, Channel.HOST).getHostIdList(false));
    }

    @Test
    public void driveChanges() throws Exception {
        dev.addClearScsiDevice(3, 1, 0, 0, 0);
        // Entry [1][3] of the list reads 0 once drive 3/1 is added and -1 once the next call
        // clears it.
        assertEquals(0, dev.getSCSIDriveDeviceList(3, 255, 0)[1][3]);
        dev.addClearScsiDevice(3, 1, 0, 1, 0);
        assertEquals(-1, dev.getSCSIDriveDeviceList(3, 255, 0)[1][3]);
        dev.scanScsiDevice(3, 1, 0, 0);
        // A scan brings drive 3/1 back, and it is expected in slot 9.
        assertEquals(9, dev.getAndSetNewDisk(3, 1, 0).getSlotNumber());
        try {
            // Drive 1/0 belongs to a logical drive, so clearing it is refused.
            dev.addClearScsiDevice(1, 0, 0, 1, 0);
            fail("a member drive cleared");
        } catch (EIException e) {
            assertEquals("EI error 34", e.getMessage());
        }
        dev.setDiskReserveSpace(1, 5, 0, 512);
        assertEquals(512, disk(1, 5).getIntValue("ReservedSpace"));
        // The value list holds a four-byte int at offset 16, expected to be 1024 after reserving
        // 512.
        assertEquals(1024, Tool.getInt(dev.getDiskReserveSpaceValueList(1, 5, 0), 8 + 8, 4));
    }

    @Test
    public void formatProgressNotStartedRunningDone() throws Exception {
        assertArrayEquals(new int[] { -1, -1 }, dev.getFormatReadWriteProgress(1, 5, 0, 0, 0));
        // Before a format starts, progress reads -1, -1 and status 0, 0.
        assertArrayEquals(new int[] { 0, 0 }, dev.getFormatReadWriteStatus(1, 5, 0, 0, 0));
        dev.lowLevelFormatDrive(1, 5, 0, 0, 0);
        assertArrayEquals(new int[] { 50, 0 }, dev.getFormatReadWriteProgress(1, 5, 0, 0, 0));
        assertArrayEquals(new int[] { 0, 1 }, dev.getFormatReadWriteStatus(1, 5, 0, 0, 0));
        // The query after the 50 reading reports -1, -1 again: the format has ended.
        assertArrayEquals(new int[] { -1, -1 }, dev.getFormatReadWriteProgress(1, 5, 0, 0, 0));

        dev.readWriteTestDrive(1, 6, 0, 0, 0, 1);
        dev.driveFormatReadWriteOp(1, 6, 0, 0, 1);
        // After the test and the operation call on drive 1/6, no progress is reported for it.
        assertArrayEquals(new int[] { -1, -1 }, dev.getFormatReadWriteProgress(1, 6, 0, 0, 0));
        try {
            // Formatting a member drive is refused with error 38, not the 34 that clearing one
            // gives.
            dev.lowLevelFormatDrive(1, 0, 0, 0, 0);
            fail("a member drive formatted");
        } catch (EIException e) {
            assertEquals("EI error 38", e.getMessage());
        }
    }

    @Test
    public void mediaScan() throws Exception {
        Disk d = dev.getDiskObject(1, 0);
        dev.setDiskMediaScan(d, 0, 1);
        // Each status query advances the scan: -1, -1 first, then 50, then 100 in slot 1.
        assertArrayEquals(new int[] { -1, -1 }, dev.getLogicalMediaScanCompletedStatus(1, 0, 0));
        assertEquals(50, dev.getLogicalMediaScanCompletedStatus(1, 0, 0)[1]);
        assertEquals(100, dev.getLogicalMediaScanCompletedStatus(1, 0, 0)[1]);
        dev.setDiskMediaScan(d, 0, 1);
        // Start, abort and start again shows an aborted scan can be restarted.
        dev.setDiskMediaScanAbort(d);
        dev.setDiskMediaScan(d, 0, 1);
        // by drive id: the scan of its member drive ends, and the drive itself is still there
        dev.setDiskMediaScanAbort(0x10A001);
        assertEquals(100, dev.getLogicalMediaScanCompletedStatus(1, 0, 0)[1]);
        // The abort by drive id leaves both logical drives listed.
        assertArrayEquals(new long[] { 0x10A001, 0x10A002 }, dev.getLogicalDriveList(0));
        try {
            // No scan is running now, so the abort is refused with error 41.
            dev.setDiskMediaScanAbort(d);
            fail("aborted a scan that does not run");
        } catch (EIException e) {
            assertEquals("EI error 41", e.getMessage());
        }
    }

    @Test
    public void cloneAndCopyAndReplace() throws Exception {
        dev.setDiskClone(false, 1, 5, 0, 0, 0, 0);
        // The clone of drive 1/5 completes over three queries; afterwards drive 1/6 reports status
        // 5.
        assertEquals(-1, dev.getLogicalDriveCloneCompletedStatus(1, 5, 0));
        assertEquals(50, dev.getLogicalDriveCloneCompletedStatus(1, 5, 0));
        assertEquals(100, dev.getLogicalDriveCloneCompletedStatus(1, 5, 0));
        assertEquals(5, disk(1, 6).getDriveStatus());

        dev.setDiskCopyAndReplace(1, 0, 0, 3, 0, 0);
        dev.setDiskCopyAndReplaceAbort(1, 0, 0, 3, 0, 0);
        dev.setDiskCopyAndReplace(1, 0, 0, 3, 0, 0);
        // Three queries run the restarted copy to completion, after which the logical drive id has
        // moved from drive 1/0 to 3/0.
        for (int i = 0; i < 3; i++) dev.getLogicalDriveCloneCompletedStatus(1, 0, 0);
        assertEquals(0x10A001, disk(3, 0).getLogicalDriveID());
        assertEquals(0, disk(1, 0).getLogicalDriveID());

        // Replacing back moves the id to drive 1/0 again, and that drive reports status 1.
        dev.setReplaceClone(3, 0, 0, 1, 0, 0);
        assertEquals(0x10A001, disk(1, 0).getLogicalDriveID());
        assertEquals(1, disk(1, 0).getDriveStatus());
    }
}
