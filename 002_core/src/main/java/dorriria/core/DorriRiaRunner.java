/*
 * Base class for one build run. A subclass supplies go(), and run() wraps it: in debug mode it
 * first logs the class-loader paths, and it reports any DorriRiaException. go(element, task) runs
 * three phases in a fixed order. It resolves and configures the main plan with the task's scopes,
 * fills the shared action queue and removes duplicates, then executes each queued action. The
 * report records the main plan, and buildPlans keeps plans in insertion order for the debug
 * listing.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.core.impl.Task;
import dorriria.core.util.DorriRiaException;
import dorriria.util.StringUtil;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class DorriRiaRunner {
    protected final DorriRia      dorriria;
    protected final ILogger     logger;
    /**
     * The report's verbosity is fixed at construction from the DorriRia instance.
     */
    final BuildResolutionReport report;

    /**
     * Filled by the main plan in buildActionList and then run in order by execute.
     */
    public final ActionQueue queue = new ActionQueue();

    /**
     * Build plans, in insertion order.
     */
    final Map<Object, BuildPlan> buildPlans = new LinkedHashMap<Object, BuildPlan>();


    public DorriRiaRunner(DorriRia dorriria) {
        this.dorriria = dorriria;
        this.logger = dorriria.logger;
        this.report = BuildResolutionReport.newReport(dorriria.isVerbose());
    }

    public DorriRiaRunner(ClassLoader apiClassLoader, DorriRia.Options options) {
        // Creates a new DorriRia from the class loader and options, then takes its logger and
        // report settings.
        this(new DorriRia(apiClassLoader, options));
    }


    public abstract void go() throws Exception;


    protected void log(String msg, boolean cond) {
        if (cond) {
            log(msg);
        }
    }

    protected void log(String msg) {
        logger.log(msg);
    }

    protected void log(Throwable t) {
        logger.log(t);
    }


    /**
     * Only a URLClassLoader lists its URLs; on Java 9+ the system class loader is not one.
     */
    private void printPath(ClassLoader cl) {
        if (!(cl instanceof URLClassLoader)) {
            return;
        }
        URL[] urls = ((URLClassLoader)cl).getURLs();
        for (int i=0; i<urls.length; i++) {
            logger.log("    " + urls[i].getFile());
        }
    }


    /**
     * Only DorriRiaException is reported here; any other exception propagates. Outside debug mode
     * just the message and version are shown, plus any cause of unknown kind. The logger is primed
     * on every path.
     */
    public void run() throws Exception {
        if (dorriria.isDEBUG()) {
            logger.log("system classloader path: ");
            printPath(ClassLoader.getSystemClassLoader());

            logger.log("core classloader path: ");
            printPath(DorriRiaRunner.class.getClassLoader());
        }

        try {
            go();
        } catch (DorriRiaException e) {
            log("");
            log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            if (dorriria.isDEBUG()) {
                log(e);
            } else {
                log("!!! PROBLEM: " + e.getMessage());
                log("!!! (" + versionCode() + ")");
                // Only a non-null unknown cause is logged, with its trace.
                Throwable t = DorriRiaException.getUnknownCause(e);
                if (t != null) {
                    log(t);
                }
            }
        } finally {
            // The logger is primed whether go() succeeds, reports a problem or throws another
            // exception.
            logger.prime();
        }
    }


    /**
     * A release tag is preferred; otherwise the fixed label "0.7/293".
     */
    private static String versionCode() {
        if (ModuleVersion.TAG != null) {
            return ModuleVersion.TAG;
        } else {
            return "0.7/293";
        }
    }


    public void go(CElement cElement, Task task) throws Exception {
        BuildPlan mainPlan = newBuildPlan(cElement);
        go(mainPlan, task);
    }


    public void go(BuildPlan mainPlan, Task task) throws Exception {
        log("");
        log("");
        log("////////////////////////////////////");
        log("////// Resolve And Configure ///////");
        log("");
        // The plan is resolved with the task's scope and its builder scope. Actions can only be
        // planned after this step.
        resolveAndConfigure(mainPlan, task.getScope(), task.getBuilderScope());

        log("");
        log("");
        log("////////////////////////////");
        log("////// Plan Task List //////");
        log("");
        buildActionList(mainPlan, task);

        log("");
        log("");
        log("//////////////////////////");
        log("////// Execute Plan //////");
        log("");
        execute();
    }


    protected void resolveAndConfigure(BuildPlan mainPlan, Scope scope, Scope builderScope) throws Exception {
        report.setMainPlan(mainPlan);
        mainPlan.resolveAndConfigure(scope, builderScope);

        if (dorriria.isDEBUG()) {
            log("Build Plans");
            for (Object k : buildPlans.keySet()) {
                log("" + k);
            }
        }
    }


    /**
     * Creates the build plan matching the element's type.
     */
    protected BuildPlan newBuildPlan(CElement cElement) throws DorriRiaException {
        switch (cElement.element.key.type) {
            case component:
                return new ComponentBuildPlan(this, cElement);
            case module:
                return new ModuleBuildPlan(this, cElement);
        }
        throw new Error("!");
    }


    private void buildActionList(BuildPlan mainPlan, Task task) throws Exception {
        // Later ordering and logging rely on queue holding every action gathered from the main
        // plan.
        mainPlan.buildActionList(queue, task);

        // Drop actions that were queued more than once.
        queue.removeDuplicates();

        for (Action a : queue) {
            // The status is padded to 7 characters, so the queued lines line up.
            log("queued " + StringUtil.rpad(7, a.status.displayString()) + " " + a.format());
        }
    }


    private void execute() throws Exception {
        for (Action a : queue) {
            // Each action runs inside its element's context, and end() in finally closes it even
            // when the action throws.
            DorriRiaContext.start(a.element.context);
            try {
                // An action already marked done is finished without running, unless the noSkipping
                // option is set. The provisional heading "\n" is set only while the action is
                // handled.
                if (a.status == ActionStatus.done && ! dorriria.options.noSkipping) {
                    log("- skipping  " + a + " -");
                    logger.setProvisionalHeading("\n");
                    a.finish(true);
                    logger.setProvisionalHeading(null);
                } else {
                    log("- executing " + a + " -");
                    logger.setProvisionalHeading("\n");
                    a.run(logger);
                    logger.setProvisionalHeading(null);
                }
            } finally {
                DorriRiaContext.end();
            }
        }
    }
}
