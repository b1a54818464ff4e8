/*
 * Robolectric tests for the news mash, the article pager, the sports tabs with their link selector
 * and the superintendent's corner, run against the local server from ServerTestBase. fromHome and
 * start build a screen and keep its controller in the controller field, so a test can pause,
 * recreate or save the state of the last screen it started. follow loads the organizations and
 * each one's sources before it stores the chosen feeds. texts and tap walk view trees to find rows
 * by their text, articlePage finds a pager page by its articleID argument, and restartServer(Edit)
 * and restartServerWithNotes change the sample data before a screen is opened.
 */
package com.melnofen.community.wcasd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.ServerTestBase;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.Organization;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 13-17: the news mash, reading articles, the sports tabs and their link chooser, and the
 * superintendent's corner, each opened from the home screen.
 */
public class NewsSportsSuperTest extends ServerTestBase
{
    /**
     * Holds the last screen built by start; each call to start replaces it, and sports(), the
     * recreate calls and the pause/resume all act on whatever is stored here.
     */
    private ActivityController<? extends Activity> controller;

    /** The screen that the home screen's button with this label opens, started. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T fromHome(String label, Class<T> screen) throws Exception
    {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // Waits for the home grid to have more than one child and for the LINKS resource for
        // "sports" to be fresh, so the button exists and the links are stored before the tap.
        waitFor(() -> ((ViewGroup) home.findViewById(R.id.home_grid)).getChildCount() > 1 && !PLUtil.isResourceStale(PLUtil.Resource.LINKS, "sports"));
        HomeScreenTest.button(home, label).performClick();
        // The unchecked cast is backed by start's check of the intent's target class.
        return (T) start(shadowOf(home).getNextStartedActivity(), screen);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T start(Intent intent, Class<T> screen)
    {
        // A button that opens the wrong screen fails here instead of later at the cast.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(screen, intent).setup();
        return (T) controller.get();
    }

    /** What the setup wizard leaves: the schools, the followed schools' sources and the chosen feeds. */
    private static void follow(Setting selection, Integer... feedIDs) throws Exception
    {
        List<Organization> orgs = new ArrayList<>();
        // The callback adds the loaded organizations to the list, and the wait below holds until
        // it has run.
        Organization.loadOrganizationsWithCompletion("test", orgs::addAll);
        waitFor(() -> !orgs.isEmpty());
        // A one-element array so the anonymous callbacks can count down; it starts at 3, one for
        // each of organizations 1 to 3, and each finished load takes one off.
        int[] loading = {3};
        for (int org = 1; org <= 3; org++)
        {
            PLUtil.loadOrgSources(org, EnumSet.allOf(SourceSelection.SourceType.class), new PLCallback<Void, Void>()
            {
                @Override
                public void onPostExecute(Void v)
                {
                    loading[0]--;
                }
            });
        }
        // Waits until all three source loads have finished; a load whose callback never runs keeps
        // this wait from succeeding.
        waitFor(() -> loading[0] == 0);
        // The selection is stored only after the sources are in, as the setup wizard leaves them.
        SettingsManager.setIntegerSet(selection, new HashSet<>(Arrays.asList(feedIDs)));
    }

    private NewsMash newsMash() throws Exception
    {
        follow(Setting.NewsSelected, 1, 2, 3);
        NewsMash news = fromHome("News", NewsMash.class);
        // The mash's first load has finished once it has laid out at least one child.
        waitFor(() -> ((RecyclerView) news.findViewById(R.id.mash)).getChildCount() > 0);
        return news;
    }

    /** Sports from the home screen, built again once the district's links are in (all three tabs). */
    private Sports sports() throws Exception
    {
        follow(Setting.SportsSelected, 4, 5);
        // The returned screen is not used; the tab count is read from controller, which start has
        // set to this Sports screen.
        fromHome("Sports", Sports.class);
        waitFor(() -> ((Sports) controller.get()).getActionBar().getTabCount() == 3);
        return (Sports) controller.get();
    }

    private static List<String> texts(View root, int id)
    {
        List<String> texts = new ArrayList<>();
        // With id 0 every TextView is collected; otherwise only views with that id, which must
        // then be TextViews for the cast to hold.
        if (root.getId() == id || (id == 0 && root instanceof TextView))
        {
            texts.add(((TextView) root).getText().toString());
        }
        // Depth-first and in child order, so texts(grid, R.id.me_title) lists titles in the order
        // the rows are laid out.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
        {
            texts.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        }
        return texts;
    }

