package jalterix.vds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jalterix.data.SubSystem;
import jalterix.data.VdsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.AgentStandIn;

/** The VDS client against the stand-in's VDS service. */
public class VdsMainTest {
    AgentStandIn standIn;
    VdsMain vds;

    @Before
    public void start() throws Exception {
        standIn = new AgentStandIn(System.getProperty("fixture", "stubs/standin/fixture.txt"), 0, 0);
        vds = new VdsMain("127.0.0.1", standIn.getPort(), false);
    }

    @After
    public void stop() throws Exception {
        vds.close();
        standIn.close();
    }

    @Test
    public void startListsProvidersSubsystemsAndLocalHost() throws Exception {
        assertEquals(3, vds.providers.size());
        VdsProvider hw = (VdsProvider) vds.providers.get(0);
        assertTrue(hw.isHardware());
        assertEquals("Array Provider", hw.getName());
        assertEquals("1.2.0", hw.getVersion());
        assertTrue(((VdsProvider) vds.providers.get(2)).isDynamic());
        assertEquals(2, vds.vdss.size());
        SubSystem b = ((VdsSystem) vds.vdss.get(1)).subSystem;
        assertEquals("Array B", b.getName());
        assertEquals("RAID-B8 2C3D4E", b.getIdentification());
        assertEquals(1, vds.vdsHosts.size());
        VdsHostMachine local;
        // the HBA listener re-sorts the list while it holds the VdsMain
        synchronized (vds) {
            local = (VdsHostMachine) vds.hosts.get(0);
        }
        assertEquals("vds-host", local.getHostName());
        assertEquals(0, local.getPriority());
        assertEquals("VDS System(127.0.0.1)", vds.toString());
    }

    @Test
    public void eventsAndReenumerate() throws Exception {
        assertEquals(2, vds.initAllEvents().size());
        vds.reenumerate();
        vds.refreshHwProvider();
        for (int i = 0; i < 50 && vds.agent.curEvtIndex < 5; i++) Thread.sleep(100);
        assertEquals("Provider refreshed", ((jalterix.event.Event) vds.initAllEvents().get(3)).text);
    }

    @Test
    public void refusedReplies() throws Exception {
        byte[] unknown = new byte[30];
        unknown[0] = 30;
        unknown[20] = 1;
        vds.providers.add(new VdsProvider(unknown, null));
        try {
            vds.refreshHwProvider();
            fail("refresh of an unknown provider");
        } catch (VdsException e) {
            assertEquals("VDS command 4096 failed, status 1", e.getMessage());
        }
    }

    @Test
    public void remoteHostsTakeTheirPortsOffTheLocalHost() throws Exception {
        // Waits at most 100 tries of 100 ms for three hosts; the extra 300 ms lets later host
        // notifications arrive, so a duplicate would show as a fourth entry.
        for (int i = 0; i < 100 && vds.hosts.size() < 3; i++) Thread.sleep(100);
        Thread.sleep(300);
        // "Remote-A" is remote-a again and is not added; the HBA listener re-sorts the list
        // while it holds the VdsMain
        synchronized (vds) {
            assertEquals(3, vds.hosts.size());
            VdsHostMachine local = (VdsHostMachine) vds.hosts.get(0);
            assertEquals("vds-host", local.getHostName());
            assertEquals(2, local.getPortNumber());
            assertEquals(1, ((VdsHostMachine) vds.hosts.get(1)).getPortNumber());
            assertEquals(2, ((VdsHostMachine) vds.hosts.get(2)).getPortNumber());

            // priority 0 comes first, each group in its order
            VdsHostMachine remoteB = (VdsHostMachine) vds.hosts.get(2);
            local.setPriority(1);
            remoteB.setPriority(0);
            // Starting from vds-host, remote-a, remote-b, remote-b moves to the front, and the
            // other two keep their relative order.
            vds.sortHost();
            assertEquals("remote-b", ((VdsHostMachine) vds.hosts.get(0)).getHostName());
            assertEquals("vds-host", ((VdsHostMachine) vds.hosts.get(1)).getHostName());
            assertEquals("remote-a", ((VdsHostMachine) vds.hosts.get(2)).getHostName());
        }
    }
}
