/*
 * Models one card of the community stream as an ORMLite row, built from an item of a stream page's
 * JSON or made on the fly for an ad. The group string picks the Type and, with the key, forms the
 * id; the item's detail stays a JSON string that getDetail parses once and caches, and the typed
 * getters build model objects from it. Static helpers delete rows and announce removals by
 * broadcast, and CreateOrUpdateTask writes a page's items together with the inbox messages and
 * calendar events they carry in a single transaction.
 */
package net.dorrilin.common.model;

import android.content.Intent;
import android.os.AsyncTask;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLUtil;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An item of the community stream, stored so the stream can be shown before the server answers.
 * Its id is "&lt;group&gt; - &lt;key&gt;"; its type follows from its group.
 */
@DatabaseTable(tableName = "StreamItem")
public class StreamItem implements Comparable<StreamItem>
{
    /**
     * The card types; the ordinal is the stream's view type.
     */
    public enum Type
    {
        /**
         * Reordering the constants changes the view type numbers; ADVERTISEMENT has no group in
         * GROUP_TYPES and is set only by forAd.
         */
        FEED_ENTRY, MEDIA_ENTRY, CALENDAR_EVENT, INBOX_MESSAGE, ACADEMIC_ALERT, ORG_STATUS, FLYER, MARKETPLACE,
        CAFETERIA_MENU_DAY, ADVERTISEMENT
    }

    public static final String MESSAGES = "messages";
    private static final String ALERTS = "alerts";
    /**
     * Maps the server's group names to types; fromJson rejects any group not listed here.
     */
    private static final Map<String, Type> GROUP_TYPES = new HashMap<>();

    static
    {
        GROUP_TYPES.put("feedEntries", Type.FEED_ENTRY);
        GROUP_TYPES.put("media", Type.MEDIA_ENTRY);
        GROUP_TYPES.put("calendarEvents", Type.CALENDAR_EVENT);
        GROUP_TYPES.put(MESSAGES, Type.INBOX_MESSAGE);
        GROUP_TYPES.put(ALERTS, Type.ACADEMIC_ALERT);
        GROUP_TYPES.put("status", Type.ORG_STATUS);
        GROUP_TYPES.put("flyers", Type.FLYER);
        GROUP_TYPES.put("marketplace", Type.MARKETPLACE);
        GROUP_TYPES.put("menuDays", Type.CAFETERIA_MENU_DAY);
    }

    /**
     * Built as group + " - " + key, such as messages - 42, so the same key in two groups gives two
     * rows.
     */
    @DatabaseField(id = true, columnName = "_id")
    private String id;
    @DatabaseField(columnName = "group")
    private String group;
    @DatabaseField
    private String key;
    @DatabaseField
    private Type type;
    @DatabaseField
    private long time;
    @DatabaseField
    private int organizationID;
    @DatabaseField(columnName = "private")
    private boolean isPrivate;
    @DatabaseField
    private int feedID;
    @DatabaseField
    private int calendarID;
    @DatabaseField
    private int mediaSourceID;
    @DatabaseField
    private int cafeteriaMenuID;
    @DatabaseField
    private String detail;
    /**
     * Stored as a serialized value with the item, so a card can show its organization without
     * another query; it is a copy taken when the item was built.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Organization organization;

    /**
     * Neither is a database column: ad is set only by forAd, and detailJSON caches the parsed
     * detail.
     */
    private Advertisement ad;
    private JSONObject detailJSON;

    public String getId()
    {
        return id;
    }

    public Type getType()
    {
        return type;
    }

    public JSONObject getDetail()
    {
        // Parsed on the first call and cached, so callers share and may change one object;
        // unparsable text gives an empty object.
        if (detailJSON == null)
        {
            try
            {
                detailJSON = new JSONObject(detail);
            }
            catch (JSONException e)
            {
                detailJSON = new JSONObject();
            }
        }
        return detailJSON;
    }

    public Organization getOrganization()
    {
        return organization;
    }

    public DateTime getTime()
    {
        return new DateTime(time);
    }

    public String getGroup()
    {
        return group;
    }

    public Object getKey()
    {
        return key;
    }

