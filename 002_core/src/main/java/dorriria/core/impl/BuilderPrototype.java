package dorriria.core.impl;

import dorriria.api.plugin.AbstractBuilder;

/**
 * A loaded builder plugin and the file extensions it exports into release/.
 */
public class BuilderPrototype {

    public final EKey key;
    public final AbstractBuilder builder;
    /**
     * Held as one string; this class neither splits nor checks it.
     */
    public final String exports;

    public BuilderPrototype(EKey key, AbstractBuilder builder, String exports) {
        this.key = key;
        this.builder = builder;
        this.exports = exports;
    }
}
