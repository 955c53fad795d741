/*
 * Exercises logical drive, logical volume, partition and host LUN commands on dev against the
 * drives LD_A and LD_B already configured. Setup loads pages, channels, disks, logical drives and
 * volumes in order, and the helpers read from the objects those calls cache: ld returns the cached
 * LogicalDrive347 and fresh re-reads its bytes so a check sees what the controller holds after a
 * command. Long operations are polled with the CompletedStatus calls, each call expected to
 * advance from -1 to 50 to 100, so the count of calls before an assertion matters. Refused
 * commands surface as EIException "EI error n" or as AgentException with a status.
 */
package jalterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalDrive342;
import jalterix.data.LogicalDrive347;
import jalterix.data.LogicalVolume;
import jalterix.data.LunPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Changes of logical drives, volumes, partitions and host LUN mapping. */
public class DriveChangeTest extends StandInCase {
    static final int LD_A = 0x10A001, LD_B = 0x10A002, LV = 0x20B001;

    @Before
    public void load() throws Exception {
        dev.initControllerPagesData();
        dev.initAllChannels();
        dev.initAllDisks();
        dev.initAllLogicalDrives();
        dev.initAllLogicalVolumes();
    }

    /**
     * Takes (channel, id) pairs: disks(1, 5, 3, 0) gives drives 1/5 and 3/0. An odd count makes
     * the last pair read past the end and throw ArrayIndexOutOfBoundsException.
     */
    ArrayList disks(int... chlAndId) {
        ArrayList rc = new ArrayList();
        for (int i = 0; i < chlAndId.length; i += 2) rc.add(dev.getDiskObject(chlAndId[i], chlAndId[i + 1]));
        return rc;
    }

    LogicalDrive347 ld(int id) {
        // Returns null when no drive has that id; a cached drive of another class fails the cast.
        return (LogicalDrive347) dev.getLogicalDriveObject(id);
    }

    /** The drive's new bytes, as the controller has them now. */
    LogicalDrive347 fresh(int id) throws Exception {
        return (LogicalDrive347) dev.refreshEIObjectData(ld(id));
    }

    @Test
    public void createDeleteAssociate() throws Exception {
        // bits: 4 init on line, write policy 1 at 5, controller 1 at 7; the size goes in 512-byte blocks
        LogicalDrive342 old = dev.createAndGetLogicalDrive342(6, 7, false, false, false, true, 1, 1, 1000,
                disks(1, 5, 3, 0), 0, 0);
        // The size is reported back as given, 1000.
        assertEquals(1000, old.getLogicalDriveSize());
        // Both reloads are needed so the new drive is cached as a LogicalDrive347 with its member
        // disks.
        dev.initAllLogicalDrives();
        dev.initAllDisks();
        LogicalDrive347 a = ld(old.getId());
        // 0x10 | 1 << 5 | 1 << 7 is 0x10 + 0x20 + 0x80 = 0xB0, that is 176.
        assertEquals(0x10 | 1 << 5 | 1 << 7, a.getLogicalDriveMode());
        assertEquals(6, a.getRaidLevel());
        assertEquals(2, a.getDiskList().size());
        assertEquals(-1, dev.getLogicalDriveInitializationCompletedStatus(a));
        assertEquals(50, dev.getLogicalDriveInitializationCompletedStatus(a));
        assertEquals(100, dev.getLogicalDriveInitializationCompletedStatus(a));
        dev.deleteLogicalDrive(a);
        // Deleting also drops the drive from the cache, so the lookup returns null.
        assertNull(dev.getLogicalDriveObject(old.getId()));

        // a full-size mirror of two drives; write policy in bits 0-1, controller at bit 2
        LogicalDrive347 m = dev.createAndGetLogicalDrive347(3, 0, 0, 6, false, false, false, true, 2, 1, 0,
                disks(1, 5, 1, 6), 0, 0, 5);
        // The size argument is 0, and the test expects the controller to pick 238466; the final
        // argument 5 comes back as the assigned index.
        assertEquals(238466, m.getLogicalDriveSize());
        assertEquals(2, m.getWritePolicy());
        assertEquals(1, m.getAssignController());
        assertEquals(5, m.getIndexAssignedToLogicalDrive());
        try {
            // Drive 1/0 is already a member, so this create is refused with error 52.
            dev.createAndGetLogicalDrive347(3, 0, 0, 6, false, false, false, true, 2, 1, 0, disks(1, 0), 0, 0, 6);
            fail("a member drive used again");
        } catch (EIException e) {
            assertEquals("EI error 52", e.getMessage());
        }

        dev.setAssociateSingleDrive(0x30A001, 0, 0, dev.getDiskObject(3, 0));
        LogicalDrive single = dev.getAndSetNewLogicalDrive(0x30A001);
        // Associating drive 3/0 alone gives a drive with one online member; disassociating and
        // reloading removes it.
        assertEquals(1, ((LogicalDrive347) single).getOnlineDriveCount());
        dev.setDisassociateSingleDrive(single);
        dev.initAllLogicalDrives();
        assertNull(dev.getLogicalDriveObject(0x30A001));

        // drives with no partition besides the whole-drive one may join a volume
        assertEquals(3, dev.getFreeLogicalDriveList().size());
        ld(LD_A).setPartition(rows(1000, 2000));
        // Two partitions on LD_A take it out of the free list, from 3 to 2.
        assertEquals(2, dev.getFreeLogicalDriveList().size());
    }

