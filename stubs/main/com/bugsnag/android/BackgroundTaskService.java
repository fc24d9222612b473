/* Stand-in for the Bugsnag crash reporter's task runner (see Bugsnag): one worker thread per task type. */
package com.bugsnag.android;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import report.ReportType;

class BackgroundTaskService {
    private final Map<ReportType, ExecutorService> executors = new EnumMap<>(ReportType.class);

    synchronized Future<?> submitTask(ReportType type, Runnable task) {
        ExecutorService executor = executors.get(type);
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "Bugsnag " + type);
                thread.setDaemon(true);
                return thread;
            });
            executors.put(type, executor);
        }
        return executor.submit(task);
    }
}
