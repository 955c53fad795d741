/*
 * Holds page 4.1 under key PAGE41; with no layout, only offset getters apply.
 */
package jalterix.data;

/**
 * Configuration page 4.1.
 */
public class PAGE41 extends EIObject {
    public PAGE41() {
        super(null, DataManager.PAGE41, null, null);
    }
}
