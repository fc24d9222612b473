/*
 * Thin wrappers that forward to Kotlin's string functions after replacing any masked argument with
 * its default. The masked and plain forms keep no state, so they can be called in any order.
 */
package text;

import java.util.List;

import kotlin.text.StringsKt;

/**
 * Search, split and substring helpers. Methods ending in (int mask, Object marker) take a
 * default-argument mask: bit 1 << i set means parameter i after the receiver takes its default
 * (start index 0, or the last index when searching backwards; ignoreCase false; limit 0, no limit;
 * the missing-delimiter value is the receiver itself). The marker is unused.
 */
final class StringSearchKt {

    private StringSearchKt() {
    }

    /**
     * Whether other occurs anywhere in text.
     */
    static boolean containsText(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        // Only bit 2 (ignoreCase) is read here, so with mask 2 an ignoreCase of true is treated as
        // false.
        return StringsKt.contains(text, other, (mask & 2) == 0 && ignoreCase);
    }

    static int indexOfChar(CharSequence text, char ch, int startIndex, boolean ignoreCase, int mask, Object marker) {
        // Bit 2 resets the start index to 0 and bit 4 drops ignoreCase. For example, mask 6 with
        // startIndex 5 and ignoreCase true searches case-sensitively from index 0.
        return StringsKt.indexOf(text, ch, (mask & 2) != 0 ? 0 : startIndex, (mask & 4) == 0 && ignoreCase);
    }

    static int indexOfString(CharSequence text, String value, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.indexOf(text, value, (mask & 2) != 0 ? 0 : startIndex, (mask & 4) == 0 && ignoreCase);
    }

    static int lastIndexOfChar(CharSequence text, char ch, int startIndex, boolean ignoreCase, int mask, Object marker) {
        // With bit 2 set, the search starts at the last index, which is length minus one; for an
        // empty text that is -1.
        return StringsKt.lastIndexOf(text, ch, (mask & 2) != 0 ? text.length() - 1 : startIndex, (mask & 4) == 0 && ignoreCase);
    }

    static int lastIndexOfString(CharSequence text, String value, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.lastIndexOf(text, value, (mask & 2) != 0 ? text.length() - 1 : startIndex, (mask & 4) == 0 && ignoreCase);
    }

    /**
     * Returns text unchanged when it does not end with suffix.
     */
    static String removeSuffix(String text, CharSequence suffix) {
        return StringsKt.removeSuffix(text, suffix);
    }

    static String removePrefix(String text, CharSequence prefix) {
        return StringsKt.removePrefix(text, prefix);
    }

    static List splitByChars(CharSequence str, char[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        // Here bit 2 is ignoreCase and bit 4 is limit; a masked limit becomes 0, which splits with
        // no cap.
        return StringsKt.split(str, delimiters, (mask & 2) == 0 && ignoreCase, (mask & 4) != 0 ? 0 : limit);
    }

    static List splitByStrings(CharSequence str, String[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        // Same masking as splitByChars, but each delimiter is a whole string.
        return StringsKt.split(str, delimiters, (mask & 2) == 0 && ignoreCase, (mask & 4) != 0 ? 0 : limit);
    }

    static String takeBeforeChar(String str, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        // A masked missing-delimiter value becomes str itself. For example, "a.b" with '.' gives
        // "a", and "ab" with mask 2 gives "ab".
        return StringsKt.substringBefore(str, delimiter, (mask & 2) != 0 ? str : missingDelimiterValue);
    }

    static String takeBeforeString(String str, String delimiter, String missingDelimiterValue, int mask, Object marker) {
        return StringsKt.substringBefore(str, delimiter, (mask & 2) != 0 ? str : missingDelimiterValue);
    }

    static String takeAfterChar(String str, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        return StringsKt.substringAfter(str, delimiter, (mask & 2) != 0 ? str : missingDelimiterValue);
    }

    static String takeAfterDelimiterChar(String str, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        // Identical to takeAfterChar; it only forwards the call.
        return takeAfterChar(str, delimiter, missingDelimiterValue, mask, marker);
    }

    static String takeAfterDelimiter(String str, String delimiter, String missingDelimiterValue, int mask, Object marker) {
        return StringsKt.substringAfter(str, delimiter, (mask & 2) != 0 ? str : missingDelimiterValue);
    }

    static String substringAfterLast(String str, String delimiter, String missingDelimiterValue, int mask, Object marker) {
        // Splits at the last delimiter, so "a.b.c" with "." gives "c".
        return StringsKt.substringAfterLast(str, delimiter, (mask & 2) != 0 ? str : missingDelimiterValue);
    }

    /**
     * str with the first occurrence of oldValue (matched literally, case-sensitive) replaced by
     * newValue.
     */
    static String replaceFirstPlain(String str, String oldValue, String newValue) {
        // Passing false keeps the match case-sensitive, and there is no mask to change that.
        return StringsKt.replaceFirst(str, oldValue, newValue, false);
    }

    static boolean containsChar(CharSequence str, char c, boolean ignoreCase, int mask, Object marker) {
        // Char form of containsText, with the same single ignoreCase bit.
        return StringsKt.contains(str, c, (mask & 2) == 0 && ignoreCase);
    }

    /**
     * str without trailing whitespace.
     */
    static CharSequence trimEnd(CharSequence str) {
        return StringsKt.trimEnd(str);
    }
}
