package com.melnofen.community.wcasd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.OrganizationAccountList;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.ServerTestBase;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Organization;
import net.dorrilin.widget.HomeScreenButton;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 32-39: the directory and its search, organization and business info, the school finder,
 * the district's contact card, places and their businesses, resources and choosing an organization.
 */
public class DirectoryPlacesTest extends ServerTestBase
{
    /** Starts the home screen, taps its button of that label and builds the screen it starts. */
    private <T extends Activity> T fromHome(String label, Class<T> screen) throws Exception
    {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        waitFor(() -> button(home, label) != null);
        button(home, label).performClick();
        return open(home, screen);
    }

    private static HomeScreenButton button(HomeScreen home, String label)
    {
        ViewGroup grid = (ViewGroup) home.findViewById(R.id.home_grid);
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            HomeScreenButton b = (HomeScreenButton) grid.getChildAt(i);
            if (label.equals(b.getLabel().getText().toString()))
            {
                return b;
            }
        }
        return null;
    }

    /** Builds the screen the activity started last, checking its class. */
    private static <T extends Activity> T open(Activity from, Class<T> screen)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The row of the list showing that text (laid out in full), or null. */
    private static View row(RecyclerView list, String text)
    {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            if (texts(list.getChildAt(i)).contains(text))
            {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String texts(View v)
    {
        if (v instanceof TextView)
        {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    private static String all(RecyclerView list)
    {
        row(list, "\u0000");
        return texts(list);
    }

    private static RecyclerView list(Activity a)
    {
        return (RecyclerView) a.findViewById(android.R.id.list);
    }

    private static void search(Activity a, String query)
    {
        a.invalidateOptionsMenu();
        MenuItem item = shadowOf(a).getOptionsMenu().findItem(R.id.menu_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, false);
    }

    // ---- the jobs, from the home screen

    @Test
    public void job32DirectoryShowsStatusMyOrgsAndGroupsAndOpensAnOrgsPeople() throws Exception
    {
        SettingsManager.setJsonArray(Setting.MyOrgs, new JSONArray("[4]"));
        Directory directory = fromHome("Directory", Directory.class);
        waitFor(() -> row(list(directory), "Elementary Schools") != null);
        System.out.println(all(list(directory)));
        row(list(directory), "West County High School").performClick();
        OrganizationAccountList people = open(directory, OrganizationAccountList.class);
        waitFor(() -> row(people, "Lee, Terry") != null);
    }

    @Test
    public void job33DirectorySearchFindsPeopleAndOpensTheirProfile() throws Exception
    {
        Directory directory = fromHome("Directory", Directory.class);
        waitFor(() -> row(list(directory), "Elementary Schools") != null);
        search(directory, "lee");
        waitFor(() -> row(list(directory), "Lee, Terry") != null);
        System.out.println(all(list(directory)));
        row(list(directory), "Lee, Terry").performClick();
        Intent profile = shadowOf(directory).getNextStartedActivity();
        assertEquals(AccountInfo.class.getName(), profile.getComponent().getClassName());
        assertEquals(102, profile.getIntExtra("accountID", 0));
    }

    @Test
    public void job34SchoolFinderFindsTheSchoolsAroundTheDevice() throws Exception
    {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SchoolFinder finder = fromHome("School Finder", SchoolFinder.class);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(39.97);
        here.setLongitude(-75.62);
        shadowOf(lm).simulateLocation(here);
        waitFor(() -> ((ViewFlipper) finder.findViewById(R.id.map_list_container)).getDisplayedChild() == SchoolFinder.MAP_INDEX);
        System.out.println(all(list(finder)));
    }

    @Test
    public void job35TheContactCardShowsTheDistrict() throws Exception
    {
        OrgSplash splash = fromHome("District Info", OrgSplash.class);
        waitFor(() -> splash.findViewById(R.id.phone).getVisibility() == View.VISIBLE);
        System.out.println(((TextView) splash.findViewById(R.id.address)).getText());
    }

    @Test
    public void job36PlacesSearchOpensABusiness() throws Exception
    {
        BusinessTypes types = fromHome("Places", BusinessTypes.class);
        waitFor(() -> row(list(types), "Tutoring") != null);
        search(types, "pizza");
        waitFor(() -> row(list(types), "Maple Street Pizza") != null);
        row(list(types), "Maple Street Pizza").performClick();
        waitFor(() -> shadowOf(types).peekNextStartedActivity() != null);
        OrganizationInfo info = open(types, OrganizationInfo.class);
        System.out.println(row(info, "Phone"));
    }

    @Test
    public void job37BusinessesOfATypeFilteredByTag() throws Exception
    {
        BusinessTypes types = fromHome("Places", BusinessTypes.class);
        waitFor(() -> row(list(types), "Restaurants") != null);
        row(list(types), "Restaurants").performClick();
        BusinessList businesses = open(types, BusinessList.class);
        waitFor(() -> row(list(businesses), "Wildcat Diner") != null);
        waitFor(() -> { businesses.invalidateOptionsMenu(); return shadowOf(businesses).getOptionsMenu().findItem(R.id.menu_switch).isVisible(); });
        shadowOf(businesses).clickMenuItem(R.id.menu_switch);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(4);
        waitFor(() -> row(list(businesses), "Wildcat Diner") == null);
        System.out.println(businesses.getTitle() + " " + all(list(businesses)));
    }

    @Test
    public void job38ResourcesFolderAndFile() throws Exception
    {
        Resources resources = fromHome("Resources", Resources.class);
        RecyclerView grid = (RecyclerView) resources.findViewById(R.id.mash);
        waitFor(() -> row(grid, "Forms") != null);
        System.out.println(resources.getTitle() + " " + all(grid));
        row(grid, "Forms").performClick();
        Resources forms = open(resources, Resources.class);
        RecyclerView grid2 = (RecyclerView) forms.findViewById(R.id.mash);
        waitFor(() -> row(grid2, "Emergency Contact Form") != null);
        System.out.println(forms.getTitle() + " " + all(grid2));
    }

    @Test
    public void job39ChooseAnotherOrganizationsResources() throws Exception
    {
        Resources resources = fromHome("Resources", Resources.class);
        RecyclerView grid = (RecyclerView) resources.findViewById(R.id.mash);
        waitFor(() -> row(grid, "Forms") != null);
        shadowOf(resources).clickMenuItem(R.id.menu_settings);
        OrgChooser chooser = open(resources, OrgChooser.class);
        waitFor(() -> row(list(chooser), "Maple") != null);
        System.out.println(all(list(chooser)));
    }
}
