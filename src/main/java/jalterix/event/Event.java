package jalterix.event;

import java.util.Date;

import tool.Tool;

/**
 * One entry of an agent's event log, built from its record:
 * 0-7 index, 8-11 time (seconds since 1970), 12-15 device id, 16 severity (1 notice, 2 warning,
 * 3 critical), 17 valid (1), 18-19 text length, 20.. text.
 */
public class Event {
    public long index;
    public Date time;
    public int deviceID;
    public int severity;
    public String text;
    boolean valid;

    public Event(byte[] record, int off) {
        index = Tool.getLong(record, off, 8);
        time = new Date(Tool.getLong(record, off + 8, 4) * 1000);
        deviceID = Tool.getInt(record, off + 12, 4);
        severity = record[off + 16];
        valid = record[off + 17] == 1;
        text = new String(record, off + 20, Tool.getInt(record, off + 18, 2));
    }

    public boolean isValid() {
        return valid;
    }

    public String toString() {
        return "#" + index + " " + time + " " + text;
    }
}
