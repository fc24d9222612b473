/*
 * Static Java entry points that pass character checks unchanged to CharCodesKt functions.
 */
package text;

public abstract class CharHelpers extends CharsBase {

	public static int charCount(int codePoint) {
		return CharCodesKt.charCount(codePoint);
	}

	public static boolean isWhitespaceChar(char c) {
		return CharCodesKt.isWhitespaceChar(c);
	}

}
