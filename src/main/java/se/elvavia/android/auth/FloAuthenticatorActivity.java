package se.elvavia.android.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.facebook.CallbackManager;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import se.elvavia.android.FloApp;
import se.elvavia.android.R;
import se.elvavia.android.activities.FloActivity;

/**
 * The landing screen: sign up or log in, with Facebook or with e-mail, or ask for a new password. Each
 * button has its listener class of this package.
 */
public class FloAuthenticatorActivity extends AppCompatActivity {
    public static final String TAG = FloAuthenticatorActivity.class.getSimpleName();
    private static final int[] BUTTONS = {R.id.auth_facebook_signup, R.id.auth_register, R.id.auth_facebook_login,
            R.id.auth_login, R.id.auth_forgot_password};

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
        // The Facebook buttons (FacebookSignInClickListener, FacebookLoginClickListener) and the
        // FacebookLoginListener callback are wired by the accounts part, with FacebookHelper.
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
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

    /** Signed in: the main screen replaces this one. */
    void openFloActivity() {
        startActivity(new Intent(this, FloActivity.class));
        finish();
    }

    /** Opens the e-mail sign-in (the accounts part: SignInActivity). */
    void showSimplidayLogin() {
    }

    /** Opens the registration (the accounts part: SignUpActivity). */
    void showSimplidayRegister() {
    }

    /** Asks for the e-mail address to send a new password to (the accounts part). */
    void showForgotPasswordDialog() {
    }
}
