package jalterix.message;

import jalterix.vds.VdsException;

import tool.Tool;

/**
 * VDS requests: 2-3 the command (VdsCode), then its arguments. A reply has the command at 2-3,
 * the status at 4-7 (0 when it succeeded), then from 12 its record count and records.
 */
public class CreateVdsCmd {
    public static void checkVDSStatus(byte[] reply) throws VdsException {
        int status = Tool.getInt(reply, 4, 4);
        if (status != 0) {
            throw new VdsException("VDS command " + Tool.getInt(reply, 2, 2) + " failed, status " + status);
        }
    }
}
