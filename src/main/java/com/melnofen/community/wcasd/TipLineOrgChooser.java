/*
 * Lets the user choose an organization and returns it, together with its id, as the activity
 * result. Organization loading starts in onCreate; when organizationsLoaded arrives, the list
 * adapter is created and the loading indicator is hidden. A search action in the menu, offered
 * once that adapter exists, filters it as the text changes and restores the full list when it is
 * collapsed.
 */
package com.melnofen.community.wcasd;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import java.util.List;

import net.dorrilin.common.OrganizationRecyclerViewAdapter;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.RecyclerViewRow;

public class TipLineOrgChooser extends PLRecyclerViewActivity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {
	/**
	 * Assigned only in organizationsLoaded; the row, filter and collapse handlers all read it.
	 */
	private OrganizationRecyclerViewAdapter organizations;

	@Override
	protected String getAnalyticsViewTitle() {
		return "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(PLUtil.getOrgLabel(false));
		setEmptyText(R.string.no_results);
		// Leaving without a choice reports cancel.
		setResult(RESULT_CANCELED);
		showLoading(true);

		// The tag must match the one cancelled in onDestroy.
		Organization.loadOrganizationsWithCompletion("TipLineOrgChooser", this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.searchview, menu);

		MenuItem searchItem = menu.findItem(R.id.menu_search);
		if (searchItem != null) {
			searchItem.setVisible(organizations != null);
			searchItem.setOnActionExpandListener(this);
			SearchView searchView = (SearchView)searchItem.getActionView();
			searchView.setOnQueryTextListener(this);
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		Organization.cancelOrgLoadedCallback("TipLineOrgChooser");
		super.onDestroy();
	}

	@Override
	public void onItemSelected(RecyclerView listView, RecyclerView.ViewHolder listItemView, int position, long id) {
		RecyclerViewRow<OrganizationRecyclerViewAdapter.RowType> row = organizations.getRow(position);
		// Only organization rows end the chooser; selecting any other row type does nothing.
		if (row.type == OrganizationRecyclerViewAdapter.RowType.ORGANIZATION) {
			Intent intent = new Intent();
			Organization org = (Organization)row.data;
			// Returns both the organization object and its id.
			intent.putExtra("org", org);
			intent.putExtra("orgID", org.getId());
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Collapsing the search action restores the unfiltered list.
		organizations.resetFilter();

		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard left open by the search field.
		imm.hideSoftInputFromWindow(item.getActionView().getWindowToken(), 0);
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.search_field:
				ActionBar actionBar = getActionBar();
				if (actionBar != null)
					actionBar.setIcon(R.drawable.plmark);
				item.getActionView().requestFocus();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		organizations.getFilter().filter(newText);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting filters the same way as typing.
		return onQueryTextChange(query);
	}

	@Override
	public void organizationsLoaded(@Nullable List<Organization> orgs) {
		// Replaces the loading state with the list once organizations are loaded, and rebuilds the
		// menu to offer the search.
		setAdapter(organizations = new OrganizationRecyclerViewAdapter(null));
		showLoading(false);
		invalidateOptionsMenu();
	}
}
