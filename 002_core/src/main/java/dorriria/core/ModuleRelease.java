/*
 * Adds a module's jars to a class path. First come the names ending in .jar directly in release/,
 * then those in checkedin/, each group sorted by name. The scope is ignored. A missing folder adds
 * nothing, because list then gives null.
 */
package dorriria.core;

import dorriria.api.IModuleRelease;
import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * The jars a module releases: those of release/, then those checked in.
 */
public class ModuleRelease implements IModuleRelease {

    final ModuleCPart cPart;

    ModuleRelease(ModuleCPart cPart) {
        this.cPart = cPart;
    }

    public IElementKey getKey() {
        return cPart.module.key;
    }

    public void buildClassPath(Scope scope, Collection<String> paths) {
        addJars(cPart.module.getReleaseDirectory(), paths);
        addJars(cPart.module.getFile("checkedin"), paths);
    }

    private static void addJars(File dir, Collection<String> paths) {
        String[] names = dir.list();
        if (names == null) return;
        Arrays.sort(names);
        for (String name : names) {
            if (name.endsWith(".jar")) paths.add(new File(dir, name).getPath());
        }
    }
}
