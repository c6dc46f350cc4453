package dorriria.api;

import dorriria.api.common.IElementKey;

/**
 * A released module, as a dependency of a module of the build.
 */
public interface IModuleRelease {

    /**
     * Tells which module, and which version of it, this release belongs to.
     */
    IElementKey getKey();
}
