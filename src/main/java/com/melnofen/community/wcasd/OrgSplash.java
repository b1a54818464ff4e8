/*
 * Shows a splash with the organization's address, phone and web link, each of which can open an
 * outside app when tapped. onCreate starts a background task that fills the contact fields, first
 * from the login organization and, if that gives no address line, phone or URL, from the first
 * organization returned by the server. When the task finishes, onPostExecute hides the progress
 * bar and reveals only the views whose values are present. onDestroy cancels the task.
 */
package com.melnofen.community.wcasd;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrgSplash extends PLActivity {

    /**
     * orgName and address start empty rather than null because the address is built by appending
     * to it and the name is concatenated into mapsLocation.
     */
    private String orgName;
    private String address;
    private String mapsLocation;
    private String phone;
    private String url;

    private LoadOrgContactInfoTask loadOrgContactInfoTask;

    public OrgSplash()
    {
        orgName = "";
        address = "";
        // mapsLocation, phone and url stay null until the task finds values.
        mapsLocation = null;
        phone = null;
        url = null;
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Organization Splash";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.org_splash);

        findViewById(R.id.container).setBackgroundResource(R.drawable.launch);
        loadOrgContactInfoTask = new LoadOrgContactInfoTask();
        // Runs on a pooled executor; the handle is kept so onDestroy can cancel it.
        PLUtil.executePooledAsyncTask(loadOrgContactInfoTask);
    }

    @Override
    protected void onDestroy()
    {
        if (loadOrgContactInfoTask != null)
        {
            // Passing true allows the running background thread to be interrupted.
            loadOrgContactInfoTask.cancel(true);
        }

        super.onDestroy();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void viewAddress(View v) {
        // mapsLocation is the built address followed by the organization name in parentheses, used
        // as the maps search text.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q="+mapsLocation));
        startActivity(i);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void callPhone(View v) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"+phone));
            startActivity(i);
        } catch( ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void viewUrl(View v) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        } catch( ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void dismissSplash(@SuppressWarnings("UnusedParameters") View v) {
        finish();
    }

    /**
     * Written fields are read in onPostExecute, which runs on the UI thread after doInBackground
     * returns.
     */
    private class LoadOrgContactInfoTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            String address1 = null;
            String address2 = null;
            String city = null;
            String state = null;
            String zip = null;

            //	pull data out of login org, if we have one
            Organization loginOrg = PLUtil.getLoginOrg();
            if (loginOrg != null)
            {
                address1 = loginOrg.getAddressLine1();
                address2 = loginOrg.getAddressLine2();
                city = loginOrg.getCity();
                state = loginOrg.getState();
                zip = loginOrg.getZip();
                phone = loginOrg.getPhone();
                url = loginOrg.getUrl();
                orgName = loginOrg.getName();
            }

            //	if not, or we don't have the data we need, try the server
            if ((address1 == null) &&
                    (phone == null) &&
                    (url == null))
            {
                //	NOTE: it isn't the end of the world if we can't find anything here
                JSONArray jOrgs = Api.OrganizationsGet(true, new VolleyFuture<>()).getOrNull();
                if (jOrgs != null) {
                    JSONObject org0 = jOrgs.optJSONObject(0);
                    if (org0 != null)
                    {
                        // optString returns an empty string for a missing key, so absent server
                        // fields become empty rather than null and are later skipped by
                        // validateString.
                        address1 = org0.optString("addressLine1");
                        address2 = org0.optString("addressLine2");
                        city = org0.optString("city");
                        state = org0.optString("state");
                        zip = org0.optString("postCode");
                        phone = org0.optString("phoneNumber");
                        url = org0.optString("url");
                        orgName = org0.optString("name");
                    }
                }
            }
            // Example: address1 "Line1", no address2, city "Town", state "ST", zip "12345" gives
            // "Line1\nTown, ST  12345"; a missing address1 leaves only the city line.
            if (PLUtil.validateString(address1))
            {
                address += address1 + "\n";
                if (PLUtil.validateString(address2))
                {
                    address += address2 + "\n";
                }
            }
            if (PLUtil.validateString(city))
            {
                address += city + ", " + state + "  " + zip;
            }
            if (PLUtil.validateString(address))
            {
                mapsLocation = address + " (" + orgName + ")";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // The progress bar is hidden whether or not anything was found; each detail view
            // appears only when PLUtil.validateString accepts its value.
            findViewById(R.id.progressBar).setVisibility(View.GONE);

            if (PLUtil.validateString(address)) {
                TextView addressView = (TextView) findViewById(R.id.address);
                addressView.setText(address);
                addressView.setVisibility(View.VISIBLE);
            }
            if (PLUtil.validateString(phone))
            {
                TextView phoneView = (TextView) findViewById(R.id.phone);
                phoneView.setText(phone);
                phoneView.setVisibility(View.VISIBLE);
            }
            if (PLUtil.validateString(url))
            {
                TextView urlView = (TextView) findViewById(R.id.url);
                urlView.setText(url);
                urlView.setVisibility(View.VISIBLE);
            }
        }
    }
}
