/*
 * Builds the dashboard in code: a marquee of top stories above a scrolling grid of feature
 * buttons. onCreate first draws the buttons from home_screen.json if it can be read, then asks the
 * server; every answer passes through showHomeInfo, which keeps it in homeInfo so later redraws (a
 * login change, a finished icon download) reuse it without a new request. A fresh network answer
 * starts a chain of background loads (sports links, social feeds, then news sources) so the
 * screens behind the buttons find their data stored. One receiver, registered for every action in
 * ACTIONS in onCreate and unregistered in onDestroy, lets other screens switch district, log out
 * or force a reload.
 */
package com.melnofen.community.wcasd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.LoginBase;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Link;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.widget.HomeScreenButton;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dashboard: a grid of feature buttons from the district's home screen answer (cached in
 * home_screen.json, shown at once and then refreshed), the top-stories marquee, and the receivers
 * through which Settings changes district, logs out or changes the language.
 */
public class HomeScreen extends PLActivity implements View.OnClickListener
{
    /**
     * Launch count needed before the share popup is offered; this class only reads
     * SharePopupLaunchCount, and the popup is skipped once SharePopupShown is set.
     */
    private static final int SHARE_POPUP_LAUNCHES = 5;
    /**
     * Every action the receiver listens for; the first two have their own branches in onReceive,
     * and the remaining three all fall into the reload branch.
     */
    private static final String[] ACTIONS = {"BROADCAST_CHANGE_DISTRICT", "BROADCAST_LOG_OUT", "PL_LOCALE_CHANGE",
            "PL_LOCALE_UPDATED", "BROADCAST_INBOX_CHANGED"};

