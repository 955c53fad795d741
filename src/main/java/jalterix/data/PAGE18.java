/*
 * Reads the controller, logo, model, vendor and unique-id names and the numeric unique id from
 * page 1.8 through page18.def; source starts null and must be set first.
 */
package jalterix.data;

/**
 * Configuration page 1.8: controller names and unique id.
 */
public class PAGE18 extends EIObject {
    public PAGE18() {
        super(null, DataManager.PAGE18, "page18.def", null);
    }

    public String getControllerName() {
        return new String(getByteValue("ControllerName")).trim();
    }

    public String getLogoName() {
        return new String(getByteValue("LogoName")).trim();
    }

    public String getModelName() {
        return new String(getByteValue("ModelName")).trim();
    }

    public String getVendorName() {
        return new String(getByteValue("VendorName")).trim();
    }

    public String getUIDName() {
        return new String(getByteValue("UIDName")).trim();
    }

    /**
     * Reads at most 8 bytes of the UID field, because getLongValue caps the length.
     */
    public long getUID() {
        return getLongValue("UID");
    }
}
