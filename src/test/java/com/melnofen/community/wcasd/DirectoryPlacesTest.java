package com.melnofen.community.wcasd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.OrganizationAccountList;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.ServerTestBase;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Organization;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;


import static com.melnofen.community.wcasd.HomeScreenTest.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 32-39: the directory and its search, organization and business info, the school finder,
 * the district's contact card, places and their businesses, resources and choosing an organization.
 */
public class DirectoryPlacesTest extends ServerTestBase
{
    /** Screens left resumed must not hide pushes from the tests after these. */
    @After
    public void leaveTheScreens()
    {
        Directory.isOnScreen = false;
        OrganizationInfo.isOnScreen = false;
    }

    /** Starts the home screen, taps its button of that label and builds the screen it starts. */
    private static <T extends Activity> T fromHome(String label, Class<T> screen) throws Exception
    {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        waitFor(() -> button(home, label) != null);
        button(home, label).performClick();
        return open(home, screen);
    }

    /** Builds the screen the activity started last, checking its class. */
    private static <T extends Activity> T open(Activity from, Class<T> screen)
    {
        return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
    }

    private static Intent started(Activity from, Class<?> screen)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The row of the list showing that text (the list laid out in full), or null. */
    private static View row(RecyclerView list, String text)
    {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 6000);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            if (texts(list.getChildAt(i)).contains(text))
            {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The texts the view shows, one a line (empty ones left out). */
    private static String texts(View v)
    {
        if (v instanceof TextView)
        {
            return ((TextView) v).length() > 0 ? ((TextView) v).getText() + "\n" : "";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    private static String shown(RecyclerView list)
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
        MenuItem item = shadowOf(a).getOptionsMenu().findItem(R.id.menu_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, false);
    }

    private static Intent tapDetail(Activity a, String label)
    {
        ListView details = (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < details.getAdapter().getCount(); i++)
        {
            if (details.getAdapter().getItem(i) == row(a, label))
            {
                details.performItemClick(null, i, i);
            }
        }
        return shadowOf(a).getNextStartedActivity();
    }

    private static LocationManager locationManager()
    {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static GoogleMap map(SchoolFinder finder)
    {
        return ((SupportMapFragment) finder.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    // ---- the jobs, from the home screen

    @Test
    public void job32TheDirectoryShowsStatusMyOrgsFirstAndAnOrgsPeople() throws Exception
    {
        SettingsManager.setJsonArray(Setting.MyOrgs, new JSONArray("[4]"));
        Directory directory = fromHome("Directory", Directory.class);
        waitFor(() -> row(list(directory), "Elementary Schools") != null);
        assertTrue(shown(list(directory)).startsWith("School Status\nOak Hill Elementary School\nDelayed\nMy Schools\nMaple Elementary School\nDistrict\n"));
        row(list(directory), "West County High School").performClick();
        OrganizationAccountList people = open(directory, OrganizationAccountList.class);
        assertEquals("West County High School", people.getTitle());
        waitFor(() -> row(people, "Lee, Terry") != null);
        assertNull(row(people, "Brooks, Dana"));
        Intent profile = tapDetail(people, "Lee, Terry");
        assertEquals(AccountInfo.class.getName(), profile.getComponent().getClassName());
        assertEquals(102, profile.getIntExtra("accountID", 0));

        // Nobody of Oak Hill is listed: its list shows the empty text.
        row(list(directory), "Oak Hill Elementary School").performClick();
        OrganizationAccountList nobody = open(directory, OrganizationAccountList.class);
        waitFor(() -> "No results\n".equals(texts(nobody.findViewById(android.R.id.content))));
    }

    @Test
    public void job33SearchingTheDirectoryFindsPeopleAndOpensTheirProfile() throws Exception
    {
        Directory directory = fromHome("Directory", Directory.class);
        waitFor(() -> row(list(directory), "Elementary Schools") != null);
        search(directory, "lee");
        waitFor(() -> row(list(directory), "Lee, Terry") != null);
        assertEquals("Staff\nLee, Terry\nMath Teacher (West County High School)\n", shown(list(directory)));
        row(list(directory), "Lee, Terry").performClick();
        Intent profile = started(directory, AccountInfo.class);
        assertEquals(102, profile.getIntExtra("accountID", 0));
        assertTrue(profile.getBooleanExtra("inDirectory", false));
    }

    @Test
    public void job34TheSchoolFinderMapsTheSchoolsAroundTheDevice() throws Exception
    {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SchoolFinder finder = fromHome("School Finder", SchoolFinder.class);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(39.97);
        here.setLongitude(-75.62);
        shadowOf(locationManager()).simulateLocation(here);
        waitFor(() -> map(finder).getMarkers().size() == 3);
        Marker maple = null;
        for (Marker m : map(finder).getMarkers())
        {
            maple = "Maple Elementary School".equals(m.getTitle()) ? m : maple;
        }
        assertEquals("12 Maple Street", maple.getSnippet());
        maple.showInfoWindow();
        ViewGroup mapView = (ViewGroup) finder.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        mapView.getChildAt(mapView.getChildCount() - 1).performClick();
        assertEquals(4, (int) ((Organization) started(finder, OrganizationInfo.class).getSerializableExtra("org")).getId());
    }

    @Test
    public void job35TheContactCardShowsTheDistrictAndCallsIt() throws Exception
    {
        OrgSplash splash = fromHome("District Info", OrgSplash.class);
        waitFor(() -> splash.findViewById(R.id.phone).getVisibility() == View.VISIBLE);
        assertEquals("100 Administration Way\nSuite 1\nWest County, PA  19380", ((TextView) splash.findViewById(R.id.address)).getText().toString());
        assertEquals("https://wcasd.example", ((TextView) splash.findViewById(R.id.url)).getText().toString());
        splash.findViewById(R.id.phone).performClick();
        assertEquals("tel:(610) 555-0100", shadowOf(splash).getNextStartedActivity().getData().toString());
    }

    @Test
    public void theContactCardStaysOpenWhenItsWebAddressHasNoScheme() throws Exception
    {
        JSONObject data = sampleData();
        data.getJSONArray("organizations").getJSONObject(0).put("url", "wcasd.example");
        restartServer(data);
        OrgSplash splash = Robolectric.buildActivity(OrgSplash.class).setup().get();
        waitFor(() -> splash.findViewById(R.id.url).getVisibility() == View.VISIBLE);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        splash.findViewById(R.id.url).performClick();
        assertFalse(splash.isFinishing());
        OrganizationInfo info = Robolectric.buildActivity(OrganizationInfo.class, new Intent().putExtra("orgID", 1)).setup().get();
        waitFor(() -> row(info, "Website") != null);
        ListView details = (ListView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < details.getCount(); i++)
        {
            if (details.getItemAtPosition(i) == row(info, "Website"))
            {
                details.performItemClick(null, i, i);
            }
        }
        assertFalse(info.isFinishing());
    }

    @Test
    public void job36PlacesListsTheTypesAndSearchFindsABusiness() throws Exception
    {
        BusinessTypes types = fromHome("Places", BusinessTypes.class);
        waitFor(() -> row(list(types), "Tutoring") != null);
        assertEquals("Restaurants\nTutoring\n", shown(list(types)));
        search(types, "pizza");
        waitFor(() -> row(list(types), "Maple Street Pizza") != null);
        row(list(types), "Maple Street Pizza").performClick();
        waitFor(() -> shadowOf(types).peekNextStartedActivity() != null);
        Intent business = started(types, OrganizationInfo.class);
        assertTrue(business.getBooleanExtra("isBusiness", false));
        OrganizationInfo info = Robolectric.buildActivity(OrganizationInfo.class, business).setup().get();
        assertEquals("Business Info", info.getTitle());
        assertEquals("(610) 555-1802", row(info, "Phone").get("line2"));
    }

    @Test
    public void job37BusinessesOfATypeAreFilteredByTag() throws Exception
    {
        BusinessTypes types = fromHome("Places", BusinessTypes.class);
        waitFor(() -> row(list(types), "Restaurants") != null);
        row(list(types), "Restaurants").performClick();
        BusinessList businesses = open(types, BusinessList.class);
        waitFor(() -> row(list(businesses), "Wildcat Diner") != null);
        waitFor(() -> shadowOf(businesses).getOptionsMenu().findItem(R.id.menu_switch).isVisible());
        shadowOf(businesses).clickMenuItem(R.id.menu_switch);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> row(list(businesses), "Wildcat Diner") == null);
        assertEquals("Restaurants - Delivery", businesses.getTitle());
        assertEquals("Maple Street Pizza\n40 Maple Street\n", shown(list(businesses)));
    }

    @Test
    public void job38ResourceFoldersOpenAndFilesOpenInTheBrowser() throws Exception
    {
        Resources resources = fromHome("Resources", Resources.class);
        RecyclerView grid = (RecyclerView) resources.findViewById(R.id.mash);
        waitFor(() -> row(grid, "Forms") != null);
        assertEquals("West County Area School District", resources.getTitle());
        assertEquals("Forms\nStudent Handbook\nDistrict Website\n", shown(grid));
        row(grid, "Forms").performClick();
        Resources forms = open(resources, Resources.class);
        RecyclerView formsGrid = (RecyclerView) forms.findViewById(R.id.mash);
        waitFor(() -> row(formsGrid, "Emergency Contact Form") != null);
        assertEquals("Forms", forms.getTitle());
        assertEquals("Emergency Contact Form\nMedication Permission Form\n", shown(formsGrid));
        row(formsGrid, "Emergency Contact Form").performClick();
        waitFor(() -> shadowOf(forms).peekNextStartedActivity() != null);
        assertTrue(started(forms, CustomLink.class).getStringExtra("url").endsWith("/files/handbook.pdf"));
    }

    @Test
    public void job39ChoosingAnotherOrganizationShowsItsResources() throws Exception
    {
        Resources resources = fromHome("Resources", Resources.class);
        waitFor(() -> row((RecyclerView) resources.findViewById(R.id.mash), "Forms") != null);
        shadowOf(resources).clickMenuItem(R.id.menu_settings);
        Intent choose = shadowOf(resources).peekNextStartedActivity();
        OrgChooser chooser = open(resources, OrgChooser.class);
        waitFor(() -> row(list(chooser), "Maple Elementary School") != null);
        assertEquals("Elementary Schools\nMaple Elementary School\nDistrict\nWest County Area School District\n", shown(list(chooser)));
        row(list(chooser), "Maple Elementary School").performClick();
        assertTrue(chooser.isFinishing());
        shadowOf(resources).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        HomeScreen home = open(resources, HomeScreen.class);
        Resources maple = open(home, Resources.class);
        waitFor(() -> row((RecyclerView) maple.findViewById(R.id.mash), "Maple Supply List") != null);
        assertEquals("Maple Elementary School", maple.getTitle());
        assertEquals(4, SettingsManager.getInteger(Setting.LastResourcesOrgID, 0));
        // Back home, the Resources button opens the school shown last.
        waitFor(() -> button(home, "Resources") != null);
        button(home, "Resources").performClick();
        Resources again = open(home, Resources.class);
        waitFor(() -> row((RecyclerView) again.findViewById(R.id.mash), "Maple Supply List") != null);
        assertEquals("Maple Elementary School", again.getTitle());
    }

    // ---- the rules they rest on

    @Test
    public void aSingleOrgDirectoryGoesStraightToTheOrgOrItsPeople() throws Exception
    {
        SettingsManager.setJsonObject(Setting.DirectoryInfo, new JSONObject("{\"1\": {\"hasMultipleOrgs\": false, \"type\": \"ORG\", \"orgID\": 2}}"));
        Intent intent = new Intent().putExtra("extraID", 1).putExtra("title", "Staff");
        Directory directory = Robolectric.buildActivity(Directory.class, intent).setup().get();
        assertTrue(directory.isFinishing());
        Intent org = started(directory, OrganizationInfo.class);
        assertEquals(2, org.getIntExtra("orgID", 0));
        assertEquals(1, org.getIntExtra("directoryID", 0));
        OrganizationInfo info = Robolectric.buildActivity(OrganizationInfo.class, org).setup().get();
        waitFor(() -> row(info, "Phone") != null);
        assertEquals("Staff", info.getTitle());
        assertEquals("West County High School", row(info, "Name").get("line2"));

        SettingsManager.setJsonObject(Setting.DirectoryInfo, new JSONObject("{\"1\": {\"hasMultipleOrgs\": false, \"type\": \"DISTRICT\", \"orgID\": 4}}"));
        directory = Robolectric.buildActivity(Directory.class, intent).setup().get();
        OrganizationAccountList people = open(directory, OrganizationAccountList.class);
        waitFor(() -> row(people, "Brooks, Dana") != null);
        assertEquals("Principal", row(people, "Brooks, Dana").get("line2"));
    }

    @Test
    public void anOrgStatusChangeReloadsTheDirectoryAndTheOrgOnScreen() throws Exception
    {
        Directory directory = Robolectric.buildActivity(Directory.class, new Intent().putExtra("extraID", 1)).setup().get();
        waitFor(() -> row(list(directory), "Delayed") != null);
        OrganizationInfo info = Robolectric.buildActivity(OrganizationInfo.class, new Intent().putExtra("orgID", 5)).setup().get();
        waitFor(() -> row(info, "Status") != null);
        JSONObject data = sampleData();
        data.getJSONArray("organizations").getJSONObject(4).put("statusName", "Closed").put("statusDescription", "");
        restartServer(data);
        Organization.fetchAllFromServer();
        PLUtil.sendBroadcast("ORGS_UPDATED");
        waitFor(() -> row(list(directory), "Closed") != null);
        waitFor(() -> row(info, "Status").get("line2").toString().startsWith("Closed"));
    }

    @Test
    public void directorySearchMatchesOrgNamesLocallyAndAsksForTwoCharacters() throws Exception
    {
        Directory directory = Robolectric.buildActivity(Directory.class, new Intent().putExtra("extraID", 1)).setup().get();
        waitFor(() -> row(list(directory), "Elementary Schools") != null);
        search(directory, "o");
        waitFor(() -> row(list(directory), "Please enter at least 2 characters") != null);
        assertTrue(shown(list(directory)).contains("Oak Hill Elementary School"));
        search(directory, "oak");
        waitFor(() -> row(list(directory), "No results") != null);
        assertTrue(shown(list(directory)).startsWith("Elementary Schools\nOak Hill Elementary School\n"));
    }

    /** Robolectric's geocoder answers only the listener form; this one answers the app's blocking form. */
    @Implements(Geocoder.class)
    public static class ShadowBlockingGeocoder
    {
        static List<Address> found;

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults)
        {
            return found;
        }
    }

    @Test
    @Config(shadows = ShadowBlockingGeocoder.class)
    public void theSchoolFinderSearchesAnAddressFromTheGeocoder() throws Exception
    {
        Address oakHill = new Address(Locale.US);
        oakHill.setLatitude(39.94);
        oakHill.setLongitude(-75.59);
        ShadowBlockingGeocoder.found = Collections.singletonList(oakHill);
        SchoolFinder finder = fromHome("School Finder", SchoolFinder.class);
        ((SearchView) shadowOf(finder).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery("480 Oak Hill Road", true);
        waitFor(() -> row(list(finder), "Oak Hill Elementary School") != null);
        assertTrue(shown(list(finder)).endsWith("Elementary Schools\nOak Hill Elementary School\n480 Oak Hill Road\n"));
        assertFalse(shown(list(finder)).contains("Maple"));
        row(list(finder), "Oak Hill Elementary School").performClick();
        assertEquals(5, (int) ((Organization) started(finder, OrganizationInfo.class).getSerializableExtra("org")).getId());
    }

    @Test
    public void aTagPickedInSearchIsKeptForTheTypeAndAllClearsIt() throws Exception
    {
        BusinessTypes types = Robolectric.buildActivity(BusinessTypes.class).setup().get();
        waitFor(() -> row(list(types), "Restaurants") != null);
        search(types, "family");
        waitFor(() -> row(list(types), "Categories") != null);
        row(list(types), "Family").performClick();
        BusinessList family = open(types, BusinessList.class);
        waitFor(() -> row(list(family), "Wildcat Diner") != null);
        assertEquals("Restaurants - Family", family.getTitle());
        BusinessList again = Robolectric.buildActivity(BusinessList.class, new Intent().putExtra("businessTypeID", 1).putExtra("title", "Restaurants")).setup().get();
        assertEquals("Restaurants - Family", again.getTitle());
        waitFor(() -> shadowOf(again).getOptionsMenu().findItem(R.id.menu_switch).isVisible());
        shadowOf(again).clickMenuItem(R.id.menu_switch);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Restaurants", again.getTitle());
        assertEquals("", SettingsManager.getStringV(Setting.BusinessTagV, 1, null));
    }

    @Test
    public void placesSearchLoadsTheNextPageWhenScrolledToTheEnd() throws Exception
    {
        JSONObject data = sampleData();
        for (int i = 1; i <= 25; i++)
        {
            data.getJSONArray("businesses").put(new JSONObject().put("businessID", 900 + i).put("businessTypeID", 2)
                    .put("name", String.format(Locale.US, "Tutor %02d", i)).put("tags", new JSONArray()));
        }
        restartServer(data);
        BusinessTypes types = Robolectric.buildActivity(BusinessTypes.class).setup().get();
        waitFor(() -> row(list(types), "Restaurants") != null);
        search(types, "tutor");
        waitFor(() -> row(list(types), "Tutor 18") != null);
        assertNull(row(list(types), "Tutor 19"));
        list(types).scrollBy(0, 100);
        waitFor(() -> row(list(types), "Tutor 25") != null);
        assertEquals(1, shown(list(types)).split("Businesses\n", -1).length - 1);
    }

    @Test
    public void aResourcesOrgWithoutResourcesFallsBackToTheLoginOrg() throws Exception
    {
        SettingsManager.setInteger(Setting.LoginOrganization, 1);
        Resources resources = Robolectric.buildActivity(Resources.class, new Intent().putExtra(Resources.ORGANIZATION_ID_KEY, 2)).setup().get();
        waitFor(() -> row((RecyclerView) resources.findViewById(R.id.mash), "Student Handbook") != null);
        assertEquals("West County Area School District", resources.getTitle());
        assertEquals(1, SettingsManager.getInteger(Setting.LastResourcesOrgID, 0));
    }

    @Test
    public void theTipLineChooserFiltersAndReturnsTheChosenOrganization() throws Exception
    {
        TipLineOrgChooser chooser = Robolectric.buildActivity(TipLineOrgChooser.class, new Intent().putExtra("logo", R.drawable.ic_tipline)).setup().get();
        waitFor(() -> row(list(chooser), "Lincoln Middle School") != null);
        search(chooser, "oak");
        waitFor(() -> row(list(chooser), "Lincoln Middle School") == null);
        row(list(chooser), "Oak Hill Elementary School").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(5, shadowOf(chooser).getResultIntent().getIntExtra("orgID", 0));
        assertFalse(shown(list(chooser)).contains("Maple"));
    }

    @Test
    public void aDirectoryGroupWithoutOrganizationsIsLeftOut() throws Exception
    {
        JSONObject data = sampleData();
        data.getJSONArray("directories").getJSONObject(0).getJSONArray("orgGroups").put(new JSONObject().put("name", "New Schools"));
        restartServer(data);
        Directory directory = Robolectric.buildActivity(Directory.class, new Intent().putExtra("extraID", 1)).setup().get();
        waitFor(() -> row(list(directory), "Elementary Schools") != null);
        assertNull(row(list(directory), "New Schools"));
    }

    @Test
    public void placesSearchTextClearedBeforeItsSearchKeepsTheTypes() throws Exception
    {
        BusinessTypes types = Robolectric.buildActivity(BusinessTypes.class).setup().get();
        waitFor(() -> row(list(types), "Restaurants") != null);
        search(types, "pizza");
        search(types, "");
        Thread.sleep(1000);
        shadowOf(types.getMainLooper()).idle();
        assertEquals("Restaurants\nTutoring\n", shown(list(types)));
    }

    @Test
    @Config(shadows = ShadowBlockingGeocoder.class)
    public void aSchoolImageArrivingAfterANewSearchLeavesTheFinderRunning() throws Exception
    {
        try (ServerSocket images = new ServerSocket(0))
        {
            JSONObject data = sampleData();
            data.getJSONArray("organizations").getJSONObject(3).put("thumbnail", "http://127.0.0.1:" + images.getLocalPort() + "/maple.png");
            restartServer(data);
            Organization.fetchAllFromServer();
            waitFor(() -> DatabaseUtil.queryForId(Organization.class, 4) != null);
            Address oakHill = new Address(Locale.US);
            oakHill.setLatitude(39.94);
            oakHill.setLongitude(-75.59);
            ShadowBlockingGeocoder.found = Collections.singletonList(oakHill);
            shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            SchoolFinder finder = Robolectric.buildActivity(SchoolFinder.class).setup().get();
            Location here = new Location(LocationManager.NETWORK_PROVIDER);
            here.setLatitude(39.97);
            here.setLongitude(-75.62);
            shadowOf(locationManager()).simulateLocation(here);
            waitFor(() -> map(finder).getMarkers().size() == 3);
            for (Marker m : map(finder).getMarkers().toArray(new Marker[0]))
            {
                if ("Maple Elementary School".equals(m.getTitle()))
                {
                    m.showInfoWindow();
                }
            }
            ImageView image = (ImageView) finder.findViewById(R.id.popup_image);
            Drawable placeholder = image.getDrawable();
            // A new search replaces Maple's marker while its image is still on its way.
            ((SearchView) shadowOf(finder).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery("480 Oak Hill Road", true);
            waitFor(() -> map(finder).getMarkers().stream().anyMatch(m -> "Oak Hill Elementary School".equals(m.getTitle())));
            try (Socket answer = images.accept())
            {
                BufferedReader request = new BufferedReader(new InputStreamReader(answer.getInputStream(), StandardCharsets.UTF_8));
                for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine())
                {
                }
                byte[] png = Files.readAllBytes(new File(new File(System.getProperty("server.data")).getParentFile(), "files/school.png").toPath());
                answer.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                answer.getOutputStream().write(png);
            }
            waitFor(() -> image.getDrawable() != placeholder);
        }
    }

    @Test
    public void resourcesLoadWhileTheServerDoesNotAnswer() throws Exception
    {
        Organization.fetchAllFromServer();
        waitFor(() -> DatabaseUtil.queryForId(Organization.class, 4) != null);
        SettingsManager.setIntegerList(Setting.OrgsWithResources, Collections.singletonList(4));
        Resources resources;
        try (ServerSocket silent = new ServerSocket(0))
        {
            // A server that takes requests and does not answer: the schools with resources stay loading.
            SettingsManager.setString(Setting.VirtualHost, "127.0.0.1:" + silent.getLocalPort());
            resources = Robolectric.buildActivity(Resources.class).setup().get();
            shadowOf(resources).clickMenuItem(R.id.menu_settings);
            Intent choose = shadowOf(resources).peekNextStartedActivity();
            OrgChooser chooser = open(resources, OrgChooser.class);
            waitFor(() -> row(list(chooser), "Maple Elementary School") != null);
            row(list(chooser), "Maple Elementary School").performClick();
            shadowOf(resources).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
            assertEquals(4, started(resources, HomeScreen.class).getIntExtra(Resources.ORGANIZATION_ID_KEY, 0));
        }
        // Its requests fail once it is gone: the schools known before still load.
        waitFor(() -> "Maple Elementary School".equals(resources.getTitle()));
    }
}
