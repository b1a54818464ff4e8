/*
 * Runs a three-page setup dialog in which the user picks one or more schools, and then saves
 * sources for them before showing a closing page. The activity shows a loading overlay until
 * organizations load, then shows a pager whose middle page is a fragment that lists, searches or
 * maps the schools. The activity and its nested fragments share state through the static flags for
 * Play Services, location provider and map use, and through the activity's view fields, which the
 * fragment reads directly. Selecting a school starts a per-school source load, and Next waits for
 * all pending loads before one serial save task runs and then moves to the finish page.
 */
package com.melnofen.community.wcasd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.BasicInfo;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.NonSwipeViewPager;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

/**
 * The activity owns the dialog chrome: title, page indicator, search bar, map/list switch and
 * buttons. It routes their clicks to the school fragment and moves the pager between pages,
 * because the pager itself cannot be swiped.
 */
public class SetupWizard extends PLActivity implements View.OnClickListener {

    /**
     * Pager positions. SectionsPagerAdapter and the segue methods rely on them, and showList
     * compares currentFragmentIndex against the middle one.
     */
    public static final int FINISH_FRAGMENT_PAGE_INDEX = 2;
    public static final int SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX = 1;
    public static final int WELCOME_FRAGMENT_PAGE_INDEX = 0;
    /**
     * The caps are computed once, when the class loads, from the application context, so they do
     * not depend on any one activity instance.
     */
    private static final float MAX_HEIGHT = PLUtil.dipsToPixels(PLApplication.getContext(), 700);
    private static final float MAX_WIDTH = PLUtil.dipsToPixels(PLApplication.getContext(), 400);
    /**
     * These are static, so the nested static fragments read them without an activity reference,
     * and their values outlive the activity instance that set them.
     */
    public static boolean hasPlayServices = false;
    public static String locationProvider = null;
    public static boolean mapEnabled = true;

    private WelcomeFragment welcomeFragment;
    private SchoolSelectFragment schoolSelectFragment;
    private FinishedFragment finishedFragment;

    private Button nextButton;
    private Button closeButton;
    private RelativeLayout searchBar;
    private ImageButton searchButton;
    private Button mapListSwitch;
    private ImageView abPrevious;
    private TextView dialogTitle;
    private TextView vpi;

    private LinearLayout loadingView;
    private LinearLayout buttonBar;

    private NonSwipeViewPager viewPager;
    /**
     * This is kept in step with the pager only by the segue methods. showList reads it to decide
     * whether the search button belongs on screen.
     */
    private int currentFragmentIndex = WELCOME_FRAGMENT_PAGE_INDEX;

    private BroadcastReceiver onDataLoadedReceiver;

    /**
     * The initial value is replaced in onResume by the result of the Play Services availability
     * check.
     */
    private int playServicesStatus;

    public SetupWizard() {
    }

    /**
     * This takes a View so it can be used as a click handler. onClick also calls it for the close
     * button, which becomes the Finish button on the last page.
     */
    @SuppressWarnings("unused")
    public void exitSetupWizard(View v) {
        finish();
    }

    public void expandSearch() {
        schoolSelectFragment.expandSearch();
    }

