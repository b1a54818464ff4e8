/*
 * Shows cafeteria menu days for the user's chosen menus as a list grouped by date, kept in step
 * with a horizontal date spinner above it. Loading runs in two chained background tasks.
 * LoadMenusTask refreshes the stored menu list from the API when it is empty or stale.
 * LoadMenuDaysTask then fetches the selected menus' days for a window around today and turns them
 * into header and item rows. Scrolling the list moves the spinner and tapping a spinner date
 * scrolls the list. A broadcast marks the selection as changed, and the days reload when the
 * selection screen returns.
 */
package com.melnofen.community.wcasd;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLBitmapCache;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.CafeteriaMenu;
import net.dorrilin.common.model.CafeteriaMenuDay;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.HorizontalDateSpinner;
import net.dorrilin.common.widget.PLNetworkImageView;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;

public class CafeteriaMenus extends PLRecyclerViewActivity implements HorizontalDateSpinner.DataSource, HorizontalDateSpinner.Delegate
{
	/**
	 * The view type passed to onCreateViewHolder is read back as an ordinal of this enum, so each
	 * constant maps to one row layout.
	 */
	private enum RowType
	{
		HEADER,
		ITEM
	}

	/**
	 * One bitmap cache shared by every image view the holders create, so organization and menu
	 * images are reused across recycled rows.
	 */
	private LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();
	/**
	 * Login organization time zone, set in onCreate; it fixes "today" for the spinner and for the
	 * fetch window.
	 */
	private DateTimeZone timeZone;
	private MenuDayAdapter adapter;
	private HorizontalDateSpinner spinner;
	/**
	 * Dates that received a header row in the last successful day load; the set is replaced as a
	 * whole, never edited in place.
	 */
	private Set<LocalDate> datesWithEvents = new HashSet<>();
	/**
	 * Both task references are null when idle; each task clears its own in onPostExecute, which
	 * lets loadMenuDays start again and keeps onDestroy from cancelling finished tasks.
	 */
	private LoadMenusTask loadMenusTask;
	private LoadMenuDaysTask loadMenuDaysTask;
	/**
	 * Set by the broadcast receiver and cleared in onActivityResult, so a return from the
	 * selection screen reloads only when a change was announced.
	 */
	private boolean menusChanged = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver menusChangedReceiver;

	private static final int REQUEST_SELECT_MENUS = 100;

	/**
	 * Data source callback for the spinner: true only for dates with at least one menu day in the
	 * last load.
	 */
	@Override
	public boolean dateHasEvents(LocalDate date) {
		return datesWithEvents.contains(date);
	}

