/*
 * Builds a class loader from the paths in the dorriria.core.path system property, loads a named
 * runner class through it, and calls that class's static run(ClassLoader, String[]) with the new
 * loader's parent and the program arguments.
 */
package dorriria.launch;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LaunchUtil {

    /**
     * System property holding the core classpath, entries separated by newline, ':' or ';'
     */
    public static final String PROP_CORE_PATH = "dorriria.core.path";

    /**
     * Create a URLClassLoader from -D dorriria.core.path
     */
    public static ClassLoader getClassLoader() {

        // URLs already known to the system class loader are collected so they are not added a
        // second time.
        Set<URL> sysUrls = new HashSet<URL>();

        // Only a URLClassLoader lists its URLs; on Java 9+ the system class loader is not one.
        ClassLoader sys = ClassLoader.getSystemClassLoader();
        if (sys instanceof URLClassLoader) {
            for (URL u: ((URLClassLoader) sys).getURLs()) {
                sysUrls.add(u);
            }
        }

        String path = System.getProperty(PROP_CORE_PATH);

        if (path == null) {
            throw new Error("System property '"+PROP_CORE_PATH+"' not set!");
        }

        try {

            // For example, "a.jar;b.jar" yields two entries, one for each file.
            String[] ps = path.split("[\n:;]");

            List<URL> urls = new ArrayList<URL>(ps.length);

            for (int i = 0; i < ps.length; i++) {
                URL url = new File(ps[i]).toURI().toURL();
                if (!sysUrls.contains(url)) {
                    urls.add(url);
                }
            }

            // With no parent given, the new loader's parent is the system class loader, which
            // launch passes to run.
            return new URLClassLoader(urls.toArray(new URL[urls.size()]));

        } catch (Exception e) {
            throw new Error(e);
        }
    }

    /**
     * Launch an dorriria class, eg "dorriria.core.run.WorkspaceRunner"
     */
    public static void launch(String runnerClass, String[] args) throws Throwable {

        ClassLoader cl = getClassLoader();

        Class runner = cl.loadClass(runnerClass);

        Method m = runner.getMethod("run", new Class[] {ClassLoader.class,String[].class});

        try {
            m.invoke(null, new Object[] {cl.getParent(),args});
        } catch (InvocationTargetException e) {
            // Rethrows the exception the runner itself raised, not the reflection wrapper around
            // it.
            throw e.getCause();
        }
    }
}
