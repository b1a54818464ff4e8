/*
 * Robolectric tests that open the media, flyers and marketplace screens against the local test
 * server from ServerTestBase and check their rows, taps, share and view intents, paging, failed
 * pages, broadcasts and list/grid switching. homeButton and fromHome drive the home screen to
 * start a screen, rows, row and bindLast read or force-bind RecyclerView rows, and
 * startServerWithEntries restarts the server on padded sample data. Each test sets its
 * SettingsManager selection before opening the screen. Row counts are always read through
 * android.R.id.list's adapter, even where the grid is the view on show.
 */
package com.melnofen.community.wcasd;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import net.dorrilin.common.ServerTestBase;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 28-31: community media, flyers and the marketplace, opened from the home screen.
 */
public class MediaFlyersMarketplaceTest extends ServerTestBase
{
    /**
     * Starts the home screen, clicks the button with the label and returns the intent it starts.
     */
    static Intent homeButton(String label) throws Exception
    {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // button() returns null until the labelled button exists, so the wait keeps the click from
        // failing on null; it also holds until the FEEDS resource for "youtube" is no longer
        // stale.
        waitFor(() -> HomeScreenTest.button(home, label) != null && !PLUtil.isResourceStale(PLUtil.Resource.FEEDS, "youtube"));
        HomeScreenTest.button(home, label).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so each started activity
        // can be read only once.
        return shadowOf(home).getNextStartedActivity();
    }

