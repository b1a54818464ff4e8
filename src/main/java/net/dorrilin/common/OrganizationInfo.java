/*
 * Shows one organization's details in a DetailList. The organization comes from the serialized
 * "org" extra or, failing that, from loading all organizations and keeping the one whose id equals
 * the orgID extra in organizationsLoaded. An ORGS_UPDATED broadcast starts the same load, so the
 * screen is redrawn with fresh data. onDestroy drops both the receiver and the pending load
 * callback. isOnScreen is true only between onResume and onPause.
 */
package net.dorrilin.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

import net.dorrilin.common.model.Organization;

/**
 * An organization's or business's details: name, status, address, phone and website. Reloads when
 * the organizations are updated (ORGS_UPDATED).
 */
public class OrganizationInfo extends PLActivity
{
    /**
     * Static, so it reflects whichever instance was most recently resumed or paused.
     */
    public static boolean isOnScreen;

    /**
     * Key passed to loadOrganizationsWithCompletion and cancelOrgLoadedCallback, so onDestroy
     * cancels the load this screen started.
     */
    private static final String LOAD_TAG = "OrganizationInfo";

    private DetailList details;
    private Organization org;
    private int orgID;

    private final BroadcastReceiver orgsUpdatedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Organization.loadOrganizationsWithCompletion(LOAD_TAG, OrganizationInfo.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        details = new DetailList(this);
        setContentView(details);
        org = (Organization) getIntent().getSerializableExtra("org");
        // Without a serialized org, orgID comes from the extra, 0 when absent, which then matches
        // only an organization with id 0.
        orgID = org != null ? org.getId() : getIntent().getIntExtra("orgID", 0);
        if (org != null)
        {
            showOrganization();
        }
        else
        {
            Organization.loadOrganizationsWithCompletion(LOAD_TAG, this);
        }
        PLUtil.registerReceiver(orgsUpdatedReceiver, "ORGS_UPDATED");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isOnScreen = true;
    }

    @Override
    protected void onPause()
    {
        isOnScreen = false;
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        Organization.cancelOrgLoadedCallback(LOAD_TAG);
        PLUtil.unregisterReceiver(orgsUpdatedReceiver);
        super.onDestroy();
    }

    @Override
    public void organizationsLoaded(List<Organization> organizations)
    {
        for (int i = 0; organizations != null && i < organizations.size(); i++)
        {
            // Each match redraws; showOrganization clears the list first, so repeated ids don't
            // add rows twice.
            if (organizations.get(i).getId() == orgID)
            {
                org = organizations.get(i);
                showOrganization();
            }
        }
    }

    private void showOrganization()
    {
        // A title passed in the intent, already set by PLActivity, wins over the organization
        // name.
        if (getIntent().getCharSequenceExtra("title") == null)
        {
            setTitle(org.getName());
        }
        String address = org.getAddressLine1();
        if (PLUtil.validateString(org.getAddressLine2()))
        {
            address += "\n" + org.getAddressLine2();
        }
        if (PLUtil.validateString(org.getCity()))
        {
            address += "\n" + org.getCity() + ", " + org.getState() + "  " + org.getZip();
        }
        // Cleared first because this runs again on each reload.
        details.clear();
        // A row whose address, phone or URL is invalid gets a null intent; the map query uses the
        // untrimmed, encoded address.
        details.add(getString(R.string.detail_name), org.getName(), null)
            .add(getString(R.string.detail_status), Organization.getStatusText(org.getStatusName(),
                    org.getStatusDescription(), org.getStatusStartTime(), true), null)
            .add(getString(R.string.detail_address), address.trim(), PLUtil.validateString(address.trim())
                    ? new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))) : null)
            .add(getString(R.string.detail_phone), org.getPhone(), PLUtil.validateString(org.getPhone())
                    ? new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + org.getPhone())) : null)
            .add(getString(R.string.detail_website), org.getUrl(), PLUtil.validateString(org.getUrl())
                    ? new Intent(Intent.ACTION_VIEW, Uri.parse(org.getUrl())) : null);
    }
}
