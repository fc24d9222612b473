/*
 * Checks how a coded exception builds its message, and that the base type's code defaults to zero.
 */
package app.errors;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodedExceptionTest {

    @Test
    public void messageHasPaddedCodeAndFormattedDescription() {
        ErrorCode error = new ErrorCode() {
            @Override
            public int getCode() {
                return 42;
            }

            @Override
            public String getDescription() {
                return "bad %s";
            }
        };
        // 42 is zero-padded to eight digits, "x" fills %s, and a period ends the description.
        assertEquals("00000042 : bad x.", new CodedException(error, "x").getMessage());
    }

    @Test
    public void baseCodedExceptionIsBuiltWithoutACode() {
        assertEquals(0, new BaseCodedException() {}.getCode());
    }
}
