package dorriria.api.plugin;

import dorriria.api.IModuleProject;

import java.io.File;
import java.util.Collection;

/**
 * A builder plugin: turns a module's sources into files in the output directory.
 */
public abstract class AbstractBuilder {

    /**
     * Writes into the output directory; the core then releases files with an exported extension.
     */
    public abstract void build(IModuleProject project, Collection<String> classPath, IPropertyMap properties, File outputDirectory) throws BuildPluginProblem;
}
