/*
 * Each test drives real screens under Robolectric against the stub server of ServerTestBase. Most
 * start by tapping a home screen button and then building the activity the tap started from its
 * intent. The helpers keep the latest screen's controller so a test can pause, stop, recreate or
 * destroy that screen. They read list rows straight from the adapters and wait on asynchronous
 * loading with waitFor. The last group calls Api and CalendarEventListAdapter directly to fix when
 * months are fetched, which stored events survive, and how rows are grouped.
 */
package com.melnofen.community.wcasd;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.ServerTestBase;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.CafeteriaMenuDay;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.HorizontalDateSpinner;
import net.dorrilin.common.widget.ListRecyclerView;

import com.github.barteksc.pdfviewer.PDFView;

import org.json.JSONObject;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.melnofen.community.wcasd.HomeScreenTest.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 23-27: the integrated calendar and cafeteria calendar, event tracks, the web/PDF calendar and
 * its chooser, and the cafeteria menus, each opened from the home screen.
 */
public class CalendarsTest extends ServerTestBase
{
    /**
     * Holds the latest screen built, set by next or directly by a test; lifecycle calls such as
     * destroy and recreate act on it.
     */
    private ActivityController<?> controller;
    private HomeScreen home;

    /** Opens the home screen, taps the button and builds the screen it started. */
    private <T extends Activity> T fromHome(String label, Class<T> expected) throws Exception
    {
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // The click waits until button finds the labelled button, so a button added after setup is
        // still found.
        waitFor(() -> button(home, label) != null);
        button(home, label).performClick();
        return next(home, expected);
    }

    private <T extends Activity> T next(Activity from, Class<T> expected)
    {
        // Reading removes the intent from the activity's queue, so a second next on the same
        // activity sees the following start; with none started, intent is null and getComponent
        // fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Building from the recorded intent passes its extras, such as calendarCategory, to the
        // new screen.
        controller = Robolectric.buildActivity(expected, intent).setup();
        return expected.cast(controller.get());
    }

    private static List<String> summaries(RecyclerView list)
    {
        List<String> out = new ArrayList<>();
        for (Object row : ((CalendarEventListAdapter) list.getAdapter()).getRows())
        {
            // Header rows carry other data, such as dates, so only CalendarEvent rows contribute,
            // in adapter order.
            if (((RecyclerViewRow<?>) row).data instanceof CalendarEvent)
            {
                out.add(((CalendarEvent) ((RecyclerViewRow<?>) row).data).getSummary());
            }
        }
        return out;
    }

