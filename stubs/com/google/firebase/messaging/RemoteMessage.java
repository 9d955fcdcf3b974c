// Stand-in for Firebase's RemoteMessage: a push message whose data map getData() holds the
// extras of the delivered intent.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value != null) {
                    data.put(key, value.toString());
                }
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
