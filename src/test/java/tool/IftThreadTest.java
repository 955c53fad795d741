package tool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IftThreadTest {
    /** Counts one pass each time it is woken, like the console's query thread. */
    static class Passes extends IftThread {
        int passes;

        public synchronized void run() {
            try {
                while (true) {
                    if (status == STATUS_PAUSE) wait();
                    if (status == STATUS_STOP) return;
                    if (status == STATUS_RUN) {
                        passes++;
                        setPause();
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }

    @Test
    public void startsPausedAndRunsOnePassPerContinue() throws Exception {
        Passes t = new Passes();
        t.setDaemon(true);
        t.start();
        Thread.sleep(200);
        assertEquals(0, t.passes);
        t.setContinue();
        Thread.sleep(200);
        t.setContinue();
        Thread.sleep(200);
        synchronized (t) {
            assertEquals(2, t.passes);
        }
    }
}
