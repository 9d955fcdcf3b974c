/* Stand-in for AndroidAsync's FutureCallback under its obfuscated name (c.d.a.g0.r): c = onCompleted. */
package c.d.a.g0;

import com.koushikdutta.async.future.FutureCallback;

public interface r<T> extends FutureCallback<T> {
    void c(Exception e, T result);

    @Override
    default void onCompleted(Exception e, T result) {
        c(e, result);
    }
}
