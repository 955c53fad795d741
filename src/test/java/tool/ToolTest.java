package tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ToolTest {
    @Test
    public void numbersAreLittleEndianAndShortReadsZeroExtended() {
        byte[] b = new byte[12];
        Tool.setValue(b, 0x1234, 0, 2);
        Tool.setValue(b, 0xffffffff, 2, 1);
        Tool.setValue(b, 6144L << 20, 4, 8);
        assertEquals(0x34, b[0]);
        assertEquals(0x12, b[1]);
        assertEquals(0xFF, Tool.getInt(b, 2, 1));
        assertEquals(0xFFFF, Tool.getInt(new byte[] { -1, -1 }, 0, 2));
        assertEquals(6144L << 20, Tool.getLong(b, 4, 8));
        assertEquals(0x3412, Tool.getIntInBig(b, 0, 2));
        assertEquals(0x0102030405060708L, Tool.getLongInBig(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, 0, 8));
    }

    @Test
    public void arraysAreCopiedNotShared() {
        byte[] b = { 1, 2, 3, 4, 5 };
        byte[] s = Tool.shiftByte(b, 2);
        s[0] = 9;
        assertArrayEquals(new byte[] { 3, 4, 5 }, Tool.getByte(b, 2, 3));
        assertEquals(3, b[2]);
        byte[] dst = new byte[4];
        Tool.setValue(dst, new byte[] { 7, 8, 9 }, 1, 2);
        assertArrayEquals(new byte[] { 0, 7, 8, 0 }, dst);
    }

    @Test
    public void bitFieldsAndAddresses() {
        int v = 0xF1ABCDEF;
        assertEquals(0xABCDEF, Tool.getBitValue(v, 0, 23));
        assertEquals(1, Tool.getBitValue(v, 24, 24));
        assertEquals(0xF, Tool.getBitValue(v, 28, 31));
        assertArrayEquals(new byte[] { (byte) 192, (byte) 168, 0, 1 }, Tool.getIpByte("192.168.0.1"));
    }
}
