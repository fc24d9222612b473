/*
 * Tests StringHelpers' forwarders and two CharHelpers checks. A forwarder's int mask swaps the
 * passed arguments for their parameters' defaults, a set ignoreCase flag holds unless masked, and
 * a missing delimiter gives the passed fallback or, by default, the whole string.
 */
package text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StringHelpersTest {

    @Test
    public void forwardersApplyMaskIgnoreCaseAndMissingDelimiter() {
        // A set mask bit replaces the passed value by the parameter's default.
        assertEquals(3, StringHelpers.indexOfChar("abcabc", 'a', 1, false, 0, null));
        // Mask 2 drops the start index of 1, so the search starts at 0 and finds the first 'a'.
        assertEquals(0, StringHelpers.indexOfChar("abcabc", 'a', 1, false, 2, null));
        // With start 0 masked out, the search runs from the end and finds index 3.
        assertEquals(3, StringHelpers.lastIndexOfString("abcabc", "a", 0, false, 2, null));
        // A limit of 2 stops after the first comma.
        assertEquals(Arrays.asList("a", "b,c"), StringHelpers.splitByChars("a,b,c", new char[]{','}, false, 2, 0, null));
        // Mask 4 drops the limit, so all three parts come back.
        assertEquals(Arrays.asList("a", "b", "c"), StringHelpers.splitByChars("a,b,c", new char[]{','}, false, 2, 4, null));
        // ignoreCase as passed, unless masked to false.
        assertTrue(StringHelpers.containsChar("ABC", 'b', true, 0, null));
        // Mask 2 turns ignoreCase into false, so 'b' is no longer found in "ABC".
        assertFalse(StringHelpers.containsChar("ABC", 'b', true, 2, null));
        // Masking ignoreCase leaves the capital A as it is.
        assertEquals("xAx", StringHelpers.replaceString("aAa", "a", "x", true, 4, null));
        // Only the first 8 chars count, "FILE.TXT", so the trailing '!' is left out.
        assertTrue(StringHelpers.endsWithIgnoreCase("FILE.TXT!", ".txt", 8, true));
        // A missing delimiter gives the passed value, or the whole string by default.
        assertEquals("key", StringHelpers.takeBeforeString("key=value", "=", "none", 0, null));
        // With no '=' in "key", the fallback "none" comes back.
        assertEquals("none", StringHelpers.takeAfterChar("key", '=', "none", 0, null));
        // Mask 2 drops the fallback, so the whole string comes back.
        assertEquals("key", StringHelpers.takeAfterChar("key", '=', "none", 2, null));
        assertEquals("c", StringHelpers.substringAfterLast("a.b.c", ".", "", 0, null));
        // U+1F600 lies above U+FFFF, so UTF-16 needs a surrogate pair for it: two chars.
        assertEquals(2, CharHelpers.charCount(0x1F600));
        assertTrue(CharHelpers.isWhitespaceChar('\t'));
    }
}
