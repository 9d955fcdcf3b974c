/* Stand-in for AndroidAsync's FutureCallback: receives the result or the error of a future. */
package com.koushikdutta.async.future;

public interface FutureCallback<T> {
    void onCompleted(Exception e, T result);
}
