package dorriria.core.impl;

import dorriria.api.common.Scope;

public enum Task {
    /**
     * For the one task there is, both scopes are MAIN.
     */
    build_release;

    public Scope getScope() {
        return Scope.MAIN;
    }

    /**
     * The scope the builders and assemblers of an element are built in.
     */
    public Scope getBuilderScope() {
        return Scope.MAIN;
    }
}
