package dorriria.stubs;

import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.plugin.BuildPluginProblem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the public repository's dorriria:assembler.zip: one OUT/INPUT.zip for each
 * named input, holding its files (folders with their contents).
 */
public class ZipAssembler extends AbstractAssembler {

    public void assemble(Map<String, List<File>> inputs, File outputDirectory) throws BuildPluginProblem {
        for (Map.Entry<String, List<File>> input : inputs.entrySet()) {
            File zip = new File(outputDirectory, input.getKey() + ".zip");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                for (File f : input.getValue()) {
                    add(out, f, f.getName());
                }
            } catch (IOException e) {
                throw new BuildPluginProblem("Could not write " + zip, e);
            }
        }
    }

    /**
     * Adds f as path, a folder with its contents.
     */
    static void add(ZipOutputStream out, File f, String path) throws IOException {
        if (f.isDirectory()) {
            for (File c : f.listFiles()) {
                add(out, c, path + "/" + c.getName());
            }
        } else {
            out.putNextEntry(new ZipEntry(path));
            Files.copy(f.toPath(), out);
        }
    }
}
