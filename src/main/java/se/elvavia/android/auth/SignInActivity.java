package se.elvavia.android.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import se.elvavia.android.FloAnalytics;
import se.elvavia.android.FloApp;
import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.flocloud.FloCloudService;
import se.elvavia.android.flocloud.FloError;
import se.elvavia.android.interfaces.LoginCallback;

/**
 * The e-mail sign-in form, opened from the landing screen. A sign-in stores the Flo cloud tokens and the
 * Firebase credentials (FloCloudService.AuthHelper.login), then the form finishes with RESULT_OK and the
 * e-mail and password, from which the landing screen adds the system account.
 */
public class SignInActivity extends AppCompatActivity implements LoginCallback {
    public static final String TAG = SignInActivity.class.getSimpleName();
    static final String EXTRA_EMAIL = "se.elvavia.android.extra.EMAIL";
    static final String EXTRA_PASSWORD = "se.elvavia.android.extra.PASSWORD";
    /** The analytics "service" of these forms. */
    static final String SERVICE = "email";

    EditText mEmail;
    EditText mPassword;
    Button mSubmit;
    Button mCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm();
    }

    /** Shows the form and wires its buttons to their listeners. */
    void setUpForm() {
        setContentView(R.layout.activity_sign_in);
        findViews();
        mSubmit.setOnClickListener(new SignInSubmitListener(this));
        mCancel.setOnClickListener(new SignInCancelListener(this));
    }

    void findViews() {
        mEmail = (EditText) findViewById(R.id.account_email);
        mPassword = (EditText) findViewById(R.id.account_password);
        mSubmit = (Button) findViewById(R.id.account_submit);
        mCancel = (Button) findViewById(R.id.account_cancel);
    }

    /** While a request runs, the form can't be sent again or left. */
    void disableButtons() {
        mSubmit.setEnabled(false);
        mCancel.setEnabled(false);
    }

    void enableButtons() {
        mSubmit.setEnabled(true);
        mCancel.setEnabled(true);
    }

    /** Signs in; the server checks the fields (an empty one is an EMPTY_* error). */
    void submit() {
        FloAnalytics.Auth.willSignIn(getMixpanel(), SERVICE);
        FloCloudService.AuthHelper.login(getApplicationContext(), getEmail(), getPassword(), this);
    }

    String getEmail() {
        return mEmail.getText().toString().trim();
    }

    String getPassword() {
        return mPassword.getText().toString();
    }

    MixpanelAPI getMixpanel() {
        return ((FloApp) getApplication()).getMixpanel();
    }

    @Override
    public void onLoginSuccess() {
        FloAnalytics.Auth.loginSuccess(getMixpanel(), getEmail());
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, getEmail()).putExtra(EXTRA_PASSWORD, getPassword()));
        finish();
    }

    @Override
    public void onLoginFailed() {
        onLoginFailed(FloError.SERVER_ERROR);
    }

    /** Tells the user why (the text for the server's error) and lets them try again. */
    @Override
    public void onLoginFailed(FloError error) {
        String text = FloUtils.FloCloud.getErrorText(this, error);
        FloAnalytics.Auth.loginFailed(getMixpanel(), getEmail(), text);
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        enableButtons();
    }
}
