package dorriria.api.repo;

/**
 * A repository of released elements.
 */
public abstract class AbstractReleaseRepository implements IRepository {
}
