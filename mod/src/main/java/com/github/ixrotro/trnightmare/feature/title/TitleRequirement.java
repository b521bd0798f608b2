package com.github.ixrotro.trnightmare.feature.title;

import java.util.Map;

/**
 * One acquisition requirement of a title: its type (see {@link TitleRequirementSpecs}) and its string
 * parameters by key.
 */
public record TitleRequirement(String type, Map<String, String> parameters) {
    public TitleRequirement {
        parameters = Map.copyOf(parameters);
    }

    /** The parameter's text, or "" when absent. */
    public String parameter(String key) {
        return parameters.getOrDefault(key, "");
    }

    public int intParameter(String key, int fallback) {
        try {
            return Integer.parseInt(parameter(key).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public double doubleParameter(String key, double fallback) {
        try {
            return Double.parseDouble(parameter(key).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
