/*
 * Raw shared empty collections, plus factories for a mutable list and an insertion-ordered map.
 */
package dorriria.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"rawtypes", "unchecked"})
public class CollectionUtil {

    public static final List EMPTY_LIST = Collections.EMPTY_LIST;
    public static final Map EMPTY_MAP = Collections.EMPTY_MAP;
    public static final Set EMPTY_SET = Collections.EMPTY_SET;

    @SafeVarargs
    public static <T> List<T> newList(T... ts) {
        List<T> list = new ArrayList<>(ts.length);
        Collections.addAll(list, ts);
        return list;
    }

    // pairs k1, v1, k2, v2, ...
    public static <K, V> Map<K, V> newMap(Object... keysAndValues) {
        Map<K, V> map = new LinkedHashMap<>();
        // Keys keep pair order, a repeated key takes the later value, and an odd last key is
        // dropped: ("a", 1, "b") gives {a=1}. Casts are unchecked, so wrong types fail only where
        // values are read.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }
}
