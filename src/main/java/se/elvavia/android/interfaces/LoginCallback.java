package se.elvavia.android.interfaces;

import se.elvavia.android.flocloud.FloError;

/**
 * Outcome of a sign-in with the Flo cloud (e-mail or Facebook).
 */
public interface LoginCallback {

    void onLoginSuccess();

    void onLoginFailed();

    void onLoginFailed(FloError error);
}
