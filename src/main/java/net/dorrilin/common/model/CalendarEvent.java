package net.dorrilin.common.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.CalendarContract;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * One instance of a calendar event. Start and end are stored as epoch millis; an all-day event ends
 * at the midnight after its last day.
 */
@DatabaseTable(tableName = "CalendarEvent")
public class CalendarEvent implements Comparable<CalendarEvent>, Cloneable
{
    private static final Setting MY_EVENTS = Setting.fromKey("myEvents");

    @DatabaseField(id = true, columnName = "_id")
    private String id;
    @DatabaseField
    private int calendarID;
    @DatabaseField
    private String summary;
    @DatabaseField
    private String location;
    @DatabaseField
    private String description;
    @DatabaseField
    private String notes;
    @DatabaseField
    private long start;
    @DatabaseField
    private long end;
    @DatabaseField
    private boolean allDay;
    @DatabaseField
    private int calendarColor;
    @DatabaseField
    private String calendarName;

    private LocalDate displayDate;

    public String getId()
    {
        return id;
    }

    public String getSummary()
    {
        return summary;
    }

    public String getLocation()
    {
        return location;
    }

    public String getDescription()
    {
        return description;
    }

    public String getNotes()
    {
        return notes;
    }

    public void setNotes(String n)
    {
        notes = n;
    }

    public DateTime getStart()
    {
        return new DateTime(start);
    }

    public DateTime getEnd()
    {
        return new DateTime(end);
    }

    public boolean isAllDay()
    {
        return allDay;
    }

    public int getCalendarColor()
    {
        return calendarColor;
    }

    /**
     * The day this copy of the event is listed under (see populateEventMap); null otherwise.
     */
    public LocalDate getDisplayDate()
    {
        return displayDate;
    }

    public LocalDate getLocalStartDate()
    {
        return new LocalDate(start, DateUtil.getLoginOrgTimezone());
    }

    public Intent getAddToDeviceIntent()
    {
        return new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay)
                .putExtra(CalendarContract.Events.TITLE, summary)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                .putExtra(CalendarContract.Events.DESCRIPTION, description);
    }

    /**
     * Adds a copy of the event under every day it spans (in the login organization's time zone),
     * each copy knowing its day.
     */
    public void populateEventMap(TreeMap<LocalDate, List<CalendarEvent>> map)
    {
        LocalDate last = new LocalDate(end > start ? end - 60000 : start, DateUtil.getLoginOrgTimezone());
        for (LocalDate day = getLocalStartDate(); !day.isAfter(last); day = day.plusDays(1))
        {
            List<CalendarEvent> events = map.get(day);
            if (events == null)
            {
                events = new ArrayList<>();
                map.put(day, events);
            }
            events.add(copyFor(day));
        }
    }

    private CalendarEvent copyFor(LocalDate day)
    {
        try
        {
            CalendarEvent copy = (CalendarEvent) clone();
            copy.displayDate = day;
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * An event of the stream; its calendar's color and name come with it.
     */
    public static CalendarEvent fromJSON(JSONObject o)
    {
        return fromJSON(o, null);
    }

    public static CalendarEvent fromJSON(JSONObject o, Cal cal)
    {
        CalendarEvent e = new CalendarEvent();
        e.id = o.optString("eventInstanceID");
        e.calendarID = o.optInt("calendarID");
        e.summary = o.optString("summary");
        e.location = o.optString("location");
        e.description = o.optString("description");
        e.start = Data.parseTime(o.optString("start"));
        e.end = Data.parseTime(o.optString("end"));
        e.allDay = o.optBoolean("allDay");
        if (cal != null)
        {
            e.calendarColor = cal.getColor();
            e.calendarName = cal.getName();
        }
        else
        {
            String color = o.optString("calendarColor");
            e.calendarColor = color.isEmpty() ? Color.GRAY : Color.parseColor(color);
            e.calendarName = o.optString("calendarName");
        }
        return e;
    }

    /**
     * The ids of the events the user keeps in "my events".
     */
    public static Set<String> getMyEvents()
    {
        return new LinkedHashSet<>(SettingsManager.getStringList(MY_EVENTS));
    }

    /**
     * Adds the event to "my events" or takes it out.
     */
    public static void setMyEvent(String eventID, boolean mine)
    {
        Set<String> ids = getMyEvents();
        if (mine)
        {
            ids.add(eventID);
        }
        else
        {
            ids.remove(eventID);
        }
        SettingsManager.setJsonArray(MY_EVENTS, new JSONArray(ids));
    }

    /**
     * "Dec 18", or "Dec 18 - Dec 20" when the event ends on a later day.
     */
    public static String getStreamDateString(Context c, DateTime start, DateTime end, boolean allDay)
    {
        String first = DateUtil.formatDateTime(start, "MMM d", DateUtil.getLoginOrgTimezone());
        // An all-day event ends at the next midnight, so its last day is the one a minute earlier.
        String last = DateUtil.formatDateTime(allDay && end.isAfter(start) ? end.minusMinutes(1) : end, "MMM d", DateUtil.getLoginOrgTimezone());
        return first.equals(last) ? first : first + " - " + last;
    }

    /**
     * "All day", or the start and end times.
     */
    public static String getStreamTimeString(Context c, DateTime start, DateTime end, boolean allDay)
    {
        if (allDay)
        {
            return c.getString(R.string.all_day);
        }
        String pattern = DateUtil.shouldUse24HourFormat() ? "HH:mm" : "h:mm a";
        return DateUtil.formatDateTime(start, pattern, DateUtil.getLoginOrgTimezone()) + " - "
                + DateUtil.formatDateTime(end, pattern, DateUtil.getLoginOrgTimezone());
    }

    @Override
    public int compareTo(CalendarEvent o)
    {
        int c = Long.compare(start, o.start);
        if (c == 0)
        {
            c = Long.compare(end, o.end);
        }
        return c != 0 ? c : summary.compareToIgnoreCase(o.summary);
    }
}
