package tool;

import javax.swing.SwingUtilities;

/**
 * Runs construct on a thread of its own, then finished on the event thread.
 */
public abstract class SwingWorker {
    private Thread thread;

    public abstract Object construct();

    /** Called on the event thread after construct returns. */
    public void finished() {
    }

    public void start() {
        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    construct();
                } finally {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            finished();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    public void interrupt() {
        if (thread != null) {
            thread.interrupt();
        }
    }
}
