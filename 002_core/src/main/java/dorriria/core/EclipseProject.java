/*
 * Writes Eclipse .project and .classpath files into a module's project directory. The classpath
 * lists each folder under src/main as a source entry, in name order. It then lists each jar of the
 * module's MAIN-scope class path and a fixed output folder under build/. The class path comes from
 * the module's ModuleCDependencies, so the dependencies must already be resolved, or the cast or
 * the call fails.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.core.conf.ConfSet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * The .project and .classpath files of a workspace module.
 */
public class EclipseProject {

    final CElement cElement;

    EclipseProject(CElement cElement) {
        this.cElement = cElement;
    }

    public ConfSet getConfiguration() {
        return cElement.getConfiguration();
    }

    public void storeConfiguration() throws IOException {
        Element element = cElement.element;
        File dir = element.getProjectDirectory();
        // The Java builder and nature are fixed, whatever builders the module declares. An
        // existing file is overwritten.
        write(new File(dir, ".project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription>\n"
            + "  <name>" + element.key.name + "</name>\n  <buildSpec>\n    <buildCommand><name>org.eclipse.jdt.core.javabuilder</name></buildCommand>\n"
            + "  </buildSpec>\n  <natures><nature>org.eclipse.jdt.core.javanature</nature></natures>\n</projectDescription>\n");

        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>\n");
        // list returns null when src/main is missing, which leaves the classpath with no source
        // entries.
        String[] sets = new File(dir, "src/main").list();
        if (sets != null) {
            Arrays.sort(sets);
            for (String set : sets) {
                b.append("  <classpathentry kind=\"src\" path=\"src/main/").append(set).append("\"/>\n");
            }
        }
        // The LinkedHashSet keeps each path at its first place, so a jar reached through two
        // dependencies is listed once.
        Collection<String> classPath = new LinkedHashSet<String>();
        ((ModuleCDependencies) cElement.getDependencies()).buildClassPath(Scope.MAIN, classPath);
        for (String path : classPath) {
            b.append("  <classpathentry kind=\"lib\" path=\"").append(path).append("\"/>\n");
        }
        b.append("  <classpathentry kind=\"output\" path=\"build/eclipse\"/>\n</classpath>\n");
        write(new File(dir, ".classpath"), b.toString());
    }

    private static void write(File f, String s) throws IOException {
        // The writer is closed in finally, so the file is released even when writing fails.
        Writer w = new FileWriter(f);
        try {
            w.write(s);
        } finally {
            w.close();
        }
    }
}
