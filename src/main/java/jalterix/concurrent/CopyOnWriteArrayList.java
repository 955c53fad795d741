package jalterix.concurrent;

import java.util.Collection;

/**
 * A list whose iterators work on a snapshot, so it may be changed while iterated.
 */
public class CopyOnWriteArrayList extends java.util.concurrent.CopyOnWriteArrayList {
    public CopyOnWriteArrayList() {
    }

    public CopyOnWriteArrayList(Collection c) {
        super(c);
    }
}
