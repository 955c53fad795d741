package jalterix;

/**
 * Told by an Agent of what the agent reports outside a request: c is the code (902 when the
 * connection went down), t and u its details.
 */
public interface NotifyHandler {
    public void notifyCall(int c, int t, int u);
}
