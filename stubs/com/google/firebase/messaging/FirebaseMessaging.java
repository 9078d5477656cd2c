package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Google's push server and the Play
 * services it needs cannot be had here). There is no server: the token is an id made on this
 * device for the life of the process, and the topics are kept in a set. The returned Tasks are
 * the served play-services-tasks ones, already complete; their listeners run on the main thread.
 */
public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString();
    private final Set<String> topics = new HashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** The registration token of this app instance. */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    /** Messages sent to this topic are for this app from now on. */
    public Task<Void> subscribeToTopic(String topic) {
        // No check of the topic name here; Firebase rejects invalid names with
        // IllegalArgumentException.
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }
}
