/*
 * Shows the directory's business types and a debounced search over businesses and categories, in
 * one RecyclerView whose adapter is swapped between the two. onCreate either forwards straight to
 * BusinessList when a single type is configured, or builds the type rows from cached or freshly
 * fetched JSON. Each text change restarts a 500 ms timer; when it fires, a new empty
 * SearchResultsAdapter is installed and search(0) runs, and EndlessScrollListener asks for further
 * pages that are appended to that adapter's rows. onItemSelected decides how to read a row from
 * whichever adapter is active, and searchTimer and searchTask hold the pending timer and request
 * so newer typing can cancel them.
 */
package com.melnofen.community.wcasd;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.ApiRequest;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of Businesses types for "Places".
 * 
 */
public class BusinessTypes extends PLRecyclerViewActivity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {

	/**
	 * Created in onCreateOptionsMenu; search() reads the query from it when each request starts,
	 * so later pages use the current text.
	 */
	private SearchView searchView;
	/**
	 * Holds the businessTypeDict and businessTypeOrder keys read by getBusinessTypes, taken from
	 * the settings cache or the API response.
	 */
	private JSONObject businessTypes;

	/**
	 * Installed once the type JSON is available, and installed again whenever the search text is
	 * cleared or the search item collapses.
	 */
	private BusinessTypeAdapter businessTypesAdapter;
	/**
	 * Replaced by a new empty instance for every debounced query; each search response appends to
	 * the instance current when it arrives.
	 */
	private SearchResultsAdapter searchResultsAdapter;

	/** Timer used to delay the search until the user stops typing. */
	private Timer searchTimer;
	/** The currently running search request, if any. */
	private ApiRequest searchTask;
	/** The endless scroll listener, which provides more results. */
	private EndlessScrollListener endlessScrollListener;

	/** The padding for business rows, used in {@link ViewHolder#ViewHolder(View,RowType,boolean)}. */
	private static int businessRowPadding = PLUtil.toDP(5);

	/**
	 * The possible row types.
	 */
	private enum RowType {
		/** A text header row. */
		HEADER,
		/** Display of a business. */
		BUSINESS,
		/** Display of a category. */
		CATEGORY
	}

	/**
	 * The ViewHolder associated with each business type list row.
	 */
	class ViewHolder extends PLRecyclerViewHolder {

		TextView text;
		NetworkImageView imageView;
		final RowType rowType;

		public ViewHolder(View itemView, RowType rowType) {
			this(itemView, rowType, false);
		}

		/**
		 * Constructs a new ViewHolder, which searches for the appropriate views in the supplied row.
		 *
		 * @param itemView
		 *            the View of the list row
		 * @param rowType
		 *            the type of the list row, which determines which child Views to look for
		 * @param wrapContent
		 *            whether the row View should wrap its content (by replacing the height of the delegated layout
		 *            parameters with {@link android.view.ViewGroup.LayoutParams#WRAP_CONTENT})
		 */
		public ViewHolder(View itemView, RowType rowType, boolean wrapContent) {
			super(itemView);
			this.rowType = rowType;
			// HEADER and CATEGORY layouts are a bare TextView at the root, while BUSINESS rows
			// look up both a text child and an image child.
			switch (rowType) {
				case HEADER:
					text = (TextView) itemView;
					break;
				case BUSINESS:
					text = (TextView) itemView.findViewById(android.R.id.text1);
					imageView = (NetworkImageView) itemView.findViewById(R.id.image);
					// Missing and failing image URLs both show the same placeholder.
					imageView.setDefaultImageResId(R.drawable.organization_default);
					imageView.setErrorImageResId(R.drawable.organization_default);
					break;
				case CATEGORY:
					text = (TextView) itemView;
					break;
			}
			// Lets multi-line search text set the row height, and replaces only the vertical
			// padding with businessRowPadding.
			if (wrapContent) {
				itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				itemView.setPadding(itemView.getPaddingLeft(), businessRowPadding, itemView.getPaddingRight(), businessRowPadding);
			}
		}
	}

	/**
	 * An OnScrollListener that notifies when more results are needed, checking for changes to the adapter dataset.
	 */
	public class EndlessScrollListener extends RecyclerView.OnScrollListener {

