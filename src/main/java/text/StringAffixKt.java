package text;

import kotlin.text.StringsKt;

final class StringAffixKt {

    private StringAffixKt() {
    }

    /**
     * The part of text before the first delimiter, or the whole text when the delimiter is
     * missing. The delimiter has no default, so the default mask (third argument) has no bit to
     * apply.
     */
    static String substringBefore(String text, String delimiter, int mask, Object marker) {
        return StringsKt.substringBefore(text, delimiter, text);
    }
}
