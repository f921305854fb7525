package se.elvavia.android.helpers.mail.xoauth;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import java.util.Date;

import se.elvavia.android.R;
import se.elvavia.android.helpers.mail.EmailSettings;

/**
 * Class to handle the Outlook XOAUTH2 login: the Microsoft sign-in page in a web view gives an
 * authorization code, the token endpoint trades it (later the refresh token) for an access token.
 * The sign-in address is R.string.outlook_login.
 */
public class OutlookXOAUTH2Handler {
    public static final String TAG = OutlookXOAUTH2Handler.class.getSimpleName();

    /**
     * How long a token is used before a new one is fetched: 5 minutes, as for Gmail.
     */
    private static final int RECONNECT_TIME = 5 * 60000;

    public static final String CLIENT_ID = "0000000048170EF2";
    /**
     * Where the sign-in page sends the code; the web view stops there.
     */
    public static final String REDIRECT_URI = "https://login.microsoftonline.com/common/oauth2/nativeclient";
    private static final String SCOPE = "openid email offline_access https://outlook.office.com/IMAP.AccessAsUser.All https://outlook.office.com/SMTP.Send";

    /**
     * KEY to store the refresh token; it does not contain OutlookAuthPreferences.KEY_TOKEN, so
     * storing it does not reload the folders.
     */
    public static final String KEY_REFRESH_TOKEN = "outlook_refresh";

    private final Context context;
    private final OutlookAuthPreferences outlookAuthPreferences;

    public OutlookXOAUTH2Handler(Context context) {
        this.context = context;
        outlookAuthPreferences = new OutlookAuthPreferences(context);
    }

    /**
     * Shows the sign-in page; needs an Activity context.
     */
    public void logIn() {
        final Dialog dialog = new Dialog(context);
        WebView webView = new WebView(context);
        webView.setId(R.id.outlook_login_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(REDIRECT_URI)) return false;
                dialog.dismiss();
                String code = Uri.parse(url).getQueryParameter("code");
                if (code != null) {
                    new TokenTask().execute("grant_type", "authorization_code", "code", code);
                }
                return true;
            }
        });
        webView.loadUrl(context.getString(R.string.outlook_login) + "/authorize?client_id=" + CLIENT_ID
                + "&response_type=code&redirect_uri=" + Uri.encode(REDIRECT_URI) + "&scope=" + Uri.encode(SCOPE));
        dialog.setContentView(webView);
        dialog.show();
    }

    public void logOut() {
        outlookAuthPreferences.clear();
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(KEY_REFRESH_TOKEN).apply();
    }

    /**
     * True when there is no token or it is older than the reconnect time.
     */
    public boolean needsReconnection() {
        return outlookAuthPreferences.getToken() == null
                || new Date().getTime() - outlookAuthPreferences.getLastUpdate() > RECONNECT_TIME;
    }

    /**
     * Fetches a new token with the refresh token; without one, signs in again (Activity context).
     */
    public void reConnect() {
        String refreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_REFRESH_TOKEN, null);
        if (refreshToken == null) {
            logIn();
        } else {
            new TokenTask().execute("grant_type", "refresh_token", "refresh_token", refreshToken);
        }
    }

    /**
     * Posts the grant to the token endpoint; on success stores the user name (from the id token),
     * the refresh token and the access token. The access token goes to EmailSettings first, so
     * OutlookTypeHandler, which reacts to OutlookAuthPreferences.setToken, already finds it there.
     */
    private class TokenTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... grant) {
            FormEncodingBuilder form = new FormEncodingBuilder()
                    .add("client_id", CLIENT_ID)
                    .add("redirect_uri", REDIRECT_URI)
                    .add("scope", SCOPE);
            for (int i = 0; i + 1 < grant.length; i += 2) {
                form.add(grant[i], grant[i + 1]);
            }
            Request request = new Request.Builder().url(context.getString(R.string.outlook_login) + "/token").post(form.build()).build();
            try {
                Response response = new OkHttpClient().newCall(request).execute();
                JSONObject json = new JSONObject(response.body().string());
                return response.isSuccessful() ? json : null;
            } catch (Exception e) {
                Log.e(TAG, "Outlook token request failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            if (json == null) return;
            String token = json.optString("access_token", null);
            if (token == null) return;

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            if (json.has("refresh_token")) {
                editor.putString(KEY_REFRESH_TOKEN, json.optString("refresh_token"));
            }
            editor.commit();
            String username = usernameFromIdToken(json.optString("id_token", null));
            if (username != null) {
                outlookAuthPreferences.setUsername(username);
            }
            EmailSettings.updateToken(context, "outlook", token);
            outlookAuthPreferences.setToken(token);
        }
    }

    /**
     * The preferred_username (else email) claim of an OpenID id token, or null.
     */
    private static String usernameFromIdToken(String idToken) {
        try {
            String payload = new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE), "UTF-8");
            JSONObject claims = new JSONObject(payload);
            return claims.optString("preferred_username", claims.optString("email", null));
        } catch (Exception e) {
            return null;
        }
    }
}
