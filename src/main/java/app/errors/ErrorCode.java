package app.errors;

/**
 * A numbered error and its description, which may hold String.format placeholders.
 */
public interface ErrorCode {
    int getCode();

    String getDescription();
}
