/*
 * Drives the settings screen through Robolectric against the test server that ServerTestBase
 * provides. Each test starts the home screen, may log in through the Login activity, and opens
 * Settings by clicking its home grid button. It then taps rows found by their exact visible text
 * and answers the dialogs that appear. After every click the helpers call settle, which waits for
 * the AsyncTask pool to drain and then runs pending main-looper work, so assertions see finished
 * results. Outcomes are checked through started intents, stored settings, the home_screen.json
 * file and the request strings the server recorded.
 */
package com.melnofen.community.wcasd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.ServerTestBase;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.UserDeliveryPreferences;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.widget.HomeScreenButton;

import org.joda.time.LocalDate;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 6 and 42-47: the settings hub opened from the home screen, alerts and delivery
 * preferences, language, log out, change district, the developer menu and device locale changes.
 */
public class SettingsTest extends ServerTestBase
{
    /**
     * Kept across helpers because activities started after Settings finishes, such as SplashScreen
     * or ChooseDistrict, are recorded on the home screen.
     */
    private HomeScreen home;
    private Settings settings;

    /**
     * Returns the first grid child whose tag's ButtonInfo target is exactly the given class, or
     * null when none matches yet; any child without a ButtonInfo tag would make the cast fail.
     */
    private HomeScreenButton button(Class<?> target)
    {
        ViewGroup grid = (ViewGroup) home.findViewById(R.id.home_grid);
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            if (((HomeScreenButton.ButtonInfo) grid.getChildAt(i).getTag()).mTarget == target)
            {
                return (HomeScreenButton) grid.getChildAt(i);
            }
        }
        return null;
    }

    private void startHome() throws Exception
    {
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // The grid is filled asynchronously, so waiting here keeps later button lookups from
        // returning null.
        waitFor(() -> button(Settings.class) != null);
    }

    /**
     * The click must start an activity, because the next started intent is consumed here and
     * handed to the new activity of the given class as its launch intent.
     */
    private <T extends Activity> T open(Activity from, Class<T> target, View clicked) throws Exception
    {
        clicked.performClick();
        T opened = Robolectric.buildActivity(target, shadowOf(from).getNextStartedActivity()).setup().get();
        // Lets the opened activity's background loading finish before the caller inspects its
        // views.
        settle();
        return opened;
    }

    private void openSettings() throws Exception
    {
        settings = open(home, Settings.class, button(Settings.class));
    }

    /**
     * Fills in the test account and treats the login activity finishing itself as a completed
     * login.
     */
    private void logIn() throws Exception
    {
        Login login = open(home, Login.class, button(Login.class));
        ((EditText) login.findViewById(R.id.username)).setText("parent");
        ((EditText) login.findViewById(R.id.password)).setText("parent123");
        login.findViewById(R.id.loginButton).performClick();
        waitFor(login::isFinishing);
    }

    /** Waits until the background work (AsyncTasks, PLUtil.execute) is done and its results shown. */
    private static void settle() throws Exception
    {
        // The cast assumes the AsyncTask executor is a ThreadPoolExecutor, which allows both
        // running and queued tasks to be checked.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // Idling the main looper afterwards delivers the results the background work posted back,
        // such as onPostExecute.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings row showing this text (all rows laid out at once), or null. */
    private View row(String text)
    {
        // Lays the list out at 480 by 4000 pixels so the RecyclerView binds as many rows as fit; a
        // row placed below that height would not exist as a child and would not be found.
        RecyclerView list = (RecyclerView) settings.findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            if (withText(list.getChildAt(i), text))
            {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Depth-first: true when v is a TextView with exactly this text, otherwise the children are
     * searched; the !found check stops the loop at the first match.
     */
    private static boolean withText(View v, String text)
    {
        boolean found = v instanceof TextView && text.equals(((TextView) v).getText().toString());
        for (int i = 0; !found && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            found = withText(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
    }

    private void tap(String text) throws Exception
    {
        // row returns null when nothing matches, so tapping text that is not shown fails with a
        // NullPointerException.
        row(text).performClick();
        settle();
    }

    private void tap(int textRes) throws Exception
    {
        tap(settings.getString(textRes));
    }

    private static AlertDialog dialog()
    {
        // The latest alert dialog shown in the test, so choose and yes act on whichever dialog
        // opened last.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void choose(int item) throws Exception
    {
        // The index is the position in the dialog's list; in the language list, 0 keeps the
        // language in use and 1 picks Español.
        shadowOf(dialog()).clickOnItem(item);
        settle();
    }

    private static void yes() throws Exception
    {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private boolean received(String request)
    {
        // Matches the whole recorded string: method, path and the rendered body.
        return server.received.contains(request);
    }

    private static File homeFile()
    {
        // The tests treat this file's existence as the sign that the cached home screen is kept,
        // and its absence as the sign that it was cleared.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "home_screen.json");
    }

    /** Whether the calendar events of this month (loaded ten seconds ago) are asked for again. */
    private static boolean monthAskedAgain(int cacheSeconds) throws Exception
    {
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "", Collections.singleton(1));
        // Marks calendar 1's current month as fetched ten seconds ago, under a key built from the
        // year and the unpadded month number.
        PLUtil.GetUpdatedTimes().edit().putLong("calendar-1-" + month.getYear() + "-" + month.getMonthOfYear(), System.currentTimeMillis() - 10000).commit();
        SettingsManager.setInteger(Setting.OverriddenStaleThreshold, cacheSeconds);
        VolleyFuture<JSONObject> answer = new VolleyFuture<>();
        Api.CalendarEventsForMonthsGet(Collections.singletonList(month), "", answer);
        waitFor(answer::isDone);
        // A response holding eventInstanceIDs is taken as the month having been fetched again
        // instead of served from the cache.
        return answer.get().has("eventInstanceIDs");
    }

    // ---- one test per job

    @Test
    public void job42TheHubFollowsSchoolsSendsNotesRatesSharesAndManagesTheApp() throws Exception
    {
        // The event and its notes are stored before the home screen starts, so sending event notes
        // has content to share.
        CalendarEvent event = CalendarEvent.fromJSON(new JSONObject().put("eventInstanceID", "e1").put("summary", "Open house")
                .put("start", "2026-12-18 18:00:00 +0000").put("end", "2026-12-18 20:00:00 +0000"));
        event.setNotes("Bring the forms");
        DatabaseUtil.create(event);
        startHome();
        openSettings();
        // Without a login, neither the Log out row nor the alerts section is shown.
        assertNull(row(settings.getString(R.string.Log_out)));
        assertNull(row(settings.getString(R.string.Alerts)));
        tap(settings.getString(R.string.Follow_placeholder, PLUtil.getOrgLabel(true).toLowerCase()));
        Intent follow = shadowOf(settings).getNextStartedActivity();
        assertEquals(SourceSelection.class.getName(), follow.getComponent().getClassName());
        // Opened from the home screen, following asks for every SourceType name; compare the inbox
        // case below.
        assertEquals(PLUtil.enumNames(SourceSelection.SourceType.class), follow.getStringArrayListExtra("types"));
        tap(R.string.Send_my_event_notes);
        // The started intent is a chooser that wraps the send intent in EXTRA_INTENT.
        Intent notes = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(notes.getStringExtra(Intent.EXTRA_TEXT).contains("Open house") && notes.getStringExtra(Intent.EXTRA_TEXT).contains("Bring the forms"));
        tap(R.string.Rate_this_app);
        assertEquals("market://details?id=" + settings.getPackageName(), shadowOf(settings).getNextStartedActivity().getDataString());
        tap(R.string.Share_this_app);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(settings).getNextStartedActivity().getAction());
        tap(R.string.Manage_App);
        assertEquals("package:" + settings.getPackageName(), shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void job43AlertsAndTheirThresholdsAreSentToTheServer() throws Exception
    {
        startHome();
        logIn();
        openSettings();
        CheckedTextView gradeDrop = (CheckedTextView) row(settings.getString(R.string.Class_grade_drop));
        assertFalse(gradeDrop.isChecked());
        // The threshold row stays hidden while the alert is off.
        assertNull(row(settings.getString(R.string.Grade_drops_below)));
        tap(R.string.Class_grade_drop);
        assertTrue(((CheckedTextView) row(settings.getString(R.string.Class_grade_drop))).isChecked());
        // Turning the alert on sends it with mobile=1 and the default threshold C.
        waitFor(() -> received("PUT /api/v1/alertTriggers {alertType=ClassGradeDropped, mobile=1, threshold=C}"));
        tap(R.string.Grade_drops_below);
        // The second threshold item is B, as both the row and the request show.
        choose(1);
        assertTrue(row("B") != null);
        waitFor(() -> received("PUT /api/v1/alertTriggers {alertType=ClassGradeDropped, mobile=1, threshold=B}"));
    }

    @Test
    public void job43DeliveryPreferencesAreEditedForTheLoggedInAccount() throws Exception
    {
        startHome();
        logIn();
        openSettings();
        UserDeliveryPreferences prefs = open(settings, UserDeliveryPreferences.class, row(settings.getString(R.string.edit_delivery_preferences)));
        ListView list = (ListView) ((ViewGroup) prefs.findViewById(android.R.id.content)).getChildAt(0);
        // The logged-in account has two delivery addresses, and the first is enabled.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.isItemChecked(0));
        // Clicking the first item turns it off, which is sent as enabled=false for address 1.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle();
        waitFor(() -> received("PUT /api/v1/deliveryAddresses/1 {enabled=false}"));
    }

    @Test
    public void job44ChoosingALanguageReloadsTheHomeScreenInIt() throws Exception
    {
        startHome();
        openSettings();
        tap(R.string.Select_language);
        choose(1);
        // Choosing a different language finishes Settings.
        assertTrue(settings.isFinishing());
        assertEquals("Español", SettingsManager.getString(Setting.SelectedLanguageName, null));
        // The home screen reloads asynchronously, so the test polls until its labels are
        // translated.
        waitFor(() -> "Ajustes".equals(button(Settings.class).getLabel().getText().toString()));
        assertEquals("Noticias", ((HomeScreenButton.ButtonInfo) button(NewsMash.class).getTag()).mLabel);
    }

    @Test
    public void job45LogOutEndsTheDevicesLoginAndStartsOver() throws Exception
    {
        startHome();
        logIn();
        openSettings();
        tap(R.string.Log_out);
        // Logging out only goes ahead after the confirmation dialog is accepted.
        yes();
        assertTrue(settings.isFinishing());
        // The device token update carries userLogout=true.
        waitFor(() -> server.received.stream().anyMatch(r -> r.startsWith("PUT /api/v1/deviceToken") && r.contains("userLogout=true")));
        assertFalse(PLUtil.isLoggedIn());
        // The home screen starts over from SplashScreen and finishes itself.
        assertEquals(SplashScreen.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void job6ChangeDistrictFromSettingsGoesBackToTheDistrictList() throws Exception
    {
        startHome();
        openSettings();
        tap(R.string.change_district);
        yes();
        assertTrue(settings.isFinishing());
        // Home starts ChooseDistrict asynchronously, and the cached home file is deleted by then.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(ChooseDistrict.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(homeFile().exists());
    }

    @Test
    public void job46TheHiddenDeveloperMenuSetsTheCacheTimeInSecondsAndDeveloperMode() throws Exception
    {
        startHome();
        openSettings();
        // Five taps on the version row open the hidden developer menu; item 0 asks for the cache
        // time in a text field and item 1 turns on developer mode.
        for (int i = 0; i < 5; i++)
        {
            tap(PLUtil.getFormattedVersionString());
        }
        choose(0);
        ((EditText) shadowOf(dialog()).getView()).setText("30");
        yes();
        assertEquals(30, SettingsManager.getInteger(Setting.OverriddenStaleThreshold, 0));
        // With a 30-second cache, a month fetched ten seconds ago is not fetched again.
        assertFalse(monthAskedAgain(30));
        for (int i = 0; i < 5; i++)
        {
            tap(PLUtil.getFormattedVersionString());
        }
        choose(1);
        assertTrue(PLUtil.isDeveloperMode());
    }

    @Test
    public void job47ADeviceLocaleChangeClearsTheCachesAndReloadsTheHomeScreen() throws Exception
    {
        startHome();
        // Marks schools fresh, so the stale check after the locale change shows that the service
        // cleared it.
        PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOLS);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Idling delivers the broadcast, whose receiver starts LocaleUpdateService.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocaleUpdateService.class.getName(), service.getComponent().getClassName());
        // The service's work is run directly on the test thread, so its effects can be checked
        // right after.
        Robolectric.buildIntentService(LocaleUpdateService.class, service).create().get().onHandleIntent(service);
        assertFalse(homeFile().exists());
        assertTrue(PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS));
        // The home screen rebuilds its cached file afterwards.
        waitFor(() -> homeFile().exists());
    }

    // ---- the rules the jobs rest on

    @Test
    public void theCacheTimeOverrideCountsAsSecondsForCalendarMonths() throws Exception
    {
        // The month is ten seconds old: with a 5-second cache it is fetched again, and with a
        // 30-second cache it is not.
        assertTrue(monthAskedAgain(5));
        assertFalse(monthAskedAgain(30));
    }

    @Test
    public void pickingTheLanguageInUseKeepsTheCachesAndTheScreen() throws Exception
    {
        startHome();
        openSettings();
        tap(R.string.Select_language);
        choose(0);
        // Picking item 0, the language in use, keeps Settings open and leaves the home cache in
        // place.
        assertFalse(settings.isFinishing());
        assertTrue(homeFile().exists());
        assertEquals("en", SettingsManager.getString(Setting.SelectedLanguageID, null));
    }

    @Test
    public void fromTheInboxOnlyNotificationSourcesAreFollowedAndNoMiscRowsShown() throws Exception
    {
        startHome();
        // Opened directly with the fromInbox extra rather than through the home button.
        settings = Robolectric.buildActivity(Settings.class, new Intent().putExtra("fromInbox", true)).setup().get();
        settle();
        assertNull(row(settings.getString(R.string.Select_language)));
        assertNull(row(settings.getString(R.string.change_district)));
        tap(settings.getString(R.string.Follow_placeholder, PLUtil.getOrgLabel(true).toLowerCase()));
        // From the inbox, only the NOTIFICATIONS source type is asked for.
        assertEquals(PLUtil.enumNames(SourceSelection.SourceType.NOTIFICATIONS), shadowOf(settings).getNextStartedActivity().getStringArrayListExtra("types"));
    }

    @Test
    public void freshTriggersComeFromTheSavedCopyAndSwitchingOffHidesTheThreshold() throws Exception
    {
        startHome();
        logIn();
        openSettings();
        // A second opening of Settings; only one GET of alert triggers is recorded, so this
        // opening uses the saved copy.
        settings = open(home, Settings.class, button(Settings.class));
        assertEquals(1, server.received.stream().filter(r -> r.startsWith("GET /api/v1/alertTriggers")).count());
        // The low score alert shows its 70% threshold row while it is on.
        assertTrue(row("70%") != null);
        tap(R.string.Low_score);
        assertNull(row("70%"));
        // Switching the alert off sends mobile=0 and keeps the threshold of 70.
        waitFor(() -> received("PUT /api/v1/alertTriggers {alertType=LowAssignmentScore, mobile=0, threshold=70}"));
    }

    @Test
    public void alertsThatCannotBeLoadedShowAnErrorRow() throws Exception
    {
        startHome();
        logIn();
        // Pointing the host at port 1 on the loopback address makes the alerts request fail, so
        // the error row appears.
        SettingsManager.setString(Setting.VirtualHost, "127.0.0.1:1");
        openSettings();
        assertTrue(row(settings.getString(R.string.error_loading_alerts)) != null);
    }
}
