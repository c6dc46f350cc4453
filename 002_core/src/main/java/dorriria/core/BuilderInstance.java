package dorriria.core;

import dorriria.core.impl.EKey;
import dorriria.core.impl.PropertyMap;

/**
 * A builder of build.xml: the builder module's key and the properties it is given.
 */
public class BuilderInstance {

    /**
     * Set while builders resolve and read by id when the module builds.
     */
    public final EKey key;
    public final PropertyMap properties;

    BuilderInstance(EKey key, PropertyMap properties) {
        this.key = key;
        this.properties = properties;
    }
}
