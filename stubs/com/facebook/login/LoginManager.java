// Stand-in for the Facebook SDK's LoginManager: starts the login screen (intent action
// "com.facebook.LOGIN", request code 64206) and turns its result, whose extras "token", "id",
// "name", "email", "picture" describe the user, into a LoginResult; logOut() forgets the token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    private static final int REQUEST_CODE = 64206;

    private static LoginManager instance;

    private AccessToken currentAccessToken;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The SDK opens its own login activity; here an implicit intent with this action is
        // started, so some installed activity must answer it.
        Intent intent = new Intent("com.facebook.LOGIN");
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onError(new FacebookException("Login failed"));
                } else {
                    // The token is built from the result's extras, not issued by a server as in
                    // the SDK.
                    currentAccessToken = accessTokenFrom(data);
                    callback.onSuccess(new LoginResult(currentAccessToken));
                }
                return true;
            }
        });
    }

    public void logOut() {
        currentAccessToken = null;
    }

    private static AccessToken accessTokenFrom(Intent data) {
        JSONObject profile = new JSONObject();
        try {
            profile.put("id", data.getStringExtra("id"));
            profile.put("name", data.getStringExtra("name"));
            profile.put("email", data.getStringExtra("email"));
            String picture = data.getStringExtra("picture");
            if (picture != null) {
                profile.put("picture", new JSONObject().put("data", new JSONObject().put("url", picture)));
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return new AccessToken(data.getStringExtra("token"), data.getStringExtra("id"), profile);
    }
}
