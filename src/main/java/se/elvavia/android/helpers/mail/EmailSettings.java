/*
 * Holds one account's connection settings and persists them in the default SharedPreferences.
 * Every key is namespaced as emailType + ":" + a key constant, for example "gmail:server_in", so
 * all the types share one store without colliding. save writes the credentials, both server
 * descriptions and the folder names in one editor. connect and disconnect toggle the connected
 * flag. getSaved reads everything back into a new EmailSettings snapshot, with defaults for
 * missing keys. The instance setters change only that snapshot, not the stored preferences.
 */
package se.elvavia.android.helpers.mail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;

public class EmailSettings {
    public static final String MAIL_CREDS 		               = "mail_creds";
    /**
     * These are key suffixes: the stored key is always the type, a colon, then one of them, as in
     * "exchange:port_out".
     */
    public static final String USERNAME_KEY 		   = "username";
    public static final String PASSWORD_KEY 		   = "password";
    public static final String USER_DOMAIN_IN_KEY 	   = "user_domain_in";
    public static final String SERVER_IN_KEY 	       = "server_in";
    public static final String PORT_IN_KEY 		       = "port_in";
    public static final String SECURITY_IN_KEY 	       = "security_in";
    public static final String PROTOCOL_IN_KEY 	       = "protocol_in";
    public static final String AUTH_IN_KEY 	           = "auth_in";
    public static final String USER_DOMAIN_OUT_KEY 	   = "user_domain_out";
    public static final String SERVER_OUT_KEY 	       = "server_out";
    public static final String PORT_OUT_KEY 		   = "port_out";
    public static final String SECURITY_OUT_KEY 	   = "security_out";
    public static final String PROTOCOL_OUT_KEY 	   = "protocol_out";
    public static final String AUTH_OUT_KEY 	       = "auth_out";
    public static final String INBOX_FOLDER_KEY        = "inbox_folder";
    public static final String OUTBOX_FOLDER_KEY       = "outbox_folder";
    public static final String DELETED_FOLDER_KEY      = "deleted_folder";
    public static final String CONNECTED_KEY           = "connected";

    private String username, password;
    private String protocolIn, serverIn, userDomainIn, securityIn, authIn;
    private String protocolOut, serverOut, userDomainOut, securityOut, authOut;
    private String inboxFolderName, outboxFolderName, deletedFolderName;
    /**
     * Both ports are -1 when getSaved finds no stored value.
     */
    private int portIn, portOut;
    private boolean connected;

     /**
      * Copies all eighteen values as given, with no validation.
      */
     public EmailSettings(
             String username,
             String password,
             String protocolIn,
             String serverIn,
             String userDomainIn,
             int portIn, String securityIn, String authIn,
             String protocolOut, String serverOut, String userDomainOut, int portOut, String securityOut, String authOut,
             String inboxFolderName, String outboxFolderName, String deletedFolderName,
             boolean connected
             ) {
          this.username = username;
          this.password = password;
          this.protocolIn = protocolIn;
          this.serverIn = serverIn;
          this.userDomainIn = userDomainIn;
          this.portIn = portIn;
          this.securityIn = securityIn;
          this.authIn = authIn;
          this.protocolOut = protocolOut;
          this.serverOut = serverOut;
          this.userDomainOut = userDomainOut;
          this.portOut = portOut;
          this.securityOut = securityOut;
          this.authOut = authOut;
          this.inboxFolderName = inboxFolderName;
          this.outboxFolderName = outboxFolderName;
          this.deletedFolderName = deletedFolderName;
          this.connected = connected;
     }

     public String getUsername() {
          return username;
     }

     public void setUsername(String username) {
          this.username = username;
     }

     /**
      * After updateToken this holds the stored token rather than a typed password, because both
      * use the same key.
      */
     public String getPassword() {
          return password;
     }

     public void setPassword(String password) {
          this.password = password;
     }

     public String getProtocolIn() {
          return protocolIn;
     }

     public void setProtocolIn(String protocolIn) {
          this.protocolIn = protocolIn;
     }

     public String getServerIn() {
          return serverIn;
     }

     public void setServerIn(String serverIn) {
          this.serverIn = serverIn;
     }

     public String getUserDomainIn() {
          return userDomainIn;
     }

     public void setUserDomainIn(String userDomainIn) {
          this.userDomainIn = userDomainIn;
     }

     public int getPortIn() {
          return portIn;
     }

     public void setPortIn(int portIn) {
          this.portIn = portIn;
     }

     public String getSecurityIn() {
          return securityIn;
     }

     public void setSecurityIn(String securityIn) {
          this.securityIn = securityIn;
     }

     public String getProtocolOut() {
          return protocolOut;
     }

     public void setProtocolOut(String protocolOut) {
          this.protocolOut = protocolOut;
     }

     public String getServerOut() {
          return serverOut;
     }

