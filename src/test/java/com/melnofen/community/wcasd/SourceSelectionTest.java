/*
 * Tests SourceSelection, the screen for following schools and choosing their sources by type, and
 * keeps package-visible helpers that work on any screen showing the same list. open builds the
 * screen and waits until its first load is over. listRow lays the list out by hand and finds a row
 * by its first line, and tapRow clicks a row and waits for any reload. Choices are checked in
 * SettingsManager after pausing, with one integer set per source type.
 */
package com.melnofen.community.wcasd;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import net.dorrilin.common.ServerTestBase;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11: following schools and picking their sources per type, and the rules the choice rests on.
 */
public class SourceSelectionTest extends ServerTestBase
{
    static ActivityController<SourceSelection> open(Intent intent) throws Exception
    {
        // Waiting for both an adapter and a hidden overlay means the first load has ended; the
        // controller is returned so callers can drive later lifecycle steps.
        ActivityController<SourceSelection> controller = Robolectric.buildActivity(SourceSelection.class, intent).setup();
        SourceSelection s = controller.get();
        waitFor(() -> s.getAdapter() != null && s.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
        return controller;
    }

    /** The row (or its first line) showing the text, after laying the list out. */
    static View listRow(Activity s, String text)
    {
        RecyclerView list = (RecyclerView) s.findViewById(android.R.id.list);
        // Without a window the list has no size, so it is measured and laid out at 480 by 4000
        // pixels to make it bind rows. Rows below that height are never attached and cannot be
        // found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View child = list.getChildAt(i);
            // A row is either a bare TextView or holds text1; the match is exact and
            // case-sensitive, and no match returns null.
            TextView line = child instanceof TextView ? (TextView) child : (TextView) child.findViewById(android.R.id.text1);
            if (line != null && text.equals(line.getText().toString()))
            {
                return child;
            }
        }
        return null;
    }

    static String secondLine(Activity s, String text)
    {
        // Assumes the row exists and has a text2 line; otherwise the call throws.
        return ((TextView) listRow(s, text).findViewById(android.R.id.text2)).getText().toString();
    }

    static void tapRow(Activity s, String text) throws Exception
    {
        listRow(s, text).performClick();
        // The wait covers the reload that a tap may start; a missing row throws before it.
        waitFor(() -> s.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
    }

    private static Intent forTypes(SourceSelection.SourceType... types)
    {
        // The types travel as their enum names in a string list extra.
        return new Intent().putStringArrayListExtra("types", PLUtil.enumNames(types));
    }

    @Test
    public void followingASchoolFromSettingsFollowsAllItsSources() throws Exception
    {
        HomeScreen home = CommunityStreamTest.home();
        Settings settings = Robolectric.buildActivity(Settings.class, CommunityStreamTest.click(home, "Settings")).setup().get();
        waitFor(() -> listRow(settings, "Follow schools") != null);
        tapRow(settings, "Follow schools");
        // The settings row starts the selection screen, which is then built from that captured
        // intent.
        ActivityController<SourceSelection> controller = open(shadowOf(settings).getNextStartedActivity());
        SourceSelection selection = controller.get();

        // Before following, Maple counts 0 of its 5 sources; tapping it lists them, and Pay Fees
        // is not among them.
        waitFor(() -> secondLine(selection, "Maple Elementary School").equals("0 of 5 selected"));
        tapRow(selection, "Maple Elementary School");
        assertNotNull(listRow(selection, "Maple Class Photos"));
        assertNull(listRow(selection, "Pay Fees"));
        tapRow(selection, "All");
        selection.onBackPressed();
        // All selects every source, and going back to the school list shows 5 of 5.
        assertEquals("5 of 5 selected", secondLine(selection, "Maple Elementary School"));
        // Pausing writes the choices: 4 joins the followed set, and each per-type set holds
        // exactly one id.
        controller.pause();

        assertTrue(SettingsManager.getIntegerSet(Setting.InboxFollowing).contains(4));
        assertEquals(new HashSet<>(Arrays.asList(4)), SettingsManager.getIntegerSet(Setting.FlyerOrgIDs));
        assertEquals(new HashSet<>(Arrays.asList(3)), SettingsManager.getIntegerSet(Setting.MediaSourcesSelected));
        assertEquals(new HashSet<>(Arrays.asList(3)), SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, ""));
        assertEquals(new HashSet<>(Arrays.asList(2)), SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected));
    }

    @Test
    public void aProtectedSourceTypeIsOfferedOnlyWhenLoggedIn() throws Exception
    {
        // Marketplace is marked protected and given the Pay Fees title, while Flyers keeps its own
        // title.
        SettingsManager.setJsonArray(Setting.ProtectedSourceTypes, new JSONArray(Arrays.asList("MARKETPLACE")));
        SettingsManager.setStringV(Setting.ButtonTitleV, "MARKETPLACE", "Pay Fees");
        SettingsManager.setStringV(Setting.ButtonTitleV, "FLYERS", "Flyers");
        SourceSelection out = open(forTypes(SourceSelection.SourceType.FLYERS, SourceSelection.SourceType.MARKETPLACE)).get();
        tapRow(out, "West County High School");
        assertNotNull(listRow(out, "Flyers"));
        assertNull(listRow(out, "Pay Fees"));

        // The fully qualified name picks the common PLUtil, because PLUtil alone resolves to this
        // package's class.
        net.dorrilin.common.PLUtil.setAuthToken("tok-parent-101");
        SourceSelection in = open(forTypes(SourceSelection.SourceType.FLYERS, SourceSelection.SourceType.MARKETPLACE)).get();
        tapRow(in, "West County High School");
        assertNotNull(listRow(in, "Pay Fees"));
    }

    @Test
    public void loadedCafeteriaCalendarsAreNotDownloadedAgain() throws Exception
    {
        ActivityController<SourceSelection> first = open(forTypes(SourceSelection.SourceType.CAFETERIA));
        waitFor(() -> secondLine(first.get(), "West County Area School District").equals("0 of 1 selected"));
        first.pause().stop().destroy();

        // The count is read right after open, with no extra wait, so it must already be known from
        // the first screen's load.
        SourceSelection again = open(forTypes(SourceSelection.SourceType.CAFETERIA)).get();
        assertEquals("0 of 1 selected", secondLine(again, "West County Area School District"));
    }

    @Test
    public void searchingNarrowsTheSchools() throws Exception
    {
        SourceSelection selection = open(forTypes(SourceSelection.SourceType.NOTIFICATIONS)).get();
        // Called directly instead of through the search view; the wait allows the filter to be
        // applied after the call returns.
        selection.onQueryTextChange("oak");
        waitFor(() -> listRow(selection, "Maple Elementary School") == null);
        assertNotNull(listRow(selection, "Oak Hill Elementary School"));
    }

    @Test
    public void offlineTheScreenSaysSoAndCloses() throws Exception
    {
        // A null active network counts as offline, and the screen shows a dialog whose neutral
        // button closes it.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<SourceSelection> controller = Robolectric.buildActivity(SourceSelection.class, forTypes(SourceSelection.SourceType.NEWS)).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> controller.get().isFinishing());
        controller.pause().stop().destroy();
    }
}
