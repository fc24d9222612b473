/*
 * Buffers outgoing device messages in a bounded FIFO queue of Properties.NUMBER_OF_MESSAGES
 * entries and gates them by priority mode. A producer's put is accepted only when its mode equals
 * the current mode set through setPriorityMode. A consumer drains the queue with poll, which
 * returns null when it is empty.
 */
package com.telberia.device.devicemanagement;

import com.telberia.device.model.device.DeviceMessage;
import com.telberia.device.model.device.PriorityMode;
import com.telberia.device.properties.Properties;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class Broker {
    private static final boolean DEBUG = false;
    private static final String TAG = "Broker";
    private volatile PriorityMode currentMode = PriorityMode.NORMAL;
    private final BlockingQueue<DeviceMessage> messagesQueue = new LinkedBlockingQueue<>(Properties.NUMBER_OF_MESSAGES);

    public Broker() {
    }

    public DeviceMessage poll() {
        DeviceMessage poll;
        synchronized (this.messagesQueue) {
            poll = this.messagesQueue.poll();
        }
        return poll;
    }

    public synchronized void setPriorityMode(PriorityMode priorityMode) {
        this.currentMode = priorityMode;
    }

    public synchronized void clear() {
        this.messagesQueue.clear();
    }

    public boolean put(PriorityMode priorityMode, DeviceMessage deviceMessage) {
        // A mode mismatch drops the message and returns false, so after a mode switch, producers
        // still using the old mode are refused.
        if (!this.currentMode.equals(priorityMode)) {
            return false;
        }
        try {
            synchronized (this.messagesQueue) {
                this.messagesQueue.add(deviceMessage);
            }
            return true;
        } catch (IllegalStateException e) {
            // The queue is full.
            return false;
        }
    }
}
