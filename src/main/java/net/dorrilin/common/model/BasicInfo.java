package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONObject;

/**
 * What every source (feed, media source, calendar, menu, link) has: an id, a name and the
 * organization it belongs to.
 */
public abstract class BasicInfo
{
    @DatabaseField(id = true, columnName = "_id")
    protected int id;

    @DatabaseField
    protected String name;

    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    protected Organization organization;

    /**
     * Reads the shared fields; without an organization, the one named by "organizationID".
     */
    protected void readJSON(JSONObject o, int id, Organization org)
    {
        this.id = id;
        name = o.optString("name");
        organization = org != null ? org : Organization.withId(o.optInt("organizationID"));
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public Organization getOrganization()
    {
        return organization;
    }
}
