/*
 * Connects to a VDS agent and builds an in-memory model of its storage. That model holds the
 * hardware providers with one VdsSystem per subsystem each reports, the software providers wrapped
 * in one VdsHostSystem, and a host-machine list headed by the local host. Each query goes through
 * Agent.ndPassThrough with a command code from VdsCode, and the reply is checked with
 * CreateVdsCmd.checkVDSStatus. Listing replies are parsed as a count followed by size-prefixed
 * records from offset 14. The constructor logs in, registers and starts the HBAListener before
 * init fills the lists. init runs initVdsSystem before initHostSystem, so providers holds hardware
 * entries ahead of software ones.
 */
package jalterix.vds;

import jalterix.Agent;
import jalterix.AgentException;
import jalterix.Code;
import jalterix.HBAListener;
import jalterix.data.SubSystem;
import jalterix.data.VdsProvider;
import jalterix.message.CreateVdsCmd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import tool.Tool;

public class VdsMain {
    public Agent agent;
    /**
     * Only init clears providers, so calling initVdsSystem or initHostSystem on its own appends
     * its providers again.
     */
    public ArrayList providers = new ArrayList();
    public ArrayList vdss = new ArrayList();
    public ArrayList vdsHosts = new ArrayList();
    public ArrayList hosts = new ArrayList();
    /**
     * Set by initHostMachine and null before that, in which case addHostMachine skips port
     * removal.
     */
    private VdsHostMachine localHost;
    private HBAListener hbaListener;

    /**
     * 16-byte identifiers, the same width as the provider ID copied into command bytes 4 to 19.
     */
    final byte[] IFTProviderID =
            {(byte) 0xEE, (byte) 0xEA, (byte) 0x9F, (byte) 0x6C, (byte) 0x93, (byte) 0x81, (byte) 0x0B, (byte) 0x40,
                    (byte) 0x88, (byte) 0x2C, (byte) 0x49, (byte) 0xA8, (byte) 0x3B, (byte) 0x50, (byte) 0xFA, (byte) 0x6A};
    final byte[] MSProviderID =
            {(byte) 0xEE, (byte) 0xEA, (byte) 0x9F, (byte) 0x6C, (byte) 0x93, (byte) 0x81, (byte) 0x0B, (byte) 0x40,
                    (byte) 0x88, (byte) 0x2C, (byte) 0x49, (byte) 0xA8, (byte) 0x3B, (byte) 0x50, (byte) 0xF8, (byte) 0x62};

    /**
     * Runs the setup steps in order: VDS support check, login, register(0), listener start, init.
     * hbaListener is still null if the failure came before it was created, hence the null check.
     * Rethrowing a plain Exception compiles because Java's precise rethrow narrows it to the
     * checked types the try block can throw.
     */
    public VdsMain(String ip, int port, boolean useSSL)
            throws
            IOException, AgentException, VdsException {
        this.agent = new Agent(ip, port, Code.VDS, useSSL);
        try {
            //检测是否支持VDS
            this.agent.checkVDSSupport();

            this.agent.login();

            this.agent.register(0);
            this.hbaListener = new HBAListener(this, "HBAListener");
            this.hbaListener.start();
            init();
        } catch (Exception e) {
            // The caller gets no VdsMain to close, so what was opened is closed here.
            this.agent.close();
            if (this.hbaListener != null) {
                this.hbaListener.close();
            }
            throw e;
        }
    }

    /**
     * A host whose name matches a listed one, ignoring case, is dropped without touching
     * localHost. Otherwise each of its ports is first removed from localHost, so the port no
     * longer appears under the local host. The host is then added and the list re-sorted.
     */
    public synchronized void addHostMachine(VdsHostMachine host) {
        boolean exist = false;

        for (int i = 0; i < this.hosts.size(); ++i) {
            VdsHostMachine h = (VdsHostMachine) this.hosts.get(i);

            if (h.getHostName().compareToIgnoreCase(host.getHostName()) != 0) {
                continue;
            }
            exist = true;
            break;
        }

        if (exist) {
            return;
        }

        if (this.localHost != null) {
            for (int j = 0; j < host.getPortNumber(); ++j) {
                VdsHostFibrePort port = (VdsHostFibrePort) host.ports.get(j);

                this.localHost.removePort(port);
            }
        }

        this.hosts.add(host);
        sortHost();
    }

    /**
     * The agent is closed before the listener. hbaListener is set here, because a constructor that
     * did not start it threw instead of returning an object.
     */
    public synchronized void close() {
        this.agent.close();
        this.hbaListener.close();
    }

