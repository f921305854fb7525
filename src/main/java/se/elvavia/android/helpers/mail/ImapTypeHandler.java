package se.elvavia.android.helpers.mail;

import android.content.Context;

/**
 * Handler for another IMAP account (user name and password), entry "imap" of the asset.
 */
public class ImapTypeHandler extends EmailTypeHandler {

    public static final String EMAIL_TYPE = "imap";

    private static ImapTypeHandler sharedInstance = null;

    protected ImapTypeHandler(Context context, FOLDER_TYPE activeFolderType, EmailTypeHandlerListener handlerListener) {
        super(context, activeFolderType, handlerListener);
        if (isConnected()) {
            prepareFolders(false);
        }
    }

    /**
     * The arguments are used only when the instance is first created, as in ExchangeTypeHandler.
     */
    public static ImapTypeHandler getSharedInstance(Context context, FOLDER_TYPE activeFolderType, EmailTypeHandlerListener handlerListener) {
        if (sharedInstance == null) {
            sharedInstance = new ImapTypeHandler(context, activeFolderType, handlerListener);
        }

        return sharedInstance;
    }

    @Override
    public String getEmailType() {
        return EMAIL_TYPE;
    }

    @Override
    public void destroyData() {
        super.destroyData();

        sharedInstance = null;
    }
}
