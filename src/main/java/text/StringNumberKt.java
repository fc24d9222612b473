package text;

import kotlin.text.StringsKt;

final class StringNumberKt {

    private StringNumberKt() {
    }

    /**
     * The decimal value of str, or null if str is not a valid Long.
     */
    static Long toLongOrNull(String str) {
        return StringsKt.toLongOrNull(str);
    }
}
