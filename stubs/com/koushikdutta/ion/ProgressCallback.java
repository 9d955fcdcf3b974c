/* Stand-in for Ion's ProgressCallback: bytes done so far out of the total. */
package com.koushikdutta.ion;

public interface ProgressCallback {
    void onProgress(long downloaded, long total);
}
