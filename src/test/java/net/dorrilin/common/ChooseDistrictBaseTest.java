/*
 * Drives the district chooser screen against the test server from ServerTestBase. Each test types
 * an address and taps next, then waits for either a started activity or an alert dialog. The
 * shared helper deletes the stored virtual host first, so each test starts with no district
 * chosen, and any host read back afterward was stored by the chooser itself. The tests check which
 * screen follows (decided by the server's public-info setting), the stored host and flag, and
 * whether the chooser finishes.
 */
package net.dorrilin.common;

import android.app.AlertDialog;
import android.widget.EditText;

import com.melnofen.community.wcasd.ChooseDistrict;
import com.melnofen.community.wcasd.HomeScreen;
import com.melnofen.community.wcasd.Login;
import com.melnofen.community.wcasd.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: picking a district by its server's address.
 */
public class ChooseDistrictBaseTest extends ServerTestBase
{
    private ChooseDistrict choose(String address)
    {
        // Deleting the stored host before the activity is built means a host left by setup cannot
        // hide whether the chooser stored the new one.
        SettingsManager.delete(Setting.VirtualHost);
        ChooseDistrict chooser = Robolectric.buildActivity(ChooseDistrict.class).setup().get();
        ((EditText) chooser.findViewById(R.id.district_address)).setText(address);
        chooser.findViewById(R.id.next).performClick();
        return chooser;
    }

    @Test
    public void aDistrictWithPublicInfoIsStoredAndOpensTheHomeScreen() throws Exception
    {
        ChooseDistrict chooser = choose("127.0.0.1:" + server.port());
        // The outcome arrives later than the click, so the test polls until an activity start is
        // queued before asserting.
        waitFor(() -> shadowOf(chooser).peekNextStartedActivity() != null);
        assertEquals(HomeScreen.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
        assertEquals("127.0.0.1:" + server.port(), PLUtil.getVirtualHost());
        assertTrue(SettingsManager.getBoolean(Setting.PublicInfoEnabled, false));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void aDistrictWithoutPublicInfoOpensTheLogin() throws Exception
    {
        // Restarts the server with public info turned off, so the same address is now expected to
        // lead to Login instead of HomeScreen.
        startServerWithSettings("PublicInfoEnabled", false);
        ChooseDistrict chooser = choose("127.0.0.1:" + server.port());
        waitFor(() -> shadowOf(chooser).peekNextStartedActivity() != null);
        assertEquals(Login.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnreachableDistrictIsReportedAndForgotten() throws Exception
    {
        // Port 1 is expected to have no listener, so the request to this address fails.
        ChooseDistrict chooser = choose("127.0.0.1:1");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(chooser.getString(R.string.loading_error), shadowOf(dialog).getMessage().toString());
        // After the failure the host must no longer be stored, and the chooser stays open for
        // another try.
        assertFalse(PLUtil.validateString(PLUtil.getVirtualHost()));
        assertFalse(chooser.isFinishing());
    }
}
