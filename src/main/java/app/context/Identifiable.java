package app.context;

/**
 * Something with an identifier, such as a node named in a ComponentLabel.
 */
public interface Identifiable {
    String getIdentifier();
}