    private static void tap(RecyclerView list, int position) throws Exception
    {
        // A row far down has no holder until scrolled to, and findViewHolderForAdapterPosition
        // returns null for it, hence the scroll and the wait.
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
        // The district's time zone, which the splash screen stores.
        SettingsManager.setString(Setting.LoginOrgTimezone, "America/New_York");
        // Calendars 1, 2 and 3 are chosen under the empty category; the cafeteria test stores its
        // choice under _CAFETERIA instead.
        SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "", new HashSet<>(Arrays.asList(1, 2, 3)));
        Calendar calendar = fromHome("Calendar", Calendar.class);
        // The tests treat the switcher's second child as the loaded list.
        waitFor(() -> switcher(calendar, R.id.list_view_switcher).getDisplayedChild() == 1);
        RecyclerView all = (RecyclerView) calendar.findViewById(R.id.all_events);
        assertTrue(summaries(all).containsAll(Arrays.asList("School Board Meeting", "Varsity Basketball vs. Eagles", "Early Dismissal")));
        // Holiday Lunch is an event of the cafeteria selection, calendar 4 in the next test, so it
        // must stay out of a list built from calendars 1 to 3.
        assertTrue(!summaries(all).contains("Holiday Lunch"));
        // The month page shows today's events under the month grid.
        shadowOf(calendar).clickMenuItem(R.id.today);
        RecyclerView day = (RecyclerView) calendar.findViewById(R.id.day_events);
        // Today's list fills asynchronously, so the test waits for an adapter with rows.
        waitFor(() -> day.getAdapter() != null && day.getAdapter().getItemCount() > 0);
        shadowOf(calendar).clickMenuItem(R.id.ab_switch);
        // The switch menu item flips the native calendar switcher to its second child.
        assertEquals(1, switcher(calendar, R.id.native_calendar_view).getDisplayedChild());
        tap(all, rowOf(all, "School Board Meeting"));
        CalendarEventDetail detail = next(calendar, CalendarEventDetail.class);
        // The detail screen's title is the tapped event's summary.
        assertEquals("School Board Meeting", detail.getTitle().toString());
        // An all-day event's end is the next midnight; its detail shows only its own day.
        waitFor(() -> rowOf(all, "Pajama Day") >= 0);
        tap(all, rowOf(all, "Pajama Day"));
        // The expected day is four days after today in the organization's zone, formatted as a
        // short month name and day number.
        String pajamaDay = LocalDate.now(DateUtil.getLoginOrgTimezone()).plusDays(4).toString("MMM d");
        // line2 holds that day, a newline, then All day.
        assertEquals(pajamaDay + "\nAll day", row(next(calendar, CalendarEventDetail.class), "When").get("line2"));
    }

    @Test
    public void aCafeteriaEventAddedToMyEventsShowsInMyEvents() throws Exception
    {
        SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "_CAFETERIA", new HashSet<>(Arrays.asList(4)));
        Calendar calendar = fromHome("Cafeteria", Calendar.class);
        waitFor(() -> switcher(calendar, R.id.list_view_switcher).getDisplayedChild() == 1);
        RecyclerView all = (RecyclerView) calendar.findViewById(R.id.all_events);
        // Exactly these two events, in this order, come from the cafeteria selection.
        assertEquals(Arrays.asList("Pizza Friday", "Holiday Lunch"), summaries(all));
        RecyclerView mine = (RecyclerView) calendar.findViewById(R.id.my_events);
        // My events starts empty, so the later wait shows the addition.
        assertEquals(0, mine.getAdapter().getItemCount());
        tap(all, rowOf(all, "Holiday Lunch"));
        CalendarEventDetail detail = next(calendar, CalendarEventDetail.class);
        ((Runnable) row(detail, "Add to my events").get("action")).run();
        // The calendar screen's My events list is watched while the detail is still open, so the
        // change must reach it without going back.
        waitFor(() -> summaries(mine).equals(Arrays.asList("Holiday Lunch")));
    }

    // ---- job 24: event tracks

    @Test
    public void aTrackListsTheEventsOfItsCalendars() throws Exception
    {
        CalendarTracks tracks = fromHome("Event Tracks", CalendarTracks.class);
        RecyclerView list = (RecyclerView) tracks.findViewById(android.R.id.list);
        // Two tracks are listed; position 1 is the second, and its holder already exists after
        // setup, so it is clicked without scrolling.
        assertEquals(2, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        CalendarTracksEvents events = next(tracks, CalendarTracksEvents.class);
        assertEquals("District and Elementary Events", events.getTitle().toString());
        RecyclerView eventList = (RecyclerView) events.findViewById(android.R.id.list);
        // The events list gets a CalendarEventListAdapter only once loading finishes, so summaries
        // must wait for it.
        waitFor(() -> eventList.getAdapter() instanceof CalendarEventListAdapter);
        assertTrue(summaries(eventList).containsAll(Arrays.asList("School Board Meeting", "Maple Winter Concert")));
        // Swim Meet at Valley must be left out, so the track shows only some calendars' events.
        assertTrue(!summaries(eventList).contains("Swim Meet at Valley"));
        tap(eventList, rowOf(eventList, "Maple Winter Concert"));
        assertEquals("Maple Winter Concert", next(events, CalendarEventDetail.class).getTitle().toString());
    }

    // ---- jobs 25 and 26: the web/PDF calendar and choosing a web calendar

    /** The user chose the district's PDF calendar earlier. */
    private void selectPdfCalendar() throws Exception
    {
        // Web calendar 5 points at a PDF served by the stub server, so opening it downloads a real
        // file over the local port.
        DatabaseUtil.createOrUpdate(Cal.fromJSON(new JSONObject().put("calendarID", 5).put("calendarType", "WEB")
                .put("url", "http://127.0.0.1:" + server.port() + "/files/calendar.pdf")));
        // Stored as the selected web calendar of the empty category.
        SettingsManager.setIntegerV(Setting.CalendarsWebSelectedV, "", 5);
    }

    @Test
    public void theChosenPdfCalendarIsShownAndCanSwitchBack() throws Exception
    {
        // The user chose the PDF calendar earlier and switched to the web view.
        selectPdfCalendar();
        // With the native view no longer the default, the Calendar button opens the PDF screen
        // instead of Calendar.
        SettingsManager.setBooleanV(Setting.CalendarDefaultViewNativeV, "", false);
        CalendarPDF pdf = fromHome("Calendar", CalendarPDF.class);
        // The PDF is fetched and rendered asynchronously, so the test waits for a PDFView anywhere
        // in the window.
        waitFor(() -> find(pdf.getWindow().getDecorView(), PDFView.class) != null);
        // Open-in hands the file to one viewer.
        shadowOf(pdf).clickMenuItem(R.id.open_in);
        assertEquals("application/pdf", shadowOf(pdf).getNextStartedActivity().getType());
        // The second read finds nothing, so open-in started exactly one activity.
        assertNull(shadowOf(pdf).getNextStartedActivity());
        shadowOf(pdf).clickMenuItem(R.id.ab_switch_calendars);
        // Switching back to the native view also stores it as the default.
        assertTrue(SettingsManager.getBooleanV(Setting.CalendarDefaultViewNativeV, "", false));
        // The Calendar screen then opens with an empty calendarCategory.
        assertEquals("", next(pdf, Calendar.class).getIntent().getStringExtra("calendarCategory"));
        // Back home, the Calendar button opens the view chosen last.
        button(home, "Calendar").performClick();
        // home is the screen from fromHome, so its button reads the stored default at click time
        // and now opens Calendar.
        next(home, Calendar.class);
    }

    @Test
    public void aWebCalendarChosenFromTheListIsShownAndRemembered() throws Exception
    {
        // The organizations are stored, as the setup wizard does on the first start.
        AtomicBoolean orgs = new AtomicBoolean();
        // The completion only sets the flag; the loaded list is not inspected.
        Organization.loadOrganizationsWithCompletion("setup", list -> orgs.set(true));
        waitFor(orgs::get);
        Calendar calendar = fromHome("Calendar", Calendar.class);
        shadowOf(calendar).clickMenuItem(R.id.ab_switch_calendars);
        CalendarPDF pdf = next(calendar, CalendarPDF.class);
        // Nothing has been chosen in this test yet, so the PDF screen shows its empty message.
        waitFor(() -> text(pdf).contains("No web calendar selected."));
        shadowOf(pdf).clickMenuItem(R.id.ab_settings);
        // peek leaves the intent queued for next, and keeps it as the request intent for
        // receiveResult below.
        Intent chooser = shadowOf(pdf).peekNextStartedActivity();
        // Kept here because next overwrites controller with the selector's controller.
        ActivityController<?> pdfController = controller;
        // The PDF screen is paused while the selector covers it, so its resume below follows the
        // usual return path.
        pdfController.pause();
        WebViewSelector selector = next(pdf, WebViewSelector.class);
        RecyclerView list = (RecyclerView) selector.findViewById(android.R.id.list);
        // The list fills asynchronously; two rows are expected here.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertTrue(text(selector).contains("District Year Calendar (PDF)"));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The selector reports the chosen calendar's id, 5, as its result code.
        assertEquals(5, shadowOf(selector).getResultCode());
        // The result is handed to the PDF screen by hand, since the two screens were built
        // separately.
        shadowOf(pdf).receiveResult(chooser, 5, null);
        pdfController.resume();
        waitFor(() -> find(pdf.getWindow().getDecorView(), PDFView.class) != null);
        // The choice is saved as the selected web calendar and as the only entry of the recent
        // list.
        assertEquals(5, SettingsManager.getIntegerV(Setting.CalendarsWebSelectedV, "", -1));
        assertEquals(Arrays.asList(5), SettingsManager.getIntegerListV(Setting.WebRecentV, ""));
        // Coming back to the calendar later adds no loading screen over it.
        pdfController.pause().resume();
        // Idling runs everything posted by the resume, so any fragment it adds is present before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : pdf.getSupportFragmentManager().getFragments())
        {
            assertFalse(f instanceof CalendarPDF.LoadingCalendarFragment);
        }
    }

    private static long downloadThreads()
    {
        // Counts live threads named exactly DownloadThread; tests compare against a count taken
        // first, so threads left by other code do not matter.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("DownloadThread")).count();
    }

    @Test
    public void thePdfCalendarLoadsWhileTheUserIsAwayAndLetsGoOfItsDownloadThread() throws Exception
    {
        selectPdfCalendar();
        long threads = downloadThreads();
        List<Runnable> probes = new ArrayList<>();
        // AsyncTasks are collected in probes instead of running, so the test decides when the
        // address probe runs.
        ShadowPausedAsyncTask.overrideExecutor(probes::add);
        controller = Robolectric.buildActivity(CalendarPDF.class).setup();
        // The user leaves the screen while its address is probed.
        controller.pause().saveInstanceState(new Bundle()).stop();
        // The captured tasks now run on the real thread pool, after the screen has saved its state
        // and stopped.
        probes.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        CalendarPDF pdf = (CalendarPDF) controller.get();
        // The stopped screen still gets its PDFView once the download finishes.
        waitFor(() -> find(pdf.getWindow().getDecorView(), PDFView.class) != null);
        controller.destroy();
        // After destroy the count must fall back to the starting one, so the screen's download
        // thread ends with it.
        waitFor(() -> downloadThreads() == threads);
    }

    @Test
    public void aPdfThatCannotBeDownloadedShowsAnError() throws Exception
    {
        selectPdfCalendar();
        List<Runnable> probes = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(probes::add);
        controller = Robolectric.buildActivity(CalendarPDF.class).setup();
        // Only the first captured task, the probe, runs, synchronously on the test thread, so it
        // succeeds before the server stops.
        probes.get(0).run();
        // The network fails after the probe, before the download.
        server.stop();
        CalendarPDF pdf = (CalendarPDF) controller.get();
        // The failure surfaces as the Could_not_open_file toast.
        waitFor(() -> pdf.getString(R.string.Could_not_open_file).equals(ShadowToast.getTextOfLatestToast()));
        // The loading overlay is hidden again after the error.
        assertEquals(View.GONE, pdf.findViewById(R.id.loading_overlay).getVisibility());
    }

    @Test
    public void aWebOrPdfCalendarIsShownOnceAfterTheScreenIsRecreated() throws Exception
    {
        selectPdfCalendar();
        // recreate destroys the web screen and builds it again from saved state; idling lets the
        // new one finish its posted work.
        controller = Robolectric.buildActivity(CalendarWeb.class).setup().recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // One child under root means the calendar view was added once after recreation.
        assertEquals(1, ((ViewGroup) ((Activity) controller.get()).findViewById(R.id.root)).getChildCount());
        controller = Robolectric.buildActivity(CalendarPDF.class).setup();
        waitFor(() -> find(((Activity) controller.get()).getWindow().getDecorView(), PDFView.class) != null);
        controller.recreate();
        Activity pdf = (Activity) controller.get();
        // The PDF screen reloads asynchronously, so the wait ends only when root has one child
        // again and a PDFView is back in the window.
        waitFor(() -> ((ViewGroup) pdf.findViewById(R.id.root)).getChildCount() == 1 && find(pdf.getWindow().getDecorView(), PDFView.class) != null);
    }

    private static View find(View v, Class<?> cls)
    {
        // The loop is skipped when v itself matches or is not a ViewGroup, so the first match in
        // pre-order is returned, v before its children.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount() && !cls.isInstance(v); i++)
        {
            View found = find(((ViewGroup) v).getChildAt(i), cls);
            if (found != null)
            {
                return found;
            }
        }
        return cls.isInstance(v) ? v : null;
    }

    private static String text(Activity a)
    {
        StringBuilder out = new StringBuilder();
        collect(a.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out)
    {
        // Unlike StartApp's texts, every TextView counts, including hidden and empty ones.
        if (v instanceof TextView)
        {
            out.append(((TextView) v).getText()).append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    // ---- job 27: cafeteria menus

    @Test
    public void menusAreListedByDateInStepWithTheDateStripAndOpenTheFullMenu() throws Exception
    {
        SettingsManager.setIntegerSet(Setting.CafeteriaMenusSelected, new HashSet<>(Arrays.asList(1)));
        CafeteriaMenus menus = fromHome("Menus", CafeteriaMenus.class);
        ListRecyclerView list = (ListRecyclerView) menus.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        List<?> rows = ((PLRecyclerViewAdapter<?, ?>) list.getAdapter()).getRows();
        // Row 0 is a date header, and row 1 a menu day of that same date.
        assertEquals(((RecyclerViewRow<?>) rows.get(0)).data, ((CafeteriaMenuDay) ((RecyclerViewRow<?>) rows.get(1)).data).getLocalDate());
        // A tap on the strip's last day brings that date, or the next one with menus, to the top.
        HorizontalDateSpinner strip = (HorizontalDateSpinner) menus.findViewById(R.id.menus_date_spinner);
        // The current date sits in the middle cell with three days after it, so three days on is
        // the strip's last cell.
        LocalDate picked = strip.getCurrentDate().plusDays(3);
        // x is the middle of the seventh cell, so the spinner's (int)(x * 7 / width) gives 6 for
        // any width, for example x 650 on a 700 pixel strip.
        float x = strip.getWidth() * 6.5f / 7;
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        // A down and an up at the same point 50 ms apart form a single tap for the
        // GestureDetector.
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 10, 0));
        assertEquals(picked, strip.getCurrentDate());
        int header = 0;
        // Stops at the first date header that is not before picked, which is picked itself or the
        // next date that has menus.
        while (!(((RecyclerViewRow<?>) rows.get(header)).data instanceof LocalDate) || ((LocalDate) ((RecyclerViewRow<?>) rows.get(header)).data).isBefore(picked))
        {
            header++;
        }
        // A final copy, since the lambda below cannot capture the changing header.
        int top = header;
        // The list must have scrolled so that header is first and the menu row under it has a
        // holder.
        waitFor(() -> list.findFirstVisibleItemPosition() == top && list.findViewHolderForAdapterPosition(top + 1) != null);
        // The click goes to the row's menu button, not to the row itself.
        list.findViewHolderForAdapterPosition(top + 1).itemView.findViewById(R.id.cafeteria_menu_button).performClick();
        Intent full = shadowOf(menus).getNextStartedActivity();
        assertEquals(CustomLink.class.getName(), full.getComponent().getClassName());
        // The link ends with the header's date; LocalDate's string form is the ISO year-month-day.
        assertEquals("https://menus.wcasd.example/wchs/" + ((RecyclerViewRow<?>) rows.get(top)).data, full.getStringExtra("url"));
        assertEquals("WCHS Lunch", full.getStringExtra("title"));
    }


    @Test
    public void aMenuOfASchoolNotStoredHereIsShownAndTheScreenLetsGoOfItsReceiver() throws Exception
    {
        JSONObject data = sampleData();
        // Moves the first menu to organization 99, which is not stored locally.
        data.getJSONArray("menus").getJSONObject(0).put("organizationID", 99);
        restartServer(data);
        SettingsManager.setIntegerSet(Setting.CafeteriaMenusSelected, new HashSet<>(Arrays.asList(1)));
        CafeteriaMenus menus = fromHome("Menus", CafeteriaMenus.class);
        ListRecyclerView list = (ListRecyclerView) menus.findViewById(android.R.id.list);
        // The list opens at today's header, with a menu day under it.
        waitFor(() -> list.findFirstVisibleItemPosition() >= 0 && list.findViewHolderForAdapterPosition(list.findFirstVisibleItemPosition() + 1) != null);
        View day = list.findViewHolderForAdapterPosition(list.findFirstVisibleItemPosition() + 1).itemView;
        // The menu's name still shows despite the unknown organization.
        assertEquals("WCHS Lunch", ((TextView) day.findViewById(R.id.cafeteria_menu_name)).getText().toString());
        // Registrations for that broadcast are counted before destroy, so the check does not
        // depend on other screens' receivers.
        int open = listeners("BROADCAST_MENUS_CHANGED");
        controller.destroy();
        // Destroying the menus screen must remove exactly one registration.
        assertEquals(open - 1, listeners("BROADCAST_MENUS_CHANGED"));
    }

    // ---- rules: months asked for only when new or stale, events kept or pruned, grouping by date

    private static JSONObject monthsOf(Integer... calendars) throws Exception
    {
        SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "", new HashSet<>(Arrays.asList(calendars)));
        // Asks for the current month under the empty category and blocks on the VolleyFuture for
        // the answer.
        return Api.CalendarEventsForMonthsGet(Arrays.asList(LocalDate.now().withDayOfMonth(1)), "", new VolleyFuture<JSONObject>()).get();
    }

    @Test
    public void monthsAreAskedForOnlyForNewOrStaleCalendars() throws Exception
    {
        // The first fetch for calendar 1 returns its events, e101 among them.
        assertTrue(monthsOf(1).getJSONObject("events").has("e101"));
        // Asked again at once, nothing is stale, so the answer is an empty object.
        assertEquals(0, monthsOf(1).length());
        LocalDate month = LocalDate.now();
        // The update-time key for calendar 1 and this month: calendar-1, then the year and the
        // month number from 1 to 12.
        String key = "calendar-1-" + month.getYear() + "-" + month.getMonthOfYear();
        long tenMinutesAgo = System.currentTimeMillis() - 10 * 60000;
        // commit writes at once, so the next call sees the backdated time.
        PLUtil.GetUpdatedTimes().edit().putLong(key, tenMinutesAgo).commit();
        JSONObject added = monthsOf(1, 2);
        // Ten minutes old is still fresh, so only the newly added calendar 2 is asked for.
        assertEquals("[\"2\"]", added.getJSONObject("eventInstanceIDs").names().toString());
        // The calendar not asked for keeps its time, so it goes stale when due.
        assertEquals(tenMinutesAgo, PLUtil.GetUpdatedTimes().getLong(key, 0));
        PLUtil.GetUpdatedTimes().edit().putLong(key, System.currentTimeMillis() - 16 * 60000).commit();
        // At 16 minutes calendar 1 is stale and calendar 2, just fetched, is not, so the cutoff
        // lies between 10 and 16 minutes.
        assertEquals("[\"1\"]", monthsOf(1, 2).getJSONObject("eventInstanceIDs").names().toString());
    }

    @Test
    public void eventsForCalendarsAskForWhatWasNotLoadedAndLeaveTheOthers() throws Exception
    {
        DateTime start = DateTime.now(), end = start.plusMonths(2);
        SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "", new HashSet<>(Arrays.asList(1, 2)));
        // Both calendars count as recently updated, so staleness plays no part in what is asked
        // for.
        PLUtil.setUpdatedTime(PLUtil.Resource.CALENDAR_EVENTS, 1);
        PLUtil.setUpdatedTime(PLUtil.Resource.CALENDAR_EVENTS, 2);
        // Calendar 1 was loaded up to the middle of the range, calendar 2 past its end.
        SettingsManager.setDateTimeV(Setting.CalendarV, 1, start.plusMonths(1));
        SettingsManager.setDateTimeV(Setting.CalendarV, 2, end.plusMonths(1));
        JSONObject answer = Api.EventsForCalendars(start, end, new VolleyFuture<JSONObject>()).get();
        // Only calendar 1 is asked for, since it was loaded only to a month short of end.
        assertEquals("[\"1\"]", answer.getJSONObject("eventInstanceIDs").names().toString());
        // Calendar 2's loaded-up-to date stays a month past end instead of being pulled back to
        // end.
        assertEquals(end.plusMonths(1).getMillis(), SettingsManager.getDateTimeV(Setting.CalendarV, 2, null).getMillis());
    }

    private static CalendarEvent event(String id, int calendarID, DateTime start, int hours, boolean allDay) throws Exception
    {
        // The id doubles as the summary, and end is start plus the given hours, both written with
        // their zone offset.
        return CalendarEvent.fromJSON(new JSONObject().put("eventInstanceID", id).put("calendarID", calendarID).put("summary", id)
                .put("start", start.toString("yyyy-MM-dd HH:mm:ss Z")).put("end", start.plusHours(hours).toString("yyyy-MM-dd HH:mm:ss Z"))
                .put("allDay", allDay));
    }

    @Test
    public void eventsTheServerNoLongerHasArePrunedWhileNotesAndOtherCalendarsAreKept() throws Exception
    {
        // Noon today in the organization's zone keeps all three events on today's date.
        DateTime noon = LocalDate.now(DateUtil.getLoginOrgTimezone()).toDateTime(new LocalTime(12, 0), DateUtil.getLoginOrgTimezone());
        CalendarEvent known = event("e101", 1, noon, 1, false);
        known.setNotes("Bring the budget");
        DatabaseUtil.createOrUpdate(known);
        // gone exists only locally, and the assertions below expect the load to remove it.
        DatabaseUtil.createOrUpdate(event("gone", 1, noon, 1, false));
        // Calendar 3 is not selected, so its event must survive the pruning.
        DatabaseUtil.createOrUpdate(event("other", 3, noon, 1, false));
        SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "", new HashSet<>(Arrays.asList(1)));
        // Built directly with the empty calendar category.
        Calendar calendar = Robolectric.buildActivity(Calendar.class, new Intent().putExtra("calendarCategory", "")).setup().get();
        waitFor(() -> switcher(calendar, R.id.list_view_switcher).getDisplayedChild() == 1);
        List<CalendarEvent> stored = DatabaseUtil.getCalendarEvents(Arrays.asList("e101", "gone", "other"));
        // Two of the three remain: e101 and other.
        assertEquals(2, stored.size());
        // The order of the stored list is not relied on, so the notes are read from whichever
        // entry is e101.
        assertEquals("Bring the budget", stored.get(0).getId().equals("e101") ? stored.get(0).getNotes() : stored.get(1).getNotes());
        assertTrue(!summaries((RecyclerView) calendar.findViewById(R.id.all_events)).contains("gone"));
    }

    @Test
    public void theListGroupsEventsUnderTheirDayWithARowForToday() throws Exception
    {
        DateTimeZone zone = DateUtil.getLoginOrgTimezone();
        LocalDate today = LocalDate.now(zone);
        DateTime tomorrowNine = today.plusDays(1).toDateTime(new LocalTime(9, 0), zone);
        TreeMap<LocalDate, List<CalendarEvent>> map = new TreeMap<>();
        // A is yesterday from 10 to 11, B tomorrow from 9 to 10, C tomorrow from 9 to 12, and D an
        // all-day event over tomorrow.
        for (CalendarEvent e : Arrays.asList(event("A", 1, today.minusDays(1).toDateTime(new LocalTime(10, 0), zone), 1, false),
                event("B", 1, tomorrowNine, 1, false), event("C", 1, tomorrowNine, 3, false),
                event("D", 1, today.plusDays(1).toDateTimeAtStartOfDay(zone), 24, true)))
        {
            // populateEventMap files each event in the map, which is keyed by LocalDate.
            e.populateEventMap(map);
        }
        CalendarEventListAdapter adapter = new CalendarEventListAdapter(RuntimeEnvironment.getApplication());
        // The fields are set directly, and update rebuilds the rows from them.
        adapter.eventMap = map;
        adapter.groupByTime = false;
        adapter.update();
        // Today has no events but still gets a HEADER_TODAY row, at index 2; tomorrow's header is
        // followed by B, C and D in that order.
        assertEquals("HEADER A HEADER_TODAY HEADER B C D", rows(adapter));
        assertEquals(2, adapter.todaysIndex);
        // Row 3, tomorrow's header, carries tomorrow's date as data.
        assertEquals(today.plusDays(1), adapter.getRow(3).data);
        adapter.groupByTime = true;
        adapter.update();
        // Grouped by time, the all-day D comes first under tomorrow, and then a header for 9:00
        // holds B and C: rows 3 HEADER, 4 D, 5 HEADER, 6 B and 7 C.
        assertEquals("HEADER A HEADER_TODAY HEADER D HEADER B C", rows(adapter));
        // Row 5 is that time header, and it carries the 9:00 start as data.
        assertEquals(tomorrowNine, adapter.getRow(5).data);
    }

    private static String rows(CalendarEventListAdapter adapter)
    {
        StringBuilder out = new StringBuilder();
        for (RecyclerViewRow<Calendar.CalendarEventRowType> row : adapter.getRows())
        {
            // Event rows print their summary and other rows their type name, joined by single
            // spaces.
            out.append(out.length() > 0 ? " " : "").append(row.data instanceof CalendarEvent ? ((CalendarEvent) row.data).getSummary() : row.type.name());
        }
        return out.toString();
    }
}
