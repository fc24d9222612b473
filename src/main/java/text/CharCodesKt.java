package text;

import kotlin.text.CharsKt;

final class CharCodesKt {

    private CharCodesKt() {
    }

    /**
     * Number of chars (1 or 2) that encode the code point in UTF-16.
     */
    static int charCount(int codePoint) {
        return Character.charCount(codePoint);
    }

    static boolean isWhitespaceChar(char c) {
        return CharsKt.isWhitespace(c);
    }
}
