/*
 * Forwards four class arguments plus a class array to the hook registry as a method-call event,
 * discards the hook's result, and returns null from both methods.
 */
package app.context;

import hooks.HookRegistry;
import markers.MethodMarker;

public abstract class ServiceLocator {

    public static ServiceHandle locate(Class cls, Class cls2, Class cls3, Class cls4) {
        // Passes an empty array for the varargs, so the hook always sees five arguments; the null
        // result of locateAll is not used.
        locateAll(cls, cls2, cls3, cls4, new Class[0]);
        return null;
    }

    public static ServiceHandle locateAll(Class cls, Class cls2, Class cls3, Class cls4, Class... clsArr) {
        // The type array lists this method's five parameter types in the same order as the value
        // array.
        android.support.v4.media.HookResult.discard(HookRegistry.getInstance().onMethodCall(new MethodMarker() {}, new Class[]{Class.class, Class.class, Class.class, Class.class, Class[].class}, new Object[]{cls, cls2, cls3, cls4, clsArr}));
        return null;
    }
}
