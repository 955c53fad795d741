package jalterix.concurrent;

import java.util.Map;

/**
 * A map whose key views may be changed while they are iterated.
 */
public class ConcurrentHashMap extends java.util.concurrent.ConcurrentHashMap {
    public ConcurrentHashMap() {
    }

    public ConcurrentHashMap(Map m) {
        super(m);
    }
}
