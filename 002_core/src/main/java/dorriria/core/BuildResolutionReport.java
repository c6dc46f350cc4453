/*
 * Holds the outcome of resolution. When the report is created verbose, each plan logs one line as
 * its resolution ends: the element, then its nature in brackets. The plan passed to setMainPlan is
 * logged as "resolved main" instead of "resolved".
 */
package dorriria.core;

import dorriria.api.log.ILogger;

/**
 * What the resolution found; in verbose mode each resolved element is logged.
 */
public class BuildResolutionReport {

    private final boolean verbose;
    private BuildPlan mainPlan;

    private BuildResolutionReport(boolean verbose) {
        this.verbose = verbose;
    }

    public static BuildResolutionReport newReport(boolean verbose) {
        return new BuildResolutionReport(verbose);
    }

    public void setMainPlan(BuildPlan mainPlan) {
        this.mainPlan = mainPlan;
    }

    void resolved(BuildPlan plan, ILogger logger) {
        if (verbose) {
            logger.log((plan == mainPlan ? "resolved main " : "resolved ") + plan.cElement + " (" + plan.element.nature + ")");
        }
    }
}
