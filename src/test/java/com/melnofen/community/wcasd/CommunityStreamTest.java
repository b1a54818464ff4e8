/*
 * Robolectric tests of the community stream, launched with the Intent the home screen's "Stream"
 * button starts and served by the test server that ServerTestBase provides. Tests first store the
 * sources to follow through SettingsManager, then open the stream and read each card by laying out
 * the RecyclerView and gathering the visible text of its view tree. Taps on card views are checked
 * through the Intent the stream starts next. The fields streamController, stream and list are
 * shared by the helpers, so any test that builds the activity itself has to reassign them before
 * calling a card helper.
 */
package com.melnofen.community.wcasd;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PDFViewer;
import net.dorrilin.common.ServerTestBase;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.StreamItem;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 8-10: the community stream opened from the home screen, its cards and its sources.
 */
public class CommunityStreamTest extends ServerTestBase
{
    /**
     * Kept so a test can pause and resume the same stream activity around another screen, as the
     * settings test does.
     */
    private ActivityController<CommunityStream> streamController;
    private CommunityStream stream;
    /**
     * The stream's RecyclerView at android.R.id.list; every card helper reads positions and
     * holders from it.
     */
    private RecyclerView list;

    /**
     * Replaces the stored set for the setting with exactly these ids; duplicates collapse in the
     * HashSet, and passing no ids stores an empty set.
     */
    static void follow(Setting setting, Integer... ids)
    {
        SettingsManager.setIntegerSet(setting, new HashSet<>(Arrays.asList(ids)));
    }

    /**
     * setup() runs create, start and resume; the wait for more than one grid child keeps a later
     * label lookup from running against a grid that is still loading.
     */
    static HomeScreen home() throws Exception
    {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        waitFor(() -> ((ViewGroup) home.findViewById(R.id.home_grid)).getChildCount() > 1);
        return home;
    }

    /**
     * getNextStartedActivity removes the Intent from the shadow's queue, so each call returns only
     * what this click started, or null if it started nothing.
     */
    static Intent click(HomeScreen home, String label)
    {
        HomeScreenTest.button(home, label).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * The stream gets the extras of a real launch because it is built from the button's Intent;
     * the wait needs both a first item and a hidden loading overlay, so cards are read only after
     * loading ends.
     */
    private void openStream() throws Exception
    {
        streamController = Robolectric.buildActivity(CommunityStream.class, click(home(), "Stream")).setup();
        stream = streamController.get();
        list = (RecyclerView) stream.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() > 0 && stream.findViewById(R.id.loading_overlay).getVisibility() != View.VISIBLE);
    }

