// Stand-in for the Firebase Android client 2.x (com.firebase.client): an error handed to listeners.
package com.firebase.client;

/** A failed operation, told by its message. */
public class FirebaseError {
    private final String mMessage;

    FirebaseError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "FirebaseError: " + mMessage;
    }
}