		/**
		 * A next page is requested when at most this many rows, plus the rows scrolled past,
		 * remain beyond the visible ones.
		 */
		private int visibleThreshold = 5;
		/**
		 * Counts the appended pages beyond page 0, so the first scroll fetch asks for page 1.
		 */
		private int currentPage = 0;
		/**
		 * Row count at the last page arrival; growth past it marks the pending page as delivered.
		 */
		private int previousTotal = 0;
		/**
		 * True from issuing a page request until the row count grows. A page that adds no rows
		 * leaves it set, so no further page is requested.
		 */
		private boolean loading = false;
		private boolean hasMoreMatches = false;

		/**
		 * Seeded with page 0's row count, headers included, so growth is measured from the first
		 * page.
		 */
		public EndlessScrollListener(int beginningSize) {
			previousTotal = beginningSize;
		}

		/**
		 * Fed from each response's hasMoreMatches; while false, onScrolled does nothing.
		 */
		public void setHasMore(boolean hasMoreMatches) {
			this.hasMoreMatches = hasMoreMatches;
		}

		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			if (getAdapter() == searchResultsAdapter && hasMoreMatches) {
				int totalItemCount = searchResultsAdapter.getItemCount();
				int lastVisibleItem = ((ListRecyclerView) recyclerView).findLastVisibleItemPosition();
				int firstVisibleItem = ((ListRecyclerView) recyclerView).findFirstVisibleItemPosition();
				// This is last minus first, one less than the rows actually on screen.
				int visibleItemCount = lastVisibleItem - firstVisibleItem;

				// see if item count changed
				if (loading && (totalItemCount > previousTotal)) {
					loading = false;
					previousTotal = totalItemCount;
					currentPage++;
				}
				// Example: 20 rows, first visible 10, last 16 gives a visible count of 6; 20 - 6 =
				// 14 is at most 5 + 10 = 15, so the next page is fetched.
				if (!loading && (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {
					// if the number of items is within the threshold after the last visible one, then fetch another page
					search(currentPage + 1);
					loading = true;
				}
			}
		}
	}

	protected String getAnalyticsViewTitle() {
		return "Places - Types";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A nonzero configured type ID skips this list: BusinessList opens for that type, and
		// finish() keeps this screen out of the back stack.
		int businessTypeID = SettingsManager.getInteger(Setting.SingleBusinessTypeID, 0);
		if (businessTypeID != 0) {
			Intent i = new Intent(this, BusinessList.class);
			i.putExtra("businessTypeID", businessTypeID);
			i.putExtra("title", getTitle());
			startActivity(i);
			finish();
		} else {
			setEmptyText(R.string.No_businesses);
			businessTypes = SettingsManager.getJsonObject(Setting.BusinessTypes);
			// Fetches when nothing is cached or the cache is stale. Only success calls
			// showLoading(false); on error the message is shown instead.
			if (businessTypes == null || PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.BUSINESSES_TYPES)) {
				Api.BusinessTypesGet(new VolleyListener<JSONObject>(this) {
					@Override
					public void onErrorResponse(VolleyError error) {
						super.onErrorResponse(error);
						showError(getString(R.string.unable_to_retrieve, "businesses"));
					}

					@Override
					public void onResponse(JSONObject response) {
						super.onResponse(response);
						businessTypes = response;
						// Caching the response and stamping its time lets later launches skip the
						// request until the resource goes stale.
						SettingsManager.setJsonObject(Setting.BusinessTypes, businessTypes);
						PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.BUSINESSES_TYPES);
						businessTypesAdapter = new BusinessTypeAdapter(getBusinessTypes());
						setAdapter(businessTypesAdapter);
						showLoading(false);
					}
				});
			} else {
				businessTypesAdapter = new BusinessTypeAdapter(getBusinessTypes());
				setAdapter(businessTypesAdapter);
				showLoading(false);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops an in-flight search request when the activity ends.
		if (searchTask != null) {
			searchTask.cancel();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		searchView = new SearchView(getActionBar().getThemedContext());
		searchView.setOnQueryTextListener(this);

		MenuItem menuItem = menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.search);
		menuItem.setOnActionExpandListener(this);
		menuItem.setActionView(searchView);
		menuItem.setIcon(R.drawable.ic_menu_search);
		// COLLAPSE_ACTION_VIEW turns the item into the expandable search field; collapsing it
		// calls onMenuItemActionCollapse, which restores the type list.
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		return true;
	}

