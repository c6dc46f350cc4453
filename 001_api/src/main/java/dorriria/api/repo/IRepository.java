package dorriria.api.repo;

import dorriria.api.common.IElementKey;

import java.io.File;

/**
 * Failures come as RepositoryPluginException; the core wraps them with the element key.
 */
public interface IRepository {

    /**
     * Puts the element's meta/ and release/ (or its project/ sources) into dir.
     */
    void fetch(IElementKey key, File dir) throws RepositoryPluginException;
}
