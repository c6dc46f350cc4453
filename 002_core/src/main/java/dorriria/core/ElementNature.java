package dorriria.core;

/**
 * Whether an element is built from its sources or used as released.
 */
public enum ElementNature {
    /**
     * Chosen by whether the fetched element has a project directory.
     */
    source,
    release;

    public boolean isSource() {
        return this == source;
    }
}
