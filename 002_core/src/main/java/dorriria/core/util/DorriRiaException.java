package dorriria.core.util;

import dorriria.api.plugin.BuildPluginProblem;
import dorriria.api.repo.RepositoryPluginException;

/**
 * A problem the user can mend: a bad build file, a missing element, a failing plugin.
 */
public class DorriRiaException extends Exception {

    private DorriRiaException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public static DorriRiaException newProblem(String msg) {
        return newProblem(msg, null);
    }

    public static DorriRiaException newProblem(String msg, Throwable cause) {
        ExceptionContext context = ExceptionContext.current();
        // The message is prefaced by the innermost ExceptionContext of this thread; with none, the
        // message stands alone.
        String preface = context == null ? "" : context.getExceptionPreface();
        return new DorriRiaException(preface + msg, cause);
    }

    public static DorriRiaException wrapPluginException(String msg, Exception e) {
        // The result reads "msg: plugin message", and it keeps the plugin exception as its cause.
        return newProblem(msg + ": " + e.getMessage(), e);
    }

    /**
     * The cause when it is neither a problem of ours nor of a plugin, else null.
     */
    public static Throwable getUnknownCause(Throwable e) {
        // Only the direct cause is examined; a null cause gives null.
        Throwable t = e.getCause();
        if (t instanceof DorriRiaException || t instanceof BuildPluginProblem || t instanceof RepositoryPluginException) {
            return null;
        }
        return t;
    }
}
