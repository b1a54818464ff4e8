/*
 * Shows one scrolling list of academic alert types and inbox messages, with an edit mode for
 * deleting them. onCreate starts LoadInboxTask, whose background step getInboxRows blocks on
 * server requests for alert counts, syncs messages into the local database through updateInbox,
 * and reads them back. The task then builds a fresh InboxAdapter on the main thread. Binding a
 * message row with no content starts getMessage, and mInboxLoadingSet stops duplicate fetches. The
 * editing flag and toBeDeleted set are shared by onItemSelected, binding and the edit menu item,
 * while results from the detail screens patch rows in place rather than reloading.
 */
package com.melnofen.community.wcasd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.AlertTrigger;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.model.StreamItem;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;
import net.dorrilin.widget.ProfileIcon;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inbox extends PLRecyclerViewActivity {
	/**
	 * Request codes that tell onActivityResult which detail screen returned, so it knows which
	 * extras to read.
	 */
	private static final int REQUEST_INBOX_DETAIL = 10;
	private static final int REQUEST_ALERT_DETAIL = 11;

	/**
	 * Stays null until the first LoadInboxTask finishes, and is replaced by a new adapter on every
	 * load.
	 */
	private InboxAdapter adapter;
	private MenuItem mEditMenuItem;
	private MenuItem mRefreshMenuItem;
	/**
	 * reloadInbox checks this task so loads never overlap, and onDestroy cancels it.
	 */
	private LoadInboxTask mLoadInboxTask;
	/**
	 * Ids of messages whose full content is being fetched, so rebinding the same row does not send
	 * another request; it is created in onCreate before the load task starts.
	 */
	private Set<Integer> mInboxLoadingSet;
	private ConnectionUpdateReceiver connectionUpdateReceiver = new ConnectionUpdateReceiver();


	/**
	 * Registered in onCreate and unregistered in onDestroy; it hides or shows the edit and refresh
	 * items as connectivity changes.
	 */
	private class ConnectionUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean networkOn = PLUtil.isNetworkOn();

			// The item is null when the menu was built offline, because onCreateOptionsMenu only
			// adds it with a network.
			if (mEditMenuItem != null) {
				// As in onCreateOptionsMenu, edit shows only once the list is loaded with rows.
				mEditMenuItem.setVisible(networkOn && adapter != null && adapter.getItemCount() != 0);
			}

			if (mRefreshMenuItem != null) {
				mRefreshMenuItem.setVisible(networkOn);
			}
		}
	}

	/**
	 * onCreateViewHolder reads the view type back as an ordinal of this enum.
	 */
	private enum InboxRowType {
		HEADER, EMPTY, ALERT, MESSAGE
	}

	/**
	 * Only the views for the holder's own row type are looked up, and every other field stays
	 * null, so binding must touch only the fields of that type; for EMPTY the whole item view is
	 * the TextView.
	 */
	private static class InboxViewHolder extends PLRecyclerViewHolder {
		public final InboxRowType type;
		public TextView detail;
		private View topSeparator;
		public TextView alertType;
		public CheckBox selected;
		public TextView preview;
		public ImageView icon;
		public TextView subject;
		public TextView regarding;
		public TextView date;
		private TextView initials;
		private ProfileIcon inboxIcon;

		public InboxViewHolder(View itemView, InboxRowType type) {
			super(itemView);
			this.type = type;
			switch (type) {
			case HEADER:
				detail = (TextView) itemView.findViewById(R.id.header_text);
				topSeparator = itemView.findViewById(R.id.header_top_separator);
				break;
			case EMPTY:
				detail = (TextView) itemView;
				break;
			case ALERT:
				alertType = (TextView) itemView.findViewById(R.id.alert_type);
				detail = (TextView) itemView.findViewById(R.id.alert_new_count);
				selected = (CheckBox) itemView.findViewById(R.id.msg_selected);
				preview = (TextView) itemView.findViewById(R.id.alert_preview);
				icon = (ImageView) itemView.findViewById(R.id.alert_icon);
				break;
			case MESSAGE:
				subject = (TextView) itemView.findViewById(R.id.msg_subject);
				regarding = (TextView) itemView.findViewById(R.id.msg_regarding);
				preview = (TextView) itemView.findViewById(R.id.msg_preview);
				date = (TextView) itemView.findViewById(R.id.msg_date);
				selected = (CheckBox) itemView.findViewById(R.id.msg_selected);
				initials = (TextView) itemView.findViewById(R.id.message_initials);
				inboxIcon = (ProfileIcon) itemView.findViewById(R.id.inbox_profile_icon);
				break;
			}
		}

		@Override
		public boolean shouldDecorate() {
			// Headers and empty-state rows are left undecorated; only real alert and message rows
			// are decorated.
			return type == InboxRowType.ALERT || type == InboxRowType.MESSAGE;
		}
	}

	private class InboxAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<InboxRowType>, InboxViewHolder> {
		public InboxAdapter(List<RecyclerViewRow<InboxRowType>> rows) {
			super(rows);
		}

		@Override
		public InboxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = null;

			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			InboxRowType rowType = PLUtil.enumFromOrdinal(viewType, InboxRowType.class);

			switch (rowType) {
			case HEADER:
				view = inflater.inflate(R.layout.inbox_list_header, parent, false);
				break;
			case EMPTY:
				view = inflater.inflate(R.layout.list_row_empty, parent, false);
				break;
			case ALERT:
				view = inflater.inflate(R.layout.list_row_alert, parent, false);
				break;
			case MESSAGE:
				view = inflater.inflate(R.layout.list_row_inbox, parent, false);
				break;
			}

			return view != null ? new InboxViewHolder(view, rowType) : null;
		}

		@Override
		public void onBindViewHolder(InboxViewHolder holder, int position) {
			// The holder was built for this row's type, so each case below uses only the fields
			// that type filled in.
			RecyclerViewRow<InboxRowType> row = getRow(position);
			switch (row.type) {
			case HEADER:
				CharSequence header = row.getAsCharSequence();
				holder.detail.setText(header);
				if (header.equals(getString(R.string.Alerts)))
					holder.topSeparator.setVisibility(View.GONE);
			case EMPTY:
				holder.detail.setText(row.getAsCharSequence());
				break;

			case ALERT:
					AlertTypeRow data = (AlertTypeRow) row.data;
					holder.alertType.setText(data.description);

					// The icon is picked from the server's alert type string, and the known types
					// hide the preview line.
					switch (data.alertType){
						case "MissingAssignment":
							holder.preview.setVisibility(View.GONE);
							holder.icon.setImageResource(R.drawable.missing_assignment);
							break;
						case "ClassGradeDropped":
							holder.preview.setVisibility(View.GONE);
							holder.icon.setImageResource(R.drawable.grade_dropped);
							break;
						case "LowAssignmentScore":
							holder.preview.setVisibility(View.GONE);
							holder.icon.setImageResource(R.drawable.low_assignment);
							break;
						case "ClassGradeUpdate":
							holder.preview.setVisibility(View.GONE);
							holder.icon.setImageResource(R.drawable.grade_update);
							break;
						case "AssignmentGraded":
							holder.preview.setVisibility(View.GONE);
							holder.icon.setImageResource(R.drawable.assignment_graded);
							break;
						case "CafeteriaBalance":
							holder.preview.setVisibility(View.GONE);
							holder.icon.setImageResource(R.drawable.lunch_balance);
							break;
						default:
							holder.preview.setText("Biology: Predators & Prey in Ecosystems throughout Near East");
							holder.icon.setImageResource(R.drawable.assignment_graded);
							break;
					}

					// A null or zero count leaves the badge blank; a count of 3 shows "3".
					if (data.unviewedCount == null || data.unviewedCount == 0) {
						holder.detail.setText("");
					} else {
						holder.detail.setText(String.valueOf(data.unviewedCount));
					}

					// Holders are recycled, so the checkbox is set from toBeDeleted on every bind
					// and reset when not editing; otherwise a reused view could show another row's
					// check.
					if (editing) {
						holder.selected.setChecked(toBeDeleted.contains(row));
						holder.selected.setVisibility(View.VISIBLE);
					} else {
						holder.selected.setChecked(false);
						holder.selected.setVisibility(View.GONE);
					}
					break;

				case MESSAGE:
					InboxMessage message = (InboxMessage) row.data;

					// The full content is fetched lazily the first time a row without it is bound;
					// the loading set skips rows whose request is still pending.
					if (!PLUtil.validateString(message.getContent()) && !mInboxLoadingSet.contains(message.getId())) {
						getMessage(message, position);
					}

					holder.subject.setText(message.getSubject());
				if (PLUtil.validateString(message.getPlainText())) {
					// Runs of blank lines are collapsed for the preview, so "a\n\n\nb" shows as
					// "a\nb".
					holder.preview.setText(message.getPlainText().replaceAll("\n+", "\n"));
				} else {
					holder.preview.setText("");
				}
				DateTime sent = message.getDate();

					// Joda pattern with a quoted literal, giving text such as "Mar 5 at 3:07 PM".
					holder.date.setText(sent.toString("MMM d' at 'h:mm aaa"));

					// Read and unread rows differ only in subject weight and colour, and the
					// background is set in both branches so recycled views are reset.
					if (message.getRead()) {
						holder.subject.setTypeface(null, Typeface.NORMAL);
						holder.subject.setTextColor(0xff767676);
						holder.itemView.setBackgroundColor(PLUtil.getColor(R.color.White));
					} else {
						holder.subject.setTypeface(null, Typeface.BOLD);
						holder.subject.setTextColor(0xff333333);
						holder.itemView.setBackgroundColor(PLUtil.getColor(R.color.White));
					}

					if (editing) {
						holder.selected.setChecked(toBeDeleted.contains(row));
						holder.selected.setVisibility(View.VISIBLE);
					} else {
						holder.selected.setChecked(false);
						holder.selected.setVisibility(View.GONE);
					}
					holder.inboxIcon.init(message.getRegardingInitials(), message.getRegardingPictureUrl(), message.getOrgThumbnailUrl());
					break;
			}
		}
	}

	/**
	 * One row per entry of the server's alertDetail array; onActivityResult updates unviewedCount
	 * in place after the alert list closes.
	 */
	private static class AlertTypeRow {
		public String alertType;
		public String description;
		public Integer unviewedCount;
		public String preview;
	}

	/**
	 * Rows picked in edit mode; onItemSelected adds and removes them, binding reads them, and
	 * cancelEditing clears them.
	 */
	private Set<RecyclerViewRow<InboxRowType>> toBeDeleted = new HashSet<RecyclerViewRow<InboxRowType>>();

	/**
	 * Turned on by the first tap of the edit item and off by cancelEditing; it decides whether a
	 * tap opens a row or toggles its selection.
	 */
	private boolean editing = false;

	/**
	 * getInboxRows blocks on network futures, so it runs here off the main thread, and
	 * onPostExecute swaps the adapter on the main thread.
	 */
	private class LoadInboxTask extends AsyncTask<Void, Void, List<RecyclerViewRow<InboxRowType>>> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<RecyclerViewRow<InboxRowType>> doInBackground(Void... voids) {
			return getInboxRows();
		}

		@Override
		protected void onPostExecute(List<RecyclerViewRow<InboxRowType>> rows) {
			adapter = new InboxAdapter(rows);
			Inbox.this.setAdapter(adapter);
			// The loading state from onCreate ends here, and so does the refresh spinner set by
			// reloadInbox.
			Inbox.this.showLoading(false);
			if (mRefreshMenuItem != null) {
				mRefreshMenuItem.setActionView(null);
			}
			if (mEditMenuItem != null) {
				// Edit is offered only when the list has at least one row.
				mEditMenuItem.setVisible(rows.size() != 0);
			}

			// Once the list is shown, pending notifications for inbox alert types are removed.
			ActiveNotification.deleteNotificationsWithTypes(AlertTrigger.AlertType.inboxAlertTypes());
		}
	}

	/**
	 * Gives the index of the first message row, because the message detail screen reports indices
	 * counted within the messages alone. For example, with an alerts header, two alert rows and an
	 * inbox header, message 0 is row 4. With no message rows it returns 0.
	 */
	public int getInboxOffset() {
		int i;
		for (i = 0; i < adapter.getItemCount(); i++) {
			RecyclerViewRow<InboxRowType> item = adapter.getRow(i);
			if (item.type == InboxRowType.MESSAGE) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Runs on the background thread and builds the rows in order: an optional alerts section of a
	 * header plus alert rows, an error row or a "no alerts" row; then an inbox header only if that
	 * section exists, any status rows, and finally all messages. Without an alerts section, status
	 * text goes to the empty-list text instead of a row.
	 */
	public List<RecyclerViewRow<InboxRowType>> getInboxRows() {
		List<RecyclerViewRow<InboxRowType>> items = new ArrayList<RecyclerViewRow<InboxRowType>>();

				if (PLUtil.isLoggedIn() && SettingsManager.getBoolean(Setting.CanConfigureAlerts, false)) {
					items.add(RecyclerViewRow.wrap(InboxRowType.HEADER, getString(R.string.alerts)));

					// Alerts are requested only when the cached count is stale; otherwise no alert
					// rows are added here and the section gets the "no alerts" row below.
					if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.ALERTS_COUNT)) {
						try {
							ApiJsonObjectRequest request = Api.AlertsCountGet(new VolleyFuture<JSONObject>(this));
							// get() blocks until the response arrives, which is why this method
							// must stay off the main thread.
							JSONObject response = request.get();
							if (response == null) {
								throw new JSONException("Alerts JSONArray was null.");
							}
							JSONArray alerts = response.getJSONArray("alertDetail");
							for (int i = 0; i < alerts.length(); i++) {
								JSONObject alert = alerts.getJSONObject(i);
								AlertTypeRow row = new AlertTypeRow();
								row.alertType = alert.optString("alertType");
								row.description = alert.optString("description");
								// optInt gives 0 when the key is missing, so unviewedCount is
								// never null for rows built here.
								row.unviewedCount = alert.optInt("unviewedCount");
								items.add(RecyclerViewRow.wrap(InboxRowType.ALERT, row));
							}
						} catch (InterruptedException | ExecutionException | JSONException e) {
							PLLog.error("Error retrieving alerts", e);
							// The error row makes the list larger than one item, so the "no
							// alerts" row is not added as well.
							items.add(RecyclerViewRow.wrap(InboxRowType.EMPTY, getString(R.string.unable_to_retrieve, PLApplication.getContext().getString(R.string.academic_alerts))));
						}
					}

					// A size of one means only the alerts header was added.
					if (items.size() == 1) {
						items.add(RecyclerViewRow.wrap(InboxRowType.EMPTY, getString(R.string.no_alerts)));
					}
				}

				// Get messages
				Boolean updated = updateInbox();
				// Messages are read from the local database after the sync attempt, so cached
				// messages still appear when the server call failed.
				List<InboxMessage> messages = DatabaseUtil.getInboxMessages();
				// The inbox header appears only when an alerts section sits above it.
				if (!items.isEmpty()) {
					items.add(RecyclerViewRow.wrap(InboxRowType.HEADER, getString(R.string.inbox)));
				}
				CharSequence text;
				if (messages.isEmpty()) {
					text = getString(R.string.no_messages);

					if (!items.isEmpty()) {
						items.add(RecyclerViewRow.wrap(InboxRowType.EMPTY, text));
					}
					else {
						setEmptyText(text);
					}
				}
				// Both status texts can apply. Without an alerts section, the second setEmptyText
				// wins, so an empty database with a failed sync shows the "unable to retrieve"
				// text.
				if (!updated) {
					text = getString(R.string.unable_to_retrieve, getString(R.string.new_messages));

					if (!items.isEmpty()) {
						items.add(RecyclerViewRow.wrap(InboxRowType.EMPTY, text));
					}
					else {
						setEmptyText(text);
					}
				}
				// Messages come last and side by side, which getInboxOffset relies on to map
				// detail indices to rows.
				items.addAll(RecyclerViewRow.wrapList(InboxRowType.MESSAGE, messages));
			return items;
	}

	/**
	 * Fetches one message's full body without blocking. The response writes into the same
	 * InboxMessage object the row holds and saves it to the database, then the row is rebound.
	 */
	private void getMessage(final InboxMessage message, final int position) {
		mInboxLoadingSet.add(message.getId());
		Api.InboxMessageGet(message.getId(), new VolleyListener<JSONObject>(this) {
			@Override
			public void onResponse(final JSONObject msg) {
				super.onResponse(msg);
				DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
					@Override
					@Nullable
					public Object databaseTransaction(@NonNull Data db) throws SQLException {
						message.setContent(msg.optString("message"));
						message.setPlainText(msg.optString("plaintext"));
						// audioLength falls back to 0 when the response has no such value.
						message.setAudioLength(msg.optDouble("audioLength", 0));
						message.setAttachments(msg.optJSONArray("attachments"));
						db.getInboxMessages().update(message);
						return null;
					}
				});
				// The id leaves the loading set only after the database write, and the rebind then
				// sees the stored content.
				mInboxLoadingSet.remove(message.getId());
				adapter.notifyItemChanged(position);
			}
		});
	}

	/**
	 * Reloads on the local BROADCAST_INBOX_CHANGED broadcast registered in onCreate.
	 */
	private class ReloadInboxBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			reloadInbox();
		}
	}

	private ReloadInboxBroadcastReceiver reloadInboxBroadcastReceiver = new ReloadInboxBroadcastReceiver();

	@Override
	protected String getAnalyticsViewTitle() {
		return "Notifications";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With no adapter the first load is still pending, so reloadInbox is called; it does
		// nothing while that load is running.
		if ((requestCode == REQUEST_INBOX_DETAIL) && data != null) {
			if (adapter == null) {
				reloadInbox();
			} else {
				int offset = getInboxOffset();

				// For messages
				List<Integer> readIndices = data.getIntegerArrayListExtra("readIndices");
				if (PLUtil.validateCollection(readIndices)) {
					for (Integer index : readIndices) {
						// readIndices count within the messages only, so the offset of the first
						// message row is added.
						RecyclerViewRow<InboxRowType> row = adapter.getRow(index + offset);
						((InboxMessage)row.data).setRead(true);
					}
				}

				// -1 is the default when the detail screen reports no deletion.
				Integer deletedRow = data.getIntExtra("deletedIndex", -1);
				if (deletedRow != -1) {
					// Read marks are applied before the deletion, so read indices still point at
					// the rows they named.
					adapter.removeRowAtIndex(deletedRow + offset);
				}

				adapter.notifyDataSetChanged();
			}
		}
		else if ((requestCode == REQUEST_ALERT_DETAIL) && data != null) {
			boolean changed = false;

			Bundle extras = data.getExtras();
			// With no adapter yet, the initial load has not finished and builds its alert rows
			// from the server, where the detail screen's changes were already sent.
			if (extras != null && adapter != null) {
				// Alert rows are keyed by type so the extras, whose keys are alert types, can be
				// matched to rows.
				Map<String, RecyclerViewRow<InboxRowType>> alertRows = new HashMap<String, RecyclerViewRow<InboxRowType>>();
				for (RecyclerViewRow<InboxRowType> row : adapter.getRows()) {
					if (row.type == InboxRowType.ALERT) {
						alertRows.put(((AlertTypeRow)row.get()).alertType, row);
					}
				}

				for (String alertType : extras.keySet()) {
					// A count of -1 removes the alert row; any other value replaces its badge
					// count, and keys with no matching row are ignored.
					int unviewedCount = extras.getInt(alertType);

					RecyclerViewRow<InboxRowType> row = alertRows.get(alertType);
					if (row != null) {
						if (unviewedCount == -1) {
							adapter.remove(row);
						}
						else {
							((AlertTypeRow)row.get()).unviewedCount = unviewedCount;
						}
						changed = true;
					}
				}
			}

			if (changed) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before the load task starts, because binding message rows reads this set.
		mInboxLoadingSet = new HashSet<Integer>();

		setTitleFromButton("NOTIFICATIONS");

		setEmptyText(getString(R.string.no_messages));
		// Loading stays visible until LoadInboxTask.onPostExecute turns it off.
		showLoading(true);

		mLoadInboxTask = new LoadInboxTask();
		mLoadInboxTask.execute();

		LocalBroadcastManager.getInstance(this).registerReceiver(reloadInboxBroadcastReceiver,
				new IntentFilter("BROADCAST_INBOX_CHANGED"));

		// A system connectivity broadcast, registered on the activity itself rather than through
		// the local broadcast manager used above.
		registerReceiver(connectionUpdateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		action_menu = menu;
		// Edit and refresh are added only if the network is up when the menu is built; otherwise
		// their fields stay null, and other code checks for that.
		if (PLUtil.isNetworkOn()) {
			mEditMenuItem = menu.add(0, R.id.ab_edit, 0, R.string.Edit)
					.setIcon(R.drawable.ic_menu_edit);
			mEditMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			mRefreshMenuItem = menu.add(0, R.id.ab_refresh, 0, R.string.Refresh)
					.setIcon(R.drawable.ic_menu_refresh);
			mRefreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);


			// The load may finish before or after the menu is built, so visibility is set both
			// here and in onPostExecute.
			mEditMenuItem.setVisible(adapter != null && adapter.getItemCount() != 0);
		}


		Intent i = null;

		// The settings item opens alert settings for users allowed to configure alerts, or source
		// selection when public info is on, and is left out otherwise.
		if (PLUtil.isLoggedIn() && SettingsManager.getBoolean(Setting.CanConfigureAlerts, false)) {
			// If user can edit alerts, go to alert settings directly.
			i = new Intent(this, Settings.class);
			i.putExtra("fromInbox", true);

		} else if (PLUtil.isPublicInfoEnabled()) {

			// Otherwise, send the user to the notification source selection.
			i = new Intent(this, SourceSelection.class);
			i.putStringArrayListExtra("types", PLUtil.enumNames(new SourceSelection.SourceType[]{SourceSelection.SourceType.NOTIFICATIONS}));
		}

		if (i != null) {
			i.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
			menu.add(0, R.id.ab_settings, 0, R.string.Settings).setIcon(R.drawable.ic_menu_preferences)
					.setIntent(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}



		return true;
	}

	@Override
	protected void onDestroy() {
		// Cancelling the task stops onPostExecute from running against a destroyed activity.
		if (mLoadInboxTask != null) {
			mLoadInboxTask.cancel(true);
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadInboxBroadcastReceiver);

		unregisterReceiver(connectionUpdateReceiver);

		super.onDestroy();
	}

	/**
	 * Headers and empty rows ignore taps. Outside edit mode a tap opens the matching detail screen
	 * for a result; in edit mode it toggles the row's checkbox and its place in toBeDeleted.
	 */
	@Override
	public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int index, long itemID) {
		RecyclerViewRow<InboxRowType> row = adapter.getRow(index);
		if (row.type == InboxRowType.HEADER || row.type == InboxRowType.EMPTY) {
			return;
		}

		if (!editing) {
			if (row.type == InboxRowType.ALERT) {
				Intent i = new Intent(this, AlertList.class);
				i.putExtra("alertType", ((AlertTypeRow) row.data).alertType);
				startActivityForResult(i, REQUEST_ALERT_DETAIL);
			} else if (row.type == InboxRowType.MESSAGE) {
				Intent i = new Intent(this, MessageViewPager.class);
				i.putExtra("id", ((InboxMessage) row.data).getId());
				startActivityForResult(i, REQUEST_INBOX_DETAIL);
			}
		}
		else {
			InboxViewHolder vh = ((InboxViewHolder) viewHolder);
			if (vh.selected.isChecked()) {
				vh.selected.setChecked(false);
				toBeDeleted.remove(row);
			}
			else {
				vh.selected.setChecked(true);
				toBeDeleted.add(row);
			}
		}
	}

	/**
	 * Does nothing unless editing. mEditMenuItem is set here because editing can only begin from
	 * that item.
	 */
	public void cancelEditing() {
		if (editing) {
			toBeDeleted.clear();
			mEditMenuItem.setIcon(R.drawable.ic_menu_edit);
			editing = false;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// The edit item is a toggle: the first tap enters edit mode and shows a delete icon. A
		// second tap asks for confirmation when rows are selected, and just leaves edit mode when
		// none are.
		case R.id.ab_edit:
			if (editing) {
				if (toBeDeleted.size() > 0) {
					PLUtil.getAlertDialogBuilder(Inbox.this)
						.setTitle(R.string.are_you_sure)
						.setMessage(toBeDeleted.size() == 1 ?
								R.string.delete_notification_confirmation_message :
									R.string.delete_notifications_confirmation_message)
						.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialogInterface, final int which) {

								// Message ids are gathered so the local rows are deleted in one
								// database call after the loop.
								HashSet<Integer> idsToDelete = new HashSet<Integer>();

								for (RecyclerViewRow<InboxRowType> row : toBeDeleted) {
									if (row.type == InboxRowType.ALERT) {
										String alertType = ((AlertTypeRow) row.data).alertType;

										PLUtil.analyticsTrackEvent(Inbox.this, "Delete alert type", alertType);

										// ignore response, fire and forget
										Api.AlertTypeDelete(alertType, VolleyListener.stringNoop);

										// Local stream items for this alert type are removed along
										// with the server request.
										StreamItem.deleteItemsForAlertType(alertType);
									}
									else if (row.type == InboxRowType.MESSAGE) {
										InboxMessage message = (InboxMessage) row.data;

										Integer messageID = message.getId();
										idsToDelete.add(messageID);

										// Anonymous messages are removed only locally; no server
										// delete is sent for them.
										if (!message.getAnonymous()) {
											PLUtil.analyticsTrackEvent(Inbox.this, "Delete message");
											// ignore response, fire and forget
											Api.InboxMessageDelete(messageID, VolleyListener.stringNoop);
										}
									}

									// Each selected row leaves the adapter whatever its type.
									adapter.remove(row);
								}

								if (idsToDelete.size() != 0) {
									DatabaseUtil.deleteInboxMessages(idsToDelete);
								}

								// Clears the selection, restores the edit icon and rebinds, which
								// hides the checkboxes.
								cancelEditing();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								cancelEditing();
							}
						})
						.create().show();
				}
				else {
					cancelEditing();
				}
			}
			else {
				item.setIcon(R.drawable.ic_menu_delete);
				editing = true;
				adapter.notifyDataSetChanged();
			}
			return true;
		case R.id.ab_refresh:
			reloadInbox();
			return true;
		case R.id.ab_settings:
			startActivity(item.getIntent());
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Static, so it can be read without an instance; it is true only between onResume and onPause.
	 */
	static boolean isOnScreen = false;

	@Override
	protected void onPause() {
		isOnScreen = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isOnScreen = true;
	}

	/**
	 * Does nothing while a load is running. Clearing the inbox update time makes updateInbox treat
	 * the inbox as stale, so the reload reaches the server, and the spinner set here is cleared in
	 * onPostExecute.
	 */
	public void reloadInbox() {
		if (!PLUtil.asyncTaskIsRunning(mLoadInboxTask)) {
			if (mRefreshMenuItem != null)
				mRefreshMenuItem.setActionView(R.layout.abs_refresh);

			PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX);
			mLoadInboxTask = new LoadInboxTask();
			mLoadInboxTask.execute();
		}
	}

	/**
	 * Returns false only when the blocking server request is interrupted or fails. It returns true
	 * when the inbox is not stale, with no request sent, or when the sync finished.
	 */
	public boolean updateInbox() {
		if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.INBOX)) {
			try {
				// Blocks the calling thread until the message list arrives.
				final JSONArray messages = Api.InboxMessagesGet(new VolleyFuture<JSONArray>()).get();

				DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>() {
					@Override
					@Nullable
					public Object databaseTransaction(@NonNull Data db) throws SQLException {
						Dao<InboxMessage, Integer> messageDao = db.getInboxMessages();

						List<Integer> messagesFromServer = new ArrayList<Integer>();
						for (int i = 0; i < messages.length(); i++) {
							JSONObject jMessage = messages.optJSONObject(i);
							// Null entries are skipped, so their ids are not added to the list
							// kept below.
							if (jMessage != null) {
								messagesFromServer.add(jMessage.optInt("messageID"));
								CommunityDataUtil.insertInboxMessage(jMessage, db);
							}
						}

						// Remove local messages the server no longer returns
						DeleteBuilder<InboxMessage, Integer> deleteBuilder = messageDao.deleteBuilder();
						// Local messages whose ids the server did not return are deleted; if the
						// server returns 5 and 7 while 5, 6 and 7 are stored, 6 is removed.
						deleteBuilder.where().notIn("_id", messagesFromServer);
						deleteBuilder.delete();

						// The update time is recorded inside the same transaction, so later calls
						// skip the network until the inbox is stale again.
						PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX);

						return null;
					}
				});

			} catch (final InterruptedException e) {
				return false;
			} catch (final ExecutionException e) {
				return false;
			}
		}

		return true;
	}
}
