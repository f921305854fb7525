package se.elvavia.android.helpers.mail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import se.elvavia.android.helpers.mail.xoauth.OutlookAuthPreferences;
import se.elvavia.android.helpers.mail.xoauth.OutlookXOAUTH2Handler;

/**
 * Handler for Outlook accounts. Prepares the folders once a valid token is available.
 */
public class OutlookTypeHandler extends EmailTypeHandler {
    /**
     * Email type for this type of handler.
     */
    public static final String EMAIL_TYPE = "outlook";

    /**
     * Instance of EmailTypeHandler.
     */
    private static OutlookTypeHandler sharedInstance = null;

    /**
     * Stores the current token.
     * Will only update accounts when they are different.
     */
    private String currentToken;

    /**
     * Constructor for the class which will initialise relevant data for this type of EmailListener.
     *
     * @param context         A context.
     * @param activeFolder    An active folder, should be set to something by default, so that accounts can be downloaded.
     * @param handlerListener A listener.
     */
    protected OutlookTypeHandler(Context context, FOLDER_TYPE activeFolder,
                                 EmailTypeHandlerListener handlerListener) {
        // The parent constructor runs first, so the context and connection state it sets up are
        // available to the checks below.
        super(context, activeFolder, handlerListener);

        // Only a connected handler registers the listener and prepares folders; a handler built
        // while disconnected never reacts to later token changes.
        if (isConnected()) {
            // The listener is kept in a field so the very same instance can be passed to
            // unregister in destroyData.
            PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(preferenceChangeListener);

            OutlookXOAUTH2Handler outlookXOAUTH2Handler = new OutlookXOAUTH2Handler(context);
            // When a reconnection is needed, folders are not prepared here; the preference
            // listener prepares them once a changed token is stored.
            if (outlookXOAUTH2Handler.needsReconnection()) {
                outlookXOAUTH2Handler.reConnect();
            } else {
                // The token is still valid, so the folders can be prepared right away.
                prepareFolders(false);
            }
        }
    }

    /**
     * Called when a preference changes; prepares the folders again when a new Outlook token is stored.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public synchronized void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // Matches any key that contains "outlook_token". KEY_LAST_UPDATE
            // ("outlook_last_update") does not match, so a setToken call triggers this branch only
            // once.
            if (key.contains(OutlookAuthPreferences.KEY_TOKEN)) {
                OutlookAuthPreferences outlookAuthPreferences = new OutlookAuthPreferences(context);
                if (outlookAuthPreferences.getToken() != null) {
                    String newToken = outlookAuthPreferences.getToken();
                    // The first token seen always triggers a reload. Tokens differing only in
                    // letter case count as the same and do not.
                    if (currentToken == null || !newToken.equalsIgnoreCase(currentToken)) {
                        // Reset current token so that we can start download data.
                        currentToken = outlookAuthPreferences.getToken();
                        prepareFolders(true);
                    }
                }
            }
        }
    };

    /**
     * Get a shared instance of the OutlookTypeHandler.
     *
     * @param context
     * @return
     */
    public static OutlookTypeHandler getSharedInstance(Context context, EmailTypeHandler.FOLDER_TYPE activeFolder, EmailTypeHandler.EmailTypeHandlerListener handlerListener) {
        // Lazy, unsynchronized creation. Once an instance exists, the context, folder and listener
        // passed on later calls are ignored.
        if (sharedInstance == null) {
            sharedInstance = new OutlookTypeHandler(context, activeFolder, handlerListener);
        }

        return sharedInstance;
    }

    /**
     * Returns a string for identifying the type of this handler.
     *
     * @return
     */
    @Override
    public String getEmailType() {
        return OutlookTypeHandler.EMAIL_TYPE;
    }

    @Override
    public void destroyData() {
        super.destroyData();

        // Clearing the instance makes the next getSharedInstance build a fresh handler, and
        // clearing currentToken makes the next stored token count as new.
        sharedInstance = null;
        currentToken = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }
}
