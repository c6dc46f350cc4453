/*
 * End-to-end tests of building and assembling a workspace, plus configuration resolution and
 * traversal of assembly trees. Each test gets a fresh Fixture. workspace publishes a builder
 * plugin, writes two modules in which app depends on lib, and ages their files; run then drives
 * the command-line runner and returns what it printed. The configuration and assembly tests
 * instead resolve elements directly through a DorriRia built from the fixture.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Version;
import dorriria.core.run.WorkspaceRunner;
import dorriria.core.util.DorriRiaException;
import dorriria.xml.ComponentXml;
import dorriria.xml.Xml;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

public class BuildTest {

    /**
     * Selects the builder plugin that workspace publishes as version 0.1 under org dorriria, so
     * this tag and name must match that publication.
     */
    static final String LIST = "source=\"public\" org=\"dorriria\" name=\"builder.list\" tag=\"0.1\"";
    final Fixture f;

    public BuildTest() throws Exception {
        f = new Fixture();
    }

    void module(String name, String deps) throws Exception {
        f.write("ws/" + name + "/meta/module.xml", "<module><dependencies>" + deps + "</dependencies></module>");
        // Every module gets the same builder with the text property hello, which the test builder
        // writes as the first line of its jar.
        f.write("ws/" + name + "/meta/build.xml", "<module-build><builder id=\"list\" " + LIST
            + "><property name=\"text\" value=\"hello\"/></builder></module-build>");
        f.write("ws/" + name + "/src/main/java/A.java", "class A {}");
    }

    void workspace(String builderClass) throws Exception {
        // builderClass chooses the declared plugin class; passing an assembler class here is what
        // the wrong-kind test relies on.
        f.publishPlugin("builder.list", "<declare-builder class=\"dorriria.core.Fixture$" + builderClass + "\" exports=\"jar\"/>");
        module("lib", "");
        module("app", "<dependency source=\"local\" name=\"lib\"/>");
        // Ageing runs after all writes, so every source file predates the build.
        age(f.ws);
    }

    /** Sources older than any build, so "done" does not hang on the clock's resolution. */
    static void age(File file) {
        file.setLastModified(System.currentTimeMillis() - 60000);
        File[] cs = file.listFiles();
        // listFiles returns null for plain files, which ends the recursion.
        for (int i = 0; cs != null && i < cs.length; i++) {
            age(cs[i]);
        }
    }

    String run(String... options) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList("-home", f.home.getPath(), "-workspace", f.ws.getPath()));
        args.addAll(Arrays.asList(options));
        // The runner prints to System.out, which capture redirects and returns as text.
        return Fixture.capture(() -> { WorkspaceRunner.run(Fixture.class.getClassLoader(), args.toArray(new String[0])); return null; });
    }

    @Test
    public void buildsSkipsAndRebuildsModules() throws Exception {
        workspace("ListBuilder");
        String out = run("app");
        assertFalse(out, out.contains("PROBLEM"));
        File jar = new File(f.ws, "app/release/app.jar");
        // The builder writes the text property and then the file name of each class path entry;
        // app's class path holds only lib.jar, the output of its dependency.
        assertEquals(Arrays.asList("hello", "lib.jar"), Arrays.asList(Fixture.read(jar).split("\n")));
        assertTrue(new File(f.ws, "app/.project").isFile());
        assertTrue(Fixture.read(new File(f.ws, "app/.classpath")).contains("lib/release/lib.jar"));

        // A second run with nothing changed must report both modules as skipped and execute
        // neither.
        out = run("app");
        assertTrue(out, out.contains("- skipping  W module workspace:app") && out.contains("- skipping  W module workspace:lib"));
        assertFalse(out, out.contains("- executing"));

        // -noskip forces both up-to-date modules to execute again.
        out = run("-noskip", "app");
        assertTrue(out, out.contains("- executing W module workspace:app") && out.contains("- executing W module workspace:lib"));
    }

    @Test
    public void assemblesComponent() throws Exception {
        workspace("ListBuilder");
        f.publishPlugin("assembler.list", "<declare-assembler class=\"dorriria.core.Fixture$ListAssembler\"/>");
        f.write("ws/dist/meta/component.xml", "<component/>");
        f.write("ws/dist/meta/component-assembly.xml", "<component-assembly><assembly release=\"dist\">"
            + "<assembly-result name=\"dist\"><assembler source=\"public\" org=\"dorriria\" name=\"assembler.list\" tag=\"0.1\">"
            + "<input name=\"jars\"><module-selection source=\"local\" name=\"app\"/></input>"
            + "</assembler></assembly-result></assembly></component-assembly>");
        String out = run("dist");
        assertFalse(out, out.contains("PROBLEM"));
        // The assembler writes one file per input, named after the input, so the input jars gives
        // jars.txt listing app's output.
        assertEquals("app.jar\n", Fixture.read(new File(f.ws, "dist/release/jars.txt")));
    }

    @Test
    public void refusesPluginOfWrongKind() throws Exception {
        // An assembler class declared as a builder must be reported as a problem instead of being
        // run.
        workspace("ListAssembler");
        String out = run("app");
        assertTrue(out, out.contains("!!! PROBLEM: ") && out.contains("Build Plugin class not an instanceof dorriria.api.plugin.AbstractBuilder"));
    }

    Element element(ElementType type, String name) throws Exception {
        return f.newDorriRia().resolveWorkspaceElement(new EKey(type, "workspace", null, name, Version.TRUNK_HEAD));
    }

    static ConfSet confs(String... names) {
        ConfSet.Builder b = new ConfSet.Builder();
        for (String n : names) {
            b.add(n);
        }
        return b.build();
    }

    @Test
    public void expandsAliases() throws Exception {
        // [default] aliases fast, and all aliases both fast and check; the assertions below rely
        // on this expansion.
        f.write("ws/m/meta/module.xml", "<module><configuration name=\"[default]\" aliases=\"fast\"/>"
            + "<configuration name=\"all\" aliases=\"fast,check\"/></module>");
        Element m = element(ElementType.module, "m");
        // The empty set and {fast} resolve to the same part because the default expands to fast;
        // all expands to check and fast, and an unrelated name such as x is kept.
        assertSame(m.getCPart(ConfSet.EMPTY), m.getCPart(confs("fast")));
        assertEquals(confs("fast"), m.getCPart(ConfSet.EMPTY).configuration);
        assertEquals(confs("check", "fast", "x"), m.getCPart(confs("all", "x")).configuration);
        assertSame(m.getCPart(confs("all")), m.getCPart(confs("check", "fast")));
    }

    /**
     * Writes component c with the given body inside an assembly whose release is rel, then
     * resolves it from the workspace.
     */
    Component component(String assembly) throws Exception {
        f.write("ws/c/meta/component.xml", "<component/>");
        f.write("ws/c/meta/component-assembly.xml", "<component-assembly><assembly release=\"rel\">"
            + assembly + "</assembly></component-assembly>");
        return (Component) element(ElementType.component, "c");
    }

    static final String M = "<module-selection source=\"local\" name=\"";

    List<String> walk(Component c, ConfSet conf) throws Exception {
        List<String> r = new ArrayList<String>();
        // Each hook records either path=name or the path with its member list, and returns a value
        // that the enclosing group collects, so the list shows both the visit order and the
        // nesting.
        c.getProjectHelper().new AssemblyVisitor<String>(conf) {
            String visitModuleSelection(String path, ComponentXml.ModuleSelection s) {
                r.add(path + "=" + s.name);
                return s.name;
            }

            String visitComponent(String path, Xml.SelectAndMap s) {
                r.add(path + "=" + s.name);
                return s.name;
            }

            String visitAssembler(String path, ComponentXml.Assembler a, Map<String, String> inputs) {
                r.add(path + "=" + a.name + inputs);
                return a.name;
            }

            String visitGroup(String path, ComponentXml.AssemblyGroup g, List<String> members) {
                r.add(path + members);
                return path;
            }
        }.go();
        return r;
    }

    @Test
    public void recordsAssemblyPaths() throws Exception {
        Component c = component("<assembly-result name=\"rel\"><ref name=\"shared\"/>"
            + "<assembler source=\"public\" name=\"zip\"><input name=\"in\"><ref name=\"shared\"/>" + M + "m\"/></input></assembler>"
            + "<component source=\"local\" name=\"k\"/>"
            + "<if confs=\"x\"><then>" + M + "t\"/></then><else>" + M + "e\"/></else></if></assembly-result>"
            + "<assembly-result name=\"shared\">" + M + "s\"/></assembly-result>");
        // The ref takes position 1 within rel and yields shared's result, so shared is walked
        // first; the assembler, the component and the if become rel_2, rel_3 and rel_4. The input
        // gets the path rel_2.in, and its second member m gets rel_2.in_2.
        assertEquals(Arrays.asList("shared=s", "shared[s]", "rel_2.in_2=m", "rel_2.in[shared, m]",
            "rel_2=zip{in=rel_2.in}", "rel_3=k", "rel_4=t", "rel_4[t]", "rel[shared, zip, k, rel_4]"), walk(c, confs("x")));
        // Without x, the if takes its else branch.
        assertTrue(walk(c, ConfSet.EMPTY).contains("rel_4=e"));
    }

    @Test
    public void refusesTwoUnnamedInputs() throws Exception {
        // Both inputs are unnamed and therefore collide on the same key, so the walk must fail.
        Component c = component("<assembly-result name=\"rel\"><assembler source=\"public\" name=\"zip\">"
            + "<input>" + M + "a\"/></input><input>" + M + "b\"/></input></assembler></assembly-result>");
        try {
            walk(c, ConfSet.EMPTY);
            fail();
        } catch (DorriRiaException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("Multiple inputs must have distinct names: anonymous"));
        }
    }
}
