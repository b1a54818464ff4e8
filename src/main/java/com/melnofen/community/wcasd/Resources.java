/*
 * Hosts a single ResourceFragment in a LinearLayout built in code, turning the intent extras into
 * the fragment's arguments and routing the options menu through the fragment. Its constants are
 * the extra keys and request code shared with ResourceFragment. It can also download a resource's
 * URL and, on success, open the cached file as a PDF, holding the resource between the call and
 * the completion callback.
 */
package com.melnofen.community.wcasd;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.dorrilin.common.DownloadUrlAsyncTask;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.model.DistrictResource;
import net.dorrilin.common.model.Organization;

public class Resources extends PLActivity {
    public static final String PARENT_KEY = "parentResource";
    public static final String ORGANIZATION_KEY = "org";
    public static final String ORGANIZATION_ID_KEY = "orgID";
    public static final String PARENT_ID_KEY = "parentID";
    public static final String LAST_VIEWED_ORG_ID = "lastResourcesOrgID";
    /**
     * Request code ResourceFragment uses to start OrgChooser and matches in its onActivityResult.
     */
    public static final int CHOOSE_ORG_REQUEST_CODE = 12;
    public static final String ORGS_WITH_RESOURCES_SETTING = "orgsWithResources";

    private ResourceFragment fragment;
    private DistrictResource selectedResource;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Resources";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        // The root needs an ID so the fragment transaction can place the fragment inside it.
        root.setId(R.id.root);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        DistrictResource parentResource = null;
        Organization currentOrganization = null;
        int parentResourceID = 0;
        int currentOrgID = 0;

        Intent i = getIntent();
        Bundle extras = i.getExtras();

        if (extras != null) {
            parentResource = (DistrictResource) extras.get(PARENT_KEY);
            currentOrganization = (Organization) extras.get(ORGANIZATION_KEY);
            parentResourceID = extras.getInt(PARENT_ID_KEY, 0);
            currentOrgID = extras.getInt(ORGANIZATION_ID_KEY, 0);
        }

        Bundle args = new Bundle();
        args.putSerializable(PARENT_KEY, parentResource);
        args.putSerializable(ORGANIZATION_KEY, currentOrganization);

        // When no ID extra was given (0), the ID is taken from the passed object, or stays 0
        // without one; e.g. a parent object with ID 42 and no PARENT_ID_KEY gives 42.
        if (parentResourceID == 0) {
            parentResourceID = parentResource != null ? parentResource.getId() : 0;
        }
        args.putInt(PARENT_ID_KEY, parentResourceID);

        if (currentOrgID == 0) {
            currentOrgID = currentOrganization != null ? currentOrganization.getId() : 0;
        }

        args.putInt(ORGANIZATION_ID_KEY, currentOrgID);

        fragment = new ResourceFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.root, fragment).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Menu building is forwarded to the fragment; for item clicks the superclass runs only
        // when the fragment returns false.
        fragment.onCreateOptionsMenu(menu, getMenuInflater());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return fragment.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * selectedResource holds the resource until onDownloadUrlComplete or onDownloadUrlCancelled
     * clears it.
     */
    public void downloadPdfResource(DistrictResource resource) {
        selectedResource = resource;
        DownloadUrlAsyncTask task = downloadUrl(resource.getUrl(), true, true, false);
        task.execute();
        PLUtil.analyticsTrackEvent(this, "View resource");
    }

    @Override
    public void onDownloadUrlComplete(String url, boolean success) {
        if (success) {
            // On success the cached copy of the URL is opened under the resource's name; on
            // failure an error dialog is shown.
            PLUtil.openPDF(this, PLUtil.getCachedFile(url), selectedResource.getName(), url);
        } else {
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setMessage(R.string.error_downloading_resource)
                    .create();
            alert.show();
        }
        selectedResource = null;
        super.onDownloadUrlComplete(url, success);
    }

    @Override
    public void onDownloadUrlCancelled(String url) {
        selectedResource = null;
        super.onDownloadUrlCancelled(url);
    }
}
