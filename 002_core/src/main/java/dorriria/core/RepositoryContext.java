/*
 * Connects a repository plugin to the library. fetchMeta downloads an element into its folder
 * once. determineNature calls an element source when its fetched folder has a project/ subfolder,
 * and release otherwise. The Source subclass also keeps a fixed revision for each repository name
 * in a context's upstream revisions map: either the repository's head or the marker "workspace".
 */
package dorriria.core;

import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * What the library knows of one repository: how elements are fetched from it.
 */
public class RepositoryContext {

    public final IRepository repo;

    RepositoryContext(IRepository repo) {
        this.repo = repo;
    }

    /**
     * Fetches the element into dir unless dir is already there.
     */
    public void fetchMeta(EKey key, File dir) throws DorriRiaException {
        // An existing folder counts as already fetched, and nothing is compared or refreshed; the
        // folder has to be deleted to fetch again.
        if (dir.exists()) return;
        // This is checked after the existence test, so a missing repository is a problem only when
        // something must actually be fetched.
        if (repo == null) {
            throw DorriRiaException.newProblem("No repository to fetch '" + key + "' from");
        }
        try {
            repo.fetch(key, dir);
        } catch (RepositoryPluginException e) {
            throw DorriRiaException.wrapPluginException("Could not fetch '" + key + "'", e);
        }
    }

    public ElementNature determineNature(EKey key, File dir) {
        return new File(dir, "project").exists() ? ElementNature.source : ElementNature.release;
    }

    /**
     * A source repository: head versions are fixed to revisions, recorded under the
     * repository's name in the upstream revisions.
     */
    public static class Source extends RepositoryContext {

        final RepositoryRef ref;
        public final DorriRiaContext context;

        Source(RepositoryRef ref, IRepository repo) {
            super(repo);
            this.ref = ref;
            this.context = ref.context;
        }

        public IRepository getRepository() {
            return repo;
        }

        public String expectFixedRevision() throws DorriRiaException {
            // Reads from the repository's own context, not from the context passed to the update
            // methods.
            String r = context.getUpstreamRevisions().get(ref.name);
            if (r == null) {
                throw DorriRiaException.newProblem("No fixed revision recorded for repository '" + ref.name + "'");
            }
            return r;
        }

        public String getUpdatedFixedRevision(DorriRiaContext ctx, EKey key) throws DorriRiaException {
            // Each call asks the repository for its current head and records that head.
            String r = DorriRiaUtil.getHeadRevision(repo);
            record(ctx, r);
            return r;
        }

        public void setFixedRevisionToWorkspace(DorriRiaContext ctx, EKey key) {
            record(ctx, "workspace");
        }

        private void record(DorriRiaContext ctx, String revision) {
            // The map is copied and set back whole instead of being changed in place; any earlier
            // revision for this name is replaced.
            Map<String, String> revisions = new HashMap<String, String>(ctx.getUpstreamRevisions());
            revisions.put(ref.name, revision);
            ctx.updateUpstreamRevisions(revisions);
        }
    }
}
