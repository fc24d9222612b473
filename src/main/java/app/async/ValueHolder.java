package app.async;

/**
 * Something that holds a value. Its implementations decide how the value is read.
 */
public interface ValueHolder {
}
