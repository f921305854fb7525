// Stand-in for the Firebase Android client 2.x (com.firebase.client): an error handed to listeners.
package com.firebase.client;

/** A failed operation: a code and a message. */
public class FirebaseError {
    public static final int INVALID_TOKEN = -7;

    private final int mCode;
    private final String mMessage;

    public FirebaseError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "FirebaseError: " + mMessage;
    }
}
