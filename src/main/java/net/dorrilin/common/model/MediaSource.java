package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

import java.util.Locale;

/**
 * A source of community media (Instagram, Facebook, Flickr, Dropbox, ...).
 */
@DatabaseTable(tableName = "MediaSource")
public class MediaSource extends BasicInfo
{
    @DatabaseField
    private String url;
    @DatabaseField
    private String type;

    public String getType()
    {
        return type;
    }

    /**
     * The media source of the JSON, or null without an "id".
     */
    public static MediaSource fromJSON(JSONObject o, Organization org)
    {
        if (!o.has("id"))
        {
            return null;
        }
        MediaSource source = new MediaSource();
        source.readJSON(o, o.optInt("id"), org);
        source.url = o.optString("url");
        source.type = o.optString("type").toUpperCase(Locale.US);
        return source;
    }
}
