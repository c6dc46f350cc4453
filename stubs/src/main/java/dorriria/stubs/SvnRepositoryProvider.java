package dorriria.stubs;

import dorriria.api.common.IElementKey;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the public repository's dorriria:repo.svn, through Subversion's command-line
 * client, which does the work. A project lives at URL/NAME/trunk or URL/NAME/branches/BRANCH.
 */
public class SvnRepositoryProvider extends AbstractRepositoryProvider {

    public AbstractSourceRepository getRepository(final String url) {
        return new AbstractSourceRepository() {
            public String getHeadRevision() throws RepositoryPluginException {
                return svn("info", "--show-item", "revision", url);
            }

            /**
             * Exports BRANCH@REVISION of NAME into dir/project, and its meta/ into dir/meta.
             */
            public void fetch(IElementKey key, File dir) throws RepositoryPluginException {
                String[] branch_revision = key.getVersion().split("@");
                if (branch_revision.length != 2) {
                    throw new RepositoryPluginException("Not a BRANCH@REVISION version: " + key.getVersion());
                }
                String branch = branch_revision[0];
                String location = url + "/" + key.getName() + ("trunk".equals(branch) ? "/trunk" : "/branches/" + branch);
                svn("export", "-q", location + "@" + branch_revision[1], new File(dir, "project").getPath());
                svn("export", "-q", location + "/meta@" + branch_revision[1], new File(dir, "meta").getPath());
            }
        };
    }

    public AbstractWorkingCopy getWorkingCopy(final File dir) throws RepositoryPluginException {
        final AbstractSourceRepository repository = getRepository(svn("info", "--show-item", "repos-root-url", dir.getPath()));
        final String url = svn("info", "--show-item", "url", dir.getPath());
        return new AbstractWorkingCopy() {
            public AbstractSourceRepository getRepository() {
                return repository;
            }

            public void addIgnores(Collection<String> ignores) {
                try {
                    svn("propset", "-q", "svn:ignore", String.join("\n", ignores), dir.getPath());
                } catch (RepositoryPluginException e) {
                    throw new IllegalStateException(e);
                }
            }

            /**
             * "trunk", or BRANCH of .../branches/BRANCH
             */
            @Override
            public String getBranch() {
                return url.substring(url.lastIndexOf('/') + 1);
            }
        };
    }

    /**
     * Runs svn without prompts and returns what it prints, trimmed.
     */
    static String svn(String... args) throws RepositoryPluginException {
        List<String> command = new ArrayList<String>(Arrays.asList("svn", "--non-interactive"));
        command.addAll(Arrays.asList(args));
        String out;
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (p.waitFor() == 0) return out;
        } catch (IOException | InterruptedException e) {
            throw new RepositoryPluginException("Could not run " + String.join(" ", command), e);
        }
        throw new RepositoryPluginException(String.join(" ", command) + ": " + out);
    }
}
