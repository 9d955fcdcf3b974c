// Stand-in for the Facebook SDK's AccessToken: w() is getToken, x() is getUserId; it keeps the
// profile the login screen returned, which GraphRequest's "me" request answers.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {

    private final String token;
    private final String userId;
    final JSONObject profile;

    public AccessToken(String token, String userId, JSONObject profile) {
        this.token = token;
        this.userId = userId;
        this.profile = profile;
    }

    public String w() {
        return token;
    }

    public String x() {
        return userId;
    }
}
