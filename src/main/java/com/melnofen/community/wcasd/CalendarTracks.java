/*
 * Lists the calendar tracks stored as a JSON array in settings and opens the events screen for the
 * tapped track. onCreate copies each array element into a row list once and hands that list to the
 * adapter. It turns off loading at once, since no network call is made. onItemSelected reads the
 * same row back by index and passes its "name" and "id" as the "title" and "trackID" extras.
 */
package com.melnofen.community.wcasd;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarTracks extends PLRecyclerViewActivity
{
    @Override
    protected String getAnalyticsViewTitle()
    {
        return "Tracks";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setEmptyText(getString(R.string.No_calendar_tracks_found));
        List<JSONObject> rows = new ArrayList<>();
        JSONArray calendarTracks = SettingsManager.getJsonArray(Setting.CalendarTracks);
        // If the setting holds no array, the row list stays empty and the empty text set above is
        // what shows.
        if (calendarTracks != null)
        {
            for (int i = 0; i < calendarTracks.length(); i++)
            {
                // optJSONObject yields null for an element that is not an object, and that value
                // is added as a row as it is.
                rows.add(calendarTracks.optJSONObject(i));
            }
        }
        setAdapter(new TracksListAdapter(rows));
        // Nothing loads in the background here, so the loading state is cleared straight away.
        showLoading(false);
    }

    @Override
    public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int index, long itemID)
    {
        JSONObject jsonObject = ((TracksListAdapter)getAdapter()).getRow(index);
        Intent intent = new Intent(this, CalendarTracksEvents.class);
        // optString gives "" for a missing "name", and optInt gives 0 for a missing "id". The
        // events screen's -1 default applies only when the extra is absent altogether.
        intent.putExtra("title", jsonObject.optString("name"));
        intent.putExtra("trackID", jsonObject.optInt("id"));
        startActivity(intent);
    }

    private class TracksListAdapter extends PLRecyclerViewAdapter<JSONObject, TrackViewHolder>
    {
        public TracksListAdapter(@NonNull List<JSONObject> rows)
        {
            super(rows);
        }

        @Override
        public void onBindViewHolder(TrackViewHolder holder, int position)
        {
            JSONObject jsonObject = getRow(position);
            holder.line1.setText(jsonObject.optString("name"));
            // eventCount is read as a string, so a count of 12 is formatted as "12" into the
            // events_placeholder text.
            holder.line2.setText(getString(R.string.events_placeholder, jsonObject.optString("eventCount")));
        }

        @Override
        public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // attachToRoot is false because RecyclerView adds the row itself; the parent still
            // supplies the layout params.
            return new TrackViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.new_list_row_twoline_rightdetail, parent, false));
        }
    }

    private static class TrackViewHolder extends PLRecyclerViewHolder
    {
        TextView line1;
        TextView line2;

        public TrackViewHolder(View itemView)
        {
            super(itemView);
            // The row layout must contain views with the platform text1 and text2 IDs: line1 shows
            // the track name and line2 the event count.
            line1 = (TextView)itemView.findViewById(android.R.id.text1);
            line2 = (TextView)itemView.findViewById(android.R.id.text2);
        }
    }
}
