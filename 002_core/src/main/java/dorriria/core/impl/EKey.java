package dorriria.core.impl;

import dorriria.api.common.ElementType;
import dorriria.api.common.IElementKey;
import dorriria.util.ObjectUtil;

import java.io.File;

/**
 * Names an element: its type, the universe it lives in (a repository's, or "workspace"), org,
 * name and version. The type may be null until the element's meta is read.
 */
public class EKey implements IElementKey {

    public final ElementType type;
    public final String universe;
    public final String org;
    public final String name;
    public final Version version;

    public EKey(ElementType type, String universe, String org, String name, Version version) {
        this.type = type;
        this.universe = universe;
        this.org = org;
        this.name = name;
        this.version = version;
    }

    /**
     * The key of the project in the workspace directory dir.
     */
    public static EKey newWorkingKey(ElementType type, File dir) {
        // A working copy has no org and the version trunk@workspace, so isWorking is true for it.
        return new EKey(type, "workspace", null, dir.getName(), Version.newRevision("trunk", "workspace"));
    }

    public String getDefaultWorkspaceName() {
        return name;
    }

    /**
     * The with* methods return new keys; this key is never changed.
     */
    public EKey withType(ElementType type) {
        return new EKey(type, universe, org, name, version);
    }

    public EKey withVersion(Version version) {
        return new EKey(type, universe, org, name, version);
    }

    public String fullname() {
        return org == null ? name : org + ":" + name;
    }

    /**
     * u/ORG/NAME/VERSION, or u/NAME/VERSION without an org
     */
    public File getSubDirectory(File u) {
        // With org "o", name "n" and tag "1.0", this gives u/o/n/1.0. A revision version names its
        // directory "branch@revision". version must not be null.
        return new File(new File(org == null ? u : new File(u, org), name), version.toString());
    }

    public String getOrg() {
        return org;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        // version must not be null.
        return version.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EKey)) return false;
        EKey k = (EKey) o;
        return type == k.type && ObjectUtil.areEqual(universe, k.universe) && ObjectUtil.areEqual(org, k.org)
            && ObjectUtil.areEqual(name, k.name) && ObjectUtil.areEqual(version, k.version);
    }

    @Override
    public int hashCode() {
        // toString covers every field equals compares, so equal keys hash equally.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        // A null type prints nothing.
        return (type == null ? "" : type + " ") + universe + ":" + fullname() + ":" + version;
    }
}