	private class LoadMenusTask extends AsyncTask<Void, Void, List<CafeteriaMenu>>
	{
		@Override
		protected List<CafeteriaMenu> doInBackground(Void... params) {
			// Local rows are used as they are unless the table is empty or the refresh time has
			// gone stale; only then is the network asked.
			List<CafeteriaMenu> cachedMenus = DatabaseUtil.queryForAll(CafeteriaMenu.class);
			if(!PLUtil.validateCollection(cachedMenus) || PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CAFETERIA_MENUS)) {
				// getOrNull yields null on a failed request; the else branch then drops any cached
				// menus, so onPostExecute shows the error text even when older local rows exist.
				JSONArray menusArr = Api.CafeteriaMenusGet(new VolleyFuture()).getOrNull();
				if(menusArr != null) {
					cachedMenus = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<CafeteriaMenu>>() {
						@Nullable
						@Override
						public List<CafeteriaMenu> databaseTransaction(@NonNull Data db) throws SQLException {
							Set<Integer> menuIDsToKeep = new HashSet<>();
							// Organizations are looked up once per ID inside the transaction; an
							// ID missing from the database is not stored, so each later menu with
							// that ID queries again.
							SparseArray<Organization> cachedOrgs = new SparseArray<>();
							List<CafeteriaMenu> menus = new ArrayList<>();
							for(int i = 0; i < menusArr.length(); ++i) {
								JSONObject menuDict = menusArr.optJSONObject(i);
								if(menuDict != null) {
									int orgID = menuDict.optInt("organizationID");
									Organization org = cachedOrgs.get(orgID);
									if(org == null) {
										org = db.getOrganizations().queryForId(orgID);
										if(org != null) {
											cachedOrgs.put(orgID, org);
										}
									}
									// The organization passed here can be null when it is not
									// stored locally.
									CafeteriaMenu menu = CafeteriaMenu.fromJSON(menuDict, org);
									menus.add(menu);
									db.getCafeteriaMenus().createOrUpdate(menu);
									menuIDsToKeep.add(menu.getId());
								}
							}
							// Menus absent from the latest response are deleted, so the table
							// always mirrors the server's list after a successful fetch.
							DeleteBuilder<CafeteriaMenu, Integer> deleteBuilder = db.getCafeteriaMenus().deleteBuilder();
							deleteBuilder.where().notIn("_id", menuIDsToKeep);
							int deleted = deleteBuilder.delete();
							PLLog.debug(String.format(Locale.US, "Deleted %d old cafeteria menus.", deleted));
							Collections.sort(menus);
							// Recording the refresh time here, inside the transaction, means later
							// opens skip the network until the resource is stale again.
							PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.CAFETERIA_MENUS);
							return menus;
						}
					});
				} else {
					cachedMenus = null;
				}
			}
			return cachedMenus;
		}

		@Override
		protected void onPostExecute(List<CafeteriaMenu> menus) {
			// Cleared before calling loadMenuDays, whose running check would otherwise see this
			// task and do nothing.
			loadMenusTask = null;
			if(menus == null) {
				// Error loading menus.
				setEmptyText("Error loading menus.");
				showLoading(false);
				invalidateOptionsMenu();
			} else {
				setEmptyText("No menus selected.");
				loadMenuDays();
			}
		}
	}

	private class LoadMenuDaysTask extends AsyncTask<Void, Void, List<CafeteriaMenuDay>>
	{
		@Override
		protected List<CafeteriaMenuDay> doInBackground(Void... params) {
			// With no selected IDs the task returns an empty list without a network call, which
			// onPostExecute reports as "No menus selected."
			Set<Integer> selectedMenuIDs = SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected);
			List<CafeteriaMenuDay> menuDays = null;
			if(!PLUtil.validateCollection(selectedMenuIDs)) {
				menuDays = new ArrayList<>();
			} else {
				LocalDate today = LocalDate.now(timeZone);
				// The window spans two months before and after today; Joda clamps to the month's
				// last day, so a 31st can shift to the 30th or 28th.
				LocalDate startDate = today.minusMonths(2);
				LocalDate endDate = today.plusMonths(2);

				// A failed request leaves menuDays null, which onPostExecute shows as an error
				// rather than an empty list.
				final JSONObject result = Api.CafeteriaMenuDaysGet(selectedMenuIDs, startDate, endDate, new VolleyFuture<JSONObject>()).getOrNull();
				if(result != null) {
					menuDays = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<CafeteriaMenuDay>>() {
						@Nullable
						@Override
						public List<CafeteriaMenuDay> databaseTransaction(@NonNull Data db) throws SQLException {
							SparseArray<CafeteriaMenu> cachedMenus = new SparseArray<>();
							List<CafeteriaMenuDay> days = new ArrayList<>();
							// A response without a "days" array yields an empty list, not an
							// error.
							JSONArray daysArr = result.optJSONArray("days");
							if(daysArr != null) {
								for(int i = 0; i < daysArr.length(); ++i) {
									JSONObject dayObj = daysArr.optJSONObject(i);
									if(dayObj != null) {
										int menuID = dayObj.optInt("menuID");
										CafeteriaMenu menu = cachedMenus.get(menuID);
										if(menu == null) {
											menu = db.getCafeteriaMenus().queryForId(menuID);
											cachedMenus.put(menuID, menu);
										}
										CafeteriaMenuDay day = CafeteriaMenuDay.fromJSON(dayObj, menu);
										days.add(day);
										// Days are upserted only; none are removed, so stored days
										// from earlier fetches stay in the table.
										db.getCafeteriaMenuDays().createOrUpdate(day);
									}
								}
							}
							// Row building in onPostExecute starts a new header whenever the date
							// changes from the previous day, so this order must keep equal dates
							// adjacent or a date gets several headers.
							Collections.sort(days);
							return days;
						}
					});
				}
			}
			return menuDays;
		}

		@Override
		protected void onPostExecute(List<CafeteriaMenuDay> cafeteriaMenuDays) {
			loadMenuDaysTask = null;
			if(cafeteriaMenuDays == null) {
				// Error loading menus.
				setEmptyText("Error loading menus.");
			} else {
				// The empty text tells the two empty cases apart: nothing selected versus selected
				// menus with no days in the window.
				if(!PLUtil.validateCollection(SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected))) {
					setEmptyText("No menus selected.");
				} else {
					setEmptyText("No information for selected menus.");
				}

				// The spinner's current date is kept across reloads; today in the login zone is
				// used only when it has none.
				LocalDate spinnerDate = spinner.getCurrentDate();
				if(spinnerDate == null) {
					spinnerDate = LocalDate.now(DateUtil.getLoginOrgTimezone());
				}

				Set<LocalDate> dates = new HashSet<>();
				List<RecyclerViewRow<RowType>> rows = new ArrayList<>();
				LocalDate previousDate = null;
				// Example: days A and B on d1 and C on d2 give rows header d1, A, B, header d2, C,
				// and the date set {d1, d2}.
				for(CafeteriaMenuDay day: cafeteriaMenuDays) {
					LocalDate date = day.getLocalDate();
					if(previousDate == null || !previousDate.isEqual(date)) {
						previousDate = date;
						rows.add(RecyclerViewRow.wrap(RowType.HEADER, date));
						dates.add(date);
					}
					rows.add(RecyclerViewRow.wrap(RowType.ITEM, day));
				}
				adapter.setRows(rows);
				datesWithEvents = dates;
				// Refreshed after datesWithEvents is replaced, so dateHasEvents answers from the
				// new set.
				spinner.notifyDataSetChanged();
				scrollToDate(spinnerDate);
				spinner.setCurrentDate(spinnerDate);
			}
			// Runs on both success and error, so the loading indicator always ends once days were
			// requested.
			showLoading(false);
			invalidateOptionsMenu();
		}

		@Override
		protected void onPreExecute() {
			showLoading(true);
		}
	}

	/**
	 * Does nothing while either task runs, so a request made during a load is dropped, not queued.
	 */
	private void loadMenuDays() {
		if(!PLUtil.asyncTaskIsRunning(loadMenusTask) && !PLUtil.asyncTaskIsRunning(loadMenuDaysTask)) {
			loadMenuDaysTask = new LoadMenuDaysTask();
			PLUtil.executeSerialAsyncTask(loadMenuDaysTask);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_SELECT_MENUS:
				if(menusChanged) {
					menusChanged = false;
					loadMenuDays();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@SuppressLint("MissingSuperCall")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.cafeteria_menus);

		timeZone = DateUtil.getLoginOrgTimezone();

		spinner = (HorizontalDateSpinner) findViewById(R.id.menus_date_spinner);
		spinner.setTimeZone(timeZone);
		spinner.setCurrentDate(LocalDate.now(timeZone));
		spinner.setDataSource(this);
		spinner.setDelegate(this);

		listView.setAddDividers(false);
		listView.setItemSpacing(PLUtil.dipsToPixels(5));
		// Keeps the spinner on the date of the topmost visible row while the user scrolls.
		listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			// Starts at -1 so the first scroll always counts as a change.
			int firstVisibleIndex = -1;

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				final int first = listView.findFirstVisibleItemPosition();
				if(first != firstVisibleIndex) {
					firstVisibleIndex = first;
					// Zero deltas come from layout passes rather than user scrolling, so the
					// spinner is not moved then.
					if(dx != 0 || dy != 0) {
						final RecyclerViewRow<RowType> row = adapter.getRow(firstVisibleIndex);
						final LocalDate date;
						// Header rows carry a LocalDate, item rows a CafeteriaMenuDay.
						if(row.type == RowType.HEADER) {
							date = (LocalDate)row.get();
						} else {
							date = ((CafeteriaMenuDay)row.get()).getLocalDate();
						}
						spinner.setCurrentDate(date);
					}
				}
			}
		});
		adapter = new MenuDayAdapter();
		setAdapter(adapter);

		// The receiver only sets the flag; the reload waits for the selection screen to return.
		menusChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				menusChanged = true;
			}
		};
		PLUtil.registerReceiver(menusChangedReceiver, "BROADCAST_MENUS_CHANGED");

		showLoading(true);
		// LoadMenusTask reads organizations from the database by ID, so it starts only once
		// organizations have loaded; the list passed in is not used.
		Organization.loadOrganizationsWithCompletion("CafeteriaMenus", new Organization.OrganizationsLoadedCallback() {
			@Override
			public void organizationsLoaded(@Nullable List<Organization> orgs) {
				loadMenusTask = new LoadMenusTask();
				PLUtil.executeSerialAsyncTask(loadMenusTask);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, R.id.menu_settings, 0, R.string.Settings).setIcon(R.drawable.ic_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public void onDateClicked(LocalDate date) {
		scrollToDate(date);
	}

	@Override
	protected void onDestroy() {
		// Uses the same key as the loadOrganizationsWithCompletion call, so that callback cannot
		// start LoadMenusTask after destruction.
		Organization.cancelOrgLoadedCallback("CafeteriaMenus");
		PLUtil.unregisterReceiver(menusChangedReceiver);
		// A cancelled AsyncTask does not reach onPostExecute, so neither task touches the views
		// after this point.
		if(PLUtil.asyncTaskIsRunning(loadMenusTask)) {
			loadMenusTask.cancel(true);
		}
		if(PLUtil.asyncTaskIsRunning(loadMenuDaysTask)) {
			loadMenuDaysTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Rows do nothing when tapped; the full menu opens only through the item's button.
	 */
	@Override
	public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int index, long itemID) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
			case R.id.menu_settings: {
				Intent intent = new Intent(this, SourceSelection.class);
				// Limits the selection screen to menu sources; its result is handled in
				// onActivityResult under REQUEST_SELECT_MENUS.
				intent.putStringArrayListExtra("types", PLUtil.enumNames(SourceSelection.SourceType.MENUS));
				intent.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
				startActivityForResult(intent, REQUEST_SELECT_MENUS);
				break;
			}
			default: {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}

	/**
	 * Scans header rows in order. Without overflow it returns the exact date's header or -1. With
	 * overflow it returns the first header on or after the date, else the last row. Example:
	 * headers at 0 (d1) and 3 (d3); d2 gives 3, a date after d3 gives itemCount - 1, and an empty
	 * list gives -1.
	 */
	private int rowIndexForDate(LocalDate date, boolean overflow) {
		int i = 0;
		for(; i < adapter.getItemCount(); ++i) {
			RecyclerViewRow<RowType> row = adapter.getRow(i);
			if(row.type == RowType.HEADER) {
				LocalDate sectionDate = (LocalDate)row.get();
				if(date.isEqual(sectionDate) || (overflow && sectionDate.isAfter(date))) {
					return i;
				}
			}
		}
		if(overflow) {
			i = adapter.getItemCount() - 1;
		} else {
			i = -1;
		}
		return i;
	}

	private void scrollToDate(LocalDate date) {
		int rowIndex = rowIndexForDate(date, true);
		// -1 comes only from an empty list here, since overflow is true.
		if(rowIndex != -1) {
			// Offset 0 puts the found row at the top of the list.
			listView.scrollToPositionWithOffset(rowIndex, 0);
		}
	}

	private class MenuDayAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<RowType>, ViewHolder>
	{
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			RecyclerViewRow<RowType> row = getRow(position);
			switch(row.type) {
				case HEADER: {
					LocalDate date = (LocalDate)row.get();
					// Four or more E letters make Joda print the full day name, e.g. "Monday".
					holder.headerDateTextView.setText(date.toString("EEEEE"));

					// Recomputed on every bind, so the "today" label follows the current date when
					// rows are rebound.
					LocalDate today = LocalDate.now(DateUtil.getLoginOrgTimezone());
					if(date.isEqual(today)) {
						holder.todayTextView.setVisibility(View.VISIBLE);
					} else {
						holder.todayTextView.setVisibility(View.GONE);
					}
					break;
				}
				case ITEM:
					CafeteriaMenuDay day = (CafeteriaMenuDay)row.get();

					// Fires on every bind, so scrolling a row back into view sends the event
					// again. A menu whose organization is not stored locally has none, and then
					// the event goes without a label.
					Organization menuOrg = day.getMenu().getOrganization();
					PLUtil.analyticsTrackEvent("cafeteria", "view", menuOrg != null ? String.valueOf(menuOrg.getId()) : null);

					holder.orgNameTextView.setText(day.getMenu().getOrgName());
					holder.menuDateTextView.setText(DateUtil.formatDateTime(day.getDate(), "MMM d, yyyy", DateUtil.getLoginOrgTimezone()));
					holder.menuNameTextView.setText(day.getMenu().getName());
					holder.menuItemsTextView.setText(day.getItemsText());
					List<String> imageUrls = day.getImages();
					// Image slots are filled in order and extra slots get null; with three slots
					// and two URLs the third is cleared, and URLs beyond the slot count are not
					// shown.
					if(PLUtil.validateCollection(imageUrls)) {
						for(int i = 0; i < holder.menuImageViews.size(); ++i) {
							PLNetworkImageView imageView = holder.menuImageViews.get(i);
							if(i < imageUrls.size()) {
								imageView.setImageUrl(imageUrls.get(i));
							} else {
								imageView.setImageUrl(null);
							}
						}
						holder.imagesContainer.setVisibility(View.VISIBLE);
					} else {
						holder.imagesContainer.setVisibility(View.GONE);
					}

					// Any exception while reading the organization thumbnail falls back to the
					// default image, the same as a blank URL.
					try {
						String orgImageUrl = day.getMenu().getOrganization().getThumbnail();
						if(PLUtil.validateString(orgImageUrl)) {
							holder.orgImageView.setImageUrl(orgImageUrl);
						} else {
							holder.orgImageView.setDefaultImageResId(R.drawable.organization_default);
						}
					} catch(Exception e) {
						holder.orgImageView.setDefaultImageResId(R.drawable.organization_default);
					}

					break;
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			ViewHolder holder = null;
			// An ordinal matching neither case leaves the holder null.
			RowType rowType = PLUtil.enumFromOrdinal(viewType, RowType.class);
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			switch(rowType) {
				case HEADER:
					holder = new ViewHolder(inflater.inflate(R.layout.cafeteria_menu_header, parent, false), rowType);
					break;
				case ITEM:
					holder = new ViewHolder(inflater.inflate(R.layout.cafeteria_menu_day, parent, false), rowType);
					break;
			}
			return holder;
		}
	}

	/**
	 * Opens the day's full-menu URL in CustomLink, titled with the menu's name.
	 */
	private void viewFullMenu(CafeteriaMenuDay day) {
		String url = day.fullMenuUrl();
		Intent i = new Intent(this, CustomLink.class);
		i.putExtra("url", url);
		i.putExtra("title", day.getMenu().getName());
		startActivity(i);
	}

	/**
	 * Only the fields for the holder's row type are assigned; the other type's fields stay null.
	 */
	private class ViewHolder extends PLRecyclerViewHolder
	{
		TextView headerDateTextView;
		TextView todayTextView;

		PLNetworkImageView orgImageView;
		TextView orgNameTextView;
		TextView menuDateTextView;

		TextView menuNameTextView;
		ViewGroup imagesContainer;
		List<PLNetworkImageView> menuImageViews;
		TextView menuItemsTextView;
		Button viewFullMenuButton;

		ViewHolder(View itemView, RowType rowType) {
			super(itemView);
			switch(rowType) {
				case HEADER:
					headerDateTextView = (TextView)itemView.findViewById(android.R.id.text1);
					todayTextView = (TextView)itemView.findViewById(android.R.id.text2);

					// Assumes the label's background is a GradientDrawable; it is tinted once per
					// holder.
					GradientDrawable background = (GradientDrawable)todayTextView.getBackground();
					background.setColor(PLUtil.getColor(R.color.pl_light_gray));
					break;
				case ITEM:
					orgImageView = (PLNetworkImageView)itemView.findViewById(R.id.organization_image);
					orgImageView.setCache(cache);

					orgNameTextView = (TextView)itemView.findViewById(R.id.organization_name);

					menuDateTextView = (TextView)itemView.findViewById(R.id.cafeteria_menu_date);
					menuNameTextView = (TextView)itemView.findViewById(R.id.cafeteria_menu_name);

					imagesContainer = (ViewGroup)itemView.findViewById(R.id.cafeteria_menu_images);
					menuImageViews = new ArrayList<>();
					// Only direct children that are network image views are collected, in layout
					// order, and that order sets which URL each slot shows when bound.
					for(int i = 0; i < imagesContainer.getChildCount(); ++i) {
						View v = imagesContainer.getChildAt(i);
						if(v instanceof PLNetworkImageView) {
							PLNetworkImageView imageView = (PLNetworkImageView)v;
							imageView.setCache(cache);
							menuImageViews.add(imageView);
						}
					}

					menuItemsTextView = (TextView)itemView.findViewById(R.id.cafeteria_menu_items);

					viewFullMenuButton = (Button)itemView.findViewById(R.id.cafeteria_menu_button);
					viewFullMenuButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The position is read when the click happens, since a recycled holder
							// can show a different row than the one it was created for.
							RecyclerViewRow<RowType> row = adapter.getRow(getAdapterPosition());
							if(row != null) {
								if(row.type == RowType.ITEM) {
									CafeteriaMenuDay day = (CafeteriaMenuDay)row.get();
									viewFullMenu(day);
								}
							}
						}
					});
					break;
			}
		}
	}
}
