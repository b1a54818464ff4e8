/*
 * Robolectric tests of the HomeScreen activity, run against the test server that ServerTestBase
 * provides. Most tests build the activity through start, which waits until the asynchronously
 * built grid holds a "Settings" button. They then check the buttons, the stored settings, the
 * cached home_screen.json file and the intents the screen launches. Tests that depend on a setting
 * (sources flag, setup wizard, share popup count) write it before the activity is built, because
 * the screen acts on it during setup. The static button lookup is also used by InboxTest.
 */
package com.melnofen.community.wcasd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.ServerTestBase;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.widget.HomeScreenButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7 (and the home screen's part of job 6): the dashboard built from the district's home
 * screen answer, and what it does with its buttons and broadcasts.
 */
public class HomeScreenTest extends ServerTestBase
{
    /**
     * Set by start or directly by a test; the one-argument button and clicked read it, so they
     * only work once it is set.
     */
    private HomeScreen home;

    private HomeScreen start(Intent intent) throws Exception
    {
        // setup() takes the activity through create, start and resume, but the grid is filled
        // later, so start does not return until the "Settings" button can be found.
        home = Robolectric.buildActivity(HomeScreen.class, intent).setup().get();
        waitFor(() -> button("Settings") != null);
        return home;
    }

    private HomeScreenButton button(String label)
    {
        return button(home, label);
    }

    /** The home screen's button with this label, or null while there is none. */
    static HomeScreenButton button(HomeScreen home, String label)
    {
        // Every grid child is cast to HomeScreenButton, so any other view placed in the grid would
        // throw ClassCastException; the first child whose label text equals the argument exactly
        // is returned.
        ViewGroup grid = (ViewGroup) home.findViewById(R.id.home_grid);
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            HomeScreenButton button = (HomeScreenButton) grid.getChildAt(i);
            if (label.equals(button.getLabel().getText().toString()))
            {
                return button;
            }
        }
        // Returning null rather than throwing lets tests assert that a button is absent and lets
        // waitFor poll until one appears.
        return null;
    }

    private Intent clicked(String label)
    {
        // A missing label gives a NullPointerException here; getNextStartedActivity removes the
        // intent from the shadow's queue, so consecutive clicks each return their own intent.
        button(label).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void theDashboardShowsTheDistrictsButtonsAndKeepsTheAnswer() throws Exception
    {
        start(new Intent());
        assertEquals(23, ((ViewGroup) home.findViewById(R.id.home_grid)).getChildCount());
        assertNull(button("My Account"));
        // The button titles from the answer are stored per button type, so the NOTIFICATIONS type
        // is kept under the title "Messages".
        assertEquals("Messages", SettingsManager.getStringV(Setting.ButtonTitleV, "NOTIFICATIONS", null));
        assertTrue(new File(home.getFilesDir(), "home_screen.json").exists());
        assertTrue(SettingsManager.exists(Setting.LastHomeInfoRequestDateTime));
    }

    @Test
    public void theCachedAnswerIsShownBeforeTheServerAnswers() throws Exception
    {
        // The cache is written through the application context before the activity exists, so the
        // screen finds it on its first read.
        try (FileOutputStream out = org.robolectric.RuntimeEnvironment.getApplication().openFileOutput("home_screen.json", 0))
        {
            out.write("{\"buttons\":[{\"type\":\"NEWS\",\"title\":\"Cached News\"}]}".getBytes());
        }
        // With the virtual host moved off the test server, the button can only come from the
        // cached file, and it is checked right after setup without waiting.
        SettingsManager.setString(Setting.VirtualHost, "127.0.0.1:1");
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        assertTrue(button("Cached News") != null);
    }

    @Test
    public void sourcesAskedForAfterALanguageChangeAreSavedOnce() throws Exception
    {
        // The flag asks the screen to fetch and store sources; after start it is removed and
        // NewsSelected is filled, which is what keeps the work to one time.
        SettingsManager.setBoolean(Setting.ReturnSelectedSources, true);
        start(new Intent());
        assertFalse(SettingsManager.exists(Setting.ReturnSelectedSources));
        assertFalse(SettingsManager.getIntegerSet(Setting.NewsSelected).isEmpty());
    }

    @Test
    public void buttonsOpenTheirScreensWithTheirExtras() throws Exception
    {
        start(new Intent());
        Intent directory = clicked("Directory");
        assertEquals(Directory.class.getName(), directory.getComponent().getClassName());
        assertEquals(1, directory.getIntExtra("extraID", 0));
        assertEquals("Directory", directory.getStringExtra("title"));
        Intent cafeteria = clicked("Cafeteria");
        assertEquals(Calendar.class.getName(), cafeteria.getComponent().getClassName());
        assertEquals("_CAFETERIA", cafeteria.getStringExtra("calendarCategory"));
        assertEquals("twitter", clicked("Twitter").getStringExtra("type"));
        Intent login = clicked("Log In");
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("fromHomeScreen", false));
        assertTrue(login.getBooleanExtra("fromHome", false));
    }

    @Test
    public void aLoggedInUserSeesTheirAccountAndTheUnreadBadge() throws Exception
    {
        // The token must be set before start, since the grid is built for the login state at load
        // time: Log In is replaced by My Account and the Messages badge is shown.
        PLUtil.setAuthToken("tok-parent-101");
        start(new Intent());
        assertNull(button("Log In"));
        assertTrue(button("My Account") != null);
        assertEquals(View.VISIBLE, button("Messages").getBadge().getVisibility());
        assertTrue(SettingsManager.getBoolean(Setting.RequestedHomeInfoAfterLoggingIn, false));
    }

    @Test
    public void theTopStoriesMarqueeOpensTheStories() throws Exception
    {
        start(new Intent());
        View marquee = home.findViewById(R.id.marquee);
        // The marquee becomes visible some time after the grid, so it is polled for before the
        // click; the stories intent must carry the same ID list stored in MarqueeEntryIDs.
        waitFor(() -> marquee.getVisibility() == View.VISIBLE);
        marquee.performClick();
        Intent stories = shadowOf(home).getNextStartedActivity();
        assertEquals(ArticleViewPager.class.getName(), stories.getComponent().getClassName());
        assertEquals(SettingsManager.getIntegerList(Setting.MarqueeEntryIDs), stories.getIntegerArrayListExtra("topStories"));
    }

    @Test
    public void changeDistrictFromSettingsReturnsToTheDistrictChooser() throws Exception
    {
        start(new Intent());
        // The broadcast is handled asynchronously, so the chooser intent is polled with peek,
        // which leaves it queued for the assertion that follows; the cached answer file must be
        // gone afterwards.
        PLUtil.sendBroadcast("BROADCAST_CHANGE_DISTRICT");
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(ChooseDistrict.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new File(home.getFilesDir(), "home_screen.json").exists());
    }

    @Test
    public void logOutFromSettingsClearsTheLoginAndStartsOver() throws Exception
    {
        PLUtil.setAuthToken("tok-parent-101");
        start(new Intent());
        PLUtil.sendBroadcast("BROADCAST_LOG_OUT");
        // Running the queued main-looper work lets the log-out receiver finish before the login
        // state and the started activity are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PLUtil.isLoggedIn());
        assertEquals(SplashScreen.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void aScreenToLaunchIsForwardedWithTheOtherExtras() throws Exception
    {
        // launchActivity names the screen to open; the forwarded intent keeps the organization ID
        // extra but must not carry launchActivity itself.
        home = Robolectric.buildActivity(HomeScreen.class, new Intent().putExtra("launchActivity", "Resources")
                .putExtra(Resources.ORGANIZATION_ID_KEY, 3)).setup().get();
        Intent resources = shadowOf(home).getNextStartedActivity();
        assertEquals(Resources.class.getName(), resources.getComponent().getClassName());
        assertEquals(3, resources.getIntExtra(Resources.ORGANIZATION_ID_KEY, 0));
        assertFalse(resources.hasExtra("launchActivity"));
    }

    @Test
    public void theFirstStartShowsTheSetupWizardOnce() throws Exception
    {
        // With SetupWizardShown false the wizard is started during setup, and the flag is set to
        // true so later starts skip it.
        SettingsManager.setBoolean(Setting.SetupWizardShown, false);
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        assertEquals(SetupWizard.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SettingsManager.getBoolean(Setting.SetupWizardShown, false));
    }

    @Test
    public void afterEnoughLaunchesTheAppOffersToBeSharedOnce() throws Exception
    {
        // The launch count is preset to 5 so that this launch shows the popup; SharePopupShown is
        // set at once, and the positive button leads to a chooser intent after the looper runs.
        SettingsManager.setInteger(Setting.SharePopupLaunchCount, 5);
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        assertTrue(SettingsManager.getBoolean(Setting.SharePopupShown, false));
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void directoryButtonsWithDifferentIDsAreDifferentButtons()
    {
        // A plain unit test with no activity: two ButtonInfo values with the same target, label
        // and icon differ only in the extraID extra, so equality must compare extras; with extraID
        // 1 and 2 they differ, and after b is set to 1 they are equal.
        HomeScreenButton.ButtonInfo a = new HomeScreenButton.ButtonInfo();
        HomeScreenButton.ButtonInfo b = new HomeScreenButton.ButtonInfo();
        a.mTarget = b.mTarget = Directory.class;
        a.mLabel = b.mLabel = "Directory";
        a.mIcon = b.mIcon = R.drawable.organization_default;
        a.mExtras = new Bundle();
        a.mExtras.putInt("extraID", 1);
        b.mExtras = new Bundle();
        b.mExtras.putInt("extraID", 2);
        assertNotEquals(a, b);
        b.mExtras.putInt("extraID", 1);
        assertEquals(a, b);
    }
}
