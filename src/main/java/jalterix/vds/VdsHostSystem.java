package jalterix.vds;

import jalterix.Agent;

import java.util.ArrayList;

/**
 * The software (host) side of VDS: its providers, reached through the agent.
 */
public class VdsHostSystem {
    ArrayList providers;
    Agent agent;

    public VdsHostSystem(ArrayList providers, Agent agent) {
        this.providers = providers;
        this.agent = agent;
    }
}
