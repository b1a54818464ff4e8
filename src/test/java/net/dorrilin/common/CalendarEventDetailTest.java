/*
 * Stores one event, e101, straight in the database and then opens CalendarEventDetail by that id,
 * so the screen reads the stored event. Each test runs a row's action as a Runnable instead of
 * tapping it, then idles the main looper so that posted work finishes before the event is checked
 * again in storage and in its rows.
 */
package net.dorrilin.common;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import net.dorrilin.common.model.CalendarEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One event: notes and "my events".
 */
public class CalendarEventDetailTest extends ServerTestBase
{
    private CalendarEventDetail open() throws Exception
    {
        DatabaseUtil.createOrUpdate(CalendarEvent.fromJSON(new JSONObject().put("eventInstanceID", "e101").put("calendarID", 1)
                .put("summary", "School Board Meeting").put("location", "Board Room")
                .put("start", "2026-12-20 19:00:00 +0000").put("end", "2026-12-20 21:00:00 +0000")));
        return Robolectric.buildActivity(CalendarEventDetail.class, new Intent().putExtra("eventID", "e101")).setup().get();
    }

    @Test
    public void addingToMyEventsIsStoredAndAnnounced() throws Exception
    {
        SettingsManager.setBoolean(Setting.MyEventsEnabled, true);
        AtomicBoolean announced = new AtomicBoolean();
        // A receiver for the my-events broadcast sets the flag, so the test checks that the change
        // was announced as well as stored.
        PLUtil.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                announced.set(true);
            }
        }, "BROADCAST_MY_EVENTS_CHANGED");
        CalendarEventDetail detail = open();
        assertEquals("Board Room", row(detail, "Location").get("line2"));
        ((Runnable) row(detail, "Add to my events").get("action")).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CalendarEvent.getMyEvents().contains("e101"));
        assertTrue(announced.get());
        // After the add, the same event shows a Remove row instead.
        assertTrue(row(detail, "Remove from my events") != null);
    }

    @Test
    public void notesAreSavedWithTheEvent() throws Exception
    {
        CalendarEventDetail detail = open();
        ((Runnable) row(detail, "Notes").get("action")).run();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Bring the budget");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bring the budget", DatabaseUtil.getCalendarEvents(Collections.singleton("e101")).get(0).getNotes());
        assertEquals("Bring the budget", row(detail, "Notes").get("line2"));
    }
}
