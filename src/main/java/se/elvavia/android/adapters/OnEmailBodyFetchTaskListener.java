/*
 * Callback for fetching an email body, keyed by a request id. Success delivers the message and its
 * parts; failure delivers the uid, folder type and MessagingException.
 */
package se.elvavia.android.adapters;

import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Part;

import java.util.List;

import se.elvavia.android.helpers.mail.EmailTypeHandler;

interface OnEmailBodyFetchTaskListener {
    void onEmailBodyLoaded(int reqId, Message message, List<Part> parts);

    void onEmailBodyLoadException(int reqId, String uid, EmailTypeHandler.FOLDER_TYPE type, MessagingException ex);
}
