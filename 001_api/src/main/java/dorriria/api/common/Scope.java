/*
 * The scopes that dependencies, builders and class paths are resolved in.
 */
package dorriria.api.common;

public enum Scope {
    MAIN
}
