/*
 * Checked failure of a builder or assembler plugin, which the core wraps with the plugin's name.
 */
package dorriria.api.plugin;

public class BuildPluginProblem extends Exception {

    public BuildPluginProblem(String msg) {
        super(msg);
    }

    public BuildPluginProblem(String msg, Throwable cause) {
        super(msg, cause);
    }
}
