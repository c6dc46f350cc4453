/*
 * Supplies a module's build file. meta/build.xml is parsed on first request and kept, and its
 * builders are the module's build dependencies in every configuration.
 */
package dorriria.core;

import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.util.DorriRiaException;
import dorriria.xml.ModuleXml;

import java.io.File;

public class ModuleProjectHelper extends ProjectHelper {

    final Module module;
    private ModuleXml.DorririaModuleBuild buildXml;

    ModuleProjectHelper(Module module) {
        super(module);
        this.module = module;
    }

    /**
     * A module without meta/build.xml has no builders.
     */
    @Override
    public ModuleXml.DorririaModuleBuild getBuildXml() throws DorriRiaException {
        if (buildXml == null) {
            File f = new File(module.getMetaDirectory(), "build.xml");
            // When the file is missing, an empty build is kept, so the check is made only once.
            buildXml = f.exists() ? (ModuleXml.DorririaModuleBuild) DorriRiaUtil.parseXml(module.dorriria, f)
                : new ModuleXml.DorririaModuleBuild();
        }
        return buildXml;
    }

    @Override
    public Iterable<ModuleXml.Builder> getBuildDependencies(ConfSet configuration) throws DorriRiaException {
        return getBuildXml().builders;
    }
}