    /**
     * Builds partition rows of [offset, size] with running offsets: rows(1000, 2000) gives [0,
     * 1000] and [1000, 2000].
     */
    static ArrayList rows(long... sizes) {
        ArrayList rc = new ArrayList();
        long off = 0;
        for (int i = 0; i < sizes.length; i++) {
            rc.add(new Vector(Arrays.asList(new Long(off), new Long(sizes[i]))));
            off += sizes[i];
        }
        return rc;
    }

    @Test
    public void modifyDrives() throws Exception {
        LogicalDrive347 a = ld(LD_A);
        a.setLogicalDriveName("BACKUP");
        assertEquals("BACKUP", fresh(LD_A).getLogicalDriveName());
        try {
            // The name has 21 characters; "BACKUP" fits, this one is refused with status 51.
            a.setLogicalDriveName("A-NAME-LONGER-THAN-20");
            fail("name longer than the drive allows");
        } catch (AgentException e) {
            assertEquals(51, e.status);
        }
        a.setWritePolicy(1);
        a.setAssignController(1);
        // 1 | 0x20 | 0x80 is 0xA1, that is 161.
        assertEquals(1 | 0x20 | 0x80, fresh(LD_A).getLogicalDriveMode());
        // Taking LD_B offline returns 0 and sets one offline condition; shutting down LD_A sets
        // the same count.
        assertEquals(0, dev.setLogicalDriveOffline(LD_B));
        assertEquals(1, fresh(LD_B).getLDOffLineConditions());
        dev.shutdownLogicalDrive(LD_A);
        assertEquals(1, fresh(LD_A).getLDOffLineConditions());

        a.setLogicalDriveExpand(1000, true);
        // The size-to-be is 476932 + 1000 = 477932 while the expand runs; abort returns it to
        // 476932.
        assertEquals(476932 + 1000, fresh(LD_A).getSizeToBeSize());
        a.setLogicalDriveExpandAbort();
        assertEquals(476932, fresh(LD_A).getSizeToBeSize());
        a.setLogicalDriveExpand(1000, true);
        assertEquals(-1, dev.getLogicalDriveExpandCompletedStatus(a));
        assertEquals(50, dev.getLogicalDriveExpandCompletedStatus(a));
        assertEquals(100, dev.getLogicalDriveExpandCompletedStatus(a));
        // Only after the three polls does the actual size reach 477932.
        assertEquals(476932 + 1000, fresh(LD_A).getLogicalDriveSize());

        LogicalDrive347 b = ld(LD_B);
        dev.setLogicalDriveMigrate(b, 7, 6, 0, 0, 0, disks(1, 5));
        dev.setLogicalDriveMigrateConti(b);
        dev.setRebuildMigrationConti(b);
        // Right after the migrate calls the raid level reads 6; getRaidLevel(0) is checked again
        // after three rebuild polls, with drive 1/5 making three online.
        assertEquals(6, fresh(LD_B).getRaidLevel());
        dev.getLogicalDriveRebuildingCompletedStatus(b);
        dev.getLogicalDriveRebuildingCompletedStatus(b);
        dev.getLogicalDriveRebuildingCompletedStatus(b);
        assertEquals(6, fresh(LD_B).getRaidLevel(0));
        assertEquals(3, fresh(LD_B).getOnlineDriveCount());

        // Adding drive 1/6 and continuing brings four online drives after three polls.
        b.AddDisks(disks(1, 6));
        dev.setRebuildAddConti(b);
        assertEquals(-1, dev.getLogicalDriveAddDisksCompletedStatus(b));
        assertEquals(50, dev.getLogicalDriveAddDisksCompletedStatus(b));
        assertEquals(100, dev.getLogicalDriveAddDisksCompletedStatus(b));
        assertEquals(4, fresh(LD_B).getOnlineDriveCount());

        // Drive 3/0 becomes a spare of LD_A; 3/1 is scanned back in and loaded before it becomes a
        // spare of LD_B.
        dev.addSpareDisk(0, LD_A, dev.getDiskObject(3, 0));
        dev.scanScsiDevice(3, 1, 0, 0);
        dev.getAndSetNewDisk(3, 1, 0);
        b.AddSpareDisks(disks(3, 1));
        // The add-spare query is expected to report 100 at once, with no -1 or 50 before it.
        assertEquals(100, dev.getLogicalDriveAddSpareCompletedStatus(b));
        assertEquals(1, fresh(LD_A).getSpareDriveCount());
        assertEquals(1, fresh(LD_B).getSpareDriveCount());
        assertEquals(3, ((Disk) dev.refreshEIObjectData(dev.getDiskObject(3, 0))).getDriveStatus());
    }

