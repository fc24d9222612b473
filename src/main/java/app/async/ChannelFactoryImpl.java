/*
 * Wraps the given mutable value in a forwarding channel that has no dispatcher job.
 */
package app.async;

abstract class ChannelFactoryImpl {
    public static final ValueHolder create(MutableValue mutable) {
        return new ForwardingChannel(mutable, null);
    }
}
