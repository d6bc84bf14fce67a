// Stand-in for Firebase's push client (a push service, not rebuilt): a subscription is only logged.
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        Log.d("FirebaseMessaging", "subscribed to topic " + topic);
    }
}
