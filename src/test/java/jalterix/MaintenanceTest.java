/*
 * Exercises Device's write and maintenance calls against ctl-a: each test changes state through a
 * request, then reads it back. The read-back goes through a refreshed page, a fresh configuration
 * upload, the event log or a second client from other(). load runs before each test. rename
 * rewrites page 1.8 and is shared. configurationDownloadUploadSaveRestore relies on it to tell an
 * old image from a new one.
 */
package jalterix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jalterix.data.Channel;
import jalterix.data.HostDriveStatisticsPage_RWCount;
import jalterix.data.PAGE18;
import jalterix.data.ScheduleDescriptor;
import jalterix.event.Event;
import jalterix.message.CreateEICmd;
import jalterix.message.SetPageData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import tool.Tool;

/** Passwords, controller maintenance and records, reading one event, statistics, scheduled tasks and settings. */
public class MaintenanceTest extends StandInCase {

    @Before
    public void load() throws Exception {
        dev.initControllerPagesData();
    }

    /**
     * Clears the 32 bytes at offset 48 before the name is written, so a shorter name leaves no
     * tail of the old one. The copy then goes back as page 1.8, the same write PagesTest makes.
     */
    void rename(String name) throws Exception {
        PAGE18 page = dev.getPage18();
        byte[] b = page.source.clone();
        Tool.setValue(b, new byte[32], 48, 32);
        Tool.setValue(b, name.getBytes(), 48, name.length());
        dev.setPageData(new SetPageData(page, 1, 8, b));
    }

    @Test
    public void passwords() throws Exception {
        dev.chkPassword(0, "secret");
        try {
            dev.chkPassword(0, "bad");
            fail("wrong password accepted");
        } catch (EIException e) {
            assertEquals("EI error 112", e.getMessage());
        }
        dev.setPassword(1, "newmaint");
        dev.chkPassword(1, "newmaint");
        other().lock("newmaint", 1);
    }

    /** The controller's configuration image, read in records of 64 bytes. */
    byte[] upload() throws Exception {
        // miscInitUploadCfgData must run first and gives the size. Records are asked for at
        // offsets 0, 64, 128 and on, and each is copied by its returned length. For the 488-byte
        // image asserted below that means eight requests, the last at offset 448 where 40 bytes
        // remain.
        byte[] image = new byte[dev.miscInitUploadCfgData()];
        for (int off = 0; off < image.length; off += 64) {
            byte[] part = dev.miscGetUploadCfgDataRecord(64, off);
            System.arraycopy(part, 0, image, off, part.length);
        }
        return image;
    }

    @Test
    public void cacheBeeperFactoryDefaultsService() throws Exception {
        dev.miscFlushCache(0);
        dev.miscMuteBeeper();
        List events = dev.getAllEvents();
        // Each of the two calls adds one event, so the last two events are the flush and then the
        // mute, in that order.
        assertEquals("Cache flushed", ((Event) events.get(events.size() - 2)).text);
        assertEquals("Beeper muted", ((Event) events.get(events.size() - 1)).text);
        rename("changed");
        dev.miscRestoreFactoryDefault(0);
        // The restore happened on the controller, so page 18 is re-read before the name is
        // checked.
        dev.refreshEIObjectData(dev.getPage18());
        assertEquals("ctl-a", dev.getControllerName());
        assertEquals(0, dev.getServiceStatus());
        // setServiceStatus takes no value; the status goes from 0 to 1.
        dev.setServiceStatus();
        assertEquals(1, dev.getServiceStatus());
    }

    @Test
    public void resetProbeAndPoll() throws Exception {
        // The answer is a state, not a success flag: across these calls only mode 1 is answered
        // with 0, and a following mode 2 gives 3 again.
        assertEquals(3, dev.miscResetShutdownController(3));
        // already engaged: the probe's 3 is the answer
        assertEquals(3, dev.miscResetShutdownController(3));
        assertEquals(3, dev.miscResetShutdownController(2));
        assertEquals(0, dev.miscResetShutdownController(1));
        assertEquals(3, dev.miscResetShutdownController(2));
        dev.miscResetShutdownController(1);
        byte[] out = new byte[8];
        // This request goes straight through the agent, outside miscResetShutdownController. After
        // it, the next probe fails with status 1/0 on operation 117 instead of returning a value.
        dev.getAgent().ndPassThrough(new CreateEICmd().miscResetCtlrOrEngageFirmware(2), out, dev.deviceID);
        try {
            dev.miscResetShutdownController(3);
            fail("probe in progress not refused");
        } catch (EIException e) {
            assertEquals("EI error 1/0 on operation 117", e.getMessage());
        }
    }

