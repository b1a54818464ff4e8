/*
 * Shows one organization's resources, or one folder's children, as a grid of image tiles. After
 * organizations load, CheckOrgsWithCustomLinks works out which organizations have resources,
 * refreshing that list from the server when stale. It then picks the organization from the
 * arguments, the login org or the first in the list, and starts ResourceRetriever.
 * ResourceRetriever syncs the server's links into the local database when stale, then queries the
 * cached rows for that org and folder and hands them to ResourceAdapter. Tapping a folder opens
 * another Resources screen one level down, and tapping anything else launches its URL;
 * startLoading and stopLoading bracket each task to drive the loading bar and refresh spinner.
 */
package com.melnofen.community.wcasd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.FileLauncher;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.DistrictResource;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.CroppedImageView;
import net.dorrilin.common.widget.GridRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;

public class ResourceFragment extends Fragment {
    private MenuItem refresh;
    private GridRecyclerView gridView;
    private ViewSwitcher viewSwitcher;
    private TextView emptyTextView;

    /**
     * Tile size used for default icon bounds and bitmap loader requests; set once in onCreate from
     * the screen width.
     */
    private int itemWidth;
    private int itemHeight;

    /**
     * Handles to the running tasks, kept so onDestroy can cancel them; each task sets its own
     * handle back to null in its onPostExecute.
     */
    private AsyncTask loadResourcesTask;
    private AsyncTask orgListBuilder;

    private ResourceAdapter resourcesAdapter;

    /**
     * org, orgID, parentLink and parentLinkID start from the arguments in onCreate;
     * CheckOrgsWithCustomLinks later overwrites org, orgID and parentLinkID with the chosen
     * organization and the PARENT_ID_KEY argument.
     */
    private Organization org;
    private int orgID;
    private int parentLinkID;
    private DistrictResource parentLink;
    /**
     * Organizations that have resources, written on the background thread by
     * CheckOrgsWithCustomLinks and read afterwards in its onPostExecute.
     */
    private List<Organization> organizations;

    private ViewGroup bottomLoadingBar;

    /**
     * True while a load is shown as running; startLoading checks it so a second call during a load
     * does nothing.
     */
    private boolean loading;