    /**
     * Depth-first, so texts come in view-tree order; visibility is checked only on the TextView
     * itself, so children of a hidden ViewGroup are still visited, and for a non-ViewGroup the
     * loop runs zero times.
     */
    private static void texts(View v, List<String> out)
    {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0)
        {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * A RecyclerView creates holders only for positions that are laid out, so the list is scrolled
     * and then measured and laid out at a fixed 480 by 800 before the holder is looked up; without
     * this the lookup returns null and the call fails.
     */
    private View card(int position)
    {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> cardTexts(int position)
    {
        List<String> out = new ArrayList<>();
        texts(card(position), out);
        return out;
    }

    /**
     * One string per adapter position with the card's texts joined by "|", so a card showing
     * "Wildcat Diner", "Sponsor" and more becomes "Wildcat Diner|Sponsor|…", which tests match by
     * prefix or substring.
     */
    private List<String> allCards()
    {
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
        {
            cards.add(String.join("|", cardTexts(i)));
        }
        return cards;
    }

    /**
     * Uses List.contains, so the text must equal one whole TextView's text, not part of one; the
     * first matching position wins and its view is returned after laying it out again.
     */
    private View card(String text)
    {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
        {
            if (cardTexts(i).contains(text))
            {
                return card(i);
            }
        }
        throw new AssertionError("No card with " + text);
    }

    /** Taps the view of the card showing the text and returns the screen it starts. */
    private Intent tap(String text, int viewID)
    {
        card(text).findViewById(viewID).performClick();
        // Because the queue entry is consumed, taps made one after another each see only their own
        // Intent.
        return shadowOf(stream).getNextStartedActivity();
    }

    /**
     * News 1–3, sports 4–5, calendars 1–3 and flyer organizations 1, 2 and 4, the set several
     * tests expect to find cards from.
     */
    private static void chooseSources()
    {
        follow(Setting.NewsSelected, 1, 2, 3);
        follow(Setting.SportsSelected, 4, 5);
        SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "", new HashSet<>(Arrays.asList(1, 2, 3)));
        follow(Setting.FlyerOrgIDs, 1, 2, 4);
    }

    @Test
    public void theStreamShowsTheChosenSourcesPageByPageWithAds() throws Exception
    {
        chooseSources();
        openStream();
        List<String> first = allCards();
        // The first page holds 25 cards, with sponsor cards at positions 5 and 11; the
        // kindergarten item is absent until a later page loads.
        assertEquals(25, first.size());
        assertTrue(first.get(5).startsWith("Maple Street Pizza|Sponsor|") || first.get(5).startsWith("Wildcat Diner|Sponsor|"));
        assertTrue(first.get(11).contains("|Sponsor|"));
        assertTrue(first.stream().anyMatch(c -> c.startsWith("Oak Hill Elementary School|") && c.contains("|Delayed|Two-hour delay")));
        assertFalse(first.stream().anyMatch(c -> c.contains("Kindergarten registration now open")));

        // Waiting for 27 items waits for the next page to be added to the same adapter.
        waitFor(() -> list.getAdapter().getItemCount() == 27);
        List<String> all = allCards();
        // Sponsor cards are removed before the check, so only real items are required to be unique
        // across both pages; the size of the set equals the size of the list only if no card text
        // repeats.
        all.removeIf(c -> c.contains("|Sponsor|"));
        assertEquals(all.size(), new HashSet<>(all).size());
        // The kindergarten item is the last real card, so the later page is appended after the
        // first one.
        assertTrue(all.get(all.size() - 1).contains("Kindergarten registration now open"));
        assertEquals(1, all.stream().filter(c -> c.contains("Listening tour dates announced")).count());
    }

    @Test
    public void publicCardsOpenTheirDetail() throws Exception
    {
        chooseSources();
        follow(Setting.InboxFollowing, 1, 5);
        // Opens the source selection limited to menus, waits until the school row reports "0 of 1
        // selected", then taps the school and its lunch menu so the stream also shows a lunch
        // card.
        ActivityController<SourceSelection> menus = SourceSelectionTest.open(new Intent().putStringArrayListExtra("types",
            PLUtil.enumNames(SourceSelection.SourceType.MENUS)));
        waitFor(() -> SourceSelectionTest.secondLine(menus.get(), "West County High School").equals("0 of 1 selected"));
        SourceSelectionTest.tapRow(menus.get(), "West County High School");
        SourceSelectionTest.tapRow(menus.get(), "WCHS Lunch");
        // The selection screen is paused before the stream opens, as a user leaving it would.
        menus.pause();
        openStream();

        Intent article = tap("Board approves new school calendar", R.id.card_header);
        assertEquals(ArticleViewPager.class.getName(), article.getComponent().getClassName());
        assertEquals(1001, article.getIntExtra("entryID", 0));
        // The article pager is built only after feed 1 is stored, so its options menu has content
        // to share.
        waitFor(() -> DatabaseUtil.queryForId(Feed.class, 1) != null);
        ArticleViewPager articles = Robolectric.buildActivity(ArticleViewPager.class, article).setup().get();
        waitFor(() -> shadowOf(articles).getOptionsMenu().findItem(R.id.menu_share) != null);

        // The flyer header opens its detail with the site URL, while the link button starts an
        // Intent that carries the same URL as its data.
        Intent flyer = tap("Website", R.id.card_header);
        assertEquals(FlyerDetail.class.getName(), flyer.getComponent().getClassName());
        assertEquals("https://maple.wcasd.example/concert", flyer.getStringExtra("websiteUrl"));
        assertEquals("https://maple.wcasd.example/concert", tap("Website", R.id.stream_flyer_link).getDataString());

        Intent status = tap("Delayed", R.id.stream_org_status_more);
        assertEquals(OrganizationInfo.class.getName(), status.getComponent().getClassName());
        assertEquals(1, status.getIntExtra("directoryID", 0));

        Intent event = tap("School Board Meeting", R.id.card_header);
        assertEquals(CalendarEventDetail.class.getName(), event.getComponent().getClassName());
        assertEquals("e101", event.getStringExtra("eventID"));
        // The detail is built only after event e101 is stored; a detail that is not finishing and
        // shows the event's title proves it found that event.
        waitFor(() -> !DatabaseUtil.getCalendarEvents(Collections.singleton("e101")).isEmpty());
        CalendarEventDetail detail = Robolectric.buildActivity(CalendarEventDetail.class, event).setup().get();
        assertFalse(detail.isFinishing());
        assertEquals("School Board Meeting", detail.getTitle().toString());
        assertEquals(Intent.ACTION_CHOOSER, tap("School Board Meeting", R.id.stream_calendar_add_button).getAction());

        // Looks the card up again by position to get its texts in order; index 3 is where the
        // message body is expected.
        List<String> message = cardTexts(list.getChildAdapterPosition(card("Two-hour delay at Oak Hill today")));
        assertTrue(message.contains("Audio (0:01)"));
        assertTrue(message.get(3).startsWith("Oak Hill Elementary opens two hours late today"));
        // Every media source reports 1500 ms with no preparation delay, so tapping the audio row
        // can open the playback dialog without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        card("Two-hour delay at Oak Hill today").findViewById(R.id.stream_message_audio_row).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.progress_text_total) != null);

        Intent menu = tap("Lunch", R.id.card_header);
        assertEquals(CustomLink.class.getName(), menu.getComponent().getClassName());
        assertTrue(menu.getStringExtra("url").startsWith("https://menus.wcasd.example/wchs/20"));

        Intent ad = tap("Sponsor", R.id.card_header);
        assertEquals(CustomLink.class.getName(), ad.getComponent().getClassName());
        // Either sponsor may fill a slot, so the URL is matched against both.
        assertTrue(ad.getStringExtra("url").matches("https://(diner|pizza).wcasd.example"));
        Intent visit = tap("Sponsor", R.id.stream_ad_visit_button);
        assertEquals("Sponsor", visit.getStringExtra("title"));
    }

    @Test
    public void privateCardsOpenTheMessageTheAttachmentAndTheAlert() throws Exception
    {
        // The token brings in private items: inbox messages, alerts and the marketplace item for
        // organization 2.
        net.dorrilin.common.PLUtil.setAuthToken("tok-parent-101");
        follow(Setting.MarketplaceOrgIDs, 2);
        openStream();

        Intent message = tap("Field trip permission slip", R.id.card_header);
        assertEquals(MessageViewPager.class.getName(), message.getComponent().getClassName());
        assertEquals(3, message.getIntExtra("id", 0));
        // The attachment list is a nested RecyclerView that needs its own measure and layout
        // before child 0 exists to be clicked.
        RecyclerView attachments = (RecyclerView) card("Field trip permission slip").findViewById(R.id.stream_message_attachments);
        attachments.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        attachments.layout(0, 0, 480, 400);
        attachments.getChildAt(0).performClick();
        Intent pdf = shadowOf(stream).getNextStartedActivity();
        assertEquals(PDFViewer.class.getName(), pdf.getComponent().getClassName());

        Intent alert = tap("Missing assignment", R.id.card_header);
        assertEquals(net.dorrilin.common.AccountAssignment.class.getName(), alert.getComponent().getClassName());
        assertEquals(Intent.ACTION_SENDTO, tap("Missing assignment", R.id.stream_alert_action_button).getAction());

        Intent pay = tap("Yearbook 2027", R.id.top_row);
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertTrue(pay.getDataString().contains("schoolpaySsoRedirect"));

        // Message 3 must be stored before the pager opens it; trashing it and passing the pager's
        // result back to the stream, matched to the Intent that started it, must drop the card.
        waitFor(() -> DatabaseUtil.queryForId(InboxMessage.class, 3) != null);
        MessageViewPager pager = Robolectric.buildActivity(MessageViewPager.class, message).setup().get();
        assertEquals("Field trip permission slip", InboxTest.text(InboxTest.page(pager), R.id.message_subject));
        shadowOf(pager).clickMenuItem(R.id.ab_trash);
        InboxTest.confirm();
        shadowOf(stream).receiveResult(message, Activity.RESULT_OK, shadowOf(pager).getResultIntent());
        assertFalse(allCards().stream().anyMatch(c -> c.contains("Field trip permission slip")));
    }

    @Test
    public void theSettingsButtonChoosesTheStreamsSourcesAndTheStreamFollows() throws Exception
    {
        openStream();
        assertFalse(allCards().stream().anyMatch(c -> c.contains("Lincoln book fair opens next week")));
        Menu menu = new RoboMenu(stream);
        // The menu is built by hand with RoboMenu, and the settings item is selected directly on
        // the activity.
        stream.onCreateOptionsMenu(menu);
        stream.onOptionsItemSelected(menu.findItem(R.id.ab_settings));
        Intent intent = shadowOf(stream).getNextStartedActivity();
        // The settings screen is asked for eight source types and told it is choosing for the
        // stream.
        assertEquals(8, intent.getStringArrayListExtra("types").size());
        assertTrue(intent.getBooleanExtra("forStream", false));

        ActivityController<SourceSelection> selection = SourceSelectionTest.open(intent);
        waitFor(() -> SourceSelectionTest.secondLine(selection.get(), "Lincoln Middle School").endsWith("selected"));
        SourceSelectionTest.tapRow(selection.get(), "Lincoln Middle School");
        SourceSelectionTest.tapRow(selection.get(), "Lincoln Middle News");
        // Pausing the stream and then the selection, idling the main looper to run posted work,
        // and resuming the stream must make the stream reload with the Lincoln news source.
        streamController.pause();
        selection.pause();
        shadowOf(Looper.getMainLooper()).idle();
        streamController.resume();
        waitFor(() -> stream.findViewById(R.id.loading_overlay).getVisibility() != View.VISIBLE);
        assertTrue(allCards().stream().anyMatch(c -> c.contains("Lincoln book fair opens next week")));
    }

    @Test
    public void deletedMessagesLeaveTheStream() throws Exception
    {
        openStream();
        assertTrue(allCards().stream().anyMatch(c -> c.contains("Winter break reminder")));
        // The message is deleted straight from the database while the stream stays open, so the
        // card has to go without the stream being reopened.
        DatabaseUtil.deleteInboxMessages(2);
        waitFor(() -> allCards().stream().noneMatch(c -> c.contains("Winter break reminder")));
    }

    @Test
    public void protectedSourceTypesAreLeftOutUntilLoggedIn() throws Exception
    {
        // With news protected, a logged-out stream leaves out the news source but keeps sports;
        // reopening after login brings the news back.
        startServerWithSettings("ProtectedSourceTypes", new JSONArray(Arrays.asList("NEWS")));
        chooseSources();
        openStream();
        assertFalse(allCards().stream().anyMatch(c -> c.contains("Board approves new school calendar")));
        assertTrue(allCards().stream().anyMatch(c -> c.contains("Wildcats 58, Eagles 51")));

        net.dorrilin.common.PLUtil.setAuthToken("tok-parent-101");
        openStream();
        assertTrue(allCards().stream().anyMatch(c -> c.contains("Board approves new school calendar")));
    }

    @Test
    public void theStoredStreamShowsFirstWithoutPrivateItemsWhenLoggedOut() throws Exception
    {
        net.dorrilin.common.PLUtil.setAuthToken("tok-parent-101");
        chooseSources();
        openStream();
        assertTrue(allCards().stream().anyMatch(c -> c.contains("Field trip permission slip")));
        stream.finish();

        net.dorrilin.common.PLUtil.setAuthToken(null);
        // This socket is bound but never accepts, so requests to it get no reply while it is open,
        // and only stored items can fill the list; try-with-resources closes it when the block
        // ends.
        try (ServerSocket silent = new ServerSocket(0))
        {
            SettingsManager.setString(Setting.VirtualHost, "127.0.0.1:" + silent.getLocalPort());
            stream = Robolectric.buildActivity(CommunityStream.class).setup().get();
            list = (RecyclerView) stream.findViewById(android.R.id.list);
            waitFor(() -> list.getAdapter().getItemCount() > 0);
            List<String> cached = allCards();
            assertTrue(cached.stream().anyMatch(c -> c.contains("Board approves new school calendar")));
            assertTrue(cached.stream().anyMatch(c -> c.contains("School Board Meeting")));
            // The stored items shown after logout keep public news and events but none of the
            // private message or alert.
            assertFalse(cached.stream().anyMatch(c -> c.contains("Field trip permission slip") || c.contains("Missing assignment")));
        }
    }

    @Test
    public void aClosedStreamStopsListening() throws Exception
    {
        Intent intent = click(home(), "Stream");
        // The receiver map is counted after the home screen has registered its own receivers, so a
        // full create-to-destroy cycle of the stream must leave the count unchanged.
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()), "mReceivers");
        int before = receivers.size();
        Robolectric.buildActivity(CommunityStream.class, intent).setup().pause().stop().destroy();
        assertEquals(before, receivers.size());
    }

    @Test
    public void offlineTheStoredStreamStaysShownAndStored() throws Exception
    {
        chooseSources();
        openStream();
        int shown = list.getAdapter().getItemCount();
        stream.finish();

        // The socket is closed straight away, freeing its port, so connections to it are refused
        // rather than left waiting; the stored stream must stay shown and stay stored.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        SettingsManager.setString(Setting.VirtualHost, "127.0.0.1:" + closed.getLocalPort());
        stream = Robolectric.buildActivity(CommunityStream.class).setup().get();
        list = (RecyclerView) stream.findViewById(android.R.id.list);
        waitFor(() -> stream.findViewById(R.id.loading_overlay).getVisibility() != View.VISIBLE);
        assertTrue(allCards().stream().anyMatch(c -> c.contains("Board approves new school calendar")));
        assertTrue(Data.getInstance().getStreamItems().countOf() > 0);
    }

    @Test
    public void aStoredStatusWithoutItsOrganizationListOpensItsOrganization() throws Exception
    {
        openStream();
        stream.finish();
        // A status item for organization 4 dated now, with "Closed" and "Snow day" as its detail,
        // is written straight to the store; since the server never replies, the stream shows only
        // stored items.
        StreamItem closed = StreamItem.fromJson(new JSONObject("{group: 'status', key: '4', time: '" + DateTime.now().toString("yyyy-MM-dd HH:mm:ss Z") + "', organizationID: 4,"
            + " detail: {name: 'Closed', description: 'Snow day'}}"), new JSONObject());
        DatabaseUtil.executeBlock(db -> db.getStreamItems().create(closed));

        try (ServerSocket silent = new ServerSocket(0))
        {
            SettingsManager.setString(Setting.VirtualHost, "127.0.0.1:" + silent.getLocalPort());
            stream = Robolectric.buildActivity(CommunityStream.class).setup().get();
            list = (RecyclerView) stream.findViewById(android.R.id.list);
            waitFor(() -> allCards().stream().anyMatch(c -> c.contains("Snow day")));
            Intent status = tap("Snow day", R.id.stream_org_status_more);
            assertEquals(OrganizationInfo.class.getName(), status.getComponent().getClassName());
            // The more button passes the Organization itself as "org", with id 4, rather than a
            // directory id.
            assertEquals(4, ((Organization) status.getSerializableExtra("org")).getId().intValue());
        }
    }
}