    /**
     * Not synchronized, unlike the initHostMachine it calls. An exception from either provider
     * query stops init before the host list is rebuilt.
     */
    public void init()
            throws
            AgentException, VdsException {
        this.providers.clear();

        System.out.println("=============================initVdsSystem==================================");
        initVdsSystem();
        System.out.println("=============================initHostSystem==================================");
        initHostSystem();

        System.out.println("=============================initHostMachine==================================");
        initHostMachine();
        System.out.println("=============================VdsMain init finish==================================");
    }

    public synchronized List initAllEvents()
            throws
            AgentException {
        // root is evtList's size before the current request, so the size difference is the number
        // of events that request added.
        int root = 0;

        long getIndex = this.agent.earliestEvtIndex;

        LinkedList evtList = new LinkedList();

        if (getIndex == this.agent.curEvtIndex) {
            return evtList;
        }
        try {
            while (getIndex < this.agent.curEvtIndex) {
                // getVdsEvent appends events to evtList and returns the index it started from, and
                // the next request begins just past the events added. For example, with
                // earliestEvtIndex 100 and curEvtIndex 2100, a call returning 100 that adds 1024
                // moves getIndex to 1124. A call returning 1124 that adds 976 then reaches 2100
                // and ends the loop.
                long sIndex = this.agent.getVdsEvent(getIndex, 1024, evtList);

                int addSize = evtList.size() - root;
                getIndex = sIndex + addSize;
                root = evtList.size();
            }
        }
        catch (AgentException agE) {
            agE.printStackTrace();
            // A file_not_exist status ends paging and returns the events gathered so far; any
            // other status is rethrown.
            if (agE.status != Code.file_not_exist) {
                throw agE;
            }
        }
        return evtList;
    }

    /**
     * Rebuilds hosts with only the local host, at priority 0 so sortHost keeps it ahead of
     * priority-1 hosts. Any exception from getHostName falls back to the name Unknown.
     */
    public synchronized void initHostMachine() {
        this.hosts.clear();

        this.agent.sendGetAllHbaNotify();
        String hostName = null;
        try {
            hostName = this.agent.getHostName();
        }
        catch (Exception e) {
            hostName = "Unknown";
        }
        this.localHost = new VdsHostMachine(hostName, this);

        this.localHost.setPriority(0);

        this.hosts.add(this.localHost);
    }

    /**
     * Every software provider returned goes into a single VdsHostSystem, so vdsHosts holds exactly
     * one entry after each call.
     */
    public void initHostSystem()
            throws
            AgentException, VdsException {
        this.vdsHosts.clear();

        ArrayList swProviders = new ArrayList();

        byte[] cmd = new byte[4];

        byte[] out = new byte[2048];

        Tool.setValue(cmd, VdsCode.CMD_GET_SW_PROVIDER, 2, 2);

        this.agent.ndPassThrough(cmd, out, 0);
        CreateVdsCmd.checkVDSStatus(out);
        // The count is read with Tool.getInt(out, 12, 2), and records start at offset 14. Each
        // record begins with its own 4-byte size, and the copy starts at that size field, so the
        // size covers the whole record. For sizes 40 then 60, records span bytes 14 to 53 and 54
        // to 113.
        int count = Tool.getInt(out, 12, 2);

        int offset = 14;

        for (int i = 0; i < count; ++i) {
            int size = Tool.getInt(out, offset, 4);

            byte[] data = new byte[size];
            System.arraycopy(out, offset, data, 0, data.length);

            VdsProvider provider = new VdsProvider(data, null);

            offset += size;
            Tool.printHexBytes(provider.getID(), "swProvider ID:");

            System.out.println("provider name:" + provider.getName());
            System.out.println("provider dynamic:" + provider.isDynamic());

            swProviders.add(provider);
        }

        VdsHostSystem packSys = new VdsHostSystem(swProviders, this.agent);
        this.vdsHosts.add(packSys);

        this.providers.addAll(swProviders);
    }

