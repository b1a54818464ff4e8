/*
 * Shows calendar events either as a swipeable month grid with a list for the chosen day, or as one
 * complete list, plus a saved-events list when the my-events setting is on. Events are fetched a
 * few months at a time by LoadEvents, which syncs the local ORMLite tables with the API response
 * and then reads the selected calendars' stored events back into mDateMap, the date-keyed map that
 * the grid and the lists all read. mLoadedMonthsList records the load state of each pager page,
 * and loadEvents, the page callbacks, list scrolling and onPostExecute all consult it to choose
 * what to fetch next. Once every month has loaded, a cleanup task deletes expired stored events,
 * and a calendar-selection broadcast clears the map so the load starts over.
 */
package com.melnofen.community.wcasd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.innovattic.font.TypefaceManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.viewpagerindicator.TitlePageIndicator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.CalendarMonthView;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as delegate and data source for every CalendarMonthView page, and listens for pager page
 * changes and complete-list scrolling, so each of these paths can start the next month batch.
 */
public class Calendar extends PLActivity implements CalendarMonthView.CalendarMonthViewDelegate, CalendarMonthView.CalendarMonthViewDataSource, ViewPager.OnPageChangeListener, AbsListView.OnScrollListener, CalendarEventListAdapter.CalendarScrollObserver {

    @Override
    protected String getAnalyticsViewTitle() {
        return "Calendar";
    }

    /**
     * Called by a CalendarEventListAdapter as it shows a row. Only the complete list passes the
     * identity check and loads more. When the row is within ten of the end and no batch is
     * running, the next unloaded months are requested. With 50 rows, showing row 40 or later
     * triggers it.
     */
    @Override
    public void calendarEventListWillDisplayItem(CalendarEventListAdapter calendarEventListAdapter, int item, int totalItems) {
        boolean shouldLoadMoreEvents = calendarEventListAdapter == mCompleteEventListAdapter && !mDoneLoading && !mEventsLoading;
        if(shouldLoadMoreEvents && item >= totalItems - 10) {
            mCompleteEventListAdapter.restoreScrollPosition = true;
            loadEvents(-1);
        }
    }

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The my-events setting picks the layout, and only the other layout has the month pager.
        // So the pager code here runs behind this flag, or from month-view and menu callbacks that
        // exist only in that layout.
        myEventsEnabled = SettingsManager.getBoolean(Setting.MyEventsEnabled, false);

        setContentView(myEventsEnabled ? R.layout.calendar_my_events : R.layout.calendar);

        // getExtras() is used without a null check, so this activity must be started with an
        // extras bundle. A missing key falls back to an empty category and title. An empty
        // category selects calendar sources and labels; a non-empty one selects the cafeteria
        // ones.
        mCategory = getIntent().getExtras().containsKey("calendarCategory") ? getIntent().getExtras().getString("calendarCategory") : "";
        mTitle = getIntent().getExtras().containsKey("title") ? getIntent().getExtras().getString("title") : "";
        // The list-or-month choice is stored per category and written back in onDestroy. When
        // nothing is stored, it defaults to the list only when my events is enabled.
        mListShown = SettingsManager.getBooleanV(Setting.CalendarNativeListViewV, mCategory, myEventsEnabled);

        analyticsSendView();

        mViewSwitcher = (ViewSwitcher)findViewById(R.id.native_calendar_view);
        mListViewSwitcher = (ViewSwitcher)findViewById(R.id.list_view_switcher);
        mViewSwitcher.setDisplayedChild(mListShown ? 1 : 0);

        // Saved events get their own adapter and map. That map is rebuilt from the database on
        // each my-events broadcast, not by the month batches.
        if(myEventsEnabled) {
            mMyEventsListAdapter = new CalendarEventListAdapter(this);
            mMyEventsListAdapter.eventMap = mMyEventsDateMap;

            ListRecyclerView myEventList = (ListRecyclerView)findViewById(R.id.my_events);
            myEventList.setAdapter(mMyEventsListAdapter);
            myEventList.setOnItemSelectedListener(new EventClickListener());
            myEventList.setEmptyView(findViewById(R.id.myEventsEmpty));

            initMyEvents();
            PLUtil.registerReceiver(mMyEventsReceiver, "BROADCAST_MY_EVENTS_CHANGED");
        } else {
            TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.tabs);
            indicator.setTypeface(TypefaceManager.getInstance().getTypeface("opensans"));
            // Pages map to months counted from mStart. Creating a page queues its month through
            // loadEvents, so each page the pager builds is fetched as it appears.
            mMonthPagerAdapter = new MonthPagerAdapter();
            mMonthViewPager = (ViewPager) findViewById(R.id.pager);
            mMonthViewPager.setAdapter(mMonthPagerAdapter);
            indicator.setViewPager(mMonthViewPager);
            indicator.setOnPageChangeListener(this);

            mMonthViewSwitcher = (ViewSwitcher)findViewById(R.id.month_view_switcher);
            mMonthLoadingViewSwitcher = (ViewSwitcher)findViewById(R.id.month_loading_empty_view_switcher);

            mMonthEventListViewSwitcher = (ViewSwitcher)findViewById(R.id.month_event_list_view_switcher);

