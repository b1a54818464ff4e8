/*
 * Fetches the sample district's answers from the local server and parses each family of model:
 * district info, organizations, feeds, calendars, cafeteria menus, articles, resources, stream
 * items, events, inbox messages, accounts and ads. Each is stored and read back through
 * DatabaseUtil and SettingsManager. Direct requests are read through get() on a VolleyFuture.
 * Loads that report through a callback are awaited with waitFor, which idles the main looper until
 * their result arrives. Tests whose models refer to organizations load those first.
 */
package net.dorrilin.common.model;

import com.melnofen.community.wcasd.SourceSelection;

import net.dorrilin.common.Api;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.ServerTestBase;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.network.JsonArrayRequestBuilder;
import net.dorrilin.common.util.network.JsonObjectRequestBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The models read the sample district's answers: each family parsed, stored and read back.
 */
public class ModelJsonTest extends ServerTestBase
{
    /**
     * Each finished organization load appends its list here; the tests read the first one.
     */
    private final List<List<Organization>> loaded = new ArrayList<>();

    /**
     * Starts the load under the tag "test" and runs the main looper until the callback has added a
     * list.
     */
    private void loadOrganizations() throws Exception
    {
        Organization.loadOrganizationsWithCompletion("test", new Organization.OrganizationsLoadedCallback()
        {
            @Override
            public void organizationsLoaded(List<Organization> organizations)
            {
                loaded.add(organizations);
            }
        });
        waitFor(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return !loaded.isEmpty();
            }
        });
    }

    @Test
    public void districtInfoAndOrganizations() throws Exception
    {
        // Stores the district's anonymous info: time zone, login organization, settings and button
        // titles.
        Data.processOrgAnonInfo(Api.OrganizationAnonymousInfoGet(new VolleyFuture<JSONObject>()).get());
        assertEquals("America/New_York", PLUtil.getLoginOrgTimezone().getID());
        assertEquals(1, PLUtil.getLoginOrgID());
        assertTrue(SettingsManager.getBoolean(Setting.PublicInfoEnabled, false));
        assertEquals(Arrays.asList("MARKETPLACE"), SettingsManager.getStringList(Setting.ProtectedSourceTypes));
        // Button titles are a variant setting keyed by source type.
        assertEquals("Pay Fees", SettingsManager.getStringV(Setting.ButtonTitleV, "MARKETPLACE", null));
        // Processing the info also records when SCHOOL_INFO was fetched, so it is not stale.
        assertFalse(PLUtil.isResourceStale(PLUtil.Resource.SCHOOL_INFO));

        loadOrganizations();
        List<Organization> orgs = loaded.get(0);
        // The sample district has five organizations, and all of them are stored.
        assertEquals(5, orgs.size());
        assertEquals(5, DatabaseUtil.queryForAll(Organization.class).size());
        Organization district = DatabaseUtil.queryForId(Organization.class, 1);
        assertEquals("WCASD", district.getShortName());
        assertEquals(-75.605, district.getLocation().getLongitude(), 0.0001);
        // The login organization, ID 1 from the info above, is the district itself.
        assertEquals(PLUtil.getLoginOrg(), district);
        List<Object> sorted = Organization.getSortedOrgListFromOrgs(orgs);
        assertEquals("High Schools", sorted.get(0));
        // With headings added, the list holds four more entries than the five organizations, and
        // "High Schools" comes first.
        assertEquals(orgs.size() + 4, sorted.size());
    }

    @Test
    public void sourcesOfAnOrganization() throws Exception
    {
        loadOrganizations();
        final boolean[] done = {false};
        // Loads every source type for organization 2 in a background task; onPostExecute runs on
        // the main looper that waitFor idles, and sets the flag there.
        new com.melnofen.community.wcasd.PLUtil.LoadOrgSourcesAsyncTask(2, EnumSet.allOf(SourceSelection.SourceType.class), new PLCallback<Void, Void>()
        {
            @Override
            public void onPostExecute(Void result)
            {
                done[0] = true;
            }
        }).execute();
        waitFor(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return done[0];
            }
        });
        List<Integer> org = Collections.singletonList(2);
        // The organization's feeds in mash 1 each link back to their organization.
        Feed feed = DatabaseUtil.getFeedsInMash(1, org).get(0);
        assertEquals("West County High School", feed.getOrganization().getName());
        assertFalse(DatabaseUtil.getMediaSources(org).isEmpty());
        Cal cal = DatabaseUtil.getCalendars(true, org, false).get(0);
        assertFalse(cal.isCafeteria());
        CafeteriaMenu menu = DatabaseUtil.getCafeteriaMenus(org).get(0);
        assertEquals("NUTRISLICE", menu.getMenuType());

        // Asks for one week of menu days for the stored menu; menuIDs is sent as a JSON array
        // string.
        JSONObject days = JsonObjectRequestBuilder.with(PLUtil.Resource.CAFETERIA_MENU_DAYS, new VolleyFuture<JSONObject>())
            .addParam("menuIDs", new JSONArray(Collections.singletonList(menu.getId())).toString())
            .addParam("startDate", "2026-12-14").addParam("endDate", "2026-12-18").buildAndAdd().get();
        CafeteriaMenuDay day = CafeteriaMenuDay.fromJSON(days.getJSONArray("days").getJSONObject(0), menu);
        // fullMenuUrl gives the day's own url field.
        assertEquals(days.getJSONArray("days").getJSONObject(0).getString("url"), day.fullMenuUrl());
        assertTrue(day.getItemsText().startsWith("Entrees: "));

        // feedEntryIDs maps entry 1003 to "0"; the article is then parsed without a feed passed in
        // and still links to feed mash 1.
        JSONArray entries = JsonArrayRequestBuilder.with(PLUtil.Resource.FEED_ENTRIES, new VolleyFuture<JSONArray>())
            .addParam("feedEntryIDs", new JSONObject("{\"1003\": \"0\"}")).buildAndAdd().get();
        Article article = Article.fromJSON(entries.getJSONObject(0));
        assertEquals(1, article.getFeed().getMashID());
        assertTrue(article.getPosted().isAfter(new org.joda.time.DateTime(2026, 1, 1, 0, 0)));

        // Resources of organization 1; the first is a folder.
        JSONArray resources = com.melnofen.community.wcasd.Api.LinksGet("RESOURCE", 1, new VolleyFuture<JSONArray>()).get();
        DistrictResource folder = DistrictResource.fromJSON(resources.getJSONObject(0), DatabaseUtil.queryForId(Organization.class, 1));
        assertTrue(folder.isFolder());
    }

    @Test
    public void streamPageEventsAndMessages() throws Exception
    {
        loadOrganizations();
        // The same IDs 1 to 10 are sent for every source kind, except cafeteria menus, which get 1
        // and 2.
        JSONArray all = new JSONArray(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
        final JSONObject stream = JsonObjectRequestBuilder.with(PLUtil.Resource.STREAM_PAGED, new VolleyFuture<JSONObject>())
            .addParam("feedIDs", all).addParam("calendarIDs", all).addParam("mediaSourceIDs", all).addParam("cafeteriaMenuIDs", new JSONArray(Arrays.asList(1, 2)))
            .addParam("messageOrgIDs", all).addParam("flyerOrgIDs", all).addParam("marketplaceOrgIDs", all).buildAndAdd().get();
        final List<StreamItem> items = new ArrayList<>();
        // Status items and ordinary items are both parsed with the whole response passed along; a
        // null from fromJson fails with that item's JSON as the message.
        for (String list : Arrays.asList("status", "items"))
        {
            JSONArray array = stream.getJSONArray(list);
            for (int i = 0; i < array.length(); i++)
            {
                StreamItem item = StreamItem.fromJson(array.getJSONObject(i), stream);
                assertNotNull(array.getJSONObject(i).toString(), item);
                items.add(item);
            }
        }
        // After sorting, the first item is the newest: its time is not before the last item's.
        Collections.sort(items);
        EnumSet<StreamItem.Type> types = EnumSet.noneOf(StreamItem.Type.class);
        for (StreamItem item : items)
        {
            types.add(item.getType());
            if (item.isCalendarEvent())
            {
                // A calendar event item's key is its event instance ID.
                assertEquals(item.getKey(), item.getCalendarEvent().getId());
            }
        }
        assertTrue(types.toString(), types.containsAll(EnumSet.of(StreamItem.Type.FEED_ENTRY, StreamItem.Type.CALENDAR_EVENT,
            StreamItem.Type.INBOX_MESSAGE, StreamItem.Type.ORG_STATUS, StreamItem.Type.CAFETERIA_MENU_DAY)));
        assertNotNull(items.get(0).getOrganization().getName());
        assertFalse(items.get(0).getTime().isBefore(items.get(items.size() - 1).getTime()));

        // Saves all items in a background task; the wait ends only when the table holds as many
        // rows as were parsed, so each item must be stored as its own row.
        StreamItem.CreateOrUpdateTask save = new StreamItem.CreateOrUpdateTask(items, stream);
        save.execute();
        waitFor(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return DatabaseUtil.queryForAll(StreamItem.class).size() == items.size();
            }
        });

        // Events over a wide date range for the same calendar IDs; the "events" object of the
        // answer maps keys to events.
        JSONObject events = JsonObjectRequestBuilder.with(PLUtil.Resource.CALENDAR_EVENTS, new VolleyFuture<JSONObject>())
            .addParam("startDateTime", "2000-01-01 00:00:00").addParam("endDateTime", "2100-01-01 00:00:00")
            .addParam("newCalendarIDs", all).buildAndAdd().get().getJSONObject("events");
        TreeMap<org.joda.time.LocalDate, List<CalendarEvent>> map = new TreeMap<>();
        for (Iterator<String> it = events.keys(); it.hasNext(); )
        {
            JSONObject e = events.getJSONObject(it.next());
            CalendarEvent event = CalendarEvent.fromJSON(e, null);
            assertEquals(e.getString("eventInstanceID"), event.getId());
            assertTrue(!event.getEnd().isBefore(event.getStart()));
            // Each event adds itself to the map under LocalDate keys; the sample data must spread
            // over more than one date.
            event.populateEventMap(map);
        }
        assertTrue(map.size() > 1);

        JSONArray messages = JsonArrayRequestBuilder.with(PLUtil.Resource.INBOX, new VolleyFuture<JSONArray>())
            .addParam("anonymousMessageOrganizationIDs", all).buildAndAdd().get();
        for (int i = 0; i < messages.length(); i++)
        {
            // Messages are stored through the app's CommunityDataUtil; all of them come back from
            // getInboxMessages, newest first, the first one marked anonymous.
            com.melnofen.community.wcasd.CommunityDataUtil.insertInboxMessage(messages.getJSONObject(i));
        }
        List<InboxMessage> stored = DatabaseUtil.getInboxMessages();
        assertEquals(messages.length(), stored.size());
        assertTrue(stored.get(0).getAnonymous());
        assertFalse(stored.get(0).getDate().isBefore(stored.get(stored.size() - 1).getDate()));
    }

    @Test
    public void accountsOfTheUser() throws Exception
    {
        // Logs in as the sample parent, so UserDataGet answers for that user.
        PLUtil.setAuthToken("tok-parent-101");
        JSONObject me = Api.UserDataGet(new VolleyFuture<JSONObject>()).get();
        Account.storeFromJSON(me.getJSONObject("account"));
        // Only the first student is stored; its ID is 201.
        Account.storeFromJSON(me.getJSONArray("students").getJSONObject(0));
        Account student = DatabaseUtil.queryForId(Account.class, 201);
        // Student 201 has a cafeteria app or URL for organization 2 but not for 3; for 2 it is a
        // JSON object with a package name.
        assertTrue(student.hasCafeteriaAppOrUrl(2));
        assertFalse(student.hasCafeteriaAppOrUrl(3));
        assertEquals("com.example.lunchpay", ((JSONObject) student.getCafeteriaAppOrUrl(2)).getString("packageName"));
        List<DeliveryAddress> phones = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<DeliveryAddress>>()
        {
            @Override
            public List<DeliveryAddress> databaseTransaction(Data db) throws SQLException
            {
                // Enabled phone addresses of account 101, with the type compared as the enum.
                return db.getDeliveryAddresses().queryBuilder().where().eq("accountID", 101).and().eq("enabled", true)
                    .and().eq("type", DeliveryAddress.Type.PHONE).query();
            }
        });
        assertEquals(1, phones.size());
        assertEquals("Pat Jordan", DatabaseUtil.queryForId(Account.class, 101).getName());
    }

    @Test
    public void adsOfALocation() throws Exception
    {
        final List<List<Advertisement>> ads = new ArrayList<>();
        // Asks for ads for the STREAM location; the wait below ends once the callback has added
        // its list.
        Advertisement.loadAdvertisementsFromServer(new PLUtil.Callback<List<Advertisement>>()
        {
            @Override
            public void onSuccess(List<Advertisement> result)
            {
                ads.add(result);
            }
        }, Advertisement.Location.STREAM, "stream");
        waitFor(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return !ads.isEmpty();
            }
        });
        // Loading also stores the location's frequency, 5 for the stream.
        assertEquals(5, Advertisement.getFrequency(Advertisement.Location.STREAM));
        Advertisement ad = ads.get(0).get(0);
        assertEquals("Wildcat Diner", ad.getSponsorName());
        // The detail intent carries the ad's link as its "url" extra.
        assertEquals(ad.getLink(), Advertisement.viewDetailIntent(net.dorrilin.common.PLApplication.getContext(), ad).getStringExtra("url"));
        // Wraps the ad as a stream item dated now.
        StreamItem item = StreamItem.forAd(ad, new org.joda.time.DateTime());
        assertTrue(item.isAd());
    }
}
