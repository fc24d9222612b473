/*
 * Static Java entry points for string search, matching, splitting, affix, replacement and number
 * parsing, each forwarding its arguments unchanged to a function in StringSearchKt, StringMatchKt,
 * StringAffixKt, StringNumberKt, AppendableKt or the StringsBase superclass and returning that
 * result as is. No method adds checks, conversions or state of its own, so behavior on null, empty
 * or out-of-range input is whatever the target function does. The mask and marker parameters are
 * passed through as given, and callers must supply the values the target functions expect.
 */
package text;

import java.io.IOException;
import java.util.List;

import functions.UnaryFunction;

public abstract class StringHelpers extends StringsBase {

	public static boolean containsText(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
		return StringSearchKt.containsText(text, other, ignoreCase, mask, marker);
	}

	/**
	 * Qualified with StringsBase on purpose: this static method hides the inherited one of the
	 * same signature, so an unqualified call would resolve to itself and recurse until the stack
	 * overflows.
	 */
	public static String dropFirstChars(String s, int count) {
		return StringsBase.dropFirstChars(s, count);
	}

	/**
	 * Same explicit qualification as dropFirstChars, for the same reason.
	 */
	public static String takeLastChars(String s, int count) {
		return StringsBase.takeLastChars(s, count);
	}

	public static int indexOfChar(CharSequence text, char ch, int startIndex, boolean ignoreCase, int mask, Object marker) {
		return StringSearchKt.indexOfChar(text, ch, startIndex, ignoreCase, mask, marker);
	}

	public static int indexOfString(CharSequence text, String value, int startIndex, boolean ignoreCase, int mask, Object marker) {
		return StringSearchKt.indexOfString(text, value, startIndex, ignoreCase, mask, marker);
	}

	public static int lastIndexOfChar(CharSequence text, char ch, int startIndex, boolean ignoreCase, int mask, Object marker) {
		return StringSearchKt.lastIndexOfChar(text, ch, startIndex, ignoreCase, mask, marker);
	}

	public static int lastIndexOfString(CharSequence text, String value, int startIndex, boolean ignoreCase, int mask, Object marker) {
		return StringSearchKt.lastIndexOfString(text, value, startIndex, ignoreCase, mask, marker);
	}

	public static String removeSuffix(String text, CharSequence suffix) {
		return StringSearchKt.removeSuffix(text, suffix);
	}

	/**
	 * Any IOException from the delegate propagates to the caller unchanged.
	 */
	public static void appendElement(Appendable appendableTo, Object element, UnaryFunction transformer) throws IOException {
		AppendableKt.appendElement(appendableTo, element, transformer);
	}

	public static String removePrefix(String text, CharSequence prefix) {
		return StringSearchKt.removePrefix(text, prefix);
	}

	/**
	 * The only method routed to StringAffixKt; unlike takeBeforeString it takes no
	 * missingDelimiterValue argument.
	 */
	public static String substringBefore(String text, String delimiter, int mask, Object marker) {
		return StringAffixKt.substringBefore(text, delimiter, mask, marker);
	}

	/**
	 * The result is a boxed Long, so unboxing it into a long without a null check throws
	 * NullPointerException when it is null.
	 */
	public static Long toLongOrNull(String str) {
		return StringNumberKt.toLongOrNull(str);
	}

