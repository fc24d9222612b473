/*
 * Abstract coded exception that passes no error code, leaving code zero and a null message.
 */
package app.errors;

public abstract class BaseCodedException extends CodedException {
    protected BaseCodedException() {
        super(null);
    }
}
