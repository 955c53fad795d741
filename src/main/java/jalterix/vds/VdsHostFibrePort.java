package jalterix.vds;

import java.util.Arrays;

/**
 * A fibre HBA port of a host, known by its world wide name.
 */
public class VdsHostFibrePort {
    byte[] wwn;

    public VdsHostFibrePort(byte[] wwn) {
        this.wwn = wwn;
    }

    public boolean equals(Object o) {
        return o instanceof VdsHostFibrePort && Arrays.equals(((VdsHostFibrePort) o).wwn, wwn);
    }

    public int hashCode() {
        return Arrays.hashCode(wwn);
    }
}
