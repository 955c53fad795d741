/*
 * Checks the inventory reads of a Device against the fixture's first controller. Tests that need
 * objects call loadAll first, which reads pages, channels, disks, logical drives and logical
 * volumes in turn, and then assert counts, ids and derived values. Those values come either from
 * Device.dataManager or from the getters. Some tests write a loaded object's source bytes directly
 * to push a getter down another branch. One test wraps the Agent so that a second client deletes a
 * logical drive while the first is still listing drives.
 */
package jalterix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalDrive342;
import jalterix.data.LogicalDrive347;
import jalterix.data.LogicalVolume;
import jalterix.data.LunPackage;
import jalterix.data.ValidValueList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import org.junit.Test;

import tool.Tool;

/**
 * Reads of channels, drives, logical drives, volumes, partitions, LUN mapping and valid-value
 * lists against the stand-in's ctl-a.
 */
public class InventoryTest extends StandInCase {
    /**
     * Ids of the fixture's two logical drives and its only logical volume; LD_B is the one drive
     * that the volume holds, as logicalDrives and logicalVolumesPartitionsAndLuns both assert.
     */
    static final int LD_A = 0x10A001, LD_B = 0x10A002, LV = 0x20B001;

    /**
     * StandInCase gives every test a new DataManager, so the counts asserted after this start from
     * an empty store.
     */
    void loadAll() throws Exception {
        dev.initControllerPagesData();
        dev.initAllChannels();
        dev.initAllDisks();
        dev.initAllLogicalDrives();
        dev.initAllLogicalVolumes();
    }

    @Test
    public void channels() throws Exception {
        loadAll();
        // Five channel objects are stored, while the drive, host and network getters below give 3,
        // 2 and 1 of them.
        assertEquals(5, Device.dataManager.getEIObjects(DataManager.CHANNELS).size());
        // drive and host go by the mode's low bit alone; the network lookup leaves the service channel out
        assertEquals(3, dev.getDriveChannel().length);
        assertEquals(2, dev.getHostChannel().length);
        assertEquals(1, dev.getNetworkChannel().length);
        // Logical channel 2 has no drive channel, so the lookup gives null instead of throwing.
        assertNull(dev.getChannelObject(2, Channel.DRIVE));
        Channel fibre = dev.getChannelObject(0, Channel.HOST);
        assertEquals(Channel.FIBER, fibre.getChannelType());
        // The logical-to-physical mapping gives -1 for an unknown logical channel (7), not an
        // exception.
        assertEquals(1, dev.transferLogicalChannelToPhysical(1, Channel.DRIVE));
        assertEquals(3, dev.transferPhysicalChannelToLogical(3));
        assertEquals(-1, dev.transferLogicalChannelToPhysical(7, Channel.DRIVE));
        assertEquals(16, fibre.getFiberHostIDBase());
        // The id list for true holds the base, 16, and the list for false holds 17.
        assertArrayEquals(new int[] { 16 }, fibre.getHostIdList(true));
        assertArrayEquals(new int[] { 17 }, fibre.getHostIdList(false));
        // The WWNN and the WWPN share the tail 00D0231A2B3C, the same text the LAN channel's MAC
        // string gives below, and differ only in their first digits.
        assertEquals("200000D0231A2B3C", fibre.getWwnn());
        assertEquals("210000D0231A2B3C", fibre.getWwpn());
        // The identifier table holds text, and the first cell of host channel 0 target 1 is given
        // in decimal.
        assertEquals("66048", dev.getHostIdentifier(0, 1)[0][0]);
        Channel sas = dev.getDriveChannel()[0];
        // Both alternate getters of the first drive channel give 3, the same value
        // transferPhysicalChannelToLogical(3) gave above.
        assertEquals(3, sas.getAltLogicalChannelNumber());
        assertEquals(3, sas.getAltLogicalChannel());
        assertEquals(7, sas.getDriveId(true));
        assertEquals("Drive+RCC", dev.getDriveChannel()[2].getChannelModeString());
        Channel lan = dev.getNetworkChannel()[0];
        assertEquals("00D0231A2B3C", lan.getMacHexString());
        // getIPEntry fills the list it is given: MaintenanceTest finds Integer 1 in it after a
        // setNetworkChannel with last argument 1. Here the list is not checked, and the returned
        // bytes feed both the address and the mask strings.
        byte[] ip = lan.getIPEntry(new ArrayList());
        assertEquals("192.168.1.10", lan.getIPString(ip));
        assertEquals("255.255.255.0", lan.getIPMaskString(ip));
        assertEquals("1Gb, full-duplex", lan.getCurrentTransferSpeed());
        // Channel 1 is a drive channel and has no host ids, so the call must throw rather than
        // return an empty table.
        try {
            dev.getHostIdentifier(1, 1);
            fail("host ids of a drive channel");
        } catch (EIException e) {
            assertEquals("EI error 89", e.getMessage());
        }
    }

