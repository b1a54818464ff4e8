/*
 * Shows the organizations of one directory as a grouped list and lets the user search it, matching
 * organization names on the device and looking up accounts over the network. onCreate reads the
 * directory id and either forwards to a single-organization screen and finishes, or starts
 * loadDirectory; directoryLoaded stores the directory and requests organizations, and
 * organizationsLoaded turns them into rows for the adapter. Each keystroke in the search box
 * restarts a 500 ms Timer whose expiry runs a DirectorySearchTask, which publishes interim rows
 * and then final rows as the adapter's filter results. The orgs list built in organizationsLoaded
 * is the list the search task reads on its background thread, and an "ORGS_UPDATED" broadcast
 * triggers a reload.
 */
package com.melnofen.community.wcasd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.AllStatusRow;
import net.dorrilin.common.FilterableRecyclerViewAdapter;
import net.dorrilin.common.OrganizationAccountList;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.AlertTrigger;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.Predicate;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Directory
		extends PLRecyclerViewActivity
		implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener
{

	/**
	 * Set to true in onResume and to false in onPause, so it is true only while this activity is
	 * in the foreground.
	 */
	public static boolean isOnScreen = false;

	private DirectoryAdapter adapter;
	/**
	 * Stays null until directoryLoaded runs; the options menu, the search timer and
	 * organizationsLoaded all depend on it being set.
	 */
	private net.dorrilin.common.model.Directory directory;
	/**
	 * Holds 0 when the intent has no "extraID" extra, and onCreate then stops before creating the
	 * adapter.
	 */
	private int directoryID;

	private DirectoryChangedReceiver mBroadcastReceiver;

	/**
	 * Rebuilt by organizationsLoaded in group order; an organization in the user's own set appears
	 * once, while any other organization appears once for each group that lists it.
	 */
	private List<Organization> orgs = new ArrayList<>();
	/**
	 * At most one search is kept at a time; onQueryTextChange cancels the running task and the
	 * pending timer before it schedules new ones.
	 */
	private DirectorySearchTask searchTask;
	private Timer searchTimer;



	/**
	 * Looks up only the views that the row type's layout has, so fields for views a layout lacks
	 * stay null and must not be touched when binding that type.
	 */
	private class DirectoryViewHolder
			extends PLHeaderItemRecyclerViewHolder<DirectoryRow>
	{
		public NetworkImageView  imageView;
		public TextView          line1;
		public TextView          line2;



		public DirectoryViewHolder(View itemView, DirectoryRowType type)
		{
			super(itemView);
			switch (type)
			{
				case ORG_STATUS:
				case ACCOUNT:
					this.imageView = (NetworkImageView) itemView.findViewById(R.id.image);
					// ORG_STATUS rows get the organization placeholder and ACCOUNT rows get the
					// account placeholder, both while loading and when the image fails to load.
					this.imageView.setDefaultImageResId(type == DirectoryRowType.ORG_STATUS ? R.drawable.organization_default : R.drawable.account_default);
					this.imageView.setErrorImageResId(type == DirectoryRowType.ORG_STATUS ? R.drawable.organization_default : R.drawable.account_default);
					this.line1 = (TextView) itemView.findViewById(android.R.id.text1);
					this.line2 = (TextView) itemView.findViewById(android.R.id.text2);
					break;
				case ORG:
					this.imageView = (NetworkImageView) itemView.findViewById(R.id.image);
					this.imageView.setDefaultImageResId(R.drawable.organization_default);
					this.imageView.setErrorImageResId(R.drawable.organization_default);
					this.line1 = (TextView) itemView.findViewById(android.R.id.text1);
					break;
				case HEADER:
				case ALL_STATUS:
				case TEXT:
					// These layouts are inflated from new_list_header or new_list_row_wrap in
					// onCreateViewHolder, and their root view is itself the TextView.
					this.line1 = (TextView) itemView;
					break;
				default:
					break;
			}
		}



		@NonNull
		@Override
		protected PLRecyclerViewAdapter<DirectoryRow, ?> getAdapter()
		{
			return (DirectoryAdapter) Directory.this.getAdapter();
		}



		@Override
		protected boolean rowIsHeader(@NonNull DirectoryRow row)
		{
			return row.type == DirectoryRowType.HEADER;
		}
	}

