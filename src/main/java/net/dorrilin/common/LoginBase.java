/*
 * Drives password login. The login button runs login, which sends the trimmed username and the
 * password through Api.Login while the loading dialog shows. A response allowing the community app
 * stores the token and login id and starts GetUserData, whose result goes to
 * processSuccessfulLogin; any other response goes straight to processSuccessfulLogin, and the
 * message it returns is shown in the error dialog. processSuccessfulLogin stores the account id,
 * server settings, the account and each student. The subclass's layout must hold loginButton, and
 * usernameField and passwordField must be set before the button is pressed.
 */
package net.dorrilin.common;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.android.volley.VolleyError;

import java.util.Iterator;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Password login and the loading of the user's data shared by every way of logging in. The
 * subclass sets the content view and the fields, and finishes the login in processSuccessfulLogin.
 */
public abstract class LoginBase extends PLActivity
{
    protected EditText usernameField;
    protected EditText passwordField;
    /**
     * Created in onCreate and shown and dismissed by both the login request and GetUserData.
     */
    protected ProgressDialog loadingDialog;
    /**
     * When true by the time the options menu is built, the change-district item is left out.
     */
    protected boolean hideChangeDistrict;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        if (getActionBar() != null)
        {
            // Runs after super.onCreate, so this replaces the PLActivity setting of always showing
            // Up: Up is hidden when the intent has hideBack true.
            getActionBar().setDisplayHomeAsUpEnabled(!getIntent().getBooleanExtra("hideBack", false));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Done in onPostCreate so that the subclass's content view, set after super.onCreate,
        // already holds loginButton.
        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                login();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (!hideChangeDistrict)
        {
            // The item has no intent attached, so PLActivity.onOptionsItemSelected passes it on to
            // the framework's handling.
            menu.add(Menu.NONE, R.id.menu_change_district, Menu.NONE, R.string.change_district);
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected void setupHeaderText()
    {
        setTitle(PLUtil.getOrgName());
    }

    public void showErrorDialog(String message)
    {
        PLUtil.getAlertDialogBuilder(this)
            .setTitle(R.string.error)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    /**
     * Stores the account and the server-fed settings of a user who may use the app. Returns an
     * error message, or null.
     */
    protected String processSuccessfulLogin(JSONObject root)
    {
        // optInt gives 0 when accountID is absent, so such a response stores account id 0.
        PLUtil.setMyAccountID(root.optInt("accountID"));
        storeServerSettings(root);
        if (root.has("account"))
        {
            Account.storeFromJSON(root.optJSONObject("account"));
        }
        JSONArray students = root.optJSONArray("students");
        // A missing students array makes the loop run zero times.
        for (int i = 0; students != null && i < students.length(); i++)
        {
            Account.storeFromJSON(students.optJSONObject(i));
        }
        // Always null here, so this version never refuses a login; a non-null result makes
        // GetUserData clear the token and show that message.
        return null;
    }

    private void login()
    {
        // The username is trimmed, but the password is sent exactly as typed.
        final String username = usernameField.getText().toString().trim();
        loadingDialog.show();
        Api.Login(username, passwordField.getText().toString(), new VolleyListener<JSONObject>(this)
        {
            @Override
            public void onResponse(JSONObject response)
            {
                super.onResponse(response);
                // This flag alone picks the path; optBoolean gives false when it is missing.
                if (response.optBoolean("canLoginToCommunityApp"))
                {
                    PLUtil.setAuthToken(response.optString("token"));
                    PLUtil.setLoginID(username);
                    // The token and login id are stored before the fetch; GetUserData clears the
                    // token again if loading fails.
                    new GetUserData().execute();
                }
                else
                {
                    loadingDialog.dismiss();
                    // Here processSuccessfulLogin runs on the login response itself, and whatever
                    // it returns becomes the dialog's message.
                    showErrorDialog(processSuccessfulLogin(response));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {
                super.onErrorResponse(error);
                loadingDialog.dismiss();
                showErrorDialog(getString(R.string.error_logging_in));
            }
        });
    }

    /**
     * Stores a server answer's "settings" ({key: value}) and "variantSettings"
     * ({key: {variant: value}}) by the JSON type of each value.
     */
    public static void storeServerSettings(JSONObject root)
    {
        JSONObject settings = root.optJSONObject("settings");
        // An absent settings object iterates an empty JSONObject's keys, so the loop runs zero
        // times and settings.opt is never reached with null.
        Iterator<String> keys = settings != null ? settings.keys() : new JSONObject().keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            Setting setting = Setting.fromKey(key);
            // Order matters: Boolean, Integer, array, object; any other type, such as Long, Double
            // or JSONObject.NULL, is stored as String.valueOf text, so 2.5 becomes "2.5" and JSON
            // null becomes "null".
            Object value = settings.opt(key);
            if (value instanceof Boolean)
            {
                SettingsManager.setBoolean(setting, (Boolean) value);
            }
            else if (value instanceof Integer)
            {
                SettingsManager.setInteger(setting, (Integer) value);
            }
            else if (value instanceof JSONArray)
            {
                SettingsManager.setJsonArray(setting, (JSONArray) value);
            }
            else if (value instanceof JSONObject)
            {
                SettingsManager.setJsonObject(setting, (JSONObject) value);
            }
            else
            {
                SettingsManager.setString(setting, String.valueOf(value));
            }
        }
        JSONObject variantSettings = root.optJSONObject("variantSettings");
        keys = variantSettings != null ? variantSettings.keys() : new JSONObject().keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            Setting setting = Setting.fromKey(key);
            // Precondition: each variantSettings value must be an object, since any other value
            // gives null here and variants.keys() would then throw.
            JSONObject variants = variantSettings.optJSONObject(key);
            for (Iterator<String> names = variants.keys(); names.hasNext(); )
            {
                String variant = names.next();
                Object value = variants.opt(variant);
                if (value instanceof Boolean)
                {
                    SettingsManager.setBooleanV(setting, variant, (Boolean) value);
                }
                else if (value instanceof Integer)
                {
                    SettingsManager.setIntegerV(setting, variant, (Integer) value);
                }
                else
                {
                    // Variants have no array or object setter, so such values are stored as their
                    // JSON text.
                    SettingsManager.setStringV(setting, variant, String.valueOf(value));
                }
            }
        }
    }

    /**
     * Loads the logged-in user's data (the auth token is already stored) and finishes the login
     * through processSuccessfulLogin; on failure the token is dropped again.
     */
    public class GetUserData extends AsyncTask<Void, Void, JSONObject>
    {
        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before the background fetch starts.
            loadingDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... voids)
        {
            // Blocks on the Volley future on the background thread; a null result is treated in
            // onPostExecute as a failed fetch.
            return Api.UserDataGet(new VolleyFuture<JSONObject>()).getOrNull();
        }

        @Override
        protected void onPostExecute(JSONObject userData)
        {
            loadingDialog.dismiss();
            // A null fetch gives the generic login error; otherwise processSuccessfulLogin
            // decides, and null means success.
            String error = userData == null ? getString(R.string.error_logging_in) : processSuccessfulLogin(userData);
            if (error != null)
            {
                // Undoes the token stored in login, so a failed load doesn't leave it in place.
                PLUtil.setAuthToken(null);
                showErrorDialog(error);
            }
        }
    }
}
