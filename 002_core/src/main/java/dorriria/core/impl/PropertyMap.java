/*
 * Stores builder properties by name, in the order they were first put.
 */
package dorriria.core.impl;

import dorriria.api.plugin.AbstractPropertyMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The properties a builder gets from its <property> elements.
 */
public class PropertyMap extends AbstractPropertyMap {

    /**
     * Putting an existing key replaces its value but keeps its place; get() gives null both for a
     * missing key and for a stored null.
     */
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public Iterable<String> listKeys() {
        return values.keySet();
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
