/*
 * Stand-in for com.facebook.CallbackManager of the Facebook Android SDK 4.x. Plain: the stand-in
 * LoginManager answers without a Facebook activity, so no result ever needs handling here.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** @return whether the result was the SDK's; always false in the stand-in. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
