package tool;

/**
 * Byte helpers for the request and reply blocks. Numbers are little-endian (low byte first)
 * unless the method name says Big; lengths shorter than the type read zero-extended.
 */
public class Tool {

    /** Writes the low len bytes of value at off, low byte first. */
    public static void setValue(byte[] dst, long value, int off, int len) {
        for (int i = 0; i < len; i++) {
            dst[off + i] = (byte) (value >> (8 * i));
        }
    }

    public static void setValue(byte[] dst, int value, int off, int len) {
        // an int is sign-extended, so bytes beyond the fourth repeat its sign
        setValue(dst, (long) value, off, len);
    }

    /** Copies len bytes of src, from its start, to dst at off. */
    public static void setValue(byte[] dst, byte[] src, int off, int len) {
        System.arraycopy(src, 0, dst, off, len);
    }

    public static int getInt(byte[] b, int off, int len) {
        return (int) getLong(b, off, len);
    }

    public static long getLong(byte[] b, int off, int len) {
        long v = 0;
        for (int i = len - 1; i >= 0; i--) {
            v = (v << 8) | (b[off + i] & 0xFF);
        }
        return v;
    }

    public static int getIntInBig(byte[] b, int off, int len) {
        return (int) getLongInBig(b, off, len);
    }

    public static long getLongInBig(byte[] b, int off, int len) {
        long v = 0;
        for (int i = 0; i < len; i++) {
            v = (v << 8) | (b[off + i] & 0xFF);
        }
        return v;
    }

    /** A new array holding b[off .. off+len). */
    public static byte[] getByte(byte[] b, int off, int len) {
        byte[] rc = new byte[len];
        System.arraycopy(b, off, rc, 0, len);
        return rc;
    }

    /** A new array holding b from index n on; b itself is not changed. */
    public static byte[] shiftByte(byte[] b, int n) {
        return getByte(b, n, b.length - n);
    }

    /** Bits lo to hi of v, both included, moved down to bit 0. */
    public static int getBitValue(int v, int lo, int hi) {
        return (int) ((v & 0xFFFFFFFFL) >>> lo) & (int) ((1L << (hi - lo + 1)) - 1);
    }

    /** "192.168.0.1" to its four bytes in written order. */
    public static byte[] getIpByte(String ip) {
        String[] parts = ip.trim().split("\\.");
        byte[] rc = new byte[4];
        for (int i = 0; i < 4 && i < parts.length; i++) {
            rc[i] = (byte) Integer.parseInt(parts[i]);
        }
        return rc;
    }

    public static void printHexBytes(byte[] b, String label) {
        StringBuffer s = new StringBuffer(label);
        for (int i = 0; b != null && i < b.length; i++) {
            if (i % 16 == 0) {
                s.append("\n").append(Integer.toHexString(0x10000 + i).substring(1)).append(":");
            }
            s.append(" ").append(Integer.toHexString(0x100 + (b[i] & 0xFF)).substring(1));
        }
        System.out.println(s);
    }
}
