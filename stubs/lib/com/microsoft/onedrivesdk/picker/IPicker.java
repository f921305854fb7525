/* Stand-in for com.microsoft.onedrivesdk.picker.IPicker of the OneDrive picker SDK (see Picker). */
package com.microsoft.onedrivesdk.picker;

import android.app.Activity;
import android.content.Intent;

public interface IPicker {
    void startPicking(Activity activity, LinkType linkType);

    IPickerResult getPickerResult(int requestCode, int resultCode, Intent data);
}
