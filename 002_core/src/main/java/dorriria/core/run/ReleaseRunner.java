/*
 * Runs the release command: takes exactly four arguments, looks up the source repository by name,
 * builds a typeless key in that repository's universe, resolves the element through the context
 * and builds its release in the empty configuration.
 */
package dorriria.core.run;

import dorriria.core.DorriRia;
import dorriria.core.DorriRiaRunner;
import dorriria.core.Element;
import dorriria.core.RepositoryRef;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Task;
import dorriria.core.impl.Version;
import dorriria.core.util.DorriRiaException;

/**
 * Brings an element from a repository into the library and builds its release.
 */
public class ReleaseRunner extends DorriRiaRunner {

    final String source;
    final String org;
    final String name;
    final String version;

    public ReleaseRunner(ClassLoader apiClassLoader, DorriRia.Options options, String source, String org, String name, String version) {
        super(apiClassLoader, options);
        this.source = source;
        this.org = org;
        this.name = name;
        this.version = version;
    }

    public static void run(ClassLoader apiClassLoader, String[] args) throws Exception {
        RunnerArgs a = RunnerArgs.parse(args, "release [options] SOURCE ORG NAME VERSION", 4, 4);
        // Null means the arguments did not fit and the usage line is already printed, so nothing
        // runs.
        if (a != null) {
            new ReleaseRunner(apiClassLoader, a.options, a.arguments.get(0), a.arguments.get(1), a.arguments.get(2), a.arguments.get(3)).run();
        }
    }

    @Override
    public void go() throws Exception {
        RepositoryRef ref = dorriria.context.lookupRepository(source);
        if (ref == null) {
            throw DorriRiaException.newProblem("Unknown source: " + source);
        }
        // the type is read from the element's meta once it is fetched
        EKey key = new EKey(null, ref.getUniverse(), org, name, Version.fromString(version, null));
        // Resolved by source name; keys from release repositories land in the shared "release"
        // universe, so the same release reached through two such repositories gets equal keys.
        Element element = dorriria.context.resolveElement(source, key);
        go(element.getCPart(ConfSet.EMPTY), Task.build_release);
    }
}