    @Test
    public void disks() throws Exception {
        loadAll();
        // With 255, 255, 0 the list has 9 rows, yet only 8 Disk objects are stored. The last row,
        // index 8, has -1 in column 3, so a row can exist without a stored disk.
        int[][] list = dev.getSCSIDriveDeviceList(255, 255, 0);
        assertEquals(9, list.length);
        assertEquals(-1, list[8][3]);
        assertEquals(8, Device.dataManager.getEIObjects(DataManager.DISKS).size());
        // Passing LD_A as the last argument narrows the list to that drive's 3 members, the same
        // count that getDiskList and getOnlineDriveCount give in logicalDrives.
        assertEquals(3, dev.getSCSIDriveDeviceList(255, 255, LD_A).length);
        assertEquals(6, dev.getDiskSlotNum(1, 5));
        // An id with no disk on the channel gives -1 instead of throwing.
        assertEquals(-1, dev.getDiskSlotNum(1, 9));
        assertEquals(3, dev.getFreeDiskList().size());
        Disk d = dev.getDiskObject(1, 0);
        assertEquals(LD_A, d.getLogicalDriveID());
        assertEquals(238466, d.getDiskSize());
        // getAndSetNewDisk adds a new object instead of replacing the one already loaded for
        // channel 1 id 5, so the stored count goes from 8 to 9.
        Disk again = dev.getAndSetNewDisk(1, 5, 0);
        assertEquals(9, Device.dataManager.getEIObjects(DataManager.DISKS).size());
        assertEquals(0, again.getDriveStatus());
        byte[] raw = new byte[132];
        // The raw read fills a 132-byte block, and byte 8 + 3 = 11 of the drive at channel 3 id 0
        // is expected to be 8.
        dev.getSCSIDriveDevice(3, 0, 0, raw);
        assertEquals(8, raw[8 + 3]);
    }

    @Test
    public void logicalDrives() throws Exception {
        loadAll();
        // A volume id of 0 lists every logical drive, while the volume's own id lists only LD_B.
        assertArrayEquals(new long[] { LD_A, LD_B }, dev.getLogicalDriveList(0));
        assertArrayEquals(new long[] { LD_B }, dev.getLogicalDriveList(LV));
        LogicalDrive347 a = (LogicalDrive347) dev.getLogicalDriveObject(LD_A);
        assertEquals("LD: (DATA) 10A001", a.toString());
        // 476932 is exactly twice the member disk size of 238466 asserted in disks.
        assertEquals(476932, a.getLogicalDriveSize());
        assertEquals(6, a.getRaidLevel());
        assertEquals(6, a.getRaidLevel(1));
        assertEquals(3, a.getDiskList().size());
        assertEquals(3, a.getOnlineDriveCount());
        assertEquals(0, a.getExpandableSize());
        // degraded: three member disks listed, fewer online; level 7 keeps two disks' share
        a.source[20] = 1;
        // Worked numbers with 3 members listed: 1 online at level 6 gives 238466; 2 online at
        // level 7 also gives 238466; 4 online gives 0 through the overload that takes an argument.
        assertEquals(238466, a.getExpandableSize());
        a.source[7] = 7;
        a.source[20] = 2;
        assertEquals(238466, a.getExpandableSize());
        a.source[20] = 4;
        assertEquals(0, a.getExpandableSize(1));
        assertEquals(128, a.getBlockSize());
        assertEquals(1, a.getWritePolicy());
        assertEquals(20, a.getMaxLogicalDriveName());
        // This drive sees 2 free disks, while the device-wide free list in disks has 3.
        assertEquals(2, a.getFreeDiskList().size());
        assertEquals(LV, ((LogicalDrive347) dev.getLogicalDriveObject(LD_B)).getLogicalVolumeID());
        // With support347FW off, getAndSetNewLogicalDrive builds a LogicalDrive342, and that
        // layout still gives LD_B's size and its id as six hex digits.
        dev.support347FW = false;
        LogicalDrive old = dev.getAndSetNewLogicalDrive(LD_B);
        assertTrue(old instanceof LogicalDrive342);
        assertEquals(238466, old.getLogicalDriveSize());
        assertEquals("10A002", old.getIdString());
    }

    /**
     * Id 0 is refused by all three raw reads without loadAll ever running. fail sits after all
     * three branches, so reaching it on any pass means that pass's read returned normally.
     */
    @Test
    public void idZeroIsRefusedBeforeAnyRequest() throws Exception {
        byte[] out = new byte[132];
        for (int i = 0; i < 3; i++) {
            try {
                if (i == 0) dev.getLogicalDrive342(0, out);
                if (i == 1) dev.getLogicalDrive347(0, out);
                if (i == 2) dev.getLogicalVolume(0, out);
                fail("id 0 read");
            } catch (EIException e) {
                assertEquals("EI error 50", e.getMessage());
            }
        }
    }

