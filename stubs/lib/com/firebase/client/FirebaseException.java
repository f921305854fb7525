// Stand-in for the Firebase Android client 2.x (com.firebase.client): a thrown client error.
package com.firebase.client;

/** Thrown for a bad path or a value that doesn't map to the asked type ("Failed to bounce to type"). */
public class FirebaseException extends RuntimeException {
    public FirebaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
