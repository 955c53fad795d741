package jalterix.data;

/**
 * Read and write counts of the host side or of the drive side.
 */
public class HostDriveStatisticsPage_RWCount extends EIObject {
    public boolean isHost;

    public HostDriveStatisticsPage_RWCount(byte[] source, boolean isHost) {
        super(source, 0, "statisticsRWCount.def", null);
        this.isHost = isHost;
    }
}
