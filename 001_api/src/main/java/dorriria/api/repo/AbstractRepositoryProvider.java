/*
 * Base class for one repository type: subclasses make repositories from URLs and working copies
 * from directories. The logger and credentials fields stay null until initLogger and
 * initCredentials set them.
 */
package dorriria.api.repo;

import dorriria.api.log.ILogger;

import java.io.File;

/**
 * Creates the repositories of one repository type.
 */
public abstract class AbstractRepositoryProvider {

    protected ILogger logger;
    protected File    credentials;

    public abstract IRepository getRepository(String url) throws RepositoryPluginException;

    public abstract AbstractWorkingCopy getWorkingCopy(File dir) throws RepositoryPluginException;

    public void initLogger(ILogger logger) {
        this.logger = logger;
    }

    public void initCredentials(File credentials) {
        this.credentials = credentials;
    }
}
