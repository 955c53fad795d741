/*
 * Holds page 1.10 under key PAGE110; with no layout, it is read only by offset.
 */
package jalterix.data;

/**
 * Configuration page 1.10.
 */
public class PAGE110 extends EIObject {
    public PAGE110() {
        super(null, DataManager.PAGE110, null, null);
    }
}
