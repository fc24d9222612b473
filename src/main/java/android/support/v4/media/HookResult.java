package android.support.v4.media;

/**
 * Takes the result of a hook call; the callers discard it, and so does this.
 */
public final class HookResult {

    private HookResult() {
    }

    public static void discard(Object result) {
    }
}
