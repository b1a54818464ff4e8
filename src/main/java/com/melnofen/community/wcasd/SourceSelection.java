/*
 * Lets the user pick which content sources to follow: first an organization, then that
 * organization's feeds, media sources, calendars, menus, and inbox, flyer and marketplace options.
 * onCreate reads the requested SourceType set from the intent and copies each type's saved ID set
 * into both original and updated. It then runs CreateOrganizationAdapter in the background to
 * build the organization list. Tapping an organization runs CreateSourceAdapter to build its
 * source rows, and toggles on those rows edit only the updated sets and the organization's cached
 * counts. onPause compares updated with original for each type, and only changed types are written
 * back and broadcast.
 */
package com.melnofen.community.wcasd;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.widget.CheckedTextView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.FilterableRecyclerViewAdapter;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.CafeteriaMenu;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One RecyclerView shows both lists. setAdapter swaps between organizationAdapter and
 * sourceAdapter, and back or up navigation swaps back to the organizations.
 */
public class SourceSelection extends PLRecyclerViewActivity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener
{
	/**
	 * Kept so onDestroy can cancel it. CreateOrganizationAdapter.onPostExecute sets it back to
	 * null.
	 */
	private CreateOrganizationAdapter createOrganizationAdapterTask;
	/**
	 * Same role for the per-organization source task. CreateSourceAdapter.onPostExecute sets it
	 * back to null.
	 */
	private CreateSourceAdapter createSourceAdapterTask;
	/**
	 * Built once per activity and reused each time the user returns from a source list, so the
	 * counts cached in its OrganizationWithSources items carry over between visits.
	 */
	private OrganizationAdapter organizationAdapter;
	/**
	 * Set only while a source list is showing or about to show; onBackPressed resets it to null.
	 * SourceSelectionViewHolder.getAdapter returns this field.
	 */
	private SourceAdapter sourceAdapter = null;
	// Empty until onCreate reads the "types" extra, which it skips when the network is off.
	private EnumSet<SourceType> types = EnumSet.noneOf(SourceType.class);
	/**
	 * Comes from the "forStream" extra. When true, FACEBOOK and FLICKR media sources are left out
	 * of both the counts and the listed rows.
	 */
	private boolean forStream;
	/**
	 * Per type, the selected IDs as loaded in onCreate, used only for comparison in onPause. It
	 * holds its own copy, so toggles never reach it.
	 */
	private final Map<SourceType, Set<Integer>> original = new HashMap<>();
	/**
	 * Per type, the working set of selected IDs that row toggles add to and remove from. For
	 * NOTIFICATIONS, FLYERS and MARKETPLACE the IDs are organization IDs; for the other types they
	 * are the sources' own IDs.
	 */
	private final Map<SourceType, Set<Integer>> updated = new HashMap<>();
	/**
	 * The types whose rows on this screen are keyed by organization ID rather than by a source's
	 * own ID.
	 */
	public static EnumSet<SourceType> SingletonSourceTypes = EnumSet.of(SourceType.NOTIFICATIONS, SourceType.FLYERS, SourceType.MARKETPLACE);
	/**
	 * Static so the static SourceSelectionRow.sourceTypeHeaderRow can read it. onCreate puts a
	 * header title here for each requested type.
	 */
	private static final Map<SourceType, String> titleMap = new HashMap<>();

//------------------------------------------------------------------------------
//	Icons
//------------------------------------------------------------------------------

	private static Drawable NUTRISLICE_ICON;
	/**
	 * The icons are static, loaded and given 20dp bounds in onCreate, then shared by every bound
	 * row. They stay null if onCreate stops at its network check.
	 */
	private static Drawable RSS_ICON;
	private static Drawable WEBSITE_ICON;
	private static Drawable FACEBOOK_ICON;
	private static Drawable TWITTER_ICON;
	private static Drawable INSTAGRAM_ICON;
	private static Drawable DROPBOX_ICON;
	private static Drawable FLICKR_ICON;
	private static Drawable YOUTUBE_ICON;
	private static Drawable FLYERS_ICON;
	private static Drawable MARKETPLACE_ICON;

//------------------------------------------------------------------------------
//	Row Adapters
//------------------------------------------------------------------------------

	private class OrganizationWithSources implements PLFilter.PLFilterable
	{
		/**
		 * The organization whose sources are counted and listed.
		 */
		Organization organization;
		/**
		 * Number of selectable sources for this organization under the requested types. -1 means
		 * not yet counted, which makes OrganizationAdapter start a count and makes the ALL row
		 * show its loading state.
		 */
		int availableCount = -1;
		/**
		 * How many of those sources are in updated. It is -1 until counted, and after that
		 * SourceAdapter.setRowChecked keeps it in step with toggles.
		 */
		int selectedCount = -1;

		/**
		 * Search matching delegates to the wrapped organization's own filter string.
		 */
		@Override
		public String getFilterString() { return organization.getFilterString(); };
	}

	/**
	 * Row kinds of a source list. onCreateViewHolder reads view types as ordinals of this enum, so
	 * the order of the constants matters.
	 */
	private enum SourceSelectionRowType { HEADER, FEED, MEDIA, CALENDAR, INBOX, FLYERS, MARKETPLACE, MENU, ALL }

	/**
	 * Each row pairs a kind with its payload: a title string for HEADER and ALL, an Organization
	 * for INBOX, FLYERS and MARKETPLACE, and a Feed, MediaSource, Cal or CafeteriaMenu for the
	 * other kinds.
	 */
	private static class SourceSelectionRow extends RecyclerViewRow<SourceSelectionRowType>
	{
		SourceSelectionRow(@NonNull SourceSelectionRowType type, @Nullable Object data)
		{
			super(type, data);
		}

		@NonNull
		public static SourceSelectionRow allRow()
		{
			// The ALL row always comes first in a source list. Its data is the localized "All"
			// label, shown once counts are ready.
			return new SourceSelectionRow(SourceSelectionRowType.ALL, PLApplication.getContext().getString(R.string.All));
		}

		public static SourceSelectionRow sourceTypeHeaderRow(SourceType type)
		{
			// Falls back to the type's title-cased name when onCreate stored no title for this
			// type.
			String title = titleMap.get(type);
			if (title == null)
				title = type.toString();
			return new SourceSelectionRow(SourceSelectionRowType.HEADER, title);
		}

		/**
		 * Wraps each object as a row of the given kind and keeps the list order; an empty list
		 * gives no rows. The parameter is a raw List because callers pass lists of different model
		 * types.
		 */
		public static List<SourceSelectionRow> wrap(SourceSelectionRowType type, List objects)
		{
			List<SourceSelectionRow> rows = new ArrayList<>();
			for (Object o : objects)
				rows.add(new SourceSelectionRow(type, o));
			return rows;
		}
	}

	private class SourceSelectionViewHolder extends PLHeaderItemRecyclerViewHolder<SourceSelectionRow>
	{
		public TextView line1;
		public CheckedTextView checkedTextView;

		/**
		 * HEADER views are plain TextViews; every other kind is a CheckedTextView.
		 */
		public SourceSelectionViewHolder(final View itemView, final SourceSelectionRowType type)
		{
			super(itemView);
			switch (type)
			{
				case HEADER:
					this.line1 = (TextView) itemView;
					break;
				case CALENDAR:
					this.checkedTextView = (CheckedTextView) itemView;
					// Calendar rows get a narrow swatch, 10dp wide and one row tall, which
					// onBindViewHolder tints with each calendar's color.
					Drawable d = PLUtil.getDrawable(R.drawable.calendar_color);
					if (d != null)
					{
						int _10dp = PLUtil.toDP(10);
						d.setBounds(0, 0, _10dp, Constants.one_line_row_height);
						PLUtil.setCheckboxCompoundDrawable(this.checkedTextView, d);
					}
					break;
				default:
					this.checkedTextView = (CheckedTextView) itemView;
			}
		}

		/**
		 * The base holder looks rows up through the activity's current sourceAdapter.
		 */
		@Override
		@NonNull
		protected PLRecyclerViewAdapter<SourceSelectionRow, ?> getAdapter() { return sourceAdapter; }

		@Override
		protected boolean rowIsHeader(@NonNull SourceSelectionRow row) { return row.type == SourceSelectionRowType.HEADER; }
	}

