/*
 * Wraps one BuildPlan as a queue entry. Its status starts as done when the plan is already up to
 * date. run executes the plan and then finishes it. finish can also be called alone with skipped
 * true, which marks the action done without building anything.
 */
package dorriria.core;

import dorriria.api.log.ILogger;

/**
 * The build of one plan's element, queued after the actions it needs.
 */
public class Action {

    final BuildPlan plan;
    public final Element element;
    public ActionStatus status;

    Action(BuildPlan plan) {
        this.plan = plan;
        this.element = plan.element;
        this.status = plan.isDone() ? ActionStatus.done : ActionStatus.todo;
    }

    public void run(ILogger logger) throws Exception {
        plan.execute(logger);
        finish(false);
    }

    public void finish(boolean skipped) throws Exception {
        plan.finish(skipped);
        status = ActionStatus.done;
    }

    public String format() {
        return plan.cElement.toString();
    }

    @Override
    public String toString() {
        return format();
    }
}
