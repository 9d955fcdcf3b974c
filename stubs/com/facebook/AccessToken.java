// Stand-in for the Facebook SDK's AccessToken: the token and user id; it keeps the
// profile the login screen returned, which GraphRequest's "me" request answers.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {

    private final String token;
    private final String userId;
    /**
     * The SDK's AccessToken holds no profile; GraphRequest here reads it.
     */
    final JSONObject profile;

    public AccessToken(String token, String userId, JSONObject profile) {
        this.token = token;
        this.userId = userId;
        this.profile = profile;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