	private class SourceAdapter extends FilterableRecyclerViewAdapter<SourceSelectionRow, SourceSelectionViewHolder>
	{
		/**
		 * The organization whose sources are listed. CreateSourceAdapter sets it before the
		 * adapter is shown; setRowChecked updates its selectedCount, and the ALL row reads it.
		 */
		public OrganizationWithSources currentOrg;

		public SourceAdapter(@NonNull final List<SourceSelectionRow> rows) { super(rows); }

		@Override
		public SourceSelectionViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
		{
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// Turns the view type back into a row kind by ordinal to pick a layout. Calendar rows
			// use their own no-padding layout.
			final SourceSelectionRowType rowType = PLUtil.enumFromOrdinal(viewType, SourceSelectionRowType.class);
			final View v;
			switch (rowType)
			{
				case HEADER:
					v = inflater.inflate(R.layout.new_list_header, parent, false);
					break;
				case CALENDAR:
					v = inflater.inflate(R.layout.new_list_row_checkable_right_nopad, parent, false);
					break;
				default:
					v = inflater.inflate(R.layout.new_list_row_checkable_right, parent, false);
			}
			return new SourceSelectionViewHolder(v, rowType);
		}

		@Override
		public boolean isHeaderRow(final SourceSelectionRow row)
		{
			return row.type == SourceSelectionRowType.HEADER;
		}

		/**
		 * Used by the ALL row. It walks every position up to the item count; HEADER and ALL rows
		 * fall through setRowChecked's default branch, so only source rows change.
		 */
		public void setAllRowsChecked(final boolean checked)
		{
			final int len = this.getItemCount();
			for (int i = 0; i < len; ++i)
				this.setRowChecked(i, checked);
		}

		/**
		 * Used only to label analytics events. Feed rows map to SPORTS when mashID equals
		 * MASH_ID_SPORTS and to NEWS otherwise, calendar rows split on isCafeteria, and HEADER and
		 * ALL rows give null.
		 */
		public SourceType getSourceType(final int position)
		{
			final SourceSelectionRow row = this.getRow(position);
			final SourceType type;
			switch (row.type)
			{
				case INBOX:
					type = SourceType.NOTIFICATIONS;
					break;
				case FLYERS:
					type = SourceType.FLYERS;
					break;
				case MARKETPLACE:
					type = SourceType.MARKETPLACE;
					break;
				case FEED:
					final Feed feed = (Feed) row.data;
					type = feed.getMashID() == Constants.MASH_ID_SPORTS ? SourceType.SPORTS : SourceType.NEWS;
					break;
				case MEDIA:
					type = SourceType.MEDIA;
					break;
				case CALENDAR:
					final Cal cal = (Cal) row.data;
					type = cal.isCafeteria() ? SourceType.CAFETERIA : SourceType.CALENDAR;
					break;
				case MENU:
					type = SourceType.MENUS;
					break;
				default:
					type = null;
			}
			return type;
		}

		/**
		 * Finds the ID and type set that a row toggles, then adds the ID to or removes it from
		 * updated. currentOrg.selectedCount changes only when membership really changes. For
		 * example, checking news feed 7 when 7 is already in updated.get(NEWS) does nothing, so
		 * repeated "check all" taps cannot inflate the count.
		 */
		public void setRowChecked(final int position, final boolean checked)
		{
			final SourceSelectionRow row = this.getRow(position);
			final Integer id;
			final SourceType sourceType;
			switch (row.type)
			{
				case INBOX:
					id = ((Organization) row.data).getId();
					sourceType = SourceType.NOTIFICATIONS;
					break;
				case FLYERS:
					id = ((Organization) row.data).getId();
					sourceType = SourceType.FLYERS;
					break;
				case MARKETPLACE:
					id = ((Organization) row.data).getId();
					sourceType = SourceType.MARKETPLACE;
					break;
				case FEED:
					final Feed feed = (Feed) row.data;
					id = feed.getId();
					sourceType = feed.getMashID() == Constants.MASH_ID_NEWS ? SourceType.NEWS : SourceType.SPORTS;
					break;
				case MEDIA:
					id = ((MediaSource) row.data).getId();
					sourceType = SourceType.MEDIA;
					break;
				case CALENDAR:
					final Cal cal = (Cal) row.data;
					id = cal.getId();
					sourceType = cal.isCafeteria() ? SourceType.CAFETERIA : SourceType.CALENDAR;
					break;
				case MENU:
					CafeteriaMenu menu = (CafeteriaMenu) row.get();
					id = menu.getId();
					sourceType = SourceType.MENUS;
					break;
				default:
					id = null;
					sourceType = null;
			}

			// HEADER and ALL rows have no type and leave everything unchanged. updated must hold a
			// set for every type a row can map to, and onCreate creates one for each requested
			// type.
			if (sourceType != null)
			{
				if (checked)
				{
					if (!updated.get(sourceType).contains(id))
					{
						updated.get(sourceType).add(id);
						currentOrg.selectedCount++;
					}
				}
				else
				{
					if (updated.get(sourceType).contains(id))
					{
						updated.get(sourceType).remove(id);
						currentOrg.selectedCount--;
					}
				}
			}
		}

		/**
		 * Each bind sets the text, icon and check state from updated, never from earlier view
		 * state, because holders are reused across rows.
		 */
		@Override
		public void onBindViewHolder(final SourceSelectionViewHolder holder, final int position)
		{
			final SourceSelectionRow row = this.getRow(position);
			switch (row.type)
			{
				case HEADER:
					holder.line1.setText((CharSequence) row.data);
					break;
				case INBOX:
					final Organization inboxOrg = (Organization) row.data;
					holder.checkedTextView.setText(R.string.Receive_inbox_messages);
					holder.checkedTextView.setChecked(updated.get(SourceType.NOTIFICATIONS).contains(inboxOrg.getId()));
					break;
				case FLYERS:
					final Organization flyersOrg = (Organization) row.data;
					// The flyers and marketplace labels come from the configurable button title
					// for that key, with an empty default. hasFlyers and hasMarketplace only show
					// these rows when that title passes validation.
					holder.checkedTextView.setText(SettingsManager.getStringV(Setting.ButtonTitleV, "FLYERS", ""));
					holder.checkedTextView.setChecked(updated.get(SourceType.FLYERS).contains(flyersOrg.getId()));
					PLUtil.setCheckboxCompoundDrawable(holder.checkedTextView, FLYERS_ICON);
					break;
				case MARKETPLACE:
					final Organization marketplaceOrg = (Organization) row.data;
					holder.checkedTextView.setText(SettingsManager.getStringV(Setting.ButtonTitleV, "MARKETPLACE", ""));
					holder.checkedTextView.setChecked(updated.get(SourceType.MARKETPLACE).contains(marketplaceOrg.getId()));
					PLUtil.setCheckboxCompoundDrawable(holder.checkedTextView, MARKETPLACE_ICON);
					break;
				case FEED:
					final Feed feed = (Feed) row.data;
					holder.checkedTextView.setText(feed.getName());
					final Drawable feedIcon;
					// The feed's type string picks a small source icon; unrecognized types pass
					// null.
					switch (feed.getType())
					{
						case "RSS":
							feedIcon = RSS_ICON;
							break;
						case "FACEBOOK":
							feedIcon = FACEBOOK_ICON;
							break;
						case "TWITTER":
							feedIcon = TWITTER_ICON;
							break;
						case "YOUTUBE":
							feedIcon = YOUTUBE_ICON;
							break;
						case "SCHOOLWIRES":
							feedIcon = WEBSITE_ICON;
							break;
						default:
							feedIcon = null;
					}
					PLUtil.setCheckboxCompoundDrawable(holder.checkedTextView, feedIcon);
					// The check state is read from the NEWS or SPORTS set, chosen by the feed's
					// mashID.
					holder.checkedTextView.setChecked(updated.get(feed.getMashID() == Constants.MASH_ID_NEWS ? SourceType.NEWS : SourceType.SPORTS).contains(feed.getId()));
					break;
				case MEDIA:
					final MediaSource source = (MediaSource) row.data;
					holder.checkedTextView.setText(source.getName());
					final Drawable mediaIcon;
					switch (source.getType())
					{
						case "INSTAGRAM":
							mediaIcon = INSTAGRAM_ICON;
							break;
						case "FACEBOOK":
							mediaIcon = FACEBOOK_ICON;
							break;
						case "FLICKR":
							mediaIcon = FLICKR_ICON;
							break;
						case "DROPBOX":
							mediaIcon = DROPBOX_ICON;
							break;
						case "SCHOOLWIRES":
							mediaIcon = WEBSITE_ICON;
							break;
						default:
							mediaIcon = null;
					}
					PLUtil.setCheckboxCompoundDrawable(holder.checkedTextView, mediaIcon);
					holder.checkedTextView.setChecked(updated.get(SourceType.MEDIA).contains(source.getId()));
					break;
				case CALENDAR:
					final Cal cal = (Cal) row.data;
					holder.checkedTextView.setText(cal.getName());
					// Tints the first compound drawable, which is the swatch set up for calendar
					// view holders, with the calendar's color using MULTIPLY.
					holder.checkedTextView.getCompoundDrawables()[0].setColorFilter(cal.getColor(), PorterDuff.Mode.MULTIPLY);
					holder.checkedTextView.setChecked(updated.get(cal.isCafeteria() ? SourceType.CAFETERIA : SourceType.CALENDAR).contains(cal.getId()));
					break;
				case MENU:
					final CafeteriaMenu menu = (CafeteriaMenu) row.data;
					holder.checkedTextView.setText(menu.getName());
					final Drawable menuIcon;
					switch (menu.getMenuType())
					{
						case "NUTRISLICE":
							menuIcon = NUTRISLICE_ICON;
							break;
						default:
							menuIcon = null;
					}
					PLUtil.setCheckboxCompoundDrawable(holder.checkedTextView, menuIcon);
					holder.checkedTextView.setChecked(updated.get(SourceType.MENUS).contains(menu.getId()));
					break;
				// The ALL row stays disabled and gray with a loading label until currentOrg is
				// counted. After that it is checked only when every available source is selected:
				// 4 of 4 is checked, 3 of 4 is not.
				case ALL:
					if (currentOrg.selectedCount == -1)
					{
						holder.checkedTextView.setEnabled(false);
						holder.checkedTextView.setTextColor(PLUtil.getColor(R.color.pl_light_gray));
						holder.checkedTextView.setText(R.string.loading);
						holder.checkedTextView.setChecked(false);
					}
					else
					{
						holder.checkedTextView.setEnabled(true);
						holder.checkedTextView.setTextColor(PLUtil.getColor(R.color.Black));
						holder.checkedTextView.setText((CharSequence) row.data);
						holder.checkedTextView.setChecked(currentOrg.selectedCount == currentOrg.availableCount);
					}
			}
		}
	}

