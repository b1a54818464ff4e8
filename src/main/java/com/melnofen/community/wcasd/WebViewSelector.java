/*
 * Shows a pickable list of sources of one type (feeds, or calendars for the "WEB" type) and
 * reports the user's choice back to the caller. onCreate reads the "type" and "category" extras
 * and starts LoadInfo. In the background, LoadInfo reads the recently viewed IDs from settings,
 * refreshes the local data, and builds a flat list of header and item rows: recent sources first,
 * then all sources grouped by organization. onPostExecute installs the resulting
 * SourceListAdapter. Choosing a YouTube item opens its URL in another app; any other item is
 * returned as the result code before the activity finishes.
 */
package com.melnofen.community.wcasd;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.BasicInfo;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

public class WebViewSelector extends PLRecyclerViewActivity {
	
	/**
	 * Source kind taken from the intent; it selects the settings key, the table and the SQL type
	 * filter, and is upper-cased wherever it is compared with the stored type column.
	 */
	private String mType;
	/**
	 * Never null after onCreate; an empty value means the default calendars, and any other value
	 * means the cafeteria calendars.
	 */
	private String mCategory;
	
	/**
	 * Kept so onDestroy can cancel the load when the activity goes away before the task finishes.
	 */
	private LoadInfo mLoadInfoTask;

	/**
	 * Only the four known types get a title; any other type gives an empty string.
	 */
	@Override
	protected String getAnalyticsViewTitle() {
		String title = "";
		switch (mType) {
			case "facebook":
				title = "Web View - Facebook - Change";
				break;
			case "twitter":
				title = "Web View - Twitter - Change";
				break;
			case "youtube":
				title = "Web View - YouTube - Change";
				break;
			case "WEB":
				title = "Web View - " + ("".equals(mCategory) ? "Calendar" : "Cafeteria") + " - Change";
				break;
		}
		return title;
	}
	
