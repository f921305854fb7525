/*
 * Ties each account type to its row and label by a shared index across TYPES, ROWS and NAMES.
 * Tapping a row either offers to disconnect a connected type, starts the Gmail or Outlook OAuth
 * sign-in, or shows a login form for Exchange and IMAP. OAuth sign-ins come back through
 * tokenListener, which watches default preferences for a stored token; form logins call connect
 * directly, and both paths run ConnectTask off the main thread. ConnectTask saves the settings,
 * reads the server's special folders and marks the type connected only on success, and its
 * onPostExecute shows the outcome in status and redraws the rows. Two check boxes switch inbox and
 * outbox display for every type at once.
 */
package se.elvavia.android.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.fsck.k9.mail.AuthenticationFailedException;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import se.elvavia.android.FloAnalytics;
import se.elvavia.android.FloApp;
import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.database.EmailBinding;
import se.elvavia.android.exceptions.EmailAuthenticationException;
import se.elvavia.android.helpers.ExchangeAutodiscoverHelper;
import se.elvavia.android.helpers.k9mail.Account;
import se.elvavia.android.helpers.mail.EmailAccount;
import se.elvavia.android.helpers.mail.EmailAccountType;
import se.elvavia.android.helpers.mail.EmailFolderHandler;
import se.elvavia.android.helpers.mail.EmailHelper;
import se.elvavia.android.helpers.mail.EmailSettings;
import se.elvavia.android.helpers.mail.EmailTypeHandler;
import se.elvavia.android.helpers.mail.xoauth.GMailXOAUTH2Handler;
import se.elvavia.android.helpers.mail.xoauth.GmailAuthPreferences;
import se.elvavia.android.helpers.mail.xoauth.OutlookAuthPreferences;
import se.elvavia.android.helpers.mail.xoauth.OutlookXOAUTH2Handler;

/**
 * Mail settings: connect and disconnect the Gmail, Outlook, Exchange and other IMAP accounts, and
 * choose which folders the mail list shows. A connected account is saved with EmailSettings,
 * checked against its server and announced with the EMAIL_AUTHENTICATED broadcast.
 */
public class MailFileSettingsActivity extends AppCompatActivity {

    public static final String TAG = MailFileSettingsActivity.class.getSimpleName();

    /**
     * Index i in TYPES, ROWS and NAMES describes the same account; the strings are also the
     * emailType keys passed to EmailSettings, EmailHelper, EmailFolderHandler and the analytics
     * switch in ConnectTask.
     */
    static final String[] TYPES = {"gmail", "outlook", "exchange", "imap"};
    private static final int[] ROWS = {R.id.mail_gmail, R.id.mail_outlook, R.id.mail_exchange, R.id.mail_imap};
    private static final int[] NAMES = {R.string.mail_gmail, R.string.mail_outlook, R.string.mail_exchange, R.string.mail_imap};

    /**
     * Kept in a field because onActivityResult forwards results to it and disconnect logs out
     * through it; the Outlook handler is created fresh at each use.
     */
    private GMailXOAUTH2Handler gmailHandler;
    /**
     * Shows progress and the outcome of the latest ConnectTask; it is cleared on success and on
     * disconnect.
     */
    private TextView status;