	@Override
	public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int index, long itemID) {
		// The active adapter decides how index is read: search rows hold JSON, while type rows
		// hold the Maps built by getBusinessTypes.
		if (getAdapter() == searchResultsAdapter) {
			RecyclerViewRow<RowType> row = searchResultsAdapter.rows.get(index);

			// Header rows ignore clicks.
			if (row.type != RowType.HEADER) {
				try {
					JSONObject jsonObject = (JSONObject) row.data;
					int businessTypeID = jsonObject.getInt("businessTypeID");
					// A category opens BusinessList for its type, passing the category's name as
					// overrideTag.
					if (row.type == RowType.CATEGORY) {
						Intent intent = new Intent(this, BusinessList.class);
						intent.putExtra("businessTypeID", businessTypeID);
						intent.putExtra("title", jsonObject.optString("businessTypeName"));
						intent.putExtra("overrideTag", jsonObject.optString("name"));
						startActivity(intent);
					} else {
						// Searches the cached businesses stored for this type for an entry whose
						// businessID matches the result's id; with duplicates the last match wins,
						// and with no match the business is fetched by id.
						JSONArray businesses = SettingsManager.getJsonArrayV(Setting.BusinessesV, businessTypeID);
						JSONObject businessObj = null;
						if (businesses != null) {
							for (int i = 0; i < businesses.length(); i++) {
								JSONObject business = businesses.optJSONObject(i);
								if (business != null && business.optInt("businessID") == jsonObject.optInt("id")) {
									businessObj = business;
								}
							}
						}
						if (businessObj != null) {
							showBusiness(businessObj);
						} else {
							loadBusiness(jsonObject.getInt("id"));
						}
					}
				} catch (JSONException e) {
					PLLog.error("JSONException handling click", e);
				}
			}
		} else {
			RecyclerViewRow<RowType> row = businessTypesAdapter.rows.get(index);

			Map businessType = (Map) row.data;
			Intent intent = new Intent(this, BusinessList.class);
			intent.putExtra("businessTypeID", (Integer) businessType.get("businessTypeID"));
			intent.putExtra("title", (String) businessType.get("key_title"));
			startActivity(intent);
		}
	}

