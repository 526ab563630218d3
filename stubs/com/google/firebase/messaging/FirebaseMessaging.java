/* Stand-in for Firebase Cloud Messaging's FirebaseMessaging (no registry here serves Firebase): the
   push token is a random id that the stand-in makes, kept for the process. */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() { return instance; }

    /**
     * Real tokens outlive the process.
     */
    public Task<String> getToken() { return new Task<>(token, null); }
}