     public void setServerOut(String serverOut) {
          this.serverOut = serverOut;
     }

     public String getUserDomainOut() {
          return userDomainOut;
     }

     public void setUserDomainOut(String userDomainOut) {
          this.userDomainOut = userDomainOut;
     }

     public int getPortOut() {
          return portOut;
     }

     public void setPortOut(int portOut) {
          this.portOut = portOut;
     }

     public String getSecurityOut() {
          return securityOut;
     }

     public void setSecurityOut(String securityOut) {
          this.securityOut = securityOut;
     }

     public boolean isConnected() {
          return connected;
     }

     public void setConnected(boolean connected) {
          this.connected = connected;
     }

     public String getAuthIn() {
          return authIn;
     }

     public void setAuthIn(String authIn) {
          this.authIn = authIn;
     }

     public String getAuthOut() {
          return authOut;
     }

     public void setAuthOut(String authOut) {
          this.authOut = authOut;
     }

     public String getInboxFolderName() {
          return inboxFolderName;
     }

     public void setInboxFolderName(String inboxFolderName) {
          this.inboxFolderName = inboxFolderName;
     }

     public String getOutboxFolderName() {
          return outboxFolderName;
     }

     public void setOutboxFolderName(String outboxFolderName) {
          this.outboxFolderName = outboxFolderName;
     }

     public String getDeletedFolderName() {
          return deletedFolderName;
     }

     public void setDeletedFolderName(String deletedFolderName) {
          this.deletedFolderName = deletedFolderName;
     }

     /**
      * Both server descriptions are looked up from the asset as arguments, before the delegate
      * runs. If either lookup throws, nothing is written, so this path can't leave a half-saved
      * account.
      */
     public static void save(Context context, String emailType, String username, String password, String inboxFolderName, String outboxFolderName, String deletedFolderName) throws JSONException {
          save(context, emailType, username, password,
                  EmailAccountType.getEmailAccount(context, emailType, EmailAccountType.DIRECTION_IN),
                  EmailAccountType.getEmailAccount(context, emailType, EmailAccountType.DIRECTION_OUT),
                  inboxFolderName, outboxFolderName, deletedFolderName);
     }

     /**
      * As above with the servers given by the caller: the ones Exchange Autodiscover found, or the
      * ones typed in for another IMAP account.
      */
     public static void save(Context context, String emailType, String username, String password, EmailAccount emailAccountIn, EmailAccount emailAccountOut, String inboxFolderName, String outboxFolderName, String deletedFolderName) {
          SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
          SharedPreferences.Editor edit = pref.edit();
          // Credentials and folder names are stored as given; only the two EmailAccount arguments
          // are unpacked, and both must be non-null because their getters are called directly.
          edit.putString(emailType + ":" + USERNAME_KEY, username);
          edit.putString(emailType + ":" + PASSWORD_KEY, password);

          edit.putString(emailType + ":" + USER_DOMAIN_IN_KEY, emailAccountIn.getUserDomain());
          edit.putString(emailType + ":" + SERVER_IN_KEY, emailAccountIn.getServer());
          edit.putString(emailType + ":" + PROTOCOL_IN_KEY, emailAccountIn.getProtocol());
          // Ports are stored with putInt and read back with getInt. Writing another type under the
          // same key would make getSaved's getInt throw ClassCastException.
          edit.putInt(emailType + ":" + PORT_IN_KEY, emailAccountIn.getPort());
          edit.putString(emailType + ":" + SECURITY_IN_KEY, emailAccountIn.getSecurity());
          edit.putString(emailType + ":" + AUTH_IN_KEY, emailAccountIn.getAuth());

          edit.putString(emailType + ":" + USER_DOMAIN_OUT_KEY, emailAccountOut.getUserDomain());
          edit.putString(emailType + ":" + SERVER_OUT_KEY, emailAccountOut.getServer());
          edit.putString(emailType + ":" + PROTOCOL_OUT_KEY, emailAccountOut.getProtocol());
          edit.putInt(emailType + ":" + PORT_OUT_KEY, emailAccountOut.getPort());
          edit.putString(emailType + ":" + SECURITY_OUT_KEY, emailAccountOut.getSecurity());
          edit.putString(emailType + ":" + AUTH_OUT_KEY, emailAccountOut.getAuth());

          edit.putString(emailType + ":" + INBOX_FOLDER_KEY, inboxFolderName);
          edit.putString(emailType + ":" + OUTBOX_FOLDER_KEY, outboxFolderName);
          edit.putString(emailType + ":" + DELETED_FOLDER_KEY, deletedFolderName);

          // apply() updates the in-memory preferences at once, so a getSaved right after sees the
          // new values. The disk write happens asynchronously and a failure there is not reported.
          edit.apply();
     }

