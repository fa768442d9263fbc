// Stand-in for the Firebase Cloud Messaging client (stubs/firebase, see README): not the real
// library. A message that carries a data map, made by the sender's side.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