    /**
     * Each hardware provider is followed by a subsystem query carrying its ID, so vdss gets one
     * VdsSystem per provider-subsystem pair.
     */
    public void initVdsSystem()
            throws
            AgentException, VdsException {
        this.vdss.clear();

        byte[] cmd = new byte[4];

        byte[] out = new byte[2048];

        Tool.setValue(cmd, VdsCode.CMD_GET_HW_PROVIDER, 2, 2);

        this.agent.ndPassThrough(cmd, out, 0);
        CreateVdsCmd.checkVDSStatus(out);
        int count = Tool.getInt(out, 12, 2);

        int offset = 14;

        for (int i = 0; i < count; ++i) {
            int size = Tool.getInt(out, offset, 4);

            byte[] data = new byte[size];
            System.arraycopy(out, offset, data, 0, data.length);

            VdsProvider provider = new VdsProvider(data, null);

            offset += size;
            Tool.printHexBytes(provider.getID(), "hwProvider ID:");

            System.out.println("hwprovider name:" + provider.getName());
            System.out.println("hwprovider version:" + provider.getVersion());

            this.providers.add(provider);

            // The subsystem query needs 20 bytes: the code, then the 16-byte provider ID at bytes
            // 4 to 19.
            cmd = new byte[20];
            byte[] sout = new byte[2048];
            Tool.setValue(cmd, VdsCode.CMD_GET_ALL_SUBSYSTEM, 2, 2);
            System.arraycopy(provider.getID(), 0, cmd, 4, 16);
            this.agent.ndPassThrough(cmd, sout, 0);
            CreateVdsCmd.checkVDSStatus(sout);
            int scount = Tool.getInt(sout, 12, 2);

            int soffset = 14;

            // index and j both start at 0 and rise once per record, so SubSystem and VdsSystem
            // receive the same position.
            int index = 0;
            for (int j = 0; j < scount; ++j) {
                int ssize = Tool.getInt(sout, soffset, 4);

                byte[] sdata = new byte[ssize];
                System.arraycopy(sout, soffset, sdata, 0, sdata.length);

                SubSystem sub = new SubSystem(sdata, null, index);

                Tool.printHexBytes(sub.getID(), "=============SubSystem ID:");

                System.out.println("sub name:" + sub.getName());
                System.out.println("sub identification:" + sub.getIdentification());

                soffset += ssize;
                ++index;

                VdsSystem vds = new VdsSystem(provider, sub, this.agent, j);
                this.vdss.add(vds);
            }
        }
    }

    /**
     * The first argument is the agent address and the second the port, defaulting to
     * vds-server.example and 0xE508 (58632). Construction runs the full initialization and the
     * object is closed at once. A non-numeric port makes parseInt throw, and the catch prints that
     * exception.
     */
    public static void main(String[] args) {
        try {
            VdsMain main = new VdsMain(args.length > 0 ? args[0] : "vds-server.example",
                    args.length > 1 ? Integer.parseInt(args[1]) : 0xE508, false);
            main.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reenumerate()
            throws
            AgentException, VdsException {
        // Only the status is checked, so 12 bytes are enough: the header that precedes the count
        // at offset 12 in listing replies.
        byte[] out = new byte[12];

        byte[] cmd = new byte[4];

        Tool.setValue(cmd, VdsCode.CMD_REENUMERATE, 2, 2);
        this.agent.ndPassThrough(cmd, out, 0);
        CreateVdsCmd.checkVDSStatus(out);
    }

    public void refreshHwProvider()
            throws
            AgentException, VdsException {
        // The same buffer is reused: the code stays fixed, and each provider's ID overwrites bytes
        // 4 to 19.
        byte[] cmd = new byte[20];

        Tool.setValue(cmd, VdsCode.CMD_HW_PROVIDER_REFRESH, 2, 2);

        Iterator i = this.providers.iterator();
        while (i.hasNext()) {
            VdsProvider pro = (VdsProvider) i.next();

            // The first failing status throws, leaving the remaining hardware providers
            // unrefreshed.
            if (!(pro.isHardware())) {
                continue;
            }
            byte[] out = new byte[12];
            System.arraycopy(pro.getID(), 0, cmd, 4, 16);
            this.agent.ndPassThrough(cmd, out, 0);
            CreateVdsCmd.checkVDSStatus(out);
        }
    }

    /**
     * hosts becomes all priority-0 hosts followed by all priority-1 hosts, each group in its
     * previous order; a host with any other priority is not put back. This method is not
     * synchronized itself, but addHostMachine calls it while holding the object's lock.
     */
    public void sortHost() {
        ArrayList ary0 = new ArrayList();
        ArrayList ary1 = new ArrayList();

        Iterator iter = this.hosts.iterator();
        while (iter.hasNext()) {
            VdsHostMachine host = (VdsHostMachine) iter.next();
            if (host.getPriority() == 0) {
                ary0.add(host);
            }
            else if (host.getPriority() == 1) {
                ary1.add(host);
            }
        }

        this.hosts.clear();

        System.out.println("ary0.size(): " + ary0.size() + ", ary1.size(): " + ary1.size());

        this.hosts.addAll(ary0);
        this.hosts.addAll(ary1);
        System.out.println("hosts.size(): " + this.hosts.size());
    }

    public String toString() {
        return "VDS System(" + this.agent.ip + ")";
    }
}
