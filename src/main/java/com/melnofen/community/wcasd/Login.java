/*
 * Runs the login screen: it pre-fills the credential fields, shows the configured third-party
 * options and links, and turns a successful server response into navigation to HomeScreen or into
 * an error message. Google sign-in goes from GoogleAccountChooser to an AccountManager token,
 * looping through a consent screen when one is needed, or falls back to GoogleLoginWebView, whose
 * auth code is exchanged for an access token. Facebook sign-in finishes in the LoginManager
 * callback registered in onCreate. Both flows run ThirdPartyLoginTask, which yields an error
 * string, a single account or an array of accounts. A single account goes straight to
 * setAccountData, and an array opens a chooser dialog whose rows lead back to setAccountData.
 */
package com.melnofen.community.wcasd;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.innovattic.font.FontTextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.LoginBase;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class Login extends LoginBase {
    /**
     * Request codes that onActivityResult switches on to tell the Google account chooser, consent
     * screen and web view results apart.
     */
    public static final int REQUEST_CODE_FACEBOOK = 32665;
    public static final int REQUEST_CODE_GOOGLE_WEBVIEW = 445;
    public static final int REQUEST_CODE_GOOGLE_NORMAL = 46645;
    public static final int REQUEST_CODE_GOOGLE_CONSENT = 46646;

    /**
     * Keyed by virtual host, each value holding "username" and "password"; onCreate fills both
     * fields when the current host is a key here, built once through an anonymous HashMap subclass
     * initializer.
     */
    private static final Map<String, Map<String, String>> devPasswords = new HashMap<String, Map<String, String>>() {
        {
            put("devhost.example", new HashMap<String, String>());
            get("devhost.example").put("username", "DEV_USERNAME");
            get("devhost.example").put("password", "DEV_PASSWORD");
        }
    };

    /**
     * Created at the end of onCreate and fed every activity result, so onActivityResult depends on
     * onCreate having run first.
     */
    private CallbackManager mFacebookCallbackManager;
    /**
     * Null until showAccountSelectionDialog first runs; kept so a row tap can dismiss the dialog.
     */
    private AlertDialog accountChooserDialog;
    /**
     * The Google account last returned by the chooser, kept so a consent result can ask again for
     * a token for the same account.
     */
    private Account googleAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those calls find no views.
        setContentView(R.layout.login);

        // customize title text
        setupHeaderText();

        // An unset setting falls back to an empty string, and the help view is only filled and
        // made visible when validateString accepts the value.
        String helpText = SettingsManager.getString(Setting.LoginHelpText, "");
        if (PLUtil.validateString(helpText)) {
            ((TextView) this.findViewById(R.id.helpText)).setText(helpText);
            findViewById(R.id.helpText).setVisibility(View.VISIBLE);
        }

        // Get Username and Password, and Set If Possible
        usernameField = (EditText) this.findViewById(R.id.username);
        passwordField = (EditText) this.findViewById(R.id.password);

        final String username = PLUtil.getLoginID();
        final String virtualHost = PLUtil.getVirtualHost();

        // A host with entries in devPasswords wins over the saved login ID: on "devhost.example"
        // both fields are filled even if an ID was saved.
        if (devPasswords.containsKey(virtualHost)) {
            Map<String, String> info = devPasswords.get(virtualHost);
            usernameField.setText(info.get("username"));
            passwordField.setText(info.get("password"));
        } else if (PLUtil.validateString(username)) {
            usernameField.setText(username);
        }

        //Customizing third-party login
        boolean saml     = SettingsManager.getBoolean(Setting.SamlEnabledCommunity, false);
        boolean google   = SettingsManager.getBoolean(Setting.GoogleLogin, false);
        boolean facebook = SettingsManager.getBoolean(Setting.FacebookLogin, false);

        // Don't show third party login options in Parent app
        if (!PLUtil.isParentApp() && (saml || google || facebook)) {
            View thirdPartyOptionsView = findViewById(R.id.third_party_options);
            thirdPartyOptionsView.setVisibility(View.VISIBLE);

            if (saml) {
                thirdPartyOptionsView.findViewById(R.id.login_saml).setVisibility(View.VISIBLE);
                ((FontTextView)thirdPartyOptionsView.findViewById(R.id.login_saml_text_view))
                        .setText(SettingsManager.getString(Setting.SamlSsoLabel, "Single Sign-On"));
            }

            if (google) {
                thirdPartyOptionsView.findViewById(R.id.login_google).setVisibility(View.VISIBLE);
            }

            if (facebook) {
                thirdPartyOptionsView.findViewById(R.id.login_facebook).setVisibility(View.VISIBLE);
                FacebookSdk.sdkInitialize(PLApplication.getContext());
            }

            // Keeps the soft keyboard hidden on entry, but only when the third-party buttons are
            // visible.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        // Setup Login Button
        final Button loginButton = (Button) this.findViewById(R.id.loginButton);
        // Pressing Done on the password field clicks the login button; returning false leaves the
        // event unconsumed so the IME's default Done handling still runs.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submit on the Done IME action
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginButton.performClick();
                }
                return false;
            }
        });

        // Show/hide Change District menu option
        boolean isBranded = PLUtil.isBranded();
        boolean fromHomeScreen = getIntent().getBooleanExtra("fromHomeScreen", false);
        // Inherited flag: true when the app is branded or the screen was opened with the
        // fromHomeScreen extra.
        hideChangeDistrict = isBranded || fromHomeScreen;

        // Setup/hide forgot password link
        if(SettingsManager.getBoolean(Setting.ShowForgotPassword, true)) {
            findViewById(R.id.forgotPasswordLink).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Login.this, CustomLink.class);
                    String forgotPasswordUrl = new StringBuilder()
                            .append("https://")
                            .append(PLUtil.getVirtualHost())
                            .append("/main/login/forgot-password")
                            .toString();
                    i.putExtra("url", forgotPasswordUrl);
                    i.putExtra("title", "Login");
                    startActivity(i);
                }
            });
        } else {
            findViewById(R.id.forgotPasswordLink).setVisibility(View.GONE);
        }

        // Setup EULA/TOC link
        if (SettingsManager.getBoolean(Setting.HasEula, false)){
            findViewById(R.id.termsAndConditionsText).setVisibility(View.VISIBLE);
            findViewById(R.id.termsAndConditionsText).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    Intent i = new Intent(Login.this, CustomLink.class);
                    String url = new StringBuilder()
                            .append("https://")
                            .append(PLUtil.getVirtualHost())
                            .append("/main/login/eula")
                            .toString();
                    i.putExtra("url", url);
                    i.putExtra("title", "Login");
                    startActivity(i);
                }
            });
        }

        //region third party login
        FacebookSdk.sdkInitialize(PLApplication.getContext());
        // Registered whether or not the Facebook option is shown, so mFacebookCallbackManager is
        // never null when onActivityResult forwards to it.
        mFacebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mFacebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The token is not read from loginResult here; ThirdPartyLoginTask takes
                        // it from AccessToken.getCurrentAccessToken().
                        new ThirdPartyLoginTask().execute("FACEBOOK");
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled Facebook login is only logged; the user sees no dialog.
                        PLLog.error("Facebook login cancelled.");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        PLUtil.getAlertDialogBuilder(Login.this)
                                .setTitle(R.string.error)
                                .setMessage("Facebook is currently unavailable. " +
                                        "Please choose another method or try again later.")
                                .setNeutralButton(android.R.string.ok, null)
                                .show();
                    }
                });
        //endregion
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        boolean changeDistrict;

        // The Change District item always switches district; Up/home does so only when public info
        // is off and the app is unbranded, otherwise the base class handles the item.
        if (item.getItemId() == R.id.menu_change_district
                || (item.getItemId() == android.R.id.home
                && !PLUtil.isPublicInfoEnabled() && !PLUtil.isBranded())) {
            changeDistrict = true;
        } else {
            changeDistrict = false;
        }

        if (changeDistrict) {
            PLUtil.changeDistrict(this);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected String processSuccessfulLogin(JSONObject root) {
        String errorMsg = null;

        // optBoolean gives false when the key is missing, so a response without the flag goes to
        // the error branch.
        if (root.optBoolean("canLoginToCommunityApp")) {
            // Errors from the base handling are passed back at once, skipping navigation, GCM
            // registration and analytics.
            errorMsg = super.processSuccessfulLogin(root);
            if (errorMsg != null) {
                return errorMsg;
            }
            PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX);

            // Registering the GCM token is handed to PLUtil.execute rather than run inline before
            // leaving the screen.
            PLUtil.execute(new Runnable() {
                @Override
                public void run() {
                    Api.GcmTokenRegister();
                }
            });

            // When opened with fromHome true the screen just finishes back to its caller;
            // otherwise HomeScreen is started with CLEAR_TOP, which removes activities above an
            // existing HomeScreen in the task.
            if (!getIntent().getBooleanExtra("fromHome", false)) {
                Intent i = new Intent(this, HomeScreen.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
            finish();

            PLUtil.analyticsTrackEvent(this, "Log in");

        } else {
            // A roleTypes array means the account exists but may not use this app; its absence is
            // treated as bad credentials.
            JSONArray roleTypes = root.optJSONArray("roleTypes");
            if (roleTypes != null) {
                Boolean userIsAdmin = false;

                // Any "ADMIN" entry counts, so ["STUDENT","ADMIN"] gives no_access_admin.
                for (int i = 0; i < roleTypes.length(); i++) {
                    if ("ADMIN".equals(roleTypes.optString(i))) {
                        userIsAdmin = true;
                    }
                }

                if (userIsAdmin) {
                    errorMsg = getString(R.string.no_access_admin);
                } else {
                    errorMsg = getString(R.string.no_access);
                }
                PLUtil.analyticsTrackEvent(this, "Invalid role type");
            } else {
                errorMsg = getString(R.string.invalid_login_info);
                PLUtil.analyticsTrackEvent(this, "Invalid credentials");
            }
        }

        return errorMsg;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the base class and the Facebook callback manager before the Google
        // cases are checked; unmatched request codes do nothing more here.
        super.onActivityResult(requestCode, resultCode, data);
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_GOOGLE_NORMAL:
                // The account chooser returns 1 when no Google account was found
                if (resultCode == 1) {
                    // With no Google account on the device, sign-in falls back to the web view
                    // flow.
                    Intent i = new Intent(this, GoogleLoginWebView.class);
                    i.putExtra("title", getString(R.string.login_with_google));

                    startActivityForResult(i, REQUEST_CODE_GOOGLE_WEBVIEW);
                } else if (resultCode == RESULT_OK) {
                    Account account = (Account) data.getParcelableExtra("account");
                    // Saved so a consent result can repeat the token request for this account.
                    googleAccount = account;
                    final AccountManager manager = AccountManager.get(this);

                    if (manager != null) {
                        // The stored token is invalidated first so AccountManager issues a new
                        // token instead of returning the cached one.
                        manager.invalidateAuthToken("com.google",
                                SettingsManager.getString(Setting.GoogleToken, ""));

                        // With a null handler the callback runs on the main thread, so it can
                        // start activities and show dialogs directly.
                        manager.getAuthToken(account,
                                "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email",
                                new Bundle(),
                                this,
                                new AccountManagerCallback<Bundle>() {
                                    @Override
                                    public void run(AccountManagerFuture<Bundle> result) {
                                        Bundle extras = null;

                                        try {
                                            // Cancellation, IO or authenticator failures leave
                                            // extras null, which leads to the generic error
                                            // dialog.
                                            extras = result.getResult();
                                        } catch (OperationCanceledException
                                                | IOException
                                                | AuthenticatorException e) {
                                            e.printStackTrace();
                                        }


                                        if (extras == null) {
                                            showErrorDialog(getString(R.string.error));
                                        } else if (extras.containsKey(AccountManager.KEY_INTENT)) {
                                            // The account needs user consent; once given, the
                                            // token is asked for again.
                                            startActivityForResult((Intent) extras.get(AccountManager.KEY_INTENT), REQUEST_CODE_GOOGLE_CONSENT);
                                        } else if (extras.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                                            String token = extras.getString(AccountManager.KEY_AUTHTOKEN);

                                            // Stored so the next Google login can invalidate it
                                            // before asking again.
                                            SettingsManager.setString(Setting.GoogleToken, token);

                                            new ThirdPartyLoginTask().execute("GOOGLE", token);
                                        } else {
                                            showErrorDialog(getString(R.string.error_logging_in));
                                        }
                                    }
                                }, null);
                    }
                }
                break;
            // If the user declines consent, or no account was saved, nothing further happens and
            // the user stays on the login screen.
            case REQUEST_CODE_GOOGLE_CONSENT:
                // The same account is asked for its token again, now that the user has consented.
                if (resultCode == RESULT_OK && googleAccount != null) {
                    // A synthetic OK result carrying the saved account re-enters the normal path,
                    // repeating the invalidate and getAuthToken steps.
                    onActivityResult(REQUEST_CODE_GOOGLE_NORMAL, RESULT_OK, new Intent().putExtra("account", googleAccount));
                }
                break;
            case REQUEST_CODE_GOOGLE_WEBVIEW:
                // On OK the web view's auth code is sent to the server to exchange for an access
                // token; any other result returns the user to the account chooser.
                if (resultCode == RESULT_OK) {
                    final String code = data.getStringExtra("auth_code");

                    Api.GoogleTokenExchange(code, new VolleyListener<JSONObject>(this) {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);
                            PLUtil.analyticsTrackEvent("Login - Google", "Login fail");

                            Login.this.showErrorDialog(Login.this.getString(R.string.error_logging_in));
                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            super.onResponse(response);

                            if (response.has("access_token")) {
                                PLUtil.analyticsTrackEvent("Login - Google", "Login success");
                                new ThirdPartyLoginTask().execute("GOOGLE", response.optString("access_token"));
                            } else {
                                // A reply without access_token goes the same way as a network
                                // error: a failure event and the error dialog.
                                onErrorResponse(null);
                            }
                        }
                    });
                } else {
                    Intent i = new Intent(this, GoogleAccountChooser.class);
                    startActivityForResult(i, REQUEST_CODE_GOOGLE_NORMAL);
                }
                break;
        }
    }

    //region third party login

    public void facebookLogin(View v) {
        // Takes a View so it can serve as a layout click handler; the result comes back through
        // onActivityResult to the callback registered in onCreate.
        PLUtil.analyticsSendView("Login - Facebook");
        LoginManager.getInstance().logInWithReadPermissions(this, PLUtil.newArrayList("email"));
    }

    public void googleLogin(View v) {
        Intent i = new Intent(this, GoogleAccountChooser.class);
        startActivityForResult(i, REQUEST_CODE_GOOGLE_NORMAL);
    }

    public void thirdPartyAccountSelected(View v) {
        // Dismissed first so the chooser does not stay over the next step.
        if (accountChooserDialog != null) {
            accountChooserDialog.dismiss();
        }

        // The row's content view carries the account JSON as its tag, so this handler must be the
        // click target of that view.
        JSONObject account = (JSONObject)v.getTag();
        setAccountData(account);
    }

    public void setAccountData(JSONObject account) {
        // Token and login ID are stored before GetUserData starts, so they are already set when it
        // runs.
        PLUtil.setAuthToken(account.optString("token"));
        PLUtil.setLoginID(account.optString("myID"));

        new LoginBase.GetUserData().execute();
    }

    /**
     * Lists each account as a tappable row; type fills the note placeholder, such as "Google" or
     * "Facebook".
     */
    public void showAccountSelectionDialog(JSONArray accounts, String type) {
        PLUtil.analyticsSendView("Log in - Third Party - Choose Account");

        // The loading dialog from ThirdPartyLoginTask is still up at this point, so it is closed
        // before the chooser opens.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        ViewGroup accountSelectionView = (ViewGroup)getLayoutInflater().inflate(R.layout.third_party_account_selection, null, false);

        TextView note = (TextView)accountSelectionView.findViewById(R.id.third_party_note);
        note.setText(getString(R.string.third_party_multiple_account_chooser_description, type));

        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so the list can have fewer rows than
            // the array has entries.
            if (account == null) {
                continue;
            }

            View row = getLayoutInflater().inflate(R.layout.list_row_3rd_party_login, accountSelectionView, false);
            View container = row.findViewById(R.id.content);
            // thirdPartyAccountSelected reads this tag to know which account was picked.
            container.setTag(account);

            TextView name = (TextView)container.findViewById(R.id.account_name);
            name.setText(account.optString("name"));

            TextView role = (TextView)container.findViewById(R.id.account_role);
            role.setText(account.optString("roleType"));

            JSONArray orgs = account.optJSONArray("orgNames");
            for (int j = 0; j < orgs.length(); j++) {
                // The row supplies layout params while attachToRoot stays false; each org name is
                // then added as its own line under the name and role.
                TextView orgName = (TextView)getLayoutInflater().inflate(R.layout.text_secondary, (ViewGroup)row, false);
                orgName.setText(orgs.optString(j));
                ((ViewGroup)container).addView(orgName);
            }

            ((ViewGroup)accountSelectionView.getChildAt(0)).addView(row);
        }

        // Kept in the field so thirdPartyAccountSelected can dismiss it.
        accountChooserDialog = PLUtil.getAlertDialogBuilder(this).setTitle(getString(R.string.choose_an_account))
                .setView(accountSelectionView)
                .create();
        accountChooserDialog.show();
    }

    /**
     * Parameters are a type, "FACEBOOK" or "GOOGLE", plus the token for Google. The result is an
     * error string, one account object, an array of accounts, or null.
     */
    private class ThirdPartyLoginTask extends AsyncTask<String, Void, Object> {
        /**
         * Display name chosen in doInBackground and read in onPostExecute for the chooser's note.
         */
        String type;

        @Override
        protected void onPreExecute() {
            // Cancelling the loading dialog cancels the task; with cancel(true) AsyncTask skips
            // onPostExecute, so no result is handled.
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    cancel(true);
                    dialogInterface.dismiss();
                }
            });

            loadingDialog.show();
        }

        @Override
        protected Object doInBackground(String... parameters) {
            Object loginResult = null;

            String loginType = parameters[0];
            ApiJsonObjectRequest request = null;

            switch(loginType) {
                case "FACEBOOK":
                    type = "Facebook";
                    // Reads the SDK's current token, which a successful Facebook login has just
                    // set.
                    String token = AccessToken.getCurrentAccessToken().getToken();

                    request = Api.FacebookLogin(token, new VolleyFuture<JSONObject>());
                    break;
                case "GOOGLE":
                    type = "Google";
                    // Reuses the token variable declared in the FACEBOOK case, since both cases
                    // share the switch's scope.
                    token = parameters[1];

                    request = Api.GoogleLogin(token, new VolleyFuture<JSONObject>());
                    break;
                default:
                    // An unknown type gives null, which onPostExecute shows as loading_error.
                    return loginResult;
            }

            try {
                // Blocks this background thread until the request completes; interruption or a
                // failed request becomes the generic login error.
                JSONObject response = request.get();

                // An ERROR key carries a message for the user; otherwise SUCCESS holds the
                // matching accounts.
                if (response.has("ERROR")) {
                    loginResult = response.optString("ERROR");
                } else {
                    JSONArray array = response.optJSONArray("SUCCESS");
                    loginResult = array;

                    // One entry is unwrapped to a single object, so three entries stay an array
                    // and open the chooser; an empty array gives null from optJSONObject(0), which
                    // becomes loading_error.
                    if (array.length() <= 1) {
                        loginResult = array.optJSONObject(0);
                    }
                }
            } catch (InterruptedException
                    | ExecutionException e) {
                loginResult = getString(R.string.error_logging_in);
            }

            return loginResult;
        }

        @Override
        protected void onPostExecute(Object result) {
            String errorMsg = null;

            // Cleared so cancelling the loading dialog later cannot cancel a task that has already
            // finished.
            loadingDialog.setOnCancelListener(null);

            if (result == null) {
                errorMsg = getString(R.string.loading_error);
            } else if (result instanceof String) {
                errorMsg = (String) result;
            } else if (result instanceof JSONObject) {
                setAccountData((JSONObject) result);
            } else if (result instanceof JSONArray) {
                JSONArray accounts = (JSONArray) result;
                showAccountSelectionDialog(accounts, type);
            }

            if (errorMsg != null) {
                showErrorDialog(errorMsg);
            }
        }
    }
    //endregion
}
