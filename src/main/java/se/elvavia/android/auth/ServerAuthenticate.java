package se.elvavia.android.auth;

import android.os.Bundle;

/**
 * Interface that any class that wants to perform server authentication must implement.
 */
public interface ServerAuthenticate {
    Bundle userSignUp(final String firstname, final String surname, final String email, final String password, final String authType) throws Exception;

    Bundle userSignIn(final String email, final String pass, final String authType) throws Exception;

    Bundle firebaseSignup(final String userUrl) throws Exception;
}