    @Test
    public void driveGoneBetweenListAndReadIsSkipped() throws Exception {
        dev.initControllerPagesData();
        // The second client loads and deletes LD_A while this Device is in the middle of its own
        // listing.
        final Device remover = other();
        Agent agent = new Agent("127.0.0.1", standIn.getPort(), Code.GUI, false) {
            // Each request is passed on first. Then, after every request whose first two bytes
            // read 0x30 (low byte first), the other client deletes LD_A. EIException is rewrapped
            // as AgentException because that is the only checked exception ndPassThrough declares.
            public void ndPassThrough(byte[] request, byte[] out, int deviceID) throws AgentException {
                super.ndPassThrough(request, out, deviceID);
                if (Tool.getInt(request, 0, 2) == 0x30) {
                    try {
                        remover.initAllLogicalDrives();
                        remover.deleteLogicalDrive(remover.getLogicalDriveObject(LD_A));
                    } catch (EIException e) {
                        throw new AgentException(0, e.getMessage());
                    }
                }
            }
        };
        Device d = new Device(dev.uid, dev.deviceID, agent);
        d.setAgent(agent);
        // Set by hand because this Device never reads its pages.
        d.support347FW = true;
        d.initAllLogicalDrives();
        // Two drives were listed but one was gone before it was read, so one object remains and
        // the load does not fail.
        assertEquals(1, Device.dataManager.getEIObjects(DataManager.LOGICAL_DRIVES).size());
        // StandInCase's @After closes only dev, so the extra client and the wrapping agent are
        // closed here.
        remover.forceClose();
        agent.close();
    }

    @Test
    public void logicalVolumesPartitionsAndLuns() throws Exception {
        loadAll();
        assertArrayEquals(new long[] { LV }, dev.getLogicalVolumeList());
        LogicalVolume lv = dev.getLogicalVolumeObject(LV);
        assertEquals("LV: 20B001", lv.toString());
        // The volume holds LD_B alone, and its size, 238466, equals LD_B's size under the 342
        // layout in logicalDrives.
        assertArrayEquals(new int[] { LD_B }, lv.getLdsId());
        assertTrue(lv.isLdStringIncluded("10A002"));
        assertEquals(238466, lv.getSize());
        assertEquals(0, lv.getExpandableSize());
        // The only volume's index is 0, since 0 + 2 == 2.
        assertEquals(2, dev.getAndSetNewLogicalVolume(LV).getIndexOfLogicalVolume() + 2);
        // Byte 3 is the top byte of the little-endian id. Setting it to 0x80 turns 20B001 into
        // 8020B001, so the string gains leading digits only once that byte is nonzero.
        lv.source[3] = (byte) 0x80;
        assertEquals("8020B001", lv.getIdString());
        assertEquals("LV: 8020B001", lv.toString());

        // LD_A has one partition, and element 1 of its row is a Long equal to the drive's 476932.
        ArrayList parts = dev.getPartitionAllList(LD_A);
        assertEquals(1, parts.size());
        assertEquals(new Long(476932), ((Vector) parts.get(0)).get(1));
        assertEquals(0, dev.getPartitionAttributeFlags(LD_A));

        // Channel 0 id 16: third argument 0 gives the LUN package of LD_A, 0xFF gives the
        // host-name package with WWPN and name, and 1 gives an empty Vector.
        Vector luns = dev.getHostLun(0, 16, 0);
        LunPackage lun = (LunPackage) luns.get(0);
        assertEquals(LunPackage.TYPE_LUN, lun.getPackageType());
        assertEquals(LD_A, lun.getLogicalVolumeId());
        LunPackage name = (LunPackage) dev.getHostLun(0, 16, 0xFF).get(0);
        assertEquals("210000E08B0A0B0C", name.getHostId());
        assertEquals("hostA", name.getName());
        assertEquals(0, dev.getHostLun(0, 16, 1).size());
    }

    @Test
    public void validValueLists() throws Exception {
        ValidValueList v = dev.getPageDataValueList(1, 8, 2);
        assertEquals(31, v.getIntValue("MaximumValue"));
        // The overload with a byte array and two more ints gives the same maximum, 31, for setting
        // 1/8/2.
        assertEquals(31, dev.getPageDataValueList(1, 8, new byte[] { 9, 9, 9, 9 }, 2, 0).getIntValue("MaximumValue"));
        assertEquals(4, dev.getHostSideValidValueList(3, 1, 1).getIntValue("ValueCount"));
        assertEquals(31, dev.getAvOptDescriptor(1, 8, 2).getIntValue("MaximumValue"));
        // There are six stripe lists, and the third, index 2, holds 5 values.
        ValidValueList[] stripes = dev.getLogicalDriveStripeValueList();
        assertEquals(6, stripes.length);
        assertEquals(5, stripes[2].getIntValue("ValueCount"));
        // A setting the controller does not know fails with EI error 4 rather than giving an empty
        // list.
        try {
            dev.getPageDataValueList(9, 9, 9);
            fail("valid values of an unknown setting");
        } catch (EIException e) {
            assertEquals("EI error 4", e.getMessage());
        }
    }
}
