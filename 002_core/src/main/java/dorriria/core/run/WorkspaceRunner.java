/*
 * Runs the workspace command: names the project from the argument or the current directory, finds
 * it in the workspace, resolves it under a workspace key, builds its release in the empty
 * configuration and, for a module only, creates its Eclipse project and adds build and release to
 * its ignores.
 */
package dorriria.core.run;

import dorriria.core.CElement;
import dorriria.core.DorriRia;
import dorriria.core.DorriRiaRunner;
import dorriria.core.Element;
import dorriria.core.Module;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Task;
import dorriria.core.impl.Version;
import dorriria.core.util.DorriRiaException;

import java.io.File;

/**
 * Builds a workspace project and all it needs; a module also gets its Eclipse project.
 */
public class WorkspaceRunner extends DorriRiaRunner {

    final String project;

    public WorkspaceRunner(ClassLoader apiClassLoader, DorriRia.Options options, String project) {
        super(apiClassLoader, options);
        this.project = project;
    }

    public static void run(ClassLoader apiClassLoader, String[] args) throws Exception {
        RunnerArgs a = RunnerArgs.parse(args, "workspace [options] [PROJECT]", 0, 1);
        if (a != null) {
            // Without an argument the project is named after the canonical current directory, so
            // running inside a project directory selects it.
            String project = a.arguments.isEmpty() ? new File(".").getCanonicalFile().getName() : a.arguments.get(0);
            new WorkspaceRunner(apiClassLoader, a.options, project).run();
        }
    }

    @Override
    public void go() throws Exception {
        File dir = dorriria.getProjectInWorkspace(project);
        if (dir == null) {
            throw DorriRiaException.newProblem("Unknown project: " + project);
        }
        // the key a local dependency on the project has
        EKey key = new EKey(DorriRiaUtil.determineElementType(dir), "workspace", null, project, Version.TRUNK_HEAD);
        Element element = dorriria.resolveWorkspaceElement(key);
        CElement cElement = element.getCPart(ConfSet.EMPTY);
        go(cElement, Task.build_release);
        // Eclipse set-up runs only after the build returns, and uses the same configured part that
        // was built.
        if (element instanceof Module) {
            element.createEclipseProject(cElement);
            element.addIgnores("build", "release");
        }
    }
}
