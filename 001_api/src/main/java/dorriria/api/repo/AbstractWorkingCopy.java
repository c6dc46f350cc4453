/*
 * A checkout of a source repository that takes ignore patterns; its branch is null unless
 * overridden.
 */
package dorriria.api.repo;

import java.util.Collection;

public abstract class AbstractWorkingCopy {

    public abstract AbstractSourceRepository getRepository();

    public abstract void addIgnores(Collection<String> ignores);

    public String getBranch() {
        return null;
    }
}
