/*
 * Resolves and builds one configured element. The constructor registers the plan in the runner's
 * map, so each CElement gets one plan. resolveAndConfigure then walks the element's builders and
 * dependencies recursively and keeps each as a sub-plan. buildActionList turns that graph into a
 * queue with needed elements first. Subclasses say how builders and dependencies are resolved and
 * how the element is built, and finish lets them record the result.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Task;
import dorriria.core.util.DorriRiaException;
import dorriria.util.FileUtil;
import dorriria.xml.Xml;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * How one CElement is built: what it needs first, and the action that builds it.
 */
public abstract class BuildPlan {

    final DorriRiaRunner runner;
    final CElement cElement;
    final Element element;
    final DorriRia dorriria;
    final List<BuildPlan> subPlans = new ArrayList<BuildPlan>();
    Scope scope;
    private Action action;

    BuildPlan(DorriRiaRunner runner, CElement cElement) {
        this.runner = runner;
        this.cElement = cElement;
        this.element = cElement.element;
        this.dorriria = runner.dorriria;
        // This registration is what lets resolve reuse the existing plan for the same CElement
        // instead of creating a second one.
        runner.buildPlans.put(cElement, this);
    }

    /**
     * Resolves once what the element needs, each with its own plan. The builders and
     * assemblers are resolved in the builder scope.
     */
    void resolveAndConfigure(Scope scope, Scope builderScope) throws DorriRiaException {
        // A non-null scope marks the plan as resolved. The scope is set before any recursion, so a
        // shared dependency is resolved once, and a plan reached again during its own resolution
        // returns at once. The first scope given is kept.
        if (this.scope != null) return;
        this.scope = scope;
        // Names are resolved inside the element's context; the finally block ends that context
        // even when resolution throws.
        DorriRiaContext.start(element.context);
        try {
            // Parents and declared repositories are added only while the context is not yet
            // inited, so they are not added twice.
            if (!element.context.isInited()) {
                element.context.addParents(dorriria.context);
                for (Xml.Repository repository : element.getDeclaration().repositories) {
                    element.context.addRepository(repository);
                }
            }
            if (element.isSource()) {
                ProjectHelper helper = element.expectProjectHelper();
                for (Xml.SelectWithSource select : helper.getBuildDependencies(cElement.configuration)) {
                    // Builders get builderScope as both scopes, so everything they need is also
                    // resolved in the builder scope.
                    resolveBuilder(select, resolve(helper.context, select.source, helper.context.newModuleKey(select), builderScope, builderScope));
                }
            }
            resolveDependencies(scope, builderScope);
            runner.report.resolved(this, runner.logger);
        } finally {
            DorriRiaContext.end();
        }
    }

    BuildPlan resolve(DorriRiaContext context, String source, EKey key, Scope scope, Scope builderScope) throws DorriRiaException {
        // Every dependency is taken in the empty configuration, whatever configuration this
        // element is in.
        CElement part = context.resolveElement(source, key).getCPart(ConfSet.EMPTY);
        BuildPlan plan = runner.buildPlans.get(part);
        if (plan == null) {
            plan = runner.newBuildPlan(part);
        }
        plan.resolveAndConfigure(scope, builderScope);
        // The sub-plan is added even when it already existed, so buildActionList reaches it from
        // every parent that needs it.
        subPlans.add(plan);
        return plan;
    }

    abstract void resolveBuilder(Xml.SelectWithSource select, BuildPlan plan) throws DorriRiaException;

    abstract void resolveDependencies(Scope scope, Scope builderScope) throws DorriRiaException;

    /**
     * Done when released, or when release/ is newer than the sources.
     */
    boolean isDone() {
        // A released element is always done. A source element is done only when release/ exists
        // and its deep modification time is strictly later than its last source change; equal
        // times count as not done.
        return !element.isSource()
            || (element.hasReleaseDirectory() && FileUtil.deepLastModified(element.getReleaseDirectory()) > element.lastModificationOfSource());
    }

    /**
     * Sub-plans are queued first, so needed elements come before this one. The Action is created
     * once and reused, so the same object may be queued several times until the duplicates are
     * removed.
     */
    void buildActionList(ActionQueue queue, Task task) {
        for (BuildPlan plan : subPlans) {
            plan.buildActionList(queue, task);
        }
        if (action == null) {
            action = new Action(this);
        }
        queue.add(action);
    }

    /**
     * Builds a source element afresh; a released one has nothing to build.
     */
    void execute(ILogger logger) throws Exception {
        if (element.isSource()) {
            // The element is cleaned before build runs, so each build starts afresh.
            element.buildClean();
            build(logger);
        }
    }

    abstract void build(ILogger logger) throws Exception;

    /**
     * Does nothing by default; subclasses override it to act after the action is run or skipped.
     */
    void finish(boolean skipped) throws Exception {
    }

    /**
     * Copies f (a file or a folder) into dir.
     */
    static void copyInto(File f, File dir) throws IOException {
        // The copy keeps the name of f. Folders are created and filled recursively and merge with
        // any already there, while files replace an existing file of the same name.
        File to = new File(dir, f.getName());
        if (f.isDirectory()) {
            to.mkdirs();
            for (File c : f.listFiles()) {
                copyInto(c, to);
            }
        } else {
            dir.mkdirs();
            Files.copy(f.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public String toString() {
        return cElement.toString();
    }
}
