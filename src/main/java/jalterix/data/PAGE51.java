/*
 * Reads page 5.1 through page51.def; its one getter returns the redundant controller configuration
 * field, at most 4 bytes.
 */
package jalterix.data;

/**
 * Configuration page 5.1: redundant controller configuration.
 */
public class PAGE51 extends EIObject {
    public PAGE51() {
        super(null, DataManager.PAGE51, "page51.def", null);
    }

    public int getRControllerConfig() {
        return getIntValue("RedundantControllerConfiguration");
    }
}
