package android.support.v4.media;

/**
 * Takes the result of a hook call; the callers discard it, and so does this.
 */
public final class a_2 {

    private a_2() {
    }

    public static void a(Object result) {
    }
}
