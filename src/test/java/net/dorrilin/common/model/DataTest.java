/*
 * Before each test, fills the app database with a small fixed set of organizations, feeds, a
 * calendar, a link, articles, resources, events, inbox messages and stream items. The tests then
 * run the raw SQL strings and ORMLite query builders the screens use against that data, so table
 * and column names are checked against the models. Further tests cover deleting an inbox message
 * together with its stream items, and the reset of the database on an app upgrade. No server is
 * used; all the data comes from the JSON written in fill().
 */
package net.dorrilin.common.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tables and columns the app's queries and raw SQL use, on the real database.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest
{
    /**
     * Passed to StreamItem.fromJson as the surrounding response of every item; it carries no
     * fields.
     */
    private static final JSONObject STREAM = json("{}");

    /**
     * Lets the fixture JSON be written inline with single quotes and bare keys, which org.json
     * accepts; a parse error becomes an AssertionError, so callers need no checked exception.
     */
    private static JSONObject json(String s)
    {
        try
        {
            return new JSONObject(s);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first column of the first row, or null when no row matches; the cursor is closed
     * before returning.
     */
    private static String string(String sql)
    {
        Cursor c = DatabaseUtil.executeSelectQuery(sql);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    /**
     * Everything is inserted in one transaction block before each test.
     */
    @Before
    public void fill() throws Exception
    {
        DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>()
        {
            @Override
            public Object databaseTransaction(Data db) throws SQLException
            {
                // Two organizations of different types, so the sorted list further down gets two
                // section headings.
                db.getOrganizations().create(new Organization(json("{id: 2, name: 'West High', type: 'HIGH'}")));
                db.getOrganizations().create(new Organization(json("{id: 3, name: 'Oak Hill', type: 'ELEMENTARY'}")));
                Organization high = db.getOrganizations().queryForId(2);
                db.getFeeds().create(Feed.fromJSON(json("{id: 1, name: 'News', type: 'rss', mashID: 1, url: 'http://n', organizationID: 2}")));
                // This feed has no organizationID in its JSON; its organization comes from the
                // Organization object passed in.
                db.getFeeds().create(Feed.fromJSON(json("{id: 2, name: 'Tweets', type: 'TWITTER', mashID: 2, url: 'http://t'}"), high));
                // The calendar is saved through Cal's own insert method rather than through the
                // DAO's create.
                Cal.fromJSON(json("{calendarID: 7, name: 'Games', calendarType: 'web', url: 'http://cal', organizationID: 2}")).insert(db.getCalendars());
                db.getLinks().create(Link.fromJson(json("{id: 4, name: 'Scores', type: 'SPORTSCORE', url: 'http://s', orgID: 2}"), null));
                // Article 11 sits in the feed with mashID 1 and article 12 in the one with mashID
                // 2, which the raw delete further down tells apart.
                db.getArticles().create(Article.fromJSON(json("{id: 11, title: 'A', postedDate: '2026-12-01 08:00:00 +0000'}"), db.getFeeds().queryForId(1)));
                db.getArticles().create(Article.fromJSON(json("{id: 12, title: 'B', postedDate: '2026-12-02 08:00:00 +0000'}"), db.getFeeds().queryForId(2)));
                // Resource 21 has order 2 and resource 22, the folder, has order 1, so ordering by
                // "order" must put the folder first.
                db.getResources().create(DistrictResource.fromJSON(json("{id: 21, name: 'Second', order: 2, type: 'pdf'}"), high));
                db.getResources().create(DistrictResource.fromJSON(json("{id: 22, name: 'First', order: 1, type: 'FOLDER'}"), high));
                // Event e1 ends on 18 December and e2 on 1 November; the December cut-off used
                // further down removes only e2.
                db.getEvents().create(CalendarEvent.fromJSON(json("{eventInstanceID: 'e1', calendarID: 7, summary: 'Game',"
                    + " start: '2026-12-18 18:00:00 +0000', end: '2026-12-18 20:00:00 +0000'}"), db.getCalendars().queryForId(7)));
                // Unlike e1, e2 is created without a Cal object.
                db.getEvents().create(CalendarEvent.fromJSON(json("{eventInstanceID: 'e2', calendarID: 7, summary: 'Old',"
                    + " start: '2026-11-01 18:00:00 +0000', end: '2026-11-01 20:00:00 +0000'}")));
                db.getInboxMessages().create(InboxMessage.fromJSON(json("{messageID: 5, subject: 'Hi', date: '2026-12-01 08:00:00 +0000'}")));
                db.getInboxMessages().create(InboxMessage.fromJSON(json("{messageID: 6, subject: 'Later', date: '2026-12-03 08:00:00 +0000'}")));
                // Six stream items in four groups: a public and a private message in two
                // organizations, two alert types, one feed entry and one organization status.
                for (String item : Arrays.asList(
                    "{group: 'messages', key: 5, time: '2026-12-01 08:00:00 +0000', organizationID: 2, private: false}",
                    "{group: 'messages', key: 6, time: '2026-12-03 08:00:00 +0000', organizationID: 3, private: true}",
                    "{group: 'alerts', key: 1, time: '2026-12-02 08:00:00 +0000', private: true, detail: {alertType: 'Attendance'}}",
                    "{group: 'alerts', key: 2, time: '2026-12-02 09:00:00 +0000', private: true, detail: {alertType: 'CafeteriaBalance'}}",
                    "{group: 'feedEntries', key: 11, time: '2026-12-01 08:00:00 +0000', feedID: 1}",
                    "{group: 'status', key: '3', time: '2026-12-04 08:00:00 +0000', organizationID: 3}"))
                {
                    db.getStreamItems().create(StreamItem.fromJson(json(item), STREAM));
                }
                return null;
            }
        });
    }

    @Test
    public void rawSqlOfTheScreensFindsTheTables()
    {
        assertEquals("http://cal", string("SELECT url FROM Calendar WHERE _id = 7"));
        // The format fills in "RSS" while the feed's JSON says 'rss'; since SQLite compares text
        // with case by default, this matches only if the type was stored upper-case.
        assertEquals("http://n", string(String.format("SELECT url, _id FROM Feed WHERE type ='%1$s' limit 1", "RSS")));
        assertEquals("http://s", string("SELECT url FROM CustomLink WHERE type = 'SPORTSCORE' LIMIT 1"));

        // The result mixes heading strings with ContentValues rows: the organization name "West
        // High", then its one Twitter feed, two entries in all.
        List<Object> rows = Organization.getSortedOrgListRawQuery("SELECT Feed._id, Feed.name name, Organization._id orgID, Organization.name orgName,"
            + " Organization.type FROM Feed JOIN Organization on Feed.organizationID = Organization._id WHERE Feed.type = 'TWITTER'  ORDER BY Organization.name, Feed.name");
        assertEquals("West High", rows.get(0));
        assertEquals("Tweets", ((android.content.ContentValues) rows.get(1)).getAsString("name"));
        assertEquals(2, rows.size());

        // Removes the entries of feeds with mashID 1 through a join; article 12, in the mashID 2
        // feed, must stay.
        DatabaseUtil.executeRawQuery("DELETE FROM FeedEntry WHERE _id IN (SELECT FeedEntry._id FROM FeedEntry JOIN Feed ON FeedEntry.feedID = Feed._id AND Feed.mashID = 1)");
        assertNull(DatabaseUtil.queryForId(Article.class, 11));
        assertEquals("B", DatabaseUtil.queryForId(Article.class, 12).getTitle());

        // The cut-off is the millisecond count of 1 December 2026 in the default time zone; e2
        // ends before it and is deleted.
        DatabaseUtil.deleteWhere("CalendarEvent", "end < '" + new org.joda.time.DateTime(2026, 12, 1, 0, 0).getMillis() + "'");
        assertEquals(Collections.singletonList("e1"), ids(DatabaseUtil.getCalendarEvents(Arrays.asList("e1", "e2"))));
    }

    /**
     * Collects the event IDs in the order they were returned.
     */
    private static List<String> ids(List<CalendarEvent> events)
    {
        List<String> ids = new ArrayList<>();
        for (CalendarEvent e : events)
        {
            ids.add(e.getId());
        }
        return ids;
    }

    @Test
    public void queryBuildersOfTheScreensUseTheColumns()
    {
        List<StreamItem> cached = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<StreamItem>>()
        {
            @Override
            public List<StreamItem> databaseTransaction(Data db) throws SQLException
            {
                QueryBuilder<StreamItem, String> queryBuilder = db.getStreamItems().queryBuilder();
                Where<StreamItem, String> w = queryBuilder.where();
                // The empty ID lists and the always-false "1 = 2" clauses match nothing, so only
                // feed 1's entry, the public message of organization 2 and every status item are
                // returned.
                w.or(w.in("feedID", Collections.singletonList(1)),
                    w.in("calendarID", new ArrayList<Integer>()),
                    w.in("mediaSourceID", new ArrayList<Integer>()),
                    w.in("cafeteriaMenuID", new ArrayList<Integer>()),
                    w.and(w.eq("group", "messages"), w.eq("private", false), w.in("organizationID", Collections.singletonList(2))),
                    w.and(w.raw("1 = 2"), w.eq("private", true), w.eq("group", "messages")),
                    w.and(w.raw("1 = 2"), w.eq("group", "alerts")),
                    w.eq("group", "status"));
                List<StreamItem> items = db.getStreamItems().query(queryBuilder.prepare());
                // StreamItem sorts newest first: the status item is dated 4 December, and the test
                // fixes the order of the two 1 December items as feed entry before message.
                Collections.sort(items);
                return items;
            }
        });
        List<String> ids = new ArrayList<>();
        for (StreamItem item : cached)
        {
            ids.add(item.getId());
        }
        // A stream item's ID is its group and key joined by " - ".
        assertEquals(Arrays.asList("status - 3", "feedEntries - 11", "messages - 5"), ids);
        // The status item's organizationID 3 resolves to the stored organization Oak Hill.
        assertEquals("Oak Hill", cached.get(0).getOrganization().getName());

        List<DistrictResource> resources = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<DistrictResource>>()
        {
            @Override
            public List<DistrictResource> databaseTransaction(Data db) throws SQLException
            {
                QueryBuilder<DistrictResource, Integer> qb = db.getResources().queryBuilder();
                qb.orderBy("order", true);
                // parentLinkID is compared with 0, which the top-level resources here match, since
                // their JSON gives no parent.
                qb.where().eq("organizationID", 2).and().eq("parentLinkID", 0);
                return qb.query();
            }
        });
        assertEquals("First", resources.get(0).getName());
        assertTrue(resources.get(0).isFolder());

        long count = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Long>()
        {
            @Override
            public Long databaseTransaction(Data db) throws SQLException
            {
                // calendarID is matched with the string "7" and start with millisecond values;
                // only e1 starts in December 2026.
                return db.getEvents().queryBuilder().where().eq("calendarID", "7").and()
                    .between("start", new org.joda.time.DateTime(2026, 12, 1, 0, 0).getMillis(), new org.joda.time.DateTime(2027, 1, 1, 0, 0).getMillis()).countOf();
            }
        });
        assertEquals(1, count);

        Article article = DatabaseUtil.queryForId(Article.class, 12);
        // Article 12 reaches West High through its feed, whose organization came from the
        // Organization object.
        assertEquals("West High", article.getFeed().getOrganization().getName());
        // Organizations are grouped under type headings, high schools before elementary, whatever
        // order the IDs are asked in.
        assertEquals(Arrays.<Object>asList("High Schools", DatabaseUtil.queryForId(Organization.class, 2), "Elementary Schools",
            DatabaseUtil.queryForId(Organization.class, 3)), DatabaseUtil.getSortedOrganizationsWithIDs(Arrays.asList(3, 2)));
    }

    @Test
    public void deletedMessagesStayMarkedAndLeaveTheStream()
    {
        // The receiver gathers the stream item IDs broadcast as deleted, in the order the
        // broadcasts arrive.
        final List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(net.dorrilin.common.PLApplication.getContext()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                heard.addAll(intent.getStringArrayListExtra("streamItemIDs"));
            }
        }, new IntentFilter("BROADCAST_STREAM_ITEMS_DELETED"));

        // Loaded before the delete, so the update further down writes back an older copy of the
        // row.
        InboxMessage readBefore = DatabaseUtil.queryForId(InboxMessage.class, 5);
        DatabaseUtil.deleteInboxMessages(5);
        StreamItem.deleteItemsForAlertType("Attendance");
        // Local broadcasts are delivered on the main looper; idling it runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Its content arriving late writes the whole row again.
        readBefore.setContent("late");
        DatabaseUtil.update(readBefore);

        assertEquals(Arrays.asList("messages - 5", "alerts - 1"), heard);
        // The message row stays with deleted set to 1, even after the older copy was written back
        // over it.
        assertEquals("5", string("SELECT _id FROM InboxMessage WHERE deleted = 1"));
        // Only message 6 is still listed.
        assertEquals(1, DatabaseUtil.getInboxMessages().size());
        // Of the six stream items, message 5 and the Attendance alert are gone, which leaves four.
        assertEquals(4, DatabaseUtil.queryForAll(StreamItem.class).size());
    }

    @Test
    public void anUpgradeEmptiesTheDatabaseAndForgetsFetchTimes()
    {
        // This first call empties nothing: both organizations are still there.
        Data.resetDatabaseOnUpgrade();
        assertEquals(2, DatabaseUtil.queryForAll(Organization.class).size());

        PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOLS);
        // Storing version 0 under the built key makes the next call treat the app as upgraded.
        SettingsManager.setInteger(Setting.fromKey("DatabaseAppVersion"), 0);
        Data.resetDatabaseOnUpgrade();
        assertEquals(0, DatabaseUtil.queryForAll(Organization.class).size());
        // The reset also clears the SCHOOLS fetch time set just before, so that resource counts as
        // stale again.
        assertTrue(PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS));
        assertEquals(0, DatabaseUtil.queryForAll(StreamItem.class).size());
    }
}
