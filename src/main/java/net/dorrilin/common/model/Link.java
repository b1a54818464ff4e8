package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

/**
 * A link of an organization of some type, e.g. its sports scores (SPORTSCORE) or sports site
 * (SPORTWEBSITE).
 */
@DatabaseTable(tableName = "CustomLink")
public class Link extends BasicInfo
{
    @DatabaseField
    private String url;
    @DatabaseField
    private String type;

    /**
     * The link of the JSON, or null without an "id".
     */
    public static Link fromJson(JSONObject o, Organization org)
    {
        if (!o.has("id"))
        {
            return null;
        }
        Link link = new Link();
        link.readJSON(o, o.optInt("id"), org != null ? org : Organization.withId(o.optInt("orgID")));
        link.url = o.optString("url");
        link.type = o.optString("type");
        return link;
    }
}
