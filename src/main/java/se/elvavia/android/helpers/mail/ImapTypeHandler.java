package se.elvavia.android.helpers.mail;

import android.content.Context;

/**
 * Handler for the account types without one of their own: another IMAP account ("imap", user
 * name and password) and Gmail (its token renewed by GMailXOAUTH2Handler after a failure). Its
 * owner (the mail list) keeps one a type; folders are prepared at construction when connected.
 */
public class ImapTypeHandler extends EmailTypeHandler {

    public static final String EMAIL_TYPE = "imap";

    private final String emailType;

    public ImapTypeHandler(Context context, String emailType, FOLDER_TYPE activeFolderType, EmailTypeHandlerListener handlerListener) {
        super(context, activeFolderType, handlerListener);
        this.emailType = emailType;
        if (isConnected()) {
            prepareFolders(false);
        }
    }

    @Override
    public String getEmailType() {
        return emailType;
    }
}