    /**
     * Finishes an OAuth sign-in: once the Gmail or Outlook handler stores a token, the account is
     * saved with it and checked.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener tokenListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // Acts only on a non-null token for a type that is not yet connected, so a later write
            // of the token for a connected account doesn't start a second connect.
            if (GmailAuthPreferences.KEY_TOKEN.equals(key) && preferences.getString(key, null) != null
                    && !EmailSettings.isConnectedEmailType(MailFileSettingsActivity.this, "gmail")) {
                // The token goes in as the password and no servers are given, so ConnectTask keeps
                // the asset's servers for this type.
                connect("gmail", new GmailAuthPreferences(MailFileSettingsActivity.this).getUsername(), preferences.getString(key, null), null, null);
            } else if (OutlookAuthPreferences.KEY_TOKEN.equals(key) && preferences.getString(key, null) != null
                    && !EmailSettings.isConnectedEmailType(MailFileSettingsActivity.this, "outlook")) {
                connect("outlook", new OutlookAuthPreferences(MailFileSettingsActivity.this).getUsername(), preferences.getString(key, null), null, null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_file_settings);
        MainSettingsActivity.setUpToolbar(this, R.string.settings_mail_files, new MailFileSettingsActivityBackClickListener(this),
                new MailFileSettingsActivityMenuListener(this));
        status = (TextView) findViewById(R.id.mail_status);
        gmailHandler = new GMailXOAUTH2Handler(this);

        // emailType is a final copy made in each iteration, so every row's listener captures its
        // own type.
        for (int i = 0; i < TYPES.length; i++) {
            final String emailType = TYPES[i];
            findViewById(ROWS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAccountClicked(emailType);
                }
            });
        }
        // A toggle starts checked if gmail, outlook or exchange has that folder type on, but a
        // change writes all four TYPES, imap included.
        setUpFolderToggle(R.id.mail_show_inbox, EmailTypeHandler.FOLDER_TYPE.FOLDER_TYPE_INBOX);
        setUpFolderToggle(R.id.mail_show_outbox, EmailTypeHandler.FOLDER_TYPE.FOLDER_TYPE_OUTBOX);
        // Removed again in onDestroy; the preferences hold listeners weakly, which is why
        // tokenListener is kept in a field, and the listener itself filters by the two token keys.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(tokenListener);
        showAccounts();
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(tokenListener);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Gmail handler; request codes are not checked here.
        gmailHandler.onActivityResult(requestCode, resultCode, data);
    }

    private void setUpFolderToggle(int id, final EmailTypeHandler.FOLDER_TYPE folderType) {
        CheckBox toggle = (CheckBox) findViewById(id);
        toggle.setChecked(EmailFolderHandler.getFolderTypeStatusEmailFolderHandler(this, "gmail", folderType)
                || EmailFolderHandler.getFolderTypeStatusEmailFolderHandler(this, "outlook", folderType)
                || EmailFolderHandler.getFolderTypeStatusEmailFolderHandler(this, "exchange", folderType));
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (String emailType : TYPES) {
                    EmailFolderHandler.setFolderTypeStatusEmailFolderHandler(MailFileSettingsActivity.this, emailType, folderType, isChecked);
                }
            }
        });
    }

    /**
     * Each row names the account type and the connected address, or says it is not connected.
     */
    void showAccounts() {
        for (int i = 0; i < TYPES.length; i++) {
            // A null address is taken to mean the type is not connected.
            String address = EmailHelper.getEmailFromEmailType(this, TYPES[i]);
            ((TextView) findViewById(ROWS[i])).setText(address != null
                    ? getString(R.string.mail_connected_fmt, getString(NAMES[i]), address)
                    : getString(R.string.mail_not_connected_fmt, getString(NAMES[i])));
        }
    }

