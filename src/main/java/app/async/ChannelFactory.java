/*
 * Public entry point that passes a mutable value to the package-private implementation for
 * wrapping.
 */
package app.async;

public abstract class ChannelFactory {
    public static final ValueHolder create(MutableValue mutable) {
        return ChannelFactoryImpl.create(mutable);
    }
}
