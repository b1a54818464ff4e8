/*
 * Adapts a map of calendar dates to event lists into a flat list of RecyclerView rows: date or
 * time headers, event rows, a highlighted header for today and an optional trailing loading row.
 * update() rebuilds the rows from eventMap, records where today's header sits, notifies the view
 * and scrolls either to today or to the previously visible position. onCreateViewHolder picks a
 * layout from the row type, and onBindViewHolder fills it, telling any scroll observer about each
 * position as it is bound.
 */
package com.melnofen.community.wcasd;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.widget.ListRecyclerView;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class CalendarEventListAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<Calendar.CalendarEventRowType>, Calendar.CalendarEventViewHolder> {
    /**
     * Read once when the adapter is built, so a later change to the setting takes effect only in a
     * new adapter.
     */
    public boolean groupByTime = SettingsManager.getBoolean(Setting.GroupEventsByTime, false);
    /**
     * Position of today's header row after update(), or -1 when eventMap was empty.
     */
    public int todaysIndex = -1;
    /**
     * restoreScrollPosition is one-shot: update() clears it after using it, so the next update
     * jumps back to today.
     */
    public boolean restoreScrollPosition, loading;

    public CalendarScrollObserver scrollObserver;
    public ListRecyclerView listView;
    /**
     * Must be set before update() is called, since update() reads its entry set directly.
     */
    public Map<LocalDate, List<CalendarEvent>> eventMap;

    private Context context;

    public CalendarEventListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onBindViewHolder(Calendar.CalendarEventViewHolder holder, int position) {
        // Runs before any binding, with the position and the current item count, so the observer
        // can react as the list nears its end.
        if (scrollObserver != null) {
            scrollObserver.calendarEventListWillDisplayItem(this, position, getItemCount());
        }

        RecyclerViewRow<Calendar.CalendarEventRowType> row = getRow(position);
        switch (row.type) {
            case EVENT: {
                final CalendarEvent event = (CalendarEvent) row.data;
                holder.circle.setBackgroundColor(event.getCalendarColor());
                Calendar.setupEventTimes(holder, event, event.getDisplayDate());
                holder.summary.setText(event.getSummary());
                String location = event.getLocation();
                // Hides the location view for an invalid string, so a recycled holder does not
                // keep a previous event's location.
                if (PLUtil.validateString(location)) {
                    holder.location.setVisibility(View.VISIBLE);
                    holder.location.setText(location);
                } else {
                    holder.location.setVisibility(View.GONE);
                }
                break;
            }
            case HEADER:
            case HEADER_TODAY: {
                // A skeleton rather than a fixed layout; on API 18 and up it is turned into the
                // locale's preferred pattern and order.
                String format = "MMM d yyyy"; // i.e. June 4 2015
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    format = DateFormat.getBestDateTimePattern(Locale.getDefault(), format);
                }
                String leadingFormat;
                DateTime date;
                // LocalDate data comes from day headers and the today header; DateTime data comes
                // from the time-grouped headers built in update().
                if (row.data instanceof LocalDate) {
                    date = ((LocalDate) row.data).toDateTimeAtStartOfDay(PLUtil.getLoginOrgTimezone());
                    leadingFormat = "EEE"; // i.e. Monday
                } else {
                    date = (DateTime) row.data;
                    leadingFormat = "EEE h:mm a"; // i.e. Mon 3:45 PM
                    // A midnight key marks the all-day bucket (also used for events that began on
                    // an earlier day), so only the weekday is shown.
                    if (date.isEqual(date.withTimeAtStartOfDay())) {
                        leadingFormat = "EEE";
                    } else if (DateUtil.shouldUse24HourFormat()) {
                        // i.e. Mon 15:45
                        leadingFormat = "EEE HH:mm";
                    }
                }
                holder.headerLeadingTextView.setText(DateUtil.formatDateTime(date, leadingFormat, PLUtil.getLoginOrgTimezone()));
                holder.headerTrailingTextView.setText(DateUtil.formatDateTime(date, format, PLUtil.getLoginOrgTimezone()));

                // Set on every bind because holders are recycled between plain and today headers.
                holder.itemView.setBackgroundColor(PLUtil.getColor(row.type == Calendar.CalendarEventRowType.HEADER_TODAY ? android.R.color.holo_blue_light : R.color.LightDarkerGrey));
                break;
            }
        }
    }

    @Override
    public Calendar.CalendarEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is used as an index into the row type enum, so it must be the ordinal of a
        // CalendarEventRowType.
        Calendar.CalendarEventRowType rowType = Calendar.CalendarEventRowType.values()[viewType];
        View v;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (rowType) {
            case EVENT: {
                v = inflater.inflate(R.layout.event_row, parent, false);
                break;
            }
            case LOADING: {
                v = inflater.inflate(R.layout.list_row_loading, parent, false);
                break;
            }
            case HEADER:
            case HEADER_TODAY: {
                v = inflater.inflate(R.layout.list_header_left_right, parent, false);
                if (rowType == Calendar.CalendarEventRowType.HEADER_TODAY) {
                    v.setBackgroundColor(PLUtil.getColor(android.R.color.holo_blue_light));
                }
                break;
            }
            default: // Should never happen
                return null;
        }

        return new Calendar.CalendarEventViewHolder(v, rowType, this);
    }

    /**
     * Rebuilds all rows from eventMap; the first visible position has to be read before rows are
     * cleared.
     */
    public void update() {
        int previousFirstVisiblePosition = -1;
        if (restoreScrollPosition && listView != null) {
            previousFirstVisiblePosition = listView.findFirstVisibleItemPosition();
        }
        rows.clear();
        Set<Map.Entry<LocalDate, List<CalendarEvent>>> entryList = eventMap.entrySet();

        todaysIndex = -1;

        // Today is taken in the organization's timezone, so it can differ from the device's local
        // date.
        LocalDate today = LocalDate.now(DateUtil.getLoginOrgTimezone());
        for (Map.Entry<LocalDate, List<CalendarEvent>> dateListEntry : entryList) {
            LocalDate date = dateListEntry.getKey();
            // If a date equals today, its own header becomes the today position and no extra
            // header row is added.
            if (date.isEqual(today)) {
                todaysIndex = getItemCount();
            } else {
                // Otherwise, at the first date later than today with none found yet, a today
                // header is inserted before that date's rows.
                if (todaysIndex == -1 && date.compareTo(today) == 1) {
                    todaysIndex = getItemCount();
                    rows.add(Calendar.CalendarEventRow.todayHeaderRow(today));
                }
            }

            if (groupByTime) {
                // A TreeMap keeps time keys in order, so the midnight bucket comes first and later
                // start times follow.
                Map<DateTime, List<CalendarEvent>> timeMap = new TreeMap<>();
                for (CalendarEvent e : dateListEntry.getValue()) {
                    DateTime startCalendar;

                    LocalDate startDate = e.getLocalStartDate();
                    // All-day events and events that started on an earlier day are grouped at the
                    // start of this date.
                    if (e.isAllDay() || !startDate.isEqual(date)) {
                        startCalendar = date.toDateTimeAtStartOfDay(PLUtil.getLoginOrgTimezone());
                    } else {
                        DateTime start = e.getStart();

                        // Need to set the year, month, and day to that of "date" just in case
                        // this event has a start OR end date that falls on a day other than "date"
                        start = start.withZone(DateUtil.getLoginOrgTimezone());
                        // Only hour and minute are kept, so events starting at 9:00:00 and 9:00:30
                        // share the 9:00 header; for example, an event at 14:30 gets a key at
                        // 14:30 on this date and its header reads like "Mon 2:30 PM".
                        startCalendar = new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), start.getHourOfDay(), start.getMinuteOfHour(), DateUtil.getLoginOrgTimezone());
                    }

                    List<CalendarEvent> timeList = timeMap.get(startCalendar);
                    if (timeList == null) {
                        timeList = new ArrayList<>();
                        timeMap.put(startCalendar, timeList);
                    }
                    timeList.add(e);
                }

                Set<Map.Entry<DateTime, List<CalendarEvent>>> timeEntrySet = timeMap.entrySet();
                for (Map.Entry<DateTime, List<CalendarEvent>> timeListEntry : timeEntrySet) {
                    rows.add(Calendar.CalendarEventRow.headerRow(timeListEntry.getKey()));
                    List<CalendarEvent> list = timeListEntry.getValue();
                    // Sorts each time bucket using CalendarEvent's own ordering; the ungrouped
                    // branch keeps the map's list order.
                    Collections.sort(list);
                    for (CalendarEvent e : list) {
                        rows.add(Calendar.CalendarEventRow.eventRow(e));
                    }
                }
            } else {
                rows.add(Calendar.CalendarEventRow.headerRow(date));
                for (CalendarEvent e : dateListEntry.getValue()) {
                    rows.add(Calendar.CalendarEventRow.eventRow(e));
                }
            }
        }
        // When every date is before today, the today header is appended after all of them.
        if (todaysIndex == -1 && entryList.size() > 0) {
            todaysIndex = getItemCount();
            rows.add(Calendar.CalendarEventRow.todayHeaderRow(today));
        }

        // Loading last
        if (entryList.size() > 0 && loading) {
            // Added only when there is at least one date, so an empty map yields no rows.
            rows.add(Calendar.CalendarEventRow.loadingRow());
        }

        // For example, with restore off and today's header at row 5, the list scrolls to 5; with
        // restore on it scrolls to the first row that was visible before the rebuild.
        int scrollPosition = todaysIndex;
        if (restoreScrollPosition) {
            scrollPosition = previousFirstVisiblePosition;
        }
        restoreScrollPosition = false;

        // Notifies for the whole data set, since rows were cleared and rebuilt rather than changed
        // in place.
        notifyDataSetChanged();
        if (listView != null) {
            listView.scrollToPosition(scrollPosition);
        }
    }

    /**
     * Lets a caller watch which positions are about to be bound, out of how many rows in total.
     */
    public interface CalendarScrollObserver {
        void calendarEventListWillDisplayItem(CalendarEventListAdapter adapter, int index, int total);
    }
}
