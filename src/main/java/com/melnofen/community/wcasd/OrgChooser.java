/*
 * Lets the user pick one organization from a searchable list and returns the choice to the calling
 * activity. onCreate shows a loading state, marks the result canceled and starts an organization
 * load tagged "OrgChooser"; organizationsLoaded later fills the adapter, optionally restricted by
 * a setting named in the intent, and rebuilds the menu. Search text flows from the SearchView
 * listeners into the adapter's filter, and onFilterUpdated keeps the spinner in step with
 * filtering. A tap on an organization row puts the organization and its id in the result and
 * finishes.
 */
package com.melnofen.community.wcasd;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.OrganizationRecyclerViewAdapter;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.RecyclerViewRow;

public class OrgChooser extends PLRecyclerViewActivity
	implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener,
	OrganizationRecyclerViewAdapter.Delegate
{
	/**
	 * Intent extra naming a setting key whose stored integer list limits which organization ids
	 * are shown.
	 */
	public static final	String		FILTER_ORGS_BY_SETTING = "orgIdFilterSetting";


	//	 controls state
	private OrganizationRecyclerViewAdapter	organizations;


	@Override
	protected String getAnalyticsViewTitle() { return ""; }


	//	communicate with the UI


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Callers can supply a title; otherwise the app's organization label is used.
		String title = getIntent().getStringExtra("title");
		if (title == null)
		{
			title = PLUtil.getOrgLabel(false);
		}
		setTitle(title);

		setEmptyText(R.string.no_results);
		organizations = new OrganizationRecyclerViewAdapter();
		setAdapter(organizations);
		// The default result is canceled, so leaving without picking a row reports no choice.
		setResult(Activity.RESULT_CANCELED);
		showLoading(true);

		//	let's prefetch our organizations while we create our data
		Organization.loadOrganizationsWithCompletion("OrgChooser", this);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels by the same tag used in onCreate, so organizationsLoaded is not delivered to a
		// destroyed activity.
		Organization.cancelOrgLoadedCallback("OrgChooser");

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		//	finish initing UI
		if (organizations != null )
		{
			//	add our searchview
			getMenuInflater().inflate(R.menu.searchview, menu);
			MenuItem miSearch = menu.findItem(R.id.menu_search);
			if (miSearch != null)
			{
				miSearch.setOnActionExpandListener(this);
				SearchView searchView = (SearchView)miSearch.getActionView();
				if (searchView != null)
				{
					searchView.setOnQueryTextListener(this);
				}
			}
		}
		return true;
	}
	@Override
	public void onFilterUpdated()
	{
		//	NOTE: if we are done loading, pre-filter we may display the
		//	preloading icon; need to remove that here
		showLoading(organizations.isCurrentlyFiltering());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;

		switch (item.getItemId())
		{
			case R.id.search_field:
				//	show an explicit icon in the action bar
				ActionBar ab = getActionBar();
				if (ab != null)
				{
					ab.setIcon(R.drawable.plmark);
				}

				View searchView = item.getActionView();
				searchView.requestFocus();

				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
							   int position, long id)
	{
		// Only rows of type ORGANIZATION return a result; taps on any other row type are ignored
		// and the chooser stays open.
		final RecyclerViewRow<OrganizationRecyclerViewAdapter.RowType> selectedRow = organizations.getRow(position);
		if (selectedRow.type == OrganizationRecyclerViewAdapter.RowType.ORGANIZATION)
		{
			Intent i = new Intent();
			Organization org = (Organization) selectedRow.data;
			// The result carries both the whole organization and its id under "orgID", so callers
			// can read either.
			i.putExtra("org", org);
			i.putExtra("orgID", org.getId());
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	}


	@Override
	public boolean onQueryTextSubmit(String query)
	{
		// Submitting is treated the same as typing, so the list is filtered on every keystroke and
		// on submit.
		return onQueryTextChange(query);
	}
	@Override
	public boolean onQueryTextChange(String query)
	{
		organizations.getFilter().filter(query);
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item)
	{
		// Returning true lets the search item expand.
		return true;
	}
	@Override
	public boolean onMenuItemActionCollapse(MenuItem item)
	{
		//	reset the filter
		organizations.resetFilter();

		//	close OSK
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(item.getActionView().getWindowToken(), 0);

		return true;
	}


	@Override
	public void organizationsLoaded(@Nullable List<Organization> orgs)
	{
		// The orgs argument is not used; the adapter reads its data through the prepared query or,
		// when that is null, without a restriction.
		final PreparedQuery<Organization> filter;

		//	optionally restrict the list to the org IDs stored in a setting
		String filterBySetting = getIntent().getStringExtra(FILTER_ORGS_BY_SETTING);
		if (filterBySetting != null)
		{
			// For example, if the setting stores [3, 7], the query prepared below selects
			// organizations whose _id is 3 or 7.
			final List<Integer> orgIDs = SettingsManager.getIntegerList(Setting.fromKey(filterBySetting));
			filter = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<PreparedQuery<Organization>>() {
				@Nullable
				@Override
				public PreparedQuery<Organization> databaseTransaction(@NonNull Data db) throws SQLException {
					QueryBuilder<Organization, ?> query = db.getOrganizations().queryBuilder();
					return query.where().in("_id", orgIDs).prepare();
				}
			});
		} else {
			filter = null;
		}

		// A null filter means no id restriction is applied.
		organizations.setOrganizations(filter);
		showLoading(false);
		invalidateOptionsMenu();
	}

}
