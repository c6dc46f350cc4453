package dorriria.core;

import dorriria.api.common.Scope;

import java.util.Collection;
import java.util.List;

/**
 * The resolved dependencies of a module.
 */
public class ModuleCDependencies {

    public final List<ModuleCPart> parts;

    ModuleCDependencies(List<ModuleCPart> parts) {
        this.parts = parts;
    }

    /**
     * Each dependency's release, then its own dependencies.
     */
    public void buildClassPath(Scope scope, Collection<String> paths) {
        // Depth first: each release comes before its own dependencies, and a set collection keeps
        // only first occurrences.
        for (ModuleCPart part : parts) {
            ((ModuleRelease) part.release).buildClassPath(scope, paths);
            part.getDependencies().buildClassPath(scope, paths);
        }
    }
}
