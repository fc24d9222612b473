/*
 * Holds the features submitted for one device and runs each on a cached thread pool. Device events
 * go out through a single-thread executor, so notifications run one at a time in the order they
 * were queued. Every access to the list locks on the list. A scheduled cleaner drops completed
 * features every three minutes, starting one minute after construction. clearFeatures cancels and
 * drops them all. Feature.execute calls execute here, which lists the feature and stores its
 * Future.
 */
package com.telberia.device.features;

import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.model.device.BLEDeviceStateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FeatureStore {

    private final static String TAG = FeatureStore.class.getName();

    /**
     * Also serves as the lock for every read and write of itself.
     */
    private final ArrayList<Feature> featureProcesses;
    // Pool used for feature threads.
    private final ExecutorService featuresThreadPool;
    // Single thread used for notifying features of device events.
    private final ExecutorService deviceEventFeatureNotifier;

    public FeatureStore() {

        featureProcesses = new ArrayList<>();
        featuresThreadPool = Executors.newCachedThreadPool();
        deviceEventFeatureNotifier = Executors.newSingleThreadExecutor();

        // Removes features from features array
        ScheduledExecutorService featureCleaner = Executors.newSingleThreadScheduledExecutor();

        // Periodically removes completed features from the feature arraylist
        featureCleaner.scheduleWithFixedDelay(() -> {

            synchronized (featureProcesses) {

                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the list.
                ListIterator<Feature> iterator = featureProcesses.listIterator();
                while (iterator.hasNext()) {
                    if (iterator.next().isCompleted()) {
                        iterator.remove();
                    }
                }
            }

        }, 1, 3, TimeUnit.MINUTES);
    }

    /**
     * kill returns false and does nothing for features that are done or have no Future. The list
     * is cleared either way.
     */
    public void clearFeatures(boolean forUnbinding) {
        synchronized (featureProcesses) {
            for(int i = 0, size = featureProcesses.size(); i < size; i++) {
                featureProcesses.get(i).kill(forUnbinding);
            }
            featureProcesses.clear();
        }
    }

    public void notifyFeaturesOfBleDeviceStateChange(BLEDeviceStateListener.StateChangeType stateChangeType, BLEDevice.DeviceStateBundle state) {
        synchronized (featureProcesses) {
            for (int i = 0, size = featureProcesses.size(); i < size; i++) {
                Feature feature = featureProcesses.get(i);
                // Stops queuing at the first check that finds the notifier shut down, because
                // execute on a shut-down executor throws RejectedExecutionException.
                if (deviceEventFeatureNotifier.isShutdown()) {
                    return;
                }
                // The call runs later on the notifier thread, after the lock is released, so the
                // feature checks isCompleted at that time rather than now.
                deviceEventFeatureNotifier.execute(() -> feature.onBLEDeviceStateChange(stateChangeType,state));
            }
        }
    }

    public void notifyFeaturesOfNewMessage(BLEDevice device, byte messageID, byte[] messageArgs) {
        synchronized (featureProcesses) {
            for (int i = 0, size = featureProcesses.size(); i < size; i++) {
                Feature feature = featureProcesses.get(i);
                if (deviceEventFeatureNotifier.isShutdown()) {
                    return;
                }
                deviceEventFeatureNotifier.execute(() -> feature.onNewMessage(device, messageID, messageArgs));
            }
        }
    }

    /**
     * Returns the live list, not a copy. Callers that iterate it should lock on it as the methods
     * here do.
     */
    public List<Feature> getFeatures() {
        return featureProcesses;
    }

    /**
     * Atomic features keep uniqueId 0, so containsFeature(0) is true while any atomic feature is
     * still listed.
     */
    public boolean containsFeature(int uniqueId) {
        synchronized (featureProcesses) {
            for (Feature f : featureProcesses) {
                if (f.uniqueId == uniqueId) {
                    return true;
                }
            }
        }
        return false;
    }

    void execute(Feature feature) {
        // If the pool is shut down, the feature is neither listed nor run, and its Future stays
        // null.
        if(!featuresThreadPool.isShutdown()) {
            synchronized (featureProcesses) {
                featureProcesses.add(feature);
                // Storing the Future inside the same lock as the add means the cleaner never sees
                // the feature Future-less, which isCompleted would treat as completed.
                feature.setFuture(featuresThreadPool.submit(feature));
            }
        }
    }

}
