/*
 * Lets the user pick a sports link of the kind named by the "type" intent extra and returns that
 * link's id as the activity result. After organizations load, LoadOrganizationInfo builds a list
 * of recently chosen links followed by the organizations that have links of this type. Choosing an
 * organization runs LoadSourceInfo, which swaps in a flat list of that organization's links.
 * Choosing a link from either list records it as recent and finishes. Both tasks share
 * backgroundTask so onDestroy can cancel whichever is running. Network results are cached in
 * settings and the database, and are fetched again only when the resource is stale.
 */
package com.melnofen.community.wcasd;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Link;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class SportsPageSelector extends PLRecyclerViewActivity {
	/**
	 * Row kinds in the organization list; onCreateViewHolder reads a view type back as one of
	 * these ordinals.
	 */
	private enum RowType { HEADER, LINK, ORGANIZATION }

	/**
	 * The single task in flight; each task clears it in onPostExecute, and onDestroy cancels it
	 * without interrupting.
	 */
	private AsyncTask backgroundTask;
	private String mType;
	/**
	 * Key for the ordered list of recently chosen link ids, built from mType in onCreate.
	 */
	private Setting mTypeRecentSetting;
	/**
	 * Key for the cached list of organization ids that have links of this type.
	 */
	private Setting mTypeSetting;
	/**
	 * Kept after LoadOrganizationInfo builds it, so onBackPressed can put it back over a
	 * per-organization link list.
	 */
	private OrganizationListAdapter organizations;

	@Override
	protected String getAnalyticsViewTitle() {
		return "SPORTSCORE".equals(mType) ? "Web View - Sports Score - Change" : "Web View - Sports Website - Change";
	}

	@Override
	public void onBackPressed() {
		// While the link list is showing, Back returns to the organization list; before
		// organizations exist, or when already on them, Back closes the screen.
		if (organizations != null && !organizations.equals(getAdapter()))
			setAdapter(organizations);
		else
			super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Leaving without a choice reports cancel; choosing a link later replaces this with the
		// link id.
		setResult(Activity.RESULT_CANCELED);

		mType = getIntent().getStringExtra("type");
		// For example, type "SPORTSCORE" gives the keys "SPORTSCORE_orgs" and "SPORTSCORE_recent".
		mTypeSetting = Setting.fromKey(mType+"_orgs");
		mTypeRecentSetting = Setting.fromKey(mType+"_recent");

		// organizationsLoaded is called back under this tag, and onDestroy cancels the callback
		// with the same tag.
		Organization.loadOrganizationsWithCompletion("SportsPageSelector", this);
	}

	@Override
	protected void onDestroy() {
		Organization.cancelOrgLoadedCallback("SportsPageSelector");
		if (backgroundTask != null)
			backgroundTask.cancel(false);
		super.onDestroy();
	}

	@Override
	public void onItemSelected(RecyclerView listView, RecyclerView.ViewHolder listItemView, int position, long id) {
		Link link = null;
		Organization org = null;
		// The adapter on screen decides how position is read: typed rows, where headers are
		// ignored, or plain links.
		if (listView.getAdapter() instanceof OrganizationListAdapter) {
			RecyclerViewRow<RowType> row = organizations.getRow(position);
			switch (row.type) {
				case LINK:
					link = (Link)row.data;
					break;

				case ORGANIZATION:
					org = (Organization)row.data;
					break;

				default:
					break;
			}
		} else if (listView.getAdapter() instanceof SourceListAdapter) {
			link = ((SourceListAdapter)listView.getAdapter()).getRow(position);
		}

		if (link != null) {
			// The link id itself is used as the result code rather than RESULT_OK.
			setResult(link.getId());
			// Recorded so the link appears in the recently viewed section the next time the list
			// is built.
			SettingsManager.addRecentInteger(mTypeRecentSetting, link.getId());
			finish();
		} else if (org != null) {
			// Stored so onDestroy can cancel it; the organization id is passed as the task's only
			// argument.
			backgroundTask = new LoadSourceInfo();
			PLUtil.executePooledAsyncTask(backgroundTask, org.getId());
		}
	}

	@Override
	public void organizationsLoaded(@Nullable List<Organization> orgs) {
		// The list passed in is not used; the task reads the organization ids from the network or
		// from settings.
		backgroundTask = new LoadOrganizationInfo().execute();
	}

	private class OrganizationListAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<RowType>, OrganizationListAdapter.ViewHolder> {
		class ViewHolder extends PLRecyclerViewHolder {
			/**
			 * Decides which text views are set: LINK rows use a two-line layout, and the other
			 * rows use a layout whose root is a single TextView.
			 */
			final RowType rowType;
			TextView text1, text2;

			ViewHolder(View itemView, RowType rowType) {
				super(itemView);
				this.rowType = rowType;
				switch (rowType) {
					case LINK:
						text1 = (TextView) itemView.findViewById(android.R.id.text1);
						text2 = (TextView) itemView.findViewById(android.R.id.text2);
						break;

					case ORGANIZATION:
					case HEADER:
						text1 = ((TextView) itemView);
						break;

					default:
						break;
				}
			}
		}

		/**
		 * @param rows The row data
		 */
		public OrganizationListAdapter(List<RecyclerViewRow<RowType>> rows) {
			super(rows);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			RecyclerViewRow<RowType> row = getRow(position);
			switch (row.type) {
				case LINK:
					Link l = (Link)row.data;
					// Each link row must carry its organization; LoadSourceInfo attaches it
					// through Link.fromJson.
					holder.text1.setText(l.getOrganization().getName());
					holder.text2.setText(l.getName());
					break;

				case ORGANIZATION:
					holder.text1.setText(((Organization)row.data).getName());
					break;

				case HEADER:
					// Header rows hold a string rather than a model object.
					holder.text1.setText((CharSequence)row.data);
					break;

				default:
					break;
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			ViewHolder holder;
			// The incoming viewType is read as a RowType ordinal.
			RowType rowType = PLUtil.enumFromOrdinal(viewType, RowType.class);
			switch (rowType) {
				case LINK:
					holder = new ViewHolder(inflater.inflate(R.layout.new_list_row_twoline, parent, false), rowType);
					break;

				case ORGANIZATION:
					holder = new ViewHolder(inflater.inflate(R.layout.new_list_row_oneline, parent, false), rowType);
					break;

				case HEADER:
					holder = new ViewHolder(inflater.inflate(R.layout.new_list_header, parent, false), rowType);
					break;

				default:
					holder = null;
					break;
			}

			return holder;
		}
	}

	private class SourceListAdapter extends PLRecyclerViewAdapter<Link, SourceListAdapter.ViewHolder> {
		class ViewHolder extends PLRecyclerViewHolder {
			TextView text;

			ViewHolder(View itemView) {
				super(itemView);
				text = (TextView)itemView;
			}
		}

		/**
		 * @param rows The row data
		 */
		public SourceListAdapter(List<Link> rows) {
			super(rows);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			Link row = getRow(position);
			holder.text.setText(row.getName());
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.new_list_row_oneline, parent, false));
		}
	}

	private class LoadSourceInfo extends AsyncTask<Integer, Void, SourceListAdapter> {
		@Override
		protected SourceListAdapter doInBackground(Integer... args) {
			// Per-fetch cache, so an organization id shared by many links is read from the
			// database only once.
			final SparseArray<Organization> cachedOrgs = new SparseArray<Organization>();
			final int orgID = args[0];
			return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<SourceListAdapter>() {
				@Nullable @Override
				public SourceListAdapter databaseTransaction(@NonNull Data db) throws SQLException {
					List<Link> linkRows = new ArrayList<>();
					// When stale, the organization's links of this type are fetched, saved and
					// listed; otherwise the links saved by earlier fetches are read back by
					// organization and type.
					if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.LINKS, mType, orgID)) {
						try {
							JSONArray jLinks = Api.LinksGet(mType.toUpperCase(), orgID, new VolleyFuture()).get();
							for (int i = 0; i < jLinks.length(); i++) {
								JSONObject jLink = jLinks.optJSONObject(i);
								// Each link is paired with the organization named in its own JSON,
								// which may differ from orgID.
								int linkOrgID = jLink.optInt("orgID");
								Organization linkOrg = cachedOrgs.get(linkOrgID);
								if (linkOrg == null) {
									linkOrg = db.getOrganizations().queryForId(linkOrgID);
									cachedOrgs.put(linkOrgID, linkOrg);
								}

								Link link = Link.fromJson(jLink, linkOrg);
								// Entries for which Link.fromJson returns null are left out of
								// both the list and the database.
								if (link != null) {
									linkRows.add(link);
									db.getLinks().createOrUpdate(link);
								}
							}

							// Marked fresh only after every link is saved; if the request throws,
							// the time is left unchanged and the next selection fetches again.
							PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.LINKS, mType, orgID);
						} catch (InterruptedException | ExecutionException e) {
							return null;
						}
					} else {
						linkRows = db.getLinks().queryBuilder().where().eq("organizationID", orgID).and().eq("type", mType).query();
					}

					return new SourceListAdapter(linkRows);
				}
			});
		}

		@Override
		protected void onPostExecute(SourceListAdapter adapter) {
			backgroundTask = null;
			// Replaces the organization list; onBackPressed restores it. A failed fetch leaves the
			// organization list up and says so.
			if (adapter != null)
				setAdapter(adapter);
			else
				showError(getString(R.string.unable_to_retrieve, "links"));
			showLoading(false);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground starts.
			showLoading(true);
		}
	}

	private class LoadOrganizationInfo extends AsyncTask<Void, Void, OrganizationListAdapter> {
		@Override
		protected OrganizationListAdapter doInBackground(Void... args) {
			List<Integer> orgIDs;
			// The organization id list is cached under mTypeSetting and fetched again only when
			// stale.
			if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.LINKS, "orgs", mType)) {
				orgIDs = new ArrayList<>();
				try {
					JSONArray orgsWithLinks = Api.OrganizationsWithLinks(mType, new VolleyFuture<JSONArray>()).get();
					for (int i = 0; i < orgsWithLinks.length(); i++)
						orgIDs.add(orgsWithLinks.optInt(i));
					// Saved before the resource is marked updated, so a later fresh read finds the
					// stored list.
					SettingsManager.setIntegerList(mTypeSetting, orgIDs);
					PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.LINKS, "orgs", mType);
				} catch (InterruptedException | ExecutionException e) { }
			} else {
				orgIDs = SettingsManager.getIntegerList(mTypeSetting);
			}

			List<RecyclerViewRow<RowType>> rows = new ArrayList<>();

			// Ids in the order kept by addRecentInteger.
			final List<Integer> recent = SettingsManager.getIntegerList(mTypeRecentSetting);
			if (!recent.isEmpty()) {
				List<Link> recentLinks = DatabaseUtil.queryByIntegerIDs(Link.class, recent);
				// The recently viewed header is added only when the query returns links that pass
				// validateCollection.
				if (PLUtil.validateCollection(recentLinks)) {
					// Sorts the queried links by each id's position in recent; for example, recent
					// [7, 3] lists link 7 before link 3.
					Collections.sort(recentLinks, new Comparator<Link>() {
						@Override
						public int compare(Link linkA, Link linkB) {
							Integer indexA = recent.indexOf(linkA.getId()), indexB = recent.indexOf(linkB.getId());
							return indexA.compareTo(indexB);
						}
					});

					rows.add(RecyclerViewRow.wrap(RowType.HEADER, getString(R.string.recently_viewed)));
					rows.addAll(RecyclerViewRow.wrapList(RowType.LINK, recentLinks));
				}
			}

			// Returns a mixed list of header strings and organizations; objects of any other kind
			// are skipped.
			List<Object> orgList = DatabaseUtil.getSortedOrganizationsWithIDs(orgIDs);
			for (Object obj : orgList) {
				if (obj instanceof CharSequence)
					rows.add(RecyclerViewRow.wrap(RowType.HEADER, obj));
				else if (obj instanceof Organization)
					rows.add(RecyclerViewRow.wrap(RowType.ORGANIZATION, obj));
			}

			// Also kept in the field, so Back can return to this adapter after a link list is
			// shown.
			return organizations = new OrganizationListAdapter(rows);
		}

		@Override
		protected void onPostExecute(OrganizationListAdapter adapter) {
			backgroundTask = null;
			setAdapter(adapter);
			showLoading(false);
		}
	}
}
