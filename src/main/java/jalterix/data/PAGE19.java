/*
 * Reads the extended firmware version text of page 1.9 through page19.def, trimmed of blanks.
 */
package jalterix.data;

/**
 * Configuration page 1.9: firmware version.
 */
public class PAGE19 extends EIObject {
    public PAGE19() {
        super(null, DataManager.PAGE19, "page19.def", null);
    }

    public String getExFwVersion() {
        return new String(getByteValue("ExFwVersion")).trim();
    }
}
