/*
 * Builds a one-field form for a server address and, on Next, stores the trimmed address as the
 * virtual host, then fetches the organization's anonymous info in the background. If the fetch
 * fails, the stored host is deleted again and an error dialog is shown. If it succeeds, the info
 * is processed and organizationRequiresLogin chooses between login and home before this screen
 * finishes. Subclasses supply the three routing hooks.
 */
package net.dorrilin.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONObject;

/**
 * Takes the address of the district's server, stores it as the virtual host and loads the
 * district's anonymous info, then lets the subclass route to login or the home screen.
 */
public abstract class ChooseDistrictBase extends PLActivity
{
    private EditText addressField;

    /**
     * Called only after the anonymous info has been processed. The result is a boxed Boolean, so a
     * null return throws when the if in onPostExecute unboxes it.
     */
    protected abstract Boolean organizationRequiresLogin();

    protected abstract void goToLogin();

    protected abstract void goToHomescreen();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        addressField = new EditText(this);
        addressField.setId(R.id.district_address);
        addressField.setHint(R.string.district_address);
        addressField.setSingleLine();
        root.addView(addressField);
        Button next = new Button(this);
        next.setId(R.id.next);
        next.setText(R.string.next);
        next.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Trimming drops spaces a keyboard or paste adds around the host.
                chooseDistrict(addressField.getText().toString().trim());
            }
        });
        root.addView(next);
        setContentView(root);
    }

    protected void chooseDistrict(String host)
    {
        // An entry that validateString rejects returns at once, storing nothing and showing no
        // message.
        if (!PLUtil.validateString(host))
        {
            return;
        }
        // Stored before the task starts, so it is in place while the request runs; onPostExecute
        // deletes it again on failure, leaving no host behind.
        SettingsManager.setString(Setting.VirtualHost, host);
        addTask(new AsyncTask<Void, Void, JSONObject>()
        {
            @Override
            protected JSONObject doInBackground(Void... voids)
            {
                // A null result here sends onPostExecute down the error path.
                JSONObject info = Api.OrganizationAnonymousInfoGet(new VolleyFuture<JSONObject>()).getOrNull();
                if (info != null)
                {
                    // Processed on the background thread, so the data is stored before
                    // onPostExecute routes.
                    Data.processOrgAnonInfo(info);
                }
                return info;
            }

            @Override
            protected void onPostExecute(JSONObject info)
            {
                if (info == null)
                {
                    SettingsManager.delete(Setting.VirtualHost);
                    PLUtil.getAlertDialogBuilder(ChooseDistrictBase.this).setTitle(R.string.error)
                        .setMessage(R.string.loading_error).setPositiveButton(android.R.string.ok, null).show();
                    return;
                }
                if (organizationRequiresLogin())
                {
                    goToLogin();
                }
                else
                {
                    goToHomescreen();
                }
                // Finishing after the route takes this screen off the back stack; on failure it
                // stays open so the user can try another address.
                finish();
            }
        }.execute());
    }
}
