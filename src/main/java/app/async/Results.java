/*
 * Wraps raw values into mutable holders, storing a shared null sentinel in place of null so the
 * wrapped value is never a real null.
 */
package app.async;

import kotlinx.coroutines.internal.Symbol;
import shared.Sentinels;

public abstract class Results {
    private static final Symbol NONE_SENTINEL = new Symbol("NONE");
    private static final Symbol PENDING_SENTINEL = new Symbol("PENDING");

    public static final MutableValue wrapValue(Object obj) {
        return new MutableValueImpl(obj == null ? Sentinels.NULL : obj);
    }
}
