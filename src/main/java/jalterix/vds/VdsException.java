package jalterix.vds;

/**
 * The VDS service refused a command.
 */
public class VdsException extends Exception {
    public VdsException(String message) {
        super(message);
    }
}