            mDayEvents = (ListRecyclerView)findViewById(R.id.day_events);
            mDayEvents.setOnItemSelectedListener(new EventClickListener());
        }

        // The complete list exists in both layouts and reads mDateMap directly, so events a batch
        // adds appear after mCompleteEventListAdapter.update().
        mCompleteEventListAdapter = new CalendarEventListAdapter(this);
        mCompleteEventListAdapter.eventMap = mDateMap;
        mCompleteEventListAdapter.scrollObserver = this;

        mEventList = (ListRecyclerView)findViewById(R.id.all_events);
        mEventList.setAdapter(mCompleteEventListAdapter);
        mEventList.setOnItemSelectedListener(new EventClickListener());
        mEventList.setEmptyView(findViewById(R.id.listEmpty));
        mCompleteEventListAdapter.listView = mEventList;
        // Must run before any batch starts. Besides setting the empty-state text, it fills
        // mSelectedCalendars, which the LoadEvents query filters on.
        updateEmptyListText();

        PLUtil.registerReceiver(mReceiver, "BROADCAST_CALENDAR_CHANGED");

        // Opens on the current month, which is page CUR_MONTH_INDEX because mStart lies three
        // months earlier.
        if (!myEventsEnabled)
            mMonthViewPager.setCurrentItem(CUR_MONTH_INDEX);

        // Event batches start only after the calendar list has loaded. The callback uses the key
        // "Calendar", the same key that onDestroy and the web-calendar switch cancel it with. If
        // instantiateItem already queued the current month, this call stops at loadEvents' guard.
        Cal.loadCalendarsWithCompletion("Calendar", new Cal.CalendarsLoadedCallback() {
            @Override
            public void calendarsLoaded(@Nullable List<Cal> calendars) {
                loadEvents(CUR_MONTH_INDEX);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Kept so onOptionsItemSelected can retitle the switch item after a toggle.
        action_menu = menu;
        // The switch item names the view it will show, not the one on screen. While the list is
        // shown it offers the month view (or my events), and the reverse.
        if (myEventsEnabled)
            menu.add(0,R.id.ab_switch, 0, mListShown ? R.string.My_events : R.string.All_events).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        else
        {
            menu.add(0,R.id.today, 0, R.string.today).setIcon(R.drawable.ic_menu_today).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add(0,R.id.ab_switch, 0,mListShown ? R.string.month : R.string.list).setIcon(mListShown ? R.drawable.ic_menu_calendar : R.drawable.ic_menu_agenda).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        menu.add(0,R.id.ab_settings, 0,R.string.Settings).setIcon(R.drawable.ic_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Web calendars are offered only where that setting is on for this category, with a label
        // that depends on whether the category is empty.
        if (SettingsManager.getBooleanV(Setting.WebCalendarsV, mCategory, false))
            menu.add(0, R.id.ab_switch_calendars, 0, "".equals(mCategory) ? R.string.switch_to_web_calendars : R.string.switch_to_web_menus).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()) {
            case R.id.ab_switch:
                // Toggling flips the outer switcher, reports the new view name and retitles the
                // item so it keeps naming the other view.
                mListShown = !mListShown;
                mViewSwitcher.setDisplayedChild(mListShown ? 1 : 0);

                analyticsSendView();

                if (myEventsEnabled)
                    action_menu.findItem(R.id.ab_switch).setTitle(mListShown ? R.string.My_events : R.string.All_events);
                else {
                    action_menu.findItem(R.id.ab_switch).setTitle(mListShown ? R.string.month : R.string.list);
                    action_menu.findItem(R.id.ab_switch).setIcon(mListShown ? R.drawable.ic_menu_calendar : R.drawable.ic_menu_agenda);
                }
                return true;

            case R.id.today:
                selectToday();
                return true;

            case R.id.ab_settings:
                // Opens the source picker: calendar sources for an empty category, cafeteria
                // sources otherwise.
                final Intent intent = new Intent(this, SourceSelection.class);
                intent.putStringArrayListExtra("types", PLUtil.enumNames("".equals(mCategory) ? SourceSelection.SourceType.CALENDAR : SourceSelection.SourceType.CAFETERIA));
                intent.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
                intent.putExtra("logo", R.drawable.ic_calendar);
                startActivityForResult(intent, 0);
                return true;

            case R.id.ab_switch_calendars:
                // Leaving for the PDF calendar does the following before finishing this activity:
                // stops the calendar load and its callback, and records that this category no
                // longer defaults to the native view. It also cancels running batches,
                // interrupting any thread blocked on the request, and cancels the cleanup task.
                Cal.cancelCalendarsLoadedCallback("Calendar");
                Cal.stopCalendarLoading();
                SettingsManager.setBooleanV(Setting.CalendarDefaultViewNativeV, mCategory, false);
                if(mLoadEventsTaskList != null) {
                    for (LoadEvents task : mLoadEventsTaskList) {
                        if (task != null)
                            task.cancel(true);
                    }
                }
                if(mCleanupEventsTask != null)
                    mCleanupEventsTask.cancel(false);

                Intent pdfIntent = new Intent(this, CalendarPDF.class);
                pdfIntent.putExtra("calendarCategory", mCategory);
                pdfIntent.putExtra("title", mTitle);
                startActivity(pdfIntent);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private MonthPagerAdapter mMonthPagerAdapter;
    @Override
    protected void onPostResume() {
        // Re-applies the current page after resume. The my-events layout has no pager, so it is
        // skipped there.
        if (!myEventsEnabled)
            mMonthViewPager.setCurrentItem(mMonthViewPager.getCurrentItem());
        super.onPostResume();
    }

    @Override
    protected void onDestroy() {

        // Teardown mirrors onCreate. It releases the calendar callback and both receivers, saves
        // the list-or-month choice for this category, and cancels background work so no batch
        // touches views afterwards. Each live month view also drops its locale registration.
        Cal.cancelCalendarsLoadedCallback("Calendar");

        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(mReceiver);
        if (mMyEventsReceiver != null)
            lbm.unregisterReceiver(mMyEventsReceiver);

        SettingsManager.setBooleanV(Setting.CalendarNativeListViewV, mCategory, mListShown);

        if (mLoadEventsTaskList != null) {
            for (LoadEvents task : mLoadEventsTaskList) {
                if (task != null)
                    task.cancel(true);
            }
        }
        if(mCleanupEventsTask != null)
            mCleanupEventsTask.cancel(false);

        if (mMonthPagerAdapter != null) {
            for (CalendarMonthView mv : mMonthPagerAdapter.views.values()) {
                mv.unregisterLocaleChanged(this);
            }
        }

        super.onDestroy();
    }

    /**
     * Reports the screen under a name that includes the current view, so each toggle sends it
     * again.
     */
    private void analyticsSendView() {
        PLUtil.analyticsSendView("Calendar - " + (mListShown ? "List" : "Month"));
    }

    private class MyEventsChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            initMyEvents();
        }
    }

    /**
     * Rebuilds the saved-events map from scratch. The stored IDs of saved events are looked up in
     * the database, and each event fills the map through populateEventMap. A null result leaves
     * the map empty. The adapter is refreshed either way.
     */
    private void initMyEvents() {
        mMyEventsDateMap.clear();

        Set<String> myEventIDs = CalendarEvent.getMyEvents();
        List<CalendarEvent> events = DatabaseUtil.getCalendarEvents(myEventIDs);
        if (events != null) {
            for (CalendarEvent event : events)
                event.populateEventMap(mMyEventsDateMap);
        }

        mMyEventsListAdapter.update();
    }

    /**
     * When the selected calendars change, the whole load restarts. updateEmptyListText re-reads
     * mSelectedCalendars, the old selection's events are dropped, and the switchers return to
     * their first children, which stay up until a batch finishes.
     */
    private class CalendarsChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateEmptyListText();
            mDateMap.clear();
            // A fresh array sets every page back to NOT_LOADED (0), so all months are fetched
            // again for the new calendar selection. Batches of the old selection are cancelled,
            // so none of them marks months or adds events here.
            for (LoadEvents task : mLoadEventsTaskList)
                task.cancel(false);
            mLoadedMonthsList = new int[MONTH_COUNT];

            if (!myEventsEnabled) {
                // The current page is now NOT_LOADED, so this only turns the day list off and
                // queues that page. If that page is CUR_MONTH_INDEX, the loadEvents call below
                // then stops at its guard.
                onPageSelected(mMonthViewPager.getCurrentItem());
                mMonthViewSwitcher.setDisplayedChild(0);
                mMonthEventListViewSwitcher.setDisplayedChild(0);
                mMonthLoadingViewSwitcher.setDisplayedChild(0);
            }

            // Loading CUR_MONTH_INDEX repeats the initial five-month load.
            loadEvents(CUR_MONTH_INDEX);
            mListViewSwitcher.setDisplayedChild(0);
        }
    }

    /**
     * Month views ask this for each cell. A date counts only when the map holds a non-empty list
     * for it, so only months loaded so far show events.
     */
    @Override
    public boolean dateHasEvents(LocalDate date) {
        List<CalendarEvent> events = mDateMap.get(date);
        return events != null && !events.isEmpty();
    }

    /**
     * Called when a day is tapped in a month view, and by onPageSelected. mCurrentDay is stored
     * first. If the day belongs to the previous or next month, such as a trailing grid cell, the
     * page turn fires onPageSelected, which selects that same day on the new page. Only a day
     * inside the shown month fills the day list, and the empty label appears when it has no
     * events.
     */
    @Override
    public void dateSelected(LocalDate date) {
        mCurrentDay = date;

        // getCurrentMonth always returns the first of a month, since mStart is day 1, so isBefore
        // catches any day of an earlier month.
        LocalDate currentPage = mMonthPagerAdapter.getCurrentMonth();
        if (date.isBefore(currentPage)) {
            mMonthViewPager.setCurrentItem(mMonthViewPager.getCurrentItem() - 1, true);
        } else if (date.isAfter(currentPage.dayOfMonth().withMaximumValue())) {
            mMonthViewPager.setCurrentItem(mMonthViewPager.getCurrentItem() + 1, true);
        } else {
            mDayEvents.setAdapter(new DailyEventListAdapter(date));
            findViewById(R.id.dayEmpty).setVisibility(mDayEvents.getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int state) {}

    /**
     * The month comes from the pager's current item, while the load state comes from the page
     * argument. A page not yet loaded only queues a batch. A page still loading shows the
     * placeholder. A loaded page carries mCurrentDay over, clamping its day to the month's length:
     * the 31st becomes the 30th in a 30-day month.
     */
    @Override
    public void onPageSelected(int page) {
        LocalDate currentMonth = mMonthPagerAdapter.getCurrentMonth();

        if(mLoadedMonthsList[page] == NOT_LOADED) {
            mMonthEventListViewSwitcher.setDisplayedChild(0);
            loadEvents(page);
            return;
        }

        // Falls back to the pager child at that index when the adapter map has no view for the
        // page.
        CalendarMonthView monthView = mMonthPagerAdapter.views.get(page);
        if(monthView == null) {
            monthView = (CalendarMonthView)mMonthViewPager.getChildAt(page);
        }

        if(monthView != null) {
            if(mLoadedMonthsList[page] == LOADED) {
                mMonthEventListViewSwitcher.setDisplayedChild(1);

                int dayOfMonth = Math.min(mCurrentDay.getDayOfMonth(), currentMonth.dayOfMonth().getMaximumValue());
                mCurrentDay = currentMonth.withDayOfMonth(dayOfMonth);

                // The grid gets the month's first day and the selection. dateSelected then fills
                // the day list, and because the day lies inside this month it does not turn the
                // page again.
                monthView.setMonth(mCurrentDay.dayOfMonth().withMinimumValue());
                monthView.setSelectedDate(mCurrentDay);
                dateSelected(mCurrentDay);
            } else {
                mMonthEventListViewSwitcher.setDisplayedChild(0);
            }
        }
    }

    /**
     * Same rule as calendarEventListWillDisplayItem, but only while the list is shown and
     * non-empty. The next batch is requested once the last visible row is within ten of the end.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean shouldLoadMoreEvents = mListShown && totalItemCount != 0 && !mDoneLoading && !mEventsLoading;
        if(shouldLoadMoreEvents && firstVisibleItem + visibleItemCount >= totalItemCount - 10) {
            mCompleteEventListAdapter.restoreScrollPosition = true;
            loadEvents(-1);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    /**
     * Queues one batch of months and marks them LOADING. pageToLoad is a pager index, or -1 for
     * the next unloaded months. The current page loads pages 0 to 4 together. -1 takes the first
     * NOT_LOADED page and the one after it, and adds nothing while any batch is loading. Any other
     * page loads alone.
     */
    private void loadEvents(int pageToLoad) {
        //skip pages that are already loading or loaded
        if(pageToLoad != -1 && mLoadedMonthsList[pageToLoad] != NOT_LOADED)
            return;

        ArrayList<Integer> months = new ArrayList<>();

        //initial month page load
        if(pageToLoad == CUR_MONTH_INDEX) {
            // Three months back through one month ahead, that is pages 0 to 4 around the current
            // month.
            months.add(CUR_MONTH_INDEX - 3);
            months.add(CUR_MONTH_INDEX - 2);
            months.add(CUR_MONTH_INDEX - 1);
            months.add(CUR_MONTH_INDEX);
            months.add(CUR_MONTH_INDEX + 1);
        }
        //load the next unloaded pages
        else if (pageToLoad == -1 && !mEventsLoading) {
            // NOT_LOADED is 0, so the scan starts at page 0. With pages 0 to 4 loaded it picks
            // pages 5 and 6. When the first unloaded page is the last one, 15, only that page is
            // taken.
            for (int x = NOT_LOADED; x < MONTH_COUNT; ++x) {
                if (mLoadedMonthsList[x] == NOT_LOADED) {
                    months.add(x);
                    if (x + 1 < MONTH_COUNT)
                        months.add(x + 1);
                    break;
                }
            }
        }
        //month page selected
        else {
            months.add(pageToLoad);
        }

        // Marking the months LOADING before the task runs stops instantiateItem, onPageSelected
        // and later scrolls from queueing the same months again. The task is recorded so
        // onDestroy, the web-calendar switch and the calendars-changed receiver can cancel it.
        if(months.size() > 0) {
            for(Integer month : months)
                mLoadedMonthsList[month] = LOADING;
            mEventsLoading = true;
            LoadEvents task = new LoadEvents(months);
            mLoadEventsTaskList.add(task);
            PLUtil.executeSerialAsyncTask(task);
        }
    }

    /**
     * Reached only from the today item, which exists only in the month layout, so the pager and
     * its adapter are set. The complete list scrolls to today's row if the adapter has one,
     * otherwise to its last row. On the current-month page the grid selects today directly.
     * Otherwise it turns to that page, and onPageSelected selects mCurrentDay once the page has
     * loaded.
     */
    private void selectToday()
    {
        //all events todays row
        if(mCompleteEventListAdapter.todaysIndex != -1) {
            mEventList.scrollToPositionWithOffset(mCompleteEventListAdapter.todaysIndex, 0);
        } else {
            int listEnd = mCompleteEventListAdapter.getItemCount() - 1;
            mEventList.scrollToPositionWithOffset(listEnd, 0);
        }

        //month view today
        mCurrentDay = LocalDate.now();
        if (mMonthViewPager.getCurrentItem() == CUR_MONTH_INDEX) {
            LocalDate selected = mMonthPagerAdapter.getCurrentMonth().withDayOfMonth(mCurrentDay.getDayOfMonth());
            CalendarMonthView view = mMonthPagerAdapter.views.get(CUR_MONTH_INDEX);
            view.setSelectedDate(selected);
            dateSelected(selected);
        } else {
            mMonthViewPager.setCurrentItem(CUR_MONTH_INDEX);
        }
    }

    /**
     * Serves MONTH_COUNT month pages counted from mStart. views tracks the month views the pager
     * currently holds, so other code can reach a page's view. Each view is registered for locale
     * changes while it lives, and unregistered in destroyItem or onDestroy.
     */
    private class MonthPagerAdapter extends PagerAdapter {
        private Map<Integer, CalendarMonthView> views = new HashMap<>();

        @Override
        public int getCount() {
            return MONTH_COUNT;
        }

        @Override
        public String getPageTitle(int position) {
            // Titles use the device locale, with the full month name and the year.
            return mStart.plusMonths(position).toString("MMMM yyyy", Locale.getDefault());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LocalDate month = mStart.plusMonths(position);
            CalendarMonthView mv = new CalendarMonthView(Calendar.this, month);
            mv.setDataSource(Calendar.this);
            mv.setDelegate(Calendar.this);
            mv.registerLocaleChanged(Calendar.this);
            views.put(position, mv);
            container.addView(mv);
            // Every page the pager builds, including neighbours of the visible one, queues its
            // month. Repeat calls return at loadEvents' guard.
            loadEvents(position);
            return mv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            CalendarMonthView monthView = (CalendarMonthView)object;
            monthView.unregisterLocaleChanged(Calendar.this);
            views.remove(position);
            container.removeView(monthView);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Uses the pager's current item, so it always follows the page on screen.
         */
        public LocalDate getCurrentMonth() {
            return mStart.plusMonths(mMonthViewPager.getCurrentItem());
        }
    }

    private ViewSwitcher mViewSwitcher;
    private ViewPager mMonthViewPager;
    private ViewSwitcher mMonthViewSwitcher;
    private CalendarEventListAdapter mCompleteEventListAdapter;
    private ListRecyclerView mEventList;
    private ListRecyclerView mDayEvents;
    private ViewSwitcher mListViewSwitcher;
    private ViewSwitcher mMonthEventListViewSwitcher;
    private ViewSwitcher mMonthLoadingViewSwitcher;
    private boolean mListShown = false;
    private boolean mEventsLoading = false;
    private boolean mDoneLoading = false;
    private boolean myEventsEnabled = false;
    private String mCategory = "";
    private String mTitle = "";
    /**
     * Calendar IDs the event query is limited to. updateEmptyListText sets it, using an empty set
     * when no calendars are chosen.
     */
    private Set<Integer> mSelectedCalendars;
    private CalendarEventListAdapter mMyEventsListAdapter;
    /**
     * Day selected in the month grid. It is kept across page turns and clamped by onPageSelected.
     */
    private LocalDate mCurrentDay = LocalDate.now();
    /**
     * Events of the selected calendars by local date. Each finished batch fills it, and the grid,
     * day list and complete list read it. The TreeMap keeps the dates in order.
     */
    private TreeMap<LocalDate, List<CalendarEvent>> mDateMap = new TreeMap<>();
    private TreeMap<LocalDate, List<CalendarEvent>> mMyEventsDateMap = new TreeMap<>();
    /**
     * First day of the month three months ago. It is page 0 of the pager and the cutoff for
     * CleanupEventsTask.
     */
    private LocalDate mStart = LocalDate.now().withDayOfMonth(1).minusMonths(3);
    private CalendarsChangedReceiver mReceiver = new CalendarsChangedReceiver();
    private MyEventsChangedReceiver mMyEventsReceiver = new MyEventsChangedReceiver();
    /**
     * Each batch started is added here so it can be cancelled later.
     */
    private ArrayList<LoadEvents> mLoadEventsTaskList = new ArrayList<>();
    private CleanupEventsTask mCleanupEventsTask;
    /**
     * Load state per page: NOT_LOADED, LOADING or LOADED. A new int array starts every page at
     * NOT_LOADED.
     */
    private int[] mLoadedMonthsList = new int[MONTH_COUNT];

    /**
     * Sixteen pages: three past months, the current month at CUR_MONTH_INDEX, and twelve months
     * after it.
     */
    private final static int MONTH_COUNT = 16;
    private final static int CUR_MONTH_INDEX = 3;
    private final static int NOT_LOADED = 0;
    private final static int LOADING = 1;
    private final static int LOADED = 2;

    /**
     * Calendar ID mapped to the event instance IDs listed by the latest response. It is only read
     * inside doInBackground.
     */
    private JSONObject validEvents;

    /**
     * Runs one month batch. In the background it requests those months from the API, brings the
     * local event table in line with the response, and queries the selected calendars' stored
     * events for that span. onPostExecute merges the result into mDateMap and decides what loads
     * next.
     */
    private class LoadEvents extends AsyncTask<Void, Void, List<CalendarEvent>> {
        /**
         * Calendar rows already looked up in this task, so each calendar ID hits the database at
         * most once per batch.
         */
        private SparseArray<Cal> cachedCalendars = new SparseArray<>();
        private ArrayList<Integer> mMonthIndexesToLoad = new ArrayList<>();
        public LoadEvents(ArrayList<Integer> monthsToLoad) {
            mMonthIndexesToLoad = monthsToLoad;
        }

        @Override
        protected List<CalendarEvent> doInBackground(Void... params) {
            // The block's result becomes onPostExecute's input. A failed request returns null, and
            // the months are still marked LOADED there.
            return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<List<CalendarEvent>>() {
                @Override
                public @Nullable List<CalendarEvent> databaseTransaction(@NonNull Data db) throws SQLException {
                    Dao<CalendarEvent, String> eventDao = db.getEvents();
                    Dao<Cal, Integer> calDao = db.getCalendars();

                    ArrayList<LocalDate> monthsToLoad = new ArrayList<>();
                    LocalDate minMonth = null;
                    LocalDate maxMonth = null;
                    for (Integer monthIndex : mMonthIndexesToLoad) {
                        // Same month arithmetic as mStart plus the index: index 3 is the first of
                        // this month and index 0 is three months back. minMonth ends as the
                        // earliest first day and maxMonth as the last day of the latest month. For
                        // example, pages 5 and 6 span from the first of page 5's month to the end
                        // of page 6's.
                        LocalDate monthDate = LocalDate.now().withDayOfMonth(1).plusMonths(monthIndex - CUR_MONTH_INDEX);
                        monthsToLoad.add(monthDate);
                        if(minMonth == null || monthDate.isBefore(minMonth))
                            minMonth = monthDate;
                        if(maxMonth == null || monthDate.isAfter(maxMonth))
                            maxMonth = monthDate.dayOfMonth().withMaximumValue();
                    }

                    ApiJsonObjectRequest eventRequest = Api.CalendarEventsForMonthsGet(monthsToLoad, mCategory, new VolleyFuture<JSONObject>(Calendar.this));
                    JSONObject events;
                    try {
                        // Blocks this background thread until the response arrives. An interrupt
                        // from cancel(true), or a failed request, ends the batch with no events.
                        events = eventRequest.get();
                    } catch (InterruptedException|ExecutionException e) {
                        return null;
                    }

                    validEvents = events.optJSONObject("eventInstanceIDs");

                    assert minMonth != null;
                    assert maxMonth != null;

                    // The span runs from midnight UTC on the first day to midnight UTC after the
                    // last day, so the whole last day is inside. The delete and the query both use
                    // these bounds.
                    DateTime min = minMonth.toDateTimeAtStartOfDay(DateTimeZone.UTC);
                    DateTime max = maxMonth.plusDays(1).toDateTimeAtStartOfDay(DateTimeZone.UTC);

                    //delete old events
                    if(validEvents != null && validEvents.length() > 0) {
                        List<String> calendarEventIDs = new ArrayList<>();
                        Iterator<String> it = validEvents.keys();
                        while(it.hasNext()) {
                            String calID = it.next();
                            JSONArray calEvents = validEvents.optJSONArray(calID);
                            for (int x = 0; x < calEvents.length(); ++x) {
                                calendarEventIDs.add(calEvents.optString(x));
                            }
                            DeleteBuilder<CalendarEvent, String> eventDelete = eventDao.deleteBuilder();
                            eventDelete
                                    .where().eq("calendarID", calID).and().notIn("_id", calendarEventIDs).and()
                                    .between("start", min.getMillis(), max.getMillis());
                            eventDelete.delete();
                            calendarEventIDs.clear();
                        }
                    }

                    //add/update new events
                    if(events.length() > 0) {
                        // Each event object becomes a CalendarEvent tied to its calendar row, then
                        // replaces or adds the stored row.
                        JSONObject objects = events.optJSONObject("events");
                        if(objects != null && objects.length() != 0) {
                            for(Iterator<String> iterator = objects.keys(); iterator.hasNext(); ) {
                                String key = iterator.next();
                                JSONObject eventObject = objects.optJSONObject(key);

                                int calendarID = eventObject.optInt("calendarID");
                                Cal cal = cachedCalendars.get(calendarID);
                                if(cal == null) {
                                    cal = calDao.queryForId(calendarID);
                                    cachedCalendars.put(calendarID, cal);
                                }

                                CalendarEvent calendarEvent = CalendarEvent.fromJSON(eventObject, cal);
                                // The stored row's notes are copied onto the new object, so
                                // createOrUpdate, which replaces every column, keeps them.
                                CalendarEvent existingEvent = eventDao.queryForId(calendarEvent.getId());
                                if(existingEvent != null) {
                                    calendarEvent.setNotes(existingEvent.getNotes());
                                }

                                eventDao.createOrUpdate(calendarEvent);
                            }
                        }
                    }

                    //fetch events
                    PreparedQuery<CalendarEvent> prepared = eventDao.queryBuilder()
                            .orderBy("start", true)
                            .where().in("calendarID", mSelectedCalendars)
                            .between("start", min.getMillis(), max.getMillis())
                            .between("end", min.getMillis(), max.getMillis())
                            .lt("start", min.getMillis())
                            .gt("end", max.getMillis())
                            .and(2).or(3).and(2)
                            .prepare();
                    PLLog.debug("[Query] " + prepared.getStatement());

                    return eventDao.query(prepared);
                }
            });
        }

        @Override
        protected void onPostExecute(List<CalendarEvent> result) {
            if (result != null) {
                for (CalendarEvent event : result)
                    event.populateEventMap(mDateMap);
            }

            for(Integer monthIndex : mMonthIndexesToLoad)
                mLoadedMonthsList[monthIndex] = LOADED;

            boolean allDoneLoading = true;
            boolean allMonthsLoading = false;
            for(int x = NOT_LOADED ; x < MONTH_COUNT; ++x) {
                if(mLoadedMonthsList[x] == LOADING)
                    allMonthsLoading = true;
                if(mLoadedMonthsList[x] != LOADED)
                    allDoneLoading = false;
            }

            //keep loading if not all months loaded
            mDoneLoading = allDoneLoading;
            // mEventsLoading stays true while another batch still has months LOADING, which blocks
            // -1 loads. The adapter's loading flag follows the overall state.
            mCompleteEventListAdapter.loading = !mDoneLoading;
            mEventsLoading = allMonthsLoading;

            // Cleanup runs once every month has loaded. A calendar change resets the states, so it
            // can run again.
            if(mDoneLoading) {
                mCleanupEventsTask = new CleanupEventsTask();
                mCleanupEventsTask.execute();
            }

            // Refreshes the visible page, which may be one of the months just loaded.
            if (!myEventsEnabled)
                onPageSelected(mMonthViewPager.getCurrentItem());
            mCompleteEventListAdapter.update();

            boolean hasEvents = mDateMap.size() != 0;

            // There are three outcomes. If everything has loaded with no events, the empty views
            // show. If there are no events and no batch in progress, the next two months are
            // fetched at once, so an empty start keeps scanning forward. If any events exist, the
            // grid and list show.
            if(mDoneLoading && !hasEvents) {
                if (!myEventsEnabled)
                    mMonthLoadingViewSwitcher.setDisplayedChild(1);
                mListViewSwitcher.setDisplayedChild(1);
            } else if(!hasEvents && !allMonthsLoading) {
                loadEvents(-1);
            } else if(hasEvents){
                if (!myEventsEnabled)
                    mMonthViewSwitcher.setDisplayedChild(1);
                mListViewSwitcher.setDisplayedChild(1);
            }
        }
    }

    /**
     * Deletes stored events whose end is before the start of mStart in the default zone, that is
     * events older than page 0's month.
     */
    private class CleanupEventsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            //cleanup old events
            DatabaseUtil.deleteWhere("CalendarEvent", "end < '" + mStart.toDateTimeAtStartOfDay().getMillis() + "'");
            return null;
        }
    }

    /**
     * Reads this category's selected calendar IDs into mSelectedCalendars and picks the
     * empty-state text. With calendars chosen it is no events or network required, depending on
     * connectivity; with none chosen it is no calendars. The month text view exists only in the
     * month layout, hence the guards.
     */
    private void updateEmptyListText() {
        Set<Integer> ids = SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, mCategory);
        if (PLUtil.validateCollection(ids)) {
            mSelectedCalendars = ids;

            if (PLUtil.isNetworkOn()) {
                ((TextView) findViewById(R.id.listEmpty)).setText(R.string.no_events);
                if (!myEventsEnabled)
                    ((TextView) findViewById(R.id.monthEmptyTextView)).setText(R.string.no_events);
            } else {
                ((TextView) findViewById(R.id.listEmpty)).setText(R.string.network_required);
                if (!myEventsEnabled)
                    ((TextView) findViewById(R.id.monthEmptyTextView)).setText(R.string.network_required);
            }
        } else {
            mSelectedCalendars = new HashSet<>();
            ((TextView) findViewById(R.id.listEmpty)).setText(R.string.no_calendars);
            if (!myEventsEnabled)
                ((TextView) findViewById(R.id.monthEmptyTextView)).setText(R.string.no_calendars);
        }
    }

    /**
     * Holder for each event-list row type. The constructor binds only the views of its own type,
     * so fields for the other types stay null. A loading row's item view is itself the loading
     * bar.
     */
    public static class CalendarEventViewHolder extends PLHeaderItemRecyclerViewHolder<RecyclerViewRow<CalendarEventRowType>> {
        PLRecyclerViewAdapter<RecyclerViewRow<CalendarEventRowType>, CalendarEventViewHolder> adapter;
        TextView headerLeadingTextView;
        TextView headerTrailingTextView;
        LinearLayout loadingBar;

        View circle;

        ViewSwitcher timeSwitcher;
        TextView time;
        TextView timeMeridian;
        TextView timeEnds;
        TextView summary;
        TextView location;

        public CalendarEventViewHolder(View itemView, CalendarEventRowType type, PLRecyclerViewAdapter<RecyclerViewRow<CalendarEventRowType>, CalendarEventViewHolder> adapter) {
            super(itemView);
            this.adapter = adapter;

            switch(type) {
                case HEADER:
                case HEADER_TODAY:
                    headerLeadingTextView = (TextView)itemView.findViewById(android.R.id.text1);
                    headerTrailingTextView = (TextView)itemView.findViewById(android.R.id.text2);
                    break;
                case LOADING:
                    loadingBar = (LinearLayout)itemView;
                    break;
                case EVENT:
                    circle = itemView.findViewById(R.id.color_code);
                    timeSwitcher = (ViewSwitcher)itemView.findViewById(R.id.event_time_switcher);
                    time = (TextView) itemView.findViewById(R.id.event_time);
                    timeMeridian = (TextView) itemView.findViewById(R.id.event_time_meridian);
                    timeEnds = (TextView) itemView.findViewById(R.id.event_time_ends);
                    summary = (TextView)itemView.findViewById(R.id.event_summary);
                    location = (TextView)itemView.findViewById(R.id.event_location);
                    break;
            }
        }

        @Override
        public @NonNull PLRecyclerViewAdapter<RecyclerViewRow<CalendarEventRowType>, CalendarEventViewHolder> getAdapter() { return adapter; }

        /**
         * Both header types count as headers for the base holder.
         */
        protected boolean rowIsHeader(@NonNull RecyclerViewRow<CalendarEventRowType> row) { return row.type == CalendarEventRowType.HEADER || row.type == CalendarEventRowType.HEADER_TODAY; }
    }

    /**
     * Fills an event row's time area relative to day, or to now in DateUtil.getLoginOrgTimezone()
     * when day is null. All-day events and the middle days of multi-day events show the switcher's
     * second child. Otherwise the start time shows on the start day, and the end time with its
     * ends label on the end day. Taking a minute off the end makes an event that ends at midnight
     * end on the previous day.
     */
    public static void setupEventTimes(@NonNull CalendarEventViewHolder holder, @NonNull CalendarEvent event, @Nullable LocalDate day) {
        if(event.isAllDay()) {
            holder.timeSwitcher.setDisplayedChild(1);
        } else {
            holder.timeSwitcher.setDisplayedChild(0);

            DateTime eventDay;
            if(day != null) {
                eventDay = day.toDateTimeAtStartOfDay(DateUtil.getLoginOrgTimezone());
            } else {
                eventDay = DateTime.now(DateUtil.getLoginOrgTimezone());
            }

            DateTime start = event.getStart();
            DateTime end = event.getEnd();

            DateTime timeToDisplay;
            boolean startsOnDay = DateUtil.isSameDate(eventDay, start, DateUtil.getLoginOrgTimezone());
            boolean endsOnDay = DateUtil.isSameDate(eventDay, end.minusMinutes(1), DateUtil.getLoginOrgTimezone());
            // An event that starts and ends on the same day takes this branch, so the ends label
            // stays hidden.
            if(startsOnDay) {
                holder.timeEnds.setVisibility(View.GONE);
                timeToDisplay = start;
            } else if(endsOnDay) {
                holder.timeEnds.setVisibility(View.VISIBLE);
                timeToDisplay = end;
            } else {
                //multiday event on a day in the middle
                holder.timeSwitcher.setDisplayedChild(1);
                return;
            }

            // In 12-hour form the meridian goes to its own view: 14:05 shows as 2:05 with the
            // meridian beside it. In 24-hour form it shows as 14:05 alone.
            String formatString;
            if(DateUtil.shouldUse24HourFormat()) {
                holder.timeMeridian.setVisibility(View.GONE);
                formatString = "HH:mm";
            } else {
                holder.timeMeridian.setVisibility(View.VISIBLE);
                holder.timeMeridian.setText(DateUtil.formatDateTime(timeToDisplay, "a", DateUtil.getLoginOrgTimezone()));
                formatString = "h:mm";
            }
            holder.time.setText(DateUtil.formatDateTime(timeToDisplay, formatString, DateUtil.getLoginOrgTimezone()));
        }
    }

    /**
     * Builds a date range text for an event. All-day events give the all-day string. Timed events
     * within one day in the login org timezone give two short times. Events spanning days give
     * weekday, day, month and time on both sides of the dash.
     */
    public static String getEventDateString(Context context, CalendarEvent event) {
        String dateText;
        DateTime start = event.getStart().withZone(DateTimeZone.UTC);
        DateTime end = event.getEnd().withZone(DateTimeZone.UTC);
        if (!event.isAllDay()) {
            DateTimeFormatter fmt;
            if (!DateUtil.isSameDate(start, end.minusMinutes(1), PLUtil.getLoginOrgTimezone()))
                fmt = DateTimeFormat.forPattern("EEE, d MMM h:mm a").withZone(PLUtil.getLoginOrgTimezone());
            else
                fmt = DateTimeFormat.shortTime().withZone(PLUtil.getLoginOrgTimezone());

            dateText = String.format("%1$s - %2$s", DateUtil.formatDateTime(start, fmt), DateUtil.formatDateTime(end, fmt));
        } else
            dateText = context.getString(R.string.all_day);

        return dateText;
    }

    /**
     * Factories that tag data with a row type for the list adapters. The loading row carries an
     * empty string as its data.
     */
    public abstract static class CalendarEventRow {
        public static RecyclerViewRow<CalendarEventRowType> todayHeaderRow(Object data) {return RecyclerViewRow.wrap(CalendarEventRowType.HEADER_TODAY, data);}
        public static RecyclerViewRow<CalendarEventRowType> headerRow(Object data) {return RecyclerViewRow.wrap(CalendarEventRowType.HEADER, data);}
        public static RecyclerViewRow<CalendarEventRowType> loadingRow() {return RecyclerViewRow.wrap(CalendarEventRowType.LOADING, "");}
        public static RecyclerViewRow<CalendarEventRowType> eventRow(CalendarEvent event) {return RecyclerViewRow.wrap(CalendarEventRowType.EVENT, event);}
    }

    public enum CalendarEventRowType {
        HEADER,
        HEADER_TODAY,
        LOADING,
        EVENT,
    }

    /**
     * Day list for the month layout, built anew for each selected date. It sorts that date's list
     * inside mDateMap in place, using CalendarEvent's natural order, and wraps each event as an
     * EVENT row. So every row uses event_row and getEvent can cast any position. A date without
     * events gives an empty adapter.
     */
    private class DailyEventListAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<CalendarEventRowType>, CalendarEventViewHolder> {
        LocalDate day;

        public DailyEventListAdapter(LocalDate day) {
            if (mDateMap.containsKey(day)) {
                List<CalendarEvent> events = mDateMap.get(day);
                Collections.sort(events);
                addAll(RecyclerViewRow.wrapList(CalendarEventRowType.EVENT, events));
            }

            this.day = day;
        }

        public CalendarEvent getEvent(int position) {return (CalendarEvent)getRow(position).data;}

        @Override
        public CalendarEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_row, parent, false);
            return new CalendarEventViewHolder(root, CalendarEventRowType.EVENT, this);
        }

        @Override
        public void onBindViewHolder(CalendarEventViewHolder holder, int position) {
            CalendarEvent event = getEvent(position);
            holder.circle.setBackgroundColor(event.getCalendarColor());
            // The selected day is passed so a multi-day event shows its start, its end or the
            // all-day style for that day.
            setupEventTimes(holder, event, day);
            holder.summary.setText(event.getSummary());
            String location = event.getLocation();
            if (PLUtil.validateString(location)) {
                holder.location.setVisibility(View.VISIBLE);
                holder.location.setText(location);
            } else {
                holder.location.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One click handler shared by all event lists. It takes the event from a
     * CalendarEventListAdapter row, ignoring header and loading rows, or from a day adapter. It
     * then opens the event detail with that event's ID.
     */
    private class EventClickListener implements OnRecyclerViewItemSelectedListener {
        @Override
        public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int row_id, long viewId) {
            CalendarEvent event = null;

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter instanceof CalendarEventListAdapter) {
                RecyclerViewRow<CalendarEventRowType> row = ((CalendarEventListAdapter) adapter).getRow(row_id);
                if(row.type == CalendarEventRowType.EVENT)
                    event = (CalendarEvent)row.data;
            } else if(adapter instanceof DailyEventListAdapter) {
                event = ((DailyEventListAdapter)adapter).getEvent(row_id);
            }

            if(event != null) {
                Intent intent = new Intent(recyclerView.getContext(), CalendarEventDetail.class);
                intent.putExtra("eventID", event.getId());
                startActivity(intent);
            }
        }
    }
}
