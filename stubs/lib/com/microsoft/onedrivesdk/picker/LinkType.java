/* Stand-in for com.microsoft.onedrivesdk.picker.LinkType of the OneDrive picker SDK: the kind of link asked for. */
package com.microsoft.onedrivesdk.picker;

public enum LinkType {
    DownloadLink, WebViewLink
}