	/**
	 * orgID and loadOrgsTask record which organization's load this holder started. A recycled
	 * holder uses them to cancel a load for an organization it no longer shows and to ignore that
	 * load's late result.
	 */
	public class OrganizationWithSourcesViewHolder extends PLHeaderItemRecyclerViewHolder<HeaderItemRow<OrganizationWithSources>>
	{
		public TextView line1;
		public TextView line2;
		public NetworkImageView imageView;
		public int orgID;
		public PLUtil.LoadOrgSourcesAsyncTask loadOrgsTask;

		OrganizationWithSourcesViewHolder(final View itemView, final HeaderItemRow.RowType rowType)
		{
			super(itemView);
			switch (rowType)
			{
				case HEADER:
					this.line1 = (TextView) itemView;
					break;
				case ITEM:
					this.line1 = (TextView) itemView.findViewById(android.R.id.text1);
					this.line2 = (TextView) itemView.findViewById(android.R.id.text2);
					this.imageView = (NetworkImageView) itemView.findViewById(R.id.image);
					// The placeholder image shows while the thumbnail loads and replaces it if
					// loading fails.
					this.imageView.setDefaultImageResId(R.drawable.organization_default);
					this.imageView.setErrorImageResId(R.drawable.organization_default);
					break;
			}
		}

		@Override
		protected boolean rowIsHeader(@NonNull HeaderItemRow<OrganizationWithSources> row)
		{
			return row.isHeader();
		}

		@Override
		@NonNull
		protected PLRecyclerViewAdapter<HeaderItemRow<OrganizationWithSources>, ?> getAdapter()
		{
			return organizationAdapter;
		}
	}

	public class OrganizationAdapter extends FilterableRecyclerViewAdapter<HeaderItemRow<OrganizationWithSources>, OrganizationWithSourcesViewHolder>
	{
		/**
		 * Read once when the adapter is built. updateSourceCounts uses these sets, not updated, to
		 * count flyer and marketplace selections.
		 */
		private final Set<Integer> flyerOrgIDs = SettingsManager.getIntegerSet(Setting.FlyerOrgIDs);
		private final Set<Integer> marketplaceOrgIDs = SettingsManager.getIntegerSet(Setting.MarketplaceOrgIDs);

		public OrganizationAdapter(@NonNull final List<HeaderItemRow<OrganizationWithSources>> rows) { super(rows); };

		@Override
		public boolean isHeaderRow(HeaderItemRow<OrganizationWithSources> row) { return row.isHeader(); }

		@Override
		protected PLFilter.PLFilterable getFilterable(HeaderItemRow<OrganizationWithSources> row)
		{
			// Item rows filter by their organization; header rows use the base adapter's
			// filterable.
			return row.isItem() ? row.getItem() : super.getFilterable(row);
		}

		/**
		 * Inside one database block, counts how many sources the organization offers for each
		 * requested and enabled type and how many of them are in updated, then stores both in ows.
		 * For example, with types {NOTIFICATIONS, NEWS}, the inbox followed and 1 of 3 news feeds
		 * selected, all = 1 + 3 = 4 and selected = 1 + 1 = 2.
		 */
		private void updateSourceCounts(final OrganizationWithSources ows)
		{
			final Integer orgID = ows.organization.getId();
			DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>()
			{
				@Override
				@Nullable
				public Object databaseTransaction(@NonNull final Data db) throws SQLException
				{
					// Whenever NOTIFICATIONS is requested, the inbox counts as one available
					// source, and as selected if the organization ID is in updated.
					long all = types.contains(SourceType.NOTIFICATIONS) ? 1 : 0;
					long selected = types.contains(SourceType.NOTIFICATIONS) && updated.get(SourceType.NOTIFICATIONS).contains(orgID) ? 1 : 0;
					Where<Feed, Integer> feedWhere;
					Where<MediaSource, Integer> mediaWhere;
					Where<Cal, Integer> calendarWhere;
					Where<CafeteriaMenu, Integer> menuWhere;
					if (types.contains(SourceType.NEWS) && PLUtil.sourceTypeIsEnabled(SourceType.NEWS))
					{
						feedWhere = db.getFeeds().queryBuilder().where().eq("organizationID", orgID).and().eq("mashID", Constants.MASH_ID_NEWS);
						all += feedWhere.countOf();
						// Appending .and().in(...) extends the same Where object, so the plain
						// count must run first; this second count covers only feeds whose _id is
						// selected. The same order holds in every block below.
						selected += feedWhere.and().in("_id", updated.get(SourceType.NEWS)).countOf();
					}

					if (types.contains(SourceType.SPORTS) && PLUtil.sourceTypeIsEnabled(SourceType.SPORTS))
					{
						feedWhere = db.getFeeds().queryBuilder().where().eq("organizationID", orgID).and().eq("mashID", Constants.MASH_ID_SPORTS);
						all += feedWhere.countOf();
						selected += feedWhere.and().in("_id", updated.get(SourceType.SPORTS)).countOf();
					}

					if (types.contains(SourceType.CALENDAR) && PLUtil.sourceTypeIsEnabled(SourceType.CALENDAR))
					{
						// Default and cafeteria calendars are both NATIVE calendars told apart by
						// category, which matches the queries CreateSourceAdapter uses to list the
						// rows.
						calendarWhere = db.getCalendars().queryBuilder().where().eq("organizationID", orgID).and().eq("type", "NATIVE").and().eq("category", "DEFAULT");
						all += calendarWhere.countOf();
						selected += calendarWhere.and().in("_id", updated.get(SourceType.CALENDAR)).countOf();
					}

					if (types.contains(SourceType.CAFETERIA) && PLUtil.sourceTypeIsEnabled(SourceType.CAFETERIA))
					{
						calendarWhere = db.getCalendars().queryBuilder().where().eq("organizationID", orgID).and().eq("type", "NATIVE").and().eq("category", "CAFETERIA");
						all += calendarWhere.countOf();
						selected += calendarWhere.and().in("_id", updated.get(SourceType.CAFETERIA)).countOf();
					}

					if (types.contains(SourceType.MEDIA) && PLUtil.sourceTypeIsEnabled(SourceType.MEDIA))
					{
						mediaWhere = db.getMediaSources().queryBuilder().where().eq("organizationID", orgID);
						// Applies the same forStream filter as CreateSourceAdapter, so the counts
						// match the rows that will be listed.
						if (forStream)
							mediaWhere.and().notIn("type", new String[] {"FACEBOOK", "FLICKR"});
						all += mediaWhere.countOf();
						selected += mediaWhere.and().in("_id", updated.get(SourceType.MEDIA)).countOf();
					}

					if (types.contains(SourceType.MENUS) && PLUtil.sourceTypeIsEnabled(SourceType.MENUS))
					{
						menuWhere = db.getCafeteriaMenus().queryBuilder().where().eq("organizationID", orgID);
						all += menuWhere.countOf();
						selected += menuWhere.and().in("_id", updated.get(SourceType.MENUS)).countOf();
					}

					// Flyers and marketplace each add one available item per organization when
					// hasFlyers or hasMarketplace passes.
					if (hasFlyers())
					{
						++all;
						if (flyerOrgIDs.contains(orgID))
							++selected;
					}

					if (hasMarketplace())
					{
						++all;
						if (marketplaceOrgIDs.contains(orgID))
							++selected;
					}

					// The database counts are longs and are narrowed to the int fields that use -1
					// as "not counted".
					ows.availableCount = (int) all;
					ows.selectedCount = (int) selected;
					return null;
				}
			});
		}

