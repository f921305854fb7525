package se.elvavia.android.interfaces;

import se.elvavia.android.flocloud.FloError;

/**
 * Outcome of a sign-up with the Flo cloud.
 */
public interface RegistrationCallback {

    void onRegistrationSuccess();

    void onRegistrationFailed(FloError error);
}
