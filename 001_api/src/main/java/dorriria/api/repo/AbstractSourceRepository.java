package dorriria.api.repo;

/**
 * A source control repository; its elements are built from their sources.
 */
public abstract class AbstractSourceRepository implements IRepository {

    /**
     * The revision that head currently denotes in this repository.
     */
    public abstract String getHeadRevision() throws RepositoryPluginException;
}
