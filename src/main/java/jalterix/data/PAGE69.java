/*
 * Holds page 6.9 under key PAGE69; with no layout, only offset getters apply.
 */
package jalterix.data;

/**
 * Configuration page 6.9.
 */
public class PAGE69 extends EIObject {
    public PAGE69() {
        super(null, DataManager.PAGE69, null, null);
    }
}
