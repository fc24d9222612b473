package logging;

/**
 * A logger for one class; the app's callers only keep it.
 */
public interface Logger {
}
