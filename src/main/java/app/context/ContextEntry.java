package app.context;

/**
 * An entry in a chain of coroutine frames (a frame's parent).
 */
public interface ContextEntry {
}