    /**
     * A cancelled result is ignored for every request code. For the organization chooser, picking
     * a different org restarts HomeScreen with a Resources launch for that org at the top level
     * (parent 0); picking the current org does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case Resources.CHOOSE_ORG_REQUEST_CODE:
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Organization organization = (Organization) extras.get(Resources.ORGANIZATION_KEY);
                        Integer orgID = data.getIntExtra(Resources.ORGANIZATION_ID_KEY, 0);
                        // The local orgID shadows the field, so the field is reached through
                        // ResourceFragment.this; equals compares the boxed int values.
                        if (!orgID.equals(ResourceFragment.this.orgID)) {
                            Intent i = new Intent(getActivity(), HomeScreen.class);
                            i.putExtra("launchActivity", "Resources");
                            i.putExtra(Resources.ORGANIZATION_KEY, organization);
                            i.putExtra(Resources.ORGANIZATION_ID_KEY, orgID);
                            i.putExtra(Resources.PARENT_ID_KEY, 0);
                            // If HomeScreen is already in the task, the activities above it are
                            // finished, so the old Resources screens leave the back stack.
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shifting right by one halves the screen's x size, e.g. 1080 gives 540 before toDP;
        // height is 0.75 of the width, truncated, so a width of 361 gives 270.
        itemWidth = PLUtil.toDP(PLUtil.getScreenSize().x >> 1);
        itemHeight = (int) (itemWidth * 0.75);

        // Arguments must be set before onCreate, as Resources does; an absent parent or org leaves
        // its ID at 0.
        parentLink = (DistrictResource) getArguments().get(Resources.PARENT_KEY);
        org = (Organization) getArguments().get(Resources.ORGANIZATION_KEY);
        parentLinkID = (parentLink == null ? 0 : parentLink.getId());
        orgID = (org == null ? 0 : org.getId());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The refresh item is kept so updateRefreshMenuItem can swap its action view; calling it
        // here shows the spinner if a load began before the menu existed.
        refresh = menu.add(Menu.NONE, R.id.ab_refresh, Menu.NONE, R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);
        refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        updateRefreshMenuItem();

        // The settings item opens the organization chooser in onOptionsItemSelected.
        MenuItem change = menu.add(Menu.NONE, R.id.menu_settings, Menu.NONE, R.string.Settings).setIcon(R.drawable.ic_menu_preferences);
        change.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Child 0 of the switcher holds the status text and child 1 the grid; the screen starts on
        // the status text reading loading, with the bottom bar shown.
        viewSwitcher = (ViewSwitcher) inflater.inflate(R.layout.mash, container, false);
        if (viewSwitcher != null) {
            viewSwitcher.setDisplayedChild(0);
            emptyTextView = (TextView) viewSwitcher.findViewById(android.R.id.text1);
            emptyTextView.setText(R.string.loading);

            bottomLoadingBar = (ViewGroup) viewSwitcher.findViewById(R.id.loading_bar);
            bottomLoadingBar.setVisibility(View.VISIBLE);
            gridView = (GridRecyclerView) viewSwitcher.findViewById(R.id.mash);
            gridView.setOnItemSelectedListener(new OnResourceSelectedListener());
        }
        updateTitle();
        // Get orgs, find their resources, get resources
        Organization.loadOrganizationsWithCompletion("ResourceFragment.OnCreateView", new Organization.OrganizationsLoadedCallback() {
            @Override
            public void organizationsLoaded(@Nullable List<Organization> orgs) {
                // The orgs passed in are not used here; CheckOrgsWithCustomLinks reads
                // organizations from the database by ID. Its handle is stored so onDestroy can
                // cancel it.
                orgListBuilder = PLUtil.executePooledAsyncTask(new CheckOrgsWithCustomLinks());
            }
        });

        return viewSwitcher;
    }

    @Override
    public void onDestroy() {
        // Both tasks are cancelled with interruption allowed; an AsyncTask cancelled before it
        // finishes runs onCancelled instead of onPostExecute, so its views are not touched after
        // destroy.
        Organization.cancelOrgLoadedCallback("ResourceFragment");
        if (loadResourcesTask != null) {
            loadResourcesTask.cancel(true);
        }
        if (orgListBuilder != null) {
            orgListBuilder.cancel(true);
        }
        // A NullPointerException from the superclass's onDestroy is logged rather than rethrown.
        try {
            super.onDestroy();
        } catch (NullPointerException e) {
            PLLog.printStackTrace(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two items handled here; any other item goes to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.ab_refresh:
                // Clears both updated times passed to isResourceStale: the one ResourceRetriever
                // checks for this org and folder, and the one CheckOrgsWithCustomLinks checks for
                // the organization list.
                PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.LINKS, "RESOURCES", orgID, parentLinkID);
                PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.LINKS, "RESOURCES");
                Organization.loadOrganizationsWithCompletion("ResourceFragment.OnOptionsItemSelected", new Organization.OrganizationsLoadedCallback() {
                    @Override
                    public void organizationsLoaded(@Nullable List<Organization> orgs) {
                        orgListBuilder = new CheckOrgsWithCustomLinks().execute();
                    }
                });
                break;
            case R.id.menu_settings:
                // The result returns to onActivityResult under CHOOSE_ORG_REQUEST_CODE; the name
                // of the setting holding the organizations-with-resources list is passed along as
                // a filter.
                Intent i = new Intent(getActivity(), OrgChooser.class);
                i.putExtra("title", getString(R.string.Select_placeholder, PLUtil.getOrgLabel(false)));
                i.putExtra("orgIdFilterSetting", Resources.ORGS_WITH_RESOURCES_SETTING);
                startActivityForResult(i, Resources.CHOOSE_ORG_REQUEST_CODE);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Guarded by the flag so a repeated call while loading leaves the UI alone; stopLoading has no
     * guard and hides the bar every time.
     */
    private void startLoading() {
        if (!loading) {
            loading = true;
            bottomLoadingBar.setVisibility(View.VISIBLE);
            updateRefreshMenuItem();
        }
    }

    private void stopLoading() {
        loading = false;
        bottomLoadingBar.setVisibility(View.GONE);
        updateRefreshMenuItem();
    }

    /**
     * Shows the progress action view on the refresh item while loading and removes it otherwise;
     * does nothing until the menu has been created.
     */
    private void updateRefreshMenuItem() {
        if (refresh != null) {
            if (loading) {
                refresh.setActionView(R.layout.abs_refresh);
            } else {
                refresh.setActionView(null);
            }
        }

    }

    /**
     * The folder name wins over the org name; with neither, the title stays as it was. Skipped
     * while the fragment has no activity.
     */
    private void updateTitle() {
        Activity activity = getActivity();
        if (activity != null) {
            if (parentLink != null) {
                activity.setTitle(parentLink.getName());
            } else if (org != null) {
                activity.setTitle(org.getName());
            }
        }
    }

