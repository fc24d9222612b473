package shared;

import kotlinx.coroutines.internal.Symbol;

public final class Sentinels {
    /**
     * Stands for a null value where null itself means "nothing stored".
     */
    public static final Object NULL = new Symbol("NULL");

    private Sentinels() {
    }
}
