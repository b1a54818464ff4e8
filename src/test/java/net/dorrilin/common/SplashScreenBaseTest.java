/*
 * Launches SplashScreen against the local district server and checks which screen it starts next.
 * That depends on whether a district host is set, whether the district's settings enable public
 * info, and whether an auth token exists. route() holds the shared steps: build the activity, run
 * the main looper until it starts another activity, check that the splash finishes itself, and
 * hand back that intent.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.content.Intent;

import com.melnofen.community.wcasd.ChooseDistrict;
import com.melnofen.community.wcasd.HomeScreen;
import com.melnofen.community.wcasd.Login;
import com.melnofen.community.wcasd.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1: the launcher routes to the district chooser, the login or the home screen.
 */
public class SplashScreenBaseTest extends ServerTestBase
{
    /**
     * peekNextStartedActivity leaves the intent queued while waiting; getNextStartedActivity then
     * takes it off the queue.
     */
    private static Intent route() throws Exception
    {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void withoutADistrictItOpensTheDistrictChooser() throws Exception
    {
        // Removing the VirtualHost that ServerTestBase set leaves the app with no district.
        SettingsManager.delete(Setting.VirtualHost);
        assertEquals(ChooseDistrict.class.getName(), route().getComponent().getClassName());
    }

    @Test
    public void aDistrictWithPublicInfoOpensTheHomeScreen() throws Exception
    {
        assertEquals(HomeScreen.class.getName(), route().getComponent().getClassName());
        // Routing has stored the district's PublicInfoEnabled setting from the server's answer.
        assertTrue(SettingsManager.getBoolean(Setting.PublicInfoEnabled, false));
    }

    @Test
    public void aDistrictWithoutPublicInfoAsksForALoginWithoutBack() throws Exception
    {
        // Restarts the server on a copy of the sample district with public info turned off.
        startServerWithSettings("PublicInfoEnabled", false);
        Intent login = route();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("hideBack", false));
    }

    @Test
    public void aLoggedInUserGoesHomeEvenWhenLoginIsRequired() throws Exception
    {
        startServerWithSettings("PublicInfoEnabled", false);
        // A stored auth token is enough to skip the login, even though the district requires one.
        PLUtil.setAuthToken("tok-parent-101");
        assertEquals(HomeScreen.class.getName(), route().getComponent().getClassName());
    }
}
