package jalterix.dataService;

/**
 * One backup schedule descriptor of a BAS; its length is at bytes 2-3.
 */
public class BackupSchedule {
    byte[] descriptor;

    public BackupSchedule(byte[] descriptor) {
        this.descriptor = descriptor;
    }

    public byte[] toListData() {
        return descriptor;
    }
}
