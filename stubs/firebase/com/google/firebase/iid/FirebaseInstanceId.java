// Stand-in for the Firebase instance id client (stubs/firebase, see README): not the real
// library. The token is a random id made on first use and kept for this installation's process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null)
            token = UUID.randomUUID().toString();
        return token;
    }
}
