/*
 * Shows a configured module to builder plugins: its key, name, Java version, source folders and
 * checked-in files, and its direct dependencies split into workspace modules and released ones.
 * The ModuleRelease is created in the constructor. The dependencies stay null until the module's
 * build plan resolves them, so the dependency methods must be called after resolution.
 */
package dorriria.core;

import dorriria.api.IModuleRelease;
import dorriria.api.IModuleProject;
import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;
import dorriria.core.conf.ConfSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A module in one configuration, as its builders see it.
 */
public class ModuleCPart extends CElement implements IModuleProject {

    final Module module;

    ModuleCPart(Module module, ConfSet configuration, ConfSet configurationSelected) {
        super(module, configuration, configurationSelected);
        this.module = module;
        this.release = new ModuleRelease(this);
    }

    @Override
    public ModuleCDependencies getDependencies() {
        return (ModuleCDependencies) dependencies;
    }

    public IElementKey getKey() {
        return module.key;
    }

    public String getName() {
        return module.getName();
    }

    public boolean isWorkspace() {
        return module.isWorkspace();
    }

    @Deprecated
    public Collection<File> getCheckedInArtifacts(Scope scope) {
        // An empty extension matches every checked-in name.
        return getCheckedInArtifacts(scope, "");
    }

    public Collection<File> getCheckedInArtifacts(Scope scope, String extension) {
        List<File> r = new ArrayList<File>();
        for (String name : module.listCheckedIn()) {
            // A non-empty extension gets a leading dot, so "jar" matches "a.jar" but not "ajar".
            if (name.endsWith(extension.isEmpty() ? "" : "." + extension)) {
                r.add(new File(module.getFile("checkedin"), name));
            }
        }
        return r;
    }

    public String getJavaVersion() {
        return module.getJavaVersion();
    }

    public File getSrcDirectory(Scope scope, String sourceSet) {
        // The scope is ignored; every source set is under src/main/.
        return new File(module.getProjectDirectory(), "src/main/" + sourceSet);
    }

    /**
     * The scope is ignored; only direct dependencies are checked, and they are split by
     * isWorkspace.
     */
    public Collection<ModuleCPart> getWorkspaceDependencies(Scope scope) {
        List<ModuleCPart> r = new ArrayList<ModuleCPart>();
        for (ModuleCPart d : getDependencies().parts) {
            if (d.isWorkspace()) r.add(d);
        }
        return r;
    }

    /**
     * As above, the released half of the direct dependencies, returned as their ModuleRelease
     * objects.
     */
    public Collection<IModuleRelease> getReleasedDependencies(Scope scope) {
        List<IModuleRelease> r = new ArrayList<IModuleRelease>();
        for (ModuleCPart d : getDependencies().parts) {
            if (!d.isWorkspace()) r.add((ModuleRelease) d.release);
        }
        return r;
    }
}
