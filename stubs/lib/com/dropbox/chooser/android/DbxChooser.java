/*
 * Stand-in for com.dropbox.chooser.android.DbxChooser of the Dropbox Chooser SDK (not served here). Plain:
 * launch starts the Dropbox app's chooser for a result; the app answers with the picked file's link in
 * EXTRA_CHOOSER_RESULTS, as the real one does (the host's CloudFiles plays the app).
 */
package com.dropbox.chooser.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class DbxChooser {
    public static final String ACTION_GET_DIRECT = "com.dropbox.android.intent.action.GET_DIRECT";
    public static final String EXTRA_CHOOSER_RESULTS = "EXTRA_CHOOSER_RESULTS";

    private final String mAppKey;
    private ResultType mResultType = ResultType.PREVIEW_LINK;

    public DbxChooser(String appKey) {
        mAppKey = appKey;
    }

    public DbxChooser forResultType(ResultType resultType) {
        mResultType = resultType;
        return this;
    }

    public void launch(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(mResultType == ResultType.DIRECT_LINK ? ACTION_GET_DIRECT
                : "com.dropbox.android.intent.action.GET_PREVIEW").putExtra("EXTRA_APP_KEY", mAppKey), requestCode);
    }

    public enum ResultType {
        PREVIEW_LINK, DIRECT_LINK
    }

    /** The file the user picked: its link. */
    public static class Result {
        private final Bundle mResult;

        public Result(Intent intent) {
            mResult = (Bundle) intent.getParcelableArrayExtra(EXTRA_CHOOSER_RESULTS)[0];
        }

        public Uri getLink() {
            return mResult.getParcelable("uri");
        }
    }
}
