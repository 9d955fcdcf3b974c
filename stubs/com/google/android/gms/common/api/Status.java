// Stand-in for Play services' Status: the outcome of a call such as sign-out (0 is success).
package com.google.android.gms.common.api;

public class Status {

    /**
     * No isSuccess() here.
     */
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }
}
