package com.melnofen.community.wcasd;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.ServerTestBase;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.widget.HomeScreenButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 23-27: the integrated calendar and cafeteria calendar, event tracks, the web/PDF calendar and
 * its chooser, and the cafeteria menus, each opened from the home screen.
 */
public class CalendarsTest extends ServerTestBase
{
    private Activity screen;

    /** Opens the home screen, taps the button and builds the screen it started. */
    private <T extends Activity> T fromHome(String label, Class<T> expected) throws Exception
    {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        waitFor(() -> button(home, label) != null);
        button(home, label).performClick();
        return next(home, expected);
    }

    private static HomeScreenButton button(HomeScreen home, String label)
    {
        ViewGroup grid = (ViewGroup) home.findViewById(R.id.home_grid);
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            if (label.equals(((HomeScreenButton) grid.getChildAt(i)).getLabel().getText().toString()))
            {
                return (HomeScreenButton) grid.getChildAt(i);
            }
        }
        return null;
    }

    private <T extends Activity> T next(Activity from, Class<T> expected)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        screen = activity;
        return activity;
    }

    private static List<String> summaries(RecyclerView list)
    {
        List<String> out = new ArrayList<>();
        for (Object row : ((CalendarEventListAdapter) list.getAdapter()).getRows())
        {
            if (((RecyclerViewRow<?>) row).data instanceof CalendarEvent)
            {
                out.add(((CalendarEvent) ((RecyclerViewRow<?>) row).data).getSummary());
            }
        }
        return out;
    }

    private static void tap(RecyclerView list, int position) throws Exception
    {
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static int rowOf(RecyclerView list, String summary)
    {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
        {
            Object data = ((RecyclerViewRow<?>) ((CalendarEventListAdapter) list.getAdapter()).getRow(i)).data;
            if (data instanceof CalendarEvent && summary.equals(((CalendarEvent) data).getSummary()))
            {
                return i;
            }
        }
        return -1;
    }

    private static ViewSwitcher switcher(Activity a, int id)
    {
        return (ViewSwitcher) a.findViewById(id);
    }

    // ---- job 23: the integrated calendar

    @Test
    public void theCalendarShowsTheChosenCalendarsByMonthAndAsAList() throws Exception
    {
        startServerWithSettings("MyEventsEnabled", false);
        SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "", new HashSet<>(Arrays.asList(1, 2)));
        Calendar calendar = fromHome("Calendar", Calendar.class);
        waitFor(() -> switcher(calendar, R.id.list_view_switcher).getDisplayedChild() == 1);
        RecyclerView all = (RecyclerView) calendar.findViewById(R.id.all_events);
        assertTrue(summaries(all).containsAll(Arrays.asList("School Board Meeting", "Varsity Basketball vs. Eagles", "Early Dismissal")));
        assertTrue(!summaries(all).contains("Holiday Lunch"));
        // The month page shows today's events under the month grid.
        calendar.onOptionsItemSelected(new RoboMenuItem(R.id.today));
        RecyclerView day = (RecyclerView) calendar.findViewById(R.id.day_events);
        waitFor(() -> day.getAdapter() != null && day.getAdapter().getItemCount() > 0);
        calendar.onOptionsItemSelected(new RoboMenuItem(R.id.ab_switch));
        assertEquals(1, switcher(calendar, R.id.native_calendar_view).getDisplayedChild());
        tap(all, rowOf(all, "School Board Meeting"));
        CalendarEventDetail detail = next(calendar, CalendarEventDetail.class);
        assertEquals("School Board Meeting", detail.getTitle().toString());
    }
}
