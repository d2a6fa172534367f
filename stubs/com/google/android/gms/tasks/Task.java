// Stand-in for Google Play services' Task (play-services-tasks, served only by Google's own
// repository): a task that is already complete, with a result or with an exception.
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        return getResult();
    }

    /** The task is complete, so the listener runs at once. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // Calls back on the caller's thread at once; the library posts the listener to the main
        // thread.
        listener.onComplete(this);
        return this;
    }
}
