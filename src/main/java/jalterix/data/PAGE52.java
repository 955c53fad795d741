/*
 * Holds page 5.2 under key PAGE52; with no layout, only offset getters apply.
 */
package jalterix.data;

/**
 * Configuration page 5.2.
 */
public class PAGE52 extends EIObject {
    public PAGE52() {
        super(null, DataManager.PAGE52, null, null);
    }
}
