package dorriria.core;

import dorriria.api.IModuleProject;
import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.plugin.BuildPluginProblem;
import dorriria.api.plugin.IPropertyMap;
import dorriria.util.CollectionUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A home, a workspace and a file: repository in a new temporary folder; "public" points at
 * the repository through the home's settings. The plugins below are found through the test's
 * class loader, which the tests hand in as the api class loader.
 */
public class Fixture {

    public final File root;
    public final File home;
    public final File ws;
    public final File repo;

    public Fixture() throws IOException {
        root = Files.createTempDirectory("dorriria").toFile();
        home = new File(root, "home");
        ws = new File(root, "ws");
        repo = new File(root, "repo");
        repo.mkdirs();
        ws.mkdirs();
        // repo already exists at this point, so toURI ends it with a slash as a directory.
        write("home/settings/properties.json", "{\"repo.url-public\": \"" + repo.toURI() + "\"}");
    }

    /**
     * Writes text to a path under the root.
     */
    public File write(String path, String text) throws IOException {
        File f = new File(root, path);
        // Creates missing parent folders, so any nested path can be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Puts ORG/NAME/VERSION.zip into the repository, from pairs of path and text.
     */
    public void publish(String org, String name, String version, String... pathsAndTexts) throws IOException {
        // Layout is ORG/NAME/VERSION.zip under the repository folder.
        File zip = new File(repo, org + "/" + name + "/" + version + ".zip");
        zip.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // Arguments come in path/text pairs. An odd count throws at the last path.
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            out.putNextEntry(new ZipEntry(pathsAndTexts[i]));
            out.write(pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        out.close();
    }

    /**
     * Publishes a released plugin module with the given build-plugin.xml body.
     */
    public void publishPlugin(String name, String declaration) throws IOException {
        // Plugins are always published in org dorriria at version 0.1, which is what LIST selects.
        publish("dorriria", name, "0.1", "meta/module.xml", "<module/>",
            "meta/build-plugin.xml", "<build-plugin>" + declaration + "</build-plugin>");
    }

    public DorriRia.Options options() {
        DorriRia.Options options = new DorriRia.Options();
        options.home = home;
        options.workspaces = CollectionUtil.newList(ws);
        return options;
    }

    public DorriRia newDorriRia() {
        // The test class loader serves as the api class loader, so Fixture's plugin classes
        // resolve.
        return new DorriRia(Fixture.class.getClassLoader(), options());
    }

    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * What the call prints on standard out.
     */
    public static String capture(Callable<?> call) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush pushes printed lines into bytes as they are written.
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            call.call();
        } finally {
            // Restored in finally, so a failing call does not leave standard out redirected for
            // later tests.
            System.setOut(old);
        }
        // Reached only when the call succeeds. On an exception the captured text is lost.
        return bytes.toString("UTF-8");
    }

    /**
     * Writes NAME.jar (text, not a zip) listing the class path and the "text" property.
     */
    public static class ListBuilder extends AbstractBuilder {
        public void build(IModuleProject project, Collection<String> classPath, IPropertyMap properties, File out) throws BuildPluginProblem {
            // The default is empty, so a module without the property still gets a blank first
            // line.
            StringBuilder b = new StringBuilder(properties.getString("text", "") + "\n");
            for (String s : classPath) {
                // Only file names are written, so tests compare "lib.jar" rather than a full path.
                b.append(new File(s).getName()).append("\n");
            }
            try {
                Files.write(new File(out, project.getKey().getName() + ".jar").toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new BuildPluginProblem("cannot write", e);
            }
        }
    }

    /**
     * Writes INPUT.txt for each input, listing the names of its files.
     */
    public static class ListAssembler extends AbstractAssembler {
        public void assemble(Map<String, List<File>> inputs, File out) throws BuildPluginProblem {
            try {
                for (Map.Entry<String, List<File>> e : inputs.entrySet()) {
                    StringBuilder b = new StringBuilder();
                    for (File f : e.getValue()) {
                        b.append(f.getName()).append("\n");
                    }
                    // One file per input key, for example input "jars" gives jars.txt.
                    Files.write(new File(out, e.getKey() + ".txt").toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new BuildPluginProblem("cannot write", e);
            }
        }
    }
}
