package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not available here): the
 * service that is handed the push messages and the new registration tokens. Nothing calls these
 * on its own here, as there is no push server; the subclass overrides them.
 */
public class FirebaseMessagingService extends Service {

    /** A data message arrived. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** The registration token changed. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null here; Firebase's returns a binder from a final onBind.
        return null;
    }
}
