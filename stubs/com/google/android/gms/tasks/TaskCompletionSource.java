// Stand-in for Google Play services' Tasks API (play-services-tasks): the real library needs the Play services app, absent here.
package com.google.android.gms.tasks;

/** Completes the Task it gives out, once, with a result or an exception. */
public class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    public void setException(Exception e) {
        task.complete(null, e);
    }
}
