// Stand-in for Firebase's FirebaseMessaging: subscribeToTopic(topic)
// records the topic in the set "topics" of the SharedPreferences "com.google.firebase.messaging".
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    public synchronized void subscribeToTopic(String topic) {
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        Set<String> topics = new HashSet<>(prefs.getStringSet("topics", new HashSet<String>()));
        topics.add(topic);
        prefs.edit().putStringSet("topics", topics).commit();
    }
}
