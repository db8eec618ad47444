package com.galbevio.hste.extension.crawlplan.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds user-provided values for global parameters.
 */
public class GlobalParameterValues {

    /**
     * Keys are parameter names. setValue can store null, which hasValue treats as absent.
     */
    private final Map<String, String> values;

    public GlobalParameterValues() {
        this.values = new HashMap<>();
    }

    public GlobalParameterValues(Map<String, String> values) {
        // Copies the map, so later changes to the caller's map do not show up here.
        this.values = new HashMap<>(values);
    }

    /**
     * Validates that all required (non-derivable) parameters are present and that provided values match their types.
     *
     * @param globalParameters The global parameters from crawl plan
     * @throws IllegalArgumentException if any required parameter is missing or a value has the wrong type
     */
    public void validate(GlobalParameters globalParameters) {
        if (globalParameters == null || globalParameters.getParameters() == null) {
            // A null definition list means validation always passes.
            return; // No parameters to validate
        }

        List<String> errors = new ArrayList<>();
        List<String> missingRequired = new ArrayList<>();

        for (GlobalParameter param : globalParameters.getParameters()) {
            String paramName = param.getName();
            Boolean isDerivable = param.getIsDerivable();

            // Check required (non-derivable) parameters
            if (isDerivable != null && !isDerivable) {
                if (!values.containsKey(paramName) || values.get(paramName) == null ||
                    values.get(paramName).trim().isEmpty()) {
                    missingRequired.add(paramName);
                }
            }

            // Validate type if value is provided
            if (values.containsKey(paramName) && values.get(paramName) != null) {
                String value = values.get(paramName);
                String paramType = param.getParamType();

                if (paramType != null) {
                    String typeError = validateType(paramName, value, paramType);
                    if (typeError != null) {
                        errors.add(typeError);
                    }
                }
            }
        }

        // All problems are collected first, so one exception lists every missing name and every
        // type error.
        if (!missingRequired.isEmpty() || !errors.isEmpty()) {
            StringBuilder errorMsg = new StringBuilder("Global parameter validation failed:\n");

            if (!missingRequired.isEmpty()) {
                errorMsg.append("  Missing required parameters: ").append(missingRequired).append("\n");
                // The recommendation is added only when something is missing, not for type errors
                // alone.
                if (globalParameters.getRecommendation() != null) {
                    errorMsg.append("  Recommendation: ").append(globalParameters.getRecommendation()).append("\n");
                }
            }

            if (!errors.isEmpty()) {
                errorMsg.append("  Type validation errors:\n");
                for (String error : errors) {
                    errorMsg.append("    - ").append(error).append("\n");
                }
            }

            throw new IllegalArgumentException(errorMsg.toString());
        }
    }

    /**
     * Validates that a parameter value matches its expected type.
     *
     * @param paramName The parameter name (for error messages)
     * @param value The parameter value
     * @param paramType The expected type (integer, number, boolean, string)
     * @return Error message if validation fails, null otherwise
     */
    private String validateType(String paramName, String value, String paramType) {
        try {
            return switch (paramType.toLowerCase()) {
                case "integer" -> {
                    // The value is not trimmed, so " 5" fails. "2147483648" overflows int and
                    // fails too.
                    Integer.parseInt(value);
                    yield null;
                }
                case "number" -> {
                    // parseDouble trims whitespace and accepts forms such as "1e3", "NaN" and
                    // "Infinity".
                    Double.parseDouble(value);
                    yield null;
                }
                case "boolean" -> {
                    // Any case of true or false passes, but "1" and "yes" do not.
                    String lowerValue = value.toLowerCase();
                    if (!lowerValue.equals("true") && !lowerValue.equals("false")) {
                        yield String.format("Parameter '%s' expects boolean (true/false), got: %s", paramName, value);
                    }
                    yield null;
                }
                case "string" -> null; // All values are valid strings
                default -> null; // Unknown type, accept it
            };
        } catch (NumberFormatException e) {
            // Catches parse failures from both integer and number. The message shows the type as
            // it was written.
            return String.format("Parameter '%s' expects %s, got: %s", paramName, paramType, value);
        }
    }

    public String getValue(String paramName) {
        return values.get(paramName);
    }

    public void setValue(String paramName, String value) {
        values.put(paramName, value);
    }

    public Map<String, String> getValues() {
        // A read-only view that still reflects later setValue calls.
        return Collections.unmodifiableMap(values);
    }

    public boolean hasValue(String paramName) {
        // Blank strings count as present here, unlike in validate.
        return values.containsKey(paramName) && values.get(paramName) != null;
    }

    @Override
    public String toString() {
        return "GlobalParameterValues{" +
                "values=" + values +
                '}';
    }
}
