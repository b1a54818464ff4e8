/*
 * Maps a feed entry between its JSON and a stored row linked to its feed. fromJSON either looks up
 * the feed named by the JSON's "feedID" or takes the one passed in. It then uses updateFromJson to
 * copy every other field. That step turns the two time strings into epoch milliseconds through
 * Data.parseTime, and getPosted and getModified turn them back into DateTimes.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.DatabaseUtil;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * An entry of a feed (news story, post, video).
 */
@DatabaseTable(tableName = "FeedEntry")
public class Article
{
    @DatabaseField(id = true, columnName = "_id")
    private int id;
    /**
     * Stored as the feed's id in column feedID. foreignAutoRefresh makes ORMLite load the feed row
     * whenever the entry is read.
     */
    @DatabaseField(columnName = "feedID", foreign = true, foreignAutoRefresh = true)
    private Feed feed;
    @DatabaseField
    private String title;
    @DatabaseField
    private String summary;
    /**
     * Epoch milliseconds, as is modified below.
     */
    @DatabaseField
    private long postedDate;
    @DatabaseField
    private long modified;
    @DatabaseField
    private String imageURL;
    @DatabaseField
    private String thumbnailURL;
    @DatabaseField
    private String videoURL;
    @DatabaseField
    private String eID;
    @DatabaseField
    private String shareLink;

    public int getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSummary()
    {
        return summary;
    }

    public String getShareLink()
    {
        return shareLink;
    }

    public String getImageURL()
    {
        return imageURL;
    }

    public void setImageURL(String s)
    {
        imageURL = s;
    }

    public String getThumbnailURL()
    {
        return thumbnailURL;
    }

    public String getVideoURL()
    {
        return videoURL;
    }

    public String geteID()
    {
        return eID;
    }

    public DateTime getPosted()
    {
        // new DateTime(long) places the instant in the default time zone.
        return new DateTime(postedDate);
    }

    public DateTime getModified()
    {
        return new DateTime(modified);
    }

    public Feed getFeed()
    {
        return feed;
    }

    /**
     * The entry with the stored feed its "feedID" names.
     */
    public static Article fromJSON(JSONObject o)
    {
        // A missing "feedID" reads as 0 before the lookup in the local database.
        return fromJSON(o, DatabaseUtil.queryForId(Feed.class, o.optInt("feedID")));
    }

    public static Article fromJSON(JSONObject o, Feed feed)
    {
        Article a = new Article();
        a.feed = feed;
        updateFromJson(a, o);
        return a;
    }

    /**
     * Overwrites every field except feed, id included, so the same method fills a new entry and
     * refreshes a stored one. Missing string keys become "" through optString.
     */
    public static void updateFromJson(Article a, JSONObject o)
    {
        a.id = o.optInt("id");
        a.title = o.optString("title");
        a.summary = o.optString("summary");
        a.postedDate = Data.parseTime(o.optString("postedDate"));
        a.modified = Data.parseTime(o.optString("modified"));
        a.imageURL = o.optString("imageURL");
        a.thumbnailURL = o.optString("thumbnailURL");
        a.videoURL = o.optString("videoURL");
        a.eID = o.optString("eID");
        a.shareLink = o.optString("shareLink");
    }
}
