package dorriria.core;

import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;

public interface ElementResolver {

    /**
     * Resolves the element through the given repository reference.
     */
    Element resolveLibraryPart(RepositoryRef repoRef, EKey key) throws DorriRiaException;

    /**
     * Null when no workspace holds the element.
     */
    Element resolveWorkspaceElement(EKey key) throws DorriRiaException;
}
