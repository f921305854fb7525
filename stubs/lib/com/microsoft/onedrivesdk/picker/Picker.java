/*
 * Stand-in for com.microsoft.onedrivesdk.picker.Picker of the OneDrive picker SDK (not served here). Plain:
 * startPicking starts the OneDrive app's picker for a result under request code 0xF0F0; the app answers with
 * the picked file's "link" extra, as the real one does (the host's CloudFiles plays the app).
 */
package com.microsoft.onedrivesdk.picker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Picker implements IPicker {
    public static final String ACTION_PICK = "onedrive.intent.action.PICKER";
    private static final int PICK_REQUEST_CODE = 0xF0F0;
    private final String mAppId;

    private Picker(String appId) {
        mAppId = appId;
    }

    public static IPicker createPicker(String appId) {
        return new Picker(appId);
    }

    @Override
    public void startPicking(Activity activity, LinkType linkType) {
        activity.startActivityForResult(new Intent(ACTION_PICK).putExtra("appId", mAppId)
                .putExtra("linkType", linkType.name()), PICK_REQUEST_CODE);
    }

    /** The picked file, or null when the result isn't the picker's or the user cancelled. */
    @Override
    public IPickerResult getPickerResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        final Uri link = Uri.parse(data.getStringExtra("link"));
        return new IPickerResult() {
            @Override
            public Uri getLink() {
                return link;
            }
        };
    }
}
