/* Stand-in for Ion's ResponseFuture: the pending result of a request; the callback given to setCallback runs on the main thread. */
package com.koushikdutta.ion;

import com.koushikdutta.async.future.FutureCallback;

public class ResponseFuture<T> {
    private boolean done;
    private Exception error;
    private T result;
    private FutureCallback<T> callback;

    public void setCallback(FutureCallback<T> callback) {
        synchronized (this) {
            this.callback = callback;
            if (!done) return;
        }
        deliver();
    }

    void complete(Exception error, T result) {
        synchronized (this) {
            this.error = error;
            this.result = result;
            done = true;
            if (callback == null) return;
        }
        deliver();
    }

    private void deliver() {
        Ion.post(() -> callback.onCompleted(error, result));
    }
}