     /**
      * Only the password key changes. For token-based types, getSaved then returns the newest
      * token as the password, and every other field is untouched.
      */
     public static void updateToken(Context context, String emailType, String token) {
          SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
          SharedPreferences.Editor edit = pref.edit();
          edit.putString(emailType + ":" + PASSWORD_KEY, token);
          edit.apply();
     }

     /**
      * Sets only the flag. It does not check that credentials or servers were saved for the type
      * first.
      */
     public static void connect(Context context, String emailType) throws JSONException {
          SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
          SharedPreferences.Editor edit = pref.edit();
          edit.putBoolean(emailType + ":" + CONNECTED_KEY, true);
          edit.apply();
     }

     /**
      * Blanks the username and password and clears the flag, but leaves servers, ports, security,
      * auth and folder names in place. Between this and the next save, getSaved returns the old
      * server settings with empty credentials.
      */
     public static void disconnect(Context context, String emailType) throws JSONException {
          SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
          SharedPreferences.Editor edit = pref.edit();
          edit.putString(emailType + ":" + USERNAME_KEY, "");
          edit.putString(emailType + ":" + PASSWORD_KEY, "");
          edit.putBoolean(emailType + ":" + CONNECTED_KEY, false);
          edit.apply();
     }

     /**
      * Covers exactly these four types. A new type has to be added both here and in
      * haveConnectedEmail.
      */
     public static void disconnectAll(Context context) throws JSONException {
          disconnect(context, "gmail");
          disconnect(context, "exchange");
          disconnect(context, "outlook");
          disconnect(context, "imap");
     }

     /**
      * Reads the full snapshot only for the flag. A type that was never saved reads as false,
      * because that is the default.
      */
     public static boolean isConnectedEmailType(Context context, String emailType) {
          boolean isConnectedToEmailType = getSaved(context, emailType).isConnected();

          return isConnectedToEmailType;
     }

     /**
      * Short-circuits: it stops at the first connected type, checked in the order gmail, exchange,
      * outlook, imap.
      */
     public static boolean haveConnectedEmail(Context context) {
          boolean isConnected = getSaved(context, "gmail").isConnected() ||
                                getSaved(context, "exchange").isConnected() ||
                                getSaved(context, "outlook").isConnected() ||
                                getSaved(context, "imap").isConnected();

          return isConnected;
     }

     /**
      * Missing keys default to "" for strings, -1 for ports and false for connected. An unsaved
      * type therefore yields a snapshot of empty values rather than null, and callers can't tell
      * "never saved" from "saved empty" except by the -1 ports.
      */
     public static EmailSettings getSaved(Context context, String emailType) {
          SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

          String savedUsername = pref.getString(emailType + ":" + USERNAME_KEY, "");
          String savedPassword = pref.getString(emailType + ":" + PASSWORD_KEY, "");

          String savedProtocolIn = pref.getString(emailType + ":" + PROTOCOL_IN_KEY, "");
          String savedServerIn = pref.getString(emailType + ":" + SERVER_IN_KEY, "");
          String savedUserDomainIn = pref.getString(emailType + ":" + USER_DOMAIN_IN_KEY, "");
          int savedPortIn = pref.getInt(emailType + ":" + PORT_IN_KEY, -1);
          String savedSecurityIn = pref.getString(emailType + ":" + SECURITY_IN_KEY, "");
          String savedAuthIn = pref.getString(emailType + ":" + AUTH_IN_KEY, "");

          String savedProtocolOut = pref.getString(emailType + ":" + PROTOCOL_OUT_KEY, "");
          String savedServerOut = pref.getString(emailType + ":" + SERVER_OUT_KEY, "");
          String savedUserDomainOut = pref.getString(emailType + ":" + USER_DOMAIN_OUT_KEY, "");
          int savedPortOut = pref.getInt(emailType + ":" + PORT_OUT_KEY, -1);
          String savedSecurityOut = pref.getString(emailType + ":" + SECURITY_OUT_KEY, "");
          String savedAuthOut = pref.getString(emailType + ":" + AUTH_OUT_KEY, "");

          String savedInboxFolderName = pref.getString(emailType + ":" + INBOX_FOLDER_KEY, "");
          String savedOutboxFolderName = pref.getString(emailType + ":" + OUTBOX_FOLDER_KEY, "");
          String savedDeletedFolderName = pref.getString(emailType + ":" + DELETED_FOLDER_KEY, "");

          boolean isConnected = pref.getBoolean(emailType + ":" + CONNECTED_KEY, false);

          EmailSettings emailSettings = new EmailSettings(
                  savedUsername,
                  savedPassword,
                  savedProtocolIn,
                  savedServerIn,
                  savedUserDomainIn,
                  savedPortIn, savedSecurityIn, savedAuthIn,
                  savedProtocolOut, savedServerOut, savedUserDomainOut, savedPortOut, savedSecurityOut, savedAuthOut,
                  savedInboxFolderName, savedOutboxFolderName, savedDeletedFolderName,
                  isConnected
          );

          return emailSettings;

     }

}