		@Override
		public OrganizationWithSourcesViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			final HeaderItemRow.RowType rowType = HeaderItemRow.rowTypeFromOrdinal(viewType);
			final OrganizationWithSourcesViewHolder holder;
			switch (rowType)
			{
				case HEADER:
					holder = new OrganizationWithSourcesViewHolder(inflater.inflate(R.layout.new_list_header, parent, false), rowType);
					break;
				case ITEM:
					holder = new OrganizationWithSourcesViewHolder(inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, parent, false), rowType);
					break;
				default:
					holder = null;
			}
			return holder;
		}

		/**
		 * Header rows get their title. Item rows get a thumbnail, the name and a "selected of
		 * available" line, with counts computed on first bind.
		 */
		@Override
		public void onBindViewHolder(final OrganizationWithSourcesViewHolder holder, final int position)
		{
			final HeaderItemRow<OrganizationWithSources> row = this.getRow(position);
			switch (row.type)
			{
				case HEADER:
					holder.line1.setText(row.getHeader());
					break;
				case ITEM:
					final OrganizationWithSources ows = row.getItem();
					if (ows != null)
					{
						holder.imageView.setImageUrl(ows.organization.getThumbnail(), NetworkUtil.getSharedImageLoader());
						holder.line1.setText(ows.organization.getName());
						// Counts are not known yet. If any requested type's data for this
						// organization is stale, a background load runs first and line2 shows
						// loading; otherwise the counts are computed straight from the database.
						if (ows.availableCount == -1)
						{
							final Integer orgID = ows.organization.getId();
							final boolean news = types.contains(SourceType.NEWS) && PLUtil.isResourceStale(PLUtil.Resource.FEEDS, orgID, "news");
							final boolean sports = types.contains(SourceType.SPORTS) && PLUtil.isResourceStale(PLUtil.Resource.FEEDS, orgID, "sports");
							final boolean calendars = types.contains(SourceType.CALENDAR) && PLUtil.isResourceStale(PLUtil.Resource.CALENDARS, orgID, "native");
							// CAFETERIA checks the same "native" calendar resource as CALENDAR,
							// because both are native calendars.
							final boolean cafeteria = types.contains(SourceType.CAFETERIA) && PLUtil.isResourceStale(PLUtil.Resource.CALENDARS, orgID, "native");
							final boolean media = types.contains(SourceType.MEDIA) && PLUtil.isResourceStale(PLUtil.Resource.COMMUNITY_MEDIA_SOURCES, orgID);
							final boolean menus = types.contains(SourceType.MENUS) && PLUtil.isResourceStale(PLUtil.Resource.CAFETERIA_MENUS, orgID);
							if (news || sports || calendars || cafeteria || media || menus)
							{
								holder.line2.setText(R.string.loading);
								// Cancels a load this recycled holder started for a different
								// organization before starting one for this organization.
								if (PLUtil.asyncTaskIsRunning(holder.loadOrgsTask) && holder.orgID != orgID)
								{
									holder.loadOrgsTask.cancel(false);
									removeTask(holder.loadOrgsTask);
								}
								holder.orgID = orgID;
								holder.loadOrgsTask = PLUtil.loadOrgSources(orgID, types, new PLCallback<Void, Void>()
								{
									@Override
									public void onPostExecute(Void result)
									{
										// The holder may have been rebound to another organization
										// by the time the load finishes, so only a matching orgID
										// updates the counts and refreshes the row.
										if (holder.orgID == orgID)
										{
											updateSourceCounts(ows);
											notifyItemChanged(holder.getAdapterPosition());
											// If the user has already opened this organization's
											// source list, refreshes row 0, the ALL row, so it can
											// leave its loading state.
											if (SourceSelection.this.getAdapter() instanceof SourceAdapter)
												SourceSelection.this.getAdapter().notifyItemChanged(0);
										}
									}
								});
								addTask(holder.loadOrgsTask);
								// Leaves the loading text in line2. The callback's
								// notifyItemChanged later rebinds the row with counts filled in.
								break;
							}
							else
								updateSourceCounts(ows);
						}
						// For example, two of four sources selected formats selected_count with 2
						// and 4.
						holder.line2.setText(getString(R.string.selected_count, ows.selectedCount, ows.availableCount));
					}
					break;
			}
		}
	}

//------------------------------------------------------------------------------
//	SourceType
//------------------------------------------------------------------------------

	public enum SourceType
	{
		/**
		 * Type names arrive as strings in the "types" intent extra and are matched to these
		 * constants by name.
		 */
		NEWS, SPORTS, CALENDAR, CAFETERIA, NOTIFICATIONS, MEDIA, FLYERS, MARKETPLACE, MENUS;

		@Override
		public String toString()
		{
			// Title-cased display form of the name, used as the fallback header title.
			return PLUtil.toTitleCase(name());
		}

		/**
		 * Reads the saved selection for this type from settings. CALENDAR and CAFETERIA share one
		 * keyed setting, told apart by an empty or "_CAFETERIA" suffix.
		 */
		@NonNull
		public Set<Integer> getSelectedIDs()
		{
			final Set<Integer> ids;
			switch (this)
			{
				case NEWS:
					ids = SettingsManager.getIntegerSet(Setting.NewsSelected);
					break;
				case SPORTS:
					ids = SettingsManager.getIntegerSet(Setting.SportsSelected);
					break;
				case CALENDAR:
					ids = SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, "");
					break;
				case CAFETERIA:
					ids = SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, "_CAFETERIA");
					break;
				case NOTIFICATIONS:
					ids = SettingsManager.getIntegerSet(Setting.InboxFollowing);
					break;
				case MEDIA:
					ids = SettingsManager.getIntegerSet(Setting.MediaSourcesSelected);
					break;
				case FLYERS:
					ids = SettingsManager.getIntegerSet(Setting.FlyerOrgIDs);
					break;
				case MARKETPLACE:
					ids = SettingsManager.getIntegerSet(Setting.MarketplaceOrgIDs);
					break;
				case MENUS:
					ids = SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected);
					break;
				default:
					// Every constant has a case; the default branch is there so ids is definitely
					// assigned.
					throw new AssertionError("Unexpected Source Type: " + this);
			}
			return ids;
		}
	}

