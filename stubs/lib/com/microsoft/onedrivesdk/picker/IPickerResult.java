/* Stand-in for com.microsoft.onedrivesdk.picker.IPickerResult of the OneDrive picker SDK: the picked file. */
package com.microsoft.onedrivesdk.picker;

import android.net.Uri;

public interface IPickerResult {
    Uri getLink();
}
