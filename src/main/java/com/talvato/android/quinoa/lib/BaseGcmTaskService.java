/*
 * Adapts the job scheduler's two callbacks to abstract methods a subclass fills in; onRunTask
 * returns whatever runTask returns, so the result code comes straight from the subclass.
 */
package com.talvato.android.quinoa.lib;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

/**
 * Base of the SDK's scheduled tasks: a tracer, and the scheduler's calls handed on to runTask and
 * initializeTask.
 */
public abstract class BaseGcmTaskService extends GcmTaskService {

    /**
     * getClass() sees the runtime subclass, so each task logs under its own simple class name.
     */
    protected final Tracer tracer = new Tracer(getClass().getSimpleName());

    public abstract int runTask(TaskParams taskParams);

    public abstract void initializeTask(QuinoaContext quinoaContext);

    @Override
    public int onRunTask(TaskParams taskParams) {
        return runTask(taskParams);
    }

    @Override
    public void onInitializeTasks() {
        initializeTask(getQuinoaContext());
    }

    /**
     * Builds a fresh wrapper around the application context on each call, so no activity context
     * is held.
     */
    public QuinoaContext getQuinoaContext() {
        return new QuinoaContext(getApplicationContext());
    }
}
