package hooks;

/**
 * Marks a type that hooks may be attached to.
 */
public interface HookTarget {
}
