package dorriria.stubs;

import dorriria.api.common.IElementKey;

/**
 * Stand-in for the public repository's dorriria:repo.ivy: the repo.maven stand-in over Ivy's
 * default layout.
 */
public class IvyRepositoryProvider extends MavenRepositoryProvider {

    /**
     * ORG/NAME/VERSION/jars/NAME.jar
     */
    @Override
    protected String path(IElementKey key) {
        return key.getOrg() + "/" + key.getName() + "/" + key.getVersion() + "/jars/" + key.getName() + ".jar";
    }
}
