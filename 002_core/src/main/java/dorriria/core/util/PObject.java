/*
 * Resolves keyed values through a chain of fall-back objects.
 */
package dorriria.core.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A table that falls back on its prototypes, in the order they were added.
 */
public class PObject {

    private final Map<String, Object> values = new HashMap<String, Object>();
    private final List<PObject> prototypes = new ArrayList<PObject>();

    public Object get(String key) {
        Object r = values.get(key);
        // A null result counts as a miss, so a key stored with null still falls through; the
        // search is depth-first, a prototype's own prototypes before the next prototype.
        for (int i = 0; r == null && i < prototypes.size(); i++) {
            r = prototypes.get(i).get(key);
        }
        return r;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void addPrototypes(PObject... prototypes) {
        Collections.addAll(this.prototypes, prototypes);
    }
}
