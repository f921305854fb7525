package se.elvavia.android.activities;

import android.content.Intent;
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
            //go to start activity and stop updating firebase
            Intent startAct = new Intent(this.activity, StartActivity.class);
            this.activity.startActivity(startAct);
            this.activity.stopFirebase();
            // Finishing removes this screen from the back stack.
            this.activity.finish();
        }
    }
}
