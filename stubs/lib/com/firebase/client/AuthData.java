// Stand-in for the Firebase Android client 2.x (com.firebase.client): the result of an authentication.
package com.firebase.client;

/** Who the client is authenticated as. */
public class AuthData {
    private final String mUid;
    private final String mToken;

    AuthData(String uid, String token) {
        mUid = uid;
        mToken = token;
    }

    public String getUid() {
        return mUid;
    }

    public String getToken() {
        return mToken;
    }
}
