package markers;

/**
 * Identifies a method to the hook registry; each call site makes its own anonymous instance.
 */
public interface MethodMarker {
}