    @Test
    public void rebuildAndParity() throws Exception {
        LogicalDrive347 a = ld(LD_A);
        a.setLogicalDriveRebuild();
        assertEquals(-1, dev.getLogicalDriveRebuildingCompletedStatus(a));
        a.setLogicalDriveRebuildAbort();
        // After an abort the rebuild query is expected to report 100, not -1.
        assertEquals(100, dev.getLogicalDriveRebuildingCompletedStatus(a));
        a.setRegenerateParity(0);
        try {
            // Parity regeneration is running, so a rebuild on the same drive is refused with error
            // 61.
            a.setLogicalDriveRebuild();
            fail("two operations at once on one drive");
        } catch (EIException e) {
            assertEquals("EI error 61", e.getMessage());
        }
        assertEquals(-1, dev.getLogicalDriveRegenerateParityCompletedStatus(a));
        assertEquals(50, dev.getLogicalDriveRegenerateParityCompletedStatus(a));
        a.abortRegenerateParity();
        try {
            // No add operation is pending on LD_A, so continuing one is refused with error 62.
            dev.setRebuildAddConti(a);
            fail("nothing to continue");
        } catch (EIException e) {
            assertEquals("EI error 62", e.getMessage());
        }
    }

    @Test
    public void volumesAndPartitions() throws Exception {
        ArrayList lds = new ArrayList();
        lds.add(ld(LD_A));
        LogicalVolume lv = dev.createAndGetLogicalVolume(lds, 1, 0, 0, 0);
        // A volume of the single drive LD_A is expected to have that drive's size, 476932.
        assertEquals(476932, lv.getSize());
        assertEquals(1, lv.getWritePolicy());
        int id = lv.getId();
        dev.setLogicalVolumeAssignController(id, 1);
        lv.setWritePolicy(3);
        lv.setLogicalVolumeExpand(100);
        dev.setLogicalVolumeOnOffline(id, false);
        // Four changes are made before one refresh, which then checks all of them together.
        dev.refreshEIObjectData(lv);
        assertEquals(1, lv.getAssignController());
        assertEquals(3, lv.getWritePolicy());
        assertEquals(476932 + 100, lv.getSize());
        // Passing false sets bit 0 of the mode, and passing true below clears it.
        assertEquals(1, lv.getMode() & 1);
        dev.setLogicalVolumeOnOffline(id, true);
        assertEquals(0, ((LogicalVolume) dev.refreshEIObjectData(lv)).getMode() & 1);
        try {
            // LD_A already belongs to the volume, so a second volume over it is refused with error
            // 82.
            dev.createAndGetLogicalVolume(lds, 1, 0, 0, 0);
            fail("a drive in two volumes");
        } catch (EIException e) {
            assertEquals("EI error 82", e.getMessage());
        }

        lv.setPartition(rows(100, 200));
        ArrayList parts = dev.getPartitionAllList(id);
        // With rows(100, 200) the second row starts at offset 100.
        assertEquals(new Long(100), ((Vector) parts.get(1)).get(0));
        assertEquals(1, dev.getPartitionAttributeFlags(id));
        try {
            // 500000 exceeds the volume's 476932 + 100 = 477032, so this is refused with error 89.
            dev.setPartition(id, rows(500000));
            fail("a partition larger than the volume");
        } catch (EIException e) {
            assertEquals("EI error 89", e.getMessage());
        }
        dev.deleteLogicalVolume(lv);
        // After the delete only one volume remains in the cache.
        assertEquals(1, Device.dataManager.getEIObjects(DataManager.LOGICAL_VOLUMES).size());
    }

