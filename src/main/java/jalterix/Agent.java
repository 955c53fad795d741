package jalterix;

import jalterix.data.ProxyErrInfo;
import jalterix.event.Event;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocketFactory;

import tool.Tool;

/*
 * A connection to an agent: a RAID agent with its controllers, a proxy agent watching
 * controllers, or the VDS service. Both sides send frames, little-endian:
 *   0-1   Code.Magic_Code
 *   2-3   command (a Code value)
 *   4-5   client type (Code.GUI, Code.VDS ...)
 *   6-7   status: 0 in a request; in a reply Code.ok, or the error
 *   8-11  device id (a proxy agent takes the controller's uid)
 *   12-15 sequence number; a reply carries its request's, a frame the agent pushes 0
 *   16-19 data length
 *   20..  data
 * Data of the requests and their replies:
 *   LogIn             - / 0-7 first event index, 8-15 next event index
 *   GetAllComm        - / 0-3 count, then 8 bytes a controller: uid, device id
 *   NdPassThrough     request block / reply block
 *   Authenticate      password / -
 *   Lock, ForceLock   0-3 password index, 4.. password / -
 *   MiscRequest       0-3 operation / -
 *   ClearLog          0-7 first index to keep / 0-7 first index now
 *   GetEvent          0-7 start, 8-11 most / 0-7 where the next batch starts, less the count,
 *                     8-11 count, the event records (see Event); file_not_exist when none is
 *                     left from start
 *   PROXY_GET_ALL_DEVICE         0-3 0 / 0-3 count, then a controller each: 0-3 uid,
 *                     4-7 device id, 8-11 port, 12 ssl, 13-15 lengths of ip, model, name, 16.. them
 *   PROXY_GET_DEVICE_ERROR_INFO  12 bytes 0 / 0-3 count, then a controller each: 0-3 uid,
 *                     4-7 port, 8 ip length, 9 code count, the ip, then 6 bytes a code: code, count
 *   PROXY_ADD_PRIMARY_IP         0-3 port, 4.. ip / -
 *   Agent_Get_Host_Name          - / the name
 *   Agent_Get_Host_Device_List   - / -, then the agent pushes Agent_Get_Host_Device_Infor
 *                     with a host name for each remote host with HBAs
 *   LogOut, Alive, Register, UnRegister, UnLock, Agent_VDS_Support: - / -
 * Pushed: EventNotification (an event record) to the event listeners; Agent_Data_Update_Notify
 * (0-3 update kind, 4-7 device id) to the notify handler.
 */
public class Agent {
    public String ip;
    public ArrayList devices = new ArrayList();
    public long earliestEvtIndex;
    public long curEvtIndex;
    public IOService io = new IOService();
    public NotifyHandler handler;
    /** Host names of HBA notifications, taken by the HBAListener. */
    LinkedBlockingQueue hbaHosts = new LinkedBlockingQueue();

    private byte clientType;
    private Socket socket;
    private OutputStream out;
    private Vector listeners = new Vector();
    private final Object requestLock = new Object();
    private int sequence;
    private int waiting;
    private byte[] reply;
    private int replyStatus;
    private boolean down;

