/*
 * Wraps one directory's JSON, keeping its type and its raw organization groups; it is not a
 * database entity.
 */
package net.dorrilin.common.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A directory of the district: an organization directory lists organizations in groups.
 */
public class Directory
{
    private final int id;
    private final String type;
    private final JSONArray orgGroups;

    public Directory(int id, JSONObject o)
    {
        this.id = id;
        type = o.optString("type");
        // optJSONArray gives null when "orgGroups" is absent or not an array.
        orgGroups = o.optJSONArray("orgGroups");
    }

    public int getId()
    {
        return id;
    }

    public JSONArray getOrgGroups()
    {
        return orgGroups;
    }

    public boolean isOrgDirectory()
    {
        return "ORG".equals(type);
    }
}
