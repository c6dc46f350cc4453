package dorriria.api;

import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;

import java.io.File;
import java.util.Collection;

/**
 * A module of the build, either part of this workspace or consumed as a released module;
 * dependencies are split the same way.
 */
public interface IModuleProject {

    IElementKey getKey();

    String getName();

    /**
     * True when the module belongs to this workspace, as opposed to being consumed as a release.
     */
    boolean isWorkspace();

    /**
     * gets the artifacts that this module turns into that are checked into the repository
     * @deprecated use {@link IModuleProject#getCheckedInArtifacts(dorriria.api.common.Scope, String)} instead
     */
    @Deprecated
    Collection<File> getCheckedInArtifacts(Scope scope);

    /**
     * gets the artifacts of the specified type that this module turns into that are checked into the repository
     * @param extension e.g. "jar","exe"
     */
    Collection<File> getCheckedInArtifacts(Scope scope, String extension);

    /**
     * Returned as the raw string the module declares; no format is enforced here.
     */
    String getJavaVersion();

    /**
     * @return the directory that contains the source code of this module for the specified scope
     */
    File getSrcDirectory(Scope scope, String sourceSet);

    /**
     * get the dependencies of a certain scope that come from this workspace
     */
    Collection<? extends IModuleProject> getWorkspaceDependencies(Scope scope);

    /**
     * get the dependencies of a certain {@link Scope} that come from released modules.
     * Returns the version that is required by the module, but not necessarily the actual version used for the dependency
     */
    Collection<IModuleRelease> getReleasedDependencies(Scope scope);

}
