package jalterix;

/**
 * A controller reply carried a failing status. The message names the code the caller gave:
 * the operation that failed, or a code of its own such as 50 (id 0) or 89.
 */
public class EIException extends Exception {
    public EIException(int code) {
        super("EI error " + code);
    }

    public EIException(int code, String message) {
        super(message + " (" + code + ")");
    }

    public EIException(int status, int addStatus, int opCode) {
        super("EI error " + status + "/" + addStatus + " on operation " + opCode);
    }
}
