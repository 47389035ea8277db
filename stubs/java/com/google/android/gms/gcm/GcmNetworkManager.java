/*
 * Stand-in for Google Play services' job scheduler (GcmNetworkManager), which no registry
 * serves. It keeps the tasks scheduled and cancelled per service; running a task is the system's
 * part: it starts the GcmTaskService with the task's tag (see GcmTaskService).
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    private static GcmNetworkManager instance;
    private final Map<String, Task> scheduled = new LinkedHashMap<>();

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager();
        }
        return instance;
    }

    /**
     * Scheduling here only stores the task and nothing runs it, unlike the real GcmNetworkManager,
     * which hands it to the system scheduler.
     */
    public synchronized void schedule(Task task) {
        scheduled.put(key(task.getServiceName(), task.getTag()), task);
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        scheduled.remove(key(service.getName(), tag));
    }

    /** The task scheduled for the service under the tag, or null when none is. */
    public synchronized Task getScheduledTask(String tag, Class<? extends GcmTaskService> service) {
        return scheduled.get(key(service.getName(), tag));
    }

    private static String key(String serviceName, String tag) {
        return serviceName + "/" + tag;
    }
}
