package text;

import kotlin.text.StringsKt;

/**
 * Base of StringHelpers: the character-count helpers that StringHelpers re-exports.
 */
public abstract class StringsBase {

    /**
     * Returns s without its first count chars (empty when count exceeds the length).
     *
     * @throws IllegalArgumentException if count is negative
     */
    public static String dropFirstChars(String s, int count) {
        return StringsKt.drop(s, count);
    }

    /**
     * Returns the last count chars of s (all of s when count exceeds the length).
     *
     * @throws IllegalArgumentException if count is negative
     */
    public static String takeLastChars(String s, int count) {
        return StringsKt.takeLast(s, count);
    }
}
