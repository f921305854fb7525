package se.elvavia.android.auth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import se.elvavia.android.FloAnalytics;
import se.elvavia.android.FloApp;
import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.activities.FloActivity;
import se.elvavia.android.flocloud.FloCloudService;

/**
 * The landing screen: sign up or log in, with Facebook or with e-mail, or ask for a new password. Each
 * button has its listener class of this package.
 */
public class FloAuthenticatorActivity extends AppCompatActivity {
    public static final String TAG = FloAuthenticatorActivity.class.getSimpleName();
    private static final int[] BUTTONS = {R.id.auth_facebook_signup, R.id.auth_register, R.id.auth_facebook_login,
            R.id.auth_login, R.id.auth_forgot_password};

    private static final int REQUEST_SIGN_IN = 1;
    private static final int REQUEST_SIGN_UP = 2;

    MixpanelAPI mMixpanel;
    /** Takes the Facebook SDK's results (onActivityResult) to its registered callback. */
    CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flo_authenticator);
        mMixpanel = ((FloApp) getApplication()).getMixpanel();
        mCallbackManager = CallbackManager.Factory.create();

        findViewById(R.id.auth_register).setOnClickListener(new RegisterClickListener(this));
        findViewById(R.id.auth_login).setOnClickListener(new LoginClickListener(this));
        findViewById(R.id.auth_forgot_password).setOnClickListener(new ForgotPasswordClickListener(this));
        findViewById(R.id.auth_facebook_signup).setOnClickListener(new FacebookSignInClickListener(this));
        findViewById(R.id.auth_facebook_login).setOnClickListener(new FacebookLoginClickListener(this));
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookLoginListener(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == REQUEST_SIGN_IN || requestCode == REQUEST_SIGN_UP) && resultCode == RESULT_OK) {
            openFloActivity(data.getStringExtra(SignInActivity.EXTRA_EMAIL), data.getStringExtra(SignInActivity.EXTRA_PASSWORD));
        }
    }

    /** While a sign-in runs, no other one can start. */
    void disableButtons() {
        setButtonsEnabled(false);
    }

    void enableButtons() {
        setButtonsEnabled(true);
    }

    private void setButtonsEnabled(boolean enabled) {
        for (int id : BUTTONS) {
            findViewById(id).setEnabled(enabled);
        }
    }

    /** Signed in with Facebook: the account has no password, its token is the cloud's. */
    void openFloActivity() {
        openFloActivity(AccountGeneral.ACCOUNT_NAME, null);
    }

    /**
     * Signed in: the Flo account is added to the system's accounts with the cloud token (and handed to the
     * AccountManager when it asked for it, FloAuthenticator.addAccount), then the main screen replaces this one.
     */
    void openFloActivity(String accountName, String password) {
        Account account = new Account(accountName, AccountGeneral.ACCOUNT_TYPE);
        AccountManager accounts = AccountManager.get(this);
        if (!accounts.addAccountExplicitly(account, password, null)) {
            accounts.setPassword(account, password);
        }
        String token = FloUtils.FloCloud.getAccessToken(this);
        accounts.setAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, token);
        AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (response != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, AccountGeneral.ACCOUNT_TYPE);
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
            response.onResult(result);
        }
        startActivity(new Intent(this, FloActivity.class));
        finish();
    }

    /** Opens the e-mail sign-in; a sign-in there comes back through onActivityResult. */
    void showSimplidayLogin() {
        startActivityForResult(new Intent(this, SignInActivity.class), REQUEST_SIGN_IN);
    }

    void showSimplidayRegister() {
        startActivityForResult(new Intent(this, SignUpActivity.class), REQUEST_SIGN_UP);
    }

    /** Asks for the e-mail address to send a password-reset mail to; the server's answer isn't shown. */
    void showForgotPasswordDialog() {
        final EditText email = new EditText(this);
        email.setId(R.id.account_email);
        email.setHint(R.string.account_email);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        new AlertDialog.Builder(this)
                .setTitle(R.string.account_forgot_title)
                .setMessage(R.string.account_forgot_message)
                .setView(email)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.account_forgot_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String address = email.getText().toString().trim();
                        FloAnalytics.Auth.forgotPassword(mMixpanel, address);
                        FloCloudService.AuthHelper.getPasswordResetEmail(getApplicationContext(), address);
                        Toast.makeText(FloAuthenticatorActivity.this, getString(R.string.account_forgot_sent, address),
                                Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }
}
