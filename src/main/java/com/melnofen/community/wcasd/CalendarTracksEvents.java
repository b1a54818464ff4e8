/*
 * Shows the events of one track, identified by the "trackID" extra. A background task fetches the
 * track's events from the API when the cached copy is stale, and otherwise reads the cached JSON
 * from settings. Inside one database transaction it upserts each event's calendar and the event
 * itself. It also groups the events by date into a sorted map that backs the list adapter. The
 * adapter goes back to the UI thread, where a null result shows an error instead. Tapping an event
 * row opens its detail screen by event ID.
 */
package com.melnofen.community.wcasd;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;

import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarTracksEvents extends PLRecyclerViewActivity
{
    @Override
    protected String getAnalyticsViewTitle()
    {
        return "Tracks - Events";
    }

    /**
     * This is -1 when the extra is missing. It keys the staleness check, the API request and the
     * cached settings entry.
     */
    private int trackID;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setEmptyText(R.string.No_events);

        trackID = getIntent().getIntExtra("trackID", -1);

        // The task is started with no arguments; it reads trackID from the field, so the field
        // must be set before execute.
        addTask(new LoadEvents().execute());
    }

    @Override
    public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int index, long itemID)
    {
        RecyclerViewRow<Calendar.CalendarEventRowType> row = ((CalendarEventListAdapter)recyclerView.getAdapter()).getRow(index);
        // Only EVENT rows open the detail screen; a tap on any other row type does nothing.
        if (row.type == Calendar.CalendarEventRowType.EVENT)
        {
            Intent intent = new Intent(this, CalendarEventDetail.class);
            intent.putExtra("eventID", ((CalendarEvent)row.data).getId());
            startActivity(intent);
        }
    }

    private class LoadEvents extends AsyncTask<Integer, List, CalendarEventListAdapter>
    {
        @Override
        protected CalendarEventListAdapter doInBackground(Integer... ids)
        {
            // The whole fetch, merge and write pass runs as one transaction block, and its return
            // value, possibly null, becomes the task's result.
            return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<CalendarEventListAdapter>()
            {
                @Override
                @Nullable
                public CalendarEventListAdapter databaseTransaction(@NonNull Data db) throws SQLException
                {
                    CalendarEventListAdapter adapter = null;

                    JSONObject jsonObject;
                    if (PLUtil.isResourceStale(PLUtil.Resource.CALENDAR_TRACKS_EVENTS, trackID))
                    {
                        // The VolleyFuture makes request.get() block this background thread until
                        // the response arrives or the request fails.
                        ApiJsonObjectRequest request = Api.CalendarTracksEventsGet(trackID, new VolleyFuture<JSONObject>());

                        try
                        {
                            jsonObject = request.get();
                            // The cache is written and the update time stamped only after a
                            // successful fetch. A failed fetch therefore leaves the resource
                            // stale, and it is requested again on the next load.
                            SettingsManager.setJsonObjectV(Setting.TracksEventsV, trackID, jsonObject);
                            PLUtil.setUpdatedTime(PLUtil.Resource.CALENDAR_TRACKS_EVENTS, trackID);
                        }
                        catch (InterruptedException | ExecutionException e)
                        {
                            // An interrupted or failed request ends the block with null, which
                            // onPostExecute turns into the error message.
                            return null;
                        }
                    }
                    else
                    {
                        jsonObject = SettingsManager.getJsonObjectV(Setting.TracksEventsV, trackID);
                    }

                    // A missing cache entry, or a response without both "calendars" and
                    // "calendarEvents", leaves the adapter null, so the error is shown.
                    if (jsonObject != null)
                    {
                        JSONObject jCalendars = jsonObject.optJSONObject("calendars");
                        JSONArray jEvents = jsonObject.optJSONArray("calendarEvents");
                        if (jCalendars != null && jEvents != null)
                        {
                            Dao<Cal, Integer> calIntegerDao = db.getCalendars();
                            Dao<CalendarEvent, String> eventDao = db.getEvents();
                            // Calendars are cached by ID for this pass, so each one is upserted
                            // once however many events share it. For example, ten events on
                            // calendar "4" cause a single insertOrUpdate.
                            Map<String, Cal> calendarMap = new HashMap<>();
                            adapter = new CalendarEventListAdapter(CalendarTracksEvents.this);
                            TreeMap<LocalDate, List<CalendarEvent>> eventMap = new TreeMap<>();
                            // The adapter shares the TreeMap that populateEventMap fills below, so
                            // its dates come out in ascending order.
                            adapter.eventMap = eventMap;

                            for (int i = 0; i < jEvents.length(); i++)
                            {
                                JSONObject jEvent = jEvents.optJSONObject(i);
                                if (jEvent != null)
                                {
                                    String calID = jEvent.optString("calendarID");
                                    Cal cal = calendarMap.get(calID);
                                    if (cal == null)
                                    {
                                        JSONObject jCal = jCalendars.optJSONObject(calID);
                                        cal = Cal.insertOrUpdate(jCal, calIntegerDao);
                                        calendarMap.put(calID, cal);
                                    }

                                    CalendarEvent event = CalendarEvent.fromJSON(jEvent, cal);
                                    // Notes already stored on the local copy of the event are
                                    // carried over to the new object, so createOrUpdate does not
                                    // replace them with what came from JSON.
                                    CalendarEvent existingEvent = eventDao.queryForId(event.getId());
                                    if (existingEvent != null)
                                    {
                                        event.setNotes(existingEvent.getNotes());
                                    }
                                    eventDao.createOrUpdate(event);

                                    //now add it to the event map
                                    event.populateEventMap(eventMap);
                                }
                            }
                            // The adapter is refreshed once, after every event has been added to
                            // the map.
                            adapter.update();
                        }
                    }

                    return adapter;
                }
            });
        }

        @Override
        protected void onPostExecute(CalendarEventListAdapter adapter)
        {
            if (adapter == null)
            {
                showError(getString(R.string.error_occurred));
            }
            else
            {
                setAdapter(adapter);
            }

            // The loading state is cleared on both the error and the success path.
            showLoading(false);
        }
    }
}
