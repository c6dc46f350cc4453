/*
 * Compiles a throwaway fake.Runner into a temporary directory, points LaunchUtil.PROP_CORE_PATH at
 * that directory, and checks what LaunchUtil.launch passes to the static run(ClassLoader,
 * String[]). The fake runner reports back through system properties and throws on empty arguments,
 * so the test also checks that the exception reaches the caller unwrapped.
 */
package dorriria.launch;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import javax.tools.ToolProvider;
import org.junit.Test;

public class LaunchUtilTest {

    @Test
    public void launchHandsArgsAndApiLoaderToTheRunner() throws Throwable {
        File dir = Files.createTempDirectory("launch").toFile();
        File src = new File(dir, "Runner.java");
        // Joins the arguments with "|" so their count and boundaries can be checked, and records
        // whether the api loader is the system class loader.
        Files.write(src.toPath(), ("package fake; public class Runner { public static void run(ClassLoader api, String[] a) {"
            + " if (a.length == 0) throw new IllegalStateException();"
            + " System.getProperties().put(\"fake.args\", String.join(\"|\", a));"
            + " System.getProperties().put(\"fake.api\", api == ClassLoader.getSystemClassLoader()); } }").getBytes());
        // Needs a JDK, since getSystemJavaCompiler gives null without one; 0 means the compile
        // succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), src.getPath()));
        System.setProperty(LaunchUtil.PROP_CORE_PATH, dir.getPath());
        try {
            LaunchUtil.launch("fake.Runner", new String[] {"a", "b c"});
            // remove reads each value and clears it; "b c" has to stay a single argument.
            assertEquals("a|b c", System.getProperties().remove("fake.args"));
            assertEquals(Boolean.TRUE, System.getProperties().remove("fake.api"));
            try {
                LaunchUtil.launch("fake.Runner", new String[0]);
                fail();
            } catch (IllegalStateException e) {
            }
        } finally {
            // Cleared in finally so the core path does not carry over into later tests.
            System.clearProperty(LaunchUtil.PROP_CORE_PATH);
        }
    }
}
