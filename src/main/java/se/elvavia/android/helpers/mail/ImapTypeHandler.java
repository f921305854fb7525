package se.elvavia.android.helpers.mail;

import android.content.Context;

/**
 * Handler for another IMAP account (user name and password), entry "imap" of the asset. Its
 * owner (the main screen) keeps one; folders are prepared at construction when connected.
 */
public class ImapTypeHandler extends EmailTypeHandler {

    public static final String EMAIL_TYPE = "imap";

    public ImapTypeHandler(Context context, FOLDER_TYPE activeFolderType, EmailTypeHandlerListener handlerListener) {
        super(context, activeFolderType, handlerListener);
        if (isConnected()) {
            prepareFolders(false);
        }
    }

    @Override
    public String getEmailType() {
        return EMAIL_TYPE;
    }
}
