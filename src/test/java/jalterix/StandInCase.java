package jalterix;

import jalterix.data.DataManager;

import org.junit.After;
import org.junit.Before;

import standin.AgentStandIn;

/**
 * Starts a fresh stand-in agent for each test and opens a Device on its first controller
 * (ctl-a in the fixture), as a program using the library would.
 */
public abstract class StandInCase {
    protected AgentStandIn standIn;
    protected Device dev;

    @Before
    public void startStandIn() throws Exception {
        standIn = new AgentStandIn(System.getProperty("fixture", "stubs/standin/fixture.txt"), 0, 0);
        Device.dataManager = new DataManager();
        dev = new Device(null, "127.0.0.1", standIn.getPort(), Code.GUI, false);
    }

    @After
    public void stopStandIn() throws Exception {
        dev.forceClose();
        standIn.close();
    }

    /** A second client of the same controller, with its own connection. */
    protected Device other() throws Exception {
        return new Device("127.0.0.1", standIn.getPort(), dev.uid, dev.deviceID, Code.GUI, false);
    }
}
