package app.context;

/**
 * What ServiceLocator hands back for a located service.
 */
public interface ServiceHandle {
}
