package com.galbevio.hste.extension.crawlplan.resolver;

import com.galbevio.hste.extension.crawlplan.execution.ExecutionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main entry point for resolving variables in the crawl plan.
 * Handles both context paths ({{context.*}}) and faker expressions ({{faker.*}}).
 */
public class VariableResolver {

    private static final Logger LOGGER = LogManager.getLogger(VariableResolver.class);

    /**
     * The reluctant .+? makes "{{a}} and {{b}}" two matches rather than one spanning both; "{{}}"
     * never matches and stays literal.
     */
    private static final Pattern TEMPLATE_PATTERN = Pattern.compile("\\{\\{(.+?)\\}\\}");

    private final ContextResolver contextResolver;
    private final FakerDataGenerator fakerGenerator;

    public VariableResolver(ExecutionContext context) {
        this.contextResolver = new ContextResolver(context);
        this.fakerGenerator = new FakerDataGenerator();
    }

    /**
     * Resolve a value that may contain template variables.
     * Handles strings, maps, and lists recursively.
     *
     * @param value The value to resolve
     * @return Resolved value with all templates replaced
     */
    public Object resolveValue(Object value) {
        if (value == null) {
            return null;
        }

        // Only strings, maps and lists are walked; numbers, booleans and other objects are
        // returned unchanged.
        if (value instanceof String) {
            return resolveString((String) value);
        }

        if (value instanceof Map) {
            return resolveMap((Map<?, ?>) value);
        }

        if (value instanceof List) {
            return resolveList((List<?>) value);
        }

        // Primitive types return as-is
        return value;
    }

    /**
     * Resolve a value that may be a list of fallback values.
     * If the input is a List, tries each value in order until one resolves successfully.
     * If the input is not a List, resolves it normally.
     *
     * This method is useful for supporting multiple fallback values in YAML configurations:
     * <pre>
     * plan_variables:
     *   user_name: ["{{faker.name}}", "{{faker.word}}", "default_user"]
     * </pre>
     *
     * @param value The value to resolve (may be a list of fallbacks)
     * @return First successfully resolved value, or null if all fail
     */
    public Object resolveWithFallback(Object value) {
        if (value == null) {
            return null;
        }

        // If it's a list, try each value in order until one resolves
        if (value instanceof List<?>) {
            List<?> list = (List<?>) value;

            for (Object element : list) {
                Object resolved = resolveValue(element);
                // A candidate fails only if it resolves to null or a blank string. Embedded
                // templates never give null: "id-{{faker.bad}}" becomes "id-" and is accepted.
                if (resolved != null) {
                    // Check if it's a non-null, non-empty string
                    if (resolved instanceof String) {
                        String str = (String) resolved;
                        if (!str.trim().isEmpty()) {
                            LOGGER.debug("Resolved with fallback: {} -> {}", element, resolved);
                            return resolved;
                        }
                    } else {
                        // For non-String types, any non-null value is valid
                        LOGGER.debug("Resolved with fallback: {} -> {}", element, resolved);
                        return resolved;
                    }
                }
            }

            // All values in the list failed to resolve
            LOGGER.debug("All fallback values failed to resolve for list: {}", list);
            // Also reached for an empty list.
            return null;
        }

        // Not a list, just resolve normally
        return resolveValue(value);
    }

    /**
     * Resolve a string that may contain template expressions.
     */
    private Object resolveString(String str) {
        // Blank strings are returned as given, untrimmed.
        if (str == null || str.trim().isEmpty()) {
            return str;
        }

        // Check if the entire string is a single template
        Matcher matcher = TEMPLATE_PATTERN.matcher(str);
        // A whole-string template keeps the resolved type: "{{faker.integer(1, 3)}}" yields an
        // Integer, while "id-{{faker.integer(1, 3)}}" yields a String such as "id-2".
        if (matcher.find() && matcher.start() == 0 && matcher.end() == str.length()) {
            String template = matcher.group(1).trim();
            return resolveTemplate(template);
        }

        // Otherwise, replace templates within the string
        matcher.reset();
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String template = matcher.group(1).trim();
            Object resolved = resolveTemplate(template);
            // Unresolved templates become empty text; quoteReplacement keeps $ and \ in values
            // literal instead of group references.
            String replacement = resolved != null ? resolved.toString() : "";
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);

