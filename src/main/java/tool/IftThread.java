package tool;

/**
 * A thread a subclass runs as a loop: it waits while paused, works while running and ends when
 * stopped. It starts paused; setContinue wakes it for work, setPause parks it again.
 */
public class IftThread extends Thread {
    public static final int STATUS_RUN = 0;
    public static final int STATUS_PAUSE = 1;
    public static final int STATUS_STOP = 2;

    protected int status = STATUS_PAUSE;

    public synchronized void setContinue() {
        status = STATUS_RUN;
        notifyAll();
    }

    public synchronized void setPause() {
        status = STATUS_PAUSE;
    }
}
