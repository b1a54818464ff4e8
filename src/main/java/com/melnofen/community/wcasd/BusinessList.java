/*
 * Shows the businesses of one business type, given by an Intent extra, as a list that can be
 * filtered by a stored tag and searched by name or tag. Businesses and tags come from the
 * SettingsManager cache, or from Api when the cache is missing or stale. Fresh responses are
 * written back to the cache and reveal the search and category menu items. The tag-filtered list
 * is built on a background thread and installed on the UI thread as businessListAdapter. Typing
 * runs a SearchTask over the same businesses array and shows searchResultsAdapter; clearing the
 * text or collapsing the search restores the filtered adapter.
 */
package com.melnofen.community.wcasd;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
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
import java.util.List;

import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessList extends PLRecyclerViewActivity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener
{

	/**
	 * Read from the Intent, -1 when the extra is absent; keys every cached setting and API call in
	 * this activity.
	 */
	private int businessTypeID;
	/**
	 * Full, unfiltered businesses for this type; null until loaded, and hasBusinesses uses that
	 * null to keep search hidden.
	 */
	private JSONArray businesses;
	/**
	 * Tag objects, each read for its "name" in the category dialog; null keeps the category item
	 * hidden.
	 */
	private JSONArray tags;
	private SearchView searchView;
	private MenuItem categoriesMenuItem;
	private MenuItem searchMenuItem;
	/**
	 * Plain activity title, used as the base for tag-suffixed titles and for the analytics view
	 * name.
	 */
	private String originalTitle;
	/**
	 * Kept so that a newer query can cancel a search still running.
	 */
	private SearchTask searchTask;
	/**
	 * Replaced by a new adapter each time the tag filter is rebuilt; searchResultsAdapter below is
	 * created once and only has its rows replaced.
	 */
	private BusinessListAdapter businessListAdapter;
	private BusinessListAdapter searchResultsAdapter;

	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Places - " + originalTitle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		CharSequence title = getTitle();
		// Captured before setTitleWithTag adds a tag suffix, so it stays the unsuffixed title.
		originalTitle = title != null ? title.toString() : null;

		setEmptyText(R.string.No_businesses);

		Intent intent = getIntent();
		businessTypeID = intent.getIntExtra("businessTypeID", -1);

		// A valid overrideTag is saved as this type's selected tag, replacing any earlier choice;
		// otherwise the stored tag only sets the title.
		String overrideTag = intent.getStringExtra("overrideTag");
		if (PLUtil.validateString(overrideTag))
			setSelectedTag(overrideTag);
		else
			setTitleWithTag();

		businesses = SettingsManager.getJsonArrayV(Setting.BusinessesV, businessTypeID);
		// A stale cached array stays in businesses but is not shown until the refetch succeeds; on
		// success the array is cached with a fresh update time.
		if (businesses == null || PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.BUSINESSES, businessTypeID))
		{
			Api.BusinessesGet(businessTypeID, new VolleyListener<JSONObject>(this)
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					super.onErrorResponse(error);
					showError(getString(R.string.unable_to_retrieve, "businesses"));
				}

				@Override
				public void onResponse(JSONObject response)
				{
					super.onResponse(response);

					try
					{
						// A response without "businesses" throws here, and the catch routes it to
						// onErrorResponse.
						businesses = response.getJSONArray("businesses");

						SettingsManager.setJsonArrayV(Setting.BusinessesV, businessTypeID, businesses);
						PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.BUSINESSES, businessTypeID);

						// The menu may not exist yet; if so, onCreateOptionsMenu checks
						// hasBusinesses itself.
						if (searchMenuItem != null && hasBusinesses())
							searchMenuItem.setVisible(true);

						setBusinessListAdapter();
					}
					catch (JSONException e)
					{
						onErrorResponse(new VolleyError(e));
					}
				}
			});
		}
		else
			setBusinessListAdapter();

		// Tags follow the same cache-or-fetch pattern, but onErrorResponse is not overridden here,
		// so a failed fetch with no cache leaves the category item hidden.
		tags = SettingsManager.getJsonArrayV(Setting.BusinessesTagsV, businessTypeID);
		if (tags == null || PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.BUSINESSES_TAGS, businessTypeID, "tags"))
		{
			Api.BusinessesTagsGet(businessTypeID, new VolleyListener<JSONArray>(this)
			{
				@Override
				public void onResponse(JSONArray response)
				{
					super.onResponse(response);

					tags = response;
					SettingsManager.setJsonArrayV(Setting.BusinessesTagsV, businessTypeID, tags);
					PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.BUSINESSES_TAGS, businessTypeID, "tags");

					if (categoriesMenuItem != null && hasTags())
						categoriesMenuItem.setVisible(true);
				}
			});
		}

		// Starts with an empty mutable list because setRows clears and refills that list in place.
		searchResultsAdapter = new BusinessListAdapter(new ArrayList<RecyclerViewRow<BusinessRowType>>());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		ActionBar actionBar = getActionBar();
		Context actionBarContext = actionBar.getThemedContext();
		// Built with the action bar's themed context so the search field matches the bar's
		// styling.
		searchView = new SearchView(actionBarContext);
		searchView.setOnQueryTextListener(this);

		searchMenuItem = menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.search);
		searchMenuItem.setOnActionExpandListener(this);
		searchMenuItem.setActionView(searchView);
		searchMenuItem.setIcon(R.drawable.ic_menu_search);
		// COLLAPSE_ACTION_VIEW makes the item expandable, so closing it calls
		// onMenuItemActionCollapse.
		searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		if (!hasBusinesses())
			searchMenuItem.setVisible(false);

		categoriesMenuItem = menu.add(Menu.NONE, R.id.menu_switch, Menu.NONE, getString(R.string.Categories));
		categoriesMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		if (!hasTags())
			categoriesMenuItem.setVisible(false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_switch)
			showTagSelectionDialog();

		// Every item, including Categories, is still passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextSubmit(String query) { return true; }

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Whitespace-only input counts as empty and brings back the tag-filtered list instead of
		// searching; a search still running is cancelled so that it cannot replace that list.
		newText = newText.trim();
		if (newText.length() == 0)
		{
			if (PLUtil.asyncTaskIsRunning(searchTask))
				searchTask.cancel(true);
			setAdapter(businessListAdapter);
			showLoading(false);
		}
		else
		{
			// Search path: the running task is cancelled and "No results" becomes the empty text
			// before the new search starts.
			showLoading(true);
			if (PLUtil.asyncTaskIsRunning(searchTask))
				searchTask.cancel(true);
			setEmptyText(R.string.No_results);
			// A fresh task is needed each time because an AsyncTask instance can execute only
			// once.
			searchTask = new SearchTask();
			PLUtil.executePooledAsyncTask(searchTask);
		}
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) { return true; }

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item)
	{
		// Restores the tag-filtered list whenever the search view is closed.
		setAdapter(businessListAdapter);
		showLoading(false);
		return true;
	}

	private void showTagSelectionDialog()
	{
		try
		{
			final List<String> tagNames = new ArrayList<String>();

			// "All" sits at index 0, so which=1 selects tags[0]; choosing "All" is saved by
			// setSelectedTag as an empty string, which clears the filter.
			tagNames.add(getString(R.string.All));
			// tags is read without a null check; the menu item that opens this dialog is only
			// visible when hasTags is true.
			for (int i = 0; i < tags.length(); i++)
				tagNames.add(tags.getJSONObject(i).getString("name"));

			PLUtil.getAlertDialogBuilder(this).setTitle(R.string.Category).setItems(tagNames.toArray(new String[tagNames.size()]), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String oldTag = getSelectedTag();
					String newTag = tagNames.get(which);

					// If tag changed, then remember in Settings, update title, and update list adapter
					if (oldTag == null || !oldTag.equals(newTag))
					{
						setSelectedTag(newTag);
						setBusinessListAdapter();
					}
				}
			}).show();
		}
		catch (JSONException e)
		{
			// A tag entry without a "name" aborts the dialog; the error is only logged.
			PLLog.printStackTrace(e);
		}
	}

	@Override
	public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int position, long id)
	{
		// Reads from whichever adapter is attached, so position indexes either search results or
		// the filtered list.
		RecyclerViewRow<BusinessRowType> row = ((BusinessListAdapter) recyclerView.getAdapter()).getRow(position);
		if (row.type == BusinessRowType.BUSINESS)
		{
			JSONObject jsonObject = (JSONObject) row.data;

			Intent intent = new Intent(this, OrganizationInfo.class);
			intent.putExtra("isBusiness", true);
			// optInt yields 0 when "businessID" is missing.
			intent.putExtra("orgID", jsonObject.optInt("businessID"));

			Organization organization = new Organization(jsonObject);
			// The image is set on the Organization only when the JSON carries a valid imageURL.
			if (PLUtil.validateString(jsonObject.optString("imageURL")))
				organization.setImage(jsonObject.optString("imageURL"));
			intent.putExtra("org", organization);

			intent.putExtra("title", getString(R.string.Business_Info));
			startActivity(intent);
		}
	}

	private String getSelectedTag()
	{
		// A missing or invalid stored tag becomes null, which callers treat as "no filter".
		String tag = SettingsManager.getStringV(Setting.BusinessTagV, businessTypeID, "");
		if (!PLUtil.validateString(tag))
			tag = null;
		return tag;
	}

	private void setSelectedTag(String tag)
	{
		// The "All" label is stored as an empty string rather than as the label, so getSelectedTag
		// returns null; the title is then refreshed.
		SettingsManager.setStringV(Setting.BusinessTagV, businessTypeID, getString(R.string.All).equals(tag) ? "" : tag);
		setTitleWithTag();
	}

	private void setTitleWithTag()
	{
		String tag = getSelectedTag();
		// For example, title "Places" with tag "Food" gives "Places - Food".
		setTitle(tag == null ? originalTitle : originalTitle + " - " + getSelectedTag());
	}

	private boolean hasTags()
	{
		return tags != null;
	}

	private boolean hasBusinesses()
	{
		return businesses != null;
	}

	private void setBusinessListAdapter()
	{
		showLoading(true);
		// Filtering runs off the UI thread and reads the selected tag at run time. It is called
		// only after businesses is loaded, because the loop does not check for null.
		PLUtil.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final List<RecyclerViewRow<BusinessRowType>> rows = new ArrayList<RecyclerViewRow<BusinessRowType>>();

				try
				{
					String tag = getSelectedTag();
					for (int i = 0; i < businesses.length(); i++)
					{
						JSONObject jsonObject = businesses.getJSONObject(i);

						// Tag matching is exact and case-sensitive, unlike search; the break adds
						// a business once even if its tags repeat the match.
						if (tag != null)
						{
							JSONArray tags = jsonObject.optJSONArray("tags");
							if (tags != null)
							{
								for (int j = 0; j < tags.length(); j++)
								{
									String t = tags.optString(j, "");
									if (t.equals(tag))
									{
										rows.add(RecyclerViewRow.wrap(BusinessRowType.BUSINESS, jsonObject));
										break;
									}
								}
							}
						}
						else
							rows.add(RecyclerViewRow.wrap(BusinessRowType.BUSINESS, jsonObject));
					}
				}
				catch (JSONException e)
				{
					// On a malformed entry, the rows collected so far are still shown.
					PLLog.printStackTrace(e);
				}

				// Commit adapter on UI thread
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Adapter changes must happen on the UI thread, hence the hop back via
						// runOnUiThread.
						businessListAdapter = new BusinessListAdapter(rows);
						setAdapter(businessListAdapter);
						showLoading(false);
					}
				});
			}
		});
	}

	private class BusinessListAdapter extends RecyclerView.Adapter<BusinessListAdapter.ViewHolder>
	{
		/**
		 * Owned by the adapter and changed in place by setRows, so the list must be mutable.
		 */
		List<RecyclerViewRow<BusinessRowType>> rows;

		public BusinessListAdapter(List<RecyclerViewRow<BusinessRowType>> rows)
		{
			this.rows = rows;
		}

		public void setRows(List<RecyclerViewRow<BusinessRowType>> rows)
		{
			this.rows.clear();
			this.rows.addAll(rows);
			notifyDataSetChanged();
		}

		public RecyclerViewRow<BusinessRowType> getRow(int position)
		{
			return rows.get(position);
		}

		@Override
		public int getItemCount()
		{
			return rows.size();
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			ViewHolder viewHolder = null;
			// viewType is the enum ordinal returned by getItemViewType, so indexing values() maps
			// it back to the row type.
			BusinessRowType rowType = BusinessRowType.values()[viewType];
			View v;
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			switch (rowType)
			{
				case HEADER:
					v = inflater.inflate(R.layout.new_list_header_light, parent, false);
					viewHolder = new ViewHolder(v, rowType);
					break;
				case BUSINESS:
					v = inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, parent, false);
					viewHolder = new ViewHolder(v, rowType);
					break;
			}
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position)
		{
			RecyclerViewRow<BusinessRowType> row = rows.get(position);
			switch (row.type)
			{
				case HEADER:
					// HEADER rows carry a String; the builders in this class only create BUSINESS
					// rows.
					holder.text1.setText((String) row.data);
					break;
				case BUSINESS:
					JSONObject jsonObject = (JSONObject) row.data;

					holder.text1.setText(jsonObject.optString("name"));
					String addressLine1 = jsonObject.optString("addressLine1");
					if (PLUtil.validateString(addressLine1))
					{
						holder.text2.setText(addressLine1);
						holder.text2.setVisibility(View.VISIBLE);
					}
					else
						holder.text2.setVisibility(View.GONE);

					String imageUrl = jsonObject.optString("imageURL");
					if (PLUtil.validateString(imageUrl))
						holder.imageView.setImageUrl(imageUrl, NetworkUtil.getSharedImageLoader());
					else
						holder.imageView.setImageUrl(null, null);
					break;
			}
		}

		@Override
		public int getItemViewType(int position)
		{
			return rows.get(position).type.ordinal();
		}

		class ViewHolder extends PLRecyclerViewHolder
		{
			final BusinessRowType rowType;
			TextView text1;
			TextView text2;
			NetworkImageView imageView;

			public ViewHolder(View itemView, BusinessRowType rowType)
			{
				super(itemView);

				this.rowType = rowType;

				// Enumeration could be extended to accommodate other view types
				switch (rowType)
				{
					case HEADER:
						// The header layout's root view is itself the TextView.
						text1 = (TextView) itemView;
						break;
					case BUSINESS:
						text1 = (TextView) itemView.findViewById(android.R.id.text1);
						text2 = (TextView) itemView.findViewById(android.R.id.text2);
						imageView = (NetworkImageView) itemView.findViewById(R.id.image);
						// The placeholder shows while an image loads and when loading fails.
						imageView.setDefaultImageResId(R.drawable.organization_default);
						imageView.setErrorImageResId(R.drawable.organization_default);
						break;
				}
			}
		}
	}

	private class SearchTask extends AsyncTask<Integer, Void, List<RecyclerViewRow<BusinessRowType>>>
	{
		/**
		 * Set on the UI thread in onPreExecute, then only read by doInBackground.
		 */
		private String searchString;

		@Override
		protected void onPreExecute()
		{
			showLoading(true);
			// The query is read on the UI thread before the background work starts. Trimming it as
			// onQueryTextChange does, and lowercasing it together with names and tags, makes
			// matching ignore outer spaces and case.
			searchString = searchView.getQuery().toString().trim().toLowerCase();
		}

		@Override
		protected List<RecyclerViewRow<BusinessRowType>> doInBackground(Integer... params)
		{
			List<RecyclerViewRow<BusinessRowType>> rows = null;
			try
			{
				rows = new ArrayList<RecyclerViewRow<BusinessRowType>>();
				for (int i = 0; i < businesses.length(); i++)
				{
					JSONObject jsonObject = businesses.getJSONObject(i);
					// The name is checked first, and tags only when the name fails, so each
					// business is added at most once. For example, "caf" matches the name "Cafe
					// Rio" or the tag "Cafe".
					if (jsonObject.optString("name").toLowerCase().contains(searchString))
						rows.add(RecyclerViewRow.wrap(BusinessRowType.BUSINESS, jsonObject));
					else
					{
						JSONArray tags = jsonObject.optJSONArray("tags");
						if (tags != null)
						{
							for (int j = 0; j < tags.length(); j++)
							{
								String t = tags.optString(j, "");
								if (t.toLowerCase().contains(searchString))
								{
									rows.add(RecyclerViewRow.wrap(BusinessRowType.BUSINESS, jsonObject));
									break;
								}
							}
						}
					}
				}
			}
			catch (JSONException e)
			{
				// A malformed entry ends the scan; the matches found so far are returned.
				PLLog.printStackTrace(e);
			}
			return rows;
		}

		/**
		 * AsyncTask skips this method for a cancelled task, so a superseded search never replaces
		 * the list.
		 */
		@Override
		protected void onPostExecute(List<RecyclerViewRow<BusinessRowType>> results)
		{
			if (results == null)
				showError(getString(R.string.unable_to_retrieve, "search results"));
			else
			{
				// Replacing the rows of the shared adapter and reattaching it shows the new
				// results.
				searchResultsAdapter.setRows(results);
				setAdapter(searchResultsAdapter);
			}
			showLoading(false);
		}
	}

	/**
	 * Ordinals double as RecyclerView view types, and both getItemViewType and onCreateViewHolder
	 * rely on that mapping.
	 */
	private enum BusinessRowType
	{HEADER, BUSINESS}
}