    public Agent(String ip, int port, byte clientType, boolean ssl) throws IOException {
        this.ip = ip;
        this.clientType = clientType;
        socket = ssl ? SSLSocketFactory.getDefault().createSocket() : new Socket();
        socket.connect(new InetSocketAddress(ip, port), io.Timeout);
        out = socket.getOutputStream();
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread("Agent-" + ip + ":" + port) {
            public void run() {
                read(in);
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    public Agent(String ip, int port, byte clientType, boolean ssl, Device owner) throws IOException {
        this(ip, port, clientType, ssl);
    }

    private void read(DataInputStream in) {
        try {
            while (true) {
                byte[] head = new byte[20];
                in.readFully(head);
                byte[] data = new byte[Tool.getInt(head, 16, 4)];
                in.readFully(data);
                int command = Tool.getInt(head, 2, 2);
                int seq = Tool.getInt(head, 12, 4);
                if (seq != 0) {
                    synchronized (this) {
                        if (seq == waiting) {
                            reply = data;
                            replyStatus = Tool.getInt(head, 6, 2);
                            notifyAll();
                        }
                    }
                } else if (command == Code.EventNotification) {
                    Event evt = new Event(data, 0);
                    curEvtIndex = Math.max(curEvtIndex, evt.index + 1);
                    Object[] obs = listeners.toArray();
                    for (int i = 0; i < obs.length; i++) {
                        ((Observer) obs[i]).update(null, evt);
                    }
                } else if (command == Code.Agent_Data_Update_Notify && handler != null) {
                    handler.notifyCall(command, Tool.getInt(data, 0, 4), Tool.getInt(data, 4, 4));
                } else if (command == Code.Agent_Get_Host_Device_Infor) {
                    hbaHosts.add(new String(data));
                }
            }
        } catch (IOException e) {
            // the connection is gone
        }
        boolean first;
        synchronized (this) {
            first = !down;
            down = true;
            notifyAll();
        }
        if (first) {
            close();
            if (handler != null) {
                handler.notifyCall(Code.agent_connect_down, 0, 0);
            }
        }
    }

    /** Sends one request and waits for its reply; one request at a time. */
    private byte[] request(int command, int deviceID, byte[] data) throws AgentException {
        if (data == null) {
            data = new byte[0];
        }
        synchronized (requestLock) {
            synchronized (this) {
                if (down) {
                    throw new AgentException(Code.agent_connect_down, "no connection to " + ip);
                }
                byte[] frame = new byte[20 + data.length];
                Tool.setValue(frame, Code.Magic_Code, 0, 2);
                Tool.setValue(frame, command, 2, 2);
                Tool.setValue(frame, clientType, 4, 2);
                Tool.setValue(frame, deviceID, 8, 4);
                Tool.setValue(frame, waiting = ++sequence, 12, 4);
                Tool.setValue(frame, data.length, 16, 4);
                Tool.setValue(frame, data, 20, data.length);
                reply = null;
                try {
                    out.write(frame);
                    out.flush();
                } catch (IOException e) {
                    throw new AgentException(Code.agent_connect_down, "cannot send to " + ip);
                }
                long end = System.currentTimeMillis() + io.Timeout;
                while (reply == null && !down) {
                    long left = end - System.currentTimeMillis();
                    if (io.Timeout > 0 && left <= 0) {
                        throw new AgentException(Code.agent_response_timeout, "no reply from " + ip);
                    }
                    try {
                        wait(io.Timeout > 0 ? left : 0);
                    } catch (InterruptedException e) {
                        throw new AgentException(Code.user_interrupted, "interrupted");
                    }
                }
                if (reply == null) {
                    throw new AgentException(Code.agent_connect_down, "connection to " + ip + " closed");
                }
                if (replyStatus != Code.ok) {
                    throw new AgentException(replyStatus, "agent " + ip + " refused command " + command);
                }
                return reply;
            }
        }
    }

    private static byte[] indexAndText(int index, String text) {
        byte[] t = text.getBytes();
        byte[] rc = new byte[4 + t.length];
        Tool.setValue(rc, index, 0, 4);
        Tool.setValue(rc, t, 4, t.length);
        return rc;
    }

    public void login() throws AgentException {
        byte[] r = request(Code.LogIn, 0, null);
        earliestEvtIndex = Tool.getLong(r, 0, 8);
        curEvtIndex = Tool.getLong(r, 8, 8);
    }

    public void logout() throws AgentException {
        request(Code.LogOut, 0, null);
    }

    /** Ends the connection; it may be called more than once, from any thread. */
    public void close() {
        synchronized (this) {
            down = true;
            notifyAll();
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public void getAllComm() throws AgentException {
        byte[] r = request(Code.GetAllComm, 0, null);
        devices.clear();
        for (int i = 0; i < Tool.getInt(r, 0, 4); i++) {
            devices.add(new Device(Tool.getInt(r, 4 + 8 * i, 4), Tool.getInt(r, 8 + 8 * i, 4), this));
        }
    }

    /** Sends a controller request and copies the controller's reply into out, as much as fits. */
    public void ndPassThrough(byte[] request, byte[] out, int deviceID) throws AgentException {
        byte[] r = request(Code.NdPassThrough, deviceID, request);
        System.arraycopy(r, 0, out, 0, Math.min(r.length, out.length));
    }

    public void alive() throws AgentException {
        request(Code.Alive, 0, null);
    }

    /** Asks for the events and updates of that controller (0: of the VDS service). */
    public void register(int deviceID) throws AgentException {
        request(Code.Register, deviceID, null);
    }

    public void unRegister(int deviceID) throws AgentException {
        request(Code.UnRegister, deviceID, null);
    }

    public void authenticate(String password, int deviceID) throws AgentException {
        request(Code.Authenticate, deviceID, password.getBytes());
    }

    public void lock(String password, int passwordIndex, int deviceID) throws AgentException {
        request(Code.Lock, deviceID, indexAndText(passwordIndex, password));
    }

    /** Takes the lock even when another client holds it. */
    public void forceLock(String password, int passwordIndex, int deviceID) throws AgentException {
        request(Code.ForceLock, deviceID, indexAndText(passwordIndex, password));
    }

    public void unLock(int deviceID) throws AgentException {
        request(Code.UnLock, deviceID, null);
    }

    public void miscRequest(int operation) throws AgentException {
        request(Code.MiscRequest, 0, indexAndText(operation, ""));
    }

    /** Drops the events before index; returns the first index kept. */
    public long clearLog(long index, int deviceID) throws AgentException {
        byte[] data = new byte[8];
        Tool.setValue(data, index, 0, 8);
        earliestEvtIndex = Tool.getLong(request(Code.ClearLog, deviceID, data), 0, 8);
        return earliestEvtIndex;
    }

    /**
     * Adds to list at most max events of that controller from index start on; returns the index
     * the batch counts from: that plus the number added is where the next batch starts.
     */
    public long getEvent(long start, int max, List list, int deviceID) throws AgentException {
        byte[] data = new byte[12];
        Tool.setValue(data, start, 0, 8);
        Tool.setValue(data, max, 8, 4);
        byte[] r = request(Code.GetEvent, deviceID, data);
        int off = 12;
        for (int i = Tool.getInt(r, 8, 4); i > 0; i--) {
            list.add(new Event(r, off));
            off += 20 + Tool.getInt(r, off + 18, 2);
        }
        return Tool.getLong(r, 0, 8);
    }

    /** Events of the VDS service. */
    public long getVdsEvent(long start, int max, List list) throws AgentException {
        return getEvent(start, max, list, 0);
    }

    /** The observer's update gets each event the agent pushes, as an Event. */
    public void addEvtListener(Observer observer) {
        listeners.add(observer);
    }

    public void removeEvtListener(Observer observer) {
        listeners.remove(observer);
    }

    public void removeAllEvtListener() {
        listeners.clear();
    }

    public void setNotifyHandler(NotifyHandler handler) {
        this.handler = handler;
    }

    /** Asks a proxy agent to watch the controller at ip and port. */
    public void addPrimaryIP(String ip, int port) throws AgentException {
        request(Code.PROXY_ADD_PRIMARY_IP, 0, indexAndText(port, ip));
    }

    /** The controllers a proxy agent watches, as DeviceEntry. */
    public ArrayList getAllDevices(int reserved) throws AgentException {
        byte[] r = request(Code.PROXY_GET_ALL_DEVICE, 0, new byte[4]);
        ArrayList rc = new ArrayList();
        int off = 4;
        for (int i = Tool.getInt(r, 0, 4); i > 0; i--) {
            DeviceEntry d = new DeviceEntry();
            d.uid = Tool.getInt(r, off, 4);
            d.deviceID = Tool.getInt(r, off + 4, 4);
            d.port = Tool.getInt(r, off + 8, 4);
            d.useSSL = r[off + 12] != 0;
            int p = off + 16;
            d.ip = new String(r, p, r[off + 13]);
            p += r[off + 13];
            d.modelName = new String(r, p, r[off + 14]);
            p += r[off + 14];
            d.ctlrName = new String(r, p, r[off + 15]);
            off = p + r[off + 15];
            rc.add(d);
        }
        return rc;
    }

    /** The error counts of the controllers a proxy agent watches. */
    public ProxyErrInfo getDeviceErrInfo(int reserved1, int reserved2, int reserved3) throws AgentException {
        byte[] data = new byte[12];
        Tool.setValue(data, reserved1, 0, 4);
        Tool.setValue(data, reserved2, 4, 4);
        Tool.setValue(data, reserved3, 8, 4);
        byte[] r = request(Code.PROXY_GET_DEVICE_ERROR_INFO, 0, data);
        ProxyErrInfo rc = new ProxyErrInfo();
        int off = 4;
        for (int i = Tool.getInt(r, 0, 4); i > 0; i--) {
            DeviceEntry d = new DeviceEntry();
            d.uid = Tool.getInt(r, off, 4);
            d.port = Tool.getInt(r, off + 4, 4);
            d.ip = new String(r, off + 10, r[off + 8]);
            int codes = r[off + 9];
            off += 10 + r[off + 8];
            HashMap errs = new HashMap();
            for (int j = 0; j < codes; j++, off += 6) {
                errs.put(new Integer(Tool.getInt(r, off, 2)), new Integer(Tool.getInt(r, off + 2, 4)));
            }
            rc.getErrInfo().put(d, errs);
        }
        return rc;
    }

    public void checkVDSSupport() throws AgentException {
        request(Code.Agent_VDS_Support, 0, null);
    }

    /** Asks the VDS agent to notify the remote hosts it knows; they come to the HBAListener. */
    public void sendGetAllHbaNotify() {
        try {
            request(Code.Agent_Get_Host_Device_List, 0, null);
        } catch (AgentException e) {
            e.printStackTrace();
        }
    }

    public String getHostName() throws AgentException {
        return new String(request(Code.Agent_Get_Host_Name, 0, null));
    }
}
