package jalterix;

/**
 * An agent refused a request, or the connection to it failed; status is the agent's code (the
 * Code error values, 900 and up for the connection itself).
 */
public class AgentException extends Exception {
    public int status;

    public AgentException(int status, String message) {
        super(message + " (" + status + ")");
        this.status = status;
    }
}
