/*
 * Shows flyers for the organization IDs saved in settings as a paged list or grid, and opens
 * FlyerDetail for a tapped flyer. Both adapters read the same flyersList. loadFlyers either shows
 * an empty message or starts LoadFlyers. LoadFlyers fetches the page held in the page field in the
 * background, then merges or replaces flyersList on the UI thread. Binding the last position in
 * either adapter calls loadNextPage, guarded by loadingMore and finishedLoading. A flyer-changed
 * broadcast resets page to 0 and reloads, so the next result replaces the list.
 */
package com.melnofen.community.wcasd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.GridRecyclerView;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Flyers extends PLActivity {

	/**
	 * Child indices passed to setDisplayedChild; they have to match the order of children inside
	 * R.id.flipper.
	 */
	private static int CONTENT_INDEX = 0;
	private static int EMPTY_INDEX = 1;
	private static int LOADING_INDEX = 2;

	private ViewFlipper viewFlipper;

	private FlyerListAdapter listAdapter;
	/**
	 * Adapter positions index this list directly; it is only changed in onPostExecute on the UI
	 * thread.
	 */
	private List<JSONObject> flyersList = new ArrayList<JSONObject>();
	/**
	 * Zero-based page requested next; page 0 means the result replaces the list, later pages are
	 * appended.
	 */
	private int page;
	/**
	 * True from loadNextPage until onPostExecute, so binds during a load do not queue more
	 * requests.
	 */
	private boolean loadingMore;
	/**
	 * Written on the background thread from the response's "more" flag and read by both adapters
	 * when binding.
	 */
	private boolean finishedLoading;
	private LinearLayout loadingMoreView;

	private ListRecyclerView listView;
	private GridRecyclerView gridView;
	private FlyerGridAdapter gridAdapter;

	/**
	 * Resetting page before loading makes onPostExecute clear the old list instead of appending to
	 * it.
	 */
	private BroadcastReceiver flyerChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			page = 0;
			loadFlyers();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flyers);

		loadingMoreView = (LinearLayout) findViewById(R.id.loading_bar);
		viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
		listView = (ListRecyclerView) findViewById(android.R.id.list);
		listView.setHasFixedSize(true);
		// optString returns an empty string for a missing key, so a flyer without a link or
		// registration passes "" to FlyerDetail.
		listView.setOnItemSelectedListener(new OnRecyclerViewItemSelectedListener() {
			@Override
			public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder vh, int position, long id) {
				PLUtil.analyticsTrackEvent("flyers", "tap", flyersList.get(position).optString("orgID"));
				JSONObject flyerObj = flyersList.get(position);
				pdfClicked(flyerObj.optString("pdfUrl"), flyerObj.optString("registration"), flyerObj.optString("link"));
			}
		});
		listAdapter = new FlyerListAdapter();
		listView.setAdapter(listAdapter);
		gridView = (GridRecyclerView) findViewById(R.id.grid);
		gridAdapter = new FlyerGridAdapter();
		gridView.setAdapter(gridAdapter);
		// Same handling as the list, since both views share flyersList positions.
		gridView.setOnItemSelectedListener(new OnRecyclerViewItemSelectedListener() {
			@Override
			public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder vh, int position, long id) {
				PLUtil.analyticsTrackEvent("flyers", "tap", flyersList.get(position).optString("orgID"));
				JSONObject flyerObj = flyersList.get(position);
				pdfClicked(flyerObj.optString("pdfUrl"), flyerObj.optString("registration"), flyerObj.optString("link"));
			}
		});

		loadFlyers();

		// Paired with the unregister in onDestroy.
		PLUtil.registerReceiver(flyerChangedReceiver, "BROADCAST_FLYER_CHANGED");
	}

	@Override
	protected void onDestroy() {
		PLUtil.unregisterReceiver(flyerChangedReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, R.id.ab_switch, Menu.NONE, "Switch")
			.setIcon(R.drawable.ic_menu_agenda)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// The settings item carries an intent for SourceSelection limited to the FLYERS source
		// type, titled from this activity's title.
		Intent i = new Intent(this, SourceSelection.class);
		i.putStringArrayListExtra("types", PLUtil.enumNames(new SourceSelection.SourceType[]{SourceSelection.SourceType.FLYERS}));
		i.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
		menu.add(Menu.NONE, R.id.ab_settings, Menu.NONE, R.string.Settings)
				.setIcon(R.drawable.ic_menu_preferences)
				.setIntent(i)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	private void loadFlyers() {
		// With no organizations selected, no request is made and the empty view asks the user to
		// choose some.
		if (SettingsManager.getIntegerSet(Setting.FlyerOrgIDs).isEmpty()) {
			showEmpty(getString(R.string.Please_select_schools_using_settings));
		} else {
			viewFlipper.setDisplayedChild(LOADING_INDEX);
			// The serial executor runs page loads one after another, so pages arrive in request
			// order.
			addTask(PLUtil.executeSerialAsyncTask(new LoadFlyers(), new Void[] {}));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.ab_switch :
				// Flips the stored preference and applies it at once; the default of true makes
				// the grid the initial view.
				SettingsManager.setBoolean(Setting.FlyerGridView, !SettingsManager.getBoolean(Setting.FlyerGridView, true));
				if (SettingsManager.getBoolean(Setting.FlyerGridView, true)) {
					gridView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else {
					gridView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
				break;
			default :
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	private void loadNextPage() {
		// page is raised before the task starts because doInBackground reads the field;
		// onPostExecute steps it back if the request fails.
		page++;
		loadingMore = true;
		addTask(PLUtil.executeSerialAsyncTask(new LoadFlyers(), new Void[] {}));
		loadingMoreView.setVisibility(View.VISIBLE);
	}

	private void showEmpty(String message) {
		((TextView) findViewById(android.R.id.empty)).setText(message);
		viewFlipper.setDisplayedChild(EMPTY_INDEX);
	}

	private class LoadFlyers extends AsyncTask<Void, Void, List<JSONObject>> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<JSONObject> doInBackground(Void...unused) {
			List<JSONObject> tmpFlyersList = new ArrayList<JSONObject>();
			try {
				// get() blocks this background thread until the request completes; interruption or
				// a request error leads to the null result below.
				JSONObject flyersObj = Api.FlyersGet(SettingsManager.getIntegerSet(Setting.FlyerOrgIDs), page, new VolleyFuture<JSONObject>()).get();
				try {
					JSONArray flyersArray = flyersObj.getJSONArray("flyers");
					for (int i = 0; i < flyersArray.length(); i++) {
						JSONObject flyerObj = flyersArray.getJSONObject(i);
						tmpFlyersList.add(flyerObj);
					}
					// A missing "more" key reads as false, which marks loading finished and stops
					// further page requests.
					finishedLoading = !flyersObj.optBoolean("more");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (InterruptedException | ExecutionException e) {
				// a failed request yields null, told apart from an empty page
				return null;
			}
			return tmpFlyersList;
		}

		@Override
		protected void onPostExecute(List<JSONObject> tmpFlyersList) {
			// A failed or empty first page replaces the view with a message. A failed later page
			// keeps the flyers already shown and steps page back, so the next request asks for it
			// again.
			if (tmpFlyersList == null && page > 0) {
				page--;
				loadingMoreView.setVisibility(View.GONE);
			} else if (tmpFlyersList == null) {
				showEmpty(getString(R.string.unable_to_retrieve, "flyers"));
			} else if (tmpFlyersList.isEmpty() && page == 0) {
				showEmpty(getString(R.string.No_placeholder_available, "flyers"));
			} else {
				// Only the first page clears the list, so a reload after a broadcast replaces
				// content rather than duplicating it.
				if (page == 0) {
					flyersList.clear();
				}
				flyersList.addAll(tmpFlyersList);
				listAdapter.notifyDataSetChanged();
				gridAdapter.notifyDataSetChanged();
				viewFlipper.setDisplayedChild(CONTENT_INDEX);
				loadingMoreView.setVisibility(View.GONE);
				// Visibility is reapplied here because the preference may have been toggled while
				// loading.
				if (SettingsManager.getBoolean(Setting.FlyerGridView, true)) {
					listView.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
				} else {
					gridView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
			}
			// Cleared in every branch, including failures, so a later bind can request again.
			loadingMore = false;
		}
	}

	/**
	 * An invalid thumbnail URL clears the request, so a recycled view falls back to its default
	 * image instead of keeping the previous flyer's picture.
	 */
	private void loadFlyerImage(JSONObject flyerObj, NetworkImageView imageView) {
		String imageUrl = flyerObj.optString("thumbnailUrl");
		if (PLUtil.validateString(imageUrl)) {
			imageView.setImageUrl(imageUrl, NetworkUtil.getSharedImageLoader());
		} else {
			imageView.setImageUrl(null, null);
		}
	}

	/**
	 * The extra keys must match the ones FlyerDetail.onCreate reads.
	 */
	private void pdfClicked(String url, String registration, String link) {
		Intent i = new Intent(this, FlyerDetail.class);
		i.putExtra("pdfUrl", url);
		i.putExtra("registrationUrl", registration);
		i.putExtra("websiteUrl", link);
		startActivity(i);
	}

	private class FlyerListAdapter extends RecyclerView.Adapter<FlyerListAdapter.ViewHolder> {

		@Override
		public ViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
			View v = getLayoutInflater().inflate(R.layout.library_row, parent, false);

			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, int position) {
			// Binding the last item prefetches the next page; with 20 flyers, binding position 19
			// calls loadNextPage unless a load is running or the server said there are no more.
			if (!loadingMore && !finishedLoading && position + 1 == getItemCount()) {
				loadNextPage();
			}
			if (holder.loader != null)
				holder.loader.cancel();
			JSONObject flyerObj = flyersList.get(position);
			loadFlyerImage(flyerObj, holder.imageView);
			String title = flyerObj.optString("title");
			// A JSON null title comes back from optString as the text "null", so it hides the
			// title rather than showing that word.
			if(title == null || title.equals("null")) {
				holder.title.setVisibility(View.GONE);
			} else {
				holder.title.setText(title);
				holder.title.setVisibility(View.VISIBLE);
			}
			holder.orgName.setText(flyerObj.optString("orgName"));
			PLUtil.analyticsTrackEvent("flyers", "view", flyerObj.optString("orgID"));
		}

		@Override
		public int getItemCount() {
			return flyersList.size();
		}

		class ViewHolder extends RecyclerView.ViewHolder
		{
			public TextView title;
			public TextView orgName;
			public NetworkImageView imageView;
			PLBitmapLoader loader;

			public ViewHolder(View v) {
				super(v);
				imageView = (NetworkImageView) v.findViewById(R.id.bookImage);
				// The same default image serves as placeholder and as error image.
				imageView.setDefaultImageResId(R.drawable.peachjar_default);
				imageView.setErrorImageResId(R.drawable.peachjar_default);
				title = (TextView) v.findViewById(android.R.id.text1);
				orgName = (TextView) v.findViewById(android.R.id.text2);
				orgName.setVisibility(View.VISIBLE);
			}
		}
	}

	private class FlyerGridAdapter extends RecyclerView.Adapter<FlyerGridAdapter.ViewHolder> {

		/**
		 * Cached from the grid; it stays 0 until the grid reports a column count.
		 */
		int columns = 0;

		/**
		 * Positions past the real flyers are padding cells and give null.
		 */
		public JSONObject getItem(int position) {
			return position < flyersList.size() ? flyersList.get(position) : null;
		}

		@Override
		public FlyerGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.flyer_grid_cell, parent, false);

			return new FlyerGridAdapter.ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(final FlyerGridAdapter.ViewHolder holder, int position) {
			JSONObject flyerObj = getItem(position);
			// Uses the padded count, so the trigger fires when the last cell of the last row is
			// bound.
			if (!loadingMore && !finishedLoading && position + 1 == getItemCount()) {
				loadNextPage();
			}
			if (flyerObj != null) {
				if (holder.loader != null)
					holder.loader.cancel();
				loadFlyerImage(flyerObj, holder.imageView);
				String title = flyerObj.optString("title");
				if (title == null || title.equals("null")) {
					holder.title.setVisibility(View.GONE);
				} else {
					holder.title.setText(title);
					holder.title.setVisibility(View.VISIBLE);
				}
				holder.orgName.setText(flyerObj.optString("orgName"));
				holder.itemView.setVisibility(View.VISIBLE);
				PLUtil.analyticsTrackEvent("flyers", "view", flyerObj.optString("orgID"));
			} else {
				// Padding cells stay invisible but keep their space, so the last row lines up with
				// the ones above.
				holder.itemView.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public int getItemCount() {
			if (gridView != null)
				columns = gridView.getNumColumns();
			// Before the grid knows its column count, the plain size is used without padding.
			if (columns == 0)
				return flyersList.size();
			else {
				// pad the last row with invisible cells so it is complete
				int count = flyersList.size();
				int remainder = count % columns;
				return remainder == 0 ? count : count + columns - remainder;
			}
		}

		class ViewHolder extends RecyclerView.ViewHolder
		{
			public TextView title;
			public TextView orgName;
			public NetworkImageView imageView;
			PLBitmapLoader loader;

			public ViewHolder(View v) {
				super(v);
				imageView = (NetworkImageView) v.findViewById(android.R.id.icon);
				title = (TextView) v.findViewById(android.R.id.text1);
				orgName = (TextView) v.findViewById(android.R.id.text2);
			}
		}
	}
}