    @Test
    public void firmwareRecords() throws Exception {
        // A subsequent record sent before any first record is answered with 65535 and 3.
        assertArrayEquals(new int[] { 65535, 3 }, dev.miscDownloadFirmwareSubsequentRecord(new byte[4], 0, 4));
        assertArrayEquals(new int[] { 0, 0 }, dev.miscDownloadFirmwareFirstRecord(10, 20, 0));
        // After a first record with 10 and 20, two 15-byte records at offsets 0 and 15 add up to
        // 30 = 10 + 20 bytes. Only the record that reaches 30 is answered with 1 at index 1.
        assertArrayEquals(new int[] { 0, 0 }, dev.miscDownloadFirmwareSubsequentRecord(new byte[15], 0, 15));
        assertArrayEquals(new int[] { 0, 1 }, dev.miscDownloadFirmwareSubsequentRecord(new byte[15], 15, 15));
    }

    @Test
    public void configurationDownloadUploadSaveRestore() throws Exception {
        byte[] first = upload();
        // Twelve sections of fixed size add up to a 488-byte image.
        assertEquals(96 + 108 + 16 + 24 + 24 + 24 + 20 + 24 + 64 + 24 + 56 + 8, first.length);
        rename("changed");
        // ISO-8859-1 maps every byte to one char, so binary bytes in the image cannot break the
        // search for the name.
        assertTrue(new String(upload(), "ISO-8859-1").contains("changed"));
        // the first image back, in two records: the page read after it has the old name
        dev.miscInitDownloadCfgData(first.length);
        assertArrayEquals(new int[] { 0, 0 }, dev.miscDownloadCfgDataRecord(Arrays.copyOf(first, 100), 0, 100));
        // The second record starts at offset 100 and carries 488 - 100 = 388 bytes. It reaches the
        // image's end, so it is the one answered with 1.
        assertArrayEquals(new int[] { 0, 1 }, dev.miscDownloadCfgDataRecord(Arrays.copyOfRange(first, 100, first.length), 100, first.length - 100));
        dev.refreshEIObjectData(dev.getPage18());
        assertEquals("ctl-a", dev.getControllerName());

        // A restore (1) before any save is answered with 65535 and -1. After a save (0), a restore
        // brings back ctl-a over the later rename.
        assertArrayEquals(new int[] { 65535, -1 }, dev.miscSaveRestoreCfgData(1, false, 0));
        assertArrayEquals(new int[] { 0, 0 }, dev.miscSaveRestoreCfgData(0, false, 0));
        rename("changed");
        assertArrayEquals(new int[] { 0, 0 }, dev.miscSaveRestoreCfgData(1, false, 0));
        dev.refreshEIObjectData(dev.getPage18());
        assertEquals("ctl-a", dev.getControllerName());
    }

    @Test
    public void serialManufacturingCodeFruIdInTypeOrder() throws Exception {
        // 22 is the total read back as 4 + 6 + 12: the serial number 12345, MC-01 and FRU-DATA.
        dev.miscDownloadSnOrMcOrFruId(22, 7);
        dev.miscDownloadSnOrMcOrFruId(7, 0, 22, 12345, "MC-01".getBytes(), "FRU-DATA".getBytes());
        assertEquals(4 + 6 + 12, dev.miscGetSnOrMcOrFruId(7, 0));
        // Map keys 0, 1 and 2 hold the serial number as an Integer and the other two as byte
        // arrays. The lengths asked for are sums of the chosen items: 10 = 4 + 6 for 3, 16 = 4 +
        // 12 for 5, 18 = 6 + 12 for 6, and 22 for 7. For 6, key 0 holds Integer 0 rather than
        // being absent.
        HashMap all = dev.miscUploadSnOrMcOrFruId(7, 0, 64, 0, 22);
        assertEquals(new Integer(12345), all.get(new Integer(0)));
        assertEquals("MC-01", new String((byte[]) all.get(new Integer(1))));
        assertEquals("FRU-DATA", new String((byte[]) all.get(new Integer(2))));
        assertEquals("MC-01", new String((byte[]) dev.miscUploadSnOrMcOrFruId(3, 0, 64, 0, 10).get(new Integer(1))));
        assertEquals("FRU-DATA", new String((byte[]) dev.miscUploadSnOrMcOrFruId(5, 0, 64, 0, 16).get(new Integer(2))));
        HashMap mcFru = dev.miscUploadSnOrMcOrFruId(6, 0, 64, 0, 18);
        assertEquals("FRU-DATA", new String((byte[]) mcFru.get(new Integer(2))));
        assertEquals(new Integer(0), mcFru.get(new Integer(0)));
    }

    @Test
    public void readEvent() throws Exception {
        dev.readEvent(0, 0, 2);
        try {
            // Reading with 4 as the third argument fails with 130, while 2 reads normally.
            dev.readEvent(0, 0, 4);
            fail("another controller's event read");
        } catch (EIException e) {
            assertEquals("EI error 130", e.getMessage());
        }
    }

