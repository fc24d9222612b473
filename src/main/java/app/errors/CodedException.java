/*
 * Runtime exception carrying a numeric code and a message made of the code zero-padded to eight
 * digits, " : ", the description and a period. One constructor formats the description with
 * arguments; another also records a cause.
 */
package app.errors;

public class CodedException extends RuntimeException {
    private Throwable cause;
    private int code;
    private String message;

    public CodedException(ErrorCode error) {
        // BaseCodedException passes no code: its subclasses keep code 0 and no message.
        if (error == null) {
            return;
        }
        this.code = error.getCode();
        // Code 42 with description "Timeout" gives "00000042 : Timeout.".
        this.message = String.format("%08d : %s.", getCode(), error.getDescription());
    }

    public CodedException(Throwable ex, ErrorCode error, Object... args) {
        // Formatting is done by the varargs constructor; the cause is then kept in the field and
        // registered through initCause.
        this(error, args);
        this.cause = ex;
        initCause(ex);
    }

    public CodedException(ErrorCode error, Object... args) {
        // Unlike the single-argument constructor, a null error here throws NullPointerException.
        this.code = error.getCode();
        // The description is a format pattern: code 7, "Bad %s" and argument "id" give "00000007 :
        // Bad id.".
        this.message = String.format("%08d : %s.", getCode(), String.format(error.getDescription(), args));
    }

    public int getCode() {
        return this.code;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
