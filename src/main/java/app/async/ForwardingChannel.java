/*
 * Value holder that keeps a delegate holder and an optional dispatcher job; the factory passes
 * null for the job.
 */
package app.async;

import jobs.Job;

final class ForwardingChannel implements ValueHolder {
    private final Job dispatcher;
    private final ValueHolder delegate;

    public ForwardingChannel(ValueHolder holder, Job dispatcher) {
        this.dispatcher = dispatcher;
        this.delegate = holder;
    }
}
