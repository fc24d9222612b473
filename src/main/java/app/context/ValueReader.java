package app.context;

import java.io.Serializable;

/**
 * Serializable, and every ReadResult it returns is Serializable too.
 */
public interface ValueReader extends Serializable {

    public interface ReadResult extends Serializable {
    }

    ReadResult read();
}
