package jalterix.vds;

import jalterix.Agent;
import jalterix.data.SubSystem;
import jalterix.data.VdsProvider;

/**
 * One subsystem of a hardware provider, reached through the agent.
 */
public class VdsSystem {
    VdsProvider provider;
    SubSystem subSystem;
    Agent agent;
    int index;

    public VdsSystem(VdsProvider provider, SubSystem subSystem, Agent agent, int index) {
        this.provider = provider;
        this.subSystem = subSystem;
        this.agent = agent;
        this.index = index;
    }
}
