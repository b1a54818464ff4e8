/*
 * Builds feeds from JSON: BasicInfo's shared fields plus url, uppercased type and mashID. It also
 * maps a feed or media source type string to its small icon.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.R;

import org.json.JSONObject;

import java.util.Locale;

/**
 * A news, sports or superintendent feed (RSS, Facebook, Twitter, YouTube, ...).
 */
@DatabaseTable(tableName = "Feed")
public class Feed extends BasicInfo
{
    @DatabaseField
    private String url;
    @DatabaseField
    private String type;
    @DatabaseField
    private int mashID;

    public int getMashID()
    {
        return mashID;
    }

    public String getType()
    {
        return type;
    }

    public static Feed fromJSON(JSONObject o)
    {
        // The one-argument form passes a null organization to readJSON.
        return fromJSON(o, null);
    }

    /**
     * The feed of the JSON, or null without an "id".
     */
    public static Feed fromJSON(JSONObject o, Organization org)
    {
        if (!o.has("id"))
        {
            return null;
        }
        Feed feed = new Feed();
        // BasicInfo reads the shared fields here, taking the id from "id".
        feed.readJSON(o, o.optInt("id"), org);
        feed.url = o.optString("url");
        feed.type = o.optString("type").toUpperCase(Locale.US);
        // mashID is 0 when the JSON has none.
        feed.mashID = o.optInt("mashID");
        return feed;
    }

    /**
     * The small icon of a feed or media source type.
     */
    public static int getTypeImageResource(String type)
    {
        // The type is uppercased first, so "twitter" gets the Twitter icon. Unknown types get the
        // website icon, and a null type throws NullPointerException.
        switch (type.toUpperCase(Locale.US))
        {
            case "RSS":
                return R.drawable.ic_rss_small;
            case "FACEBOOK":
                return R.drawable.ic_facebook_small;
            case "TWITTER":
                return R.drawable.ic_twitter_small;
            case "YOUTUBE":
                return R.drawable.ic_youtube_small;
            case "INSTAGRAM":
                return R.drawable.ic_instagram_small;
            case "FLICKR":
                return R.drawable.ic_flickr_small;
            case "DROPBOX":
                return R.drawable.ic_dropbox_small;
            default:
                return R.drawable.ic_website_small;
        }
    }
}
