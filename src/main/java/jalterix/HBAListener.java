package jalterix;

import jalterix.vds.VdsHostMachine;
import jalterix.vds.VdsMain;

/**
 * Takes the host names that the VDS agent reports in HBA notifications and adds each host to
 * the VdsMain until the VdsMain is closed; close ends it.
 */
public class HBAListener extends Thread {
    VdsMain main;

    public HBAListener(VdsMain main, String name) {
        super(name);
        this.main = main;
    }

    public void run() {
        try {
            while (true) {
                String host = (String) main.agent.hbaHosts.take();
                // VdsMain.close holds the VdsMain's lock: a closed VdsMain takes no more hosts
                synchronized (main) {
                    if (isInterrupted()) {
                        return;
                    }
                    main.addHostMachine(new VdsHostMachine(host, main));
                }
            }
        } catch (InterruptedException e) {
            // closed
        }
    }

    public void close() {
        interrupt();
    }
}
