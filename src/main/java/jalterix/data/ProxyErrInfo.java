package jalterix.data;

import java.util.HashMap;

/**
 * The errors a proxy agent found on its controllers: DeviceEntry to a HashMap of error code
 * (Integer, 201-210) to count (Integer). Controllers without errors are not listed.
 */
public class ProxyErrInfo {
    HashMap errInfo = new HashMap();

    public HashMap getErrInfo() {
        return errInfo;
    }
}
