/*
 * Exercises the first-run setup wizard against the test server. Before each test, clearing
 * SetupWizardShown makes the home screen start the wizard; the wizard is built from that intent,
 * and the test waits until its loading overlay is gone. The helpers lay the window out at a fixed
 * size, then search for a shown TextView by exact text or read RecyclerView rows as strings. The
 * tests pick a school from the list, search by name, list the nearest schools from a simulated
 * location, close the search with no map switch, and survive a rotation, checking the settings the
 * wizard saves.
 */
package com.melnofen.community.wcasd;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.dorrilin.common.ServerTestBase;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12: the first-run setup wizard, with its list, search and map of schools.
 */
public class SetupWizardTest extends ServerTestBase
{
    /**
     * Kept so recreate can rebuild the wizard as a rotation would.
     */
    private ActivityController<SetupWizard> controller;
    private SetupWizard wizard;

    @Before
    public void openFromTheFirstHomeScreen() throws Exception
    {
        SettingsManager.setBoolean(Setting.SetupWizardShown, false);
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // The home screen must have started the wizard, or there is no intent to build it from.
        controller = Robolectric.buildActivity(SetupWizard.class, shadowOf(home).getNextStartedActivity()).setup();
        wizard = controller.get();
        waitFor(() -> wizard.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
    }

    /**
     * Depth-first, returning the first TextView with exactly this text; isShown skips hidden
     * copies, such as those on other wizard pages.
     */
    private static View find(View v, String text)
    {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()))
        {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    private View find(String text)
    {
        View root = wizard.getWindow().getDecorView();
        // Laying out the whole window at 480 by 1600 pixels binds list rows before they are
        // searched.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return find(root, text);
    }

    private List<String> rows(int listID)
    {
        // Called only for its layout, so the RecyclerView's children exist; each row is taken to
        // be a TextView itself.
        find("");
        RecyclerView list = (RecyclerView) wizard.findViewById(listID);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return names;
    }

    @Test
    public void schoolsPickedFromTheListAreFollowedWithAllTheirSources() throws Exception
    {
        find("Choose from a list").performClick();
        waitFor(() -> find("Maple Elementary School") != null);
        assertEquals(Arrays.asList("Lincoln Middle School", "Maple Elementary School", "Oak Hill Elementary School", "West County High School"),
            rows(R.id.setup_list));
        find("Maple Elementary School").performClick();
        wizard.findViewById(R.id.next).performClick();
        // The page indicator reading 3 of 3 shows that Next saved the choice and moved to the last
        // page.
        waitFor(() -> "3 of 3".equals(((TextView) wizard.findViewById(R.id.vpi)).getText().toString()));

        // The district (login organization 1) is still followed for messages, beside the school.
        assertEquals(new HashSet<>(Arrays.asList(1, 4)), SettingsManager.getIntegerSet(Setting.InboxFollowing));
        // Picking school 4 selects its flyers, calendar 3, media source 3 and cafeteria menu 2.
        assertEquals(Collections.singleton(4), SettingsManager.getIntegerSet(Setting.FlyerOrgIDs));
        assertEquals(Collections.singleton(3), SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, ""));
        assertEquals(Collections.singleton(3), SettingsManager.getIntegerSet(Setting.MediaSourcesSelected));
        assertEquals(Collections.singleton(2), SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected));
        find("Finish").performClick();
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void searchWaitsForTwoCharactersAndFindsByName() throws Exception
    {
        find("Choose from a list").performClick();
        waitFor(() -> find("Maple Elementary School") != null);
        wizard.findViewById(R.id.search_button).performClick();
        EditText search = (EditText) wizard.findViewById(R.id.pl__searchbar_textview);
        search.setText("o");
        // A single character only shows the minimum-length hint.
        waitFor(() -> find("Please enter at least 2 characters.") != null);
        search.setText("oak h");
        // The lowercase "oak h" still finds "Oak Hill Elementary School", so matching ignores
        // case.
        waitFor(() -> rows(R.id.results_list).equals(Collections.singletonList("Oak Hill Elementary School")));
    }

    @Test
    public void theMapListsTheNearestSchoolsOfEachLevel() throws Exception
    {
        find("Find by my location").performClick();
        // Location updates start once the schools are loaded and the map shows.
        waitFor(() -> wizard.findViewById(R.id.closest_schools_list).isShown());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.95);
        here.setLongitude(-75.6);
        LocationManager manager = (LocationManager) wizard.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(here);
        // All four schools are listed; comparing as sets ignores their order.
        waitFor(() -> rows(R.id.closest_schools_list).size() == 4);
        assertEquals(new HashSet<>(Arrays.asList("Lincoln Middle School", "Maple Elementary School", "Oak Hill Elementary School",
            "West County High School")), new HashSet<>(rows(R.id.closest_schools_list)));
    }

    @Test
    public void withoutPlayServicesClosingTheSearchShowsNoMapSwitch() throws Exception
    {
        // Set before the search opens, so closing the search rebuilds the screen without the map
        // switch.
        SetupWizard.hasPlayServices = false;
        find("Choose from a list").performClick();
        waitFor(() -> find("Maple Elementary School") != null);
        wizard.findViewById(R.id.search_button).performClick();
        wizard.findViewById(R.id.pl__searchbar_clear_btn).performClick();
        assertEquals(View.GONE, wizard.findViewById(R.id.map_list_switch).getVisibility());
    }

    @Test
    public void afterARotationNextSavesAndMovesOn() throws Exception
    {
        find("Choose from a list").performClick();
        waitFor(() -> find("Maple Elementary School") != null);
        // Rebuilds the activity as a rotation would; wizard is reassigned so that find searches
        // the new window.
        wizard = controller.recreate().get();
        waitFor(() -> find("Maple Elementary School") != null);
        find("Maple Elementary School").performClick();
        wizard.findViewById(R.id.next).performClick();
        waitFor(() -> "3 of 3".equals(((TextView) wizard.findViewById(R.id.vpi)).getText().toString()));
        // After the rotation, the chosen school is still saved for flyers.
        assertEquals(Collections.singleton(4), SettingsManager.getIntegerSet(Setting.FlyerOrgIDs));
    }
}
