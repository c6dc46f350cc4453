/*
 * Ties a repository name to its context, with an org and version to default to, and finds the
 * repository itself through the subclass's locateRepository(). getUniverse() asks for the
 * repository on every call, while getContext() asks only until it has built a RepositoryContext
 * and then keeps that one.
 */
package dorriria.core;

import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.IRepository;
import dorriria.core.impl.Version;

/**
 * A named repository of a context; the repository itself is located on demand.
 */
public abstract class RepositoryRef {

    final DorriRiaContext context;
    public final String name;
    private String defaultOrg;
    private Version defaultVersion;
    private RepositoryContext repositoryContext;

    public RepositoryRef(DorriRiaContext context, String name) {
        this(context, name, null);
    }

    public RepositoryRef(DorriRiaContext context, String name, String defaultOrg) {
        this.context = context;
        this.name = name;
        this.defaultOrg = defaultOrg;
    }

    /**
     * Called by getUniverse() on every call and by getContext() until a context is built; it may
     * return null, which getContext() treats like a source repository.
     */
    protected abstract IRepository locateRepository();

    public String getDefaultOrg() {
        return defaultOrg;
    }

    public void setDefaultOrg(String defaultOrg) {
        this.defaultOrg = defaultOrg;
    }

    public Version getDefaultVersion() {
        return defaultVersion;
    }

    public void setDefaultVersion(Version defaultVersion) {
        this.defaultVersion = defaultVersion;
    }

    /**
     * Released elements of every release repository share one universe.
     */
    public String getUniverse() {
        // Every release repository gives the shared universe "release"; any other kind, and a null
        // repository, give the ref's own name.
        return locateRepository() instanceof AbstractReleaseRepository ? "release" : name;
    }

    public RepositoryContext getContext() {
        if (repositoryContext == null) {
            IRepository repo = locateRepository();
            if (repo == null || repo instanceof AbstractSourceRepository) {
                repositoryContext = new RepositoryContext.Source(this, repo);
            } else {
                repositoryContext = new RepositoryContext(repo);
            }
        }
        return repositoryContext;
    }

    @Override
    public String toString() {
        return name;
    }
}