        return result.toString();
    }

    /**
     * Resolve a template expression (without {{}}).
     */
    private Object resolveTemplate(String template) {
        // Prefixes are case-sensitive; the template was trimmed, so "{{ context.x }}" works.
        if (template.startsWith("context.")) {
            String contextPath = template.substring("context.".length());
            return contextResolver.resolve(contextPath);
        }

        if (template.startsWith("faker.")) {
            String fakerExpression = template.substring("faker.".length());
            return fakerGenerator.generate(fakerExpression);
        }

        LOGGER.warn("Unknown template type: {}", template);
        return null;
    }

    /**
     * Resolve a map by resolving all values; keys are converted to strings.
     */
    public Map<String, Object> resolveMap(Map<?, ?> map) {
        if (map == null) {
            return null;
        }

        Map<String, Object> resolved = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys are stringified; a null key throws, and keys with equal string forms collapse,
            // the last iterated winning. The result is a new HashMap, so key order is not kept.
            String key = entry.getKey().toString();
            Object value = entry.getValue();
            resolved.put(key, resolveValue(value));
        }
        return resolved;
    }

    /**
     * Resolve a map with fallback support. Each value that is a List will be resolved
     * using fallback logic (try each element until one succeeds).
     *
     * @param map The map to resolve (plan_variables)
     * @return Map with fallback values resolved
     */
    public Map<String, Object> resolveMapWithFallback(Map<?, ?> map) {
        if (map == null) {
            return null;
        }

        Map<String, Object> resolved = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = entry.getKey().toString();
            Object value = entry.getValue();
            // Non-list values resolve as in resolveValue; list values become the first usable
            // element or null.
            resolved.put(key, resolveWithFallback(value));
        }
        return resolved;
    }

    /**
     * Resolve a value using the fallback at a specific index.
     * If the value is a list and an index is given for the parameter, only the element
     * at that index is resolved. Otherwise normal fallback resolution is used.
     *
     * @param value The value to resolve (may be a list of fallbacks)
     * @param paramName The parameter name (e.g., "plan_variables.user_name")
     * @param fallbackIndices Map of parameter names to fallback indices
     * @return Resolved value at the index, or the result of normal fallback resolution
     */
    @SuppressWarnings("unchecked")
    public Object resolveWithFallbackIndex(Object value, String paramName,
                                            Map<String, Integer> fallbackIndices) {
        if (value == null) {
            return null;
        }

        // If we have a fallback index for this parameter, use that index
        if (value instanceof List && fallbackIndices != null && fallbackIndices.containsKey(paramName)) {
            List<?> list = (List<?>) value;
            // Unboxing throws if the map holds the name with a null value.
            int index = fallbackIndices.get(paramName);

            // Validate index
            if (index >= 0 && index < list.size()) {
                Object element = list.get(index);
                // The chosen element is returned even if null or blank; other elements are not
                // tried.
                Object resolved = resolveValue(element);

                LOGGER.debug("Resolved {} at index {} -> {}", paramName, index, resolved);
                return resolved;
            } else {
                // An out-of-range index falls through to ordinary fallback resolution below.
                LOGGER.warn("Fallback index {} out of bounds for parameter {} (list size: {})",
                            index, paramName, list.size());
            }
        }

        // Fallback to normal resolution without index
        return resolveWithFallback(value);
    }

    /**
     * Resolve a map with fallback indices support.
     *
     * @param map The map to resolve (plan_variables)
     * @param fallbackIndices Map of parameter names to fallback indices
     * @return Map with resolved values
     */
    public Map<String, Object> resolveMapWithFallbackIndices(Map<?, ?> map,
                                                             Map<String, Integer> fallbackIndices) {
        if (map == null) {
            return null;
        }

        Map<String, Object> resolved = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = entry.getKey().toString();
            Object value = entry.getValue();
            // The map key itself is the lookup name, so fallbackIndices must use the same strings
            // as this map's keys.
            resolved.put(key, resolveWithFallbackIndex(value, key, fallbackIndices));
        }
        return resolved;
    }

    /**
     * Resolve a list by resolving all elements.
     */
    public List<Object> resolveList(List<?> list) {
        if (list == null) {
            return null;
        }

        List<Object> resolved = new ArrayList<>();
        for (Object element : list) {
            // Order is kept; null elements stay null.
            resolved.add(resolveValue(element));
        }
        return resolved;
    }
}
