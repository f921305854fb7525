/*
 * Looks up mail server settings and folder names for an account type in the bundled asset
 * email_account_types.json. Every method reloads the whole asset through JSONAssetHelper and walks
 * it as type, then direction ("in" or "out"), then fields, or as type, then "folders", then a
 * folder key. The server lookups build an EmailAccount. The Exchange variant takes server and user
 * domain from the caller and reads only protocol, port, security and auth from the "exchange"
 * entry. The folder-name helpers that declare no checked exception fall back to fixed names when
 * the lookup fails.
 */
package se.elvavia.android.helpers.mail;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import se.elvavia.android.helpers.JSONAssetHelper;

public class EmailAccountType {

    private static final String FILENAME_EMAIL_ACCOUNT_TYPES = "email_account_types.json";

    public static final String DIRECTION_IN = "in";
    public static final String DIRECTION_OUT = "out";

    /**
     * Nothing is defaulted: a JSONException is thrown if the type, the direction or any of the six
     * fields is missing, or if port can't be read as an int. Direction is expected to be
     * DIRECTION_IN or DIRECTION_OUT.
     */
    public static EmailAccount getEmailAccount(Context context, String emailType, String direction)  throws JSONException{
        JSONObject emailAccountJSON = JSONAssetHelper.loadJSONFromAsset(context, FILENAME_EMAIL_ACCOUNT_TYPES);
        JSONObject emailTypeJSON = emailAccountJSON.getJSONObject(emailType);

        JSONObject directionJSON = emailTypeJSON.getJSONObject(direction);
        String protocol = directionJSON.getString("protocol");
        String userDomain = directionJSON.getString("user_domain");
        String server = directionJSON.getString("server");
        String auth = directionJSON.getString("auth");
        int port = directionJSON.getInt("port");
        String security = directionJSON.getString("security");

        // The constructor takes server before userDomain, which is not the order the fields are
        // read in above, so keep the argument order when editing.
        EmailAccount emailAccount = new EmailAccount(protocol, server, userDomain,
                port, security, auth);
        return emailAccount;
    }

    /**
     * user_domain and server come from the caller, for example from Autodiscover, so the
     * "exchange" entry only needs protocol, port, security and auth under each direction.
     */
    public static EmailAccount getExchangeEmailAccount(Context context, String direction, String userDomain, String server)  throws JSONException{
        JSONObject emailAccountJSON = JSONAssetHelper.loadJSONFromAsset(context, FILENAME_EMAIL_ACCOUNT_TYPES);
        JSONObject emailTypeJSON = emailAccountJSON.getJSONObject("exchange");

        JSONObject directionJSON = emailTypeJSON.getJSONObject(direction);
        String protocol = directionJSON.getString("protocol");
        int port = directionJSON.getInt("port");

        String security = directionJSON.getString("security");
        String auth = directionJSON.getString("auth");

        EmailAccount emailAccount = new EmailAccount(protocol, server, userDomain,
                port, security, auth);
        return emailAccount;
    }

    public static String getEmailFolderName(Context context, String emailType, String folderType)  throws JSONException{
        JSONObject emailAccountJSON = JSONAssetHelper.loadJSONFromAsset(context, FILENAME_EMAIL_ACCOUNT_TYPES);
        JSONObject emailTypeJSON = emailAccountJSON.getJSONObject(emailType);
        JSONObject foldersJSON = emailTypeJSON.getJSONObject("folders");

        String folderName = foldersJSON.getString(folderType);
        return folderName;
    }

    /**
     * Maps the enum to its JSON key. Any value not listed here, or null, keeps the "inbox"
     * default, so the call returns the inbox folder name instead of failing.
     */
    public static String getEmailFolderName(Context context, String emailType, EmailTypeHandler.FOLDER_TYPE folderType)  throws JSONException{

        String folderTypeKey = "inbox";

        if (folderType == EmailTypeHandler.FOLDER_TYPE.FOLDER_TYPE_INBOX) {
            folderTypeKey = "inbox";
        } else if (folderType == EmailTypeHandler.FOLDER_TYPE.FOLDER_TYPE_OUTBOX) {
            folderTypeKey = "outbox";
        } else if (folderType == EmailTypeHandler.FOLDER_TYPE.FOLDER_TYPE_DELETE) {
            folderTypeKey = "delete";
        }

        JSONObject emailAccountJSON = JSONAssetHelper.loadJSONFromAsset(context, FILENAME_EMAIL_ACCOUNT_TYPES);
        JSONObject emailTypeJSON = emailAccountJSON.getJSONObject(emailType);
        JSONObject foldersJSON = emailTypeJSON.getJSONObject("folders");

        String folderName = foldersJSON.getString(folderTypeKey);
        return folderName;

    }

    /**
     * Returns "INBOX" when the lookup throws JSONException. Other runtime exceptions still
     * propagate to the caller.
     */
    public static String getEmailInboxName(Context context, String emailType) {
        String emailInboxName = "INBOX";
        try {
            emailInboxName = EmailAccountType.getEmailFolderName(context,emailType, "inbox");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return emailInboxName;
    }

    /**
     * Same fallback pattern as getEmailInboxName, with "OUTBOX" as the default.
     */
    public static String getEmailOutboxName(Context context, String emailType) {
        String emailOutboxName = "OUTBOX";
        try {
            emailOutboxName = EmailAccountType.getEmailFolderName(context,emailType, "outbox");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return emailOutboxName;
    }

    /**
     * Same fallback pattern, with "Trash" as the default when the type has no "delete" folder
     * entry.
     */
    public static String getEmailDeleteName(Context context, String emailType) {
        String emailDeleteName = "Trash";
        try {
            emailDeleteName = EmailAccountType.getEmailFolderName(context,emailType, "delete");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return emailDeleteName;
    }
}
