/*
 * Wraps a release repository and lets a subclass vet or rewrite each key before fetching from it.
 */
package dorriria.repo;

import dorriria.api.common.IElementKey;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;

/**
 * A view of another release repository: each key passes check() before the fetch.
 */
public abstract class DerivedRepository extends AbstractReleaseRepository {

    protected final AbstractReleaseRepository repository;

    public DerivedRepository(AbstractReleaseRepository repository) {
        this.repository = repository;
    }

    protected abstract IElementKey check(IElementKey key) throws RepositoryPluginException;

    public void fetch(IElementKey key, File dir) throws RepositoryPluginException {
        // The key check() returns is what the wrapped repository fetches; a check() that throws
        // stops the fetch.
        repository.fetch(check(key), dir);
    }
}
