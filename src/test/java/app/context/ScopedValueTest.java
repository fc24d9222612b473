/*
 * Exercises a per-thread stack of values: set pushes, set(null) pops, and popping an empty stack
 * throws. Each pushed entry carries its own flag.
 */
package app.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.EmptyStackException;

import org.junit.Test;

public class ScopedValueTest {

    @Test(expected = EmptyStackException.class)
    public void stackIsPerThreadAndNullPops() throws InterruptedException {
        ScopedValue.setWithFlag("outer", true);
        ScopedValue.set("inner");
        assertEquals("inner", ScopedValue.current());
        assertFalse(ScopedValue.currentFlag());
        Object[] seen = {"unset"};
        Thread other = new Thread(() -> seen[0] = ScopedValue.current());
        other.start();
        other.join();
        // Another thread sees no value, which shows the stack is kept per thread.
        assertNull(seen[0]);
        ScopedValue.set(null);
        assertEquals("outer", ScopedValue.current());
        assertTrue(ScopedValue.currentFlag());
        ScopedValue.set(null);
        assertNull(ScopedValue.current());
        // The stack is empty by now, so this third pop throws the expected exception.
        ScopedValue.set(null);
    }
}
