package shared;

/**
 * Base of the slots a shared value hands to its collectors; it adds nothing.
 */
public abstract class AbstractSlot {
}
