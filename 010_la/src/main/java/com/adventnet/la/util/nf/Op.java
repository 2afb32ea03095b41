package com.adventnet.la.util.nf;

/**
 * The comparators of an alert criteria (the COMPARATOR of LAExpression) and their codes:
 * = 1, != 2, &gt; 3, &lt; 4, &lt;= 5, &gt;= 6, starts with 7, ends with 8, contains 9,
 * not contains 10, is 11, isn't 12.
 */
public class Op {

	public static final int EQUAL = 1, NOT_EQUAL = 2, GREATER = 3, LESS = 4, LESS_EQUAL = 5,
			GREATER_EQUAL = 6, STARTS_WITH = 7, ENDS_WITH = 8, CONTAINS = 9, NOT_CONTAINS = 10,
			IS = 11, IS_NOT = 12;

	private static final String[] WORDS = {null, "=", "!=", ">", "<", "<=", ">=", "starts with",
			"ends with", "contains", "not contains", "is", "isn't"};

	/** The code of a comparator word or its short form (&gt;*, *&lt;, *, !*); any other text is "=". */
	public static int op(String comparator) {
		String word = comparator == null ? "" : comparator.trim();
		if (">*".equals(word)) {
			return STARTS_WITH;
		} else if ("*<".equals(word)) {
			return ENDS_WITH;
		} else if ("*".equals(word)) {
			return CONTAINS;
		} else if ("!*".equals(word)) {
			return NOT_CONTAINS;
		}
		for (int code = 1; code < WORDS.length; code++) {
			if (WORDS[code].equals(word)) {
				return code;
			}
		}
		return EQUAL;
	}

	/** The comparator word of a code. */
	public static String op(int code) {
		return code > 0 && code < WORDS.length ? WORDS[code] : String.valueOf(code);
	}
}