    // ------------------------------------------------------------------
    // Private helper classes
    // ------------------------------------------------------------------

    private class CheckOrgsWithCustomLinks extends AsyncTask<Void, Void, Void> {
        /**
         * The result lands in the outer organizations field rather than in the AsyncTask result,
         * which is always null.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // Begins from the cached list. When the list is stale, it is replaced with the server's
            // answer; if that request fails, the cached list is kept.
            List<Integer> orgs = SettingsManager.getIntegerList(Setting.OrgsWithResources);

            if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.LINKS, "RESOURCES")) {
                try {
                    // Blocks this background thread on the Volley future until the request
                    // completes or fails.
                    JSONArray orgsWithResources = Api.OrganizationsWithLinks("RESOURCE", new VolleyFuture<>()).get();
                    orgs.clear();

                    for (int i = 0; i < orgsWithResources.length(); i++) {
                        // optInt yields 0 for an entry that is not a number, so such entries are
                        // stored as ID 0.
                        orgs.add(orgsWithResources.optInt(i));
                    }

                    // The saved list and the updated time change only when the request succeeds;
                    // after a failure the timestamp keeps its old value.
                    SettingsManager.setIntegerList(Setting.OrgsWithResources, orgs);
                    PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.LINKS, "RESOURCES");
                } catch (InterruptedException | ExecutionException e) {
                    // Do nothing
                }
            }

            // Loads the Organization rows whose IDs are in the list, whether that list is cached
            // or fresh.
            organizations = DatabaseUtil.queryByIntegerIDs(Organization.class, orgs);

            return null;
        }

        /**
         * Linear search by ID through organizations, returning null when none matches; Integer
         * equals compares values, so IDs outside the small-integer cache still match.
         */
        private Organization getOrgWithID(Integer orgID) {
            Organization retVal = null;
            for (Organization organization : organizations) {
                if (organization.getId().equals(orgID)) {
                    retVal = organization;
                    break;
                }
            }
            return retVal;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (PLUtil.validateCollection(organizations)) {
                Organization organization = null;
                // The IDs come from the arguments, not the fields, so each run resolves from the
                // values the screen was opened with.
                Integer orgID = getArguments().getInt(Resources.ORGANIZATION_ID_KEY, 0);
                Integer parentID = getArguments().getInt(Resources.PARENT_ID_KEY, 0);


                // An argument orgID of 0 means the login org, unless that is -1; otherwise the
                // given ID is looked up. If no match is found, the first entry is used, e.g. orgID
                // 7 with organizations [3, 5] shows org 3.
                if (orgID == 0) {
                    // Fall back to the login org
                    Integer loginOrgID = PLUtil.getLoginOrgID();
                    if (loginOrgID != -1) {
                        organization = getOrgWithID(loginOrgID);
                    }
                } else {
                    organization = getOrgWithID(orgID);
                }

                if (organization == null) {
                    // org not found in the list
                    organization = organizations.get(0);
                }

                org = organization;
                ResourceFragment.this.orgID = org.getId();
                parentLinkID = parentID;
                updateTitle();

                // Remembers the chosen org, then loads the folder's resources for it on the pooled
                // executor.
                SettingsManager.setInteger(Setting.LastResourcesOrgID, org.getId());
                loadResourcesTask = PLUtil.executePooledAsyncTask(new ResourceRetriever().setParentLinkID(parentLinkID), org);
            } else {
                // With no organizations, only the status text is shown and ResourceRetriever is
                // never started.
                emptyTextView.setText(getString(R.string.no_sources));
                viewSwitcher.setDisplayedChild(0);
            }
            orgListBuilder = null;
            stopLoading();
        }

        @Override
        protected void onPreExecute() {
            startLoading();
        }
    }

    /**
     * Syncs and reads the resources of one org and folder. parentLinkID must be set with
     * setParentLinkID before execution; resources starts empty so onPostExecute can use it even
     * when the query never runs.
     */
    private class ResourceRetriever extends AsyncTask<Organization, Void, Void> {
        public List<DistrictResource> resources = new ArrayList<>();
        public int parentLinkID = 0;

