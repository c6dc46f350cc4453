/*
 * The two kinds of element the build handles: components and modules.
 */
package dorriria.api.common;

public enum ElementType {
    component,
    module
}
