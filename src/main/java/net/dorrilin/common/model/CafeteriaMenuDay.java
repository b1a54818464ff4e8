/*
 * One stored day of a cafeteria menu, keyed by menu id and date. Its foods are kept as JSON text
 * that maps each category to an array of food objects. The instance getters parse that text again
 * on each call and flatten it into display text or a list of image urls. The static helpers do the
 * same for JSON taken straight from the server. Days sort by date text, then by name.
 */
package net.dorrilin.common.model;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.DateUtil;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One day of a cafeteria menu: its name and its food items by category.
 */
@DatabaseTable(tableName = "CafeteriaMenuDay")
public class CafeteriaMenuDay implements Comparable<CafeteriaMenuDay>
{
    /**
     * Built in fromJSON from the menu id and the date. For example, menu 7 gives "7 - " followed
     * by the date text.
     */
    @DatabaseField(id = true, columnName = "_id")
    private String id;
    @DatabaseField(columnName = "menuID", foreign = true, foreignAutoRefresh = true)
    private CafeteriaMenu menu;
    /**
     * Kept as the server's text. It must be in ISO form for LocalDate.parse and for the ordering
     * in compareTo.
     */
    @DatabaseField
    private String date;
    @DatabaseField
    private String name;
    @DatabaseField
    private String items;

    public CafeteriaMenu getMenu()
    {
        return menu;
    }

    public DateTime getDate()
    {
        // Midnight of the day in the time zone of the login organization, as given by DateUtil.
        return getLocalDate().toDateTimeAtStartOfDay(DateUtil.getLoginOrgTimezone());
    }

    public LocalDate getLocalDate()
    {
        return LocalDate.parse(date);
    }

    public String getItemsText()
    {
        return getItemsText(itemsJSON());
    }

    public List<String> getImages()
    {
        return getImages(itemsJSON());
    }

    /**
     * The day's page of the menu's web site.
     */
    public String fullMenuUrl()
    {
        // The menu's url, a slash, then the stored date text.
        return menu.getUrl() + "/" + date;
    }

    private JSONObject itemsJSON()
    {
        try
        {
            return new JSONObject(items);
        }
        catch (JSONException e)
        {
            return new JSONObject();
        }
    }

    public static CafeteriaMenuDay fromJSON(JSONObject o, CafeteriaMenu menu)
    {
        CafeteriaMenuDay day = new CafeteriaMenuDay();
        day.menu = menu;
        day.date = o.optString("date");
        // The key uses the JSON's "menuID", not the id of the menu passed in. A missing "menuID"
        // gives 0.
        day.id = o.optInt("menuID") + " - " + day.date;
        day.name = o.optString("name");
        JSONObject items = o.optJSONObject("items");
        // A missing items object is stored as "{}", so the getters see no categories.
        day.items = items == null ? "{}" : items.toString();
        return day;
    }

    /**
     * Every food's "imageUrl", category by category.
     */
    public static List<String> getImages(JSONObject items)
    {
        List<String> images = new ArrayList<>();
        // Categories come in the order in which the JSONObject iterates its keys.
        Iterator<String> categories = items.keys();
        while (categories.hasNext())
        {
            JSONArray foods = items.optJSONArray(categories.next());
            // A category whose value is not an array adds nothing.
            for (int i = 0; foods != null && i < foods.length(); i++)
            {
                String url = foods.optJSONObject(i).optString("imageUrl");
                // A food without "imageUrl" reads as "" and is left out.
                if (!url.isEmpty())
                {
                    images.add(url);
                }
            }
        }
        return images;
    }

    /**
     * One line per category: "Category: food, food".
     */
    public static String getItemsText(JSONObject items)
    {
        List<String> lines = new ArrayList<>();
        Iterator<String> categories = items.keys();
        while (categories.hasNext())
        {
            String category = categories.next();
            JSONArray foods = items.optJSONArray(category);
            List<String> names = new ArrayList<>();
            for (int i = 0; foods != null && i < foods.length(); i++)
            {
                names.add(foods.optJSONObject(i).optString("name"));
            }
            // For example, {"Entree":[{"name":"Pizza"},{"name":"Salad"}]} gives "Entree: Pizza,
            // Salad". A category with no array still gives a line, "Entree: ".
            lines.add(category + ": " + TextUtils.join(", ", names));
        }
        return TextUtils.join("\n", lines);
    }

    @Override
    public int compareTo(CafeteriaMenuDay o)
    {
        // Same-width ISO dates compare as text in calendar order. Days with the same date fall
        // back to their names, ignoring case.
        int c = date.compareTo(o.date);
        return c != 0 ? c : name.compareToIgnoreCase(o.name);
    }
}
