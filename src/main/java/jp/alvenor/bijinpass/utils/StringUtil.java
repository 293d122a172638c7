package jp.alvenor.bijinpass.utils;

import java.util.regex.Pattern;

/**
 * Util class for string.
 */
public final class StringUtil {

	/**
	 * Compiled once; matches empty strings and whitespace-only strings.
	 */
	private static final Pattern BLANK = Pattern.compile("^\\s*$");

	/**
	 * To hide default constructor.
	 */
	private StringUtil() {
	}

	/**
     * Returns a string joined all tags with delimiter .
	 * @param tag a string list
	 * @param delimiter character
	 * @return joined string
	 */
	public static String join(final String[] tag, final String delimiter) {
		// A null array throws, and null elements are appended as "null".
		StringBuilder builder = new StringBuilder();
		for (String text : tag) {
			append(builder, text, delimiter);
		}
		return builder.toString();
	}

	/**
     * Append text to string builder.
	 * 
	 * @param builder string builder
	 * @param text text
	 * @param delimiter delimiter
	 */
	private static void append(final StringBuilder builder, final String text, final String delimiter) {
		// The delimiter is added only once the builder has content, so an empty first element
		// swallows it: join({"", "a"}, ",") gives "a", not ",a".
		builder.append(builder.length() == 0 ? "" : delimiter).append(text);
	}

	/**
     * Returns true if the string is null or consists only of whitespace.
	 * <pre>
	 * isBlank("nice day")                         returns false
	 * isBlank(null)                               returns true
	 * isBlank(" ")                                returns true
	 * isBlank("")                                 returns true
	 * </pre>
	 * @param value the string value to check
	 * @return true or false
	 */
	public static boolean isBlank(final String value) {
		return value == null || BLANK.matcher(value).matches();
	}
}
