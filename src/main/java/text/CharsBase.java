package text;

/**
 * Base of CharHelpers; it adds nothing.
 */
public abstract class CharsBase {
}
