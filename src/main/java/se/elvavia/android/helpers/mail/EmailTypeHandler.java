package se.elvavia.android.helpers.mail;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.MessagingException;

import se.elvavia.android.database.EmailBinding;

/**
 * Base of the per-type e-mail handlers (Outlook, Exchange, IMAP): loads the newest page of the
 * inbox and the sent folder of a connected account into the EmailBinding cache, off the main
 * thread, and tells its listener on the main thread.
 */
public abstract class EmailTypeHandler {
    public static final String TAG = EmailTypeHandler.class.getSimpleName();

    /**
     * The folders of an account as the app knows them. INBOX_OUTBOX is a filter meaning both.
     */
    public enum FOLDER_TYPE {
        FOLDER_TYPE_INBOX(0),
        FOLDER_TYPE_OUTBOX(1),
        FOLDER_TYPE_DELETE(2),
        FOLDER_TYPE_INBOX_OUTBOX(3);

        private final int value;

        FOLDER_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Told on the main thread when a prepareFolders run ends.
     */
    public interface EmailTypeHandlerListener {
        void onEmailsLoaded(EmailTypeHandler handler);

        void onEmailsLoadFailed(EmailTypeHandler handler, Exception e);
    }

    protected Context context;
    protected FOLDER_TYPE activeFolderType;
    protected EmailTypeHandlerListener listener;
    private boolean running;

    protected EmailTypeHandler(Context context, FOLDER_TYPE activeFolderType, EmailTypeHandlerListener listener) {
        // kept as given: the Gmail and Outlook sign-in handlers made from it may need the Activity
        this.context = context;
        this.activeFolderType = activeFolderType;
        this.listener = listener;
    }

    public abstract String getEmailType();

    public boolean isConnected() {
        return EmailSettings.isConnectedEmailType(context, getEmailType());
    }

    public void setListener(EmailTypeHandlerListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the first page of the inbox and the sent folder into the cache; with reload the
     * cached mail of this type is dropped first. A run asked for while one is going is skipped.
     */
    public void prepareFolders(final boolean reload) {
        if (running) {
            Log.d(TAG, getEmailType() + " is already loading its folders");
            return;
        }
        running = true;

        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    if (reload) {
                        EmailBinding.deleteByEmailType(getEmailType(), FOLDER_TYPE.FOLDER_TYPE_INBOX_OUTBOX);
                    }
                    EmailSettings settings = EmailSettings.getSaved(context, getEmailType());
                    loadFolder(settings.getInboxFolderName(), false);
                    loadFolder(settings.getOutboxFolderName(), true);
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception e) {
                running = false;
                if (listener == null) return;
                if (e == null) {
                    listener.onEmailsLoaded(EmailTypeHandler.this);
                } else {
                    listener.onEmailsLoadFailed(EmailTypeHandler.this, e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A sent folder the server does not have is skipped; an inbox that fails is an error.
     */
    private void loadFolder(String folderName, boolean isSelf) throws MessagingException {
        Folder folder;
        try {
            folder = EmailHelper.getRemoteFolderFromFolderName(context, getEmailType(), folderName);
        } catch (MessagingException e) {
            if (isSelf) {
                Log.w(TAG, "No sent folder " + folderName + ": " + e.getMessage());
                return;
            }
            throw e;
        }

        FOLDER_TYPE folderType = getFolderTypeFromFolderName(context, getEmailType(), folderName);
        for (MessageDetails details : EmailHelper.fetchEmails(context, getEmailType(), folder, 1, isSelf)) {
            if (!EmailBinding.isAddedEmail(folderType, getEmailType(), details.getId())) {
                EmailBinding.fromMessageDetails(details).save();
            }
        }
    }

    /**
     * Removes this type's cached mail; subclasses also reset their shared instance.
     */
    public void destroyData() {
        EmailBinding.deleteByEmailType(getEmailType(), FOLDER_TYPE.FOLDER_TYPE_INBOX_OUTBOX);
    }

    /**
     * Compares the name with the saved inbox, sent and trash names of the type, then with the
     * asset's; anything else counts as the inbox.
     */
    public static FOLDER_TYPE getFolderTypeFromFolderName(Context context, String emailType, String folderName) {
        EmailSettings settings = EmailSettings.getSaved(context, emailType);

        if (folderName.equals(settings.getOutboxFolderName()) || folderName.equals(EmailAccountType.getEmailOutboxName(context, emailType))) {
            return FOLDER_TYPE.FOLDER_TYPE_OUTBOX;
        }
        if (folderName.equals(settings.getDeletedFolderName()) || folderName.equals(EmailAccountType.getEmailDeleteName(context, emailType))) {
            return FOLDER_TYPE.FOLDER_TYPE_DELETE;
        }
        return FOLDER_TYPE.FOLDER_TYPE_INBOX;
    }
}
