package se.elvavia.android.activities;

import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;

class FloAccessTokenTracker extends AccessTokenTracker{
    final FloActivity activity;

    FloAccessTokenTracker(FloActivity activity){
        super();
        this.activity = activity;
    }

    /**
     * Only a change from an existing token to no token counts as logout; login or token refresh
     * does nothing here.
     */
    @Override
    protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        Log.d(FloActivity.TAG, "onCurrentAccessTokenChanged()");
        //check if user is logged of and redirect to start page.
        if(oldAccessToken!=null && currentAccessToken==null) {
            //sign out of Flo as the main screen does (cloud token, Firebase), stop updating firebase and go to start activity
            this.activity.signOut();
        }
    }
}