	/**
	 * Returns a raw List, so element types are not checked at compile time and callers must cast
	 * each element.
	 */
	public static List splitByChars(CharSequence str, char[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
		return StringSearchKt.splitByChars(str, delimiters, ignoreCase, limit, mask, marker);
	}

	/**
	 * Also a raw List, with the same casting burden as splitByChars.
	 */
	public static List splitByStrings(CharSequence str, String[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
		return StringSearchKt.splitByStrings(str, delimiters, ignoreCase, limit, mask, marker);
	}

	public static boolean startsWithOption(String str, String prefix, boolean ignoreCase, int mask, Object marker) {
		return StringMatchKt.startsWithOption(str, prefix, ignoreCase, mask, marker);
	}

	/**
	 * The short form with no mask or marker; startsWithOption is the variant that takes them.
	 */
	public static boolean hasPrefix(String str, String prefix, boolean ignoreCase) {
		return StringMatchKt.hasPrefix(str, prefix, ignoreCase);
	}

	public static boolean isBlankText(CharSequence str) {
		return StringMatchKt.isBlankText(str);
	}

	public static String replaceChar(String str, char older, char newer, boolean ignoreCase, int mask, Object marker) {
		return StringMatchKt.replaceChar(str, older, newer, ignoreCase, mask, marker);
	}

	public static String replaceString(String str, String older, String newer, boolean ignoreCase, int mask, Object marker) {
		return StringMatchKt.replaceString(str, older, newer, ignoreCase, mask, marker);
	}

	public static String takeBeforeChar(String str, char delimiter, String missingDelimiterValue, int mask, Object marker) {
		return StringSearchKt.takeBeforeChar(str, delimiter, missingDelimiterValue, mask, marker);
	}

	public static String takeBeforeString(String str, String delimiter, String missingDelimiterValue, int mask, Object marker) {
		return StringSearchKt.takeBeforeString(str, delimiter, missingDelimiterValue, mask, marker);
	}

	public static String replaceFirstString(String str, String older, String newer, boolean ignoreCase, int mask, Object marker) {
		return StringMatchKt.replaceFirstString(str, older, newer, ignoreCase, mask, marker);
	}

	public static boolean endsWithIgnoreCase(String str, String suffix, int endIndex, boolean ignoreCase) {
		return StringMatchKt.endsWithIgnoreCase(str, suffix, endIndex, ignoreCase);
	}

	public static String takeAfterChar(String str, char delimiter, String missingDelimiterValue, int mask, Object marker) {
		return StringSearchKt.takeAfterChar(str, delimiter, missingDelimiterValue, mask, marker);
	}

	public static boolean endsWithSuffix(String str, String suffix, boolean ignoreCase) {
		return StringMatchKt.endsWithSuffix(str, suffix, ignoreCase);
	}

	public static boolean startsWithAt(String str, String other, int index, boolean ignoreCase, int mask, Object marker) {
		return StringMatchKt.startsWithAt(str, other, index, ignoreCase, mask, marker);
	}

	/**
	 * Takes no ignoreCase, mask or marker, and calls StringSearchKt rather than StringMatchKt as
	 * replaceFirstString does.
	 */
	public static String replaceFirstPlain(String str, String oldValue, String newValue) {
		return StringSearchKt.replaceFirstPlain(str, oldValue, newValue);
	}

	public static boolean containsAny(String str, String other, boolean ignoreCase, int mask, Object marker) {
		return StringMatchKt.containsAny(str, other, ignoreCase, mask, marker);
	}

	public static String takeAfterDelimiterChar(String str, char delimiter, String missingDelimiterValue, int mask, Object marker) {
		return StringSearchKt.takeAfterDelimiterChar(str, delimiter, missingDelimiterValue, mask, marker);
	}

	public static String takeAfterDelimiter(String str, String delimiter, String missingDelimiterValue, int mask, Object marker) {
		return StringSearchKt.takeAfterDelimiter(str, delimiter, missingDelimiterValue, mask, marker);
	}

	public static String substringAfterLast(String str, String delimiter, String missingDelimiterValue, int mask, Object marker) {
		return StringSearchKt.substringAfterLast(str, delimiter, missingDelimiterValue, mask, marker);
	}

	public static boolean containsChar(CharSequence str, char c, boolean ignoreCase, int mask, Object marker) {
		return StringSearchKt.containsChar(str, c, ignoreCase, mask, marker);
	}

	/**
	 * Returns a CharSequence, so callers needing a String must call toString on the result.
	 */
	public static CharSequence trimEnd(CharSequence str) {
		return StringSearchKt.trimEnd(str);
	}

}