	private void loadBusiness(int businessID) {
		// The dialog is dismissed on both outcomes, before showing either the business or the
		// error.
		final ProgressDialog progressDialog = PLUtil.getProgressDialog(this, getString(R.string.loading), false);
		progressDialog.show();
		Api.BusinessGet(businessID, new VolleyListener<JSONObject>(this) {
			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
				progressDialog.dismiss();
				showError(getString(R.string.unable_to_retrieve, "business"));
			}

			@Override
			public void onResponse(JSONObject response) {
				super.onResponse(response);
				progressDialog.dismiss();
				showBusiness(response);
			}
		});
	}

	/**
	 * Requests one page of results for the current query; keeping the request in searchTask lets
	 * the next keystroke or onDestroy cancel it.
	 */
	private void search(final int page) {
		searchTask = Api.BusinessesSearch(searchView.getQuery().toString(), page, new VolleyListener<JSONObject>(this) {
			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
				searchTask = null;
				showError(getString(R.string.unable_to_retrieve, "search results"));
			}

			@Override
			public void onResponse(JSONObject response) {
				super.onResponse(response);
				searchTask = null;
				List<RecyclerViewRow<RowType>> rows = new ArrayList<>();
				try {
					JSONArray categories = response.getJSONArray("categories");
					JSONArray businesses = response.getJSONArray("businesses");
					// generate categories
					if (categories.length() != 0) {
						// Section headers go only on page 0, so later pages continue the category
						// and business sections without repeating them.
						if (page == 0) {
							rows.add(RecyclerViewRow.wrap(RowType.HEADER, getString(R.string.Categories)));
						}
						for (int i = 0; i < categories.length(); i++) {
							JSONObject category = categories.getJSONObject(i);
							rows.add(RecyclerViewRow.wrap(RowType.CATEGORY, category));
						}
					}
					// generate businesses list
					if (businesses.length() != 0) {
						if (page == 0) {
							rows.add(RecyclerViewRow.wrap(RowType.HEADER, getString(R.string.Businesses)));
						}
						for (int i = 0; i < businesses.length(); i++) {
							JSONObject business = businesses.getJSONObject(i);
							rows.add(RecyclerViewRow.wrap(RowType.BUSINESS, business));
						}
					}
					// ready the listview
					if (page == 0) {
						// Only page 0 creates the listener. Example: 3 categories and 10
						// businesses give 2 headers + 13 rows = 15 as the starting size.
						endlessScrollListener = new EndlessScrollListener(rows.size());
						listView.setOnScrollListener(endlessScrollListener);
					}
					// optBoolean yields false when the key is absent, which ends paging.
					endlessScrollListener.setHasMore(response.optBoolean("hasMoreMatches"));
					// Appends to the list that is already set as the adapter, so later pages
					// extend the first page.
					searchResultsAdapter.rows.addAll(rows);
					searchResultsAdapter.notifyDataSetChanged();
					showLoading(false);
				} catch (JSONException e) {
					// A malformed response takes the error path, which clears searchTask and shows
					// the error; this page adds no rows.
					onErrorResponse(new VolleyError(e));
				}
			}
		});
	}

	/**
	 * Builds the Organization from the JSON and replaces its image only when imageURL passes
	 * validateString; orgID comes from businessID.
	 */
	private void showBusiness(JSONObject jsonObject) {
		Intent intent = new Intent(BusinessTypes.this, OrganizationInfo.class);
		intent.putExtra("isBusiness", true);
		intent.putExtra("orgID", jsonObject.optInt("businessID"));
		Organization org = new Organization(jsonObject);
		if(PLUtil.validateString(jsonObject.optString("imageURL"))) {
			org.setImage(jsonObject.optString("imageURL"));
		}
		intent.putExtra("org", org);
		intent.putExtra("title", getString(R.string.Business_Info));
		startActivity(intent);
	}

	/**
	 * Submitting does nothing extra, because searching is driven by text changes alone.
	 */
	public boolean onQueryTextSubmit(String query) {
		return true;
	}

	public boolean onQueryTextChange(String newText) {
		PLLog.error("onQueryTextChange: " + newText);

		// Trimming makes whitespace-only input count as empty.
		final String searchTerm = newText.trim();

		// Blank or whitespace-only text restores the type list without waiting for the timer, and
		// drops a search still waiting on it.
		if (searchTerm.length() == 0) {
			if (searchTimer != null) {
				searchTimer.cancel();
			}
			setAdapter(businessTypesAdapter);
			showLoading(false);
		} else {
			// The spinner shows at once, during the 500 ms wait as well as the request.
			showLoading(true);
			if (searchTimer != null) {
				searchTimer.cancel();
			}
			if (searchTask != null) {
				searchTask.cancel();
			}
			// A fresh Timer is needed because a cancelled java.util.Timer cannot schedule again.
			// Example: typing "caf" quickly cancels the timers for "c" and "ca", so only "caf"
			// runs, 500 ms after the last key.
			searchTimer = new Timer();
			searchTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the Timer's own thread, so adapter and view work moves to
					// the UI thread.
					BusinessTypes.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							searchTimer = null;
							searchResultsAdapter = new SearchResultsAdapter(new ArrayList<RecyclerViewRow<RowType>>());
							setAdapter(searchResultsAdapter);
							// A one-character term installs the empty list with a hint instead of
							// sending a request.
							if (searchTerm.length() < 2) {
								setEmptyText(R.string.Please_enter_at_least_2_characters);
								showLoading(false);
							} else {
								setEmptyText(R.string.No_results);
								search(0);
							}
						}
					});
				}
			}, 500);
		}
		return true;
	}

	public boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}

	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Puts the type list back when the search field closes.
		setAdapter(businessTypesAdapter);
		showLoading(false);
		return true;
	}

	/**
	 * Walks businessTypeOrder and looks up each title in businessTypeDict under the ID's string
	 * form, so rows follow that order. Example: order [4, 2] with "2" mapped to Dining and "4" to
	 * Shops gives Shops, then Dining.
	 */
	private List<RecyclerViewRow<RowType>> getBusinessTypes() {
		List<RecyclerViewRow<RowType>> list = new ArrayList<>();
		try {
			JSONObject types = businessTypes.getJSONObject("businessTypeDict");
			JSONArray order = businessTypes.getJSONArray("businessTypeOrder");

			for (int i = 0; i < order.length(); i++) {
				int typeID = order.getInt(i);
				Map<String, Object> businessType = new HashMap<>();
				businessType.put("key_title", types.getString("" + typeID));
				businessType.put("businessTypeID", typeID);
				// Tagged BUSINESS so they use the image row layout; binding hides the image.
				list.add(RecyclerViewRow.wrap(RowType.BUSINESS, businessType));
			}
		} catch (JSONException | NullPointerException e) {
			SettingsManager.setJsonObject(Setting.BusinessTypes, null);
			PLLog.printStackTrace(e);
		}
		return list;
	}

	private class BusinessTypeAdapter extends RecyclerView.Adapter<ViewHolder> {

		List<RecyclerViewRow<RowType>> rows;

		public BusinessTypeAdapter(List<RecyclerViewRow<RowType>> rows) {
			this.rows = rows;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// getItemViewType returns the enum ordinal, and this maps it back. Only HEADER and
			// BUSINESS build a holder here.
			RowType rowType = RowType.values()[viewType];
			ViewHolder holder = null;
			switch (rowType) {
				case HEADER:
					holder = new ViewHolder(inflater.inflate(R.layout.new_list_header_light, parent, false), rowType);
					break;
				case BUSINESS:
					holder = new ViewHolder(inflater.inflate(R.layout.new_list_row_oneline_leftimage, parent, false), rowType);
					break;
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			RecyclerViewRow<RowType> row = rows.get(position);
			switch (row.type) {
				case HEADER:
					holder.text.setText((String) row.data);
					break;
				case BUSINESS:
					Map businessType = (Map) row.data;
					holder.text.setText((String) businessType.get("key_title"));
					// Business types carry no image, so the image view is hidden.
					holder.imageView.setVisibility(View.GONE);
					break;
			}
		}

		@Override
		public int getItemViewType(int position) {
			return rows.get(position).type.ordinal();
		}

		@Override
		public int getItemCount() {
			return rows.size();
		}
	}

	/**
	 * An adapter for the search results, which displays header, business and category rows.
	 */
	private class SearchResultsAdapter extends RecyclerView.Adapter<ViewHolder> {

		/** The list of rows backing this adapter. */
		List<RecyclerViewRow<RowType>> rows;

		/**
		 * Constructs an adapter backed by the specified rows.
		 *
		 * @param rows
		 *            the rows of this adapter
		 */
		public SearchResultsAdapter(List<RecyclerViewRow<RowType>> rows) {
			this.rows = rows;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// Turns the ordinal from getItemViewType back into the row kind.
			RowType rowType = PLUtil.enumFromOrdinal(viewType, RowType.class);
			ViewHolder holder = null;
			switch (rowType) {
				case HEADER:
					holder = new ViewHolder(inflater.inflate(R.layout.new_list_header_light, parent, false), rowType);
					break;
				case BUSINESS:
					// Business and category rows wrap their height so the two-line text fits.
					holder = new ViewHolder(inflater.inflate(R.layout.new_list_row_oneline_leftimage, parent, false), rowType, true);
					break;
				case CATEGORY:
					holder = new ViewHolder(inflater.inflate(R.layout.new_list_row_oneline, parent, false), rowType, true);
					break;
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			RecyclerViewRow<RowType> row = rows.get(position);
			switch (row.type) {
				case HEADER:
					holder.text.setText((String) row.data);
					break;
				case BUSINESS: {
					JSONObject jsonObject = (JSONObject) row.data;
					// The first line is the name and the second joins the type name and the first
					// address line.
					holder.text.setText(PLUtil.apply2LineStyle(jsonObject.optString("name"),
							jsonObject.optString("businessTypeName") + "\n" + jsonObject.optString("addressLine1")));
					String imageUrl = jsonObject.optString("imageURL");
					if (PLUtil.validateString(imageUrl)) {
						holder.imageView.setImageUrl(imageUrl, NetworkUtil.getSharedImageLoader());
					} else {
						// Clearing the URL on a recycled holder drops the previous row's image, so
						// the default placeholder shows.
						holder.imageView.setImageUrl(null, null);
					}
					break;
				}
				case CATEGORY: {
					JSONObject jsonObject = (JSONObject) row.data;
					holder.text.setText(PLUtil.apply2LineStyle(jsonObject.optString("name"), jsonObject.optString("businessTypeName")));
					break;
				}
			}
		}

		@Override
		public int getItemViewType(int position) {
			// The ordinal serves as view type, so each row kind is inflated with its own layout.
			return rows.get(position).type.ordinal();
		}

		@Override
		public int getItemCount() {
			return rows.size();
		}
	}
}