    static <T extends Activity> T fromHome(Class<T> type, String label) throws Exception
    {
        Intent intent = homeButton(label);
        // Checks the target class before building, so a button that opens the wrong screen fails
        // here with a clear message rather than later.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume and makes it visible, so its
        // views and first load are in place when it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the menu item as the action bar would, with the intent the screen gave it. */
    static void menu(Activity activity, int id)
    {
        RoboMenu menu = new RoboMenu(activity);
        // The menu must be filled by the screen itself first; findItem gives null for an id it did
        // not inflate.
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
        // Idling the main looper runs work the item handler posted, so any activity it starts is
        // queued before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int rows(Activity activity, int id)
    {
        RecyclerView list = (RecyclerView) activity.findViewById(id);
        // The adapter may not be set before the first load, so this gives 0 instead of throwing
        // and waitFor can poll it from the start.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static View row(Activity activity, int id, int position) throws Exception
    {
        RecyclerView list = (RecyclerView) activity.findViewById(id);
        // scrollToPosition only asks for a layout, so the holder exists only after the wait below;
        // a position past the end is never bound and the wait does not succeed.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Binds the list's last row, as scrolling to the end does. */
    @SuppressWarnings("unchecked")
    private static void bindLast(Activity activity, int id)
    {
        RecyclerView list = (RecyclerView) activity.findViewById(id);
        RecyclerView.Adapter adapter = list.getAdapter();
        // With 10 rows last is 9; an empty adapter would give -1.
        int last = adapter.getItemCount() - 1;
        // A fresh holder of the last row's view type is created and bound directly, with no layout
        // pass, which runs the same binding code a real scroll to the end would.
        adapter.bindViewHolder(adapter.createViewHolder(list, adapter.getItemViewType(last)), last);
    }

    @Test
    public void mediaIsBrowsedSharedAndOpened() throws Exception
    {
        SettingsManager.setIntegerSet(Setting.MediaSourcesSelected, new HashSet<>(Arrays.asList(1, 2, 3)));
        Media media = fromHome(Media.class, "Media");
        // Sources 1, 2 and 3 give five rows in the sample data.
        waitFor(() -> rows(media, android.R.id.list) == 5);
        View first = row(media, android.R.id.list, 0);
        assertEquals("Opening night in the gym", ((TextView) first.findViewById(R.id.description)).getText().toString());
        first.findViewById(R.id.share_image).performClick();
        // The share tap starts a chooser, and the text is checked on the intent wrapped in its
        // EXTRA_INTENT.
        Intent share = shadowOf(media).getNextStartedActivity();
        assertEquals("https://wchs.wcasd.example/photos/504", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        first.findViewById(R.id.media_image).performClick();
        Intent view = shadowOf(media).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The image link is checked against host(), the local server, so the expected URL follows
        // the port the server was given.
        assertEquals(host() + "/files/photo.png", view.getDataString());
        menu(media, R.id.ab_settings);
        Intent settings = shadowOf(media).getNextStartedActivity();
        assertEquals(SourceSelection.class.getName(), settings.getComponent().getClassName());
        // Settings opens SourceSelection limited to the one source type of this screen.
        assertEquals(Arrays.asList("MEDIA"), settings.getStringArrayListExtra("types"));
    }

    @Test
    public void flyersAreBrowsedInAGridAndOneOpened() throws Exception
    {
        SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, new HashSet<>(Arrays.asList(1, 2, 4)));
        Flyers flyers = fromHome(Flyers.class, "Flyers");
        waitFor(() -> rows(flyers, android.R.id.list) == 3);
        // The list stays hidden while the grid shows the flyers, yet the row count is still read
        // from the list's adapter.
        assertEquals(View.GONE, flyers.findViewById(android.R.id.list).getVisibility());
        View first = row(flyers, R.id.grid, 0);
        assertEquals("Winter Concert", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        first.performClick();
        Intent detail = shadowOf(flyers).getNextStartedActivity();
        assertEquals(FlyerDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(host() + "/files/flyer.pdf", detail.getStringExtra("pdfUrl"));
        assertEquals("https://maple.wcasd.example/concert", detail.getStringExtra("websiteUrl"));
        // A flyer without a registration link passes an empty string rather than null.
        assertEquals("", detail.getStringExtra("registrationUrl"));
        menu(flyers, R.id.ab_settings);
        assertEquals(Arrays.asList("FLYERS"), shadowOf(flyers).getNextStartedActivity().getStringArrayListExtra("types"));
    }

    @Test
    public void aFlyerShowsItsPdfAndOffersRegistrationAndSharing() throws Exception
    {
        SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, new HashSet<>(Arrays.asList(1)));
        Flyers flyers = fromHome(Flyers.class, "Flyers");
        waitFor(() -> rows(flyers, android.R.id.list) == 1);
        row(flyers, R.id.grid, 0).performClick();
        // The controller is kept so the screen can be recreated at the end of the test.
        ActivityController<FlyerDetail> shown = Robolectric.buildActivity(FlyerDetail.class, shadowOf(flyers).getNextStartedActivity()).setup();
        FlyerDetail detail = shown.get();
        WebView web = (WebView) ((ViewGroup) detail.findViewById(R.id.root)).getChildAt(0);
        String pdf = host() + "/files/flyer.pdf";
        // Waits until the page's WebView has loaded the viewer URL that FlyerDetail builds for the
        // PDF.
        waitFor(() -> FlyerDetail.getGoogleDocViewerUrl(pdf).equals(shadowOf(web).getLastLoadedUrl()));
        RoboMenu menu = new RoboMenu(detail);
        detail.onCreateOptionsMenu(menu);
        // The register item uses an action view, so it is clicked as a view instead of being
        // selected through onOptionsItemSelected.
        View link = menu.findItem(R.id.menu_link).getActionView();
        assertEquals(detail.getString(R.string.flyer_register), ((TextView) link.findViewById(R.id.action_title)).getText().toString());
        link.performClick();
        assertEquals("https://wcasd.example/soccer/register", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.onOptionsItemSelected(menu.findItem(R.id.menu_share));
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(pdf, share.getStringExtra(Intent.EXTRA_TEXT));

        // After recreation exactly one fragment is expected, not a second copy, and its new
        // WebView must load the PDF again.
        shown.recreate();
        assertEquals(1, shown.get().getSupportFragmentManager().getFragments().size());
        WebView turned = (WebView) ((ViewGroup) shown.get().findViewById(R.id.root)).getChildAt(0);
        waitFor(() -> FlyerDetail.getGoogleDocViewerUrl(pdf).equals(shadowOf(turned).getLastLoadedUrl()));
    }

    @Test
    public void aMarketplaceItemOpensThroughTheSignOnRedirectWhenLoggedIn() throws Exception
    {
        PLUtil.setAuthToken("tok-parent-101");
        // With a token and account id set, a tap opens a sign-on URL on the local server instead
        // of the item's page.
        PLUtil.setMyAccountID(101);
        SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, new HashSet<>(Arrays.asList(2, 4)));
        Marketplace market = fromHome(Marketplace.class, "Pay Fees");
        waitFor(() -> rows(market, android.R.id.list) == 3);
        View first = row(market, android.R.id.list, 0);
        assertEquals("Yearbook 2027", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("$45.00", ((TextView) first.findViewById(R.id.price)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.info).getVisibility());
        first.performClick();
        HttpURLConnection sso = (HttpURLConnection) new URL(shadowOf(market).getNextStartedActivity().getDataString()).openConnection();
        // Redirects are not followed so that the 302 and its Location header can be read from the
        // response.
        sso.setInstanceFollowRedirects(false);
        // A five-second read timeout stops a stalled server from hanging the test.
        sso.setReadTimeout(5000);
        assertEquals(302, sso.getResponseCode());
        assertEquals("https://pay.wcasd.example/items/701", sso.getHeaderField("Location"));
        // With the token cleared, the same tap opens the item's page directly.
        PLUtil.setAuthToken(null);
        first.performClick();
        assertEquals("https://pay.wcasd.example/items/701", shadowOf(market).getNextStartedActivity().getDataString());
        menu(market, R.id.ab_settings);
        assertEquals(Arrays.asList("MARKETPLACE"), shadowOf(market).getNextStartedActivity().getStringArrayListExtra("types"));
    }

    /**
     * Restarts the server on a copy of the sample district whose list is filled up to count
     * entries with copies of its first.
     */
    private void startServerWithEntries(String list, int count) throws Exception
    {
        JSONObject data = sampleData();
        JSONArray entries = data.getJSONArray(list);
        // When the list already has count entries or more, nothing is added; an empty list makes
        // getJSONObject(0) throw.
        for (int i = entries.length(); i < count; i++)
        {
            // The toString round trip copies the first entry, and the new id keeps each copy
            // distinct; with five entries and count 60, ids 9005 to 9059 are added.
            entries.put(new JSONObject(entries.getJSONObject(0).toString()).put("id", 9000 + i));
        }
        restartServer(data);
    }

    @Test
    public void reachingTheEndLoadsTheNextPageUntilTheServerHasNoMore() throws Exception
    {
        startServerWithEntries("media", 60);
        SettingsManager.setIntegerSet(Setting.MediaSourcesSelected, new HashSet<>(Arrays.asList(1, 2, 3)));
        Media media = fromHome(Media.class, "Media");
        // Media pages hold 50 rows, so with 60 entries the first page stops at 50.
        waitFor(() -> rows(media, android.R.id.list) == 50);
        // Binding row 49 reaches the end of the first page, which asks for the next one and brings
        // the total to 60.
        row(media, android.R.id.list, 49);
        waitFor(() -> rows(media, android.R.id.list) == 60);
        row(media, android.R.id.list, 59);
        // Once the server has nothing more, the loading bar stays hidden after the last row is
        // bound.
        assertEquals(View.GONE, media.findViewById(R.id.loading_bar).getVisibility());

        startServerWithEntries("flyers", 12);
        SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, new HashSet<>(Arrays.asList(1, 2, 4)));
        Flyers flyers = fromHome(Flyers.class, "Flyers");
        // Flyers come ten at a time, so 12 entries give 10 rows and then 12.
        waitFor(() -> rows(flyers, android.R.id.list) == 10);
        row(flyers, R.id.grid, ((RecyclerView) flyers.findViewById(R.id.grid)).getAdapter().getItemCount() - 1);
        waitFor(() -> rows(flyers, android.R.id.list) == 12);
        assertEquals("Winter Concert", ((TextView) row(flyers, R.id.grid, 0).findViewById(android.R.id.text1)).getText().toString());
    }

    /** Opens Media on 60 entries of three sources and waits until its first page of 50 shows. */
    private Media mediaWithItsFirstPageShown() throws Exception
    {
        startServerWithEntries("media", 60);
        SettingsManager.setIntegerSet(Setting.MediaSourcesSelected, new HashSet<>(Arrays.asList(1, 2, 3)));
        // Built directly rather than from the home screen, so no home screen load runs first.
        Media media = Robolectric.buildActivity(Media.class).setup().get();
        waitFor(() -> rows(media, android.R.id.list) == 50);
        return media;
    }

    /** Asks for the next page with the server down, and waits until the screen has taken the failure. */
    private void failNextPage(Activity activity, int id) throws Exception
    {
        // With the server stopped, the page request started by the forced bind has to fail.
        server.stop();
        bindLast(activity, id);
        // The loading bar hiding is the sign that the screen has handled the failed request.
        waitFor(() -> activity.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
    }

    @Test
    public void aLaterPageThatFailsOrComesBackEmptyKeepsTheRowsShown() throws Exception
    {
        startServerWithEntries("flyers", 12);
        SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, new HashSet<>(Arrays.asList(1, 2, 4)));
        Flyers flyers = Robolectric.buildActivity(Flyers.class).setup().get();
        waitFor(() -> rows(flyers, android.R.id.list) == 10);
        failNextPage(flyers, R.id.grid);
        // The flipper stays on child 0, so a failed later page does not swap out the rows already
        // shown.
        assertEquals(0, ((ViewFlipper) flyers.findViewById(R.id.flipper)).getDisplayedChild());
        // The plain sample data holds only three flyers, so the next page comes back empty.
        restartServer(sampleData());
        bindLast(flyers, R.id.grid);
        waitFor(() -> flyers.findViewById(R.id.loading_bar).getVisibility() == View.GONE);
        assertEquals(0, ((ViewFlipper) flyers.findViewById(R.id.flipper)).getDisplayedChild());
        // Neither the failure nor the empty page changes the ten rows already shown.
        assertEquals(10, rows(flyers, android.R.id.list));

        startServerWithEntries("marketplace", 12);
        SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, new HashSet<>(Arrays.asList(2, 4)));
        Marketplace market = Robolectric.buildActivity(Marketplace.class).setup().get();
        waitFor(() -> rows(market, android.R.id.list) == 10);
        failNextPage(market, android.R.id.list);
        assertEquals(10, rows(market, android.R.id.list));
        // The server is back with 12 entries, so asking again from the last row succeeds and
        // reaches 12 rows.
        startServerWithEntries("marketplace", 12);
        bindLast(market, android.R.id.list);
        waitFor(() -> rows(market, android.R.id.list) == 12);

        Media media = mediaWithItsFirstPageShown();
        failNextPage(media, android.R.id.list);
        assertEquals(View.VISIBLE, media.findViewById(R.id.image_layout).getVisibility());
    }

    @Test
    public void aSourceChangeAtTheEndOfTheMediaShowsOnlyTheNewSources() throws Exception
    {
        Media media = mediaWithItsFirstPageShown();
        SettingsManager.setIntegerSet(Setting.MediaSourcesSelected, new HashSet<>(Arrays.asList(3)));
        // sendBroadcastSync delivers the change before the next line runs, so the bind below
        // happens after the screen has taken it.
        LocalBroadcastManager.getInstance(media).sendBroadcastSync(new Intent("BROADCAST_MEDIA_CHANGED"));
        // The forced bind asks for a page at the end of the old list while the sources have
        // changed.
        bindLast(media, android.R.id.list);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits both for the AsyncTask pool to go idle and for the single row that source 3 gives,
        // so no request is still running.
        waitFor(() -> pool.getActiveCount() == 0 && rows(media, android.R.id.list) == 1);
        // Idling and checking again makes sure a late result posted to the main thread does not
        // add rows back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(media, android.R.id.list));
    }

    @Test
    public void aClosedMarketplaceOrFlyersScreenNoLongerFollowsSchoolChanges() throws Exception
    {
        ActivityController<Marketplace> market = Robolectric.buildActivity(Marketplace.class).setup();
        ActivityController<Flyers> flyers = Robolectric.buildActivity(Flyers.class).setup();
        // Both screens are taken through destroy before the settings change and the broadcasts are
        // sent.
        market.pause().stop().destroy();
        flyers.pause().stop().destroy();
        SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, new HashSet<>(Arrays.asList(2)));
        SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, new HashSet<>(Arrays.asList(1)));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.sendBroadcastSync(new Intent("BROADCAST_MARKETPLACE_CHANGED"));
        broadcasts.sendBroadcastSync(new Intent("BROADCAST_FLYER_CHANGED"));
        // The unchanged overlay and flipper show that the destroyed screens did not react to the
        // change broadcasts.
        assertEquals(View.GONE, market.get().findViewById(R.id.loading_overlay).getVisibility());
        assertEquals(1, ((ViewFlipper) flyers.get().findViewById(R.id.flipper)).getDisplayedChild());
    }

    @Test
    public void switchingBetweenListAndGridKeepsThePlaceAndIsRemembered() throws Exception
    {
        SettingsManager.setIntegerSet(Setting.MediaSourcesSelected, new HashSet<>(Arrays.asList(1, 2, 3)));
        Media media = fromHome(Media.class, "Media");
        waitFor(() -> rows(media, android.R.id.list) == 5);
        assertEquals(View.GONE, media.findViewById(R.id.grid).getVisibility());
        // ab_switch turns the media list into the grid and stores MediaGridView as true.
        menu(media, R.id.ab_switch);
        assertEquals(View.VISIBLE, media.findViewById(R.id.grid).getVisibility());
        assertEquals(View.GONE, media.findViewById(android.R.id.list).getVisibility());
        assertTrue(SettingsManager.getBoolean(Setting.MediaGridView, false));
        // Tapping a grid tile brings the list back into view.
        row(media, R.id.grid, 3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, media.findViewById(android.R.id.list).getVisibility());
        // Back returns from the list to the grid instead of finishing the screen.
        media.onBackPressed();
        assertEquals(View.VISIBLE, media.findViewById(R.id.grid).getVisibility());
        assertTrue(!media.isFinishing());

        SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, new HashSet<>(Arrays.asList(1, 2, 4)));
        Flyers flyers = fromHome(Flyers.class, "Flyers");
        waitFor(() -> rows(flyers, android.R.id.list) == 3);
        // Flyers start in the grid, so this switch shows the list.
        menu(flyers, R.id.ab_switch);
        assertEquals(View.VISIBLE, flyers.findViewById(android.R.id.list).getVisibility());
        // A new Flyers screen opens in the list, which shows the choice was stored.
        Flyers again = fromHome(Flyers.class, "Flyers");
        waitFor(() -> rows(again, android.R.id.list) == 3);
        assertEquals(View.VISIBLE, again.findViewById(android.R.id.list).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.grid).getVisibility());
    }

    private String host()
    {
        // The app's URLs on the local server are compared against this loopback host and the
        // server's port.
        return "http://127.0.0.1:" + server.port();
    }
}