    public Integer getKeyAsInteger()
    {
        // A non-numeric key throws NumberFormatException here; the overload below returns def
        // instead, so key abc with def 0 gives 0.
        return Integer.valueOf(key);
    }

    public Integer getKeyAsInteger(int def)
    {
        try
        {
            return Integer.valueOf(key);
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    public Advertisement getAd()
    {
        return ad;
    }

    public Article getFeedEntry()
    {
        // Each call builds a new object from the detail; any other type gives null.
        return type == Type.FEED_ENTRY ? Article.fromJSON(getDetail(), null) : null;
    }

    public CalendarEvent getCalendarEvent()
    {
        return type == Type.CALENDAR_EVENT ? CalendarEvent.fromJSON(getDetail()) : null;
    }

    public CafeteriaMenuDay getCafeteriaMenuDay()
    {
        if (type != Type.CAFETERIA_MENU_DAY)
        {
            return null;
        }
        JSONObject detail = getDetail();
        // The menu is looked up by the detail's menuID, and an absent menuID reads as 0.
        return CafeteriaMenuDay.fromJSON(detail, DatabaseUtil.queryForId(CafeteriaMenu.class, detail.optInt("menuID")));
    }

    public boolean isAd()
    {
        return type == Type.ADVERTISEMENT;
    }

    public boolean isAlert()
    {
        return type == Type.ACADEMIC_ALERT;
    }

    public boolean isStatus()
    {
        return type == Type.ORG_STATUS;
    }

    public boolean isCalendarEvent()
    {
        return type == Type.CALENDAR_EVENT;
    }

    public boolean isMenuDay()
    {
        return type == Type.CAFETERIA_MENU_DAY;
    }

    /**
     * The item of a stream page; its organization from the page's "organizations", else the
     * stored one. Null for an unknown group.
     */
    public static StreamItem fromJson(JSONObject item, JSONObject stream)
    {
        StreamItem s = new StreamItem();
        s.group = item.optString("group");
        s.type = GROUP_TYPES.get(s.group);
        // An unknown group yields null, so callers must skip null results.
        if (s.type == null)
        {
            return null;
        }
        s.key = item.optString("key");
        s.id = s.group + " - " + s.key;
        // Parsed into the millisecond value that compareTo and getTime use.
        s.time = Data.parseTime(item.optString("time"));
        s.organizationID = item.optInt("organizationID");
        s.isPrivate = item.optBoolean("private");
        s.feedID = item.optInt("feedID");
        s.calendarID = item.optInt("calendarID");
        s.mediaSourceID = item.optInt("mediaSourceID");
        s.cafeteriaMenuID = item.optInt("cafeteriaMenuID");
        JSONObject detail = item.optJSONObject("detail");
        // A missing detail is stored as an empty object so getDetail always has text to parse.
        s.detail = detail == null ? "{}" : detail.toString();
        JSONObject orgs = stream.optJSONObject("organizations");
        // The page's organizations are keyed by the id as a string; when the page lacks this one,
        // the stored Organization row is looked up instead.
        JSONObject org = orgs == null ? null : orgs.optJSONObject(String.valueOf(s.organizationID));
        s.organization = org != null ? new Organization(org) : DatabaseUtil.queryForId(Organization.class, s.organizationID);
        return s;
    }

    /**
     * The ad as an item shown at the time.
     */
    public static StreamItem forAd(Advertisement ad, DateTime time)
    {
        StreamItem s = new StreamItem();
        s.ad = ad;
        s.type = Type.ADVERTISEMENT;
        s.group = "ads";
        s.time = time.getMillis();
        // Ad id and time form the key: ad 7 at 1000 ms gives key 7@1000 and id ads - 7@1000, so
        // one ad placed at two times makes two items.
        s.key = ad.getId() + "@" + s.time;
        s.id = s.group + " - " + s.key;
        // An empty object, so getDetail gives an empty JSONObject for ads.
        s.detail = "{}";
        return s;
    }

    public static void deleteAllItems()
    {
        DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>()
        {
            @Override
            public Object databaseTransaction(Data db) throws SQLException
            {
                return db.getStreamItems().deleteBuilder().delete();
            }
        });
    }

    public static void deleteItems(final List<String> ids)
    {
        DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>()
        {
            @Override
            public Object databaseTransaction(Data db) throws SQLException
            {
                return db.getStreamItems().deleteIds(ids);
            }
        });
    }