//------------------------------------------------------------------------------
//	Methods
//------------------------------------------------------------------------------

	@Nullable
	private OrganizationAdapter createOrganizationAdapter()
	{
		// Runs on CreateOrganizationAdapter's background thread and blocks on network requests.
		// When inbox, flyers or marketplace are in play, every stored organization is listed,
		// because CreateSourceAdapter offers those rows for any organization. Otherwise only
		// organizations in the union of the cached per-type ID lists are listed, with each list
		// refreshed from the API when stale. Returns null if a blocking request fails or is
		// interrupted.
		final List<Organization> orgs;
		if (types.contains(SourceType.NOTIFICATIONS) || this.hasFlyers() || this.hasMarketplace()) // Get all organizations
			orgs = DatabaseUtil.queryForAll(Organization.class);
		else // Only get organizations with these source types
		{
			final Set<Integer> orgIDs = new HashSet<>();
			if (types.contains(SourceType.NEWS))
			{
				if (PLUtil.isResourceStale(PLUtil.Resource.FEEDS_ORGS, "news"))
				{
					// request.get() waits for the response. The result is cached in settings and
					// the resource is marked updated, so later visits skip the request until the
					// data is stale again.
					ApiJsonArrayRequest request = Api.OrganizationsWithNews(new VolleyFuture<JSONArray>(SourceSelection.this));
					try
					{
						final JSONArray jOrgsWithSources = request.get();
						SettingsManager.setIntegerList(Setting.OrgsWithNews, PLUtil.integerListFromJSONArray(jOrgsWithSources));
						PLUtil.setUpdatedTime(PLUtil.Resource.FEEDS_ORGS, "news");
					}
					catch (ExecutionException | InterruptedException e)
					{
						return null;
					}
				}
				orgIDs.addAll(SettingsManager.getIntegerList(Setting.OrgsWithNews));
			}
			if (types.contains(SourceType.SPORTS))
			{
				if (PLUtil.isResourceStale(PLUtil.Resource.FEEDS_ORGS, "sports"))
				{
					ApiJsonArrayRequest request = Api.OrganizationsWithSports(new VolleyFuture<JSONArray>(SourceSelection.this));
					try
					{
						final JSONArray jOrgsWithSources = request.get();
						SettingsManager.setIntegerList(Setting.OrgsWithSports, PLUtil.integerListFromJSONArray(jOrgsWithSources));
						PLUtil.setUpdatedTime(PLUtil.Resource.FEEDS_ORGS, "sports");
					}
					catch (ExecutionException | InterruptedException e)
					{
						return null;
					}
				}
				orgIDs.addAll(SettingsManager.getIntegerList(Setting.OrgsWithSports));
			}
			if (types.contains(SourceType.MEDIA))
			{
				if (PLUtil.isResourceStale(PLUtil.Resource.COMMUNITY_MEDIA_ORGS))
				{
					ApiJsonObjectRequest request = Api.OrganizationsWithCommunityMediaSources(new VolleyFuture<JSONObject>(SourceSelection.this));
					try
					{
						final JSONObject jOrgsWithMedia = request.get();
						// The media and menu endpoints return an object whose "organizationIDs"
						// array carries the IDs.
						final JSONArray jOrgs = jOrgsWithMedia.optJSONArray("organizationIDs");
						SettingsManager.setIntegerList(Setting.OrgsWithMediaSources, PLUtil.integerListFromJSONArray(jOrgs));
						PLUtil.setUpdatedTime(PLUtil.Resource.COMMUNITY_MEDIA_ORGS);
					}
					catch (ExecutionException | InterruptedException e)
					{
						return null;
					}
				}
				orgIDs.addAll(SettingsManager.getIntegerList(Setting.OrgsWithMediaSources));
			}
			if (types.contains(SourceType.CALENDAR) || types.contains(SourceType.CAFETERIA))
			{
				boolean defaultCalendar = types.contains(SourceType.CALENDAR);
				// When both CALENDAR and CAFETERIA are requested, defaultCalendar is true, so only
				// the DEFAULT list is fetched and merged.
				if (PLUtil.isResourceStale(PLUtil.Resource.CALENDAR_ORGS, defaultCalendar ? null : "_CAFETERIA"))
				{
					ApiJsonArrayRequest request = Api.OrganizationsWithCalendars(defaultCalendar ? "DEFAULT" : "CAFETERIA", new VolleyFuture<JSONArray>(SourceSelection.this));
					try
					{
						final JSONArray jOrgsWithSources = request.get();
						SettingsManager.setIntegerListV(Setting.OrgsWithCalendarsV, defaultCalendar ? "" : "_CAFETERIA", PLUtil.integerListFromJSONArray(jOrgsWithSources));
						PLUtil.setUpdatedTime(PLUtil.Resource.CALENDAR_ORGS, defaultCalendar ? null : "_CAFETERIA");
					}
					catch (ExecutionException | InterruptedException e)
					{
						return null;
					}
				}
				orgIDs.addAll(SettingsManager.getIntegerListV(Setting.OrgsWithCalendarsV, defaultCalendar ? "" : "_CAFETERIA"));
			}

			if (types.contains(SourceType.MENUS))
			{
				if (PLUtil.isResourceStale(PLUtil.Resource.CAFETERIA_MENU_ORGS))
				{
					ApiJsonObjectRequest request = Api.OrganizationsWithCafeteriaMenus(new VolleyFuture<JSONObject>(SourceSelection.this));
					// Unlike the other lookups, the menu lookup never returns null from this
					// method: a null result skips the refresh and the cached list is used.
					JSONObject jOrgsWithMenus = request.getOrNull();
					if (jOrgsWithMenus != null)
					{
						final JSONArray jOrgs = jOrgsWithMenus.optJSONArray("organizationIDs");
						SettingsManager.setIntegerList(Setting.OrgsWithCafeteriaMenus, PLUtil.integerListFromJSONArray(jOrgs));
						PLUtil.setUpdatedTime(PLUtil.Resource.CAFETERIA_MENU_ORGS);
					}
				}
				orgIDs.addAll(SettingsManager.getIntegerList(Setting.OrgsWithCafeteriaMenus));
			}

			// Organizations are loaded from the local database using the merged set of IDs, which
			// holds no duplicates.
			orgs = DatabaseUtil.queryByIntegerIDs(Organization.class, orgIDs);
		}

		final List<HeaderItemRow<OrganizationWithSources>> wrappedOrgs = new ArrayList<>();
		// The sorted list mixes String section titles with Organization objects. Strings become
		// header rows, and organizations become item rows with -1 counts.
		final List<Object> sortedOrgs = Organization.getSortedOrgListFromOrgs(orgs);
		for (final Object o : sortedOrgs)
		{
			if (o instanceof String)
				wrappedOrgs.add(HeaderItemRow.<OrganizationWithSources>headerRow((String) o));
			else
			{
				final OrganizationWithSources ows = new OrganizationWithSources();
				ows.organization = (Organization) o;
				wrappedOrgs.add(HeaderItemRow.itemRow(ows));
			}
		}

		return new OrganizationAdapter(wrappedOrgs);
	}

	/**
	 * Picks the analytics title from the requested types. More than one type gives "Follow
	 * Schools"; a single type gets its own "Setup" title, checked in a fixed order. For example,
	 * {SPORTS} with selectOrganization false gives "Setup Sports", and with true it gains " -
	 * Select Organization".
	 */
	private String getAnalyticsViewTitle(final boolean selectOrganization)
	{
		String title = "Follow Schools";
		if (types.size() > 1)
			title = "Follow Schools";
		else if (types.contains(SourceType.NEWS))
			title = "Setup News";
		else if (types.contains(SourceType.SPORTS))
			title = "Setup Sports";
		else if (types.contains(SourceType.CALENDAR))
			title = "Setup Calendars";
		else if (types.contains(SourceType.CAFETERIA))
			title = "Setup Menus";
		else if (types.contains(SourceType.NOTIFICATIONS))
			title = "Setup Notifications";
		else if (types.contains(SourceType.MEDIA))
			title = "Setup Media";
		else if (types.contains(SourceType.FLYERS))
			title = "Setup Flyers";
		else if (types.contains(SourceType.MARKETPLACE))
			title = "Setup Marketplace";
		else if (types.contains(SourceType.MENUS))
			title = "Setup Cafeteria Menus";
		return title + (selectOrganization ? " - Select Organization" : "");
	}

	/**
	 * The organization list is the first screen, so the title reported through this override
	 * carries the select-organization suffix.
	 */
	@Override
	protected String getAnalyticsViewTitle()
	{
		return getAnalyticsViewTitle(true);
	}

	/**
	 * Flyers are offered only when requested, enabled, and when their configured button title
	 * passes PLUtil.validateString. That same title labels the flyers row.
	 */
	private boolean hasFlyers()
	{
		return types.contains(SourceType.FLYERS) && PLUtil.sourceTypeIsEnabled(SourceType.FLYERS) && PLUtil.validateString(SettingsManager.getStringV(Setting.ButtonTitleV, "FLYERS", ""));
	}

	/**
	 * Marketplace uses the same three conditions with its own type and title key.
	 */
	private boolean hasMarketplace()
	{
		return types.contains(SourceType.MARKETPLACE) && PLUtil.sourceTypeIsEnabled(SourceType.MARKETPLACE) && PLUtil.validateString(SettingsManager.getStringV(Setting.ButtonTitleV, "MARKETPLACE", ""));
	}

