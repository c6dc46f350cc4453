/*
 * Tests of how elements are found and fetched. They cover release fetching from the public file
 * repository into the home library, the restrictions of the dorriria source, key construction from
 * selections with repository fallbacks, a repository provider installed as a plugin from public,
 * and the storage of upstream revisions per workspace module. The helpers fetch a release by
 * source and coordinates, resolve the workspace module app, and check the key built for a
 * selection named x.
 */
package dorriria.core;

import static org.junit.Assert.*;

import dorriria.api.common.ElementType;
import dorriria.api.common.IElementKey;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Version;
import dorriria.core.util.DorriRiaException;
import dorriria.util.CollectionUtil;
import dorriria.util.JSONUtil;
import dorriria.xml.Xml;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import org.junit.Test;

public class ResolutionTest {

    final Fixture f;

    public ResolutionTest() throws IOException {
        f = new Fixture();
    }

    /**
     * A repository provider for the tests that reads releases from a directory laid out as
     * ORG/NAME/VERSION and copies each top-level entry into the target.
     */
    public static class DirProvider extends AbstractRepositoryProvider {
        public IRepository getRepository(String url) {
            return new AbstractReleaseRepository() {
                public void fetch(IElementKey k, File dir) throws RepositoryPluginException {
                    try {
                        for (File c : new File(url, k.getOrg() + "/" + k.getName() + "/" + k.getVersion()).listFiles()) {
                            BuildPlan.copyInto(c, dir);
                        }
                    } catch (IOException e) {
                        throw new RepositoryPluginException("copy", e);
                    }
                }
            };
        }

        public AbstractWorkingCopy getWorkingCopy(File dir) {
            return null;
        }

        /**
         * Asserts that the inherited logger is set before returning the inherited credentials
         * file.
         */
        File credentials() {
            assertNotNull(logger);
            return credentials;
        }
    }

    static Element fetch(DorriRia d, String source, String org, String name, String tag) throws DorriRiaException {
        // The key leaves the type null; the tests then check which element kind comes back.
        return d.context.resolveElement(source, new EKey(null, "release", org, name, Version.newTag(tag)));
    }

    static Element app(DorriRia d) throws DorriRiaException {
        return d.resolveWorkspaceElement(new EKey(ElementType.module, "workspace", null, "app", Version.TRUNK_HEAD));
    }

    static void assertKey(String expected, Element e, String source) throws DorriRiaException {
        Xml.SelectWithSource s = new Xml.SelectWithSource();
        s.source = source;
        s.name = "x";
        // Only the source varies, and the expected string shows the org and version that the
        // context fills in for the name x.
        assertEquals(expected, e.context.newModuleKey(s).toString());
    }

    @Test
    public void publicAndDorririaView() throws Exception {
        f.publish("acme", "util", "1.0", "meta/module.xml", "<module/>", "release/util.jar", "x");
        f.publishPlugin("p", "");
        DorriRia d = f.newDorriRia();
        Element e = fetch(d, "public", "acme", "util", "1.0");
        // Releases land under the home library by org, name and version; the canonical form keeps
        // the path comparison exact.
        File dir = new File(f.home, "library/release/acme/util/1.0").getCanonicalFile();
        assertEquals(dir, e.getDirectory());
        assertTrue(new File(dir, "release/util.jar").isFile());
        assertTrue(e instanceof Module && e.nature == ElementNature.release);
        assertTrue(fetch(d, "dorriria", "dorriria", "p", "0.1").hasMetaDirectory());
        try {
            // The dorriria source serves only the org dorriria.
            fetch(d, "dorriria", "acme", "other", "1.0");
            fail();
        } catch (DorriRiaException x) {
            assertTrue(x.getMessage(), x.getMessage().contains("org must be 'dorriria'"));
        }
        try {
            // A null org must fail with a message naming the key.
            fetch(d, "public", null, "util", "1.0");
            fail();
        } catch (DorriRiaException x) {
            assertTrue(x.getMessage(), x.getMessage().contains("release:util:1.0"));
        }
    }

    @Test
    public void newElementKeyFallbacks() throws Exception {
        f.write("ws/app/meta/module.xml", "<module><repository name=\"base\" type=\"http\" url=\"" + f.repo.toURI()
            + "\" org=\"acme\"/><repository name=\"mine\" ref=\"base\" tag=\"2.0\"/></module>");
        f.publish("acme", "util", "1.0-3", "meta/module.xml", "<module/>");
        DorriRia d = f.newDorriRia();
        Element e = app(d);
        e.context.addParents(d.context);
        for (Xml.Repository r : e.getDeclaration().repositories) {
            e.context.addRepository(r);
        }
        // local from a workspace module gives a workspace key. From a release, local keeps the org
        // and drops the tag sub-part, so 1.0-3 becomes 1.0. mine takes the org acme from base
        // through ref and uses its own tag 2.0.
        assertKey("module workspace:x:trunk@head", e, "local");
        assertKey("module release:acme:x:1.0", fetch(d, "public", "acme", "util", "1.0-3"), "local");
        assertKey("module release:acme:x:2.0", e, "mine");
    }

    @Test
    public void repositoryTypeInstalledFromPublic() throws Exception {
        f.publish("dorriria", "repo.maven", "0.7-1", "meta/module.xml", "<module/>", "meta/build-plugin.xml",
            "<build-plugin><declare-repository-provider class=\"dorriria.core.ResolutionTest$DirProvider\"/></build-plugin>");
        f.write("m/acme/lib/2.0/meta/module.xml", "<module/>");
        DorriRia.Options o = f.options();
        // The override in name|type|url form adds the repository mine of type maven; the provider
        // for that type comes from module repo.maven published to public.
        o.overrideRepositories = CollectionUtil.newList("mine|maven|" + new File(f.root, "m"));
        DorriRia d = new DorriRia(getClass().getClassLoader(), o);
        File dir = new File(f.home, "library/release/acme/lib/2.0").getCanonicalFile();
        assertEquals(dir, fetch(d, "mine", "acme", "lib", "2.0").getDirectory());
        assertTrue(new File(dir, "meta/module.xml").isFile());
        DirProvider p = (DirProvider) d.expectProviderPlugin("maven");
        // Credentials are expected at credentials/repo.maven.logins under the home.
        assertEquals(new File(f.home, "credentials/repo.maven.logins"), p.credentials());
    }

    @Test
    public void upstreamRevisions() throws Exception {
        f.write("ws/app/meta/module.xml", "<module/>");
        Map<String, String> m = CollectionUtil.newMap("mine", "7");
        // Revisions written for app land in meta/module.revisions and are read back by a fresh
        // DorriRia.
        app(f.newDorriRia()).context.updateUpstreamRevisions(m);
        assertTrue(new File(f.ws, "app/meta/module.revisions").isFile());
        assertEquals(m, app(f.newDorriRia()).context.getUpstreamRevisions());
        // When upstream.revisions exists, reads come from it and later updates are written to it.
        File old = f.write("ws/app/meta/upstream.revisions", "{\"old\": \"3\"}");
        Element e = app(f.newDorriRia());
        assertEquals(CollectionUtil.newMap("old", "3"), e.context.getUpstreamRevisions());
        e.context.updateUpstreamRevisions(m);
        assertEquals(m, JSONUtil.readMap(Fixture.read(old)));
    }
}
