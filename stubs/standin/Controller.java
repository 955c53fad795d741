/*
 * Part of the stand-in agent (see AgentStandIn): one controller. Its state comes from the
 * fixture; it carries out each controller request (CreateEICmd, CreateGeneralTargetCmd and
 * CreateDataServiceCmd layouts) on that state and answers from it. Work that would run on real
 * hardware (rebuild, scan, format, clone ...) is taken as started; each progress query of it
 * answers "in progress" first, then 50 percent, then 100, when its effect is applied. A new
 * logical drive starts with its initialization; the parity abort (0x40) ends a rebuild too.
 * Aborting the media scan of a logical drive ends those of its member drives.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import tool.Tool;

class Controller {
    static final String CH = "channel.def", DK = "disk.def", LD = "logicalDrive347.def", LD342 = "logicalDrive342.def",
            LV = "logicalVolume.def", SAS = "dsSAS.def", BAS = "dsBAS.def", BAT = "dsBAT.def";
    static final int FAIL = 0xFFFF, NOT_FOUND = 1, REFUSED = 2, BAD = 3;
    static final int NAME_AT = 64, NAME_MAX = 20;

    /** A request the controller does not carry out; add goes to the reply's additional status. */
    static class Refused extends Exception {
        int add;

        Refused(int add, String why) {
            super(why);
            this.add = add;
        }
    }

    static class Chan {
        byte[] rec;
        boolean service;
        List<long[]> hostIds = new ArrayList<long[]>();
    }

    static class Dsk {
        byte[] rec = new byte[124];
        boolean present = true;
        int lastResult;
    }

    /** Work in progress; done applies its effect. */
    static class Op {
        int kind, step;
        Runnable done;

        Op(int kind, Runnable done) {
            this.kind = kind;
            this.done = done;
        }
    }

    static class Tag {
        byte[] posted = new byte[0], data = new byte[0], sense = new byte[0];
        int target = 0xFF;
    }

    static class Element {
        int unit, descriptor, type, index, status, reading;
        byte[] fruId = new byte[0];
    }

    static class DsObj {
        int type;
        long[] ids;
        byte[] rec;
        Map<String, byte[]> attrs = new HashMap<String, byte[]>();
    }

    final AgentStandIn agent;
    int uid, deviceID, port;
    String ip, model, name;
    boolean watched, ssl;
    String[] passwords;

    Map<String, byte[]> pages = new TreeMap<String, byte[]>();
    Map<String, byte[]> factory = new TreeMap<String, byte[]>();
    Map<String, byte[]> saved;
    byte[] rs232Port2 = new byte[24];
    Map<Long, byte[]> protocols = new HashMap<Long, byte[]>();
    byte[] peripheral = new byte[20];
    List<Chan> channels = new ArrayList<Chan>();
    List<Dsk> disks = new ArrayList<Dsk>();
    List<byte[]> lds = new ArrayList<byte[]>(), lvs = new ArrayList<byte[]>();
    Map<Long, List<long[]>> partitions = new HashMap<Long, List<long[]>>();
    Map<String, Object> luns = new LinkedHashMap<String, Object>();
    List<byte[]> wwns = new ArrayList<byte[]>();
    Map<String, byte[]> valid = new HashMap<String, byte[]>();
    Map<String, Op> ops = new HashMap<String, Op>();
    int hostIdSeq = 1, lunSeq = 1, service, resetState, savePolls, updateSeq = 1, nextId = 0x100;
    boolean beeperMuted, counting = true, wrote;
    byte[] cfgImage, cfgDown;
    int cfgDownGot, fwTotal = -1, fwGot;
    int sn;
    byte[] mc = new byte[0], fru = new byte[0];
    long[] reads = new long[2], writes = new long[2];
    long timeOffset;
    int zone;
    final long boot = System.currentTimeMillis() / 1000;
    int taskSeq = 1, nextTask = 1;
    List<byte[]> tasks = new ArrayList<byte[]>();
    Map<Integer, Map<String, String>> taskValues = new HashMap<Integer, Map<String, String>>();
    Map<Long, Tag> tags = new HashMap<Long, Tag>();
    long nextTag = 1;
    List<int[]> units = new ArrayList<int[]>();
    List<Element> elements = new ArrayList<Element>();
    byte[] fruPending;
    int fruExpected;
    List<DsObj> ds = new ArrayList<DsObj>();
    long nextDsId = 1;
    static final int DS_CODE = 0x5A;

    Controller(AgentStandIn agent, Map<String, String> m) {
        this.agent = agent;
        uid = (int) Rec.num(m.get("uid"));
        deviceID = (int) Rec.num(m.get("deviceID"));
        ip = Rec.get(m, "ip", "127.0.0.1");
        port = (int) Rec.num(Rec.get(m, "port", "58632"));
        watched = !"0".equals(m.get("watched"));
        ssl = "1".equals(m.get("ssl"));
        passwords = Rec.text(Rec.get(m, "passwords", "")).split(",", -1);
    }

    /** One fixture line that belongs to this controller. */
    void load(String kind, Map<String, String> m) {
        if (kind.equals("page")) {
            String key = m.get("p") + "." + m.get("s");
            String def = m.containsKey("layout") ? Rec.text(m.get("layout")) : null;
            byte[] page = Rec.make(def, (int) Rec.num(m.get("size")), m);
            if (m.containsKey("index")) protocols.put(Rec.num(m.get("index")), page);
            else if ("2".equals(m.get("port"))) rs232Port2 = page;
            else {
                pages.put(key, page);
                factory.put(key, page.clone());
            }
        } else if (kind.equals("peripheral")) {
            Rec.fill(peripheral, "peripheralDevice.def", m);
        } else if (kind.equals("channel")) {
            Chan c = new Chan();
            c.rec = Rec.make(CH, 124, m);
            c.service = "1".equals(m.get("service"));
            channels.add(c);
        } else if (kind.equals("hostid")) {
            for (Chan c : channels) {
                if (!c.service && Rec.get(c.rec, CH, "logicalchannelnumber") == Rec.num(m.get("chl"))) {
                    c.hostIds.add(new long[] { Rec.num(m.get("portid")), Rec.num(m.get("wwnn")), Rec.num(m.get("wwpn")) });
                }
            }
        } else if (kind.equals("disk")) {
            Dsk d = new Dsk();
            Rec.fill(d.rec, DK, m);
            d.present = !"0".equals(m.get("present"));
            disks.add(d);
        } else if (kind.equals("ld")) {
            byte[] ld = Rec.make(LD, 124, m);
            Rec.set(ld, LD, "LogicalDriveNameMaximumLength", NAME_MAX);
            Rec.set(ld, LD, "LogicalDriveNameStartingOffset", NAME_AT);
            setName(ld, Rec.text(Rec.get(m, "name", "\"\"")));
            lds.add(ld);
        } else if (kind.equals("lv")) {
            byte[] lv = Rec.make(LV, 100, m);
            String[] members = Rec.get(m, "lds", "").split(",");
            for (int i = 0; i < members.length && members[0].length() > 0; i++) {
                Tool.setValue(lv, Rec.num(members[i]), 20 + 4 * i, 4);
            }
            Rec.set(lv, LV, "LogicalDriveCount", members[0].length() > 0 ? members.length : 0);
            lvs.add(lv);
        } else if (kind.equals("lun")) {
            luns.put(key(Rec.num(m.get("chl")), Rec.num(m.get("id")), Rec.num(m.get("lun"))),
                    new long[] { Rec.num(m.get("target")), Rec.num(Rec.get(m, "partition", "0")) });
        } else if (kind.equals("wwn")) {
            byte[] e = new byte[24];
            e[0] = 8;
            e[2] = (byte) 0xFF;
            Tool.setValue(e, Rec.num(m.get("id")), 4, 8);
            e[12] = 1;
            Tool.setValue(e, Rec.bytes(m.get("name"), 8), 16, 8);
            wwns.add(e);
        } else if (kind.equals("sas") || kind.equals("bas") || kind.equals("bat")) {
            int type = kind.equals("sas") ? 1 : kind.equals("bas") ? 17 : 18;
            long id = Rec.num(m.get("id"));
            DsObj o = dsNew(type, type == 1 ? new long[] { id } : type == 17 ? new long[] { Rec.num(m.get("sas")), id }
                    : new long[] { Rec.num(m.get("sas")), Rec.num(m.get("bas")), id });
            Rec.fill(o.rec, DS_DEFS[level(type)], m);
            for (Map.Entry<String, String> e : m.entrySet()) {
                if (e.getKey().startsWith("attr.")) o.attrs.put(e.getKey().substring(5), Rec.bytes(e.getValue(), (e.getValue().length() - 2) / 2));
            }
            nextDsId = Math.max(nextDsId, id + 1);
        } else if (kind.equals("valid")) {
            valid.put(m.get("p") + "." + m.get("s") + "." + m.get("index"), Rec.make("validValueList.def", 88, m));
        } else if (kind.equals("taskvalues")) {
            taskValues.put((int) Rec.num(m.get("field")), m);
        } else if (kind.equals("unit")) {
            units.add(new int[] { (int) Rec.num(m.get("descriptor")), (int) Rec.num(m.get("type")),
                    (int) Rec.num(m.get("channel")), (int) Rec.num(Rec.get(m, "state", "0")) });
        } else if (kind.equals("element")) {
            Element e = new Element();
            e.unit = (int) Rec.num(m.get("unit"));
            e.descriptor = (int) Rec.num(m.get("descriptor"));
            e.type = (int) Rec.num(m.get("type"));
            e.index = (int) Rec.num(m.get("index"));
            e.status = (int) Rec.num(Rec.get(m, "status", "0"));
            e.reading = (int) Rec.num(Rec.get(m, "reading", "0"));
            e.fruId = Rec.text(Rec.get(m, "fruid", "\"\"")).getBytes();
            elements.add(e);
        } else if (kind.equals("event")) {
            agent.log(deviceID, (int) Rec.num(Rec.get(m, "severity", "1")), Rec.text(m.get("text")), !"0".equals(m.get("valid")));
        }
    }

    // ---- requests ----

    static byte[] reply(int op, int size) {
        byte[] r = new byte[Math.max(size, 8)];
        Tool.setValue(r, op, 2, 2);
        return r;
    }

    /** Answers one request block. */
    synchronized byte[] handle(byte[] req) {
        int op = Tool.getInt(req, 0, 2);
        long[] p = new long[8];
        for (int i = 0; i < 8; i++) {
            p[i] = Tool.getLong(req, 8 + 8 * i, 8);
        }
        byte[] data = Tool.getByte(req, Tool.getInt(req, 2, 2), Tool.getInt(req, 4, 4));
        int side = op >= 0x20 && op <= 0x2C ? 1 : 0;
        try {
            wrote = false;
            byte[] r = dispatch(op, p, data);
            if (counting) {
                if (wrote) writes[side]++;
                else reads[side]++;
            }
            return r;
        } catch (Refused e) {
            byte[] r = reply(op, 8);
            Tool.setValue(r, FAIL, 4, 2);
            Tool.setValue(r, e.add, 6, 2);
            return r;
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] r = reply(op, 8);
            Tool.setValue(r, FAIL, 4, 2);
            Tool.setValue(r, BAD, 6, 2);
            return r;
        }
    }

    /** Marks the reply of a request that changed the state, logs it and tells registered clients. */
    byte[] changed(byte[] r, int kind, String what) {
        wrote = true;
        agent.changed(this, kind, what);
        return r;
    }

    byte[] dispatch(int op, long[] p, byte[] data) throws Refused {
        byte[] r;
        switch (op) {
        case 0x01:
            if (p[0] == 1 && p[1] == 1) return generalTarget(data);
            if (p[0] == 1 && p[1] == 2) return dataService(data);
            byte[] page;
            if (p[0] == 2 && p[1] == 4) page = protocols.get(data.length > 0 ? (long) (data[0] & 0xFF) : 0L);
            else if (p[0] == 2 && p[1] == 1 && data.length > 0 && data[0] == 1) page = rs232Port2;
            else page = pages.get(p[0] + "." + p[1]);
            if (page == null) throw new Refused(NOT_FOUND, "no page " + p[0] + "." + p[1]);
            return pageReply(op, page);
        case 0x02:
            page = pages.get(p[0] + "." + p[1]);
            if (page == null || data.length != page.length) throw new Refused(BAD, "page size");
            System.arraycopy(data, 0, page, 0, data.length);
            return changed(pageReply(op, page), 0, "Configuration page " + p[0] + "." + p[1] + " changed");
        case 0x03:
            r = reply(op, 28);
            Tool.setValue(r, peripheral, 8, 20);
            return r;
        case 0x04:
            byte[] v = valid.get(p[0] + "." + p[1] + "." + p[2]);
            if (v == null) throw new Refused(NOT_FOUND, "no valid values");
            r = reply(op, 16 + data.length + v.length);
            Tool.setValue(r, data, 16, data.length);
            Tool.setValue(r, v, 16 + data.length, v.length);
            return r;
        case 0x05:
            r = reply(op, 28);
            Tool.setValue(r, boot, 8, 4);
            Tool.setValue(r, System.currentTimeMillis() / 1000 + timeOffset, 16, 4);
            r[20] = (byte) zone;
            return r;
        case 0x06:
            timeOffset = Tool.getLong(data, 0, 4) - System.currentTimeMillis() / 1000;
            zone = data[4];
            return changed(reply(op, 8), 0, "Date and time set");
        case 0x10:
            Chan c = channel(p[0], p[1] == 2 ? 3 : 0);
            r = reply(op, 132);
            Tool.setValue(r, c.rec, 8, 124);
            return r;
        case 0x11:
            return setChannel(op, channel(p[0], (int) p[1]), data);
        case 0x12:
            return hostIds(op, p);
        case 0x13:
        case 0x14:
            page = p[0] == 1 ? rs232Port2 : pages.get("2.1");
            if (page == null) throw new Refused(NOT_FOUND, "no serial port");
            page[op == 0x13 ? 0 : 1] = (byte) p[1];
            return changed(reply(op, 12), 0, "Serial port " + p[0] + " changed");
        case 0x15:
            return setNetwork(op, p, data);
        }
        if (op >= 0x20 && op <= 0x2C) return diskRequest(op, p, data);
        if (op >= 0x30 && op <= 0x42) return driveRequest(op, p, data);
        if (op >= 0x50 && op <= 0x59) return volumeRequest(op, p, data);
        if (op >= 0x60 && op <= 0x64) return lunRequest(op, p, data);
        if (op >= 0x70 && op <= 0x86) return maintenance(op, p, data);
        if (op == 0x90) return scsi(op, (int) p[0], data);
        throw new Refused(BAD, "unknown operation " + op);
    }

    static byte[] pageReply(int op, byte[] page) {
        byte[] r = reply(op, 12 + page.length);
        Tool.setValue(r, page.length, 8, 4);
        Tool.setValue(r, page, 12, page.length);
        return r;
    }

    // ---- channels ----

    /** type 0: by physical number; 1, 2: drive or host channel by logical number; 3: service channel by logical number. */
    Chan channel(long n, int type) throws Refused {
        for (Chan c : channels) {
            long mode = Rec.get(c.rec, CH, "channelmodeflags");
            if (type == 3 ? c.service && Rec.get(c.rec, CH, "logicalchannelnumber") == n
                    : !c.service && (type == 0 ? Rec.get(c.rec, CH, "physicalchannelnumber") == n
                            : Rec.get(c.rec, CH, "logicalchannelnumber") == n && (mode & 1) == type - 1)) {
                return c;
            }
        }
        throw new Refused(NOT_FOUND, "no channel " + n);
    }

    static final String[] CHANNEL_PARAMETERS = { null, "channelmodeflags", "DefaultSync.TransferPeriod",
            "FibreHostChannelIDBase", null, "SecondaryControllerDrive-sideSCSIID", "DefaultDataTransferWidthIndex",
            "DefaultTagCount" };

    /** Triplets: index 4 sets the ids (drive side: the primary id; host side: the id bitmaps), the others a parameter. */
    byte[] setChannel(int op, Chan c, byte[] data) throws Refused {
        for (int t = 0; t + 12 <= data.length; t += 12) {
            int index = Tool.getInt(data, t, 4);
            long mask = Tool.getLong(data, t + 4, 4), value = Tool.getLong(data, t + 8, 4);
            String field = index == 4 ? ((Rec.get(c.rec, CH, "channelmodeflags") & 1) == 0
                    ? "PrimaryControllerDrive-sideChannelSCSIID" : null)
                    : index < CHANNEL_PARAMETERS.length ? CHANNEL_PARAMETERS[index] : null;
            if (index == 4 && field == null) {
                Tool.setValue(c.rec, value, Rec.field(CH, "ChannelSCSIIDBitmap")[0], 4);
            } else if (field != null) {
                long old = Rec.get(c.rec, CH, field);
                Rec.set(c.rec, CH, field, mask == 0 ? value : (old & ~mask) | (value & mask));
            } else {
                throw new Refused(BAD, "channel parameter " + index);
            }
        }
        return changed(reply(op, 8), 1, "Channel " + Rec.get(c.rec, CH, "logicalchannelnumber") + " changed");
    }

    /** The host channel with that logical number, or null. */
    Chan host(long n) {
        try {
            return channel(n, 2);
        } catch (Refused e) {
            return null;
        }
    }

    byte[] hostIds(int op, long[] p) throws Refused {
        Chan c = host(p[0]);
        if (c == null || c.hostIds.isEmpty()) {
            byte[] r = reply(op, 20);
            Tool.setValue(r, 0xFFFE, 6, 2);
            return r;
        }
        int n = c.hostIds.size();
        byte[] r = reply(op, p[3] == 0 ? 20 : 20 + 20 * n);
        Tool.setValue(r, hostIdSeq, 8, 4);
        Tool.setValue(r, n, 12, 4);
        for (int i = 0; p[3] != 0 && i < n; i++) {
            long[] h = c.hostIds.get(i);
            for (int b = 0; b < 3; b++) r[20 + 20 * i + 1 + b] = (byte) (h[0] >> (16 - 8 * b));
            for (int b = 0; b < 8; b++) {
                r[20 + 20 * i + 4 + b] = (byte) (h[1] >> (56 - 8 * b));
                r[20 + 20 * i + 12 + b] = (byte) (h[2] >> (56 - 8 * b));
            }
        }
        return r;
    }

    /** ipType 0: static address; 1-3: that dynamic mechanism, which assigned the address given. */
    byte[] setNetwork(int op, long[] p, byte[] data) throws Refused {
        Chan c = channel(p[0], 0);
        if (Rec.get(c.rec, CH, "channeltype") != 0x11) throw new Refused(BAD, "not a network channel");
        String list = p[1] == 0 ? "StaticIPAddressEntryList" : "Dynamically-assignedIPAddressList";
        int off = (int) Rec.get(c.rec, CH, list + "Offset");
        if (off == 0) off = p[1] == 0 ? 64 : 80;
        Tool.setValue(c.rec, data, off, 12);
        Rec.set(c.rec, CH, list + "Offset", off);
        Rec.set(c.rec, CH, list + "Length", 12);
        if (p[1] == 0) {
            Rec.set(c.rec, CH, "DynamicIPAssignmentMechanismListLength", 0);
        } else {
            Rec.set(c.rec, CH, "DynamicIPAssignmentMechanismListOffset", 96);
            Rec.set(c.rec, CH, "DynamicIPAssignmentMechanismListLength", 1);
            c.rec[96] = (byte) p[1];
        }
        return changed(reply(op, 12), 1, "Network channel " + p[0] + " set");
    }

    // ---- background work ----

    /** Starts work on key; refused while other work runs there. */
    void start(String key, int kind, Runnable done) throws Refused {
        if (ops.containsKey(key)) throw new Refused(REFUSED, "busy: " + key);
        ops.put(key, new Op(kind, done));
    }

    /** One progress query of the work on key: -1 none, 0 in progress, then 50, then 100 when it is done. */
    int progress(String key) {
        Op o = ops.get(key);
        if (o == null) return -1;
        if (++o.step < 3) return (o.step - 1) * 50;
        ops.remove(key);
        if (o.done != null) o.done.run();
        return 100;
    }

    /** The usual progress reply: status 1 while in progress, else the total and the part done from 8, in blocks of a 512 GiB drive. */
    static byte[] progressReply(int op, int percent) {
        byte[] r = reply(op, 32);
        if (percent == 0) {
            Tool.setValue(r, 1, 4, 2);
        } else {
            Tool.setValue(r, 1 << 30, 8, 4);
            Tool.setValue(r, (1L << 30) * (percent < 0 ? 100 : percent) / 100, 12, 4);
        }
        return r;
    }

    // ---- drive devices ----

    Dsk disk(long chl, long id, long lun) throws Refused {
        for (Dsk d : disks) {
            if (Rec.get(d.rec, DK, "LogicalChannelNumber") == chl && Rec.get(d.rec, DK, "SCSIID") == id
                    && Rec.get(d.rec, DK, "SCSILUN") == lun) {
                return d;
            }
        }
        throw new Refused(NOT_FOUND, "no drive " + chl + "." + id + "." + lun);
    }

    static String key(long chl, long id, long lun) {
        return chl + "." + id + "." + lun;
    }

    boolean free(Dsk d) {
        long st = Rec.get(d.rec, DK, "DriveStatus");
        return d.present && Rec.get(d.rec, DK, "LogicalDriveID") == 0 && (st == 0 || st == 2);
    }

    byte[] diskRequest(int op, long[] p, byte[] data) throws Refused {
        byte[] r;
        switch (op) {
        case 0x20:
            List<Dsk> list = new ArrayList<Dsk>();
            for (Dsk d : disks) {
                if ((p[0] == 255 || Rec.get(d.rec, DK, "LogicalChannelNumber") == p[0])
                        && (p[2] == 0 || Rec.get(d.rec, DK, "LogicalDriveID") == p[2])) list.add(d);
            }
            r = reply(op, 12 + 4 * list.size());
            Tool.setValue(r, list.size(), 8, 2);
            for (int i = 0; i < list.size(); i++) {
                System.arraycopy(list.get(i).rec, 0, r, 12 + 4 * i, 3);
                r[15 + 4 * i] = (byte) (list.get(i).present ? 0 : 0xFF);
            }
            return r;
        case 0x21:
            Dsk d = disk(p[0], p[1], p[2]);
            if (!d.present) throw new Refused(NOT_FOUND, "no device there");
            r = reply(op, 132);
            Tool.setValue(r, d.rec, 8, 124);
            return r;
        case 0x22:
        case 0x23:
            d = disk(p[0], p[1], p[2]);
            if (op == 0x22 && p[3] == 1 && Rec.get(d.rec, DK, "LogicalDriveID") != 0) throw new Refused(REFUSED, "member drive");
            d.present = op == 0x23 || p[3] == 0;
            return changed(reply(op, 8), 5, "Drive " + key(p[0], p[1], p[2]) + (d.present ? " added" : " cleared"));
        case 0x24:
            d = disk(p[0], p[1], p[2]);
            if (data.length == 4) {
                byte[] v = valid.get("255.255." + Tool.getInt(data, 0, 4));
                if (v == null) throw new Refused(NOT_FOUND, "no valid values");
                r = reply(op, 8 + v.length);
                Tool.setValue(r, v, 8, v.length);
                return r;
            }
            if (Tool.getInt(data, 0, 4) != 0x12) throw new Refused(BAD, "drive parameter");
            Rec.set(d.rec, DK, "ReservedSpace", Tool.getLong(data, 8, 4));
            return changed(reply(op, 8), 5, "Drive " + key(p[0], p[1], p[2]) + " reserved space set");
        case 0x25:
            d = disk(p[0], p[1], p[2]);
            String k = "fmt." + key(p[0], p[1], p[2]);
            Op o = ops.get(k);
            r = reply(op, 16);
            if (p[4] == 1 && o != null) {
                ops.remove(k);
                o = null;
            }
            if (o != null && ++o.step < 2) {
                Tool.setValue(r, 1, 6, 2);
                r[8] = (byte) o.kind;
                Tool.setValue(r, 50 * o.step, 14, 2);
            } else {
                if (o != null) {
                    ops.remove(k);
                    d.lastResult = o.kind;
                }
                r[8] = (byte) d.lastResult;
            }
            return r;
        case 0x26:
        case 0x27:
            d = disk(p[0], p[1], p[2]);
            if (Rec.get(d.rec, DK, "LogicalDriveID") != 0) throw new Refused(REFUSED, "member drive");
            start("fmt." + key(p[0], p[1], p[2]), op == 0x26 ? 1 : 2, null);
            return changed(reply(op, 8), 5, (op == 0x26 ? "Format" : "Read/write test") + " of drive " + key(p[0], p[1], p[2]) + " started");
        case 0x28:
            if (p[2] == 0xFF) ld(p[3]);
            else disk(p[2], p[3], p[4]);
            start("scan." + key(p[2], p[3], p[4]), 3, null);
            return changed(reply(op, 8), 5, "Media scan " + key(p[2], p[3], p[4]) + " started");
        case 0x29:
            boolean ended = ops.remove("scan." + key(p[0], p[1], p[2])) != null;
            for (Dsk m : p[0] == 0xFF ? members(p[1]) : new ArrayList<Dsk>()) {
                ended |= ops.remove("scan." + key(m.rec[0], m.rec[1], m.rec[2])) != null;
            }
            if (!ended) throw new Refused(NOT_FOUND, "no media scan");
            return changed(reply(op, 8), 5, "Media scan " + key(p[0], p[1], p[2]) + " aborted");
        case 0x2A:
            k = key(p[0], p[1], p[2]);
            return progressReply(op, progress(ops.containsKey("scan." + k) ? "scan." + k : "clone." + k));
        case 0x2B:
            return copy(op, data);
        case 0x2C:
            d = disk(p[2], p[3], p[4]);
            if (!free(d)) throw new Refused(REFUSED, "drive in use");
            if (p[5] == 0) {
                byte[] ld = ld(p[1]);
                Rec.set(ld, LD, "SpareSCSIDriveCount", Rec.get(ld, LD, "SpareSCSIDriveCount") + 1);
                Rec.set(d.rec, DK, "LogicalDriveID", p[1]);
            }
            Rec.set(d.rec, DK, "DriveStatus", p[5] == 0 ? 3 : 4);
            return changed(reply(op, 8), 5, "Drive " + key(p[2], p[3], p[4]) + " made a spare");
        }
        throw new Refused(BAD, "unknown operation " + op);
    }

    /** Clone (0, 1 also replaces), copy and replace (3), replace by the clone (0x80), abort (0x81). */
    byte[] copy(int op, byte[] b) throws Refused {
        final Dsk src = disk(b[4], b[5], b[6]);
        String k = "clone." + key(b[4], b[5], b[6]);
        int kind = b[0] & 0xFF;
        if (kind == 0x81) {
            if (ops.remove(k) == null) throw new Refused(NOT_FOUND, "no copy running");
            return changed(reply(op, 8), 5, "Copy of drive " + key(b[4], b[5], b[6]) + " aborted");
        }
        Dsk found = null;
        if ((b[8] & 0xFF) == 0xFF) {
            for (Dsk d : disks) if (found == null && d != src && free(d)) found = d;
        } else {
            found = disk(b[8], b[9], b[10]);
        }
        if (found == null || (kind != 0x80 && !free(found))) throw new Refused(REFUSED, "no free drive");
        final Dsk dst = found;
        final boolean replace = kind != 0;
        Runnable done = new Runnable() {
            public void run() {
                if (replace) {
                    Rec.set(dst.rec, DK, "LogicalDriveID", Rec.get(src.rec, DK, "LogicalDriveID"));
                    Rec.set(dst.rec, DK, "DriveStatus", Rec.get(src.rec, DK, "DriveStatus"));
                    Rec.set(src.rec, DK, "LogicalDriveID", 0);
                    Rec.set(src.rec, DK, "DriveStatus", 2);
                } else {
                    Rec.set(dst.rec, DK, "DriveStatus", 5);
                }
            }
        };
        if (kind == 0x80) done.run();
        else start(k, kind, done);
        return changed(reply(op, 8), 5, "Copy of drive " + key(b[4], b[5], b[6]) + (kind == 0x80 ? " replaced" : " started"));
    }

    // ---- logical drives ----

    byte[] ld(long id) throws Refused {
        byte[] ld = find(id);
        if (ld == null) throw new Refused(NOT_FOUND, "no logical drive " + id);
        return ld;
    }

    byte[] lv(long id) throws Refused {
        for (byte[] lv : lvs) if (Rec.get(lv, LV, "LogicalVolumeID") == id) return lv;
        throw new Refused(NOT_FOUND, "no logical volume " + id);
    }

    byte[] volumeOf(long ldId) {
        for (byte[] lv : lvs) {
            for (int i = 0; i < Rec.get(lv, LV, "LogicalDriveCount"); i++) {
                if (Tool.getLong(lv, 20 + 4 * i, 4) == ldId) return lv;
            }
        }
        return null;
    }

    static void setName(byte[] ld, String name) {
        Tool.setValue(ld, new byte[NAME_MAX], NAME_AT, NAME_MAX);
        Tool.setValue(ld, name.getBytes(), NAME_AT, name.length());
        Rec.set(ld, LD, "LogicalDriveNameCurrentLength", name.length());
    }

    List<Dsk> members(long ldId) {
        List<Dsk> rc = new ArrayList<Dsk>();
        for (Dsk d : disks) {
            if (Rec.get(d.rec, DK, "LogicalDriveID") == ldId && Rec.get(d.rec, DK, "DriveStatus") == 1) rc.add(d);
        }
        return rc;
    }

    /** Usable blocks of a drive of that level on its member drives (level 3 mirrors, 4 and 6 keep one parity, 7 two). */
    long capacity(byte[] ld) {
        List<Dsk> m = members(Rec.get(ld, LD, "LogicalDriveID"));
        long least = Long.MAX_VALUE;
        for (Dsk d : m) least = Math.min(least, Rec.get(d.rec, DK, "DiskSize"));
        int n = m.size(), level = (int) Rec.get(ld, LD, "LogicalDriveRAIDLevel") & 0x0F;
        int data = level == 3 ? n / 2 : level == 4 || level == 6 ? n - 1 : level == 7 ? n - 2 : n;
        return n == 0 ? 0 : least * Math.max(data, 1);
    }

    /** Makes the drives (4 bytes each: channel, id, lun) members of the logical drive. */
    void join(byte[] ld, byte[] list, int off, int count) throws Refused {
        List<Dsk> ds = new ArrayList<Dsk>();
        for (int i = 0; i < count; i++) {
            Dsk d = disk(list[off + 4 * i], list[off + 4 * i + 1], list[off + 4 * i + 2]);
            if (!free(d)) throw new Refused(REFUSED, "drive in use");
            ds.add(d);
        }
        for (Dsk d : ds) {
            Rec.set(d.rec, DK, "LogicalDriveID", Rec.get(ld, LD, "LogicalDriveID"));
            Rec.set(d.rec, DK, "DriveStatus", 1);
        }
        Rec.set(ld, LD, "On-LineSCSIDriveCount", Rec.get(ld, LD, "On-LineSCSIDriveCount") + count);
    }

    byte[] newDrive(long id, int level, int stripe, long modes, long size, int spares, int index) {
        byte[] ld = new byte[124];
        Rec.set(ld, LD, "LogicalDriveID", id == 0 ? nextId++ : id);
        Rec.set(ld, LD, "IndexAssignedToLogicalDrive", index);
        Rec.set(ld, LD, "LogicalDriveRAIDLevel", level);
        Rec.set(ld, LD, "LogicalDriveRAIDLevelAfterMigration", level);
        Rec.set(ld, LD, "StripeBlockSizeIndexBeforeMigration", stripe);
        Rec.set(ld, LD, "StripeBlockSizeIndexAfterMigration", stripe);
        Rec.set(ld, LD, "LogicalDriveOperatingModes", modes);
        Rec.set(ld, LD, "SpareSCSIDriveCount", spares);
        Rec.set(ld, LD, "CurrentUsableLogicalDriveSize", size);
        Rec.set(ld, LD, "Size-to-beofLogicalDrive", size);
        Rec.set(ld, LD, "LogicalDriveNameMaximumLength", NAME_MAX);
        Rec.set(ld, LD, "LogicalDriveNameStartingOffset", NAME_AT);
        return ld;
    }

    /** Adds a new drive whose members are listed from off; a size of 0 takes all their space. */
    byte[] create(int op, byte[] ld, byte[] list, int off, int count) throws Refused {
        join(ld, list, off, count);
        if (Rec.get(ld, LD, "CurrentUsableLogicalDriveSize") == 0) {
            Rec.set(ld, LD, "CurrentUsableLogicalDriveSize", capacity(ld));
            Rec.set(ld, LD, "Size-to-beofLogicalDrive", capacity(ld));
        }
        lds.add(ld);
        start("ld." + Rec.get(ld, LD, "LogicalDriveID"), 0x33, null);
        byte[] r = changed(reply(op, 12), 2, "Logical drive " + Long.toHexString(Rec.get(ld, LD, "LogicalDriveID")) + " created");
        Tool.setValue(r, Rec.get(ld, LD, "LogicalDriveID"), 8, 4);
        return r;
    }

    void delete(byte[] ld) throws Refused {
        long id = Rec.get(ld, LD, "LogicalDriveID");
        if (volumeOf(id) != null) throw new Refused(REFUSED, "drive in a volume");
        for (Dsk d : disks) {
            if (Rec.get(d.rec, DK, "LogicalDriveID") == id) {
                Rec.set(d.rec, DK, "LogicalDriveID", 0);
                Rec.set(d.rec, DK, "DriveStatus", 2);
            }
        }
        lds.remove(ld);
        partitions.remove(id);
    }

    byte[] driveRequest(int op, long[] p, byte[] b) throws Refused {
        byte[] r;
        switch (op) {
        case 0x30:
            List<byte[]> list = new ArrayList<byte[]>();
            for (byte[] ld : lds) {
                byte[] lv = volumeOf(Rec.get(ld, LD, "LogicalDriveID"));
                if (p[0] == 0 || (lv != null && Rec.get(lv, LV, "LogicalVolumeID") == p[0])) list.add(ld);
            }
            r = reply(op, 12 + 4 * list.size());
            r[8] = (byte) list.size();
            for (int i = 0; i < list.size(); i++) Tool.setValue(r, Rec.get(list.get(i), LD, "LogicalDriveID"), 12 + 4 * i, 4);
            return r;
        case 0x31:
        case 0x32:
            byte[] ld = ld(p[0]);
            r = reply(op, 132);
            if (op == 0x32) {
                Tool.setValue(r, ld, 8, 124);
            } else {
                byte[] old = new byte[124];
                for (String f : Rec.layout(LD342).keySet()) Rec.set(old, LD342, f, Rec.get(ld, LD, f));
                Tool.setValue(r, old, 8, 124);
            }
            return r;
        case 0x33:
            long id = Tool.getLong(b, 0, 4);
            int n = b[12] & 0xFF;
            if (id != 0 && n == 0) {
                delete(ld(id));
                return changed(reply(op, 12), 2, "Logical drive " + Long.toHexString(id) + " dissolved");
            }
            if (id != 0 && find(id) != null) {
                join(ld(id), b, 16, n);
                return changed(reply(op, 12), 2, "Drive joined logical drive " + Long.toHexString(id));
            }
            return create(op, newDrive(id, b[4], b[5], Tool.getLong(b, 6, 2), Tool.getLong(b, 8, 4), b[13], lds.size()), b, 16, n);
        case 0x34:
            return create(op, newDrive(0, b[12], b[8], Tool.getLong(b, 28, 4), Tool.getLong(b, 16, 8), Tool.getInt(b, 36, 2),
                    Tool.getInt(b, 32, 2)), b, Tool.getInt(b, 58, 2), Tool.getInt(b, 10, 2));
        case 0x35:
            delete(ld(p[0]));
            return changed(reply(op, 8), 2, "Logical drive " + Long.toHexString(p[0]) + " deleted");
        case 0x36:
        case 0x37:
            return setDrive(op, ld(p[0]), b);
        case 0x38:
            final byte[] x = ld(p[0]);
            final long more = p[1];
            Rec.set(x, LD, "Size-to-beofLogicalDrive", Rec.get(x, LD, "CurrentUsableLogicalDriveSize") + more);
            start("ld." + p[0], 0x38, new Runnable() {
                public void run() {
                    Rec.set(x, LD, "CurrentUsableLogicalDriveSize", Rec.get(x, LD, "Size-to-beofLogicalDrive"));
                }
            });
            return changed(reply(op, 8), 2, "Expansion of logical drive " + Long.toHexString(p[0]) + " started");
        case 0x39:
        case 0x40:
            Op o = ops.get("ld." + p[0]);
            if (o == null || (op == 0x39 ? o.kind != 0x38 : o.kind != 0x3D && o.kind != 0x3F)) throw new Refused(NOT_FOUND, "nothing to abort");
            ops.remove("ld." + p[0]);
            if (op == 0x39) Rec.set(ld(p[0]), LD, "Size-to-beofLogicalDrive", Rec.get(ld(p[0]), LD, "CurrentUsableLogicalDriveSize"));
            return changed(reply(op, 8), 2, "Work on logical drive " + Long.toHexString(p[0]) + " aborted");
        case 0x3A:
            final byte[] m = ld(p[0]);
            final long level = p[2], stripe = p[1];
            join(m, b, 0, b.length / 4);
            Rec.set(m, LD, "LogicalDriveRAIDLevelAfterMigration", level);
            Rec.set(m, LD, "StripeBlockSizeIndexAfterMigration", stripe);
            start("ld." + p[0], 0x3A, new Runnable() {
                public void run() {
                    Rec.set(m, LD, "LogicalDriveRAIDLevel", level);
                    Rec.set(m, LD, "StripeBlockSizeIndexBeforeMigration", stripe);
                    Rec.set(m, LD, "CurrentUsableLogicalDriveSize", capacity(m));
                }
            });
            return changed(reply(op, 8), 2, "Migration of logical drive " + Long.toHexString(p[0]) + " started");
        case 0x3C:
            final byte[] a = ld(p[0]);
            join(a, b, 0, b.length / 4);
            start("ld." + p[0], 0x3C, new Runnable() {
                public void run() {
                    Rec.set(a, LD, "CurrentUsableLogicalDriveSize", capacity(a));
                }
            });
            return changed(reply(op, 8), 2, "Drives added to logical drive " + Long.toHexString(p[0]));
        case 0x3D:
        case 0x3F:
            final byte[] f = ld(p[0]);
            start("ld." + p[0], op, new Runnable() {
                public void run() {
                    Rec.set(f, LD, "FailedSCSIDriveCount", 0);
                    Rec.set(f, LD, "LogicalDriveStatus", 0);
                }
            });
            return changed(reply(op, 8), 2, (op == 0x3D ? "Rebuild" : "Parity regeneration") + " of logical drive "
                    + Long.toHexString(p[0]) + " started");
        case 0x3B:
        case 0x3E:
            ld(p[0]);
            o = ops.get("ld." + p[0]);
            if (o == null || o.kind != (op == 0x3B ? 0x3A : 0x3C)) throw new Refused(NOT_FOUND, "nothing to continue");
            return reply(op, 8);
        case 0x41:
            ld(p[0]);
            return progressReply(op, progress("ld." + p[0]));
        case 0x42:
            byte[] v = valid.get("254.0." + p[0]);
            if (v == null) throw new Refused(NOT_FOUND, "no stripe sizes");
            r = reply(op, 8 + v.length);
            Tool.setValue(r, v, 8, 44);
            return r;
        }
        throw new Refused(BAD, "unknown operation " + op);
    }

    byte[] find(long id) {
        for (byte[] ld : lds) if (Rec.get(ld, LD, "LogicalDriveID") == id) return ld;
        return null;
    }

    /** action 8: the name; 4: operating modes, 5: state, each by mask and value (state bit 7: off-line). */
    byte[] setDrive(int op, byte[] ld, byte[] b) throws Refused {
        int action = Tool.getInt(b, 0, 4);
        long mask = Tool.getLong(b, 4, 4), value = Tool.getLong(b, 8, 4);
        String id = Long.toHexString(Rec.get(ld, LD, "LogicalDriveID"));
        if (action == 8) {
            if (value > NAME_MAX) throw new Refused(BAD, "name too long");
            setName(ld, new String(b, 12, (int) value));
            return changed(reply(op, 8), 2, "Logical drive " + id + " named");
        }
        String field = action == 4 ? "LogicalDriveOperatingModes" : action == 5 ? "LogicalDriveState" : null;
        if (field == null) throw new Refused(BAD, "action " + action);
        long v = (Rec.get(ld, LD, field) & ~mask) | (value & mask);
        Rec.set(ld, LD, field, v);
        if (action == 5) {
            long cond = Rec.get(ld, LD, "LogicalDriveStateConditions");
            Rec.set(ld, LD, "LogicalDriveStateConditions", (v & 0x80) != 0 ? cond | 2 : cond & ~2);
        }
        return changed(reply(op, 8), 2, "Logical drive " + id + (action == 4 ? " modes" : " state") + " changed");
    }

    // ---- logical volumes and partitions ----

    /** Size in 512-byte blocks of the drive or volume id. */
    long sizeOf(long id) throws Refused {
        byte[] ld = find(id);
        if (ld != null) return Rec.get(ld, LD, "CurrentUsableLogicalDriveSize");
        byte[] lv = lv(id);
        return Rec.get(lv, LV, "LogicalVolumeSize") << (Rec.get(lv, LV, "BlockSizeIndex") - 9);
    }

    /** The partitions (offset, size in blocks); one over the whole space until they are set. */
    List<long[]> parts(long id) throws Refused {
        List<long[]> rc = partitions.get(id);
        if (rc == null) {
            rc = new ArrayList<long[]>();
            rc.add(new long[] { 0, sizeOf(id) });
        }
        return rc;
    }

    byte[] volumeRequest(int op, long[] p, byte[] b) throws Refused {
        byte[] r;
        byte[] lv;
        switch (op) {
        case 0x50:
            r = reply(op, 12 + 4 * lvs.size());
            r[8] = (byte) lvs.size();
            for (int i = 0; i < lvs.size(); i++) Tool.setValue(r, Rec.get(lvs.get(i), LV, "LogicalVolumeID"), 12 + 4 * i, 4);
            return r;
        case 0x51:
            r = reply(op, 108);
            Tool.setValue(r, lv(p[0]), 8, 100);
            return r;
        case 0x52:
            int n = b[4];
            long size = 0;
            for (int i = 0; i < n; i++) {
                long id = Tool.getLong(b, 8 + 4 * i, 4);
                if (volumeOf(id) != null) throw new Refused(REFUSED, "drive in a volume");
                size += Rec.get(ld(id), LD, "CurrentUsableLogicalDriveSize");
            }
            lv = new byte[100];
            long id = nextId++;
            Rec.set(lv, LV, "LogicalVolumeID", id);
            Rec.set(lv, LV, "IndexofLogicalVolume", lvs.size());
            Rec.set(lv, LV, "LogicalDriveCount", n);
            Rec.set(lv, LV, "RAIDLevel", b[5]);
            Rec.set(lv, LV, "LogicalVolumeOperatingModes", b[6] & 0xFF);
            Rec.set(lv, LV, "BlockSizeIndex", 9);
            Rec.set(lv, LV, "LogicalVolumeSize", size);
            System.arraycopy(b, 8, lv, 20, 4 * n);
            lvs.add(lv);
            r = changed(reply(op, 12), 2, "Logical volume " + Long.toHexString(id) + " created");
            Tool.setValue(r, id, 8, 4);
            return r;
        case 0x53:
            lv = lv(p[0]);
            if (Tool.getInt(b, 0, 4) != 8) throw new Refused(BAD, "action");
            long mask = Tool.getLong(b, 4, 4);
            Rec.set(lv, LV, "LogicalVolumeOperatingModes",
                    (Rec.get(lv, LV, "LogicalVolumeOperatingModes") & ~mask) | (Tool.getLong(b, 8, 4) & mask));
            return changed(reply(op, 8), 2, "Logical volume " + Long.toHexString(p[0]) + " modes changed");
        case 0x54:
            lv = lv(p[0]);
            Rec.set(lv, LV, "LogicalVolumeSize", Rec.get(lv, LV, "LogicalVolumeSize") + p[1]);
            return changed(reply(op, 8), 2, "Logical volume " + Long.toHexString(p[0]) + " expanded");
        case 0x55:
            lvs.remove(lv(p[0]));
            partitions.remove(p[0]);
            return changed(reply(op, 8), 2, "Logical volume " + Long.toHexString(p[0]) + " deleted");
        case 0x56:
        case 0x57:
            lv = lv(p[0]);
            long modes = Rec.get(lv, LV, "LogicalVolumeOperatingModes");
            Rec.set(lv, LV, "LogicalVolumeOperatingModes", op == 0x57 ? modes | 1 : modes & ~1);
            return changed(reply(op, 8), 2, "Logical volume " + Long.toHexString(p[0]) + (op == 0x57 ? " off" : " on") + " line");
        case 0x58:
            List<long[]> parts = parts(p[0]);
            r = reply(op, 16 + 16 * parts.size());
            r[8] = (byte) parts.size();
            r[10] = (byte) parts.size();
            r[12] = (byte) (parts.size() > 1 ? 1 : 0);
            for (int i = 0; i < parts.size(); i++) {
                Tool.setValue(r, parts.get(i)[0], 16 + 16 * i, 8);
                Tool.setValue(r, parts.get(i)[1], 24 + 16 * i, 8);
            }
            return r;
        case 0x59:
            List<long[]> rows = new ArrayList<long[]>();
            long total = 0;
            for (int i = 0; i + 16 <= b.length; i += 16) {
                rows.add(new long[] { Tool.getLong(b, i, 8), Tool.getLong(b, i + 8, 8) });
                total += Tool.getLong(b, i + 8, 8);
            }
            if (rows.isEmpty() || total > sizeOf(p[0])) throw new Refused(BAD, "partitions larger than the drive");
            partitions.put(p[0], rows);
            return changed(reply(op, 8), 3, "Partitions of " + Long.toHexString(p[0]) + " set");
        }
        throw new Refused(BAD, "unknown operation " + op);
    }

    // ---- host LUN mapping ----

    /** Blocks of a list of entries, or the 12-byte WWN table entries; 10-11 tells the blocks needed, then those sent. */
    byte[] lunList(int op, List<byte[]> entries, long blocks, int size) {
        int all = 0;
        for (byte[] e : entries) all += e.length / size;
        byte[] r = blocks == 0 ? reply(op, 24) : Rec.concat(entries, 12);
        Tool.setValue(r, op, 2, 2);
        Tool.setValue(r, lunSeq, 8, 2);
        Tool.setValue(r, all, 10, 2);
        return r;
    }

    @SuppressWarnings("unchecked")
    byte[] lunRequest(int op, long[] p, byte[] b) throws Refused {
        String k = key(p[0], p[1], p[2]);
        if (op == 0x63) {
            wwns.add(Tool.getByte(b, 0, (int) Math.max(p[0], 1) * 12));
            lunSeq++;
            return changed(reply(op, 8), 4, "Host name added");
        }
        if (op == 0x64) {
            if (p[0] >= wwns.size()) throw new Refused(NOT_FOUND, "no host name " + p[0]);
            wwns.remove((int) p[0]);
            lunSeq++;
            return changed(reply(op, 8), 4, "Host name removed");
        }
        if (op == 0x60 && p[2] == 0xFF) return lunList(op, wwns, p[4], 12);
        if (host(p[0]) == null) {
            byte[] r = reply(op, 24);
            Tool.setValue(r, 0xFFFE, 6, 2);
            return r;
        }
        Object m = luns.get(k);
        switch (op) {
        case 0x60:
            if (m instanceof List) return lunList(op, (List<byte[]>) m, p[4], 20);
            byte[] r = reply(op, 24);
            Tool.setValue(r, lunSeq, 8, 2);
            if (m != null) {
                Tool.setValue(r, ((long[]) m)[0], 12, 4);
                r[16] = (byte) ((long[]) m)[1];
            }
            return r;
        case 0x61:
            if (p[3] == 0xFFFF) {
                List<byte[]> list = m instanceof List ? (List<byte[]>) m : new ArrayList<byte[]>();
                list.add(Tool.getByte(b, 0, (int) Math.max(p[4], 1) * 20));
                luns.put(k, list);
            } else {
                long id = Tool.getLong(b, 0, 4);
                parts(id);
                luns.put(k, new long[] { id, b[4] });
            }
            lunSeq++;
            return changed(reply(op, 8), 4, "LUN " + k + " mapped");
        case 0x62:
            if (luns.remove(k) == null) throw new Refused(NOT_FOUND, "LUN " + k + " not mapped");
            lunSeq++;
            return changed(reply(op, 8), 4, "LUN " + k + " unmapped");
        }
        throw new Refused(BAD, "unknown operation " + op);
    }

    // ---- controller maintenance ----

    byte[] records(int type) {
        byte[] r = new byte[(type & 1) * 4 + ((type & 2) != 0 ? 1 + mc.length : 0) + ((type & 4) != 0 ? 4 + fru.length : 0)];
        int off = 0;
        if ((type & 1) != 0) {
            Tool.setValue(r, sn, 0, 4);
            off = 4;
        }
        if ((type & 2) != 0) {
            r[off] = (byte) mc.length;
            Tool.setValue(r, mc, off + 1, mc.length);
            off += 1 + mc.length;
        }
        if ((type & 4) != 0) {
            Tool.setValue(r, fru.length, off, 4);
            Tool.setValue(r, fru, off + 4, fru.length);
        }
        return r;
    }

    static Map<String, byte[]> copy(Map<String, byte[]> pages) {
        Map<String, byte[]> rc = new TreeMap<String, byte[]>();
        for (Map.Entry<String, byte[]> e : pages.entrySet()) rc.put(e.getKey(), e.getValue().clone());
        return rc;
    }

    byte[] maintenance(int op, long[] p, byte[] b) throws Refused {
        byte[] r;
        switch (op) {
        case 0x70:
            int idx = (int) p[0] >> 4;
            if (idx >= passwords.length) throw new Refused(BAD, "password index");
            if ((p[0] & 1) != 0) {
                passwords[idx] = new String(b);
                return changed(reply(op, 16), 0, "Password " + idx + " changed");
            }
            if (!passwords[idx].equals(new String(b))) throw new Refused(REFUSED, "wrong password");
            return reply(op, 16);
        case 0x71:
            return changed(reply(op, 8), 0, "Cache flushed");
        case 0x72:
            beeperMuted = true;
            return changed(reply(op, 8), 0, "Beeper muted");
        case 0x73:
            pages = copy(factory);
            return changed(reply(op, 8), 0, "Factory defaults restored");
        case 0x74:
            r = reply(op, 8);
            if (p[0] == 1) {
                service = 1;
                return changed(r, 0, "Service status set");
            }
            Tool.setValue(r, service, 6, 2);
            return r;
        case 0x75:
            r = reply(op, 8);
            if (p[0] == 4) {
                Tool.setValue(r, resetState, 4, 2);
                if (resetState == 1 || resetState == 2) resetState++;
                return r;
            }
            if (p[0] == 2 || p[0] == 3) {
                if (resetState == 1 || resetState == 2) throw new Refused(REFUSED, "busy");
                resetState = 1;
            } else if (p[0] == 1) {
                resetState = 0;
            }
            return changed(r, 0, "Controller " + (p[0] == 1 ? "reset" : p[0] == 2 ? "shut down" : p[0] == 3 ? "firmware engaged" : "operation " + p[0]));
        case 0x76:
            fwTotal = (int) (p[0] + p[1] + p[2]);
            fwGot = 0;
            return reply(op, 8);
        case 0x77:
            if (fwTotal < 0 || p[0] + p[1] > fwTotal) throw new Refused(BAD, "no firmware download");
            fwGot += (int) p[1];
            r = reply(op, 8);
            Tool.setValue(r, fwGot >= fwTotal ? 1 : 0, 6, 2);
            return fwGot >= fwTotal ? changed(r, 0, "Firmware downloaded") : r;
        case 0x78:
            cfgDown = new byte[(int) p[0]];
            cfgDownGot = 0;
            return reply(op, 8);
        case 0x79:
            if (cfgDown == null || p[0] + p[1] > cfgDown.length) throw new Refused(BAD, "no configuration download");
            System.arraycopy(b, 0, cfgDown, (int) p[0], (int) p[1]);
            cfgDownGot += (int) p[1];
            r = reply(op, 8);
            if (cfgDownGot < cfgDown.length) return r;
            // the image is the pages in order: each page takes its own length back
            int off = 0;
            for (byte[] page : pages.values()) {
                if (off + page.length <= cfgDown.length) System.arraycopy(cfgDown, off, page, 0, page.length);
                off += page.length;
            }
            cfgDown = null;
            Tool.setValue(r, 1, 6, 2);
            return changed(r, 0, "Configuration downloaded");
        case 0x7A:
            cfgImage = Rec.concat(new ArrayList<byte[]>(pages.values()), 0);
            r = reply(op, 16);
            Tool.setValue(r, cfgImage.length, 12, 4);
            return r;
        case 0x7B:
            if (cfgImage == null || p[1] > cfgImage.length) throw new Refused(BAD, "no configuration upload");
            int len = (int) Math.min(p[0], cfgImage.length - p[1]);
            r = reply(op, 16 + len);
            Tool.setValue(r, len, 10, 2);
            Tool.setValue(r, Tool.getByte(cfgImage, (int) p[1], len), 16, len);
            return r;
        case 0x7C:
            if (p[0] == 1 && saved == null) throw new Refused(NOT_FOUND, "nothing saved");
            if (p[0] == 0) saved = copy(pages);
            else pages = copy(saved);
            savePolls = 1;
            return changed(reply(op, 16), 0, "Configuration " + (p[0] == 0 ? "saved" : "restored"));
        case 0x7D:
            r = reply(op, 16);
            Tool.setValue(r, savePolls > 0 ? 1 : 0, 6, 2);
            savePolls = 0;
            return r;
        case 0x7E:
            return reply(op, 8);
        case 0x7F:
            if ((p[0] & 1) != 0) sn = (int) p[3];
            if ((p[0] & 2) != 0) mc = Tool.getByte(b, 0, (int) p[4]);
            if ((p[0] & 4) != 0) fru = Tool.shiftByte(b, (int) p[4]);
            return changed(reply(op, 8), 0, "Serial number, manufacturing code or FRU-ID written");
        case 0x80:
            r = reply(op, 16);
            Tool.setValue(r, records((int) p[0]).length, 12, 4);
            return r;
        case 0x81:
            byte[] rec = records((int) p[0]);
            r = reply(op, 16 + rec.length);
            Tool.setValue(r, rec, 16, rec.length);
            return r;
        case 0x82:
            byte[] evt = agent.event(deviceID, p[2]);
            if (evt == null) throw new Refused(NOT_FOUND, "no event " + p[2]);
            r = reply(op, 8 + evt.length);
            Tool.setValue(r, evt, 8, evt.length);
            return r;
        case 0x83:
            if (p[0] != 2 && p[0] != 3) throw new Refused(NOT_FOUND, "no statistics page " + p[0]);
            r = reply(op, 276);
            Tool.setValue(r, reads[(int) p[0] - 2], 20, 8);
            Tool.setValue(r, writes[(int) p[0] - 2], 28, 8);
            return r;
        case 0x84:
            if ((p[1] & 0x40) != 0) reads = new long[2];
            if ((p[1] & 0x40) != 0) writes = new long[2];
            if ((p[1] & 0x02) != 0) counting = (p[1] & 0x80) != 0;
            return changed(reply(op, 8), 0, "Statistics set");
        case 0x85:
            return tasks((int) p[0], b, op);
        case 0x86:
            if (p[0] != taskSeq) throw new Refused(REFUSED, "task list changed");
            byte[] task = new byte[20 + b.length];
            task[0] = 1;
            task[2] = (byte) task.length;
            Tool.setValue(task, p[1] == 0 ? nextTask++ : p[1], 4, 4);
            Tool.setValue(task, p[3], 8, 4);
            Tool.setValue(task, p[4], 12, 4);
            task[16] = (byte) p[2];
            Tool.setValue(task, b, 20, b.length);
            for (int i = 0; i < tasks.size(); i++) if (Tool.getInt(tasks.get(i), 4, 4) == p[1]) tasks.remove(i);
            tasks.add(task);
            taskSeq++;
            return changed(reply(op, 8), 0, "Task " + Tool.getInt(task, 4, 4) + " scheduled");
        }
        throw new Refused(BAD, "unknown operation " + op);
    }

    byte[] tasks(int sub, byte[] b, int op) throws Refused {
        byte[] r;
        if (sub == 0) {
            int n = Tool.getInt(b, 4, 4);
            if (n != 0 && Tool.getInt(b, 0, 4) != taskSeq) throw new Refused(REFUSED, "task list changed");
            r = n == 0 ? reply(op, 16) : Rec.concat(tasks, 20);
            Tool.setValue(r, op, 2, 2);
            Tool.setValue(r, taskSeq, 8, 4);
            Tool.setValue(r, tasks.size(), 12, 4);
            return r;
        }
        if (sub == 3) {
            if (Tool.getInt(b, 0, 4) != taskSeq) throw new Refused(REFUSED, "task list changed");
            for (int i = 0; i < tasks.size(); i++) {
                if (Tool.getInt(tasks.get(i), 4, 4) == Tool.getInt(b, 4, 4)) {
                    tasks.remove(i);
                    taskSeq++;
                    return changed(reply(op, 8), 0, "Task cleared");
                }
            }
            throw new Refused(NOT_FOUND, "no task");
        }
        Map<String, String> f = taskValues.get(b[4] & 0xFF);
        if (sub != 2 || f == null) throw new Refused(NOT_FOUND, "no values");
        String[] values = Rec.get(f, "values", "").split(",");
        int bytes = (int) Rec.num(Rec.get(f, "bytes", "1")), type = (int) Rec.num(Rec.get(f, "type", "0"));
        int at = b[4] == 20 ? 24 : 20;
        r = reply(op, at + bytes * values.length);
        Tool.setValue(r, b[4] == 0 ? type : values.length, 12, b[4] == 0 ? 1 : 2);
        r[14] = (byte) bytes;
        Tool.setValue(r, type, 16, b[4] == 20 ? 2 : 1);
        if (b[4] == 20) {
            Tool.setValue(r, at, 18, 2);
            Tool.setValue(r, bytes * values.length, 20, 4);
        }
        for (int i = 0; b[4] != 0 && i < values.length; i++) Tool.setValue(r, Rec.num(values[i]), at + bytes * i, bytes);
        return r;
    }

    // ---- SCSI pass-through ----

    /** Runs a CDB on a drive: TEST UNIT READY and READ CAPACITY(10); others end in CHECK CONDITION. */
    void execute(Tag t, int chl, int id, int lun, byte[] cdb) {
        Dsk d;
        try {
            d = disk(chl, id, lun);
        } catch (Refused e) {
            d = null;
        }
        t.sense = new byte[0];
        if (d == null || !d.present) {
            t.target = 0xFF;
            t.data = null;
        } else if (cdb[0] == 0x00) {
            t.target = 0;
        } else if (cdb[0] == 0x25) {
            t.target = 0;
            t.data = new byte[8];
            // READ CAPACITY(10) here always reports a 512-byte block length, since bytes 4-7 read
            // as 0x00000200, and it sends only the low 32 bits of DiskSize - 1. A real SBC device
            // reports its own block length and returns 0xFFFFFFFF when the last block address does
            // not fit in 32 bits.
            long last = Rec.get(d.rec, DK, "DiskSize") - 1;
            for (int i = 0; i < 4; i++) t.data[i] = (byte) (last >> (24 - 8 * i));
            t.data[6] = 2;
        } else {
            // A real SCSI target answers INQUIRY, which SPC requires of every target, and many
            // other commands. This stub rejects every opcode other than TEST UNIT READY and READ
            // CAPACITY(10), INQUIRY included, with CHECK CONDITION and 18 bytes of fixed-format
            // sense data.
            t.target = 2;
            t.sense = new byte[18];
            t.sense[0] = 0x70;
            t.sense[2] = 0x05;
            t.sense[7] = 10;
            t.sense[12] = 0x20;
        }
    }

    byte[] scsi(int op, int sub, byte[] b) throws Refused {
        long id = b.length >= 16 ? Tool.getLong(b, 8, 8) : 0;
        Tag t = tags.get(id);
        byte[] r = reply(op, 20);
        if (sub == 1 || sub == 9) {
            t = new Tag();
            tags.put(id = nextTag++, t);
            if (sub == 1) execute(t, b[8], b[9], b[10], Tool.getByte(b, 24, b[14]));
            else t.posted = new byte[Tool.getInt(b, 8, 4)];
            Tool.setValue(r, id, 12, 8);
        } else if (t == null) {
            Tool.setValue(r, FAIL, 4, 2);
            Tool.setValue(r, 1, 6, 2);
        } else if (sub == 2 || sub == 3) {
            int off = Tool.getInt(b, 16, 4), len = Tool.getInt(b, 20, 4);
            byte[] buf = sub == 2 ? t.posted : t.data == null ? new byte[0] : t.data;
            int n = Math.max(0, Math.min(len, buf.length - off));
            r = reply(op, 28 + (sub == 3 ? len : 0));
            if (sub == 2) System.arraycopy(b, 24, t.posted, off, n);
            else System.arraycopy(buf, off, r, 28, n);
            Tool.setValue(r, off, 20, 4);
            Tool.setValue(r, n, 24, 4);
        } else if (sub == 0x0a) {
            execute(t, b[20], b[21], b[22], Tool.getByte(b, 36, b[26]));
        } else if (sub == 4) {
            r = reply(op, 24 + t.sense.length);
            Tool.setValue(r, t.data == null && t.target == 0xFF ? 1 : 0, 20, 2);
            r[22] = (byte) t.target;
            Tool.setValue(r, t.sense, 24, t.sense.length);
        } else if (sub == 0x0b) {
            tags.remove(id);
        } else {
            Tool.setValue(r, FAIL, 4, 2);
            Tool.setValue(r, 2, 6, 2);
        }
        r[8] = (byte) sub;
        return r;
    }

    // ---- enclosures (general target) ----

    Element element(long descriptor) throws Refused {
        for (Element e : elements) if (e.descriptor == descriptor) return e;
        throw new Refused(NOT_FOUND, "no device " + descriptor);
    }

    byte[] generalTarget(byte[] q) throws Refused {
        int op = Tool.getInt(q, 0, 2), status = 0;
        long[] p = new long[4];
        for (int i = 0; i < 4; i++) p[i] = Tool.getLong(q, 8 + 8 * i, 8);
        byte[] body = new byte[0];
        Element e;
        switch (op) {
        case 1:
            body = new byte[14];
            body[12] = (byte) (units.isEmpty() ? 0 : 1);
            break;
        case 2:
            body = new byte[12 + 8 * units.size()];
            Tool.setValue(body, units.size(), 10, 2);
            for (int i = 0; i < units.size(); i++) Tool.setValue(body, units.get(i)[0], 12 + 8 * i, 4);
            break;
        case 3:
            for (int[] u : units) if (u[0] == p[1]) body = new byte[] { (byte) u[1], (byte) u[2], (byte) u[3] };
            if (body.length == 0) throw new Refused(NOT_FOUND, "no unit " + p[1]);
            break;
        case 4:
            List<Element> list = new ArrayList<Element>();
            for (Element x : elements) if (x.unit == p[1]) list.add(x);
            body = new byte[16 + 8 * list.size()];
            Tool.setValue(body, list.size(), 14, 2);
            for (int i = 0; i < list.size(); i++) Tool.setValue(body, list.get(i).descriptor, 16 + 8 * i, 4);
            break;
        case 5:
            e = element(p[1]);
            body = new byte[] { (byte) e.type, (byte) e.index, 1, 0 };
            break;
        case 6:
            e = element(p[0]);
            body = new byte[8];
            body[0] = (byte) e.status;
            Tool.setValue(body, e.reading, 4, 4);
            break;
        case 7:
            e = element(p[1]);
            if (e.fruId.length == 0) status = 1;
            body = new byte[4 + e.fruId.length];
            Tool.setValue(body, e.fruId.length, 0, 4);
            Tool.setValue(body, e.fruId, 4, e.fruId.length);
            break;
        case 8:
            e = element(p[1]);
            if (p[2] == 0) e.status = (int) p[3];
            else e.reading = (int) p[3];
            updateSeq++;
            agent.changed(this, 0, "Enclosure device " + p[1] + " set");
            break;
        case 9:
            e = element(p[1]);
            if (p[2] != 0) {
                fruPending = new byte[0];
                fruExpected = (int) p[2];
            } else if (fruPending == null || fruPending.length != fruExpected) {
                status = 1;
            } else {
                e.fruId = fruPending;
                fruPending = null;
                updateSeq++;
                agent.changed(this, 0, "FRU-ID of enclosure device " + p[1] + " written");
            }
            break;
        case 10:
            element(p[1]);
            if (fruPending == null) status = 1;
            else {
                byte[] data = Tool.getByte(q, Tool.getInt(q, 2, 2), Tool.getInt(q, 4, 4));
                byte[] all = new byte[fruPending.length + data.length];
                System.arraycopy(fruPending, 0, all, 0, fruPending.length);
                System.arraycopy(data, 0, all, fruPending.length, data.length);
                fruPending = all;
            }
            break;
        case 12:
            body = new byte[4];
            Tool.setValue(body, updateSeq, 0, 4);
            break;
        default:
            throw new Refused(BAD, "general target operation " + op);
        }
        byte[] r = reply(0x01, 20 + body.length);
        Tool.setValue(r, op, 12, 2);
        Tool.setValue(r, 8 + body.length, 14, 2);
        Tool.setValue(r, status, 16, 2);
        Tool.setValue(r, body, 20, body.length);
        return r;
    }

    // ---- data service: SAS, BAS and BAT ----

    static final String[] DS_DEFS = { SAS, BAS, BAT };
    static final int[] DS_SIZES = { 44, 68, 44 };

    static int level(int type) {
        return type == 1 ? 0 : type == 17 ? 1 : type == 18 ? 2 : -1;
    }

    /** Raw reply: the 16-byte header, then 2-3 the operation, 4-5 status, 6-7 more (1: no more items), 8.. the rest. */
    static byte[] dsReply(int op, int status, int more, byte[] rest) {
        byte[] r = reply(0x01, 24 + rest.length);
        Tool.setValue(r, op, 18, 2);
        Tool.setValue(r, status, 20, 2);
        Tool.setValue(r, more, 22, 2);
        Tool.setValue(r, rest, 24, rest.length);
        return r;
    }

    DsObj dsFind(int type, long[] ids) {
        for (DsObj o : ds) if (o.type == type && Arrays.equals(o.ids, ids)) return o;
        return null;
    }

    /** Whether both id blocks name the same parent objects (all but their last id). */
    static boolean sameParent(long[] a, long[] b) {
        return Arrays.equals(Arrays.copyOf(a, a.length - 1), Arrays.copyOf(b, b.length - 1));
    }

    static long[] ids(byte[] b, int off, int n) {
        long[] rc = new long[n];
        for (int i = 0; i < n; i++) rc[i] = Tool.getLong(b, off + 8 * i, 8);
        return rc;
    }

    /** The id block from which the next-item read finds o: its ids, the last one that of the item before it (or 0). */
    byte[] cursorBefore(DsObj o) {
        int n = o.ids.length;
        long before = 0;
        for (DsObj x : ds) {
            if (x.type == o.type && x.ids[n - 1] < o.ids[n - 1] && x.ids[n - 1] > before
                    && sameParent(x.ids, o.ids)) {
                before = x.ids[n - 1];
            }
        }
        byte[] rc = new byte[8 * n];
        for (int i = 0; i < n; i++) Tool.setValue(rc, i == n - 1 ? before : o.ids[i], 8 * i, 8);
        return rc;
    }

    DsObj dsNew(int type, long[] ids) {
        DsObj o = new DsObj();
        o.type = type;
        o.ids = ids;
        o.rec = new byte[DS_SIZES[level(type)]];
        String def = DS_DEFS[level(type)];
        Rec.set(o.rec, def, "SectionAllocationSystemUniqueID", ids[0]);
        if (ids.length > 1) Rec.set(o.rec, def, "BlockAssociationSystemUniqueID", ids[1]);
        if (ids.length > 2) Rec.set(o.rec, def, "BlockAssociationTableUniqueID", ids[2]);
        ds.add(o);
        return o;
    }

    byte[] dataService(byte[] b) throws Refused {
        if (Tool.getInt(b, 0, 2) == 0 && Tool.getInt(b, 10, 2) == 12) {
            byte[] r = reply(0x01, 52);
            Tool.setValue(r, 4, 22, 2);
            Tool.setValue(r, DS_CODE, 24, 2);
            return r;
        }
        int op = b[8] & 0xFF, type = b[9] & 0xFF;
        if (Tool.getInt(b, 0, 2) != DS_CODE || level(type) < 0) return dsReply(op, 2, 0, new byte[0]);
        int n = level(type) + 1;
        String def = DS_DEFS[level(type)];
        if (op == 1) {
            long[] at = ids(b, 12, n);
            DsObj next = null;
            for (DsObj o : ds) {
                if (o.type == type && o.ids[n - 1] > at[n - 1]
                        && sameParent(o.ids, at)
                        && (next == null || o.ids[n - 1] < next.ids[n - 1])) {
                    next = o;
                }
            }
            return next == null ? dsReply(op, 0, 1, new byte[0]) : dsReply(op, 0, 0, next.rec);
        }
        if (op == 34) {
            DsObj o = dsFind(type, ids(b, 12, n));
            for (DsObj x : ds) if (o != null && x.type > type && x.ids[n - 1] == o.ids[n - 1] && x.ids[0] == o.ids[0]) o = null;
            if (o == null) return dsReply(op, 2, 0, new byte[0]);
            ds.remove(o);
            if (type == 18) {
                DsObj bas = dsFind(17, Arrays.copyOf(o.ids, 2));
                Rec.set(bas.rec, BAS, "ActualNumberOfBATs", Rec.get(bas.rec, BAS, "ActualNumberOfBATs") - 1);
            }
            agent.changed(this, 2, "Data service object deleted");
            return dsReply(op, 0, 0, new byte[0]);
        }
        if (op == 19 || op == 20) {
            DsObj o = dsFind(type, ids(b, 20, n));
            if (o == null) return dsReply(op, 2, 0, new byte[0]);
            String key = new String(b, 4 + Tool.getInt(b, 14, 2), Tool.getInt(b, 12, 2));
            if (op == 20) {
                o.attrs.put(key, Tool.getByte(b, 4 + Tool.getInt(b, 18, 2), Tool.getInt(b, 16, 2)));
                agent.changed(this, 2, "Data service attribute " + key + " set");
                return dsReply(op, 0, 0, new byte[0]);
            }
            byte[] a = o.attrs.containsKey(key) ? o.attrs.get(key) : new byte[0];
            byte[] rest = new byte[16 + a.length];
            Tool.setValue(rest, a.length, 4, 2);
            Tool.setValue(rest, a.length, 8, 2);
            Tool.setValue(rest, 24, 10, 2);
            Tool.setValue(rest, a, 16, a.length);
            return dsReply(op, 0, 0, rest);
        }
        if (op != 33) return dsReply(op, 2, 0, new byte[0]);
        DsObj o;
        if (type == 1) {
            long sasId = Tool.getLong(b, 16, 8), size = Tool.getLong(b, 48, 8);
            int das = b[56];
            parts(Tool.getLong(b, 32, 4));
            o = dsFind(1, new long[] { sasId });
            if (o == null) {
                o = dsNew(1, new long[] { nextDsId++ });
                Rec.set(o.rec, SAS, "MaximumMediaExtentCount", 8);
                Rec.set(o.rec, SAS, "DataAreaSectionSize", das);
                Rec.set(o.rec, SAS, "InodeTableEntrySize", b[57]);
            }
            Rec.set(o.rec, SAS, "ActualMediaExtentCount", Rec.get(o.rec, SAS, "ActualMediaExtentCount") + 1);
            for (String f : new String[] { "TotalNumberOfDataAreaSections", "TotalNumberOfInodes" }) {
                Rec.set(o.rec, SAS, f, Rec.get(o.rec, SAS, f) + (size >> Rec.get(o.rec, SAS, "DataAreaSectionSize")));
            }
        } else if (type == 17) {
            long sasId = Tool.getLong(b, 16, 8);
            if (dsFind(1, new long[] { sasId }) == null) return dsReply(op, 2, 0, new byte[0]);
            o = dsNew(17, new long[] { sasId, nextDsId++ });
            Rec.set(o.rec, BAS, "SASFileUniqueID", o.ids[1]);
            Rec.set(o.rec, BAS, "DataBlockSize", 128);
            Tool.setValue(o.rec, Tool.getByte(b, 40, 8), Rec.field(BAS, "AffiliatedLogicalMediaID")[0], 8);
            Rec.set(o.rec, BAS, "MaximumNumberOfBlockAssociationTables", Tool.getLong(b, 52, 4));
        } else {
            DsObj bas = null;
            for (DsObj x : ds) if (x.type == 17 && x.ids[1] == Tool.getLong(b, 24, 8)) bas = x;
            if (bas == null) return dsReply(op, 2, 0, new byte[0]);
            o = dsNew(18, new long[] { bas.ids[0], bas.ids[1], nextDsId++ });
            long count = Rec.get(bas.rec, BAS, "ActualNumberOfBATs");
            Rec.set(o.rec, BAT, "IndexOfBATInSetOfBATs", count);
            Rec.set(bas.rec, BAS, "ActualNumberOfBATs", count + 1);
            Rec.set(bas.rec, BAS, "CurrentlyActiveBlockAssociationTableUniqueID", o.ids[2]);
        }
        agent.changed(this, 2, "Data service object created");
        return dsReply(op, 0, 0, cursorBefore(o));
    }

    // ---- what a proxy agent reports ----

    /** Error code (201-210) to count, from the records. */
    Map<Integer, Integer> errors() {
        Map<Integer, Integer> rc = new TreeMap<Integer, Integer>();
        for (Chan c : channels) if (Rec.get(c.rec, CH, "CurrentNegotiatedTransferSpeed") == 0xFF) count(rc, 201);
        for (Dsk d : disks) if (d.present && Rec.get(d.rec, DK, "DriveStatus") == 8) count(rc, 202);
        for (byte[] ld : lds) {
            if (Rec.get(ld, LD, "FailedSCSIDriveCount") > 0 || (Rec.get(ld, LD, "LogicalDriveStateConditions") & 2) != 0) count(rc, 203);
        }
        for (Element e : elements) {
            int code = e.type == 3 ? 204 : e.type == 2 ? 205 : e.type == 4 ? 206 : e.type == 18 ? 207 : e.type == 11 ? 210 : 0;
            if (e.status != 0 && code != 0) count(rc, code);
        }
        if (Rec.get(peripheral, "peripheralDevice.def", "RedundantStatus") == 2) count(rc, 208);
        return rc;
    }

    static void count(Map<Integer, Integer> m, int code) {
        m.put(code, m.containsKey(code) ? m.get(code) + 1 : 1);
    }
}
