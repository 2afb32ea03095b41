// Stand-in for the framework's request parameter rule (com.adventnet.iam.security.ParameterRule).
package com.adventnet.iam.security;

/** What a request parameter may hold: its name, pattern, occurrences, length, type and default. */
public class ParameterRule {

    private final String name;
    private final String regex;
    private final int minOccurrences;
    private final int maxOccurrences;
    private final int minLength;
    private final int maxLength;
    private final String type;
    private final String defaultValue;

    public ParameterRule(String name, String regex, int minOccurrences, int maxOccurrences, int minLength, int maxLength,
            String type, String defaultValue) {
        this.name = name;
        this.regex = regex;
        this.minOccurrences = minOccurrences;
        this.maxOccurrences = maxOccurrences;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.type = type;
        this.defaultValue = defaultValue;
    }
}
