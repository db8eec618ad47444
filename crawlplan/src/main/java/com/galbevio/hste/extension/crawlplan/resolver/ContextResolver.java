package com.galbevio.hste.extension.crawlplan.resolver;

import com.galbevio.hste.extension.crawlplan.execution.ExecutionContext;

/**
 * Resolves context paths to their values using the execution context.
 */
public class ContextResolver {

    private final ExecutionContext context;

    public ContextResolver(ExecutionContext context) {
        this.context = context;
    }

    /**
     * Resolve a context path to its value.
     * @param path Context path (e.g., "plan_variables.api_token")
     * @return Resolved value as returned by the execution context
     */
    public Object resolve(String path) {
        // Passes the path through unchanged; whatever the execution context returns, null
        // included, goes back to the caller as is.
        return context.resolveContextPath(path);
    }
}
