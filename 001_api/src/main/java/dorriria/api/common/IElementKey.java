package dorriria.api.common;

/**
 * Identifies an element by its org, its name and its version string.
 */
public interface IElementKey {

    String getOrg();

    String getName();

    /**
     * The version in its string form, e.g. "0.7-1" or "trunk@head".
     */
    String getVersion();
}