        @Override
        protected Void doInBackground(Organization... orgs) {
            // Only the first organization argument is used.
            final Organization organization = orgs[0];
            DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                @Override
                @Nullable
                public Object databaseTransaction(@NonNull Data db) throws SQLException {
                    Dao<DistrictResource, Integer> dao = db.getResources();

                    // The server is contacted only when this org and folder's data is stale;
                    // otherwise the database rows are used as they are.
                    if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.LINKS, "RESOURCES", organization.getId(), parentLinkID)) {
                        Integer orgID = organization.getId();
                        Set<Integer> resourceIDsToKeep = new HashSet<>();

                        // Fetch some items
                        JSONArray resources = Api.LinksGet("RESOURCE", orgID, parentLinkID, new VolleyFuture<>()).getOrNull();
                        if (resources != null) {
                            DistrictResource resource;
                            for (int i = 0; i < resources.length(); i++) {
                                // Cancelling returns out of the block early, skipping the
                                // timestamp, the delete and the query, so resources stays empty.
                                if (isCancelled()) return null;

                                resource = DistrictResource.fromJSON(resources.optJSONObject(i), organization);
                                // Entries that fromJSON cannot turn into a resource are skipped
                                // and are not added to the keep set.
                                if (resource != null) {
                                    dao.createOrUpdate(resource);
                                    resourceIDsToKeep.add(resource.getId());
                                }
                            }

                            PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.LINKS, "RESOURCES", organization.getId(), parentLinkID);
                            // Deletes this org and folder's cached rows whose IDs were not in the
                            // response, e.g. cached 1, 2, 3 and response 2, 3, 4: 4 is created, 2
                            // and 3 are updated and 1 is deleted.
                            DeleteBuilder<DistrictResource, Integer> deleteBuilder = dao.deleteBuilder();
                            deleteBuilder.where().eq("organizationID", orgID).and().eq("parentLinkID", parentLinkID).and().notIn("_id", resourceIDsToKeep);
                            int deleted = deleteBuilder.delete();

                            PLLog.debug("Deleted " + deleted + " cached resources for org " + orgID + "; folder " + parentLinkID + ".");
                        }
                    }

                    // Reads from the database whether or not a sync ran, sorted by the order
                    // column ascending and limited to this org and folder.
                    QueryBuilder<DistrictResource, Integer> qb = dao.queryBuilder();
                    qb.orderBy("order", true);

                    qb.where().eq("organizationID", organization.getId()).and().eq("parentLinkID", parentLinkID);
                    // Assigned on the background thread; AsyncTask runs onPostExecute only after
                    // doInBackground returns, so the list is complete by then.
                    ResourceRetriever.this.resources = qb.query();

