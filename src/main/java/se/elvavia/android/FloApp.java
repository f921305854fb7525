package se.elvavia.android;

import com.facebook.FacebookSdk;
import com.firebase.client.Firebase;
import com.flurry.android.FlurryAgent;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.orm.SugarApp;

/**
 * The application: starts Sugar (through SugarApp) and, once a process, the libraries every screen uses.
 */
public class FloApp extends SugarApp {
    public static final String TAG = FloApp.class.getSimpleName();
    /** The Flo cloud API's host[:port], the same as R.string.flo, which the other callers read. */
    public static String FLO;
    /** The Firebase database root, the same as R.string.firebase; for FirebaseHelper's calls that have no Context. */
    public static String FIREBASE;

    private MixpanelAPI mMixpanel;

    @Override
    public void onCreate() {
        super.onCreate();
        FLO = getString(R.string.flo);
        FIREBASE = getString(R.string.firebase);
        Firebase.setAndroidContext(this);
        FacebookSdk.sdkInitialize(this);
        FlurryAgent.init(this, getString(R.string.flurry_key));
        mMixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
    }

    /** The one Mixpanel instance of the app. */
    public MixpanelAPI getMixpanel() {
        return mMixpanel;
    }
}