    private GridLayout grid;
    private TextView marquee;
    /**
     * The last answer drawn; it starts as an empty object, so a redraw before any answer finds no
     * "buttons" array and leaves the grid empty instead of failing on null.
     */
    private JSONObject homeInfo = new JSONObject();
    /**
     * Login state at the last draw; onResume compares it with the current state to catch a login
     * or logout made on another screen, and buttonInfo reads it to choose between the LOGIN and
     * MY_ACCOUNT buttons.
     */
    private boolean loggedIn;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("BROADCAST_CHANGE_DISTRICT".equals(intent.getAction()))
            {
                PLUtil.changeDistrict(HomeScreen.this);
            }
            else if ("BROADCAST_LOG_OUT".equals(intent.getAction()))
            {
                logOut();
            }
            else
            {
                // Locale and inbox changes reach this branch; both requests are sent again so
                // titles, the unread badge and the stories are redrawn from new answers.
                loadHomeInfo();
                loadTopStories();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        marquee = new TextView(this);
        marquee.setId(R.id.marquee);
        marquee.setSingleLine();
        marquee.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A TextView only scrolls its marquee while it is selected.
        marquee.setSelected(true);
        // Stays hidden until loadTopStories receives at least one story.
        marquee.setVisibility(View.GONE);
        marquee.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openTopStories();
            }
        });
        root.addView(marquee);
        grid = new GridLayout(this);
        grid.setId(R.id.home_grid);
        grid.setColumnCount(PLUtil.CalculateNumberOfColumns(this, 110));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(grid);
        root.addView(scroll);
        setContentView(root);

        // Read before the cached draw so buttonInfo hides the right login button from the first
        // frame.
        loggedIn = PLUtil.isLoggedIn();
        // The "\A" delimiter makes next() return the whole file as one token; a missing file or
        // unparsable JSON is only logged and the grid stays empty until the network answer.
        try (Scanner cached = new Scanner(openFileInput("home_screen.json")).useDelimiter("\\A"))
        {
            showHomeInfo(new JSONObject(cached.next()));
        }
        catch (FileNotFoundException | JSONException e)
        {
            PLLog.debug("No cached home screen");
        }
        // Requested even after a cached draw, so the grid is replaced when the answer arrives.
        loadHomeInfo();
        loadTopStories();
        net.dorrilin.common.model.Organization.loadOrganizationsWithCompletion("HomeScreen", this);

        for (String action : ACTIONS)
        {
            PLUtil.registerReceiver(receiver, action);
        }

        // The first launch opens the setup wizard and sets its flag before starting it, so later
        // launches skip it; the share popup can only appear on a launch after that.
        if (!SettingsManager.getBoolean(Setting.SetupWizardShown, false))
        {
            SettingsManager.setBoolean(Setting.SetupWizardShown, true);
            startActivity(new Intent(this, SetupWizard.class));
        }
        else if (!SettingsManager.getBoolean(Setting.SharePopupShown, false)
                && SettingsManager.getInteger(Setting.SharePopupLaunchCount, 0) >= SHARE_POPUP_LAUNCHES)
        {
            showSharePopup();
        }

        // ResourceFragment comes back here to open another screen with the remaining extras.
        String launchActivity = getIntent().getStringExtra("launchActivity");
        // The name is resolved inside the app's package; all extras are forwarded except
        // launchActivity itself. An unknown class name is only logged and the home screen stays in
        // front.
        if (launchActivity != null)
        {
            try
            {
                Intent i = new Intent(this, Class.forName(getPackageName() + "." + launchActivity));
                i.putExtras(getIntent());
                i.removeExtra("launchActivity");
                startActivity(i);
            }
            catch (ClassNotFoundException e)
            {
                PLLog.printStackTrace(e);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Logging in from the home screen finishes back here.
        if (loggedIn != PLUtil.isLoggedIn())
        {
            // Redraws the stored answer at once so LOGIN and MY_ACCOUNT swap, then fetches a fresh
            // answer for the new state.
            loggedIn = PLUtil.isLoggedIn();
            showHomeInfo(homeInfo);
            loadHomeInfo();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the registrations made in onCreate.
        PLUtil.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        // The cast relies on each button's tag holding the ButtonInfo built by buttonInfo.
        HomeScreenButton.ButtonInfo bi = (HomeScreenButton.ButtonInfo) v.getTag();
        // The calendar view and the resources' school are the ones chosen last, so they are read at the tap.
        Class<?> target = bi.mTarget;
        String category = bi.mExtras.getString("calendarCategory");
        if (category != null)
        {
            // Lookup per category suffix: the stored default-view choice, else the
            // native-calendars flag, else true. Example: a CAFETERIA button carries "_CAFETERIA",
            // both settings are read with that suffix, and with neither stored Calendar opens
            // rather than CalendarPDF.
            boolean nativeView = SettingsManager.getBooleanV(Setting.CalendarDefaultViewNativeV, category,
                    SettingsManager.getBooleanV(Setting.NativeCalendarsV, category, true));
            target = nativeView ? Calendar.class : CalendarPDF.class;
        }
        Intent i = new Intent(this, target).putExtras(bi.mExtras);
        if (bi.mTarget == Resources.class)
        {
            // 0 is passed when no organization has been stored yet.
            i.putExtra(Resources.ORGANIZATION_ID_KEY, SettingsManager.getInteger(Setting.LastResourcesOrgID, 0));
        }
        startActivity(i);
    }

    private void loadHomeInfo()
    {
        Api.HomeScreenInfoGet(new VolleyListener<JSONObject>(this)
        {
            @Override
            public void onResponse(JSONObject response)
            {
                super.onResponse(response);
                // The request time is stored in UTC with a fixed "yyyy-MM-dd HH:mm:ss" pattern.
                SettingsManager.setString(Setting.LastHomeInfoRequestDateTime,
                        DateUtil.formatDateTime(DateTime.now(), "yyyy-MM-dd HH:mm:ss", DateTimeZone.UTC));
                if (PLUtil.isLoggedIn())
                {
                    // Marks that an answer arrived while logged in; logOut deletes this flag.
                    SettingsManager.setBoolean(Setting.RequestedHomeInfoAfterLoggingIn, true);
                }
                // When present, the district's chosen sources overwrite the local selections type
                // by type; calendars and cafeteria calendars share one setting keyed by "" and
                // "_CAFETERIA", the same suffixes buttonInfo and onClick use.
                JSONObject sources = response.optJSONObject("selectedSources");
                if (sources != null)
                {
                    SettingsManager.setIntegerSet(Setting.NewsSelected, ids(sources, "NEWS"));
                    SettingsManager.setIntegerSet(Setting.SportsSelected, ids(sources, "SPORTS"));
                    SettingsManager.setIntegerSet(Setting.MediaSourcesSelected, ids(sources, "MEDIA"));
                    SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "", ids(sources, "CALENDAR"));
                    SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "_CAFETERIA", ids(sources, "CAFETERIA"));
                    SettingsManager.setIntegerSet(Setting.CafeteriaMenusSelected, ids(sources, "MENUS"));
                    SettingsManager.delete(Setting.ReturnSelectedSources);
                }
                LoginBase.storeServerSettings(response);
                // The follow-up loads start only from a network answer, never from the cached draw
                // in onCreate.
                showHomeInfo(response);
                loadSportsLinks();
                loadSocialFeeds(response.optJSONArray("buttons"));
            }
        });
    }

    /**
     * The social pages show the district's stored feeds of their type.
     */
    private void loadSocialFeeds(final JSONArray buttons)
    {
        PLUtil.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // A null or empty array skips straight to the article feeds.
                for (int i = 0; buttons != null && i < buttons.length(); i++)
                {
                    String type = buttons.optJSONObject(i).optString("type");
                    if (type.equals("FACEBOOK") || type.equals("TWITTER") || type.equals("YOUTUBE"))
                    {
                        // Runs on the worker started by execute; the lowercased type is the same
                        // value buttonInfo puts in the SocialMedia extras, e.g. "FACEBOOK" becomes
                        // "facebook".
                        CommunityDataUtil.fetchAllFeeds(type.toLowerCase());
                    }
                }
                // The source loads, which write feeds too, follow once the feeds are stored. They
                // are tasks, started on the main thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadArticleFeeds();
                    }
                });
            }
        });
    }

    /**
     * An article opens only with its feed stored. The top stories come from the schools' news and
     * the superintendent's corner from the district's own feeds, both shown before any school is
     * followed, so the sources of the district and of each school with news are stored. The
     * schools with news are kept as SourceSelection keeps them, and asked for only when stale.
     */
    private void loadArticleFeeds()
    {
        // A fresh list is reused from settings without a request; a stale one is fetched, stored
        // and time-stamped before the same loadNewsSources call.
        if (!PLUtil.isResourceStale(PLUtil.Resource.FEEDS_ORGS, "news"))
        {
            loadNewsSources(SettingsManager.getIntegerList(Setting.OrgsWithNews));
            return;
        }
        Api.OrganizationsWithNews(new VolleyListener<JSONArray>(this)
        {
            @Override
            public void onResponse(JSONArray response)
            {
                super.onResponse(response);
                List<Integer> orgIDs = PLUtil.integerListFromJSONArray(response);
                SettingsManager.setIntegerList(Setting.OrgsWithNews, orgIDs);
                PLUtil.setUpdatedTime(PLUtil.Resource.FEEDS_ORGS, "news");
                loadNewsSources(orgIDs);
            }
        });
    }

    private static void loadNewsSources(List<Integer> orgsWithNews)
    {
        // A set so the login organization is loaded once even when it also has news; e.g. news
        // list [3, 7] with login organization 7 gives two loads, with 5 it gives three.
        Set<Integer> orgIDs = new HashSet<>(orgsWithNews);
        orgIDs.add(PLUtil.getLoginOrgID());
        for (Integer orgID : orgIDs)
        {
            // Only news sources are asked for, and the callback is empty, so nothing here waits on
            // the result.
            PLUtil.loadOrgSources(orgID, EnumSet.of(SourceSelection.SourceType.NEWS), new PLCallback<Void, Void>()
            {
                @Override
                public void onPostExecute(Void result)
                {
                }
            });
        }
    }

    /**
     * The Sports screen builds its scores and sites tabs from the district's links of those types.
     */
    private void loadSportsLinks()
    {
        // Returns at once while the sports links are not stale.
        if (!PLUtil.isResourceStale(PLUtil.Resource.LINKS, "sports"))
        {
            return;
        }
        // A one-element array so the anonymous listeners can count down the two requests; only
        // onResponse decrements it, so the links resource is stamped only after both answers, and
        // if either never answers the next call requests both again.
        final int[] left = {2};
        for (final String type : new String[] {Constants.SPORT_SCORES, Constants.SPORT_SITES})
        {
            Api.LinksGet(type, new VolleyListener<JSONArray>(this)
            {
                @Override
                public void onResponse(JSONArray response)
                {
                    super.onResponse(response);
                    for (int i = 0; i < response.length(); i++)
                    {
                        DatabaseUtil.createOrUpdate(Link.fromJson(response.optJSONObject(i), null));
                    }
                    // Sports shows a tab only with a chosen link; until the user chooses one, the first.
                    Setting selected = Setting.fromKey(type + "_selected");
                    // -1 means no choice yet, and an existing choice is kept; e.g. a scores answer
                    // with ids 12 and 15 and nothing chosen stores 12.
                    if (response.length() > 0 && SettingsManager.getInteger(selected, -1) == -1)
                    {
                        SettingsManager.setInteger(selected, response.optJSONObject(0).optInt("id"));
                    }
                    if (--left[0] == 0)
                    {
                        PLUtil.setUpdatedTime(PLUtil.Resource.LINKS, "sports");
                    }
                }
            });
        }
    }

    private static Set<Integer> ids(JSONObject sources, String type)
    {
        // Turns one type's id array from the selectedSources object into a set.
        return PLUtil.newHashSet(PLUtil.integerListFromJSONArray(sources.optJSONArray(type)));
    }

    private void showHomeInfo(JSONObject info)
    {
        // Stored before drawing so onResume and onDownloadUrlComplete can redraw this same answer.
        homeInfo = info;
        // Every draw rebuilds the grid from scratch; entries that aren't objects, or that
        // buttonInfo rejects, add no button.
        grid.removeAllViews();
        JSONArray buttons = info.optJSONArray("buttons");
        for (int i = 0; buttons != null && i < buttons.length(); i++)
        {
            JSONObject b = buttons.optJSONObject(i);
            HomeScreenButton.ButtonInfo bi = b != null ? buttonInfo(b) : null;
            if (bi != null)
            {
                // Each shown button's title is stored under its type.
                SettingsManager.setStringV(Setting.ButtonTitleV, b.optString("type"), bi.mLabel);
                HomeScreenButton button = (HomeScreenButton) getLayoutInflater().inflate(R.layout.home_screen_button, grid, false);
                button.setButtonInfo(bi, this);
                // The badge shows only on the NOTIFICATIONS button and only when the same answer
                // has an unreadCount above 0.
                button.getBadge().setVisibility("NOTIFICATIONS".equals(b.optString("type"))
                        && info.optInt("unreadCount") > 0 ? View.VISIBLE : View.GONE);
                button.setOnClickListener(this);
                grid.addView(button);
            }
        }
    }

    /**
     * The button for one entry of the home screen answer, or null for a type this app doesn't
     * show (or doesn't show in the current login state).
     */
    private HomeScreenButton.ButtonInfo buttonInfo(JSONObject b)
    {
        // Builds the button from an entry's type: target screen, icon and extras.
        HomeScreenButton.ButtonInfo bi = new HomeScreenButton.ButtonInfo();
        String type = b.optString("type");
        bi.mLabel = b.optString("title");
        bi.mExtras = new Bundle();
        // The title also goes into the extras so each target screen receives it.
        bi.mExtras.putString("title", bi.mLabel);
        switch (type)
        {
            case "STREAM":
                bi.mTarget = CommunityStream.class;
                bi.mIcon = R.drawable.ic_rss_small;
                break;
            case "NEWS":
                bi.mTarget = NewsMash.class;
                bi.mIcon = R.drawable.ic_rss_small;
                break;
            case "SPORTS":
                bi.mTarget = Sports.class;
                bi.mIcon = R.drawable.ic_sports;
                break;
            case "SUPER":
                bi.mTarget = SuperCorner.class;
                bi.mIcon = R.drawable.account_default;
                break;
            case "NOTIFICATIONS":
                bi.mTarget = Inbox.class;
                bi.mIcon = R.drawable.ic_notifications_small;
                break;
            case "CALENDAR":
            case "CAFETERIA":
                // The suffix matches the keys loadHomeInfo writes calendar selections under; no
                // mTarget is set in this case.
                String category = "CAFETERIA".equals(type) ? "_CAFETERIA" : "";
                // onClick picks the integrated or the web view when the button is tapped.
                bi.mExtras.putString("calendarCategory", category);
                bi.mIcon = R.drawable.ic_calendar;
                break;
            case "MENUS":
                bi.mTarget = CafeteriaMenus.class;
                bi.mIcon = R.drawable.ic_nutrislice_small;
                break;
            case "MEDIA":
                bi.mTarget = Media.class;
                bi.mIcon = R.drawable.ic_menu_gallery;
                break;
            case "FLYERS":
                bi.mTarget = Flyers.class;
                bi.mIcon = R.drawable.ic_flyers_small;
                break;
            case "MARKETPLACE":
                bi.mTarget = Marketplace.class;
                bi.mIcon = R.drawable.ic_marketplace_small;
                break;
            case "DIRECTORY":
                bi.mTarget = Directory.class;
                // The directory id comes from the entry; optInt gives 0 when it is absent.
                bi.mExtras.putInt("extraID", b.optInt("extraID"));
                bi.mIcon = R.drawable.organization_default;
                break;
            case "PLACES":
                bi.mTarget = BusinessTypes.class;
                bi.mIcon = R.drawable.ic_locmark_blank_red;
                break;
            case "RESOURCES":
                bi.mTarget = Resources.class;
                bi.mIcon = R.drawable.resourceicon_folder;
                break;
            case "SCHOOL_FINDER":
                bi.mTarget = SchoolFinder.class;
                bi.mIcon = R.drawable.ic_menu_search;
                break;
            case "ORG_INFO":
                bi.mTarget = OrgSplash.class;
                bi.mIcon = R.drawable.organization_default;
                break;
            case "FACEBOOK":
                bi.mTarget = SocialMedia.class;
                bi.mExtras.putString("type", "facebook");
                bi.mIcon = R.drawable.ic_facebook;
                break;
            case "TWITTER":
                bi.mTarget = SocialMedia.class;
                bi.mExtras.putString("type", "twitter");
                bi.mIcon = R.drawable.ic_twitter;
                break;
            case "YOUTUBE":
                bi.mTarget = SocialMedia.class;
                bi.mExtras.putString("type", "youtube");
                bi.mIcon = R.drawable.ic_youtube;
                break;
            case "TIP_LINE":
                bi.mTarget = TipLine.class;
                bi.mIcon = R.drawable.ic_tipline;
                break;
            case "TRACKS":
                bi.mTarget = CalendarTracks.class;
                bi.mIcon = R.drawable.ic_menu_agenda;
                break;
            case "CUSTOM_LINK":
                bi.mTarget = CustomLink.class;
                bi.mExtras.putString("url", b.optString("url"));
                bi.mIcon = R.drawable.ic_website_small;
                break;
            case "SETTINGS":
                bi.mTarget = Settings.class;
                bi.mIcon = R.drawable.ic_menu_preferences;
                break;
            case "LOGIN":
                // LOGIN shows only while logged out and MY_ACCOUNT only while logged in, so at
                // most one of the two appears in a draw.
                if (loggedIn)
                {
                    return null;
                }
                bi.mTarget = Login.class;
                bi.mExtras.putBoolean("fromHomeScreen", true);
                bi.mExtras.putBoolean("fromHome", true);
                bi.mIcon = R.drawable.account_default;
                break;
            case "MY_ACCOUNT":
                if (!loggedIn)
                {
                    return null;
                }
                bi.mTarget = AccountInfo.class;
                bi.mExtras.putInt("accountID", PLUtil.getMyAccountID());
                bi.mIcon = R.drawable.account_default;
                break;
            default:
                // Unknown types give null, and showHomeInfo skips them.
                return null;
        }
        // A non-empty imageUrl sets a custom icon from the cache file; when that file doesn't
        // exist yet a download starts, and onDownloadUrlComplete redraws once it succeeds.
        String imageUrl = b.optString("imageUrl");
        if (PLUtil.validateString(imageUrl))
        {
            bi.mExtras.putString("imageUrl", imageUrl);
            bi.mCustomIcon = PLUtil.getCachedFile(imageUrl);
            if (!bi.mCustomIcon.exists())
            {
                downloadUrl(imageUrl, false);
            }
        }
        return bi;
    }

    @Override
    public void onDownloadUrlComplete(String url, boolean success)
    {
        // A successful download redraws the stored answer so the new cached file is used; on
        // failure the grid is left as it is.
        super.onDownloadUrlComplete(url, success);
        if (success)
        {
            showHomeInfo(homeInfo);
        }
    }

    private void loadTopStories()
    {
        Api.TopStories(new VolleyListener<String>(this)
        {
            @Override
            public void onResponse(String response)
            {
                super.onResponse(response);
                try
                {
                    // The answer arrives as a string and is parsed here; a missing feedEntryID
                    // throws, so the whole update is dropped and the previous marquee and stored
                    // ids stay.
                    JSONArray stories = new JSONArray(response);
                    List<Integer> ids = new ArrayList<>();
                    List<String> titles = new ArrayList<>();
                    for (int i = 0; i < stories.length(); i++)
                    {
                        ids.add(stories.getJSONObject(i).getInt("feedEntryID"));
                        titles.add(stories.getJSONObject(i).optString("title"));
                    }
                    // Ids are stored for openTopStories; the titles are joined with a spaced
                    // bullet into one scrolling line.
                    SettingsManager.setIntegerList(Setting.MarqueeEntryIDs, ids);
                    marquee.setText(TextUtils.join("   \u2022   ", titles));
                    marquee.setVisibility(ids.isEmpty() ? View.GONE : View.VISIBLE);
                }
                catch (JSONException e)
                {
                    PLLog.printStackTrace(e);
                }
            }
        });
    }

    private void openTopStories()
    {
        // Opens the pager at the first id stored by loadTopStories and passes the whole list for
        // paging, with mashID set to -1.
        ArrayList<Integer> ids = new ArrayList<>(SettingsManager.getIntegerList(Setting.MarqueeEntryIDs));
        Intent i = new Intent(this, ArticleViewPager.class);
        i.putExtra("entryID", ids.get(0));
        i.putIntegerArrayListExtra("topStories", ids);
        i.putExtra("mashID", -1);
        startActivity(i);
    }

    private void showSharePopup()
    {
        // The flag is set as the dialog opens, so it is not offered again whether the user shares
        // or cancels.
        SettingsManager.setBoolean(Setting.SharePopupShown, true);
        PLUtil.getAlertDialogBuilder(this)
                .setTitle(R.string.Share_this_app)
                .setMessage(getString(R.string.Check_out_app, getString(R.string.app_name)))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        startActivity(Intent.createChooser(PLUtil.createShareIntent(HomeScreen.this), getString(R.string.Share_using)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void logOut()
    {
        // The server is told first, then the auth token and login-only state are cleared; the new
        // task flags leave SplashScreen as the only screen, and finish closes this one.
        Api.GcmTokenLogout();
        PLUtil.setAuthToken(null);
        SettingsManager.delete(Setting.RequestedHomeInfoAfterLoggingIn);
        PLUtil.clearUpdatedTime(PLUtil.Resource.INBOX);
        Intent i = new Intent(this, SplashScreen.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
