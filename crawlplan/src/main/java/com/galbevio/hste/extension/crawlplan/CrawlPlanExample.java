/*
 * Runs a crawl plan from the command line: main reads a plan file path and a base URL, loads the
 * plan model from that file, runs it through a new executor with a console progress listener and
 * prints the summary counts it returns. The exit code is 0 only when the cluster and operation
 * success counts both equal their totals. It is 1 on missing arguments, partial failure or any
 * exception raised while loading or executing. executeSilently follows the same load-then-execute
 * path with a NoOp listener and returns the summary instead of printing or exiting.
 * CustomProgressListener shows a listener that prefixes each callback's message.
 */
package com.galbevio.hste.extension.crawlplan;

import com.galbevio.hste.extension.crawlplan.execution.CrawlPlanExecutor;
import com.galbevio.hste.extension.crawlplan.model.CrawlPlanModel;

import java.io.File;

/**
 * Example class demonstrating how to use the crawl plan execution engine.
 *
 * This is a standalone example that can be run from command line or used as
 * reference for integration.
 */
public class CrawlPlanExample {

    /**
     * Example main method to demonstrate crawl plan execution.
     *
     * Usage: CrawlPlanExample <crawl-plan-file> <base-url>
     */
    public static void main(String[] args) {
        // Both positional arguments are required, and any arguments after the second are ignored.
        if (args.length < 2) {
            System.err.println("Usage: CrawlPlanExample <crawl-plan.json> <base-url>");
            System.err.println("Example: CrawlPlanExample /path/to/plan.json https://api.example.com");
            System.exit(1);
        }

        String planFile = args[0];
        String baseUrl = args[1];

        try {
            // 1. Load crawl plan model
            System.out.println("Loading crawl plan from: " + planFile);
            CrawlPlanModel plan = CrawlPlanModel.fromFile(new File(planFile));
            System.out
                    .println("Loaded plan: " + plan.getMetadata().getApiName() + " v" + plan.getMetadata().getVersion());
            System.out.println("Clusters: " + plan.getResourceClusters().size());
            System.out.println("Total operations: " + plan.getTotalOperations());
            System.out.println();

            // 2. Create executor
            CrawlPlanExecutor executor = new CrawlPlanExecutor();

            // 3. Execute plan
            System.out.println("Executing crawl plan against: " + baseUrl);
            System.out.println("=".repeat(80));

            // The returned summary's counters feed both the report below and the exit code.
            CrawlPlanExecutor.ExecutionSummary summary = executor.execute(plan, baseUrl, null,
                    new CrawlProgressListener.ConsoleLogger());

            // 4. Display results
            System.out.println();
            System.out.println("=".repeat(80));
            System.out.println("Execution Summary:");
            // durationMs is divided by 1000.0 so the value stays fractional, e.g. 2500 ms prints
            // as 2.5 seconds.
            System.out.println("  Duration: " + (summary.durationMs / 1000.0) + " seconds");
            System.out.println("  Clusters: " + summary.successfulClusters + "/" + summary.totalClusters + " successful");
            System.out.println("  Operations: " + summary.successfulOperations + "/" + summary.totalOperations + " successful");

            // Both ratios must be complete, e.g. 3/3 clusters with 9/10 operations still takes the
            // failure branch and exits with 1.
            if (summary.successfulClusters == summary.totalClusters
                    && summary.successfulOperations == summary.totalOperations) {
                System.out.println("\nAll operations completed successfully!");
                System.exit(0);
            } else {
                System.err.println("\nSome operations failed. Check the logs above for details.");
                System.exit(1);
            }

        } catch (Exception e) {
            // Reached for failures in loading the plan file as well as in execution; the message
            // and stack trace go to stderr before exiting with 1.
            System.err.println("Error executing crawl plan: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Example of executing plan without console output.
     */
    public static CrawlPlanExecutor.ExecutionSummary executeSilently(File planFile, String baseUrl) throws Exception {
        CrawlPlanModel plan = CrawlPlanModel.fromFile(planFile);
        CrawlPlanExecutor executor = new CrawlPlanExecutor();
        // Exceptions from loading or executing propagate to the caller, and the NoOp listener is
        // passed where main uses the console logger.
        return executor.execute(plan, baseUrl, null, new CrawlProgressListener.NoOp());
    }

    /**
     * Example of using a custom progress listener.
     */
    public static class CustomProgressListener implements CrawlProgressListener {
        @Override
        public void info(String message) {
            // Custom logging logic
            System.out.println("[CUSTOM-INFO] " + message);
        }

        @Override
        public void warn(String message) {
            System.out.println("[CUSTOM-WARN] " + message);
        }

        @Override
        public void error(String message) {
            // Only error messages go to stderr; the other three callbacks print to stdout.
            System.err.println("[CUSTOM-ERROR] " + message);
        }

        /**
         * Prints each executed operation's id with the status code it was given.
         */
        @Override
        public void operationExecuted(String operationId, int statusCode) {
            // Track specific operations
            System.out.println("[CUSTOM-OPERATION] Executed " + operationId + " with status " + statusCode);
        }
    }
}
