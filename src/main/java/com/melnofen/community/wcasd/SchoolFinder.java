/*
 * Lets the user find schools whose area contains a location, taken either from the device's
 * location provider or from a typed address geocoded through Android's Geocoder, and shows them as
 * a list or as map markers. A location fix or a geocoded address goes to searchLocation, which
 * runs OrgSearchAsyncTask to fetch matching school IDs from Api. Its onPostExecute stores them in
 * schoolsList and loads the sorted organizations from the database into SearchResultsAdapter;
 * updateMap then rebuilds the markers from the adapter's rows, and zoomMap frames them. A
 * ViewFlipper switches between loading, empty, list and map screens, and listSelected records
 * whether list or map was last chosen. setPlayServicesStatus makes the map and the list/map toggle
 * depend on Google Play services being available.
 */
package com.melnofen.community.wcasd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnActionExpandListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.CancelableCallback;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.LatLngBounds.Builder;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.j256.ormlite.stmt.PreparedQuery;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.dorrilin.common.Constants;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DatabaseUtil.DatabaseBlock;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.Organization.OrgImageLoadedCallback;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolFinder extends PLActivity implements OnQueryTextListener, OnActionExpandListener, OnMyLocationButtonClickListener, OnInfoWindowClickListener,
        LocationListener {

	// ------------
	// Constants
	// ------------
	public static final int LOADING_INDEX = 0, EMPTY_INDEX = 1, LIST_INDEX = 2, MAP_INDEX = 3;

	// ------------
	// Attributes
	// ------------
	private boolean listSelected;
	/**
	 * Provider passed to requestLocationUpdates; onCreate picks network if enabled, else GPS.
	 */
	private String locationProvider;
	/**
	 * Last status seen by setPlayServicesStatus, kept so it can tell when the status first becomes
	 * SUCCESS.
	 */
	private int playServicesStatus;
	/**
	 * locationEnabled is false when no usable provider exists; usingCurrentLocation is true while
	 * results follow the device location rather than a typed address, and decides whether onResume
	 * asks for a new fix.
	 */
	private boolean locationEnabled, usingCurrentLocation;
	private Geocoder geocoder;
	private LocationManager locManager;
	/**
	 * Holds at most the one geocoded address chosen in onQueryTextSubmit, which updateMap draws as
	 * a blue marker; it is cleared for device-location searches.
	 */
	private List<Address> geocodeResults;
	private SearchResultsAdapter orgAdapter;
	private ListRecyclerView resultsListView;
	private String searchQuery;
	private SearchView searchView;
	private MenuItem toggleMapList, searchItem;
	private ViewFlipper viewFlipper;
	private LatLngBounds bounds;
	private SupportMapFragment mapFragment;
	private GoogleMap map;
	private LatLng loginOrgLoc;
	/**
	 * Every marker on the map, org and address alike; orgMarkerMap holds only the org markers, so
	 * address markers get no custom info window and open nothing when clicked.
	 */
	private List<Marker> markers;
	private LatLng searchedLocation;
	private HashMap<Marker, Organization> orgMarkerMap;
	private Toast noResultsToast;
	/**
	 * Task of the running search, or null; kept so a newer search can cancel it.
	 */
	private OrgSearchAsyncTask orgSearchTask;
	/**
	 * School IDs from the last finished search; empty means the empty screen is shown in list
	 * mode.
	 */
	private List<String> schoolsList;

	public SchoolFinder() {
		super();
		locationEnabled = true;
		// These defaults are replaced in onCreate once the enabled providers are known.
		locationProvider = LocationManager.NETWORK_PROVIDER;
	}

	// ---------------
	// Helper Methods
	// ---------------

	/**
	 * Constructs the bounds for all markers on the map
	 */
	private void calculateBoundsForMarkers() {
		Builder builder = new LatLngBounds.Builder();
		Iterator<Marker> markerIterator = markers.iterator();
		builder.include(searchedLocation);

		while (markerIterator.hasNext()) {
			Marker marker = markerIterator.next();
			builder.include(marker.getPosition());
		}

		bounds = builder.build();
	}

	private PreparedQuery<Organization> getFoundOrgsQuery() {
		// Prepares a query for the organizations whose _id is one of the IDs in schoolsList;
		// setOrgsFromQuery passes it to Organization.getSortedOrgList.
		return DatabaseUtil.executeBlock(new DatabaseBlock<PreparedQuery<Organization>>() {
			@Override
			@Nullable
			public PreparedQuery<Organization> databaseTransaction(@NonNull Data db) throws SQLException {
				return db.getOrganizations().queryBuilder().where().in("_id", schoolsList).prepare();
			}
		});
	}

	private void initializeMap() {
		// getMap can yield null, so map stays null and every marker update checks it before use.
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

		map = mapFragment.getMap();
		if(map != null) {
			map.setOnInfoWindowClickListener(this);
			map.setInfoWindowAdapter(new CustomWindowAdapter());
			map.setOnMyLocationButtonClickListener(this);
			// Shows the my-location layer only when a provider was found in onCreate.
			map.setMyLocationEnabled(locationEnabled);
			map.getUiSettings().setRotateGesturesEnabled(false);
		}
	}

	// ---------------
	// Event Handling
	// ---------------
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.school_finder);

		// Assumes a device-location search until the user submits an address; onResume then
		// requests a fix.
		usingCurrentLocation = true;
		listSelected = false;
		searchedLocation = null;
		bounds = null;
		searchQuery = null;
		// Starts at a value other than ConnectionResult.SUCCESS, so the first SUCCESS passed to
		// setPlayServicesStatus goes through its map-setup branch.
		playServicesStatus = 10;
		markers = new ArrayList<Marker>();
		geocoder = new Geocoder(this);
		orgMarkerMap = new HashMap<Marker, Organization>();
		geocodeResults = new ArrayList<Address>();
		schoolsList = new ArrayList<String>();

		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Only enabled providers are listed; network is preferred over GPS, and with neither the
		// location buttons are hidden and no fix is ever requested.
		List<String> providers = locManager.getProviders(true);
		if(providers.contains(LocationManager.NETWORK_PROVIDER)) {
			locationProvider = LocationManager.NETWORK_PROVIDER;
		} else if(providers.contains(LocationManager.GPS_PROVIDER)) {
			locationProvider = LocationManager.GPS_PROVIDER;
		} else {
			locationEnabled = false;
			usingCurrentLocation = false;
		}

		loginOrgLoc = null;
		// The login organization's position is the reference point for ranking geocoded addresses;
		// it stays null when there is no login org.
		Organization userOrg = PLUtil.getLoginOrg();

		if(userOrg != null) {
			Location location = userOrg.getLocation();
			loginOrgLoc = new LatLng(location.getLatitude(), location.getLongitude());
		}

		orgAdapter = new SearchResultsAdapter();

		viewFlipper = (ViewFlipper) findViewById(R.id.map_list_container);
		resultsListView = (ListRecyclerView) findViewById(android.R.id.list);

		((TextView) findViewById(android.R.id.empty)).setText(getString(R.string.no_orgs_found, PLUtil.getOrgLabel(true)));

		// The loading screen is shown until the first search finishes; its text is later changed
		// to the search or location stage.
		setSearchText(R.string.loading);
		resultsListView.setAdapter(orgAdapter);
		resultsListView.setOnItemSelectedListener(orgAdapter);

		viewFlipper.setDisplayedChild(LOADING_INDEX);

		Button locateButton = (Button) findViewById(R.id.geolocate_button);
		locateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchByMyLocation();
			}
		});
		if(!locationEnabled) {
			locateButton.setVisibility(View.GONE);
		}

		// The empty screen has its own locate button with the same action, so a search can be
		// retried from there.
		locateButton = (Button) findViewById(R.id.geolocate_button_empty);
		locateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchByMyLocation();
			}
		});
		if(!locationEnabled) {
			locateButton.setVisibility(View.GONE);
		}

		// May run again from setPlayServicesStatus once Play services become available.
		initializeMap();
	}

	/**
	 * Fetches the IDs of the schools that contain a given location
	 */
	private class OrgSearchAsyncTask extends AsyncTask<LatLng, Void, List<String>> {
		/**
		 * Expects a response whose "organizations" object maps each key to an array of objects
		 * with an "id"; every id found is collected.
		 */
		@Override
		protected List<String> doInBackground(LatLng... params) {
			// getOrNull yields null on failure; the NullPointerException that follows is caught
			// below, so a failed request returns an empty list.
			JSONObject schoolsObj = Api.getSchoolsThatContainLocation(params[0].latitude, params[0].longitude, new VolleyFuture<JSONObject>()).getOrNull();
			List<String> schools = new ArrayList<String>();

			try {
				JSONObject organizations = schoolsObj.getJSONObject("organizations");

				Iterator<String> keys = organizations.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// A key whose value is not an array is skipped without losing the IDs from the
					// other keys.
					try {
						JSONArray schoolLevel = organizations.getJSONArray(key);
						for(int i = 0; i < schoolLevel.length(); i++) {
							JSONObject thisSchool = schoolLevel.getJSONObject(i);
							String id = thisSchool.getString("id");
							schools.add(id);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException | NullPointerException e) {
				e.printStackTrace();
			}

			return schools;
		}

		@Override
		protected void onPostExecute(List<String> schools) {
			// Not reached for a cancelled task, because AsyncTask calls onCancelled instead, so
			// results from a search that was replaced never overwrite newer ones.
			schoolsList = schools;

			SchoolFinder.this.removeTask(orgSearchTask);
			// Clearing the reference keeps searchLocation from cancelling a task that has already
			// finished.
			orgSearchTask = null;

			// With no results, list mode shows the empty screen, while map mode stays on the map
			// and shows a toast, which onStop cancels.
			if(schoolsList.isEmpty()) {
				if(listSelected) {
					viewFlipper.setDisplayedChild(EMPTY_INDEX);
				} else {
					viewFlipper.setDisplayedChild(MAP_INDEX);
					noResultsToast = Toast.makeText(SchoolFinder.this, getString(R.string.no_orgs_found, PLUtil.getOrgLabel(true)), Toast.LENGTH_LONG);
					noResultsToast.show();
				}

				orgAdapter.clear();
			} else {
				setOrgsFromQuery();
				viewFlipper.setDisplayedChild(listSelected ? LIST_INDEX : MAP_INDEX);
			}

			// Runs in both cases, so markers from the previous search are removed even when
			// nothing was found.
			updateMap();
		}

		@Override
		protected void onPreExecute() {
			setSearchText(R.string.searching);
			viewFlipper.setDisplayedChild(LOADING_INDEX);
		}
	}

	// --------
	// Inner classes
	// --------

	private class LoginOrgDistanceComparator implements Comparator<Address> {
		@Override
		public int compare(Address lhs, Address rhs) {
			LatLng loc = new LatLng(lhs.getLatitude(), lhs.getLongitude());
			float distance = distanceBetween(loginOrgLoc, loc);
			float distance2;

			LatLng loc2 = new LatLng(rhs.getLatitude(), rhs.getLongitude());
			distance2 = distanceBetween(loginOrgLoc, loc2);

			return distance < distance2 ? -1 : (distance2 < distance ? 1 : 0);
		}
	}

	/**
	 * Returns the distance in metres from Location.distanceBetween, or 0 when either point is
	 * null.
	 */
	public static float distanceBetween(LatLng l1, LatLng l2) {
		float distance = 0;

		if(l1 != null && l2 != null) {
			float[] results = new float[1];
			Location.distanceBetween(l1.latitude, l1.longitude, l2.latitude, l2.longitude, results);
			distance = results[0];
		}

		return distance;
	}

	/**
	 * Renders one shared view for every org marker's info window; currentOrg records the org last
	 * shown, so an image that loads late for another org is ignored.
	 */
	private class CustomWindowAdapter implements InfoWindowAdapter {
		private View infoView;
		private ImageView imageView;
		private Organization currentOrg;

		CustomWindowAdapter() {
			infoView = getLayoutInflater().inflate(R.layout.custom_map_infoview, null);
			currentOrg = null;
		}

		// Defines the contents of the InfoWindow
		@Override
		public View getInfoContents(Marker marker) {
			View view = null;

			// Markers for geocoded addresses are not in orgMarkerMap; returning null for them
			// leaves the map's default window.
			if(orgMarkerMap.containsKey(marker)) {
				TextView title = (TextView) infoView.findViewById(R.id.popup_title);
				TextView subtitle = (TextView) infoView.findViewById(R.id.popup_subtitle);
				imageView = (ImageView) infoView.findViewById(R.id.popup_image);

				Organization org = orgMarkerMap.get(marker);
				currentOrg = org;

				String imgString = org.getThumbnail();
				if(imgString != null && imgString.length() != 0) {
					org.fetchImage(true, new OrgImageLoadedCallback() {
						private boolean fetching = false;

						@Override
						public void orgImageLoaded(Organization org, File image, boolean thumbnail) {
							PLLog.debug(SchoolFinder.this, ">>> Fetched image for org: " + org.getName());

							// Identity check: the image is applied only if this org's window is
							// still the one being shown.
							if(org == currentOrg) {
								PLLog.debug(SchoolFinder.this, ">>> Updating imageView: " + imageView);
								int imgSize = Constants.one_line_row_height;

								Bitmap schoolImg = PLUtil.decodeFile(image, imgSize, imgSize);
								imageView.setImageBitmap(schoolImg);

								// The map draws an info window as a snapshot, so a change to the
								// view after an asynchronous fetch appears only when the window is
								// opened again; fetching is set only when fetchingOrgImage ran
								// first.
								if(fetching) {
									// A search since the fetch began may have removed the org's
									// marker; then there is no window to reopen.
									Marker orgMarker = keyForValue(orgMarkerMap, org);
									if(orgMarker != null) {
										orgMarker.showInfoWindow();
									}
								}
							}
						}

						@Override
						public void fetchingOrgImage(Organization org, boolean thumbnail) {
							// Puts the default image in place until the fetched one arrives.
							fetching = true;
							PLLog.debug(SchoolFinder.this, ">>> Fetching image for org: " + org.getName() + " thumbnail: " + thumbnail);
							imageView.setImageDrawable(PLUtil.getDrawable(R.drawable.organization_default));
						}
					});
				} else {
					imageView.setImageDrawable(PLUtil.getDrawable(R.drawable.organization_default));
				}

				title.setText(marker.getTitle());
				subtitle.setText(marker.getSnippet());

				view = infoView;
			} else {
				currentOrg = null;
			}

			return view;
		}

		// Defines the background border of the InfoWindow
		@Override
		public View getInfoWindow(Marker marker) {
			// Null keeps the map's standard frame, with getInfoContents supplying only the inner
			// view.
			return null;
		}
	}

	/**
	 * Linear search by identity (==), not equals; returns the first key mapped to that exact
	 * object, or null when none is.
	 */
	private static <K, V> K keyForValue(HashMap<K, V> map, V value) {
		K key = null;

		for(K tKey : map.keySet()) {
			V mValue = map.get(tKey);

			if(mValue == value) {
				key = tKey;
				break;
			}
		}

		return key;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		// The toggle flips between the two modes; its title is updated inside showMap or showList.
		if(item.getItemId() == R.id.ab_switch) {
			if(listSelected) {
				showMap();
			} else {
				showList();
			}

			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The SearchView is created here, so it does not exist before the options menu is built.
		searchView = new SearchView(getActionBar().getThemedContext());
		searchView.setOnQueryTextListener(this);

		searchItem = menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.search).setOnActionExpandListener(this).setActionView(searchView);
		searchView.setQueryHint(getString(R.string.Enter_Address));
		searchItem.setIcon(R.drawable.ic_menu_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		toggleMapList = menu.add(Menu.NONE, R.id.ab_switch, Menu.NONE, getString(listSelected ? R.string.map : R.string.list));
		toggleMapList.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// Re-applies the stored status now that toggleMapList exists, because calls from onResume
		// before menu creation skip the toggle update.
		setPlayServicesStatus(playServicesStatus);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		if(locManager != null) {
			// Stops location callbacks to this activity if a request was still pending.
			locManager.removeUpdates(this);
		}

		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		PLLog.debug(this, "Location Update Received");

		// Removing updates after the first fix makes each request one-shot; a new search needs
		// requestLocation again.
		locManager.removeUpdates(this);
		searchLocation(new LatLng(location.getLatitude(), location.getLongitude()));
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		// Restores the last submitted query so the user can edit it.
		searchView = (SearchView) item.getActionView();
		searchView.onActionViewExpanded();

		if(searchQuery != null) {
			searchView.setQuery(searchQuery, false);
		}

		return true;
	}

	@Override
	public boolean onMyLocationButtonClick() {
		searchByMyLocation();

		return true;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// A typed search stops onResume from replacing these results with a device-location
		// search.
		usingCurrentLocation = false;
		searchQuery = query;
		try {
			// Asks for up to 10 matches, sorts them by distance from the login org, and searches
			// only the nearest one.
			List<Address> results = geocoder.getFromLocationName(query, 10);

			geocodeResults.clear();
			// Example: two matches at 3 km and 40 km from the login org sort to [3 km, 40 km], so
			// only the 3 km address is searched and marked.
			if(results.size() > 0) {
				Collections.sort(results, new LoginOrgDistanceComparator());

				Address firstResult = results.get(0);
				geocodeResults.add(firstResult);

				searchLocation(new LatLng(firstResult.getLatitude(), firstResult.getLongitude()));
			} else {
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setMessage("No locations found for search.");
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (Message) null);
				alertDialog.show();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			PLUtil.getAlertDialogBuilder(this).setMessage("Error retrieving search coordinates from Google. Rebooting your device may solve the issue.").setPositiveButton(R.string.ok, null).show();
		}

		// In map mode the search box is collapsed so the map is uncovered; in list mode it stays
		// open.
		if(listSelected == false) {
			searchItem.collapseActionView();
		}

		return true;
	}

	@Override
	protected void onResume() {
		// Re-checked on every resume, so the map can be set up once Play services become
		// available; while they are not, each resume shows the error dialog again.
		setPlayServicesStatus(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this));

		// Only device-location searches are refreshed on resume; a typed address keeps its
		// results.
		if(usingCurrentLocation && locationEnabled) {
			requestLocation();
		}

		super.onResume();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	protected void onStop() {
		if(noResultsToast != null) {
			noResultsToast.cancel();
		}

		super.onStop();
	}

	private void requestLocation() {
		setSearchText(R.string.Getting_User_Location);
		viewFlipper.setDisplayedChild(LOADING_INDEX);

		PLLog.debug(this, "Requesting location updates via " + locationProvider);
		// Zero minimum time and distance ask for the first available update; onLocationChanged
		// then unregisters.
		locManager.requestLocationUpdates(locationProvider, 0, 0, this);
	}

	public void searchByMyLocation() {
		// Switches back to device-location mode, dropping the geocoded address so no blue marker
		// is drawn for it.
		usingCurrentLocation = true;

		geocodeResults.clear();
		searchItem.collapseActionView();

		requestLocation();
	}

	/**
	 * Searches for organizations near a given location.
	 */
	private void searchLocation(LatLng location) {
		// Kept for the search and for the map bounds, which always include this point.
		searchedLocation = location;

		// Cancels the search still running, so only the latest location's results reach
		// onPostExecute.
		if(orgSearchTask != null) {
			removeTask(orgSearchTask);
			orgSearchTask.cancel(true);
		}

		orgSearchTask = new OrgSearchAsyncTask();
		addTask(orgSearchTask);
		PLUtil.executePooledAsyncTask(orgSearchTask, searchedLocation);
	}

	private void setOrgsFromQuery() {
		// The list mixes Organization objects with String section titles; each String becomes a
		// header row and each Organization a row of its own.
		List<Object> orgs = Organization.getSortedOrgList(getFoundOrgsQuery());
		orgAdapter.clear();

		for(Object object : orgs) {
			if(Organization.class.isInstance(object)) {
				orgAdapter.add(SearchResultRow.orgRow((Organization) object));
			} else {
				orgAdapter.add(SearchResultRow.headerRow((String) object));
			}
		}
		orgAdapter.notifyDataSetChanged();
	}

	private void setPlayServicesStatus(int status) {
		// Runs only on the change to SUCCESS: sets up the map, then shows the map if location is
		// usable and the map exists, or the list if location is disabled.
		if(status == ConnectionResult.SUCCESS && playServicesStatus != ConnectionResult.SUCCESS) {
			initializeMap();

			if(locationEnabled) {
				if(map != null) {
					showMap();
				}
			} else {
				showList();
			}
		}

		playServicesStatus = status;
		// Any status other than SUCCESS shows the Play services error dialog and falls back to the
		// list.
		if(playServicesStatus != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(playServicesStatus, this, 0).show();
			showList();
		}

		if(toggleMapList != null) {
			// The toggle is offered only when both location and Play services are usable, because
			// otherwise the map cannot be reached.
			boolean available = locationEnabled && status == ConnectionResult.SUCCESS;
			toggleMapList.setVisible(available).setEnabled(available);
		}
	}

	private void setSearchText(int stringID) {
		((TextView) findViewById(R.id.loadingText)).setText(getString(stringID));
	}

	private void showList() {
		listSelected = true;
		// List mode shows the empty screen when the last search found nothing.
		viewFlipper.setDisplayedChild(schoolsList.isEmpty() == false ? LIST_INDEX : EMPTY_INDEX);

		if(toggleMapList != null) {
			toggleMapList.setTitle(R.string.map);
		}
	}

	private void showMap() {
		listSelected = false;
		viewFlipper.setDisplayedChild(MAP_INDEX);

		if(toggleMapList != null) {
			toggleMapList.setTitle(R.string.list);
		}
	}

	/**
	 * Rebuilds every marker from scratch: old ones are removed, one marker is added per org row,
	 * and the geocoded addresses are added last.
	 */
	private void updateMap() {
		if(map != null) {
			for(Marker marker : markers) {
				marker.remove();
			}

			markers.clear();
			orgMarkerMap.clear();

			List<SearchResultRow> rows = orgAdapter.getRows();
			for(SearchResultRow row : rows) {
				Organization org = row.org;
				if(org != null) {
					Location loc = org.getLocation();
					// An org at exactly 0,0 is treated as having no position and gets no marker,
					// while it still appears in the list.
					if(loc.getLatitude() != 0 || loc.getLongitude() != 0) {
						LatLng gMapsLatLng = new LatLng(loc.getLatitude(), loc.getLongitude());

						int resID;
						String type = org.getType();

						// The org type picks the marker icon; types other than the three listed
						// get the red default.
						switch(type) {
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
								break;
						}

						Marker marker = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(resID)).title(org.getName()).snippet(org.getAddressLine1())
								.position(gMapsLatLng));

						markers.add(marker);
						// Only org markers are mapped, so getInfoContents and onInfoWindowClick
						// ignore address markers.
						orgMarkerMap.put(marker, org);
					}
				}
			}

			for(Address address : geocodeResults) {
				LatLng gMapsLatLng = new LatLng(address.getLatitude(), address.getLongitude());

				Marker marker = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_locmark_blank_blue)).position(gMapsLatLng)
						.title(address.getAddressLine(0)).snippet(address.getAddressLine(1)));

				markers.add(marker);
			}

			zoomMap();
		}
	}

	/**
	 * Frames the searched location and every marker in a 1.5 second camera animation.
	 */
	private void zoomMap() {
		calculateBoundsForMarkers();

		CameraUpdate cu;
		int zoomDuration = 1500;
		int mapWidth, mapHeight;
		int mapPadding = 150;
		int zoomLevel = 15;

		// With no org markers the camera centres on the bounds' northeast corner at zoom 15; when
		// only the searched location is in the bounds, that corner is the point itself.
		if(orgMarkerMap.isEmpty()) {
			cu = CameraUpdateFactory.newLatLngZoom(bounds.northeast, zoomLevel);
		} else {
			// newLatLngBounds with a size fits all markers with 150 px of padding, using the map
			// view's measured size.
			mapWidth = mapFragment.getView().getMeasuredWidth();
			mapHeight = mapFragment.getView().getMeasuredHeight();
			cu = CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, mapPadding);
		}

		map.animateCamera(cu, zoomDuration, new CancelableCallback() {
			@Override
			public void onCancel() {
			}

			@Override
			public void onFinish() {
			}
		});
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Only org markers open the organization screen; clicks on address windows do nothing.
		if(orgMarkerMap.containsKey(marker)) {
			Organization org = orgMarkerMap.get(marker);

			Intent orgIntent = new Intent(this, OrganizationInfo.class);
			orgIntent.putExtra("org", org);
			startActivity(orgIntent);
		}
	}

	/**
	 * Backs the results list with header and org rows, and opens the organization screen when an
	 * org row is selected.
	 */
	public static class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultViewHolder> implements OnRecyclerViewItemSelectedListener {
		private static final int HEADER = 0, ORG = 1;
		private List<SearchResultRow> rows;

		public SearchResultsAdapter() {
			super();
			rows = new ArrayList<SearchResultRow>();
		}

		public void add(SearchResultRow row) {
			rows.add(row);
		}

		public void clear() {
			rows.clear();
		}

		@Override
		public int getItemCount() {
			return rows.size();
		}

		@Override
		public int getItemViewType(int position) {
			SearchResultRow row = rows.get(position);
			// A row with a header is a header row; every other row holds an org.
			return row.header != null ? HEADER : ORG;
		}

		public List<SearchResultRow> getRows() {
			return rows;
		}

		@Override
		public void onBindViewHolder(SearchResultViewHolder vh, int position) {
			SearchResultRow row = rows.get(position);
			if(vh.header) {
				vh.headerTextView.setText(row.header);
			} else {
				if(PLUtil.validateString(row.org.getThumbnail())) {
					vh.orgImageView.setImageUrl(row.org.getThumbnail(), NetworkUtil.getSharedImageLoader());
				} else {
					// Clearing the URL stops a recycled view from showing the previous org's image
					// and leaves the default image.
					vh.orgImageView.setImageUrl(null, null);
				}

				vh.orgNameTextView.setText(row.org.getName());
				vh.orgAddressTextView.setText(row.org.getAddressLine1());
			}
		}

		@Override
		public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			SearchResultViewHolder vh = null;

			// Any view type other than HEADER or ORG would return null; getItemViewType only
			// yields these two.
			switch (viewType) {
				case HEADER:
					vh = new SearchResultViewHolder(inflater.inflate(R.layout.new_list_header, parent, false), true);
					break;

				case ORG:
					vh = new SearchResultViewHolder(inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, parent, false), false);
					break;
			}

			return vh;
		}

		@Override
		public void onItemSelected(RecyclerView recyclerView, ViewHolder vh, int position, long id) {
			SearchResultRow row = rows.get(position);
			Organization org = row.org;

			// Header rows have no org, so selecting them does nothing.
			if(org != null) {
				Context context = recyclerView.getContext();
				if(context != null) {
					Intent orgInfoIntent = new Intent(context, OrganizationInfo.class);
					orgInfoIntent.putExtra("org", org);
					context.startActivity(orgInfoIntent);
				}
			}
		}
	}

	/**
	 * Built only through headerRow or orgRow, so exactly one of header and org is set.
	 */
	public static class SearchResultRow {
		final String header;
		final Organization org;

		private SearchResultRow(String header, Organization org) {
			this.header = header;
			this.org = org;
		}

		public static SearchResultRow headerRow(String header) {
			return new SearchResultRow(header, null);
		}

		public static SearchResultRow orgRow(Organization org) {
			return new SearchResultRow(null, org);
		}
	}

	public static class SearchResultViewHolder extends PLRecyclerViewHolder {
		boolean header;
		NetworkImageView orgImageView;
		TextView orgNameTextView, orgAddressTextView;
		TextView headerTextView;

		public SearchResultViewHolder(View itemView, boolean header) {
			super(itemView);
			this.header = header;

			if(header) {
				headerTextView = (TextView) itemView;
			} else {
				orgImageView = (NetworkImageView) itemView.findViewById(R.id.image);
				orgNameTextView = (TextView) itemView.findViewById(android.R.id.text1);
				orgAddressTextView = (TextView) itemView.findViewById(android.R.id.text2);

				// The default image shows while loading and when loading fails.
				orgImageView.setDefaultImageResId(R.drawable.organization_default);
				orgImageView.setErrorImageResId(R.drawable.organization_default);
			}
		}

		@Override
		public boolean shouldDecorate() {
			// Only org rows are decorated; header rows are not.
			return !header;
		}
	}
}
