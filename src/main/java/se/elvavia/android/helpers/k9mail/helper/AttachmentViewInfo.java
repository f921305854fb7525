package se.elvavia.android.helpers.k9mail.helper;

import android.net.Uri;

import com.fsck.k9.mail.Part;

/**
 * What the mail view shows of one attachment. firstClassAttachment is false for unnamed parts and
 * for inline parts with a Content-ID (pictures inside the HTML). size is -1 when unknown.
 */
public class AttachmentViewInfo {
    public final String mimeType;
    public final String displayName;
    public final String contentId;
    public final long size;
    public final Uri uri;
    public final boolean firstClassAttachment;
    public final Part part;

    public AttachmentViewInfo(String mimeType, String displayName, String contentId, long size, Uri uri,
                              boolean firstClassAttachment, Part part) {
        this.mimeType = mimeType;
        this.displayName = displayName;
        this.contentId = contentId;
        this.size = size;
        this.uri = uri;
        this.firstClassAttachment = firstClassAttachment;
        this.part = part;
    }
}
