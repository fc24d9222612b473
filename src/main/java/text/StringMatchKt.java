package text;

import kotlin.text.StringsKt;

/**
 * Prefix, suffix and replace helpers. Methods ending in (int mask, Object marker) take a
 * default-argument mask: bit 1 << i set means parameter i after the receiver takes its default
 * (ignoreCase false). The marker is unused.
 */
final class StringMatchKt {

    private StringMatchKt() {
    }

    static boolean startsWithOption(String str, String prefix, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.startsWith(str, prefix, (mask & 2) == 0 && ignoreCase);
    }

    static boolean hasPrefix(String str, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(str, prefix, ignoreCase);
    }

    static boolean isBlankText(CharSequence str) {
        return StringsKt.isBlank(str);
    }

    static String replaceChar(String str, char older, char newer, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.replace(str, older, newer, (mask & 4) == 0 && ignoreCase);
    }

    static String replaceString(String str, String older, String newer, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.replace(str, older, newer, (mask & 4) == 0 && ignoreCase);
    }

    static String replaceFirstString(String str, String older, String newer, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.replaceFirst(str, older, newer, (mask & 4) == 0 && ignoreCase);
    }

    /**
     * Whether the first endIndex chars of str end with suffix; false when endIndex is out of
     * range.
     */
    static boolean endsWithIgnoreCase(String str, String suffix, int endIndex, boolean ignoreCase) {
        return str.regionMatches(ignoreCase, endIndex - suffix.length(), suffix, 0, suffix.length());
    }

    static boolean endsWithSuffix(String str, String suffix, boolean ignoreCase) {
        return StringsKt.endsWith(str, suffix, ignoreCase);
    }

    /**
     * Whether other occurs in str at index (a substring of str starting there).
     */
    static boolean startsWithAt(String str, String other, int index, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.startsWith(str, other, index, (mask & 4) == 0 && ignoreCase);
    }

    /**
     * Whether str contains any of the chars of other.
     */
    static boolean containsAny(String str, String other, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.indexOfAny(str, other.toCharArray(), 0, (mask & 2) == 0 && ignoreCase) >= 0;
    }
}
