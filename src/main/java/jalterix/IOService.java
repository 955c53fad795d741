package jalterix;

/**
 * The time an Agent waits for each reply, in milliseconds.
 */
public class IOService {
    public static int defaultManageTimeout = 30000;
    public static int RAIDWatchTimeout = 60000;

    public int Timeout = defaultManageTimeout;
}
