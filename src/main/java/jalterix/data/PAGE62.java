/*
 * Holds page 6.2 under key PAGE62; with no layout, only offset getters apply.
 */
package jalterix.data;

/**
 * Configuration page 6.2.
 */
public class PAGE62 extends EIObject {
    public PAGE62() {
        super(null, DataManager.PAGE62, null, null);
    }
}
