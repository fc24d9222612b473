package app.context;

import hooks.HookRegistry;

public interface TraceSetup {

    /**
     * Fields initialize in order, so createCounter runs before checkReady registers the class.
     */
    static int counter = createCounter();
    static boolean ready = checkReady();

    // Registers this interface with the hook registry when it is initialized.
    static boolean checkReady() {
        android.support.v4.media.HookResult.discard(HookRegistry.getInstance().onClassInit(TraceSetup.class));
        return true;
    }

    static int createCounter() {
        return 0;
    }
}