	/**
	 * Pairs a row type with its payload; each typed getter returns null unless the row has the
	 * matching type, so callers check type first.
	 */
	private static class DirectoryRow
			extends RecyclerViewRow<DirectoryRowType>
	{

		protected DirectoryRow(@NonNull DirectoryRowType type, @Nullable Object data)
		{
			super(type, data);
		}



		public JSONObject getAccountObj()
		{
			return type == DirectoryRowType.ACCOUNT ? (JSONObject) data : null;
		}



		public AllStatusRow getAllStatusRow()
		{
			return type == DirectoryRowType.ALL_STATUS ? (AllStatusRow) data : null;
		}



		public CharSequence getHeader()
		{
			return type == DirectoryRowType.HEADER ? (CharSequence) data : null;
		}



		public Organization getOrg()
		{
			// ORG and ORG_STATUS rows both carry an Organization; they differ only in whether a
			// status line is shown.
			return (type == DirectoryRowType.ORG || type == DirectoryRowType.ORG_STATUS) ? (Organization) data : null;
		}



		public CharSequence getText()
		{
			return type == DirectoryRowType.TEXT ? (CharSequence) data : null;
		}



		@NonNull
		public static DirectoryRow accountRow(@NonNull JSONObject account)
		{
			return new DirectoryRow(DirectoryRowType.ACCOUNT, account);
		}



		@NonNull
		public static DirectoryRow allStatusRow(@NonNull String status,
		                                        @Nullable String statusDescription,
		                                        @Nullable String statusStartTime)
		{
			return new DirectoryRow(DirectoryRowType.ALL_STATUS,
					new AllStatusRow(status, statusDescription, statusStartTime));
		}



		@NonNull
		public static DirectoryRow headerRow(@NonNull CharSequence header)
		{
			return new DirectoryRow(DirectoryRowType.HEADER, header);
		}



		@NonNull
		public static DirectoryRow orgRow(@NonNull Organization org)
		{
			return new DirectoryRow(DirectoryRowType.ORG, org);
		}



		/**
		 * Keeps the order of the input list, one ORG row per organization.
		 */
		@NonNull
		public static List<DirectoryRow> orgRows(@NonNull List<Organization> orgs)
		{
			List<DirectoryRow> rows = new ArrayList<>();
			for (Organization org : orgs)
			{
				rows.add(orgRow(org));
			}
			return rows;
		}



		@NonNull
		public static DirectoryRow orgStatusRow(@NonNull Organization org)
		{
			return new DirectoryRow(DirectoryRowType.ORG_STATUS, org);
		}



		@NonNull
		public static DirectoryRow textRow(@NonNull CharSequence text)
		{
			return new DirectoryRow(DirectoryRowType.TEXT, text);
		}
	}

	/**
	 * onCreateViewHolder turns the view type back into a constant with values()[viewType], so the
	 * view type must be this enum's ordinal and reordering the constants changes that mapping.
	 */
	private enum DirectoryRowType
	{
		HEADER, ORG, ALL_STATUS, ORG_STATUS, ACCOUNT, TEXT
	}


