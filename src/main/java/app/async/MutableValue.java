/*
 * Value holder whose held value can also be replaced through a setter.
 */
package app.async;

public interface MutableValue extends ValueHolder {
    void setValue(Object obj);
}
