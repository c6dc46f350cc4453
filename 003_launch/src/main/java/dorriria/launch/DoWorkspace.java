package dorriria.launch;

/**
 * Entry point that runs WorkspaceRunner through a class loader built from dorriria.core.path.
 */
public class DoWorkspace {

    public static void main(String[] args) throws Throwable {
        LaunchUtil.launch("dorriria.core.run.WorkspaceRunner", args);
    }
}
