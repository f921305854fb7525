package se.elvavia.android.auth;

import android.widget.EditText;
import android.widget.Toast;

import se.elvavia.android.FloAnalytics;
import se.elvavia.android.R;
import se.elvavia.android.flocloud.FloCloudService;
import se.elvavia.android.flocloud.FloError;
import se.elvavia.android.interfaces.RegistrationCallback;

/**
 * The registration form, opened from the landing screen: creates the Flo account
 * (FloCloudService.AuthHelper.register), then signs in with it as SignInActivity does and finishes the same way.
 */
public class SignUpActivity extends SignInActivity implements RegistrationCallback {
    public static final String TAG = SignUpActivity.class.getSimpleName();

    private EditText mFirstname;
    private EditText mSurname;

    @Override
    void setUpForm() {
        setContentView(R.layout.activity_sign_up);
        findViews();
        mFirstname = (EditText) findViewById(R.id.account_firstname);
        mSurname = (EditText) findViewById(R.id.account_surname);
        mSubmit.setText(R.string.account_sign_up);
        mSubmit.setOnClickListener(new SignUpSubmitListener(this));
        mCancel.setOnClickListener(new SignUpCancelListener(this));
    }

    /** The names are checked here (the server has no error for them), the rest by the server. */
    @Override
    void submit() {
        String firstname = mFirstname.getText().toString().trim();
        String surname = mSurname.getText().toString().trim();
        if (firstname.isEmpty() || surname.isEmpty()) {
            Toast.makeText(this, R.string.account_name_missing, Toast.LENGTH_SHORT).show();
            enableButtons();
            return;
        }
        FloAnalytics.Auth.willRegister(getMixpanel(), SERVICE);
        FloCloudService.AuthHelper.register(getApplicationContext(), getEmail(), getPassword(), firstname, surname, this);
    }

    /** The sign-up answer carries no cloud user id or refresh token: one sign-in fetches them. */
    @Override
    public void onRegistrationSuccess() {
        FloAnalytics.Auth.didRegister(getMixpanel(), SERVICE);
        FloCloudService.AuthHelper.login(getApplicationContext(), getEmail(), getPassword(), this);
    }

    @Override
    public void onRegistrationFailed(FloError error) {
        FloAnalytics.Auth.didFailToRegister(getMixpanel(), SERVICE, error.name());
        onLoginFailed(error);
    }
}
