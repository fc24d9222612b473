package trace;

/**
 * Marks a type whose instances can appear in a trace.
 */
public interface Traceable {
}