	@Override
	public void onCreate(final Bundle savedState) {
		super.onCreate(savedState);
		// Set first so that leaving by back or cancel reports no choice; only a non-YouTube
		// selection replaces it.
		setResult(RESULT_CANCELED);

		mType = getIntent().getStringExtra("type");
		mCategory = getIntent().getStringExtra("category");

		if (mCategory == null){
			mCategory = "";
		}
		
		showLoading(true);
		
		mLoadInfoTask = new LoadInfo();
		mLoadInfoTask.execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLoadInfoTask != null)
			mLoadInfoTask.cancel(true);
	}
	
	/**
	 * Builds the whole adapter off the main thread, so onPostExecute only has to attach it.
	 */
	class LoadInfo extends AsyncTask<Void, Void, SourceListAdapter> {

		@Override
		protected SourceListAdapter doInBackground(Void... unused) {
			List<Integer> recent;
			// WEB recents are stored per category, while the other types use a key built as the
			// type plus "_recent", for example "facebook_recent".
			if ("WEB".equals(mType)) {
				recent = SettingsManager.getIntegerListV(Setting.WebRecentV, mCategory);
			}
			else {
				recent = SettingsManager.getIntegerList(Setting.fromKey(mType + "_recent"));
			}
			// Copied into a final local so the anonymous database block and the comparator can
			// read it.
			final List<Integer> recentIDs = recent;
			return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<SourceListAdapter>() {

				@Nullable
				@Override
				public SourceListAdapter databaseTransaction(@NonNull Data db) throws SQLException {
					Dao<? extends BasicInfo, Integer> dao;
					String table;
					String extraWhere = "";
					if ("WEB".equals(mType)) {
						CommunityDataUtil.fetchAllCalendars(db);
						dao = db.getCalendars();
						table = "Calendar";
						// Narrows the main query to calendars of the matching category; feeds get
						// no extra clause.
						extraWhere = String.format("AND category = '%1$s'", "".equals(mCategory) ? "DEFAULT" : "CAFETERIA");
					}
					else {
						CommunityDataUtil.fetchAllFeeds(mType, db);
						dao = db.getFeeds();
						table = "Feed";
					}
					List<HeaderItemRow<FeedContentValues>> rows = new ArrayList<>();
					// YouTube never gets a recently viewed section, and an empty recent list skips
					// the query.
					if (!"youtube".equals(mType) && !recentIDs.isEmpty()) {
						List<? extends BasicInfo> recentRows = dao
								.queryBuilder()
								.where()
									.eq("type", mType.toUpperCase())
								.and()
									.in("_id", recentIDs)
								.query();
						if (!recentRows.isEmpty()) {
							// Keep the order in which the sources were recently viewed
							Collections.sort(recentRows, new Comparator<BasicInfo>() {
								@Override
								public int compare(BasicInfo lhs, BasicInfo rhs) {
									Integer lid = recentIDs.indexOf(lhs.getId());
									Integer rid = recentIDs.indexOf(rhs.getId());
									return lid.compareTo(rid);
								}
							});
							// Header added only when at least one recent ID still matched a row.
							rows.add(HeaderItemRow.<FeedContentValues>headerRow(getString(R.string.recently_viewed)));
							for (BasicInfo source: recentRows) {
								ContentValues cv = new ContentValues();
								cv.put("_id", source.getId());
								cv.put("name", source.getName());
								cv.put("orgName", source.getOrganization().getName());
								rows.add(HeaderItemRow.itemRow(new FeedContentValues(cv)));
							}
						}
					}



					// Item rows carry _id, name and orgName, the keys the adapter and
					// onItemSelected read back; the type value is escaped, while extraWhere is
					// inserted as is.
					String query = String.format("SELECT %1$s._id, %1$s.name name, Organization._id orgID, Organization.name orgName, Organization.type FROM %1$s JOIN Organization on %1$s.organizationID = Organization._id WHERE %1$s.type = %2$s %3$s ORDER BY Organization.name, %1$s.name",
							table, DatabaseUtils.sqlEscapeString(mType.toUpperCase()), extraWhere);
					List<Object> sortedEntries = Organization.getSortedOrgListRawQuery(query);
					for (Object entry : sortedEntries) {
						// The sorted list mixes organization header strings with ContentValues
						// rows, and each is wrapped as the matching row kind.
						if (entry instanceof CharSequence) {
							rows.add(HeaderItemRow.<FeedContentValues>headerRow((CharSequence) entry));
						} else {
							rows.add(HeaderItemRow.itemRow(new FeedContentValues((ContentValues) entry)));
						}
					}
					return new SourceListAdapter(rows);
				}
			});
		}

		@Override
		protected void onPostExecute(SourceListAdapter adapter) {
			setAdapter(adapter);
			// A null adapter from the database block shows an error message instead of a list.
			if (adapter == null)
				setEmptyText("Error loading sources.");
			showLoading(false);
		}		
		
	}

	class SourceListAdapter extends PLRecyclerViewAdapter<HeaderItemRow<FeedContentValues>, SourceListAdapter.ViewHolder> {

		public SourceListAdapter(List<HeaderItemRow<FeedContentValues>> rows) {
			super(rows);
		}

		@Override
		public long getItemId(int position) {
			// Headers have no database ID and report -1; items report their source _id.
			return getRow(position).type == HeaderItemRow.RowType.ITEM ? getRow(position).getItem().getContentValues().getAsLong("_id") : -1;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			HeaderItemRow<FeedContentValues> row = getRow(position);
			switch (row.type) {
				case HEADER:
					holder.header.setText(row.getHeader());
					break;
				case ITEM:
					FeedContentValues rowItem = row.getItem();
					ContentValues cv = rowItem.getContentValues();
					holder.org.setText(cv.getAsString("orgName"));
					holder.page_name.setText(cv.getAsString("name"));
					break;
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// The view type is taken to be a RowType ordinal and is turned back into the enum to
			// choose the layout.
			HeaderItemRow.RowType rowType = PLUtil.enumFromOrdinal(viewType, HeaderItemRow.RowType.class);
			ViewHolder holder = null;
			switch (rowType) {
				case HEADER:
					holder = new ViewHolder(inflater.inflate(R.layout.new_list_header, parent, false), rowType);
					break;
				case ITEM:
					holder = new ViewHolder(inflater.inflate(R.layout.new_list_row_twoline, parent, false), rowType);
					break;
			}
			return holder;
		}

		/**
		 * Only the views of its own row kind are looked up; the other fields stay null.
		 */
		class ViewHolder extends PLRecyclerViewHolder {

			final HeaderItemRow.RowType rowType;
			TextView header;

			TextView org;
			TextView page_name;

			ViewHolder(View itemView, HeaderItemRow.RowType rowType) {
				super(itemView);
				this.rowType = rowType;
				switch (rowType) {
					case HEADER:
						header = (TextView) itemView;
						break;
					case ITEM:
						org = (TextView) itemView.findViewById(android.R.id.text1);
						page_name = (TextView) itemView.findViewById(android.R.id.text2);
						break;
				}
			}
		}
	}
	
	@Override
	public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder vh, int position, long id) {
		HeaderItemRow<FeedContentValues> row = ((SourceListAdapter) getAdapter()).getRow(position);
		// Taps on header rows are ignored.
		if (row.type != HeaderItemRow.RowType.HEADER) {
			long sourceID = row.getItem().getContentValues().getAsLong("_id");
			String table = null;
			// Only YouTube sources are opened directly, using the url column read from the Feed
			// table.
			if ("youtube".equals(mType)) {
				table = "Feed";
			}
			if (table != null) {
				Cursor cursor = DatabaseUtil.executeSelectQuery("SELECT url FROM " + table + " WHERE _id = " + sourceID);
				// Reads the first row of the result; the cursor is closed after the viewer
				// activity is started.
				cursor.moveToFirst();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(cursor.getString(0)));
				startActivity(i);
				cursor.close();
			} else {
				// The chosen source ID is passed back as the result code, narrowed from long to
				// int.
				setResult((int) sourceID);
				finish();
			}
		}
	}

	/**
	 * Wraps one list row's values so the list filter can match on the source name.
	 */
	private class FeedContentValues implements PLFilter.PLFilterable {

		ContentValues contentValues;
		Organization organization;

		public FeedContentValues(ContentValues cv) {
			contentValues = cv;
		}

		public ContentValues getContentValues() {
			return contentValues;
		}

		@Override
		public String getFilterString() {
			return contentValues.getAsString("name");
		}
	}
	
	
}
