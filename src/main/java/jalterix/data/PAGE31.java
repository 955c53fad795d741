/*
 * Holds page 3.1 under key PAGE31; with no layout, only offset getters apply.
 */
package jalterix.data;

/**
 * Configuration page 3.1.
 */
public class PAGE31 extends EIObject {
    public PAGE31() {
        super(null, DataManager.PAGE31, null, null);
    }
}
