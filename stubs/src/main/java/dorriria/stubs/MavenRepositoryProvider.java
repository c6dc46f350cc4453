package dorriria.stubs;

import dorriria.api.common.IElementKey;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * Stand-in for the public repository's dorriria:repo.maven: released jars at a Maven-layout
 * URL; an element is its jar in release/ and a plain meta/module.xml.
 */
public class MavenRepositoryProvider extends AbstractRepositoryProvider {

    public IRepository getRepository(final String url) {
        return new AbstractReleaseRepository() {
            public void fetch(IElementKey key, File dir) throws RepositoryPluginException {
                String location = url + path(key);
                try (InputStream in = new URL(location).openStream()) {
                    new File(dir, "release").mkdirs();
                    Files.copy(in, new File(dir, "release/" + key.getName() + "-" + key.getVersion() + ".jar").toPath());
                    new File(dir, "meta").mkdirs();
                    Files.writeString(new File(dir, "meta/module.xml").toPath(), "<module/>");
                } catch (IOException e) {
                    throw new RepositoryPluginException("Could not fetch " + location, e);
                }
            }
        };
    }

    /**
     * ORG-with-dots-as-slashes/NAME/VERSION/NAME-VERSION.jar
     */
    protected String path(IElementKey key) {
        return key.getOrg().replace('.', '/') + "/" + key.getName() + "/" + key.getVersion() + "/" + key.getName() + "-" + key.getVersion() + ".jar";
    }

    public AbstractWorkingCopy getWorkingCopy(File dir) throws RepositoryPluginException {
        throw new RepositoryPluginException("A release repository has no working copies");
    }
}
