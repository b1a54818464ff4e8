/*
 * Holds a district resource row: a folder or a file or link item, belonging to an organization and
 * placed under a parent link. fromJSON fills every field and uppercases type, so isFolder and
 * getDefaultIcon compare it against uppercase constants. The class is Serializable with a fixed
 * serialVersionUID.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.R;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Locale;

/**
 * A district resource: a folder of resources or a file/link, in a folder (parentLinkID) of an
 * organization.
 */
@DatabaseTable(tableName = "DistrictResource")
public class DistrictResource implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String FOLDER = "FOLDER";

    @DatabaseField(id = true, columnName = "_id")
    private int id;
    @DatabaseField
    private int organizationID;
    /**
     * This is the id of the containing resource, or 0 when the JSON has none (optInt's default).
     */
    @DatabaseField
    private int parentLinkID;
    @DatabaseField
    private int order;
    @DatabaseField
    private String name;
    @DatabaseField
    private String url;
    @DatabaseField
    private String type;
    @DatabaseField
    private String imageUrl;
    @DatabaseField
    private String thumbnailUrl;

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }

    public boolean isFolder()
    {
        return FOLDER.equals(type);
    }

    /**
     * The icon of the resource's type; 0 for a folder.
     */
    public int getDefaultIcon()
    {
        // A "DOC" type falls to document_text and a folder gets 0, meaning no icon. A null type
        // would throw NullPointerException here; fromJSON never leaves type null.
        switch (type)
        {
            case FOLDER:
                return 0;
            case "PDF":
                return R.drawable.p_d_f;
            case "LINK":
                return R.drawable.link;
            case "VIDEO":
                return R.drawable.video;
            case "AUDIO":
                return R.drawable.audio;
            case "ZIP":
                return R.drawable.zip;
            case "PRESENTATION":
                return R.drawable.presentation;
            default:
                return R.drawable.document_text;
        }
    }

    public String getImageUrl(boolean thumbnail)
    {
        // A missing URL comes back as "", because fromJSON reads both URLs with optString.
        return thumbnail ? thumbnailUrl : imageUrl;
    }

    /**
     * The resource of the JSON in the organization, or null without an "id".
     */
    public static DistrictResource fromJSON(JSONObject o, Organization org)
    {
        // This check relies on has, because optInt would turn a missing id into 0.
        if (!o.has("id"))
        {
            return null;
        }
        DistrictResource r = new DistrictResource();
        r.id = o.optInt("id");
        // org must not be null, or this line throws NullPointerException.
        r.organizationID = org.getId();
        r.parentLinkID = o.optInt("parentLinkID");
        r.order = o.optInt("order");
        r.name = o.optString("name");
        r.url = o.optString("url");
        // Types are uppercased so that "pdf" matches the "PDF" case in getDefaultIcon.
        r.type = o.optString("type").toUpperCase(Locale.US);
        r.imageUrl = o.optString("imageUrl");
        r.thumbnailUrl = o.optString("thumbnailUrl");
        return r;
    }
}
