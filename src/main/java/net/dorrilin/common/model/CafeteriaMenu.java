/*
 * A stored cafeteria menu with BasicInfo's id, name and organization plus a menu type and a base
 * url. CafeteriaMenuDay builds its day pages from that url. Menus sort by name, ignoring case.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

/**
 * A cafeteria menu of an organization (e.g. a NUTRISLICE lunch menu).
 */
@DatabaseTable(tableName = "CafeteriaMenu")
public class CafeteriaMenu extends BasicInfo implements Comparable<CafeteriaMenu>
{
    @DatabaseField
    private String menuType;
    @DatabaseField
    private String url;

    public String getMenuType()
    {
        return menuType;
    }

    /**
     * Package-private; CafeteriaMenuDay.fullMenuUrl appends a day's date to it.
     */
    String getUrl()
    {
        return url;
    }

    public String getOrgName()
    {
        // Gives "" when the menu has no organization, so callers can show it directly.
        return organization == null ? "" : organization.getName();
    }

    public void updateFromJson(JSONObject o, Organization org)
    {
        readJSON(o, o.optInt("id"), org);
        menuType = o.optString("menuType");
        url = o.optString("url");
    }

    public static CafeteriaMenu fromJSON(JSONObject o, Organization org)
    {
        CafeteriaMenu menu = new CafeteriaMenu();
        menu.updateFromJson(o, org);
        return menu;
    }

    @Override
    public int compareTo(CafeteriaMenu o)
    {
        // Case is ignored, so "lunch" and "Lunch" compare equal.
        return name.compareToIgnoreCase(o.name);
    }
}
