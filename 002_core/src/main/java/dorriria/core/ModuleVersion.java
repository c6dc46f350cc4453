package dorriria.core;

/**
 * TAG is read once, when this class is first initialised.
 */
public class ModuleVersion {

    /**
     * The core jar's Implementation-Version; null when there is none.
     */
    public static final String TAG = ModuleVersion.class.getPackage().getImplementationVersion();
}
