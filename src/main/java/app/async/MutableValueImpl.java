package app.async;

import shared.Sentinels;

/**
 * Holds one value; a null value is stored as Sentinels.NULL and read back as null.
 */
class MutableValueImpl implements MutableValue {
    private volatile Object value;

    MutableValueImpl(Object initial) {
        this.value = initial;
    }

    Object getValue() {
        Object current = value;
        return current == Sentinels.NULL ? null : current;
    }

    @Override
    public void setValue(Object obj) {
        value = obj == null ? Sentinels.NULL : obj;
    }
}