    @Test
    public void hostLunMapping() throws Exception {
        dev.setHostLun(0, 16, 1, 0, 0, LD_B, 0);
        // Maps LD_B at channel 0, id 16, LUN 1; after deleteHostLun the same query returns an
        // empty list.
        assertEquals(LD_B, ((LunPackage) dev.getHostLun(0, 16, 1).get(0)).getLogicalVolumeId());
        dev.deleteHostLun(0, 16, 1);
        assertEquals(0, dev.getHostLun(0, 16, 1).size());

        // A filter entry keeps the mask, host id and name strings, and the protect mode 1, as read
        // back below.
        dev.addHostLunFilter(0, 16, 2, 1, 1, LD_A, 0, "FFFFFFFFFFFF0000", "0102030405060708", "server-one");
        LunPackage f = (LunPackage) dev.getHostLun(0, 16, 2).get(0);
        assertEquals(LunPackage.TYPE_FILTER, f.getPackageType());
        assertEquals("0102030405060708", f.getHostId());
        assertEquals("FFFFFFFFFFFF0000", f.getIdMask());
        assertEquals("server-one", f.getName());
        assertEquals(1, f.getProtectMode());

        dev.addSnapshotLunFilter(0, 16, 3, 1, 0, 0x55AA, "FFFFFFFFFFFFFFFF", null);
        assertEquals(0x55AA, ((LunPackage) dev.getHostLun(0, 16, 3).get(0)).getSnapshotLVolId());

        dev.addWwn("0A0B0C0D0E0F1011", "storage-host");
        // Querying LUN 0xFF lists the name entries; the one just added is expected second.
        Vector names = dev.getHostLun(0, 16, 0xFF);
        assertEquals("storage-host", ((LunPackage) names.get(1)).getName());
        dev.deleteWwn(0);
        assertEquals("0A0B0C0D0E0F1011", ((LunPackage) dev.getHostLun(0, 16, 0xFF).get(0)).getHostId());
        // names was read before deleteWwn and still holds both entries, while the new query shows
        // the added name now first.
        assertTrue(names.size() == 2);
    }
}
