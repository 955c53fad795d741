/*
 * Stand-in for the hosts this machine lacks, on loopback: the RAID agent with its controllers
 * (port 58632 unless told), the proxy agent that watches them (58699), and the VDS service,
 * which answers the RAID agent's clients of type Code.VDS. Its state comes from a plain text
 * fixture (fixture.txt beside this file); it answers each request of the agent protocol
 * (jalterix.Agent) from that state and changes it as requests ask.
 *
 *   java -cp target/centrally.jar standin.AgentStandIn [port [proxy port [fixture]]]
 */
package standin;

import jalterix.Code;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import tool.Tool;

public class AgentStandIn {
    /** An agent request refused with that status. */
    static class Failed extends Exception {
        int status;

        Failed(int status) {
            this.status = status;
        }
    }

    static class Ev {
        long index, time;
        int deviceID, severity;
        boolean valid;
        String text;

        byte[] record() {
            byte[] t = text.getBytes();
            byte[] r = new byte[20 + t.length];
            Tool.setValue(r, index, 0, 8);
            Tool.setValue(r, time, 8, 4);
            Tool.setValue(r, deviceID, 12, 4);
            r[16] = (byte) severity;
            r[17] = (byte) (valid ? 1 : 0);
            Tool.setValue(r, t.length, 18, 2);
            Tool.setValue(r, t, 20, t.length);
            return r;
        }
    }

    final List<Controller> controllers = new ArrayList<Controller>();
    final List<Ev> events = new ArrayList<Ev>(), vdsEvents = new ArrayList<Ev>();
    long nextEvent = 1;
    final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    final Map<Controller, Session> locks = new HashMap<Controller, Session>();
    String hostName = "localhost";
    final List<byte[]> hwProviders = new ArrayList<byte[]>(), swProviders = new ArrayList<byte[]>();
    final List<List<byte[]>> subsystems = new ArrayList<List<byte[]>>();
    final Map<String, List<Long>> hbaPorts = new HashMap<String, List<Long>>();
    final List<String> remoteHosts = new ArrayList<String>();
    ServerSocket agentServer, proxyServer;

    public AgentStandIn(String fixture, int port, int proxyPort) throws IOException {
        load(fixture);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        agentServer = new ServerSocket(port, 50, loopback);
        proxyServer = new ServerSocket(proxyPort, 50, loopback);
        accept(agentServer, false);
        accept(proxyServer, true);
    }

    public int getPort() {
        return agentServer.getLocalPort();
    }

    public int getProxyPort() {
        return proxyServer.getLocalPort();
    }

    /** Stops listening and drops every client. */
    public void close() throws IOException {
        agentServer.close();
        proxyServer.close();
        for (Session s : sessions) s.socket.close();
    }

    public static void main(String[] args) throws IOException {
        AgentStandIn a = new AgentStandIn(args.length > 2 ? args[2] : "stubs/standin/fixture.txt",
                args.length > 0 ? Integer.parseInt(args[0]) : 58632, args.length > 1 ? Integer.parseInt(args[1]) : 58699);
        System.out.println("stand-in agent on 127.0.0.1:" + a.getPort() + ", proxy agent on 127.0.0.1:" + a.getProxyPort()
                + ", " + a.controllers.size() + " controllers");
    }

