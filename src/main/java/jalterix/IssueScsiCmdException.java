package jalterix;

/**
 * A SCSI pass-through reply reported an error; the fields hold its decoded codes.
 */
public class IssueScsiCmdException extends Exception {
    public int status;
    public int addStatus;
    public int ioOpStatus;
    public int targetStatus;

    public IssueScsiCmdException(String message) {
        super(message);
    }
}
