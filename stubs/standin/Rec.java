/*
 * Part of the stand-in agent (see AgentStandIn): records read and written by field name through
 * the project's layout files (jalterix/data/*.def), and the fixture lines that describe them.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tool.Tool;

class Rec {
    private static final Map<String, Map<String, int[]>> layouts = new HashMap<String, Map<String, int[]>>();

    static synchronized Map<String, int[]> layout(String def) {
        Map<String, int[]> fields = layouts.get(def);
        if (fields == null) {
            fields = new HashMap<String, int[]>();
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(
                        Rec.class.getResourceAsStream("/jalterix/data/" + def), "US-ASCII"));
                for (String line; (line = r.readLine()) != null;) {
                    String[] t = line.trim().split("\\s+");
                    if (t.length == 3 && !t[0].startsWith("#")) {
                        fields.put(t[0].toLowerCase(), new int[] { Integer.parseInt(t[1]), Integer.parseInt(t[2]) });
                    }
                }
                r.close();
            } catch (Exception e) {
                throw new IllegalStateException("no layout " + def, e);
            }
            layouts.put(def, fields);
        }
        return fields;
    }

    static int[] field(String def, String name) {
        int[] f = layout(def).get(name.toLowerCase());
        if (f == null) {
            throw new IllegalArgumentException("no field " + name + " in " + def);
        }
        return f;
    }

    static long get(byte[] rec, String def, String name) {
        int[] f = field(def, name);
        return Tool.getLong(rec, f[0], Math.min(f[1], 8));
    }

    static void set(byte[] rec, String def, String name, long value) {
        int[] f = field(def, name);
        Tool.setValue(rec, value, f[0], Math.min(f[1], 8));
    }

    /** A fixture value: "text", x:hex bytes, or a number (decimal or 0x hex). */
    static byte[] bytes(String value, int length) {
        byte[] b = new byte[length];
        if (value.startsWith("\"")) {
            byte[] s = value.substring(1, value.length() - 1).getBytes();
            System.arraycopy(s, 0, b, 0, Math.min(s.length, length));
        } else if (value.startsWith("x:")) {
            for (int i = 0; i < length && 2 * i + 4 <= value.length(); i++) {
                b[i] = (byte) Integer.parseInt(value.substring(2 + 2 * i, 4 + 2 * i), 16);
            }
        } else {
            Tool.setValue(b, num(value), 0, Math.min(length, 8));
        }
        return b;
    }

    static long num(String value) {
        return value.startsWith("0x") ? Long.parseLong(value.substring(2), 16) : Long.parseLong(value);
    }

    static String text(String value) {
        return value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }

    /** A record of size bytes with the fixture's fields set by their layout names; @n writes raw bytes at n. */
    static byte[] make(String def, int size, Map<String, String> values) {
        byte[] rec = new byte[size];
        fill(rec, def, values);
        return rec;
    }

    static void fill(byte[] rec, String def, Map<String, String> values) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            String k = e.getKey();
            if (k.startsWith("@")) {
                int off = Integer.parseInt(k.substring(1));
                byte[] v = bytes(e.getValue(), e.getValue().length());
                int n = e.getValue().startsWith("\"") ? e.getValue().length() - 2 : (e.getValue().length() - 2) / 2;
                System.arraycopy(v, 0, rec, off, n);
            } else if (def != null && layout(def).containsKey(k.toLowerCase())) {
                int[] f = field(def, k);
                System.arraycopy(bytes(e.getValue(), f[1]), 0, rec, f[0], f[1]);
            }
        }
    }

    /** A fixture line: kind, then key=value pairs; values with blanks are quoted. */
    static Map<String, String> parse(String line) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        int i = 0, n = line.length();
        while (i < n) {
            while (i < n && line.charAt(i) == ' ') i++;
            int start = i;
            boolean quoted = false;
            while (i < n && (quoted || line.charAt(i) != ' ')) {
                if (line.charAt(i) == '"') quoted = !quoted;
                i++;
            }
            String tok = line.substring(start, i);
            if (tok.length() == 0) continue;
            int eq = tok.indexOf('=');
            if (m.isEmpty()) m.put("", tok);
            else if (eq > 0) m.put(tok.substring(0, eq), tok.substring(eq + 1));
        }
        return m;
    }

    /** The parts one after another, from offset at of a new array. */
    static byte[] concat(List<byte[]> parts, int at) {
        int size = at;
        for (byte[] b : parts) size += b.length;
        byte[] rc = new byte[size];
        for (byte[] b : parts) {
            System.arraycopy(b, 0, rc, at, b.length);
            at += b.length;
        }
        return rc;
    }

    static String get(Map<String, String> m, String key, String def) {
        return m.containsKey(key) ? m.get(key) : def;
    }
}