    void load(String fixture) throws IOException {
        BufferedReader r = new BufferedReader(new FileReader(fixture));
        Controller c = null;
        for (String line; (line = r.readLine()) != null;) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            Map<String, String> m = Rec.parse(line);
            String kind = m.get("");
            if (kind.equals("controller")) {
                controllers.add(c = new Controller(this, m));
                c.model = Rec.text(Rec.get(m, "model", "\"\""));
                c.name = Rec.text(Rec.get(m, "name", "\"\""));
            } else if (kind.equals("vdshost")) {
                hostName = Rec.text(m.get("name"));
                hbaPorts.put(hostName, ports(m));
            } else if (kind.equals("remotehost")) {
                String name = Rec.text(m.get("name"));
                remoteHosts.add(name);
                hbaPorts.put(name, ports(m));
                for (Long p : ports(m)) if (!hbaPorts.get(hostName).contains(p)) hbaPorts.get(hostName).add(p);
            } else if (kind.equals("hwprovider") || kind.equals("swprovider")) {
                byte[] name = Rec.text(m.get("name")).getBytes(), version = Rec.text(m.get("version")).getBytes();
                byte[] p = new byte[24 + name.length + version.length];
                Tool.setValue(p, p.length, 0, 4);
                Tool.setValue(p, Rec.bytes(m.get("id"), 16), 4, 16);
                p[20] = (byte) ((kind.startsWith("hw") ? 1 : 0) | ("1".equals(m.get("dynamic")) ? 2 : 0));
                p[21] = (byte) name.length;
                p[22] = (byte) version.length;
                Tool.setValue(p, name, 24, name.length);
                Tool.setValue(p, version, 24 + name.length, version.length);
                if (kind.startsWith("hw")) {
                    hwProviders.add(p);
                    subsystems.add(new ArrayList<byte[]>());
                } else {
                    swProviders.add(p);
                }
            } else if (kind.equals("subsystem")) {
                byte[] name = Rec.text(m.get("name")).getBytes(), ident = Rec.text(m.get("identification")).getBytes();
                byte[] s = new byte[24 + name.length + ident.length];
                Tool.setValue(s, s.length, 0, 4);
                Tool.setValue(s, Rec.bytes(m.get("id"), 16), 4, 16);
                s[20] = (byte) name.length;
                s[21] = (byte) ident.length;
                Tool.setValue(s, name, 24, name.length);
                Tool.setValue(s, ident, 24 + name.length, ident.length);
                subsystems.get(subsystems.size() - 1).add(s);
            } else if (kind.equals("vdsevent")) {
                logVds((int) Rec.num(Rec.get(m, "severity", "1")), Rec.text(m.get("text")));
            } else {
                c.load(kind, m);
            }
        }
        r.close();
    }

    static List<Long> ports(Map<String, String> m) {
        List<Long> rc = new ArrayList<Long>();
        for (String p : Rec.get(m, "ports", "").split(",")) if (p.length() > 0) rc.add(Rec.num(p));
        return rc;
    }

    // ---- events ----

    static Ev event(long index, int deviceID, int severity, String text, boolean valid) {
        Ev e = new Ev();
        e.index = index;
        e.time = System.currentTimeMillis() / 1000;
        e.deviceID = deviceID;
        e.severity = severity;
        e.text = text;
        e.valid = valid;
        return e;
    }

    /** Adds an event of the controller and sends it to the clients registered for it. */
    synchronized void log(int deviceID, int severity, String text, boolean valid) {
        Ev e = event(nextEvent++, deviceID, severity, text, valid);
        events.add(e);
        for (Session s : sessions) {
            if (!s.proxy && s.clientType != Code.VDS && s.registered.contains(deviceID)) {
                s.send(Code.EventNotification, deviceID, 0, 0, e.record());
            }
        }
    }

    synchronized void logVds(int severity, String text) {
        Ev e = event(vdsEvents.size() + 1, 0, severity, text, true);
        vdsEvents.add(e);
        for (Session s : sessions) {
            if (s.clientType == Code.VDS && s.registered.contains(0)) s.send(Code.EventNotification, 0, 0, 0, e.record());
        }
    }

    /** A controller request changed the state: logs it and tells the registered clients what kind of data changed. */
    void changed(Controller c, int kind, String text) {
        log(c.deviceID, 1, text, true);
        byte[] d = new byte[8];
        Tool.setValue(d, kind, 0, 4);
        Tool.setValue(d, c.deviceID, 4, 4);
        for (Session s : sessions) {
            if (!s.proxy && s.clientType != Code.VDS && s.registered.contains(c.deviceID)) {
                s.send(Code.Agent_Data_Update_Notify, c.deviceID, 0, 0, d);
            }
        }
    }

    /** The record of the controller's event at index, or null. */
    synchronized byte[] event(int deviceID, long index) {
        for (Ev e : events) if (e.deviceID == deviceID && e.index == index) return e.record();
        return null;
    }

    /** A read past the last event: the RAID agent fails with 358, the proxy agent (empty) answers no events. */
    synchronized byte[] getEvents(List<Ev> log, Integer deviceID, long start, int max, boolean empty) throws Failed {
        List<byte[]> found = new ArrayList<byte[]>();
        long next = start;
        for (Ev e : log) {
            if (e.index >= start && found.size() < max && (deviceID == null || e.deviceID == deviceID)) {
                next = e.index + 1;
                found.add(e.record());
            }
        }
        if (found.isEmpty() && !empty) throw new Failed(Code.file_not_exist);
        byte[] r = Rec.concat(found, 12);
        Tool.setValue(r, next - found.size(), 0, 8);
        Tool.setValue(r, found.size(), 8, 4);
        return r;
    }

    static byte[] indexes(List<Ev> log, long next) {
        byte[] r = new byte[16];
        Tool.setValue(r, log.isEmpty() ? next : log.get(0).index, 0, 8);
        Tool.setValue(r, next, 8, 8);
        return r;
    }

    // ---- clients ----

    void accept(final ServerSocket server, final boolean proxy) {
        Thread t = new Thread("stand-in " + (proxy ? "proxy" : "agent")) {
            public void run() {
                try {
                    while (true) {
                        Session s = new Session(server.accept(), proxy);
                        sessions.add(s);
                        s.start();
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        };
        t.start();
    }

    class Session extends Thread {
        final Socket socket;
        final boolean proxy;
        int clientType;
        final Set<Integer> registered = new HashSet<Integer>();
        /** Proxy: the next event index of each controller not yet counted as new. */
        final Map<Integer, Long> seen = new HashMap<Integer, Long>();
        OutputStream out;

        Session(Socket socket, boolean proxy) {
            this.socket = socket;
            this.proxy = proxy;
            setDaemon(true);
            synchronized (AgentStandIn.this) {
                for (Controller c : controllers) seen.put(c.uid, nextEvent);
            }
        }

        synchronized void send(int command, int deviceID, int status, int seq, byte[] data) {
            byte[] f = new byte[20 + data.length];
            Tool.setValue(f, Code.Magic_Code, 0, 2);
            Tool.setValue(f, command, 2, 2);
            Tool.setValue(f, clientType, 4, 2);
            Tool.setValue(f, status, 6, 2);
            Tool.setValue(f, deviceID, 8, 4);
            Tool.setValue(f, seq, 12, 4);
            Tool.setValue(f, data.length, 16, 4);
            Tool.setValue(f, data, 20, data.length);
            try {
                out.write(f);
                out.flush();
            } catch (IOException e) {
                // the client is gone
            }
        }

        public void run() {
            try {
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] head = new byte[20];
                    in.readFully(head);
                    byte[] data = new byte[Tool.getInt(head, 16, 4)];
                    in.readFully(data);
                    int command = Tool.getInt(head, 2, 2), dev = Tool.getInt(head, 8, 4), seq = Tool.getInt(head, 12, 4);
                    clientType = Tool.getInt(head, 4, 2);
                    if (Tool.getInt(head, 0, 2) != Code.Magic_Code) {
                        send(command, dev, Code.bad_header, seq, new byte[0]);
                        continue;
                    }
                    try {
                        send(command, dev, Code.ok, seq, proxy ? proxy(this, command, dev, data) : agent(this, command, dev, data));
                    } catch (Failed e) {
                        send(command, dev, e.status, seq, new byte[0]);
                    }
                    if (command == Code.Agent_Get_Host_Device_List) {
                        for (String h : remoteHosts) send(Code.Agent_Get_Host_Device_Infor, 0, 0, 0, h.getBytes());
                    }
                }
            } catch (IOException e) {
                // the client is gone
            }
            sessions.remove(this);
            synchronized (locks) {
                locks.values().removeAll(java.util.Collections.singleton(this));
            }
        }
    }

    Controller controller(int deviceID) throws Failed {
        for (Controller c : controllers) if (c.deviceID == deviceID) return c;
        throw new Failed(Code.invalid_device_id);
    }

    Controller byUid(int uid) throws Failed {
        for (Controller c : controllers) if (c.uid == uid && c.watched) return c;
        throw new Failed(Code.invalid_device_id);
    }

    static final byte[] NONE = new byte[0];

    /** The RAID agent's commands, and the VDS service's for VDS clients. */
    byte[] agent(Session s, int command, int dev, byte[] data) throws Failed {
        boolean vds = s.clientType == Code.VDS;
        switch (command) {
        case Code.LogIn:
            synchronized (this) {
                return vds ? indexes(vdsEvents, vdsEvents.size() + 1) : indexes(events, nextEvent);
            }
        case Code.LogOut:
        case Code.Alive:
        case Code.MiscRequest:
            return NONE;
        case Code.Agent_VDS_Support:
            if (hwProviders.isEmpty() && swProviders.isEmpty()) throw new Failed(Code.not_supported_platform);
            return NONE;
        case Code.Register:
        case Code.UnRegister:
            if (!vds) controller(dev);
            if (command == Code.Register) s.registered.add(dev);
            else s.registered.remove(dev);
            return NONE;
        case Code.GetAllComm:
            byte[] r = new byte[4 + 8 * controllers.size()];
            Tool.setValue(r, controllers.size(), 0, 4);
            for (int i = 0; i < controllers.size(); i++) {
                Tool.setValue(r, controllers.get(i).uid, 4 + 8 * i, 4);
                Tool.setValue(r, controllers.get(i).deviceID, 8 + 8 * i, 4);
            }
            return r;
        case Code.NdPassThrough:
            return vds ? vds(data) : controller(dev).handle(data);
        case Code.Authenticate:
            if (!controller(dev).passwords[0].equals(new String(data))) throw new Failed(Code.password_mismatch);
            return NONE;
        case Code.Lock:
        case Code.ForceLock:
        case Code.UnLock:
            Controller c = controller(dev);
            synchronized (locks) {
                Session holder = locks.get(c);
                if (command == Code.UnLock) {
                    if (holder != s) throw new Failed(holder == null ? Code.not_locked : Code.not_lock_holder);
                    locks.remove(c);
                    return NONE;
                }
                int idx = Tool.getInt(data, 0, 4);
                if (idx >= c.passwords.length || !c.passwords[idx].equals(new String(data, 4, data.length - 4))) {
                    throw new Failed(Code.password_mismatch);
                }
                if (command == Code.Lock && holder != null && holder != s) throw new Failed(Code.locked);
                locks.put(c, s);
                return NONE;
            }
        case Code.ClearLog:
            synchronized (this) {
                long before = Tool.getLong(data, 0, 8);
                for (int i = events.size() - 1; i >= 0; i--) {
                    if (events.get(i).deviceID == dev && events.get(i).index < before) events.remove(i);
                }
                return indexes(events, nextEvent);
            }
        case Code.GetEvent:
            return getEvents(vds ? vdsEvents : events, vds ? null : dev, Tool.getLong(data, 0, 8), Tool.getInt(data, 8, 4), false);
        case Code.Agent_Get_Host_Name:
            return hostName.getBytes();
        case Code.Agent_Get_Host_Device_List:
            return NONE;
        }
        throw new Failed(Code.invalid_command);
    }

    /** The proxy agent's commands; controllers are named by uid. */
    byte[] proxy(Session s, int command, int uid, byte[] data) throws Failed {
        switch (command) {
        case Code.Alive:
            return NONE;
        case Code.PROXY_GET_ALL_DEVICE:
            List<byte[]> list = new ArrayList<byte[]>();
            for (Controller c : controllers) {
                if (!c.watched) continue;
                byte[] ip = c.ip.getBytes(), model = c.model.getBytes(), name = c.name.getBytes();
                byte[] e = new byte[16 + ip.length + model.length + name.length];
                Tool.setValue(e, c.uid, 0, 4);
                Tool.setValue(e, c.deviceID, 4, 4);
                Tool.setValue(e, c.port, 8, 4);
                e[12] = (byte) (c.ssl ? 1 : 0);
                e[13] = (byte) ip.length;
                e[14] = (byte) model.length;
                e[15] = (byte) name.length;
                Tool.setValue(e, ip, 16, ip.length);
                Tool.setValue(e, model, 16 + ip.length, model.length);
                Tool.setValue(e, name, 16 + ip.length + model.length, name.length);
                list.add(e);
            }
            return join(list);
        case Code.PROXY_GET_DEVICE_ERROR_INFO:
            list = new ArrayList<byte[]>();
            for (Controller c : controllers) {
                if (!c.watched) continue;
                Map<Integer, Integer> errs;
                synchronized (c) {
                    errs = c.errors();
                }
                synchronized (this) {
                    int fresh = 0;
                    for (Ev e : events) if (e.deviceID == c.deviceID && e.index >= s.seen.get(c.uid)) fresh++;
                    if (fresh > 0) errs.put(209, fresh);
                    s.seen.put(c.uid, nextEvent);
                }
                if (errs.isEmpty()) continue;
                byte[] ip = c.ip.getBytes();
                byte[] e = new byte[10 + ip.length + 6 * errs.size()];
                Tool.setValue(e, c.uid, 0, 4);
                Tool.setValue(e, c.port, 4, 4);
                e[8] = (byte) ip.length;
                e[9] = (byte) errs.size();
                Tool.setValue(e, ip, 10, ip.length);
                int off = 10 + ip.length;
                for (Map.Entry<Integer, Integer> x : errs.entrySet()) {
                    Tool.setValue(e, x.getKey(), off, 2);
                    Tool.setValue(e, x.getValue(), off + 2, 4);
                    off += 6;
                }
                list.add(e);
            }
            return join(list);
        case Code.PROXY_ADD_PRIMARY_IP:
            int port = Tool.getInt(data, 0, 4);
            String ip = new String(data, 4, data.length - 4);
            for (Controller c : controllers) {
                try {
                    if (!c.watched && c.port == port && InetAddress.getByName(ip).equals(InetAddress.getByName(c.ip))) {
                        c.watched = true;
                        return NONE;
                    }
                } catch (IOException e) {
                    // not this one
                }
            }
            throw new Failed(Code.invalid_data);
        case Code.GetEvent:
            return getEvents(events, byUid(uid).deviceID, Tool.getLong(data, 0, 8), Tool.getInt(data, 8, 4), true);
        }
        throw new Failed(Code.invalid_command);
    }

    /** The count, then the entries. */
    static byte[] join(List<byte[]> list) {
        byte[] r = Rec.concat(list, 4);
        Tool.setValue(r, list.size(), 0, 4);
        return r;
    }

    /** A VDS command; the reply: 2-3 the command, 4-7 status, 12-13 record count, 14.. records. */
    byte[] vds(byte[] cmd) {
        int code = Tool.getInt(cmd, 2, 2);
        List<byte[]> records = new ArrayList<byte[]>();
        int status = 0;
        if (code == 145) {
            records.addAll(hwProviders);
        } else if (code == 1024) {
            records.addAll(swProviders);
        } else if (code == 146 || code == 4096) {
            int p = -1;
            for (int i = 0; i < hwProviders.size(); i++) {
                if (Arrays.equals(Tool.getByte(hwProviders.get(i), 4, 16), Tool.getByte(cmd, 4, 16))) p = i;
            }
            if (p < 0) status = 1;
            else if (code == 146) records.addAll(subsystems.get(p));
            else logVds(1, "Provider refreshed");
        } else if (code == 4098) {
            logVds(1, "Re-enumerated");
        } else if (code == 259) {
            List<Long> ports = hbaPorts.get(new String(cmd, 4, cmd.length - 4));
            if (ports == null) status = 1;
            for (int i = 0; ports != null && i < ports.size(); i++) {
                byte[] rec = new byte[12];
                Tool.setValue(rec, 12, 0, 4);
                Tool.setValue(rec, ports.get(i), 4, 8);
                records.add(rec);
            }
        } else {
            status = 1;
        }
        byte[] r = Rec.concat(records, 14);
        Tool.setValue(r, code, 2, 2);
        Tool.setValue(r, status, 4, 4);
        Tool.setValue(r, records.size(), 12, 2);
        return r;
    }
}