	private class DirectoryAdapter
			extends FilterableRecyclerViewAdapter<DirectoryRow, DirectoryViewHolder>
	{

		@Override
		public boolean isHeaderRow(DirectoryRow row)
		{
			return row.type == DirectoryRowType.HEADER;
		}



		@Override
		public void onBindViewHolder(Directory.DirectoryViewHolder holder, int position)
		{
			DirectoryRow row = getRow(position);

			// The row type decides which getter is safe to call and which holder fields exist,
			// following the same grouping as the holder constructor.
			if (row.type == DirectoryRowType.HEADER)
			{
				holder.line1.setText(row.getHeader());
			}
			else if (row.type == DirectoryRowType.TEXT)
			{
				holder.line1.setText(row.getText());
			}
			else if (row.type == DirectoryRowType.ALL_STATUS)
			{
				AllStatusRow allStatusRow = row.getAllStatusRow();
				holder.line1.setText(Organization.getStatusText(allStatusRow.status, allStatusRow.statusDescription, allStatusRow.statusStartTime, true));
			}
			else if (row.type == DirectoryRowType.ORG_STATUS || row.type == DirectoryRowType.ORG)
			{
				Organization org = row.getOrg();
				holder.line1.setText(org.getName());

				if (row.type == DirectoryRowType.ORG_STATUS)
				{
					// Only ORG_STATUS rows have a second line; ORG rows use the one-line layout
					// where line2 is null.
					holder.line2.setText(Organization.getStatusText(org.getStatusName()));
				}

				String path = org.getThumbnail();
				holder.imageView.setImageUrl(path, NetworkUtil.getInstance().getImageLoader());
			}
			else if (row.type == DirectoryRowType.ACCOUNT)
			{
				JSONObject account = row.getAccountObj();
				holder.line1.setText(account.optString("sortName"));

				String secondLine;
				// For example, title "Teacher" and orgName "North" give "Teacher (North)"; with no
				// valid title the line is just "North".
				if (PLUtil.validateString(account.optString("title")))
				{
					secondLine = account.optString("title") + " (" + account.optString("orgName") + ")";
				}
				else
				{
					secondLine = account.optString("orgName");
				}
				// An empty second line is hidden with GONE so the row collapses to one line, and a
				// later bind of a recycled holder makes it visible again.
				if (secondLine.length() > 0)
				{
					holder.line2.setVisibility(View.VISIBLE);
					holder.line2.setText(secondLine);
				}
				else
				{
					holder.line2.setVisibility(View.GONE);
				}

				String path = account.optString("thumbnail");
				holder.imageView.setImageUrl(path, NetworkUtil.getInstance().getImageLoader());
			}
		}



		@Override
		public Directory.DirectoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// The viewType is taken as an ordinal of DirectoryRowType.
			DirectoryRowType rowType = DirectoryRowType.values()[viewType];
			View v;
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			switch (rowType)
			{
				case ORG_STATUS:
				case ACCOUNT:
					v = inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, parent, false);
					break;
				case ORG:
					v = inflater.inflate(R.layout.new_list_row_oneline_leftimage_nopad, parent, false);
					break;
				case HEADER:
					v = inflater.inflate(R.layout.new_list_header, parent, false);
					break;
				case TEXT:
				case ALL_STATUS:
					v = inflater.inflate(R.layout.new_list_row_wrap, parent, false);
					break;
				default:
					PLLog.error("Unexpected row type: " + rowType);
					return null;
			}
			return new DirectoryViewHolder(v, rowType);
		}



		@Override
		protected void onFilterUpdated()
		{
			// Shows the loading indicator while a search is running and hides it when filtering
			// stops.
			Directory.this.showLoading(isCurrentlyFiltering());
		}
	}



	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Directory";
	}



	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A missing extra reads as 0, which leaves adapter null and starts no loading.
		directoryID = getIntent().getIntExtra("extraID", 0);
		if (directoryID == 0)
		{
			PLLog.error("directory id can not be 0");
		}
		else
		{
			adapter = new DirectoryAdapter();
			setAdapter(adapter);

			JSONObject directoryInfo = null;
			try
			{
				// The stored setting maps directory ids, as strings, to info objects;
				// getJSONObject throws when the id is absent, the catch below logs it, and then
				// nothing is loaded.
				JSONObject info = SettingsManager.getJsonObject(Setting.DirectoryInfo);
				if (info != null)
				{
					directoryInfo = info.getJSONObject(String.valueOf(directoryID));
				}
				// A missing "hasMultipleOrgs" counts as true, so only an explicit false takes the
				// single-organization path.
				if (directoryInfo != null && !directoryInfo.optBoolean("hasMultipleOrgs", true))
				{
					// There is only one organization. Decide if we need to show the account list or
					// organization view.
					if ("ORG".equals(directoryInfo.getString("type")))
					{
						Intent i = new Intent(Directory.this, OrganizationInfo.class);
						i.putExtra("orgID", directoryInfo.getInt("orgID"));
						i.putExtra("title", getTitle());
						i.putExtra("directoryID", directoryID);
						startActivity(i);
					}
					else
					{
						Intent i = new Intent(Directory.this, OrganizationAccountList.class);
						i.putExtra("orgID", directoryInfo.getInt("orgID"));
						i.putExtra("directoryID", directoryID);
						i.putExtra("title", getTitle());
						startActivity(i);
					}
					// Finishing means Back from the forwarded screen skips this list.
					finish();
				}
				else
				{
					// The receiver is registered only on this path, after loading has started.
					showLoading(true);
					loadDirectory(directoryID);

					mBroadcastReceiver = new DirectoryChangedReceiver();
					PLUtil.registerReceiver(mBroadcastReceiver, "ORGS_UPDATED");
				}
			}
			catch (JSONException e)
			{
				PLLog.printStackTrace(e);
			}
		}
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// The menu, and with it the search item, appears only after directoryLoaded has stored the
		// directory and called invalidateOptionsMenu.
		if (directory != null)
		{
			getMenuInflater().inflate(R.menu.menu_directory, menu);
		}

		MenuItem searchItem = menu.findItem(R.id.menu_search);
		if (searchItem != null)
		{
			searchItem.setOnActionExpandListener(Directory.this);
			SearchView searchView = (SearchView) searchItem.getActionView();
			searchView.setOnQueryTextListener(Directory.this);
		}

		return true;
	}



	@Override
	protected void onDestroy()
	{
		// The "Directory" tag matches the one passed to loadOrganizationsWithCompletion, so a late
		// organization load doesn't call back into a destroyed activity.
		Organization.cancelOrgLoadedCallback("Directory");
		PLUtil.unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}



	@Override
	public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int position, long id)
	{
		// Header, text and all-status rows match no case below, so tapping them does nothing.
		DirectoryRow row = ((Directory.DirectoryAdapter) recyclerView.getAdapter()).getRow(position);
		switch (row.type)
		{
			case ORG_STATUS:
			case ORG:
				Organization organization = row.getOrg();
				// Org directories pass the whole Organization to the info screen; other
				// directories open the organization's account list by id, titled with its name.
				if (directory.isOrgDirectory())
				{
					Intent intent = new Intent(Directory.this, OrganizationInfo.class);
					intent.putExtra("org", organization);
					intent.putExtra("directoryID", directoryID);
					startActivity(intent);
				}
				else
				{
					Intent intent = new Intent(Directory.this, OrganizationAccountList.class);
					intent.putExtra("orgID", organization.getId());
					intent.putExtra("directoryID", directoryID);
					intent.putExtra("title", organization.getName());
					startActivity(intent);
				}
				break;
			case ACCOUNT:
				JSONObject account = row.getAccountObj();
				Intent i = new Intent(Directory.this, AccountInfo.class);
				i.putExtra("accountID", account.optInt("accountID"));
				i.putExtra("inDirectory", true);
				startActivity(i);
				break;
		}
	}



	@Override
	public boolean onMenuItemActionCollapse(MenuItem item)
	{
		// Closing the search view restores the full list and clears any loading indicator left by
		// an unfinished search.
		adapter.resetFilter();
		showLoading(false);
		return true;
	}



	@Override
	public boolean onMenuItemActionExpand(MenuItem item)
	{
		return true;
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.menu_refresh:
				// Menu refresh clears the organizations' update time too, unlike the
				// broadcast-triggered reload.
				reloadDirectory(true);
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}



	@Override
	protected void onPause()
	{
		isOnScreen = false;
		super.onPause();
	}



	@Override
	public boolean onQueryTextChange(final String constraint)
	{
		PLLog.debug("onQueryTextChange: " + constraint);

		// cancel previous timer
		if (searchTimer != null)
		{
			searchTimer.cancel();
		}
		if (PLUtil.asyncTaskIsRunning(searchTask))
		{
			searchTask.cancel(true);
		}

		// When the directory is not loaded or validateString rejects the text, the full list is
		// restored straight away with no search.
		if (directory != null && PLUtil.validateString(constraint))
		{
			searchTimer = new Timer();
			searchTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// The Timer fires on its own thread, so the AsyncTask is created and executed
					// on the UI thread, as AsyncTask requires.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							searchTask = new DirectorySearchTask(constraint);
							PLUtil.executePooledAsyncTask(searchTask);
						}
					});
				}
			}, 500);
		}
		else
		{
			adapter.resetFilter();
		}
		return true;
	}



	@Override
	public boolean onQueryTextSubmit(String query)
	{
		return true;
	}



	@Override
	protected void onResume()
	{
		super.onResume();
		isOnScreen = true;
	}



	@Override
	public void organizationsLoaded(@Nullable List<Organization> _orgs)
	{
		// Both orgs and the row list are rebuilt from scratch, so this call replaces everything
		// from a previous load.
		orgs = new ArrayList<>();
		List<DirectoryRow> rows = new ArrayList<>();

		// Indexing by id lets each group's organizationIDs be resolved; ids without a loaded
		// organization are skipped and not counted.
		Map<Integer, Organization> orgMap = new HashMap<>();
		if (_orgs != null)
		{
			for (Organization org : _orgs)
			{
				orgMap.put(org.getId(), org);
			}
		}
		Set<Integer> myOrgIDsSet = SettingsManager.getIntegerSet(Setting.MyOrgs);
		Set<Integer> foundOrgIDsSet = new HashSet<>();
		List<Organization> myOrgs = new ArrayList<>();

		JSONArray orgGroups = directory.getOrgGroups();
		boolean statusIsCommon = true;
		String commonStatus = "";
		String commonStatusDescription = null;
		String commonStatusStartTime = null;
		List<Organization> orgsWithStatus = new ArrayList<>();
		int totalOrgCount = 0;

		try
		{
			for (int i = 0; i < orgGroups.length(); i++)
			{
				List<Organization> orgGroupOrgs = new ArrayList<>();
				JSONObject orgGroup = orgGroups.getJSONObject(i);
				JSONArray orgIDsArray = orgGroup.optJSONArray("organizationIDs");
				// A group with no organizationIDs array gives null here and lists no orgs.
				for (int j = 0; orgIDsArray != null && j < orgIDsArray.length(); j++)
				{
					int orgID = orgIDsArray.getInt(j);
					Organization organization = orgMap.get(orgID);
					if (organization != null)
					{
						// totalOrgCount and orgsWithStatus both count each appearance, so an
						// organization listed in two groups counts twice in each and the
						// comparison below stays consistent.
						totalOrgCount++;
						if (myOrgIDsSet.contains(orgID))
						{
							// foundOrgIDsSet keeps the user's own organizations from repeating
							// when several groups list them.
							if (!foundOrgIDsSet.contains(orgID))
							{
								myOrgs.add(organization);
								foundOrgIDsSet.add(orgID);
								orgs.add(organization);
							}
						}
						else
						{
							orgGroupOrgs.add(organization);
							orgs.add(organization);
						}

						if (PLUtil.validateString(organization.getStatusName()))
						{
							// The first organization with a status sets the common status,
							// description and start time; any later different status name clears
							// statusIsCommon.
							if (!PLUtil.validateString(commonStatus))
							{
								commonStatus = organization.getStatusName();
								commonStatusDescription = organization.getStatusDescription();
								commonStatusStartTime = organization.getStatusStartTime();
							}
							if (!commonStatus.equals(organization.getStatusName()))
							{
								statusIsCommon = false;
							}
							orgsWithStatus.add(organization);
						}
					}
				}
				// A group whose organizations all belong to the user, or have no loaded match,
				// gets no header.
				if (!orgGroupOrgs.isEmpty())
				{
					rows.add(DirectoryRow.headerRow(orgGroup.getString("name")));
					rows.addAll(DirectoryRow.orgRows(orgGroupOrgs));
				}
			}

			if (!myOrgs.isEmpty())
			{
				// Inserting at index 0 puts the user's own organizations, then their header, above
				// all groups.
				rows.addAll(0, DirectoryRow.orgRows(myOrgs));
				rows.add(0, DirectoryRow.headerRow(getString(R.string.My_placeholder, PLUtil.getOrgLabel(true))));
			}

			if (!orgsWithStatus.isEmpty())
			{
				// When every counted appearance has the same status, one all-status row replaces
				// per-organization rows; for example A and B both "Closed" give [all-status
				// Closed, My header, A, group header, B].
				if (orgsWithStatus.size() >= totalOrgCount && statusIsCommon)
				{
					rows.add(0, DirectoryRow.allStatusRow(commonStatus, commonStatusDescription, commonStatusStartTime));
				}
				else
				{
					List<DirectoryRow> rowsWithStatus = new ArrayList<>();
					for (Organization o : orgsWithStatus)
					{
						rowsWithStatus.add(DirectoryRow.orgStatusRow(o));
					}
					// Otherwise each organization with a status gets its own row under a status
					// header, placed above everything else.
					rows.addAll(0, rowsWithStatus);
					rows.add(0, DirectoryRow.headerRow(getString(R.string.Organization_Status, PLUtil.getOrgLabel(false))));
				}
			}
		}
		catch (JSONException e)
		{
			// Rows built before the exception are still shown, without the sections that would
			// have been prepended after it.
			PLLog.printStackTrace(e);
		}

		// arrange rows
		adapter.setRows(rows);

		showLoading(false);

		// Org status change notifications are removed once the statuses have been shown here.
		ActiveNotification.deleteNotificationsWithType(AlertTrigger.AlertType.OrgStatusChange);
	}



	/**
	 * Clears the stored update time for this directory, and for organizations when reloadOrgs is
	 * true, then shows loading and loads again.
	 */
	private void reloadDirectory(boolean reloadOrgs)
	{
		if (reloadOrgs)
		{
			PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.SCHOOLS);
		}
		PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.DIRECTORY, directoryID);
		showLoading(true);
		loadDirectory(directoryID);
	}



	private class DirectoryChangedReceiver
			extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Reloads the directory without clearing the organizations' update time.
			reloadDirectory(false);
		}
	}



	@Override
	public void showLoading(boolean loading)
	{
		// The second argument tells the base class whether rows are already shown; adapter is null
		// when onCreate had no directory id.
		super.showLoading(loading, adapter != null && adapter.getItemCount() > 0);
	}



	/**
	 * Runs after loadDirectory; the organization load started here ends in organizationsLoaded,
	 * and rebuilding the menu adds the search and refresh items.
	 */
	@Override
	protected void directoryLoaded(net.dorrilin.common.model.Directory _directory)
	{
		directory = _directory;
		Organization.loadOrganizationsWithCompletion("Directory", this);
		invalidateOptionsMenu();
	}



	private class DirectorySearchTask
			extends AsyncTask<Void, List<DirectoryRow>, List<DirectoryRow>>
	{

		final String constraint;



		DirectorySearchTask(@NonNull String constraint)
		{
			// Matching uses the lower-cased, trimmed text, so " AB " is searched as "ab" and its
			// length counts as 2.
			this.constraint = constraint.toLowerCase().trim();
		}



		@Override
		@NonNull
		protected List<DirectoryRow> doInBackground(Void... params)
		{
			PLLog.debug("Initiating search for \"" + constraint + "\".");

			// build list of initial results
			List<DirectoryRow> rows = new ArrayList<>();
			// Organization names match by case-insensitive substring; the sorted list mixes String
			// headers and Organization entries, which the loop turns into rows.
			List<Object> sortedOrgs = Organization.getSortedOrgListFromOrgs(PLUtil.filter(orgs, new Predicate<Organization>()
			{
				@Override
				public boolean apply(Organization org)
				{
					return org.getName().toLowerCase().contains(DirectorySearchTask.this.constraint);
				}
			}));
			for (Object obj : sortedOrgs)
			{
				if (obj instanceof String)
				{
					rows.add(DirectoryRow.headerRow((String) obj));
				}
				else if (obj instanceof Organization)
				{
					rows.add(DirectoryRow.orgRow((Organization) obj));
				}
			}

			// Text shorter than 2 characters gives only local organization matches plus a prompt,
			// and no network request is made.
			if (constraint.length() < 2)
			{
				rows.add(DirectoryRow.headerRow(getString(R.string.search_results)));
				rows.add(DirectoryRow.textRow(getString(R.string.Please_enter_at_least_2_characters)));
			}
			else
			{
				// report intermediate results
				List<DirectoryRow> intermediateResults = PLUtil.newArrayList(rows);
				intermediateResults.add(DirectoryRow.headerRow(getString(R.string.search_results)));
				intermediateResults.add(DirectoryRow.textRow(getString(R.string.searching_accounts)));
				//noinspection unchecked
				publishProgress(intermediateResults);

				// start network search
				ApiJsonObjectRequest request = net.dorrilin.common.Api.DirectorySearchAccounts(
						constraint,
						directory,
						new VolleyFuture()
				);
				// This blocks the background thread until the request ends; null means cancelled
				// or failed, and only the organization matches are returned.
				JSONObject searchResults = request.getOrNull();
				if (searchResults != null)
				{
					JSONArray roleGroups = searchResults.optJSONArray("roleGroups");
					// A missing or rejected roleGroups array gives a "no results" section.
					if (!PLUtil.validateJsonArray(roleGroups))
					{
						rows.add(DirectoryRow.headerRow(getString(R.string.search_results)));
						rows.add(DirectoryRow.textRow(getString(R.string.no_results)));
					}
					else
					{
						for (int i = 0; i < roleGroups.length(); i++)
						{
							JSONObject group = roleGroups.optJSONObject(i);
							if (group != null)
							{
								String roleName = group.optString("roleName");
								// Each role group becomes a header followed by its accounts, even
								// if it has no valid accounts array.
								rows.add(DirectoryRow.headerRow(roleName));
								JSONArray accounts = group.optJSONArray("accounts");
								if (PLUtil.validateJsonArray(accounts))
								{
									for (int j = 0; j < accounts.length(); j++)
									{
										JSONObject info = accounts.optJSONObject(j);
										rows.add(DirectoryRow.accountRow(info));
									}
								}
							}
						}
					}
					// Only the first page is shown; a positive nextPage adds a "more matches" text
					// row.
					if (searchResults.optInt("nextPage") > 0)
					{
						rows.add(DirectoryRow.textRow(getString(R.string.more_matches)));
					}
				}
				else
				{
					PLLog.debug("Search for \"" + constraint + "\" cancelled or failed.");
				}
			}
			return rows;
		}



		@Override
		protected void onCancelled(List<DirectoryRow> directoryRows)
		{
			super.onCancelled(directoryRows);
			// After cancel, AsyncTask calls this and not onPostExecute, so results of a replaced
			// search never reach the adapter.
			PLLog.debug("Search for \"" + constraint + "\" cancelled.");
		}



		@Override
		protected void onPostExecute(List<DirectoryRow> objects)
		{
			super.onPostExecute(objects);
			PLLog.debug("Results for \"" + constraint + "\" received.");
			adapter.setFilterResults(constraint, objects);
		}



		@Override
		protected void onPreExecute()
		{
			// Marking the adapter as filtering and calling onFilterUpdated shows the loading
			// indicator before the search starts.
			adapter.setCurrentlyFiltering(true);
			adapter.onFilterUpdated();
		}



		@Override
		@SafeVarargs
		protected final void onProgressUpdate(List<DirectoryRow>... values)
		{
			super.onProgressUpdate(values);
			// The extra true marks these as the interim results published from doInBackground,
			// unlike the final set passed in onPostExecute.
			adapter.setFilterResults(constraint, values[0], true);
		}
	}
}
