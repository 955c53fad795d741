/*
 * Drives dev's data service calls that create, extend, look up and delete SAS, BAS and BAT
 * objects, and checks the results in the lists Device.dataManager holds. Before each test the
 * interface identifier code is read and initAllSASAndBASAndBAT refills those lists, so every test
 * starts with one SAS, one BAS and one BAT. The tests that delete reload the lists afterwards and
 * compare counts. Deleting an object that still holds children, or one already deleted, is
 * expected to fail with EIException "EI error 34". The last test writes threshold tables and
 * backup schedules and reads them back unchanged.
 */
package jalterix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jalterix.data.DataManager;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.BackupSchedule;
import jalterix.dataService.SAS;
import jalterix.dataService.SpaceThresholdDes;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

/** The data service's SAS, BAS and BAT objects and their attributes. */
public class DataServiceTest extends StandInCase {
    /**
     * Two logical drive ids that the SAS and BAS calls below place their data on.
     */
    static final int LD_A = 0x10A001, LD_B = 0x10A002;

    @Before
    public void load() throws Exception {
        dev.initObjInterfaceIdentifierCode();
        dev.initAllSASAndBASAndBAT();
    }

    /**
     * Returns the shared raw list for a DataManager key; casts to SAS, BAS or BAT are left to the
     * callers.
     */
    ArrayList list(int key) {
        return Device.dataManager.getEIObjects(key);
    }

    @Test
    public void sasCreateExtendDelete() throws Exception {
        assertEquals(0x5A, dev.objInterfaceIdCode);
        // the cursor walk ends when the next item is "no more"
        assertEquals(1, list(DataManager.SASs).size());
        assertEquals(1, list(DataManager.BASs).size());
        assertEquals(1, list(DataManager.BATs).size());

        // Two ways to create a SAS: wrapping the bytes createAndGetSAS returns, or the SAS
        // constructor that creates through dev; the ids are expected to go on from 4 to 5.
        SAS created = new SAS(dev.createAndGetSAS(0, LD_A, 0, 0, 1000), dev);
        assertEquals(4, created.getSASId());
        // 2048000 >> 9 is 4000: the 2048000 bytes the size 1000 stands for, counted in 512-byte
        // sections.
        assertEquals(2048000 >> 9, created.getDataAreaSectionsCountMECombined());
        SAS another = new SAS(0, 0, LD_B, 0, 0, 500, dev);
        assertEquals(5, another.getSASId());
        assertEquals(3, list(DataManager.SASs).size());
        dev.setSASExtend(created.getSASId(), 0, LD_B, 0, 1000, 500);
        dev.deleteSAS(another);
        dev.initAllSASAndBASAndBAT();
        assertEquals(2, list(DataManager.SASs).size());
        // After extending the created SAS onto LD_B, deleting the other and reloading, the created
        // one is second in the list and has two member extents.
        assertEquals(2, ((SAS) list(DataManager.SASs).get(1)).getActualMECount());
        try {
            // The first SAS is the preloaded one, which holds the preloaded BAS, so it cannot be
            // deleted.
            dev.deleteSAS((SAS) list(DataManager.SASs).get(0));
            fail("a SAS that holds a BAS deleted");
        } catch (EIException e) {
            assertEquals("EI error 34", e.getMessage());
        }
    }

