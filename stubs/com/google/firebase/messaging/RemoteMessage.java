package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (not available here): a push message,
 * reduced to its data payload of key/value pairs.
 */
public class RemoteMessage {

    private final Map<String, String> data;

    /**
     * Firebase's constructor takes a Bundle instead.
     */
    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    /** The data payload. */
    public Map<String, String> getData() {
        return data;
    }
}
