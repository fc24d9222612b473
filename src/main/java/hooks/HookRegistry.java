package hooks;

import markers.MethodMarker;

/**
 * Where instrumentation hooks would be registered. This app installs none, so each event finds no
 * hook and yields null.
 */
public final class HookRegistry {
    private static final HookRegistry INSTANCE = new HookRegistry();

    private HookRegistry() {
    }

    public static HookRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Called on entry to a marked method with its parameter types and arguments.
     */
    public Object onMethodCall(MethodMarker marker, Class[] types, Object[] args) {
        return null;
    }

    /**
     * Called when a class is initialized.
     */
    public Object onClassInit(Class cls) {
        return null;
    }
}
