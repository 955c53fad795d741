package jalterix.vds;

import java.util.ArrayList;

import jalterix.message.CreateVdsCmd;
import tool.Tool;

/**
 * A host machine the VDS service sees, with the fibre ports the service reports for it
 * (CMD_GET_HOST_HBAPORTS: records of 4 length, 4-11 port name). Priority 0 is the local host,
 * 1 the others.
 */
public class VdsHostMachine {
    ArrayList ports = new ArrayList();
    String hostName;
    int priority = 1;

    public VdsHostMachine(String hostName, VdsMain main) {
        this.hostName = hostName;
        try {
            byte[] name = hostName.getBytes();
            byte[] cmd = new byte[4 + name.length];
            byte[] out = new byte[2048];
            Tool.setValue(cmd, VdsCode.CMD_GET_HOST_HBAPORTS, 2, 2);
            Tool.setValue(cmd, name, 4, name.length);
            main.agent.ndPassThrough(cmd, out, 0);
            CreateVdsCmd.checkVDSStatus(out);
            int offset = 14;
            for (int i = Tool.getInt(out, 12, 2); i > 0; i--) {
                ports.add(new VdsHostFibrePort(Tool.getByte(out, offset + 4, 8)));
                offset += Tool.getInt(out, offset, 4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getHostName() {
        return hostName;
    }

    public int getPortNumber() {
        return ports.size();
    }

    public void removePort(VdsHostFibrePort port) {
        ports.remove(port);
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
