import jalterix.Code;
import jalterix.Device;

/** Opens the first controller of the agent at host and port, loads its pages and says who it is. */
public class Example {
    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 58632;
        Device dev = new Device(null, host, port, Code.GUI, false);
        dev.initControllerPagesData();
        System.out.println("model " + dev.getModelName() + ", name " + dev.getControllerName()
                + ", firmware " + dev.getFWVersion() + ", serial " + dev.getSerialNum());
        dev.close();
    }
}
