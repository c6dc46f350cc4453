package dorriria.api.plugin;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * An assembler plugin: turns the files of its named inputs into files in the output directory.
 */
public abstract class AbstractAssembler {

    /**
     * Inputs maps each input name to its files; the core creates the output directory before
     * calling.
     */
    public abstract void assemble(Map<String, List<File>> inputs, File outputDirectory) throws BuildPluginProblem;
}
