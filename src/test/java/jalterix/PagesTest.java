/*
 * Checks that Device reads its configuration pages, derives the identity getters from them and
 * keeps them in step with writes. The checks cover ctl-a, and for one test a second controller
 * whose pages lack page 110. Tests build on the Device that StandInCase opens, and any other
 * clients they open they close themselves.
 */
package jalterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jalterix.data.PAGE18;
import jalterix.data.PAGE24;
import jalterix.message.SetPageData;

import java.util.HashMap;

import org.junit.Test;

import tool.Tool;

/** Configuration pages, the peripheral device and the identity getters. */
public class PagesTest extends StandInCase {

    @Test
    public void pagesAndIdentity() throws Exception {
        dev.initControllerPagesData();
        // Reading ctl-a's pages, whose EI spec version is 02.31, sets support347FW;
        // eiVersionComparedAsText shows 02.31 is the lowest version asserted to set it.
        assertTrue(dev.support347FW);
        assertEquals("RAID-A16", dev.getModelName());
        assertEquals("ctl-a", dev.getControllerName());
        assertEquals("Vendorcorp", dev.getVendorName());
        assertEquals("RAID-A", dev.getLogoName());
        assertEquals(0x1A2B3C, dev.getUID());
        // The UID 0x1A2B3C appears as six hex digits in the name and in decimal, 1715004, in
        // toString.
        assertEquals("A-1A2B3C", dev.getUIDName());
        assertEquals("3.47F.02", dev.getFWVersion());
        assertEquals("02.31", dev.getEISpecVersion());
        assertEquals("1.12", dev.getBRVersion());
        assertEquals("PPC750", dev.getCPUType());
        assertEquals(512, dev.getCachesize());
        assertEquals(2, dev.getMemoryType());
        assertEquals(7001, dev.getSerialNum());
        assertEquals(1, dev.getRedundantCfg());
        assertNotNull(dev.getPage110());
        assertNotNull(dev.getPage69());
        assertEquals(3, dev.getPage21().source2[0]);
        assertEquals("Device(UID:1715004, Name:ctl-a, Model:RAID-A16)", dev.toString());

        dev.initPeripheralDevice();
        assertEquals(0, dev.getControllerSlot());
        assertEquals(1, dev.getRedundantStatus());
        assertEquals("Redundant, both controllers good", dev.getRedundantStatusString());
        // Refreshing the peripheral status gives back the same object, not a new one.
        assertSame(dev.getPeripheralDeviceStatus(), dev.refreshEIObjectData(dev.getPeripheralDeviceStatus()));
    }

    @Test
    public void pagesOfAGivenTable() throws Exception {
        int[][] table = { { 1, 8, 108 }, { 2, 4, 32 } };
        // Rows (1, 8) and (2, 4) come back under map keys 18 and 24, so a key is the first number
        // times ten plus the second.
        dev.initControllerPagesData(table);
        assertEquals("ctl-a", dev.getControllerName());
        PAGE24 http = dev.getPage24();
        assertEquals("HTTP", new String(http.source, 4, 4));
        HashMap pages = dev.getControllerPagesData(table);
        assertEquals("RAID-A16", ((PAGE18) pages.get(new Integer(18))).getModelName());
        assertTrue(pages.get(new Integer(24)) instanceof PAGE24);
        assertEquals("TELNET", new String(dev.initNetworkProtocal(1), 4, 6));
    }

    @Test
    public void pageWrittenAndReadAgain() throws Exception {
        dev.initControllerPagesData();
        PAGE18 page = dev.getPage18();
        byte[] b = page.source.clone();
        Tool.setValue(b, new byte[32], 48, 32);
        Tool.setValue(b, "renamed".getBytes(), 48, 7);
        dev.setPageData(new SetPageData(page, 1, 8, b));
        assertEquals("renamed", dev.getControllerName());
        Device b2 = other();
        b2.initControllerPagesData();
        // A second client reads the new name, so the write reached the controller and not only
        // this Device's page.
        assertEquals("renamed", b2.getControllerName());
        b2.forceClose();
        // pages 1.9, 1.10 and 6.9 have no refresh case and come back as null
        assertNull(dev.refreshEIObjectData(dev.getPage19()));
        // A page that has a refresh case comes back as the same object.
        assertSame(page, dev.refreshEIObjectData(page));
    }

    @Test
    public void eiVersionComparedAsText() {
        // 02.30 clears both flags after they may have been set, so chkEIVersion both sets and
        // clears them; 10.00 still sets support347FW.
        dev.chkEIVersion("02.30");
        assertFalse(dev.support347FW || dev.support351FW);
        dev.chkEIVersion("02.31");
        assertTrue(dev.support347FW && dev.support351FW);
        dev.chkEIVersion("10.00");
        assertTrue(dev.support347FW);
    }

    @Test
    public void fieldNamesIgnoreCase() throws Exception {
        dev.initControllerPagesData();
        assertEquals(4, dev.getPage00().getIntValue("TotalChannelCount"));
        // Field names match whatever their case.
        assertEquals(4, dev.getPage00().getIntValue("totalchannelcount"));
    }

    @Test
    public void pageMissingOnTheController() throws Exception {
        // The controller with uid 0x2C3D4E and device id 1 lacks page 110. The default load leaves
        // that page null and support347FW false instead of failing.
        Device b = new Device("127.0.0.1", standIn.getPort(), 0x2C3D4E, 1, Code.GUI, false);
        b.initControllerPagesData();
        assertNull(b.getPage110());
        assertEquals("RAID-B8", b.getModelName());
        assertFalse(b.support347FW);
        try {
            // Asking through a table for a page the controller lacks does fail, unlike the default
            // load.
            b.initControllerPagesData(new int[][] { { 1, 10, 24 } });
            fail("missing page read");
        } catch (EIException e) {
            assertEquals("EI error 1", e.getMessage());
        }
        b.forceClose();
    }
}