    /** Taps the row (or tile) of the list that shows this text. */
    private static void tap(RecyclerView list, String text)
    {
        // Only laid-out children are searched, so a row scrolled off screen is not found.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            if (texts(list.getChildAt(i), 0).contains(text))
            {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // The error lists every text that is shown, to make a failed lookup easy to read.
        throw new AssertionError(text + " not in " + texts(list, 0));
    }

    private static View articlePage(FragmentActivity pager, int articleID) throws Exception
    {
        for (Fragment f : pager.getSupportFragmentManager().getFragments())
        {
            // Each fragment of the activity must carry arguments, since getArguments() is read
            // without a null check.
            if (f.getArguments().getInt("articleID") == articleID)
            {
                // The filled date field is taken as the sign that the page has been bound to its
                // article.
                waitFor(() -> f.getView() != null && ((TextView) f.getView().findViewById(R.id.date)).length() > 0);
                return f.getView();
            }
        }
        throw new AssertionError("No page for " + articleID);
    }

    private static String html(View page, int id)
    {
        // Reads the HTML last given to loadDataWithBaseURL on the WebView with this id.
        return shadowOf((WebView) page.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }

    private static WebView web(FragmentActivity activity, String tag)
    {
        // The tagged fragment's own view is the WebView.
        return (WebView) activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    @Test
    public void job13TheNewsMashShowsTheChosenFeedsNewestFirstWithAnAd() throws Exception
    {
        NewsMash news = newsMash();
        RecyclerView grid = (RecyclerView) news.findViewById(R.id.mash);
        assertEquals(Arrays.asList("Board approves new school calendar", "WCHS students win state robotics title",
                "Flu clinic this Saturday", "Lincoln book fair opens next week", "Finals are coming",
                "Kindergarten registration now open"), texts(grid, R.id.me_title));
        // The fifth child is the ad, whose age field shows the Sponsor label.
        assertEquals(news.getString(R.string.Sponsor), texts(grid.getChildAt(4), R.id.me_age).get(0));
        tap(grid, "Flu clinic this Saturday");
        Intent article = shadowOf(news).getNextStartedActivity();
        // An article row passes its entry id and the mash it came from.
        assertEquals(1002, article.getIntExtra("entryID", 0));
        assertEquals(1, article.getIntExtra("mashID", 0));
        tap(grid, "Finals are coming");
        // This tile opens a link by its url extra instead of an article.
        assertEquals("https://tutoring.wcasd.example", shadowOf(news).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void job14ArticlesAreReadBySwipingSharedAndTheirImageOpened() throws Exception
    {
        NewsMash news = newsMash();
        tap((RecyclerView) news.findViewById(R.id.mash), "Board approves new school calendar");
        ArticleViewPager pager = start(shadowOf(news).getNextStartedActivity(), ArticleViewPager.class);
        View page = articlePage(pager, 1001);
        assertEquals("Board approves new school calendar", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("West County Area School District", ((TextView) page.findViewById(R.id.orgName)).getText().toString());
        shadowOf(pager).clickMenuItem(R.id.menu_share);
        Intent share = shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a newline and the article's link.
        assertEquals("Board approves new school calendar\nhttps://wcasd.example/news/1001", share.getStringExtra(Intent.EXTRA_TEXT));
        // The image can only be opened once its drawable has loaded.
        waitFor(() -> ((ImageView) page.findViewById(R.id.image)).getDrawable() != null);
        page.findViewById(R.id.image).performClick();
        assertEquals("image/*", shadowOf(pager).getNextStartedActivity().getType());

        ((ViewPager) pager.findViewById(R.id.article_pager)).setCurrentItem(1);
        assertTrue(html(articlePage(pager, 1003), R.id.entry_content).contains("took first place"));
    }

    @Test
    public void job15SportsShowsItsNewsScoresAndSitesTabs() throws Exception
    {
        Sports sports = sports();
        RecyclerView grid = (RecyclerView) sports.findViewById(R.id.mash);
        waitFor(() -> grid.getChildCount() == 3);
        assertEquals(Arrays.asList("Highlights: Wildcats vs. Eagles", "Wildcats 58, Eagles 51", "Swim team sets two school records"), texts(grid, R.id.me_title));

        sports.getActionBar().selectTab(sports.getActionBar().getTabAt(1));
        // Idling runs the fragment transaction the tab change posted, so the tab's WebView exists
        // before it is looked up by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("https://scores.wcasd.example/wchs", shadowOf(web(sports, "scores")).getLastLoadedUrl());
        sports.getActionBar().selectTab(sports.getActionBar().getTabAt(2));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("https://athletics.wcasd.example", shadowOf(web(sports, "sites")).getLastLoadedUrl());
    }

    @Test
    public void aVideoArticleOpensItsVideo() throws Exception
    {
        Sports sports = sports();
        RecyclerView grid = (RecyclerView) sports.findViewById(R.id.mash);
        waitFor(() -> grid.getChildCount() == 3);
        tap(grid, "Highlights: Wildcats vs. Eagles");
        ArticleViewPager pager = start(shadowOf(sports).getNextStartedActivity(), ArticleViewPager.class);
        View page = articlePage(pager, 2003);
        page.findViewById(R.id.play_video).performClick();
        assertEquals("vnd.youtube:wcasdHL001", shadowOf(pager).getNextStartedActivity().getDataString());
    }

    @Test
    public void job16AChosenScoresLinkIsShownAndKeptForNextTime() throws Exception
    {
        Sports sports = sports();
        sports.getActionBar().selectTab(sports.getActionBar().getTabAt(1));
        shadowOf(sports).clickMenuItem(R.id.ab_settings);
        // Settings on the scores tab starts the selector for a result, with the link type in the
        // "type" extra.
        Intent choose = shadowOf(sports).getNextStartedActivityForResult().intent;
        assertEquals("SPORTSCORE", choose.getStringExtra("type"));

        SportsPageSelector selector = start(choose, SportsPageSelector.class);
        RecyclerView list = (RecyclerView) selector.findViewById(android.R.id.list);
        waitFor(() -> texts(list, 0).contains("West County High School"));
        // Only schools that have scores links are listed.
        assertFalse(texts(list, 0).contains("Maple Elementary School"));
        tap(list, "Lincoln Middle School");
        waitFor(() -> texts(list, 0).contains("Lincoln Scores"));
        tap(list, "Lincoln Scores");
        assertTrue(selector.isFinishing());
        // The selector returns the chosen link's id, 912, as its result code.
        assertEquals(912, shadowOf(selector).getResultCode());

        // Feeding the result back to Sports loads the chosen link and adds it to the SPORTSCORE
        // recent list.
        shadowOf(sports).receiveResult(choose, 912, null);
        assertEquals("https://scores.wcasd.example/lincoln", shadowOf(web(sports, "scores")).getLastLoadedUrl());
        assertEquals(Arrays.asList(912), SettingsManager.getIntegerList(Setting.fromKey("SPORTSCORE_recent")));
        // Deleting the last-request time makes the new home screen ask the server again; the wait
        // holds until it has stored a new time.
        SettingsManager.delete(Setting.LastHomeInfoRequestDateTime);
        Robolectric.buildActivity(HomeScreen.class).setup();
        waitFor(() -> SettingsManager.getString(Setting.LastHomeInfoRequestDateTime, null) != null);
        Sports again = fromHome("Sports", Sports.class);
        again.getActionBar().selectTab(again.getActionBar().getTabAt(1));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A new Sports screen shows the chosen link again, so the choice outlived the screen.
        assertEquals("https://scores.wcasd.example/lincoln", shadowOf(web(again, "scores")).getLastLoadedUrl());
    }

    @Test
    public void job17TheSuperintendentsCornerShowsUpdatesAndTheBio() throws Exception
    {
        Robolectric.buildActivity(HomeScreen.class).setup();
        // Waits until the home screen load has stored feed 6, which the corner reads.
        waitFor(() -> DatabaseUtil.queryForId(Feed.class, 6) != null);
        SuperCorner corner = fromHome("Superintendent", SuperCorner.class);
        RecyclerView grid = (RecyclerView) corner.findViewById(R.id.mash);
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals(Arrays.asList("A winter message from the superintendent", "Listening tour dates announced"), texts(grid, R.id.me_title));
        tap(grid, "Listening tour dates announced");
        // Built directly rather than through start, so controller still holds the corner for the
        // recreate below.
        ArticleViewPager pager = Robolectric.buildActivity(ArticleViewPager.class, shadowOf(corner).getNextStartedActivity()).setup().get();
        assertTrue(html(articlePage(pager, 3002), R.id.entry_content).contains("Join Dr. Ellis"));
        ((ViewPager) corner.findViewById(R.id.pager)).setCurrentItem(1);
        // The second fragment is the bio page, whose view is its WebView.
        WebView bio = (WebView) corner.getSupportFragmentManager().getFragments().get(1).getView();
        waitFor(() -> shadowOf(bio).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(bio).getLastLoadDataWithBaseURL().data.contains("Dr. Morgan Ellis"));

        // After recreation the bio must load again in the new screen.
        controller.recreate();
        WebView restored = (WebView) ((SuperCorner) controller.get()).getSupportFragmentManager().getFragments().get(1).getView();
        waitFor(() -> shadowOf(restored).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(restored).getLastLoadDataWithBaseURL().data.contains("Dr. Morgan Ellis"));
    }

    /**
     * An edit to the sample data that may throw, which lets lambdas call the checked-exception
     * JSON methods.
     */
    private interface Edit
    {
        void apply(JSONObject data) throws Exception;
    }

    /** Restarts the server on the sample district as changed by edit. */
    private void restartServer(Edit edit) throws Exception
    {
        JSONObject data = sampleData();
        // The edit works on a fresh copy of the sample data each time, so earlier restarts leave
        // no trace.
        edit.apply(data);
        restartServer(data);
    }

    private static JSONObject article(JSONObject data, int id) throws Exception
    {
        JSONArray articles = data.getJSONArray("articles");
        // A linear search by id that returns null when no article matches; callers call put on the
        // result directly.
        for (int i = 0; i < articles.length(); i++)
        {
            if (articles.getJSONObject(i).getInt("id") == id)
            {
                return articles.getJSONObject(i);
            }
        }
        return null;
    }

    /** Restarts the server on the sample district with this many more (older) news articles. */
    private void restartServerWithNotes(int count) throws Exception
    {
        restartServer(data ->
        {
            for (int i = 1; i <= count; i++)
            {
                // Each note goes to feed 1 with id 5000 + i, so 25 notes get ids 5001 to 5025.
                data.getJSONArray("articles").put(new JSONObject().put("id", 5000 + i).put("feedID", 1).put("title", "Note " + i)
                        .put("summary", "Note").put("postedDate", "{{d-20 08:00}}").put("modified", "{{d-20 08:00}}"));
            }
        });
    }

    @Test
    public void theMashAsksForTwentyArticlesAtATimeAndMoreAtTheEnd() throws Exception
    {
        restartServerWithNotes(25);
        NewsMash news = newsMash();
        // The first request stores only 20 articles.
        assertEquals(20, DatabaseUtil.queryForAll(Article.class).size());
        RecyclerView grid = (RecyclerView) news.findViewById(R.id.mash);
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        // Scrolling to the end asks for ten more, bringing the store to 30.
        waitFor(() -> DatabaseUtil.queryForAll(Article.class).size() == 30);
        // The adapter holds the 30 articles plus seven other items.
        waitFor(() -> grid.getAdapter().getItemCount() == 30 + 7);
    }

    @Test
    public void theMashLoadsTheLastArticlesWhenItsAdsMakeThePageLongerThanTheList() throws Exception
    {
        restartServerWithNotes(17);
        NewsMash news = newsMash();
        RecyclerView grid = (RecyclerView) news.findViewById(R.id.mash);
        // With only 20 articles stored, a count above 22 shows the ads making the list longer than
        // the articles.
        assertTrue(grid.getAdapter().getItemCount() > 22);
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        // Scrolling to the end still loads the last two articles, reaching all 22.
        waitFor(() -> DatabaseUtil.queryForAll(Article.class).size() == 22);
    }

    @Test
    public void refreshDropsWithdrawnArticlesUpdatesChangedOnesAndAnnouncesIt() throws Exception
    {
        // The same timezone is set in both restarts, so only the article edits differ between
        // them.
        restartServer(data -> data.getJSONObject("district").put("timezone", "UTC"));
        NewsMash news = newsMash();
        List<Intent> changed = new ArrayList<>();
        PLUtil.registerReceiver(new android.content.BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                changed.add(intent);
            }
        }, "BROADCAST_NEWS_CHANGED");
        Article kept = DatabaseUtil.queryForId(Article.class, 1001);
        // The image URL is cleared locally; if the refresh rewrote this unchanged article the
        // assertion below would fail.
        kept.setImageURL(null);
        DatabaseUtil.update(kept);
        restartServer(data ->
        {
            data.getJSONObject("district").put("timezone", "UTC");
            // Moving 1005 to feed 99 takes it out of the chosen feeds, so the refresh drops it
            // from the store.
            article(data, 1005).put("feedID", 99);
            // The new title comes with a later modified time, so the stored copy is updated.
            article(data, 1003).put("title", "WCHS robotics team wins state").put("modified", "{{d+0 06:00}}");
        });
        shadowOf(news).clickMenuItem(R.id.ab_refresh);
        RecyclerView grid = (RecyclerView) news.findViewById(R.id.mash);
        waitFor(() -> grid.getChildCount() == 4 && texts(grid, R.id.me_title).contains("WCHS robotics team wins state"));
        assertNull(DatabaseUtil.queryForId(Article.class, 1005));
        assertNull(DatabaseUtil.queryForId(Article.class, 1001).getImageURL());
        // The refresh announces the change with exactly one broadcast.
        assertEquals(1, changed.size());
    }

    @Test
    public void aTopStoryThatIsNotStoredIsFetchedWhole() throws Exception
    {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        View marquee = home.findViewById(R.id.marquee);
        // The marquee must be shown and feed 2 stored before the top story is tapped.
        waitFor(() -> marquee.getVisibility() == View.VISIBLE && DatabaseUtil.queryForId(Feed.class, 2) != null);
        marquee.performClick();
        ArticleViewPager pager = start(shadowOf(home).getNextStartedActivity(), ArticleViewPager.class);
        assertTrue(html(articlePage(pager, 1001), R.id.entry_content).contains("The first day for students"));
        // The whole article fetched for the page is also stored, with its body text in the
        // summary.
        assertTrue(DatabaseUtil.queryForId(Article.class, 1001).getSummary().contains("The first day for students"));
        ((ViewPager) pager.findViewById(R.id.article_pager)).setCurrentItem(1);
        assertEquals("West County High School", ((TextView) articlePage(pager, 1003).findViewById(R.id.orgName)).getText().toString());
    }

    @Test
    public void anArticleScreenOpenedWithoutAnArticleBuildsItsMenu() throws Exception
    {
        // The intent carries no article extras.
        ArticleViewPager pager = start(new Intent(RuntimeEnvironment.getApplication(), ArticleViewPager.class), ArticleViewPager.class);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The menu is still built, but without a share item.
        assertNull(shadowOf(pager).getOptionsMenu().findItem(R.id.menu_share));
    }

    @Test
    public void aBioThatCannotBeHadIsReportedOnTheBioTab() throws Exception
    {
        follow(Setting.NewsSelected, 1);
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        waitFor(() -> ((ViewGroup) home.findViewById(R.id.home_grid)).getChildCount() > 1);
        // The virtual host is set to port 1 on the loopback address, so the bio request the corner
        // makes fails.
        SettingsManager.setString(Setting.VirtualHost, "127.0.0.1:1");
        SuperCorner corner = start(new Intent(home, SuperCorner.class), SuperCorner.class);
        ((ViewPager) corner.findViewById(R.id.pager)).setCurrentItem(1);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        // The message is the unable_to_retrieve string filled in with the name of what was asked
        // for.
        assertEquals(corner.getString(R.string.unable_to_retrieve, "superintendent bio"), shadowOf(error).getMessage().toString());
    }


    @Test
    public void sportsRecreatedKeepsOnePageOfEachTabAndStopsListeningForTheOldScreen() throws Exception
    {
        Sports sports = sports();
        sports.getActionBar().selectTab(sports.getActionBar().getTabAt(1));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The listener count is taken before recreation and compared afterwards.
        int listening = listeners("BROADCAST_SPORTS_CHANGED");
        controller.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> pages = new ArrayList<>();
        for (Fragment f : ((Sports) controller.get()).getSupportFragmentManager().getFragments())
        {
            pages.add(f.getTag());
        }
        // Only the tabs that were shown come back, each once; the sites tab was never selected, so
        // it has no fragment.
        assertEquals(Arrays.asList("mash", "scores"), pages);
        // An unchanged count shows the old screen stopped listening when the new one started.
        assertEquals(listening, listeners("BROADCAST_SPORTS_CHANGED"));
    }

    @Test
    public void sportsWithoutItsNewsTabTakesASourceChangeAndWithoutTabsShowsOnlyTheError() throws Exception
    {
        sports();
        SettingsManager.setBoolean(Setting.Sports, false);
        Sports noNews = start(new Intent(RuntimeEnvironment.getApplication(), Sports.class), Sports.class);
        // With the Sports setting off, the news tab is left out and two tabs remain.
        assertEquals(2, noNews.getActionBar().getTabCount());
        PLUtil.sendBroadcast("BROADCAST_SPORTS_CHANGED");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The source change and the pause and resume act on the screen without a news tab; the
        // test passes as long as none of them throws.
        controller.pause().resume();

        // With both link selections at -1 the screen has no tabs at all.
        SettingsManager.setInteger(Setting.SportScoreSelected, -1);
        SettingsManager.setInteger(Setting.SportWebsiteSelected, -1);
        Sports none = start(new Intent(RuntimeEnvironment.getApplication(), Sports.class), Sports.class);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The options menu is still built when only the error is shown.
        assertNotNull(shadowOf(none).getOptionsMenu());
        // Saving state on a screen without tabs must not throw.
        controller.saveInstanceState(new Bundle());
    }
}