    @Test
    public void statistics() throws Exception {
        // With counting off, the host side shows 0 reads and 0 writes.
        dev.setStatistics(false);
        HostDriveStatisticsPage_RWCount host = dev.getHostDriveStatisticPages_RWCount(true);
        assertEquals(0, host.getLongValue("ReadCount") + host.getLongValue("WriteCount"));
        dev.setStatistics(true);
        // One mute and one drive-list read run between enabling and reading. The host side (true)
        // then counts 0 reads and 2 writes, and the other side 1 read.
        dev.miscMuteBeeper();
        dev.getSCSIDriveDeviceList(255, 255, 0);
        host = dev.getHostDriveStatisticPages_RWCount(true);
        assertEquals(0, host.getLongValue("ReadCount"));
        assertEquals(2, host.getLongValue("WriteCount"));
        assertEquals(1, dev.getHostDriveStatisticPages_RWCount(false).getLongValue("ReadCount"));
        dev.setResetStatistics(0, 0x40);
        byte[] out = new byte[276];
        // After the reset with 0x40, the 8 bytes at offset 20 of the 276-byte block read 0.
        dev.getStatistics(2, 8, 1, new byte[8], new byte[8], out);
        assertEquals(0, Tool.getLong(out, 20, 8));
    }

    @Test
    public void scheduledTasks() throws Exception {
        Vector list = dev.getScheduledTaskList();
        assertEquals(1, list.size());
        // Element 0 of the list is an Integer, the sequence number used by clear and set, and
        // later elements are ScheduleDescriptor objects.
        int seq = ((Integer) list.get(0)).intValue();
        dev.setMediaScanSchedule(seq, 0, false, 1700000000L, 86400, false, 2, 1, new int[] { 0x10A001 });
        list = dev.getScheduledTaskList();
        ScheduleDescriptor task = (ScheduleDescriptor) list.get(1);
        assertEquals(86400, task.getIntValue("Period"));
        // The logical drive id given to setMediaScanSchedule comes back at bytes 24-27 of the
        // descriptor.
        assertEquals(0x10A001, Tool.getInt(task.source, 24, 4));
        try {
            // The sequence number read before the task was added is stale and refused with 133.
            // The number read after it works, and leaves only that number in the list.
            dev.clearScheduledTask(seq, task.getIntValue("Identifier"));
            fail("a stale sequence number accepted");
        } catch (EIException e) {
            assertEquals("EI error 133", e.getMessage());
        }
        dev.clearScheduledTask(((Integer) list.get(0)).intValue(), task.getIntValue("Identifier"));
        assertEquals(1, dev.getScheduledTaskList().size());
        assertArrayEquals(new int[] { 1 }, dev.getScheduleValueList(0));
        assertArrayEquals(new int[] { 4, 1, 1, 1, 2, 3, 4 }, dev.getScheduleValueList(12));
        assertArrayEquals(new int[] { 3, 4, 2, 24, 12, 3600, 86400, 604800 }, dev.getScheduleValueList(20));
    }

    @Test
    public void timeSerialPortsAndNetwork() throws Exception {
        byte[] block = new byte[8];
        // The block holds the time as 4 little-endian bytes at offset 0 and 8 at byte 4. The time
        // read back may have moved on by under 5 seconds.
        Tool.setValue(block, 1700000000L, 0, 4);
        block[4] = 8;
        dev.setDateTime(block);
        Vector time = dev.getTime();
        assertTrue(((Long) time.get(0)).longValue() - 1700000000L < 5);
        assertEquals(new Integer(8), time.get(1));
        assertTrue(dev.isSupportDateTime());

        // Both values are checked after all pages are reloaded: the baud rate lands in page 21's
        // source[0], and the termination in source2[1].
        dev.setRs232Baudrate(0, 7);
        dev.setRs232Termination(1, 1);
        dev.initControllerPagesData();
        assertEquals(7, dev.getPage21().source[0]);
        assertEquals(1, dev.getPage21().source2[1]);

        dev.initAllChannels();
        dev.setNetworkChannel("10.0.0.5", "255.0.0.0", "10.0.0.1", 2, 0);
        // The channel is re-read after each change, and the new object replaces lan.
        Channel lan = (Channel) dev.refreshEIObjectData(dev.getNetworkChannel()[0]);
        ArrayList mechanisms = new ArrayList();
        // A last argument of 0 leaves the mechanism list empty, and 1 adds Integer 1.
        assertEquals("10.0.0.5", lan.getIPString(lan.getIPEntry(mechanisms)));
        assertEquals(0, mechanisms.size());
        dev.setNetworkChannel("10.0.0.6", "255.0.0.0", "10.0.0.1", 2, 1);
        lan = (Channel) dev.refreshEIObjectData(lan);
        assertEquals("10.0.0.6", lan.getIPString(lan.getIPEntry(mechanisms)));
        assertEquals(new Integer(1), mechanisms.get(0));
        // Bytes 4-7 of protocol 0's entry read HTTP, as page 24's source does in PagesTest.
        assertEquals("HTTP", new String(dev.initNetworkProtocal(0), 4, 4));
    }
}
