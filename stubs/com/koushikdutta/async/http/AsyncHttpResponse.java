/* Stand-in for AndroidAsync's AsyncHttpResponse: the response handed to request callbacks. */
package com.koushikdutta.async.http;

public interface AsyncHttpResponse {
}
