/*
 * Parses command-line words into DorriRia options and positional arguments in one left-to-right
 * pass, printing the usage line and returning null when the words do not fit.
 */
package dorriria.core.run;

import dorriria.core.DorriRia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The options both commands take, and their other arguments.
 */
class RunnerArgs {

    final DorriRia.Options options = new DorriRia.Options();
    final List<String> arguments = new ArrayList<String>();

    /**
     * Null, with the usage line printed, for an unknown option, an option without its value, or
     * a count of arguments outside min..max.
     */
    static RunnerArgs parse(String[] args, String usage, int min, int max) {
        RunnerArgs r = new RunnerArgs();
        List<File> workspaces = null;
        List<String> repos = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            // A value-taking option in last place fails its test, falls to the '-' branch and
            // gives usage.
            boolean hasValue = i + 1 < args.length;
            if ("-verbose".equals(a)) {
                r.options.verbose = true;
            } else if ("-debug".equals(a)) {
                r.options.debug = true;
            } else if ("-noskip".equals(a)) {
                r.options.noSkipping = true;
            } else if ("-home".equals(a) && hasValue) {
                r.options.home = new File(args[++i]);
            } else if ("-workspace".equals(a) && hasValue) {
                // The list is made on the first -workspace only, so options.workspaces is left as
                // it was unless the flag appears; "-workspace a -workspace b" gives [a, b].
                if (workspaces == null) {
                    workspaces = new ArrayList<File>();
                    r.options.workspaces = workspaces;
                }
                workspaces.add(new File(args[++i]));
            } else if ("-repo".equals(a) && hasValue) {
                repos.add(args[++i]);
                // Assigned again on each -repo, always the same list, which collects every value
                // in order.
                r.options.overrideRepositories = repos;
            } else if (a.startsWith("-")) {
                return usage(usage);
            } else {
                r.arguments.add(a);
            }
        }
        // Counted after all options, so options and arguments may be mixed: "x -debug" is one
        // argument.
        if (r.arguments.size() < min || r.arguments.size() > max) {
            return usage(usage);
        }
        return r;
    }

    private static RunnerArgs usage(String usage) {
        DorriRia.ROOT_LOGGER.log("usage: dorriria " + usage
            + "\noptions: -verbose -debug -noskip -home DIR -workspace DIR -repo NAME|TYPE|URL");
        return null;
    }
}
