package tool;

/**
 * Debug output; a dump goes to the console like Tool.printHexBytes.
 */
public class Debug {
    public static void println(byte[] b, String label) {
        Tool.printHexBytes(b, label);
    }
}
