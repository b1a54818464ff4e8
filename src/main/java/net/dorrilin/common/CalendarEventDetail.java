/*
 * Shows one stored calendar event, found by the intent's "eventID" extra, as labelled DetailList
 * rows, and rebuilds the whole list through showEvent after each change. Tapping the notes row
 * opens a dialog whose OK saves the notes to the database. The optional my-events row flips the
 * event's membership and broadcasts the change. The event field is set once in onCreate and read
 * by every later callback, so the activity finishes before building any row when the lookup finds
 * nothing.
 */
package net.dorrilin.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import java.util.Collections;
import java.util.List;

import net.dorrilin.common.model.CalendarEvent;

/**
 * One calendar event: when, where and what, the user's own notes on it, adding it to the device
 * calendar and, where enabled, to "my events" (announced with BROADCAST_MY_EVENTS_CHANGED).
 */
public class CalendarEventDetail extends PLActivity
{
    private DetailList details;
    private CalendarEvent event;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        details = new DetailList(this);
        setContentView(details);
        // getCalendarEvents gives null when the database block fails and an empty list when no row
        // has the id; both end the screen below.
        List<CalendarEvent> events = DatabaseUtil.getCalendarEvents(Collections.singleton(getIntent().getStringExtra("eventID")));
        if (events == null || events.isEmpty())
        {
            showError(getString(R.string.No_events));
            finish();
            // finish does not stop onCreate, so this return keeps showEvent from running while
            // event is still null.
            return;
        }
        event = events.get(0);
        showEvent();
    }

    private void showEvent()
    {
        setTitle(event.getSummary());
        // Clearing first lets showEvent run again after an edit without duplicating rows.
        // DetailList.add skips a row with an empty value and no action, so a missing location or
        // description leaves no row, while the notes row, which has an action, always shows.
        details.clear();
        // The When row puts the date string and the time string on two lines, both worked out from
        // start, end and the all-day flag.
        details.add(getString(R.string.detail_when),
                CalendarEvent.getStreamDateString(this, event.getStart(), event.getEnd(), event.isAllDay()) + "\n"
                        + CalendarEvent.getStreamTimeString(this, event.getStart(), event.getEnd(), event.isAllDay()), null)
            .add(getString(R.string.Location), event.getLocation(), null)
            .add(getString(R.string.detail_details), event.getDescription(), null)
            .add(getString(R.string.detail_notes), event.getNotes(), new Runnable()
            {
                @Override
                public void run()
                {
                    editNotes();
                }
            })
            .add(getString(R.string.Add_to_device_calendar), null,
                    Intent.createChooser(event.getAddToDeviceIntent(), getString(R.string.Add_to_device_calendar)));
        // The my-events row exists only while the setting is on; false is used when it was never
        // set.
        if (SettingsManager.getBoolean(Setting.MyEventsEnabled, false))
        {
            // mine is captured when the row is built, so the label and the toggle agree; the
            // showEvent call in the toggle rebuilds the row with the new state.
            final boolean mine = CalendarEvent.getMyEvents().contains(event.getId());
            details.add(getString(mine ? R.string.remove_from_my_events : R.string.add_to_my_events), null, new Runnable()
            {
                @Override
                public void run()
                {
                    // Sets the opposite of the captured state, then broadcasts before redrawing so
                    // other screens can refresh their lists.
                    CalendarEvent.setMyEvent(event.getId(), !mine);
                    PLUtil.sendBroadcast("BROADCAST_MY_EVENTS_CHANGED");
                    showEvent();
                }
            });
        }
    }

    private void editNotes()
    {
        // The dialog edits a copy in its EditText; the event changes only on OK, and Cancel leaves
        // it as it was.
        final EditText notes = new EditText(this);
        notes.setText(event.getNotes());
        PLUtil.getAlertDialogBuilder(this)
            .setTitle(R.string.detail_notes)
            .setView(notes)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    event.setNotes(notes.getText().toString());
                    // update writes the event's row by its id; a database failure is only logged,
                    // and the screen still shows the new notes held in memory.
                    DatabaseUtil.update(event);
                    showEvent();
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }
}
