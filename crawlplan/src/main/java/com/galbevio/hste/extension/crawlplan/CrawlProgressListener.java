/*
 * Defines the callbacks a crawl run reports progress through: free-text messages at three levels,
 * plus one call per executed operation with its final status. It also supplies two ready
 * implementations, one printing to the console and one discarding everything.
 */
package com.galbevio.hste.extension.crawlplan;

/**
 * Receives progress of a crawl plan execution.
 */
public interface CrawlProgressListener {

    void info(String message);

    void warn(String message);

    void error(String message);

    /**
     * statusCode is 0 when the operation failed or its response was rejected.
     */
    void operationExecuted(String operationId, int statusCode);

    /**
     * Prints progress to the console; errors go to stderr.
     */
    class ConsoleLogger implements CrawlProgressListener {
        @Override
        public void info(String message) {
            System.out.println("[INFO] " + message);
        }

        @Override
        public void warn(String message) {
            System.out.println("[WARN] " + message);
        }

        @Override
        public void error(String message) {
            System.err.println("[ERROR] " + message);
        }

        @Override
        public void operationExecuted(String operationId, int statusCode) {
            // A failed or rejected operation prints as "-> 0", since its status arrives as 0.
            System.out.println("[OPERATION] " + operationId + " -> " + statusCode);
        }
    }

    /**
     * Discards all progress.
     */
    class NoOp implements CrawlProgressListener {
        /**
         * The empty bodies let a caller extend this class and override only the callbacks it cares
         * about, as the run tests do with operationExecuted.
         */
        @Override
        public void info(String message) {
        }

        @Override
        public void warn(String message) {
        }

        @Override
        public void error(String message) {
        }

        @Override
        public void operationExecuted(String operationId, int statusCode) {
        }
    }
}