                    return null;
                }
            });

            // resources is set inside the transaction block. If the block does not run to its
            // query, it stays empty here and in onPostExecute.
            PLLog.debug("--- # of Resources: " + resources.size());
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The first result creates the adapter; later ones replace its rows, so a refresh
            // reuses the adapter already attached to the grid.
            if (resourcesAdapter == null) {
                resourcesAdapter = new ResourceAdapter(resources);
            } else {
                resourcesAdapter.clear();
                resourcesAdapter.addAll(resources);
            }

            // An empty list shows the status text instead of the grid; otherwise the grid is given
            // the adapter and child 1 is shown.
            if (resources.isEmpty()) {
                emptyTextView.setText(getString(R.string.collection_empty));
                viewSwitcher.setDisplayedChild(0);
            } else {
                gridView.setAdapter(resourcesAdapter);
                gridView.postInvalidate();
                viewSwitcher.setDisplayedChild(1);
            }
            loadResourcesTask = null;
            stopLoading();
        }

        /**
         * Returns this so the call can be chained when the task is created.
         */
        public ResourceRetriever setParentLinkID(int parentLinkID) {
            this.parentLinkID = parentLinkID;
            return this;
        }
    }

    /**
     * Binds resources into tiles; each holder keeps its bitmap loader so onViewRecycled can cancel
     * it.
     */
    private class ResourceAdapter extends PLRecyclerViewAdapter<DistrictResource, ResourceAdapter.Tag> {
        public ResourceAdapter(List<DistrictResource> resources) {
            super(resources);
        }

        @Override
        public void onBindViewHolder(final Tag holder, int position) {
            DistrictResource resource = getRow(position);
            holder.title.setText(resource.getName());

            // Default image
            holder.info.setVisibility(View.GONE);
            // Without a valid image URL, the resource's default icon is drawn, or the folder icon
            // when that icon ID is 0.
            String targetUrl = resource.getImageUrl(true);

            if (!PLUtil.validateString(targetUrl)) {
                int iconID = resource.getDefaultIcon();
                if (iconID != 0) {
                    Drawable icon = PLUtil.getDrawable(iconID);
                    if (icon != null) {
                        // Bounds are set to the tile size; a null drawable is still passed on,
                        // which clears the image.
                        icon.setBounds(0, 0, itemWidth, itemHeight);
                    }
                    holder.image.setImageDrawable(icon);
                } else {
                    holder.image.setImageResource(R.drawable.resourceicon_folder);
                }
                holder.switcher.setDisplayedChild(0);
            } else {
                // Child 1 of the tile switcher shows while the bitmap loads; the callback switches
                // back to child 0 whether or not it succeeded.
                holder.switcher.setDisplayedChild(1);
                holder.imageLoader = PLBitmapLoader
                        .getLoader(targetUrl, itemWidth, itemHeight)
                        .intoImageView(holder.image)
                        .load(new net.dorrilin.common.PLUtil.BitmapLoadedCallback() {
                            @Override
                            public void bitmapLoaded(String imageUrl, Bitmap bitmap) {
                                // When the bitmap comes back null, a fixed placeholder image is
                                // loaded into the same view instead.
                                if (bitmap == null) {
                                    holder.imageLoader = PLBitmapLoader
                                            .getLoader("https://storage.googleapis.com/static_pl/images/pdf.png", itemWidth, itemHeight)
                                            .intoImageView(holder.image)
                                            .load();
                                }

                                holder.switcher.setDisplayedChild(0);
                            }
                        });
            }
        }

        @Override
        public Tag onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mash_entry, parent, false);

            Tag ret = new Tag(v);
            // Cropping is centred for every tile.
            ret.image.setCropGravity(CroppedImageView.CropGravity.Center);

            return ret;
        }

        @Override
        public void onViewRecycled(Tag holder) {
            super.onViewRecycled(holder);
            if (holder.imageLoader != null) {
                holder.imageLoader.cancel();
            }
        }

        class Tag extends PLRecyclerViewHolder {
            PLBitmapLoader imageLoader;
            ViewSwitcher switcher;

            CroppedImageView image;
            ImageView type;
            TextView title;
            TextView age;
            View info;

            public Tag(View itemView) {
                super(itemView);

                switcher = (ViewSwitcher) itemView.findViewById(R.id.me_switcher);
                image = (CroppedImageView) itemView.findViewById(R.id.background);
                type = (ImageView) itemView.findViewById(R.id.me_type);
                title = (TextView) itemView.findViewById(R.id.me_title);
                age = (TextView) itemView.findViewById(R.id.me_age);
                info = itemView.findViewById(R.id.me_info);
            }
        }
    }

    /**
     * A folder opens another Resources activity one level down, carrying the folder and the
     * current org; anything else runs a FileLauncher on the resource URL.
     */
    private class OnResourceSelectedListener implements OnRecyclerViewItemSelectedListener {
        @Override
        public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int index, long id) {
            DistrictResource resource = resourcesAdapter.getRow(index);
            if (resource.isFolder()) {
                Intent i = new Intent(getActivity(), Resources.class);
                i.putExtra(Resources.PARENT_KEY, resource);
                i.putExtra(Resources.PARENT_ID_KEY, resource.getId());
                i.putExtra(Resources.ORGANIZATION_KEY, org);
                i.putExtra(Resources.ORGANIZATION_ID_KEY, org.getId());
                startActivity(i);
                PLUtil.analyticsTrackEvent(((PLActivity) getActivity()), "View resource folder");
            } else {
                PLUtil.analyticsTrackEvent(((PLActivity) getActivity()), "View resource");
                // The launcher is always told to download; all three failure callbacks fall back
                // to opening the URL in CustomLink, and two of them return true.
                FileLauncher launcher = new FileLauncher(resource.getUrl(), getActivity(), new FileLauncher.FileLauncherCallback() {
                    @Nullable
                    @Override
                    public Boolean shouldDownloadFile() {
                        return true;
                    }

                    @Override
                    public void noFileTypeHandlerFound() {
                        openUrl();
                    }

                    @Override
                    public boolean exceptionThrown(@NonNull Exception e) {
                        openUrl();
                        return true;
                    }

                    @Override
                    public boolean noPotentialActivities() {
                        openUrl();
                        return true;
                    }

                    private void openUrl() {
                        Intent i = new Intent(getActivity(), CustomLink.class);
                        i.putExtra("url", resource.getUrl());
                        getActivity().startActivity(i);
                    }
                });

                // The launcher runs on the pooled executor.
                PLUtil.executePooledAsyncTask(launcher);
            }
        }
    }
}
