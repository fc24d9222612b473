package text;

import java.io.IOException;
import java.util.List;

import functions.UnaryFunction;

/**
 * Static pass-through facade. Every method forwards its arguments, in the same order and
 * unchanged, to a Kotlin helper and returns its result as is. Parameter names here do not change
 * what the callee does with each position.
 */
public abstract class StringHelpers extends StringsBase {

	public static boolean matchesRegion(CharSequence thisRegion, CharSequence other, boolean ignoreCase, int thisStart, Object object) {
		return StringSearchKt.matchesRegion(thisRegion, other, ignoreCase, thisStart, object);
	}

	/**
	 * The call is qualified on purpose. This static method hides the inherited one with the same
	 * signature, so an unqualified call would recurse into itself until the stack overflows.
	 */
	public static String dropFirstChars(String s, int count) {
		return StringsBase.dropFirstChars(s, count);
	}

	/**
	 * Qualified for the same reason as dropFirstChars: an unqualified call would recurse into
	 * itself.
	 */
	public static String takeLastChars(String s, int count) {
		return StringsBase.takeLastChars(s, count);
	}

	public static int indexOfChar(CharSequence text, char ch, int startIndex, boolean ignoreCase, int direction, Object object) {
		return StringSearchKt.indexOfChar(text, ch, startIndex, ignoreCase, direction, object);
	}

	public static int indexOfString(CharSequence text, String value, int startIndex, boolean ignoreCase, int direction, Object object) {
		return StringSearchKt.indexOfString(text, value, startIndex, ignoreCase, direction, object);
	}

	public static int lastIndexOfChar(CharSequence text, char ch, int startIndex, boolean ignoreCase, int direction, Object object) {
		return StringSearchKt.lastIndexOfChar(text, ch, startIndex, ignoreCase, direction, object);
	}

	public static int lastIndexOfString(CharSequence text, String value, int startIndex, boolean ignoreCase, int direction, Object object) {
		return StringSearchKt.lastIndexOfString(text, value, startIndex, ignoreCase, direction, object);
	}

	public static String removeSuffix(String text, CharSequence suffix) {
		return StringSearchKt.removeSuffix(text, suffix);
	}

	/**
	 * Declares IOException because writing to an Appendable can throw it, and this method passes
	 * it on rather than catching it.
	 */
	public static void appendElement(Appendable appendableTo, Object element, UnaryFunction transformer) throws IOException {
		AppendableKt.appendElement(appendableTo, element, transformer);
	}

	public static String removePrefix(String text, CharSequence prefix) {
		return StringSearchKt.removePrefix(text, prefix);
	}

	public static String substringBefore(String text, String delimiter, int missingDelimiterValue, Object convertErrors) {
		return StringAffixKt.substringBefore(text, delimiter, missingDelimiterValue, convertErrors);
	}

	/**
	 * Returns a boxed Long so the result can be null. Callers must check for null before unboxing.
	 */
	public static Long toLongOrNull(String str) {
		return StringNumberKt.toLongOrNull(str);
	}

	/**
	 * Returns a raw List, so the element type is not checked at compile time. Callers must cast
	 * each element.
	 */
	public static List splitByChars(CharSequence str, char[] delimiters, boolean ignoreCase, int limit, int direction, Object object) {
		return StringSearchKt.splitByChars(str, delimiters, ignoreCase, limit, direction, object);
	}

	public static List splitByStrings(CharSequence str, String[] delimiters, boolean ignoreCase, int limit, int direction, Object object) {
		return StringSearchKt.splitByStrings(str, delimiters, ignoreCase, limit, direction, object);
	}

	public static boolean startsWithOption(String str, String prefix, boolean ignoreCase, int direction, Object object) {
		return StringMatchKt.startsWithOption(str, prefix, ignoreCase, direction, object);
	}

	public static boolean hasPrefix(String str, String prefix, boolean ignoreCase) {
		return StringMatchKt.hasPrefix(str, prefix, ignoreCase);
	}

	public static boolean isBlankText(CharSequence str) {
		return StringMatchKt.isBlankText(str);
	}

	public static String replaceChar(String str, char older, char newer, boolean ignoreCase, int direction, Object object) {
		return StringMatchKt.replaceChar(str, older, newer, ignoreCase, direction, object);
	}

	public static String replaceString(String str, String older, String newer, boolean ignoreCase, int direction, Object object) {
		return StringMatchKt.replaceString(str, older, newer, ignoreCase, direction, object);
	}

	public static String takeBeforeChar(String str, char delimiter, String missingDelimiterValue, int whatever, Object object) {
		return StringSearchKt.takeBeforeChar(str, delimiter, missingDelimiterValue, whatever, object);
	}

	public static String takeBeforeString(String str, String delimiter, String missingDelimiterValue, int whatever, Object object) {
		return StringSearchKt.takeBeforeString(str, delimiter, missingDelimiterValue, whatever, object);
	}

	public static String replaceFirstString(String str, String older, String newer, boolean ignoreCase, int direction, Object object) {
		return StringMatchKt.replaceFirstString(str, older, newer, ignoreCase, direction, object);
	}

	public static boolean endsWithIgnoreCase(String str, String s, int what, boolean ignoreCase) {
		return StringMatchKt.endsWithIgnoreCase(str, s, what, ignoreCase);
	}

	public static String takeAfterChar(String str, char delimiter, String missingDelimiterValue, int whatever, Object object) {
		return StringSearchKt.takeAfterChar(str, delimiter, missingDelimiterValue, whatever, object);
	}

	public static boolean endsWithSuffix(String str, String s, boolean ignoreCase) {
		return StringMatchKt.endsWithSuffix(str, s, ignoreCase);
	}

	public static boolean indexOfSubstring(String str, String other, int direction, boolean startIndex, int what, Object object) {
		return StringMatchKt.indexOfSubstring(str, other, direction, startIndex, what, object);
	}

	public static String replaceFirstPlain(String str, String oldValue, String newValue) {
		return StringSearchKt.replaceFirstPlain(str, oldValue, newValue);
	}

	public static boolean containsAny(String str, String other, boolean ignoreCase, int startIndex, Object what) {
		return StringMatchKt.containsAny(str, other, ignoreCase, startIndex, what);
	}

	public static String takeAfterDelimiterChar(String str, char delimiter, String missingDelimiterValue, int delimiterOffset, Object object) {
		return StringSearchKt.takeAfterDelimiterChar(str, delimiter, missingDelimiterValue, delimiterOffset, object);
	}

	public static String takeAfterDelimiter(String str, String delimiter, String missingDelimiterValue, int delimiterOffset, Object object) {
		return StringSearchKt.takeAfterDelimiter(str, delimiter, missingDelimiterValue, delimiterOffset, object);
	}

	public static String substringAfterLast(String str, String delimiter, String missingDelimiterValue, int whatever, Object convertErrors) {
		return StringSearchKt.substringAfterLast(str, delimiter, missingDelimiterValue, whatever, convertErrors);
	}

	public static boolean containsChar(CharSequence str, char s, boolean ignoreCase, int startIndex, Object what) {
		return StringSearchKt.containsChar(str, s, ignoreCase, startIndex, what);
	}

	/**
	 * Returns a CharSequence, not a String. Callers needing a String must convert it.
	 */
	public static CharSequence trimEnd(CharSequence str) {
		return StringSearchKt.trimEnd(str);
	}

}
