package dorriria.stubs;

import dorriria.api.IModuleProject;
import dorriria.api.common.Scope;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.plugin.BuildPluginProblem;
import dorriria.api.plugin.IPropertyMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;

/**
 * Stand-in for the public repository's dorriria:builder.javac: compiles the module's
 * src/main/java with the JDK's compiler against the class path into OUT/NAME.jar.
 */
public class JavacBuilder extends AbstractBuilder {

    public void build(IModuleProject project, Collection<String> classPath, IPropertyMap properties, File outputDirectory) throws BuildPluginProblem {
        List<String> args = new ArrayList<String>();
        File classes = new File(outputDirectory, "classes");
        delete(classes);
        classes.mkdirs();
        args.add("-d");
        args.add(classes.getPath());
        args.add("-cp");
        args.add(String.join(File.pathSeparator, classPath));
        int options = args.size();
        listSources(project.getSrcDirectory(Scope.MAIN, "java"), args);
        if (args.size() > options && ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new BuildPluginProblem("Could not compile '" + project.getName() + "'");
        }
        File jar = new File(outputDirectory, project.getKey().getName() + ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (File f : classes.listFiles()) {
                ZipAssembler.add(out, f, f.getName());
            }
        } catch (IOException e) {
            throw new BuildPluginProblem("Could not write " + jar, e);
        }
    }

    private static void listSources(File dir, List<String> sources) {
        File[] fs = dir.listFiles();
        if (fs == null) return;
        for (File f : fs) {
            if (f.isDirectory()) {
                listSources(f, sources);
            } else if (f.getName().endsWith(".java")) {
                sources.add(f.getPath());
            }
        }
    }

    private static void delete(File f) {
        File[] fs = f.listFiles();
        if (fs != null) {
            for (File c : fs) {
                delete(c);
            }
        }
        f.delete();
    }
}
