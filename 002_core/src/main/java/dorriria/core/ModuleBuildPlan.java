/*
 * Plans and builds a module. Resolution records each builder of build.xml in the build context
 * under its id, with the builder module's key and its properties. It also resolves the
 * dependencies whose conf expression holds for this configuration into a ModuleCDependencies.
 * Building runs the builders in build.xml order against one shared build/ folder and class path,
 * and copies exported files into release/ after each one. finish registers the configuration's
 * release with the module.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.BuildPluginProblem;
import dorriria.core.impl.BuilderPrototype;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.PropertyMap;
import dorriria.core.util.DorriRiaException;
import dorriria.xml.ModuleXml;
import dorriria.xml.Xml;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Runs the builders of build.xml into build/ and releases their exported files.
 */
public class ModuleBuildPlan extends BuildPlan {

    final Module module;

    ModuleBuildPlan(DorriRiaRunner runner, CElement cElement) {
        super(runner, cElement);
        this.module = (Module) cElement.element;
    }

    @Override
    void resolveBuilder(Xml.SelectWithSource select, BuildPlan plan) {
        ModuleXml.Builder builder = (ModuleXml.Builder) select;
        PropertyMap properties = new PropertyMap();
        for (ModuleXml.Property p : builder.properties) {
            properties.put(p.name, p.value);
        }
        module.getProjectHelper().context.addBuilder(builder.id, new BuilderInstance(plan.element.key, properties));
    }

    @Override
    void resolveDependencies(Scope scope, Scope builderScope) throws DorriRiaException {
        List<ModuleCPart> parts = new ArrayList<ModuleCPart>();
        for (Xml.SelectAndMap d : module.getDependenciesXml()) {
            // Dependencies whose source is "system" are skipped, as are those whose confs do not
            // evaluate true for this configuration.
            if ("system".equals(d.source) || !DorriRiaUtil.evaluateConfExpr(d.confs, cElement.configuration)) continue;
            // The order of parts here sets the order of the dependencies on the class path.
            parts.add((ModuleCPart) resolve(element.context, d.source, element.context.newModuleKey(d), scope, builderScope).cElement);
        }
        cElement.dependencies = new ModuleCDependencies(parts);
    }

    @Override
    void build(ILogger logger) throws Exception {
        ModuleCPart cPart = (ModuleCPart) cElement;
        Collection<String> classPath = new LinkedHashSet<String>();
        ((ModuleRelease) cPart.release).buildClassPath(scope, classPath);
        cPart.getDependencies().buildClassPath(scope, classPath);
        File buildDir = element.getBuildDirectory();
        buildDir.mkdirs();
        for (ModuleXml.Builder b : module.getProjectHelper().getBuildXml().builders) {
            BuilderInstance instance = module.getProjectHelper().context.getBuilder(b.id);
            BuilderPrototype prototype = dorriria.expectBuilder(instance.key);
            try {
                prototype.builder.build(cPart, classPath, instance.properties, buildDir);
            } catch (BuildPluginProblem e) {
                throw DorriRiaException.wrapPluginException("Builder '" + b.id + "' failed", e);
            }
            // This runs after each builder and scans all of build/, so files made by earlier
            // builders are copied again when their extension is exported.
            release(buildDir, prototype.exports);
        }
        // release/ is created even when no builder exports anything, so it exists after every
        // successful build.
        element.getReleaseDirectory().mkdirs();
    }

    /**
     * Copies the files of build/ with an exported extension into release/.
     */
    private void release(File buildDir, String exports) throws Exception {
        if (exports == null) return;
        // Only top-level files are checked, by the text after the last dot. Example: exports "jar,
        // zip" gives [jar, zip], and "lib.tar.gz" yields "gz", so it is not copied. A name with no
        // dot is compared whole.
        List<String> extensions = Arrays.asList(exports.split("\\s*,\\s*"));
        for (File f : buildDir.listFiles()) {
            String name = f.getName();
            if (f.isFile() && extensions.contains(name.substring(name.lastIndexOf('.') + 1))) {
                copyInto(f, element.getReleaseDirectory());
            }
        }
    }

    @Override
    void finish(boolean skipped) throws Exception {
        // This runs whether the action was built or skipped, so every configuration's release is
        // registered.
        module.registerRelease(cElement);
    }
}
