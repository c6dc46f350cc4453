package dorriria.launch;

/**
 * Entry point that runs ReleaseRunner through a class loader built from dorriria.core.path.
 */
public class DoRelease {

    public static void main(String[] args) throws Throwable {
        LaunchUtil.launch("dorriria.core.run.ReleaseRunner", args);
    }
}