//------------------------------------------------------------------------------
//	Activity Overrides
//------------------------------------------------------------------------------

	@Override
	public void onBackPressed()
	{
		// Back has three cases. With nothing loaded, or with the organization list showing, it
		// leaves the activity. With a source list showing, it returns to organizations, and
		// notifyDataSetChanged redraws counts that toggles changed.
		if (this.getAdapter() == null)
			super.onBackPressed();
		else if (adapterIsOrganizationAdapter())
		{
			// Cancels the count loads started by the currently attached organization holders
			// before leaving.
			for (int i = 0; i < this.listView.getChildCount(); ++i)
			{
				final OrganizationWithSourcesViewHolder holder = (OrganizationWithSourcesViewHolder) this.listView.getChildViewHolder(this.listView.getChildAt(i));
				if (holder != null && holder.loadOrgsTask != null)
					holder.loadOrgsTask.cancel(false);
			}
			super.onBackPressed();
		}
		else
		{
			sourceAdapter = null;
			organizationAdapter.notifyDataSetChanged();
			setAdapter(organizationAdapter);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// Shows loading until organizations are ready. Without a network it shows a non-cancelable
		// error that finishes the activity on OK and skips all setup below. types, original and
		// updated then stay empty, so onPause writes nothing.
		super.onCreate(savedInstanceState);
		this.showLoading(true);
		this.setEmptyText(R.string.no_results);

		if (!PLUtil.isNetworkOn())
		{
			PLUtil.getAlertDialogBuilder(this).setTitle(R.string.error)
					.setMessage(R.string.network_required)
					.setCancelable(false)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							SourceSelection.this.finish();
						}
					}).show();
			return;
		}

		// Icons are reloaded on every create, then each is given 20dp square bounds so it draws at
		// a fixed size as a compound drawable.
		RSS_ICON = PLUtil.getDrawable(R.drawable.ic_rss_small);
		FACEBOOK_ICON = PLUtil.getDrawable(R.drawable.ic_facebook_small);
		TWITTER_ICON = PLUtil.getDrawable(R.drawable.ic_twitter_small);
		YOUTUBE_ICON = PLUtil.getDrawable(R.drawable.ic_youtube_small);
		DROPBOX_ICON = PLUtil.getDrawable(R.drawable.ic_dropbox_small);
		FLICKR_ICON = PLUtil.getDrawable(R.drawable.ic_flickr_small);
		FLYERS_ICON = PLUtil.getDrawable(R.drawable.ic_flyers_small);
		MARKETPLACE_ICON = PLUtil.getDrawable(Marketplace.logoImage());
		INSTAGRAM_ICON = PLUtil.getDrawable(R.drawable.ic_instagram_small);
		NUTRISLICE_ICON = PLUtil.getDrawable(R.drawable.ic_nutrislice_small);
		WEBSITE_ICON = PLUtil.getDrawable(R.drawable.ic_website_small);

		final int size = PLUtil.toDP(20);
		RSS_ICON.setBounds(0, 0, size, size);
		FACEBOOK_ICON.setBounds(0, 0, size, size);
		TWITTER_ICON.setBounds(0, 0, size, size);
		YOUTUBE_ICON.setBounds(0, 0, size, size);
		DROPBOX_ICON.setBounds(0, 0, size, size);
		FLICKR_ICON.setBounds(0, 0, size, size);
		FLYERS_ICON.setBounds(0, 0, size, size);
		MARKETPLACE_ICON.setBounds(0, 0, size, size);
		INSTAGRAM_ICON.setBounds(0, 0, size, size);
		NUTRISLICE_ICON.setBounds(0, 0, size, size);
		WEBSITE_ICON.setBounds(0, 0, size, size);

		final Intent i = this.getIntent();
		// The "types" extra is a list of SourceType names.
		this.types = PLUtil.enumNamesToSet(this.getIntent().getStringArrayListExtra("types"), SourceType.class);
		this.forStream = i.getBooleanExtra("forStream", false);

		for (final SourceType type : this.types)
		{
			final String defaultTitle;
			if (type == SourceType.CALENDAR)
				defaultTitle = getString(R.string.calendars);
			else if (type == SourceType.CAFETERIA)
				defaultTitle = getString(R.string.Cafeteria_Menus);
			else
				defaultTitle = type.toString();

			// FLYERS and MARKETPLACE share the "Resources" title, matching the single header
			// CreateSourceAdapter emits for both.
			if (type == SourceType.FLYERS || type == SourceType.MARKETPLACE)
				titleMap.put(type, getString(R.string.Resources));
			else
				titleMap.put(type, SettingsManager.getStringV(Setting.ButtonTitleV, type.name(), defaultTitle));
		}

		if (this.types.contains(SourceType.NEWS))
		{
			final Set<Integer> selected = PLUtil.getSelectedFeedIDs(Constants.MASH_ID_NEWS);
			// original and updated each get their own tree-set copy, so toggles edit only updated
			// and onPause can detect changes by comparing the two.
			this.original.put(SourceType.NEWS, PLUtil.newTreeSet(selected));
			this.updated.put(SourceType.NEWS, PLUtil.newTreeSet(selected));
		}

		if (this.types.contains(SourceType.SPORTS))
		{
			final Set<Integer> selected = PLUtil.getSelectedFeedIDs(Constants.MASH_ID_SPORTS);
			this.original.put(SourceType.SPORTS, PLUtil.newTreeSet(selected));
			this.updated.put(SourceType.SPORTS, PLUtil.newTreeSet(selected));
		}

		if (this.types.contains(SourceType.CALENDAR))
		{
			final Set<Integer> selected = PLUtil.getSelectedCalendarIDs(false);
			this.original.put(SourceType.CALENDAR, PLUtil.newTreeSet(selected));
			this.updated.put(SourceType.CALENDAR, PLUtil.newTreeSet(selected));
		}

		if (this.types.contains(SourceType.CAFETERIA))
		{
			final Set<Integer> selected = PLUtil.getSelectedCalendarIDs(true);
			this.original.put(SourceType.CAFETERIA, PLUtil.newTreeSet(selected));
			this.updated.put(SourceType.CAFETERIA, PLUtil.newTreeSet(selected));
		}

		if (this.types.contains(SourceType.NOTIFICATIONS))
		{
			final Set<Integer> selected = PLUtil.getInboxOrganizationIDs();
			this.original.put(SourceType.NOTIFICATIONS, PLUtil.newTreeSet(selected));
			this.updated.put(SourceType.NOTIFICATIONS, PLUtil.newTreeSet(selected));
		}

		if (this.types.contains(SourceType.MEDIA))
		{
			final Set<Integer> selected = PLUtil.getSelectedMediaSources();
			this.original.put(SourceType.MEDIA, PLUtil.newTreeSet(selected));
			this.updated.put(SourceType.MEDIA, PLUtil.newTreeSet(selected));
		}

		if (this.types.contains(SourceType.FLYERS))
		{
			final Set<Integer> selected = SettingsManager.getIntegerSet(Setting.FlyerOrgIDs);
			this.original.put(SourceType.FLYERS, PLUtil.newTreeSet(selected));
			this.updated.put(SourceType.FLYERS, PLUtil.newTreeSet(selected));
		}

		if (this.types.contains(SourceType.MARKETPLACE))
		{
			final Set<Integer> selected = SettingsManager.getIntegerSet(Setting.MarketplaceOrgIDs);
			this.original.put(SourceType.MARKETPLACE, PLUtil.newTreeSet(selected));
			this.updated.put(SourceType.MARKETPLACE, PLUtil.newTreeSet(selected));
		}

		if (this.types.contains(SourceType.MENUS))
		{
			final Set<Integer> selected = SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected);
			this.original.put(SourceType.MENUS, PLUtil.newTreeSet(selected));
			this.updated.put(SourceType.MENUS, PLUtil.newTreeSet(selected));
		}

		// The organization adapter is built only after organizations have loaded. The
		// "SourceSelection" tag lets onDestroy cancel this callback.
		Organization.loadOrganizationsWithCompletion("SourceSelection", new Organization.OrganizationsLoadedCallback()
		{
			@Override
			public void organizationsLoaded(@Nullable List<Organization> orgs)
			{
				createOrganizationAdapterTask = new CreateOrganizationAdapter();
				PLUtil.executeSerialAsyncTask(createOrganizationAdapterTask);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// The search menu is added only while the organization list shows. setAdapter invalidates
		// the options menu, so this runs again on each switch.
		if (adapterIsOrganizationAdapter())
		{
			getMenuInflater().inflate(R.menu.searchview, menu);
			MenuItem searchItem = menu.findItem(R.id.menu_search);
			if (searchItem != null)
			{
				searchItem.setOnActionExpandListener(this);
				SearchView searchView = (SearchView) searchItem.getActionView();
				searchView.setOnQueryTextListener(this);
			}
		}
		return true;
	}

	@Override
	protected void onDestroy()
	{
		// Cancels the pending organization callback and both tasks. cancel(false) lets a running
		// doInBackground finish, but AsyncTask then skips onPostExecute.
		Organization.cancelOrgLoadedCallback("SourceSelection");
		if (this.createOrganizationAdapterTask != null)
			this.createOrganizationAdapterTask.cancel(false);
		if (this.createSourceAdapterTask != null)
			this.createSourceAdapterTask.cancel(false);
		super.onDestroy();
	}

	@Override
	public void onItemSelected(final RecyclerView recyclerView, final RecyclerView.ViewHolder itemView, final int index, final long id)
	{
		// Tapping an organization item opens its source list, and headers are ignored. On the
		// source list, taps toggle checkboxes.
		if (recyclerView.getAdapter() instanceof SourceSelection.OrganizationAdapter)
		{
			final HeaderItemRow<OrganizationWithSources> row = ((SourceSelection.OrganizationAdapter) recyclerView.getAdapter()).getRow(index);
			if (row.isItem())
			{
				final OrganizationWithSources ows = row.getItem();
				createSourceAdapterTask = new CreateSourceAdapter();
				PLUtil.executeSerialAsyncTask(createSourceAdapterTask, ows);
			}
		}
		else if (recyclerView.getAdapter() instanceof SourceSelection.SourceAdapter)
		{
			final SourceSelection.SourceAdapter adapter = (SourceSelection.SourceAdapter) recyclerView.getAdapter();
			final SourceSelectionViewHolder vh = (SourceSelectionViewHolder) itemView;
			final SourceSelectionRow row = adapter.getRow(index);
			switch (row.type)
			{
				case ALL:
					if (adapter.currentOrg.availableCount != -1) // Ignore click if still loading
					{
						// Toggles the ALL view, then applies its new state to every row.
						// notifyDataSetChanged redraws every check mark and the ALL row from
						// updated.
						vh.checkedTextView.toggle();
						boolean checked = vh.checkedTextView.isChecked();
						PLUtil.analyticsTrackEvent(SourceSelection.this, "Toggle all " + (checked ? "on" : "off"));
						adapter.setAllRowsChecked(checked);
						adapter.notifyDataSetChanged();
					}
					break;
				case HEADER: break;
				default:
					// Flips the tapped row, records analytics, then updates updated and the count.
					// A full refresh lets the ALL row reflect the new count.
					vh.checkedTextView.toggle();
					final boolean isChecked = vh.checkedTextView.isChecked();
					PLUtil.analyticsTrackEvent(SourceSelection.this, "Toggle " + adapter.getSourceType(index) + " " + (isChecked ? "on" : "off"));
					adapter.setRowChecked(index, isChecked);
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item)
	{
		// Expanding or collapsing the search view clears any filter on the organization list.
		if (this.adapterIsOrganizationAdapter())
		{
			organizationAdapter.resetFilter();
			showLoading(false);
		}
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item)
	{
		if (this.adapterIsOrganizationAdapter())
		{
			organizationAdapter.resetFilter();
			showLoading(false);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		// Submitting does nothing extra; filtering already follows each text change.
		return true;
	};

	@Override
	public boolean onQueryTextChange(String newText)
	{
		if (this.adapterIsOrganizationAdapter())
		{
			// Text that passes validation filters the organizations; anything else resets the
			// list.
			if (PLUtil.validateString(newText))
				organizationAdapter.getFilter().filter(newText);
			else
				organizationAdapter.resetFilter();
		}
		return true;
	}

	private boolean adapterIsOrganizationAdapter()
	{
		// True only while organizationAdapter is the adapter showing, and false before it has been
		// built.
		return getAdapter() != null && getAdapter().equals(organizationAdapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret;
		// While a source list shows, selecting any option item returns to the organization list,
		// just as back does.
		if (getAdapter() == null || adapterIsOrganizationAdapter())
			ret = super.onOptionsItemSelected(item);
		else
		{
			organizationAdapter.notifyDataSetChanged();
			setAdapter(organizationAdapter);
			ret = true;
		}
		return ret;
	}

	private boolean typeChanged(final SourceType type)
	{
		// Only requested types have entries in original and updated, so the contains check must
		// run before the lookups.
		return this.types.contains(type) && !this.original.get(type).equals(this.updated.get(type));
	}

	@Override
	protected void onPause()
	{
		// Inbox
		if (typeChanged(SourceType.NOTIFICATIONS))
		{
			// Inbox changes are saved only while the network is on, together with the server
			// alert-trigger updates. Organizations dropped from the selection are disabled and
			// every selected one is enabled. For example, original {1,2,3} and updated {2,4}
			// disable {1,3} and enable {2,4}.
			if (PLUtil.isNetworkOn())
			{
				PLUtil.clearUpdatedTime(PLUtil.Resource.INBOX);
				SettingsManager.setIntegerSet(Setting.InboxFollowing, this.updated.get(SourceType.NOTIFICATIONS));
				PLUtil.sendBroadcast("BROADCAST_INBOX_CHANGED");
				final Set<Integer> orgIDsToDisable = this.original.get(SourceType.NOTIFICATIONS);
				orgIDsToDisable.removeAll(this.updated.get(SourceType.NOTIFICATIONS));
				if (orgIDsToDisable.size() != 0)
					Api.AlertTriggersPutAnonymous(orgIDsToDisable, false, VolleyListener.stringNoop);
				if (!this.updated.get(SourceType.NOTIFICATIONS).isEmpty())
					Api.AlertTriggersPutAnonymous(this.updated.get(SourceType.NOTIFICATIONS), true, VolleyListener.stringNoop);
			}
		}

		if (typeChanged(SourceType.NEWS))
		{
			// Clears the updated time of the data that depends on this selection, saves the new
			// set, and broadcasts a change event specific to the type.
			PLUtil.clearUpdatedTime(PLUtil.Resource.FEED_ENTRY_IDS, PLUtil.MashName(Constants.MASH_ID_NEWS));
			SettingsManager.setIntegerSet(Setting.NewsSelected, this.updated.get(SourceType.NEWS));
			PLUtil.sendBroadcast("BROADCAST_NEWS_CHANGED");
		}

		if (typeChanged(SourceType.SPORTS))
		{
			PLUtil.clearUpdatedTime(PLUtil.Resource.FEED_ENTRY_IDS, PLUtil.MashName(Constants.MASH_ID_SPORTS));
			SettingsManager.setIntegerSet(Setting.SportsSelected, this.updated.get(SourceType.SPORTS));
			PLUtil.sendBroadcast("BROADCAST_SPORTS_CHANGED");
		}

		if (typeChanged(SourceType.CALENDAR))
		{
			PLUtil.clearUpdatedTime(PLUtil.Resource.CALENDAR_EVENTS);
			SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "", this.updated.get(SourceType.CALENDAR));
			PLUtil.sendBroadcast("BROADCAST_CALENDAR_CHANGED");
		}

		if (typeChanged(SourceType.CAFETERIA))
		{
			// Cafeteria shares the calendar broadcast but clears only the cafeteria events'
			// updated time.
			PLUtil.clearUpdatedTime(PLUtil.Resource.CALENDAR_EVENTS, "CAFETERIA");
			SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "_CAFETERIA", this.updated.get(SourceType.CAFETERIA));
			PLUtil.sendBroadcast("BROADCAST_CALENDAR_CHANGED");
		}

		if (typeChanged(SourceType.MEDIA))
		{
			PLUtil.clearUpdatedTime(PLUtil.Resource.COMMUNITY_MEDIA);
			SettingsManager.setIntegerSet(Setting.MediaSourcesSelected, this.updated.get(SourceType.MEDIA));
			PLUtil.sendBroadcast("BROADCAST_MEDIA_CHANGED");
		}

		if (typeChanged(SourceType.FLYERS))
		{
			// Flyers, marketplace and menus only store the new set and broadcast.
			SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, this.updated.get(SourceType.FLYERS));
			PLUtil.sendBroadcast("BROADCAST_FLYER_CHANGED");
		}

		if (typeChanged(SourceType.MARKETPLACE))
		{
			SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, this.updated.get(SourceType.MARKETPLACE));
			PLUtil.sendBroadcast("BROADCAST_MARKETPLACE_CHANGED");
		}

		if (typeChanged(SourceType.MENUS))
		{
			SettingsManager.setIntegerSet(Setting.CafeteriaMenusSelected, this.updated.get(SourceType.MENUS));
			PLUtil.sendBroadcast("BROADCAST_MENUS_CHANGED");
		}

		super.onPause();
	}

	@Override
	public synchronized void setAdapter(RecyclerView.Adapter adapter)
	{
		// Refreshes on every swap, so a reused adapter redraws counts changed while it was hidden.
		// invalidateOptionsMenu adds or removes search to match.
		super.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		this.invalidateOptionsMenu();
	}

//------------------------------------------------------------------------------
//	AsyncTasks
//------------------------------------------------------------------------------

	private class CreateSourceAdapter extends AsyncTask<OrganizationWithSources, Void, SourceAdapter>
	{
		@Override
		protected SourceAdapter doInBackground(final OrganizationWithSources... orgs)
		{
			// Only the first organization passed is used. Rows follow a fixed order: ALL, inbox,
			// one shared flyers/marketplace header and their rows, then database sections, each
			// sorted by name and added only when non-empty.
			final OrganizationWithSources ows = orgs[0];
			final Organization org = ows.organization;
			List<SourceSelectionRow> rows = new ArrayList<>();
			rows.add(SourceSelectionRow.allRow());
			if (types.contains(SourceType.NOTIFICATIONS))
			{
				rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.NOTIFICATIONS));
				rows.add(new SourceSelectionRow(SourceSelectionRowType.INBOX, org));
			}
			// One header serves both the flyer and marketplace rows. It takes FLYERS's title when
			// flyers are on and MARKETPLACE's otherwise; onCreate gives both the same title.
			if (SourceSelection.this.hasFlyers())
			{
				rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.FLYERS));
			}
			else if (SourceSelection.this.hasMarketplace())
			{
				rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.MARKETPLACE));
			}
			if (SourceSelection.this.hasFlyers())
			{
				rows.add(new SourceSelectionRow(SourceSelectionRowType.FLYERS, org));
			}
			if (SourceSelection.this.hasMarketplace())
			{
				rows.add(new SourceSelectionRow(SourceSelectionRowType.MARKETPLACE, org));
			}
			DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>()
			{
				@Override
				@Nullable
				public Object databaseTransaction(@NonNull final Data db) throws SQLException
				{
					if (types.contains(SourceType.NEWS) && PLUtil.sourceTypeIsEnabled(SourceType.NEWS))
					{
						final List<Feed> feeds = db.getFeeds().queryBuilder().orderBy("name", true).where().eq("organizationID", org.getId()).and().eq("mashID", Constants.MASH_ID_NEWS).query();
						if (!feeds.isEmpty())
						{
							rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.NEWS));
							rows.addAll(SourceSelectionRow.wrap(SourceSelectionRowType.FEED, feeds));
						}
					}

					if (types.contains(SourceType.SPORTS) && PLUtil.sourceTypeIsEnabled(SourceType.SPORTS))
					{
						final List<Feed> feeds = db.getFeeds().queryBuilder().orderBy("name", true).where().eq("organizationID", org.getId()).and().eq("mashID", Constants.MASH_ID_SPORTS).query();
						if (!feeds.isEmpty())
						{
							rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.SPORTS));
							rows.addAll(SourceSelectionRow.wrap(SourceSelectionRowType.FEED, feeds));
						}
					}

					if (types.contains(SourceType.MEDIA) && PLUtil.sourceTypeIsEnabled(SourceType.MEDIA))
					{
						final Where<MediaSource, Integer> w = db.getMediaSources().queryBuilder().orderBy("name", true).where();
						w.eq("organizationID", org.getId());
						// Same forStream exclusion as in updateSourceCounts, so the listed rows
						// match the counted ones.
						if (forStream)
							w.and().notIn("type", new String[] {"FACEBOOK", "FLICKR"});
						final List<MediaSource> sources = w.query();
						if (!sources.isEmpty())
						{
							rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.MEDIA));
							rows.addAll(SourceSelectionRow.wrap(SourceSelectionRowType.MEDIA, sources));
						}
					}

					if (types.contains(SourceType.CALENDAR) && PLUtil.sourceTypeIsEnabled(SourceType.CALENDAR))
					{
						final List<Cal> calendars = db.getCalendars().queryBuilder().orderBy("name", true).where().eq("organizationID", org.getId()).and().eq("type", "NATIVE").and().eq("category", "DEFAULT").query();
						if (!calendars.isEmpty())
						{
							rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.CALENDAR));
							rows.addAll(SourceSelectionRow.wrap(SourceSelectionRowType.CALENDAR, calendars));
						}
					}

					if (types.contains(SourceType.CAFETERIA) && PLUtil.sourceTypeIsEnabled(SourceType.CAFETERIA))
					{
						final List<Cal> calendars = db.getCalendars().queryBuilder().orderBy("name", true).where().eq("organizationID", org.getId()).and().eq("type", "NATIVE").and().eq("category", "CAFETERIA").query();
						if (!calendars.isEmpty())
						{
							rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.CAFETERIA));
							rows.addAll(SourceSelectionRow.wrap(SourceSelectionRowType.CALENDAR, calendars));
						}
					}

					if (types.contains(SourceType.MENUS) && PLUtil.sourceTypeIsEnabled(SourceType.MENUS))
					{
						final List<CafeteriaMenu> menus = db.getCafeteriaMenus().queryBuilder().orderBy("name", true).where().eq("organizationID", org.getId()).query();
						if (!menus.isEmpty())
						{
							rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.MENUS));
							rows.addAll(SourceSelectionRow.wrap(SourceSelectionRowType.MENU, menus));
						}
					}

					return null;
				}
			});

			// Reports the view without the suffix, since one organization's sources are now shown.
			PLUtil.analyticsSendView(getAnalyticsViewTitle(false));
			SourceAdapter adapter = new SourceAdapter(rows);
			// currentOrg must be set before the adapter is shown, because the ALL row and
			// setRowChecked read it.
			adapter.currentOrg = ows;
			return adapter;
		}

		@Override
		protected void onPostExecute(final SourceAdapter adapter)
		{
			// sourceAdapter is assigned before setAdapter, so source holders resolve getAdapter to
			// the new adapter.
			SourceSelection.this.sourceAdapter = adapter;
			if (adapter != null)
				SourceSelection.this.setAdapter(adapter);
			else
			{
				PLUtil.getAlertDialogBuilder(SourceSelection.this).setTitle(R.string.error)
						.setMessage("Unable to load sources for setup. Please try again later.")
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								SourceSelection.this.finish();
							}
						}).show();
			}
			createSourceAdapterTask = null;
			SourceSelection.this.showLoading(false);
		}

		@Override
		protected void onPreExecute()
		{
			// Shows loading while rows are built; onPostExecute hides it again.
			SourceSelection.this.showLoading(true);
		}
	}

	private class CreateOrganizationAdapter extends AsyncTask<Void, Void, OrganizationAdapter>
	{
		@Override
		protected OrganizationAdapter doInBackground(Void... voids)
		{
			// Runs off the main thread because createOrganizationAdapter may block on network
			// requests.
			return createOrganizationAdapter();
		}

		@Override
		protected void onPostExecute(OrganizationAdapter adapter)
		{
			// On failure the error replaces the empty-list text. organizationAdapter stays unset,
			// so adapterIsOrganizationAdapter stays false.
			if (adapter == null)
				setEmptyText("Unable to load organizations.\n\nPlease try again later.");
			else
			{
				SourceSelection.this.organizationAdapter = adapter;
				SourceSelection.this.setAdapter(SourceSelection.this.organizationAdapter);
				SourceSelection.this.showLoading(false);
			}
			SourceSelection.this.createOrganizationAdapterTask = null;
		}
	}
}
