package se.elvavia.android.interfaces;

/**
 * Outcome of a sign-out from the Flo cloud.
 */
public interface LogoutCallback {

    void onLogoutSuccess();

    void onLogoutFailed();
}
