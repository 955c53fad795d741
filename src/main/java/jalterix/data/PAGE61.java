/*
 * Holds page 6.1 under key PAGE61; with no layout, only offset getters apply.
 */
package jalterix.data;

/**
 * Configuration page 6.1.
 */
public class PAGE61 extends EIObject {
    public PAGE61() {
        super(null, DataManager.PAGE61, null, null);
    }
}
