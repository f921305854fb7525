// Stand-in for the Firebase Android client 2.x (com.firebase.client): the result of an authentication.
package com.firebase.client;

/** Who the client is authenticated as. */
public class AuthData {
    private final String mUid;

    AuthData(String uid) {
        mUid = uid;
    }

    public String getUid() {
        return mUid;
    }
}
