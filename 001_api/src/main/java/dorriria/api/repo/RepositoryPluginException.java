/*
 * Checked failure of a repository plugin, which the core wraps with the key it could not fetch.
 */
package dorriria.api.repo;

public class RepositoryPluginException extends Exception {

    public RepositoryPluginException(String msg) {
        super(msg);
    }

    public RepositoryPluginException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
