/*
 * Keeps a per-thread stack of values, each with a boolean flag; set pushes a scope, a null
 * argument pops one, and current and currentFlag read the top. Each thread sees only its own
 * stack, and pushes and pops must pair up, because popping an empty stack throws
 * EmptyStackException.
 */
package app.context;

import java.util.Stack;

public class ScopedValue {

    /**
     * ThreadLocal gives each thread a separate stack, created empty by initialValue on first
     * access.
     */
    private static ThreadLocal<Stack<ScopedValue>> stack = new ThreadLocal<Stack<ScopedValue>>() {
        @Override
        protected Stack<ScopedValue> initialValue() {
            return new Stack<>();
        }
    };
    private final boolean flag;
    private final Object value;

    public ScopedValue(Object content, boolean flag) {
        this.value = content;
        this.flag = flag;
    }

    public static Object current() {
        // Returns null when no scope is active instead of letting peek throw.
        return stack.get().size() > 0 ? stack.get().peek().value : null;
    }

    public static boolean currentFlag() {
        // Reports false when no scope is active.
        return stack.get().size() > 0 ? stack.get().peek().flag : false;
    }

    public static void set(Object content) {
        setWithFlag(content, false);
    }

    // A null content pops the current scope; anything else pushes a new one.
    public static void setWithFlag(Object content, boolean flag) {
        if (content == null) {
            stack.get().pop();
        } else {
            stack.get().push(new ScopedValue(content, flag));
        }
    }
}