    /**
     * Deletes the items and tells the stream (BROADCAST_STREAM_ITEMS_DELETED) which ones went.
     */
    public static void removeFromStream(List<String> ids)
    {
        // Rows are deleted first; the broadcast then carries a copy of the ids as streamItemIDs so
        // listeners can drop those cards.
        deleteItems(ids);
        Intent intent = new Intent("BROADCAST_STREAM_ITEMS_DELETED");
        intent.putStringArrayListExtra("streamItemIDs", new ArrayList<>(ids));
        PLUtil.sendBroadcast(intent);
    }

    /**
     * Removes the alerts of the type from the stream.
     */
    public static void deleteItemsForAlertType(final String alertType)
    {
        List<String> ids = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<String>>()
        {
            @Override
            public List<String> databaseTransaction(Data db) throws SQLException
            {
                List<String> ids = new ArrayList<>();
                // The alert type lives inside the detail text, so each row of the alerts group is
                // parsed and matched in memory rather than in SQL.
                for (StreamItem item : db.getStreamItems().queryForEq("group", ALERTS))
                {
                    if (alertType.equals(item.getDetail().optString("alertType")))
                    {
                        ids.add(item.id);
                    }
                }
                return ids;
            }
        });
        // Called even when nothing matched, which sends a broadcast with an empty list.
        removeFromStream(ids);
    }

    /**
     * Newest first.
     */
    @Override
    public int compareTo(StreamItem o)
    {
        // Arguments are swapped so the later time sorts first: times 2000 and 1000 put the 2000
        // item first. Equal times fall back to id, so items with distinct ids never compare as 0.
        int c = Long.compare(o.time, time);
        return c != 0 ? c : id.compareTo(o.id);
    }

    /**
     * Stores the items of a stream page (ads are not stored), and the messages and events they
     * carry, which their cards open.
     */
    public static class CreateOrUpdateTask extends AsyncTask<Void, Void, Void>
    {
        private final List<StreamItem> items;

        public CreateOrUpdateTask(List<StreamItem> items, JSONObject stream)
        {
            // Copied so changes the caller makes to its list after construction do not reach the
            // background write.
            this.items = new ArrayList<>(items);
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Void>()
            {
                @Override
                public Void databaseTransaction(Data db) throws SQLException
                {
                    Dao<StreamItem, String> dao = db.getStreamItems();
                    Dao<InboxMessage, Integer> messages = db.getInboxMessages();
                    Dao<CalendarEvent, String> events = db.getEvents();
                    for (StreamItem item : items)
                    {
                        // Ads are never stored; after a cancel the remaining items are skipped
                        // rather than an exception thrown, so the block still returns normally.
                        if (!item.isAd() && !isCancelled())
                        {
                            dao.createOrUpdate(item);
                            if (item.type == Type.INBOX_MESSAGE)
                            {
                                // The detail's messageID is the InboxMessage primary key, so an
                                // existing row is found and refreshed rather than duplicated.
                                InboxMessage message = messages.queryForId(item.getDetail().optInt("messageID"));
                                if (message == null)
                                {
                                    messages.create(InboxMessage.fromJSON(item.getDetail()));
                                }
                                else
                                {
                                    // Merging into the stored object rather than creating from the
                                    // detail keeps the fields the detail leaves out.
                                    InboxMessage.updateFromJson(message, item.getDetail());
                                    messages.update(message);
                                }
                            }
                            else if (item.type == Type.CALENDAR_EVENT)
                            {
                                // Built fresh from the detail for every item.
                                CalendarEvent event = item.getCalendarEvent();
                                CalendarEvent stored = events.queryForId(event.getId());
                                if (stored == null)
                                {
                                    events.create(event);
                                }
                                else
                                {
                                    // The stored notes are copied onto the new event before the
                                    // whole-row update, so they are not replaced by the detail's.
                                    event.setNotes(stored.getNotes());
                                    events.update(event);
                                }
                            }
                        }
                    }
                    return null;
                }
            });
        }
    }
}
