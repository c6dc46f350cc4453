/*
 * Runs ReleaseRunner and WorkspaceRunner through their static run methods and checks the text
 * Fixture.capture returns for each call, plus files left under the fixture's home. Since JUnit 4
 * makes a new instance for every test method, each test gets its own Fixture with fresh home and
 * workspace directories.
 */
package dorriria.core.run;

import dorriria.core.Fixture;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.*;

public class RunnerTest {

    final Fixture f;
    /**
     * Passed as the first argument of both runners.
     */
    final ClassLoader loader = Fixture.class.getClassLoader();

    public RunnerTest() throws Exception {
        f = new Fixture();
    }

    String release(String... args) throws Exception {
        // The lambda returns null only because capture takes a value-returning callable; the test
        // uses capture's returned string as the runner's output.
        return Fixture.capture(() -> { ReleaseRunner.run(loader, args); return null; });
    }

    String workspace(String... args) throws Exception {
        return Fixture.capture(() -> { WorkspaceRunner.run(loader, args); return null; });
    }

    @Test
    public void releasesPluginIntoLibrary() throws Exception {
        // Publishes a plugin whose builder class is the nested Fixture$ListBuilder, with exports
        // set to jar.
        f.publishPlugin("builder.list", "<declare-builder class=\"dorriria.core.Fixture$ListBuilder\" exports=\"jar\"/>");
        // Arguments are the -home option, then source, org, name and version.
        String out = release("-home", f.home.getPath(), "public", "dorriria", "builder.list", "0.1");
        assertTrue(new File(f.home, "library/release/dorriria/builder.list/0.1/meta/build-plugin.xml").isFile());
        // Passing out as the assertion message shows the full output when the check fails.
        assertTrue(out, out.contains("- skipping ") && !out.contains("- executing") && !out.contains("PROBLEM"));
    }

    @Test
    public void reportsUnknownProjectAndSource() throws Exception {
        // "nope" names no project in the fixture workspace, and "nosuch" below names no source, so
        // both runs must report a problem that names it.
        String out = workspace("-home", f.home.getPath(), "-workspace", f.ws.getPath(), "nope");
        assertTrue(out, out.contains("!!! PROBLEM: ") && out.contains("nope"));
        out = release("-home", f.home.getPath(), "nosuch", "dorriria", "builder.list", "0.1");
        assertTrue(out, out.contains("!!! PROBLEM: ") && out.contains("nosuch"));
    }

    @Test
    public void printsUsage() throws Exception {
        // Leaving out the version, or giving an unknown option as below, must print usage and
        // nothing before it.
        assertTrue(release("public", "dorriria", "builder.list").startsWith("usage: dorriria release"));
        assertTrue(workspace("-bogus", "app").startsWith("usage: dorriria workspace"));
    }
}
