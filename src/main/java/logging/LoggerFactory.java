/*
 * Hands out a new, empty Logger for any class it is given.
 */
package logging;

public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class cls) {
        return new Logger() {
        };
    }
}