    /**
     * This reads the pager directly, so it can differ from currentFragmentIndex if the pager is
     * moved by some other path.
     */
    public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }

    public boolean getHasPlayServices() {
        return hasPlayServices;
    }

    public Button getNextButton() {
        return nextButton;
    }

    /**
     * The fragment first collapses search and starts the save. The chrome is then reset so that
     * the title and page indicator show again while saving, with every search and switch control
     * hidden.
     */
    @SuppressWarnings("unused")
    public void nextButtonClicked(View v) {
        schoolSelectFragment.onNextButtonClicked(v);
        dialogTitle.setVisibility(View.VISIBLE);
        vpi.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.INVISIBLE);
        searchBar.setVisibility(View.GONE);
        mapListSwitch.setVisibility(View.GONE);
        abPrevious.setVisibility(View.GONE);
    }

    /**
     * Dispatches on view ID for the four buttons registered in onCreate. Clicks from any other ID
     * fall through and are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_button:
                expandSearch();
                break;
            case R.id.close:
                exitSetupWizard(v);
                break;
            case R.id.next:
                nextButtonClicked(v);
                break;
            case R.id.map_list_switch:
                onSwitchButtonClicked(v);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This placeholder status only lasts until onResume asks Play Services for the real one.
        playServicesStatus = 10;

        // The provider chosen here is stored statically and later passed to requestLocationUpdates
        // by the fragment. A null result turns the map off below.
        locationProvider = PLUtil.getPreferredLocationProvider(this, null);
        PLLog.debug(SetupWizard.this, "Using location provider " + locationProvider);

        setContentView(R.layout.setup_wizard_main);

        nextButton = (Button) findViewById(R.id.next);
        closeButton = (Button) findViewById(R.id.close);
        searchButton = (ImageButton) findViewById(R.id.search_button);
        searchBar = (RelativeLayout) findViewById(R.id.dialog_search_bar);
        mapListSwitch = (Button) findViewById(R.id.map_list_switch);
        dialogTitle = (TextView) findViewById(R.id.dialog_action_bar_title);
        vpi = (TextView) findViewById(R.id.vpi);
        viewPager = (NonSwipeViewPager) findViewById(R.id.pager);
        loadingView = (LinearLayout) findViewById(R.id.loading_overlay);
        buttonBar = (LinearLayout) findViewById(R.id.button_bar);
        abPrevious = (ImageView) findViewById(R.id.ab_previous);

        mapListSwitch.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // The dialog starts on the welcome page, so the search and switch controls stay hidden
        // until segueToList or segueToMap shows them.
        searchBar.setVisibility(View.GONE);
        searchButton.setVisibility(View.INVISIBLE);
        dialogTitle.setText(getString(R.string.app_setup));
        vpi.setText(getString(R.string.setup_wizard_page_1_of_3));
        mapListSwitch.setVisibility(View.GONE);

        // If there is no location provider, we can't use the map
        if (locationProvider == null) {
            mapEnabled = false;
            PLLog.debug(SetupWizard.this, "No location provider. Disabling map.");
        }

        // The adapter is set before the fragment fields below are filled. This works because
        // getItem is only called later, when the pager lays out its pages.
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));

        welcomeFragment = new WelcomeFragment();
        schoolSelectFragment = new SchoolSelectFragment();
        finishedFragment = new FinishedFragment();

        // The pager and buttons stay hidden behind the loading overlay until organizationsLoaded
        // reveals them.
        loadingView.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        buttonBar.setVisibility(View.GONE);

        // The tag must match the one given to cancelOrgLoadedCallback in onDestroy. The fragment
        // registers under its own tag, so the two callbacks coexist.
        Organization.loadOrganizationsWithCompletion("SetupWizard", this);

        setupWindow();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the callback by tag keeps organizationsLoaded from touching views after the
        // activity is gone.
        Organization.cancelOrgLoadedCallback("SetupWizard");
        if (onDataLoadedReceiver != null) {
            PLUtil.unregisterReceiver(onDataLoadedReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume rather than once, so a change made while the activity was
        // paused (for example after the user updates Play Services) is picked up.
        setPlayServicesStatus(GooglePlayServicesUtil.isGooglePlayServicesAvailable(SetupWizard.this));
    }

    @SuppressWarnings("unused")
    public void onSwitchButtonClicked(View button) {
        schoolSelectFragment.onSwitchButtonClicked(button, dialogTitle);
    }

    /**
     * This is the activity's load callback. It only swaps the overlay for the pager, while the
     * fragment fills its lists from its own callback.
     */
    @Override
    public void organizationsLoaded(List<Organization> organizations) {
        loadingView.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        buttonBar.setVisibility(View.VISIBLE);
    }

    /**
     * The last page hides Next and relabels Close as Finish, so the close handler also completes
     * the wizard.
     */
    public void segueToFinish(View v) {
        currentFragmentIndex = FINISH_FRAGMENT_PAGE_INDEX;
        viewPager.setCurrentItem(currentFragmentIndex);

        dialogTitle.setText(getString(R.string.app_setup));
        vpi.setText(getString(R.string.setup_wizard_page_3_of_3));
        nextButton.setVisibility(View.GONE);
        closeButton.setText(R.string.finish);
    }

    /**
     * The map/list switch only shows when both Play Services and a location provider are
     * available. Its label names the view the user would switch to.
     */
    public void segueToList(View v) {
        currentFragmentIndex = SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX;
        viewPager.setCurrentItem(currentFragmentIndex);

        dialogTitle.setText(getString(R.string.Select));
        vpi.setText(getString(R.string.setup_wizard_page_2_of_3));
        nextButton.setVisibility(View.VISIBLE);
        // With no Play Services the switch keeps whatever visibility it had before, which after
        // onCreate is GONE.
        if (hasPlayServices) {
            // Don't show map list switch if we can't use the map
            mapListSwitch.setVisibility(mapEnabled ? View.VISIBLE : View.GONE);
            mapListSwitch.setText(R.string.map);
        }

        schoolSelectFragment.showList();
    }

    /**
     * The title and switch label are the reverse of segueToList. The switch now offers "list", and
     * the fragment starts location updates through showMap.
     */
    public void segueToMap(View v) {
        currentFragmentIndex = SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX;
        viewPager.setCurrentItem(currentFragmentIndex);

        dialogTitle.setText(getString(R.string.Location));
        vpi.setText(getString(R.string.setup_wizard_page_2_of_3));
        nextButton.setVisibility(View.VISIBLE);
        mapListSwitch.setVisibility(mapEnabled ? View.VISIBLE : View.GONE);
        mapListSwitch.setText(R.string.list);

        schoolSelectFragment.showMap();
    }

    public void setAbPreviousVisibility(int visibility) {
        abPrevious.setVisibility(visibility);
    }

    public void setDialogTitleVisibility(int visibility) {
        dialogTitle.setVisibility(visibility);
    }

    public void setPagerVisibility(int visibility) {
        vpi.setVisibility(visibility);
    }

    /**
     * hasPlayServices is true only for ConnectionResult.SUCCESS. Any other status, including the
     * placeholder set in onCreate, leaves it false.
     */
    @SuppressWarnings("SameParameterValue")
    private void setPlayServicesStatus(int playServicesStatus) {
        this.playServicesStatus = playServicesStatus;
        hasPlayServices = (this.playServicesStatus == ConnectionResult.SUCCESS);
    }

    /**
     * Dims the background to 75 percent and sizes the window to the screen minus margins of 60
     * dips across and 120 dips down, capped at 400 by 700 dips. If the margins come to 180 and 360
     * pixels on a 1080 by 1920 screen, the window is 900 by 1560 unless a cap is smaller.
     */
    private void setupWindow() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.75f;
        getWindow().setAttributes(params);

        Point size = PLUtil.getScreenSize();
        float width = size.x;
        float height = size.y;

        width -= PLUtil.dipsToPixels(this, 60);
        height -= PLUtil.dipsToPixels(this, 120);

        // The caps are floats, so the int casts drop any fraction before the value goes back into
        // the float.
        if (width > MAX_WIDTH) {
            width = (int) MAX_WIDTH;
        }
        if (height > MAX_HEIGHT) {
            height = (int) MAX_HEIGHT;
        }

        getWindow().setLayout((int) width, (int) height);

        // Touching outside the dialog must not close it, so the wizard ends only through
        // Close/Finish or through finish in the save callback path.
        setFinishOnTouchOutside(false);
    }

    /**
     * Returns the distance Location.distanceBetween writes into results[0], which is in meters. It
     * returns 0 when either point is null, so a null point sorts as nearest in
     * OrgDistanceComparator.
     */
    public static float distanceBetween(LatLng a, LatLng b) {
        float distance = 0;
        if ((a != null) && (b != null)) {
            float[] results = new float[1];
            Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
            distance = results[0];
        }
        return distance;
    }

    public static class FinishedFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.setup_wizard_done, container, false);
        }
    }

    /**
     * The middle page. It keeps the shared selection, the loaded organization list, the search and
     * map results, and the per-school source loads, and it switches between loading, empty,
     * search, map and list views in a ViewFlipper. It reads the activity's search bar and buttons,
     * so it works only inside SetupWizard.
     */
    public static class SchoolSelectFragment extends Fragment implements OnRecyclerViewItemSelectedListener,
            LocationListener, TextView.OnEditorActionListener, TextWatcher, View.OnClickListener {

        /**
         * This is a per-type quota. getClosestOrgs takes up to this many elementary, middle and
         * high schools, so at most six in total.
         */
        private static final int NUM_CLOSEST_SCHOOLS = 2;

        /**
         * This holds every organization except the login organization, in natural sort order. The
         * full list and the search run over it.
         */
        private List<Organization> allOrgs = new ArrayList<>();

        private int markerWidth;
        private int markerHeight;

        /**
         * This is set once Next is pressed. It lets the last finishing source load start the save
         * task instead of onNextButtonClicked.
         */
        private boolean isNextButtonClicked = false;

        /**
         * Pending source loads are keyed by organization ID. An entry exists only while its task
         * runs, and size 0 means the save can start.
         */
        private SparseArray<PLUtil.LoadOrgSourcesAsyncTask> loadingTasks = new SparseArray<>();

        private LatLng currentLocation;
        private List<Organization> mapSearchResults = new ArrayList<>();

        /**
         * This records which view the user last chose, even before organizations have loaded, so
         * orgsLoaded and onResume can restore it.
         */
        private boolean mapVisible = false;

        private List<Marker> markers = new ArrayList<>();

        private List<Organization> orgSearchResults = new ArrayList<>();

        private boolean orgsLoaded = false;

        private boolean searchBarActive = false;

        /**
         * Selections are shared by all three lists, so a school checked in search results also
         * shows as checked in the full list and the map list.
         */
        private Set<Integer> selectedOrgIDs = new HashSet<>();

        // UI
        private GoogleMap map;
        private SupportMapFragment mapFragment;
        private ViewFlipper viewFlipper; // 0=loading, 1=empty, 2=searchList, 3=map, 4=list
        private TextView loadingText;
        private TextView emptyText;
        private ListRecyclerView searchResultsList;
        private ListRecyclerView mapList;
        private ListRecyclerView listView;
        private RelativeLayout searchBar;
        private ImageButton searchButton;
        private EditText searchEditText;
        private LinearLayout logoButton;
        private ImageButton clearSearchButton;
        /**
         * The timer holds the 500 ms debounce for search. It is cancelled and replaced on each
         * keystroke, and it is cleared once it fires.
         */
        private Timer searchTimer;

        // Async tasks
        private SearchTask searchTask;
        private PLUtil.SelectOrgsSourcesTask selectTask;

        // Location
        private LocationManager locationManager;

        /**
         * Widens the bounds by distances in meters. Each distance is divided by
         * metersPerDegreeAtDegreesLatitude at that corner's latitude. For example, at latitude 60
         * the scale is 55659.95, so 600 m north adds about 0.0108 degrees. Longitude padding uses
         * the same scale.
         */
        private LatLngBounds addPaddingToBounds(LatLngBounds original, double northMeters, double eastMeters,
                                                double southMeters, double westMeters) {
            double northeastMPD = metersPerDegreeAtDegreesLatitude(original.northeast.latitude);
            double southwestMPD = metersPerDegreeAtDegreesLatitude(original.southwest.latitude);
            double northPadding = northMeters / northeastMPD;
            double eastPadding = eastMeters / northeastMPD;
            double southPadding = southMeters / southwestMPD;
            double westPadding = westMeters / southwestMPD;
            LatLng northeast = new LatLng(original.northeast.latitude + northPadding,
                    original.northeast.longitude + eastPadding);
            LatLng southwest = new LatLng(original.southwest.latitude - southPadding,
                    original.southwest.longitude - westPadding);
            return new LatLngBounds(southwest, northeast);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * The user's location is always included. When there are no markers, the bounds shrink to
         * that single point, which zoomMap relies on.
         */
        private LatLngBounds calculateBoundsForMarkers(LatLng userLocation) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker m : markers) {
                builder.include(m.getPosition());
            }
            builder.include(userLocation);

            return builder.build();
        }

        @SuppressWarnings("unused")
        public void collapseSearch() {
            setSearchBarActive(false);
        }

        @SuppressWarnings("unused")
        public void expandSearch() {
            setSearchBarActive(true);
        }

        /**
         * Sorts the valid organizations by distance from the user. It then walks them nearest
         * first, taking up to NUM_CLOSEST_SCHOOLS of each of the three types, and stops once all
         * three quotas are full.
         */
        private List<Organization> getClosestOrgs(LatLng currentLocation) {
            List<Organization> closestOrgs = new ArrayList<>();
            List<Organization> validOrgs = validMapOrgs();
            // Sorting is only safe on validMapOrgs, because the comparator reads getLocation
            // without a null check.
            Collections.sort(validOrgs, new OrgDistanceComparator(currentLocation));

            int numElemAdded = 0;
            int numMiddleAdded = 0;
            int numHighAdded = 0;

            for (Organization org : validOrgs) {
                // The loop ends early only when every quota is met. If one type has too few
                // schools, every remaining organization is still visited.
                if (numElemAdded < NUM_CLOSEST_SCHOOLS || numMiddleAdded < NUM_CLOSEST_SCHOOLS ||
                        numHighAdded < NUM_CLOSEST_SCHOOLS) {
                    // Types other than these three strings are skipped, so such schools never
                    // appear among the closest.
                    switch (org.getType()) {
                        case "HIGH":
                            if (numHighAdded < NUM_CLOSEST_SCHOOLS) {
                                closestOrgs.add(org);
                                numHighAdded++;
                            }
                            break;
                        case "MIDDLE":
                            if (numMiddleAdded < NUM_CLOSEST_SCHOOLS) {
                                closestOrgs.add(org);
                                numMiddleAdded++;
                            }
                            break;
                        case "ELEMENTARY":
                            if (numElemAdded < NUM_CLOSEST_SCHOOLS) {
                                closestOrgs.add(org);
                                numElemAdded++;
                            }
                            break;
                    }
                } else {
                    break;
                }
            }

            return closestOrgs;
        }

        /**
         * Starts at most one source load per organization. A repeated select of a school whose
         * load is still pending starts nothing new, and deselecting does not cancel a load already
         * running.
         */
        private void loadOrgSources(final Integer orgID) {
            if (loadingTasks.get(orgID) == null) {
                loadingTasks.put(orgID, PLUtil.loadOrgSources(orgID, EnumSet.allOf(SourceSelection.SourceType.class),
                        new PLCallback<Void, Void>() {
                            @Override
                            public void onPostExecute(Void result) {
                                // Removing the entry before the size check ensures that only the
                                // callback that empties the map starts the save, so it runs once
                                // per Next press.
                                loadingTasks.remove(orgID);
                                if (loadingTasks.size() == 0 && isNextButtonClicked) {
                                    runSelectOrgsSourcesTask();
                                }
                            }
                        }));
            }
        }

        /**
         * Scales a constant by the cosine of the latitude, so the value shrinks toward the poles.
         * At latitude 60 the cosine is 0.5, giving 55659.95. At latitude 90 it reaches 0, and
         * dividing a padding by it gives infinity.
         */
        private double metersPerDegreeAtDegreesLatitude(double latitude) {
            return 111319.9 * Math.cos(Math.toRadians(latitude));
        }

        @Override
        public void onClick(View v) {
            // Setting empty text fires onTextChanged, which routes to showList through
            // onQueryTextChange before the bar is collapsed.
            if (v == clearSearchButton) {
                searchEditText.setText("");
                if (searchEditText.getVisibility() == View.VISIBLE) {
                    collapseSearch();
                }
            } else if (v == logoButton && searchEditText.getVisibility() == View.VISIBLE) {
                collapseSearch();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            // The ViewFlipper children are addressed by fixed index, so their order in this layout
            // must match the indexes used by the show methods.
            View v = inflater.inflate(R.layout.setup_wizard_map, container, false);

            viewFlipper = (ViewFlipper) v.findViewById(R.id.setup_map_list_flipper);
            loadingText = (TextView) v.findViewById(R.id.loadingText);
            emptyText = (TextView) v.findViewById(android.R.id.empty);
            searchResultsList = (ListRecyclerView) v.findViewById(R.id.results_list);
            mapList = (ListRecyclerView) v.findViewById(R.id.closest_schools_list);
            listView = (ListRecyclerView) v.findViewById(R.id.setup_list);

            // The three lists each get an adapter over a different data list, but share this
            // fragment as their selection listener.
            listView.setAdapter(new ListAdapter());
            mapList.setAdapter(new MapListAdapter());
            searchResultsList.setAdapter(new SearchResultsAdapter());

            listView.setOnItemSelectedListener(this);
            mapList.setOnItemSelectedListener(this);
            searchResultsList.setOnItemSelectedListener(this);

            // The search views belong to the activity's chrome, not to this fragment's layout.
            // That is why they are fetched through the activity, which must already have run
            // onCreate.
            SetupWizard activity = (SetupWizard) getActivity();

            searchBar = activity.searchBar;
            searchButton = activity.searchButton;
            searchEditText = (EditText) searchBar.findViewById(R.id.pl__searchbar_textview);
            clearSearchButton = (ImageButton) searchBar.findViewById(R.id.pl__searchbar_clear_btn);
            logoButton = (LinearLayout) activity.findViewById(R.id.dialog_logo_button);

            logoButton.setOnClickListener(this);
            clearSearchButton.setOnClickListener(this);
            searchEditText.setOnEditorActionListener(this);
            searchEditText.addTextChangedListener(this);

            // The loading view is shown until the organizations callback calls orgsLoaded, which
            // switches to the map or the list.
            showLoading(getString(R.string.Getting_User_Location));

            // This uses its own tag so that onDestroyView can cancel just this callback without
            // affecting the activity's.
            Organization.loadOrganizationsWithCompletion("SetupWizard.SchoolSelectFragment",
                    new Organization.OrganizationsLoadedCallback() {
                        @Override
                        public void organizationsLoaded(List<Organization> orgs) {
                            allOrgs.addAll(orgs);

                            // The organization the user is already logged in to is removed, so it
                            // cannot be picked again.
                            Organization loginOrg = PLUtil.getLoginOrg();
                            if (loginOrg != null) {
                                allOrgs.remove(loginOrg);
                            }

                            // Organizations are sorted by their natural order before the list is
                            // refreshed. The list adapter reads allOrgs by position, so the sort
                            // must come first.
                            Collections.sort(allOrgs);
                            listView.getAdapter().notifyDataSetChanged();

                            orgsLoaded();
                        }
                    });

            return v;
        }

        @Override
        public void onDestroyView() {
            // Cleanup runs in onDestroyView rather than onDestroy, so nothing outlives the views
            // it would update.
            Organization.cancelOrgLoadedCallback("SetupWizard.SchoolSelectFragment");

            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }

            // Cancel loading tasks
            if (loadingTasks.size() != 0) {
                for (int i = 0; i < loadingTasks.size(); i++) {
                    PLUtil.LoadOrgSourcesAsyncTask task = loadingTasks.valueAt(i);
                    task.cancel(true);
                }
            }

            if (searchTimer != null) {
                searchTimer.cancel();
            }
            if (searchTask != null) {
                searchTask.cancel(true);
            }
            if (selectTask != null) {
                selectTask.cancel(true);
            }

            super.onDestroyView();
        }

        /**
         * Returning true consumes every editor action, so the keyboard's action key does nothing
         * extra. Searching happens through the text watcher.
         */
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            return true;
        }

        @Override
        public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int index, long itemID) {
            // Selection is toggled by organization ID rather than by position, so the same school
            // stays selected across the list, map and search views.
            Integer orgID = ((SetupListViewHolder) viewHolder).orgID;
            if (selectedOrgIDs.contains(orgID)) {
                selectedOrgIDs.remove(orgID);
            } else {
                selectedOrgIDs.add(orgID);
                // Sources start loading as soon as a school is selected, so they are often ready
                // by the time Next is pressed.
                loadOrgSources(orgID);
            }

            ((SetupWizard) getActivity()).nextButton.setEnabled(!selectedOrgIDs.isEmpty());

            // Only the tapped row is rebound, which refreshes its checkmark from selectedOrgIDs.
            // The Next button has already been enabled only if at least one school is selected.
            recyclerView.getAdapter().notifyItemChanged(index);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Updates are removed on the first fix, so the closest-schools list is built once per
            // showMap call instead of on every location change.
            locationManager.removeUpdates(this);

            currentLocation = new LatLng(location.getLatitude(), location.getLongitude());

            // The closest schools are re-sorted into natural order for display, which discards the
            // distance order used to pick them.
            List<Organization> closestOrgs = getClosestOrgs(currentLocation);
            Collections.sort(closestOrgs);

            mapSearchResults.clear();
            mapSearchResults.addAll(closestOrgs);
            updateMarkers();

            // Markers must be updated before zooming, because zoomMap builds its bounds from the
            // markers list.
            zoomMap(currentLocation);

            mapList.getAdapter().notifyDataSetChanged();
        }

        /**
         * Collapsing search first clears the search text. Next is disabled so it cannot be pressed
         * twice.
         */
        public void onNextButtonClicked(View v) {
            collapseSearch();
            showLoading(getString(R.string.saving_settings));
            v.setEnabled(false);
            isNextButtonClicked = true;
            // If source loads are still pending, the save is left to the last load's completion
            // callback, which sees isNextButtonClicked set.
            if (loadingTasks.size() == 0) {
                runSelectOrgsSourcesTask();
            }
        }

        @Override
        public void onPause() {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
            super.onPause();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        /**
         * Every keystroke cancels the pending timer and any running search. Blank input returns to
         * the list at once, and other input waits 500 ms before it is judged.
         */
        public boolean onQueryTextChange(String query) {
            final String searchTerm = query.trim();
            if (searchTimer != null) {
                searchTimer.cancel();
            }
            if (searchTask != null) {
                searchTask.cancel(true);
            }

            // The term is trimmed, so input made only of spaces counts as empty and shows the full
            // list.
            if (searchTerm.length() == 0) {
                showList();
            } else {
                showLoading(getString(R.string.searching));

                // The timer fires on its own thread, so the result is posted to the UI thread
                // before any view is touched.
                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                searchTimer = null;
                                // A one-character term shows a hint instead of searching. For
                                // example, "a" shows the hint and "ab" starts a SearchTask.
                                if (searchTerm.length() < 2) {
                                    showEmpty(getString(R.string.Please_enter_at_least_2_characters));
                                } else {
                                    searchTask = (SearchTask) new SearchTask().execute();
                                }
                            }
                        });
                    }
                }, 500);
            }

            return true;
        }

        @Override
        public void onResume() {
            // Updates resume only when the map is showing and showMap has already created the
            // location manager. onPause always removes them.
            if (mapVisible && locationManager != null) {
                locationManager.requestLocationUpdates(locationProvider, 0, 0, this);
            }
            super.onResume();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        /**
         * Flips between map and list, relabelling the title and the switch. The switch always
         * names the view the user would go to, not the one now showing.
         */
        @SuppressWarnings("unused")
        public void onSwitchButtonClicked(View button, View title) {
            mapVisible = !mapVisible;

            Button switchButton = (Button) button;
            TextView dialogTitle = (TextView) title;
            if (mapVisible) {
                dialogTitle.setText(R.string.Location);
                switchButton.setText(R.string.list);
                showMap();
            } else {
                dialogTitle.setText(R.string.Select);
                switchButton.setText(R.string.map);
                showList();
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onQueryTextChange(s.toString());
        }

        /**
         * This runs from the load callback. It shows whichever view mapVisible records, so a
         * switch made during loading is honoured.
         */
        private void orgsLoaded() {
            orgsLoaded = true;
            if (mapVisible) {
                showMap();
            } else {
                showList();
            }
        }

        /**
         * For each source type, builds the IDs to subscribe to and runs one serial task that saves
         * them all. Notifications start from the inbox organization IDs, and every other type
         * starts from its currently selected IDs.
         */
        private void runSelectOrgsSourcesTask() {
            Map<SourceSelection.SourceType, List<Integer>> sourceTypeListMap = new HashMap<>();
            for (SourceSelection.SourceType type : SourceSelection.SourceType.values()) {
                Set<Integer> sourceIDs = type == SourceSelection.SourceType.NOTIFICATIONS
                        ? PLUtil.getInboxOrganizationIDs() : type.getSelectedIDs();
                // Singleton types take the school IDs as they are. Other types look up each
                // school's sources in the database, so those loads should be finished by now.
                if (SourceSelection.SingletonSourceTypes.contains(type)) {
                    sourceIDs.addAll(selectedOrgIDs);
                } else {
                    Set<Integer> orgsSourceIDs = sourceIDsForOrgsSourceType(selectedOrgIDs, type);
                    sourceIDs.addAll(orgsSourceIDs);
                }

                sourceTypeListMap.put(type, new ArrayList<>(sourceIDs));
            }

            // When the save completes, the wizard moves to the finish page. This callback reads
            // getActivity, so it expects the fragment to still be attached.
            PLCallback<Void, Void> followCallback = new PLCallback<Void, Void>() {
                @Override
                public void onPostExecute(Void result) {
                    ((SetupWizard) getActivity()).segueToFinish(null);
                }
            };

            selectTask = new PLUtil.SelectOrgsSourcesTask(
                    sourceTypeListMap, followCallback);
            // The task runs through the serial executor, so it runs after other serial tasks that
            // were queued first.
            PLUtil.executeSerialAsyncTask(selectTask);
        }

        /**
         * Toggles between search mode and normal chrome. The search bar, keyboard and back arrow
         * show together, while the title, page indicator, search button and map switch hide, and
         * deactivating clears the text.
         */
        private void setSearchBarActive(boolean active) {

            SetupWizard activity = (SetupWizard) getActivity();

            searchBarActive = active;

            PLUtil.setSoftKeyboardVisible(searchEditText, active);

            int sameAsSearchBar = active ? View.VISIBLE : View.GONE;
            int oppositeOfSearchBar = active ? View.GONE : View.VISIBLE;

            // Don't show map list switch if we can't use the map
            activity.mapListSwitch.setVisibility(hasPlayServices && mapEnabled ? oppositeOfSearchBar : View.GONE);

            // The search button is the inverse of the bar, so exactly one of the two is visible
            // after this call.
            searchButton.setVisibility(oppositeOfSearchBar);
            activity.setDialogTitleVisibility(oppositeOfSearchBar);
            activity.setPagerVisibility(oppositeOfSearchBar);
            activity.setAbPreviousVisibility(sameAsSearchBar);
            searchBar.setVisibility(sameAsSearchBar);

            // Focus is requested only after the bar is made visible. Clearing the text when
            // closing fires onTextChanged, which returns the flipper to the list.
            if (active) {
                searchEditText.requestFocus();
            } else {
                searchEditText.setText("");
                searchEditText.clearFocus();
            }
        }

        /**
         * A null text keeps the previous message and just switches the view.
         */
        public void showEmpty(@Nullable CharSequence text) {
            if (text != null) {
                emptyText.setText(text);
            }
            viewFlipper.setDisplayedChild(1);
        }

        /**
         * mapVisible is updated even when organizations have not loaded yet, so orgsLoaded later
         * shows the list.
         */
        public void showList() {
            mapVisible = false;

            // Before loading completes nothing changes, because the flipper is still on the
            // loading view.
            if (orgsLoaded) {
                viewFlipper.setDisplayedChild(4);
                listView.getAdapter().notifyDataSetChanged();
                SetupWizard activity = (SetupWizard) getActivity();
                // The search button appears only on the school page and only outside search mode.
                // This keeps a pending list refresh from re-showing it on another page or over an
                // open search bar.
                if (activity.currentFragmentIndex == SetupWizard.SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX) {
                    if (!searchBarActive) {
                        searchButton.setVisibility(View.VISIBLE);
                        searchBar.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Index 0 is also the view shown while saving, so the fragment stays on it until
         * segueToFinish moves the pager.
         */
        public void showLoading(@Nullable CharSequence text) {
            if (text != null) {
                loadingText.setText(text);
            }
            viewFlipper.setDisplayedChild(0);
        }

        /**
         * Shows the map view and requests location updates every time it is called. The first fix
         * then rebuilds the closest schools and the camera.
         */
        public void showMap() {
            mapVisible = true;

            if (orgsLoaded) {
                viewFlipper.setDisplayedChild(3);
                mapList.getAdapter().notifyDataSetChanged();
                searchButton.setVisibility(View.INVISIBLE);
                searchBar.setVisibility(View.GONE);

                // The map is set up only on the first successful call. If getMap returns null, map
                // stays null and later marker code has nothing to draw on.
                if (mapFragment == null) {
                    mapFragment = (SupportMapFragment) getChildFragmentManager()
                            .findFragmentById(R.id.setup_map);
                    if (mapFragment != null) {
                        map = mapFragment.getMap();
                    }

                    if (map != null) {
                        map.setMyLocationEnabled(true);

                        UiSettings settings = map.getUiSettings();
                        settings.setMyLocationButtonEnabled(false);
                        settings.setRotateGesturesEnabled(false);
                        settings.setTiltGesturesEnabled(false);
                        settings.setZoomControlsEnabled(false);

                        // The high-school marker's intrinsic size stands in for every marker size
                        // when zoomMap decides how much padding to add.
                        Drawable markerDrawable = getResources().getDrawable(R.drawable.ic_locmark_highschool);
                        if (markerDrawable != null) {
                            markerWidth = markerDrawable.getIntrinsicWidth();
                            markerHeight = markerDrawable.getIntrinsicHeight();
                        }
                    }
                }

                // The location manager is created lazily on first use, and onResume and onPause
                // check it for null for that reason.
                if (locationManager == null) {
                    locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                }
                // A minimum time and distance of 0 ask for every update, but onLocationChanged
                // removes the listener after the first one.
                locationManager.requestLocationUpdates(locationProvider, 0, 0, this);
            }
        }

        public void showSearchResults() {
            searchResultsList.getAdapter().notifyDataSetChanged();
            viewFlipper.setDisplayedChild(2);
        }

        /**
         * Maps the selected school IDs to the IDs of their sources of one type through database
         * lookups. It returns an empty set when none are found, never null.
         */
        @NonNull
        private Set<Integer> sourceIDsForOrgsSourceType(Set<Integer> orgIDs, SourceSelection.SourceType type) {
            Set<Integer> sourceIDs = new HashSet<>();

            List<? extends BasicInfo> results;
            switch (type) {
                case CALENDAR:
                    results = DatabaseUtil.getCalendars(true, orgIDs, false);
                    break;
                case CAFETERIA:
                    results = DatabaseUtil.getCalendars(true, orgIDs, true);
                    break;
                case MEDIA:
                    results = DatabaseUtil.getMediaSources(orgIDs);
                    break;
                case MENUS:
                    results = DatabaseUtil.getCafeteriaMenus(orgIDs);
                    break;
                case NEWS:
                    results = DatabaseUtil.getFeedsInMash(Constants.MASH_ID_NEWS, orgIDs);
                    break;
                case SPORTS:
                    results = DatabaseUtil.getFeedsInMash(Constants.MASH_ID_SPORTS, orgIDs);
                    break;
                // Any non-singleton type that is not listed here throws. runSelectOrgsSourcesTask
                // calls this for every such type, so a new type must be added to one of the two
                // paths.
                default:
                    throw new IllegalArgumentException("Unexpected source type");
            }
            for (BasicInfo result : results) {
                sourceIDs.add(result.getId());
            }

            return sourceIDs;
        }

        /**
         * Rebuilds every marker from mapSearchResults. Schools without a location are skipped, so
         * markers can be shorter than the results list.
         */
        private void updateMarkers() {
            map.clear();
            markers.clear();
            Marker marker;
            for (Organization org : mapSearchResults) {
                int resID;

                switch (org.getType()) {
                    case "ELEMENTARY":
                        resID = R.drawable.ic_locmark_elementary;
                        break;
                    case "MIDDLE":
                        resID = R.drawable.ic_locmark_middleschool;
                        break;
                    case "HIGH":
                        resID = R.drawable.ic_locmark_highschool;
                        break;
                    default:
                        resID = R.drawable.ic_locmark_blank_red;
                }

                // getLocation is called again for the coordinates, which assumes it keeps
                // returning non-null for the same school.
                if (org.getLocation() != null) {
                    Location loc = org.getLocation();
                    LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
                    MarkerOptions options = new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(resID))
                            .title(org.getName())
                            .snippet(org.getAddressLine1())
                            .position(latLng);
                    marker = map.addMarker(options);
                    markers.add(marker);
                }
            }
        }

        /**
         * Keeps schools whose coordinates lie within latitude -90 to 90 and longitude -180 to 180.
         * An exact 0,0 is dropped, so schools with unset coordinates do not land in the ocean off
         * Africa.
         */
        private List<Organization> validMapOrgs() {
            List<Organization> orgs = new ArrayList<>();
            for (Organization org : allOrgs) {
                if (org.getLocation() != null) {
                    double latitude = org.getLocation().getLatitude();
                    double longitude = org.getLocation().getLongitude();
                    if (latitude >= -90.0 && latitude <= 90.0 &&
                            longitude >= -180.0 && longitude <= 180.0 &&
                            !(latitude == 0.0 && longitude == 0.0)) {
                        orgs.add(org);
                    }
                }
            }
            return orgs;
        }

        /**
         * Moves the camera to frame the user and the markers. It needs the map view's measured
         * size, and falls back to 1 by 1 if the view is missing.
         */
        private void zoomMap(LatLng userLocation) {
            int mapWidth, mapHeight;
            LatLngBounds bounds;
            View view = mapFragment.getView();
            if (view != null) {
                mapWidth = view.getMeasuredWidth();
                mapHeight = view.getMeasuredHeight();
            } else {
                // A 1 by 1 size makes the marker share of the map large, which picks the larger
                // paddings below.
                mapWidth = mapHeight = 1;
            }

            bounds = this.calculateBoundsForMarkers(userLocation);

            CameraUpdate cu;
            // With no markers, the bounds hold only the user's location, so its northeast corner
            // is that point, shown at zoom level 15.
            if (markers.isEmpty()) {
                cu = CameraUpdateFactory.newLatLngZoom(bounds.northeast, 15);
            } else {
                // This is the marker's share of the map. For example, a 60-pixel marker on an
                // 800-pixel map is 0.075, which exceeds 0.06, so the top padding becomes 1000 m
                // instead of 600.
                float markerPercentHeight = (float) markerHeight / (float) mapHeight;
                float markerPercentWidth = (float) markerWidth / (float) mapWidth;

                float top, right, bottom, left;
                float MAX_PERCENT = 0.06f;
                top = markerPercentHeight > MAX_PERCENT ? 1000 : 600;
                bottom = 500;
                left = right = markerPercentWidth > MAX_PERCENT ? 400 : 300;

                // Padding is added in meters on top of the bounds, so markers at the edges are not
                // clipped. The camera call then uses a pixel padding of 0.
                bounds = addPaddingToBounds(bounds, top, right, bottom, left);
                cu = CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, 0);
            }
            map.animateCamera(cu, 1500, null);
        }

        /**
         * The three adapters differ only in their data list. They share the checkable row layout
         * and the view holder, which reads the shared selection.
         */
        class ListAdapter extends RecyclerView.Adapter<SetupListViewHolder> {
            @Override
            public int getItemCount() {
                return allOrgs.size();
            }

            @Override
            public void onBindViewHolder(SetupListViewHolder holder, int position) {
                Organization org = allOrgs.get(position);
                holder.setOrganization(org);
            }

            @Override
            public SetupListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                CheckedTextView v = (CheckedTextView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.new_list_row_checkable_right, parent, false);
                return new SetupListViewHolder(v);
            }
        }

        class MapListAdapter extends RecyclerView.Adapter<SetupListViewHolder> {
            @Override
            public int getItemCount() {
                return mapSearchResults.size();
            }

            @Override
            public void onBindViewHolder(SetupListViewHolder holder, int position) {
                Organization org = mapSearchResults.get(position);
                holder.setOrganization(org);
            }

            @Override
            public SetupListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                CheckedTextView v = (CheckedTextView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.new_list_row_checkable_right, parent, false);
                return new SetupListViewHolder(v);
            }
        }

        class SearchResultsAdapter extends RecyclerView.Adapter<SetupListViewHolder> {
            @Override
            public int getItemCount() {
                return orgSearchResults.size();
            }

            @Override
            public void onBindViewHolder(SetupListViewHolder holder, int position) {
                Organization org = orgSearchResults.get(position);
                holder.setOrganization(org);
            }

            @Override
            public SetupListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                CheckedTextView v = (CheckedTextView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.new_list_row_checkable_right, parent, false);
                return new SetupListViewHolder(v);
            }
        }

        class OrgDistanceComparator implements Comparator<Organization> {
            private LatLng location;

            public OrgDistanceComparator(LatLng location) {
                this.location = location;
            }

            @Override
            public int compare(Organization lhs, Organization rhs) {
                // Both organizations must have a location, which validMapOrgs guarantees for the
                // lists this comparator sorts.
                LatLng loc1 = new LatLng(lhs.getLocation().getLatitude(), lhs.getLocation().getLongitude());
                float distance1 = distanceBetween(location, loc1);

                LatLng loc2 = new LatLng(rhs.getLocation().getLatitude(), rhs.getLocation().getLongitude());
                float distance2 = distanceBetween(location, loc2);

                // Equal distances return 0, so schools at the same distance keep their order from
                // the list being sorted.
                return (distance1 < distance2) ? -1 : ((distance2 < distance1) ? 1 : 0);
            }
        }

        /**
         * Case-insensitive substring match on the name. It copies the query from the edit text on
         * the UI thread when the task is made, not the term that was debounced.
         */
        class SearchTask extends AsyncTask<Void, Void, List<Organization>> {
            private final Editable searchText = new SpannableStringBuilder(searchEditText.getText());

            @Override
            protected List<Organization> doInBackground(Void... params) {
                List<Organization> rows = new ArrayList<>();

                // An empty query after trimming matches every name, because every string contains
                // the empty string.
                if (searchText != null) {
                    String query = searchText.toString().toLowerCase().trim();
                    for (Organization org : allOrgs) {
                        if (org.getName().toLowerCase().contains(query)) {
                            rows.add(org);
                        }
                    }
                }

                return rows;
            }

            @Override
            protected void onPostExecute(List<Organization> organizations) {
                // Clearing the field lets onQueryTextChange tell that no search is running.
                // Results replace the old list only when there are some, and otherwise the empty
                // message shows.
                searchTask = null;
                if (organizations.isEmpty()) {
                    showEmpty(getString(R.string.No_results));
                } else {
                    orgSearchResults.clear();
                    orgSearchResults.addAll(organizations);
                    Collections.sort(orgSearchResults);
                    showSearchResults();
                }
            }
        }

        /**
         * The holder keeps the organization ID of the row it shows, so onItemSelected can toggle
         * the selection without knowing which list the row came from.
         */
        class SetupListViewHolder extends RecyclerView.ViewHolder {
            private Integer orgID;
            private CheckedTextView checkedTextView;

            public SetupListViewHolder(View itemView) {
                super(itemView);

                checkedTextView = (CheckedTextView) itemView;
            }

            /**
             * The checked state is recomputed from selectedOrgIDs on every bind, which is how
             * notifyItemChanged refreshes the checkmark after a toggle.
             */
            public void setOrganization(Organization org) {
                orgID = org.getId();
                checkedTextView.setText(org.getName());
                checkedTextView.setChecked(selectedOrgIDs.contains(orgID));
            }
        }
    }

    /**
     * The first page shows the intro text with the organization label in lower case. It hides the
     * find-by-location button when the map cannot be used.
     */
    public static class WelcomeFragment extends Fragment {
        private Button findByMapButton;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.setup_wizard_welcome, container, false);

            if (rootView != null) {
                ((TextView) rootView.findViewById(R.id.frag_text)).setText(getString(R.string.to_get_started,
                        PLUtil.getOrgLabel(true).toLowerCase()));

                findByMapButton = (Button) rootView.findViewById(R.id.find_by_my_location);
            }

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // If we don't have Play Services or we can't use the map, there is no findByMapButton
            if (!hasPlayServices || !mapEnabled) {
                // The button is null if inflation returned no view, so the check avoids touching
                // it in that case.
                if (findByMapButton != null) {
                    findByMapButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Always three pages, returning the instances created in onCreate. Any other position returns
     * null. After the activity is recreated the pager restores its old pages without getItem, so
     * instantiateItem points the activity's fields at the pages it shows.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
            case WELCOME_FRAGMENT_PAGE_INDEX:
                fragment = welcomeFragment;
                break;
            case SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX:
                fragment = schoolSelectFragment;
                break;
            case FINISH_FRAGMENT_PAGE_INDEX:
                fragment = finishedFragment;
                break;
            // Positions beyond the three pages return null, but getCount keeps the pager from
            // asking for them.
            default:
                fragment = null;
                break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns either a new fragment from getItem or one the fragment
            // manager restored, so the cast is checked per position.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
            case WELCOME_FRAGMENT_PAGE_INDEX:
                welcomeFragment = (WelcomeFragment) fragment;
                break;
            case SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX:
                schoolSelectFragment = (SchoolSelectFragment) fragment;
                break;
            case FINISH_FRAGMENT_PAGE_INDEX:
                finishedFragment = (FinishedFragment) fragment;
                break;
            }
            return fragment;
        }
    }
}