    private void onAccountClicked(final String emailType) {
        // A connected row always asks before disconnecting; an unconnected type is handled
        // according to how it signs in.
        if (EmailSettings.isConnectedEmailType(this, emailType)) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.mail_disconnect_question, EmailHelper.getEmailFromEmailType(this, emailType)))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.mail_disconnect, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            disconnect(emailType);
                        }
                    }).show();
        } else if (emailType.equals("gmail")) {
            // Gmail and Outlook finish asynchronously: the token arrives through tokenListener,
            // not as a return value here.
            gmailHandler.logIn();
        } else if (emailType.equals("outlook")) {
            new OutlookXOAUTH2Handler(this).logIn();
        } else {
            showLoginDialog(emailType);
        }
    }

    /**
     * Asks for address and password; for another IMAP account also the servers (host:port), filled
     * with the asset's.
     */
    private void showLoginDialog(final String emailType) {
        final View form = getLayoutInflater().inflate(R.layout.dialog_mail_login, null);
        // Only the other-IMAP form shows and sends server fields; Exchange gets its server from
        // Autodiscover in ConnectTask.
        final boolean imap = emailType.equals("imap");
        final EditText in = (EditText) form.findViewById(R.id.mail_login_imap);
        final EditText out = (EditText) form.findViewById(R.id.mail_login_smtp);
        if (imap) {
            try {
                EmailAccount assetIn = EmailAccountType.getEmailAccount(this, emailType, EmailAccountType.DIRECTION_IN);
                EmailAccount assetOut = EmailAccountType.getEmailAccount(this, emailType, EmailAccountType.DIRECTION_OUT);
                // Prefilled as host:port, the same format that withServer splits.
                in.setText(assetIn.getServer() + ":" + assetIn.getPort());
                out.setText(assetOut.getServer() + ":" + assetOut.getPort());
            } catch (org.json.JSONException e) {
                // no defaults
            }
        } else {
            // For Exchange the server fields are hidden and connect gets null servers.
            in.setVisibility(View.GONE);
            out.setVisibility(View.GONE);
        }
        new AlertDialog.Builder(this)
                .setTitle(emailType.equals("exchange") ? R.string.mail_exchange : R.string.mail_imap)
                .setView(form)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.mail_connect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The address is trimmed but the password is taken exactly as typed.
                        String user = ((EditText) form.findViewById(R.id.mail_login_email)).getText().toString().trim();
                        String password = ((EditText) form.findViewById(R.id.mail_login_password)).getText().toString();
                        // Servers are passed only for imap; null tells withServer to keep the
                        // asset's values.
                        connect(emailType, user, password, imap ? in.getText().toString() : null, imap ? out.getText().toString() : null);
                    }
                }).show();
    }

    private void connect(String emailType, String user, String password, String serverIn, String serverOut) {
        // Set before the task starts; onPostExecute replaces it with null on success or an error
        // text on failure.
        status.setText(R.string.mail_connecting);
        new ConnectTask(this, emailType, user, password, serverIn, serverOut).execute();
    }

    /**
     * Forgets the account, its sign-in and its cached mail.
     */
    void disconnect(String emailType) {
        try {
            // A JSONException is swallowed so that the sign-out, cache delete and redraw below
            // still run.
            EmailSettings.disconnect(this, emailType);
        } catch (org.json.JSONException e) {
            // disconnect writes preferences only
        }
        if (emailType.equals("gmail")) {
            gmailHandler.logOut();
            new GmailAuthPreferences(this).clear();
        } else if (emailType.equals("outlook")) {
            new OutlookXOAUTH2Handler(this).logOut();
        }
        // Deletes this type's stored mail of both folder kinds.
        EmailBinding.deleteByEmailType(emailType, EmailTypeHandler.FOLDER_TYPE.FOLDER_TYPE_INBOX_OUTBOX);
        // The connected flag is cleared after the data is gone, then status and rows are reset.
        EmailHelper.connected(this, emailType, false);
        status.setText(null);
        showAccounts();
    }

    private MixpanelAPI getMixpanel() {
        return ((FloApp) getApplication()).getMixpanel();
    }

    /**
     * Saves the account (Exchange: with the server Autodiscover finds), checks it against the
     * server and takes its special folders; marks it connected only when that works.
     */
    private static class ConnectTask extends AsyncTask<Void, Void, Exception> {
        /**
         * Kept until the task ends because onPostExecute writes to the activity's status view and
         * redraws its rows.
         */
        private final MailFileSettingsActivity activity;
        /**
         * The application context is used for the background work and the stored settings.
         */
        private final Context context;
        private final String emailType, user, password, serverIn, serverOut;

        ConnectTask(MailFileSettingsActivity activity, String emailType, String user, String password, String serverIn, String serverOut) {
            this.activity = activity;
            this.context = activity.getApplicationContext();
            this.emailType = emailType;
            this.user = user;
            this.password = password;
            this.serverIn = serverIn;
            this.serverOut = serverOut;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // Default folder names for this type; used for the first save and as fallbacks
                // when the server names no special folder.
                String inbox = EmailAccountType.getEmailInboxName(context, emailType);
                String outbox = EmailAccountType.getEmailOutboxName(context, emailType);
                String trash = EmailAccountType.getEmailDeleteName(context, emailType);
                EmailAccount in, out;
                if (emailType.equals("exchange")) {
                    // The domain is taken from the address; Autodiscover then looks up the server
                    // with the credentials.
                    String domain = ExchangeAutodiscoverHelper.getDomainName(user);
                    String server = ExchangeAutodiscoverHelper.getServerName(user, password, domain);
                    // Thrown as EmailAuthenticationException so that onPostExecute reports it as
                    // refused rather than unreachable.
                    if (server == null) throw new EmailAuthenticationException("Autodiscover found no server for " + domain);
                    in = EmailAccountType.getExchangeEmailAccount(context, EmailAccountType.DIRECTION_IN, domain, server);
                    out = EmailAccountType.getExchangeEmailAccount(context, EmailAccountType.DIRECTION_OUT, domain, server);
                } else {
                    in = withServer(EmailAccountType.getEmailAccount(context, emailType, EmailAccountType.DIRECTION_IN), serverIn);
                    out = withServer(EmailAccountType.getEmailAccount(context, emailType, EmailAccountType.DIRECTION_OUT), serverOut);
                }
                // fetchSpecialFolders gets only the context and the type, so the account is saved
                // before it runs.
                EmailSettings.save(context, emailType, user, password, in, out, inbox, outbox, trash);

                Account account = EmailHelper.fetchSpecialFolders(context, emailType);
                // Saves again only when the server names a sent or trash folder, keeping the
                // default for any name it leaves null; for example, a sent folder found with trash
                // null saves the server's sent name with the default trash.
                if (account.getSentFolderName() != null || account.getTrashFolderName() != null) {
                    EmailSettings.save(context, emailType, user, password, in, out, inbox,
                            account.getSentFolderName() != null ? account.getSentFolderName() : outbox,
                            account.getTrashFolderName() != null ? account.getTrashFolderName() : trash);
                }
                // Reached only when every step above succeeded; any exception skips it.
                EmailSettings.connect(context, emailType);
                return null;
            } catch (Exception e) {
                try {
                    // Any failure undoes the saved settings, so no half-set account stays stored;
                    // the exception is returned for onPostExecute to report.
                    EmailSettings.disconnect(context, emailType);
                } catch (org.json.JSONException ignored) {
                }
                return e;
            }
        }

        /**
         * A typed "host:port" replaces the asset's server and port.
         */
        private static EmailAccount withServer(EmailAccount account, String hostPort) {
            // Null or blank input keeps the asset's account unchanged.
            if (hostPort == null || hostPort.trim().isEmpty()) return account;
            String[] parts = hostPort.trim().split(":");
            // Without a colon the asset's port stays: "imap.host:993" gives host imap.host and
            // port 993, while "imap.host" keeps the asset's port. A non-numeric port throws
            // NumberFormatException, which doInBackground catches as a failure.
            int port = parts.length > 1 ? Integer.parseInt(parts[1]) : account.getPort();
            // A new account with only server and port replaced; protocol, user domain, security
            // and auth come from the asset.
            return new EmailAccount(account.getProtocol(), parts[0], account.getUserDomain(), port, account.getSecurity(), account.getAuth());
        }

        @Override
        protected void onPostExecute(Exception e) {
            String userId = FloUtils.Firebase.getUserId(context);
            MixpanelAPI mixpanel = activity.getMixpanel();
            if (e == null) {
                // Runs on the main thread, and only after a successful check is the type marked
                // connected through EmailHelper.
                EmailHelper.connected(context, emailType, true);
                activity.status.setText(null);
                switch (emailType) {
                    case "gmail":
                        FloAnalytics.Google.gmailGranted(mixpanel, userId, user);
                        break;
                    case "outlook":
                        FloAnalytics.Microsoft.outlookGranted(mixpanel, userId, user);
                        break;
                    case "exchange":
                        FloAnalytics.Microsoft.exchangeGranted(mixpanel, userId, user);
                        break;
                    default:
                        FloAnalytics.OtherEmails.otherImapGranted(mixpanel, userId, user);
                }
            } else {
                // Either kind of authentication failure shows the refused text; any other
                // exception shows the unreachable text with its message.
                boolean refused = e instanceof AuthenticationFailedException || e instanceof EmailAuthenticationException;
                activity.status.setText(refused ? activity.getString(R.string.mail_refused)
                        : activity.getString(R.string.mail_unreachable, e.getMessage()));
                switch (emailType) {
                    case "gmail":
                        FloAnalytics.Google.gmailDenied(mixpanel, userId);
                        break;
                    case "outlook":
                        FloAnalytics.Microsoft.outlookDenied(mixpanel, userId);
                        break;
                    case "exchange":
                        FloAnalytics.Microsoft.exchangeDenied(mixpanel, userId);
                        break;
                    default:
                        FloAnalytics.OtherEmails.otherImapDenied(mixpanel, userId);
                }
            }
            // The rows are redrawn after both outcomes.
            activity.showAccounts();
        }
    }

    /**
     * Help-menu actions delegate to MainSettingsActivity's static helpers, which log the analytics
     * event and start the screen.
     */
    public void openFAQ() {
        MainSettingsActivity.openFAQ(this);
    }

    public void openFeedback() {
        MainSettingsActivity.openFeedback(this);
    }

    public void openSecurityAndPrivacy() {
        MainSettingsActivity.openSecurityAndPrivacy(this);
    }

    public void openUserAgreement() {
        MainSettingsActivity.openUserAgreement(this);
    }

    public void openLicense() {
        MainSettingsActivity.openLicense(this);
    }
}