    @Test
    public void basAndBatCreateLookupDelete() throws Exception {
        SAS sas = (SAS) list(DataManager.SASs).get(0);
        // A BAS on partition 1 of LD_A allowing at most 4 BATs, as the assertions below read back.
        BAS bas = new BAS(dev.createAndGetBAS(sas.getSASId(), LD_A, 1, 0, 4), dev);
        assertEquals(sas.getSASId(), bas.getSASId());
        assertEquals(LD_A, bas.getLdLvId());
        assertEquals(1, bas.getPartitionIndex());
        assertTrue(bas.chkBASByLdLv(LD_A, 1));
        assertEquals(4, bas.getMaximumNumOfBAT());
        // The new BAS reports inactive here; after the reload with two BATs it reports active.
        assertFalse(bas.isActive());
        BAT bat = new BAT(dev.createAndGetBAT(bas.getBASId(), 0), dev);
        assertEquals(bas.getBASId(), bat.getBASId());
        assertEquals(0, bat.getIndexOfBAT());
        // The constructor form creates a second BAS, on LD_B partition 0.
        assertTrue(new BAS(sas.getSASId(), 0, 0, LD_B, 0, 0, 2, dev).chkBASByLdLv(LD_B, 0));
        // A second BAT on the same BAS; only its effect on the reloaded lists is checked.
        new BAT(bas.getBASId(), 0, dev);

        dev.initAllSASAndBASAndBAT();
        assertEquals(3, list(DataManager.BASs).size());
        assertEquals(3, list(DataManager.BATs).size());
        // Index 0 is the preloaded BAS, so index 1 is the first BAS created above.
        BAS reread = (BAS) list(DataManager.BASs).get(1);
        assertEquals(2, reread.getActualNumOfBATs());
        assertTrue(reread.isActive());
        BAT first = (BAT) list(DataManager.BATs).get(1);
        // Of the two new BATs, the earlier is expected inactive and the later active.
        assertFalse(first.isActive());
        assertTrue(((BAT) list(DataManager.BATs).get(2)).isActive());
        assertArrayEquals(new int[] { 1 }, sas.getPartitionByLdLvId(LD_A));

        try {
            dev.deleteBAS(reread);
            fail("a BAS that holds BATs deleted");
        } catch (EIException e) {
            assertEquals("EI error 34", e.getMessage());
        }
        // The failed delete leaves the list at three BASs.
        assertEquals(3, list(DataManager.BASs).size());
        dev.deleteBAT(first);
        // After the first delete, index 1 of the list holds the other new BAT, so the second
        // delete does not reach the first again.
        dev.deleteBAT((BAT) list(DataManager.BATs).get(1));
        dev.deleteBAS(reread);
        try {
            // Deleting a removed BAT again fails with the same error 34.
            dev.deleteBAT(first);
            fail("a BAT deleted twice");
        } catch (EIException e) {
            assertEquals("EI error 34", e.getMessage());
        }
        dev.initAllSASAndBASAndBAT();
        // What remains is the preloaded BAS and the one on LD_B, and the preloaded BAT.
        assertEquals(2, list(DataManager.BASs).size());
        assertEquals(1, list(DataManager.BATs).size());
    }

    @Test
    public void thresholdTableSchedulesAndPruneGroup() throws Exception {
        SAS sas = (SAS) list(DataManager.SASs).get(0);
        BAS bas = (BAS) list(DataManager.BASs).get(0);
        BAT bat = (BAT) list(DataManager.BATs).get(0);
        // A SAS with no table set yet reads back as null.
        assertNull(dev.getSpaceThreadHold(sas));
        // each entry packs the level in bits 0-23, its type in bit 24 and the policy in bits 28-31
        sas.spaceThres = new SpaceThresholdDes(9, new int[] { 0xABCDEF, 90 }, new int[] { 1, 0 }, new int[] { 15, 2 });
        dev.setSpaceThreadHold(sas);
        SpaceThresholdDes t = dev.getSpaceThreadHold(sas);
        assertEquals(9, t.blkSizeIndex);
        assertArrayEquals(new int[] { 0xABCDEF, 90 }, t.levValue);
        assertArrayEquals(new int[] { 1, 0 }, t.levType);
        assertArrayEquals(new int[] { 15, 2 }, t.policyCode);
        bas.spaceThres = new SpaceThresholdDes(10, new int[] { 70 }, new int[] { 0 }, new int[] { 3 });
        dev.setSpaceThreadHold(bas);
        assertArrayEquals(new int[] { 70 }, dev.getSpaceThreadHold(bas).levValue);

        // Schedules are raw byte arrays of differing length, six and four bytes here, and
        // toListData is expected to give them back unchanged.
        bas.backups.add(new BackupSchedule(new byte[] { 1, 0, 6, 0, 9, 9 }));
        bas.backups.add(new BackupSchedule(new byte[] { 2, 0, 4, 0 }));
        dev.setBackupSchedule(bas);
        ArrayList schedules = dev.getBackupSchedule(bas);
        assertEquals(2, schedules.size());
        assertArrayEquals(new byte[] { 2, 0, 4, 0 }, ((BackupSchedule) schedules.get(1)).toListData());
        ArrayList prune = dev.getPruneGroup(bat);
        // The prune group is read from the BAT, not the BAS, and its first entry is expected to
        // hold these eight bytes.
        assertArrayEquals(new byte[] { 0, 0, 8, 0, 1, 2, 3, 4 }, ((BackupSchedule) prune.get(0)).toListData());
    }
}
