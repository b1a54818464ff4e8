/*
 * Reads and writes the app's settings in a single private SharedPreferences file, with a Setting's
 * key as the preference name. Every plain accessor forwards to its ...V counterpart with a null
 * variant. The ...V counterpart joins the key and the variant into one name. Integer sets and
 * lists are stored as JSON array text, and the JSON readers turn missing or malformed text into
 * null or an empty list. Dates are stored as epoch milliseconds in a long. Writes use apply, so
 * they reach disk in the background after the in-memory value changes.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Typed store of the app's settings in one SharedPreferences file, by Setting key. Sets, lists and
 * JSON are kept as JSON text. The ...V accessors add a variant suffix to the key.
 */
public final class SettingsManager
{
    /**
     * The most entries addRecentIntegerV keeps.
     */
    private static final int RECENT_COUNT = 5;

    /**
     * Looked up again on every call rather than cached. Needs the application context to be
     * available.
     */
    private static SharedPreferences prefs()
    {
        return PLApplication.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * The variant is appended with string concatenation. For example, CalendarV with variant 12
     * gives "CalendarV12", and a null variant gives just "CalendarV".
     */
    private static String key(Setting s, Object variant)
    {
        return s.getKey() + (variant == null ? "" : variant);
    }

    /**
     * Under the SharedPreferences contract, putString with a null value removes the key. The JSON
     * setters rely on this to clear a setting.
     */
    private static void put(String key, String value)
    {
        prefs().edit().putString(key, value).apply();
    }

    /**
     * Checks only the base key. Values stored under variant keys are neither seen here nor removed
     * by delete.
     */
    public static boolean exists(Setting s)
    {
        return prefs().contains(s.getKey());
    }

    public static void delete(Setting s)
    {
        prefs().edit().remove(s.getKey()).apply();
    }

    public static boolean getBoolean(Setting s, boolean def)
    {
        return getBooleanV(s, null, def);
    }

    public static void setBoolean(Setting s, boolean v)
    {
        setBooleanV(s, null, v);
    }

    public static int getInteger(Setting s, int def)
    {
        return getIntegerV(s, null, def);
    }

    public static void setInteger(Setting s, int v)
    {
        setIntegerV(s, null, v);
    }

    public static String getString(Setting s, String def)
    {
        return getStringV(s, null, def);
    }

    public static void setString(Setting s, String v)
    {
        setStringV(s, null, v);
    }

    public static Set<Integer> getIntegerSet(Setting s)
    {
        return getIntegerSetV(s, null);
    }

    public static void setIntegerSet(Setting s, Set<Integer> v)
    {
        setIntegerSetV(s, null, v);
    }

    public static List<Integer> getIntegerList(Setting s)
    {
        return getIntegerListV(s, null);
    }

    public static void setIntegerList(Setting s, List<Integer> v)
    {
        setIntegerListV(s, null, v);
    }

    /**
     * Returns an empty list, never null, when the setting is absent or is not a JSON array.
     */
    public static List<String> getStringList(Setting s)
    {
        List<String> list = new ArrayList<>();
        JSONArray a = getJsonArray(s);
        for (int i = 0; a != null && i < a.length(); i++)
        {
            list.add(a.optString(i));
        }
        return list;
    }

    public static JSONArray getJsonArray(Setting s)
    {
        return getJsonArrayV(s, null);
    }

    public static void setJsonArray(Setting s, JSONArray v)
    {
        setJsonArrayV(s, null, v);
    }

    public static JSONObject getJsonObject(Setting s)
    {
        return getJsonObjectV(s, null);
    }

    public static void setJsonObject(Setting s, JSONObject v)
    {
        setJsonObjectV(s, null, v);
    }

    public static void addRecentInteger(Setting s, int v)
    {
        addRecentIntegerV(s, null, v);
    }

    public static boolean getBooleanV(Setting s, Object variant, boolean def)
    {
        return prefs().getBoolean(key(s, variant), def);
    }

    public static void setBooleanV(Setting s, Object variant, boolean v)
    {
        prefs().edit().putBoolean(key(s, variant), v).apply();
    }

    public static int getIntegerV(Setting s, Object variant, int def)
    {
        return prefs().getInt(key(s, variant), def);
    }

    public static void setIntegerV(Setting s, Object variant, int v)
    {
        prefs().edit().putInt(key(s, variant), v).apply();
    }

    public static String getStringV(Setting s, Object variant, String def)
    {
        return prefs().getString(key(s, variant), def);
    }

    public static void setStringV(Setting s, Object variant, String v)
    {
        put(key(s, variant), v);
    }

    /**
     * LinkedHashSet keeps the stored order and drops repeated numbers.
     */
    public static Set<Integer> getIntegerSetV(Setting s, Object variant)
    {
        return new LinkedHashSet<>(getIntegerListV(s, variant));
    }

    public static void setIntegerSetV(Setting s, Object variant, Set<Integer> v)
    {
        // Stored in the set's iteration order, so a LinkedHashSet round-trips in the same order.
        put(key(s, variant), new JSONArray(v).toString());
    }

    public static List<Integer> getIntegerListV(Setting s, Object variant)
    {
        List<Integer> list = new ArrayList<>();
        JSONArray a = getJsonArrayV(s, variant);
        for (int i = 0; a != null && i < a.length(); i++)
        {
            // optInt turns an element that is not a number into 0 instead of failing.
            list.add(a.optInt(i));
        }
        return list;
    }

    public static void setIntegerListV(Setting s, Object variant, List<Integer> v)
    {
        put(key(s, variant), new JSONArray(v).toString());
    }

    public static JSONArray getJsonArrayV(Setting s, Object variant)
    {
        String json = prefs().getString(key(s, variant), null);
        try
        {
            // An absent setting yields null rather than an empty array.
            return json == null ? null : new JSONArray(json);
        }
        catch (JSONException e)
        {
            // Malformed text is logged and treated like an absent value, so callers must handle
            // null.
            PLLog.error("Stored setting is not a JSON array: " + key(s, variant), e);
            return null;
        }
    }

    public static void setJsonArrayV(Setting s, Object variant, JSONArray v)
    {
        // A null array clears the setting through put.
        put(key(s, variant), v == null ? null : v.toString());
    }

    public static JSONObject getJsonObjectV(Setting s, Object variant)
    {
        String json = prefs().getString(key(s, variant), null);
        try
        {
            return json == null ? null : new JSONObject(json);
        }
        catch (JSONException e)
        {
            PLLog.error("Stored setting is not a JSON object: " + key(s, variant), e);
            return null;
        }
    }

    public static void setJsonObjectV(Setting s, Object variant, JSONObject v)
    {
        put(key(s, variant), v == null ? null : v.toString());
    }

    public static DateTime getDateTimeV(Setting s, Object variant, DateTime def)
    {
        String k = key(s, variant);
        // The contains check is needed because an absent key would otherwise come back as the 1970
        // epoch instead of def.
        return prefs().contains(k) ? new DateTime(prefs().getLong(k, 0)) : def;
    }

    public static void setDateTimeV(Setting s, Object variant, DateTime v)
    {
        // v must be non-null, since getMillis is called on it.
        prefs().edit().putLong(key(s, variant), v.getMillis()).apply();
    }

    /** Puts v first in the recent list, without repeats, keeping the latest RECENT_COUNT. */
    public static void addRecentIntegerV(Setting s, Object variant, int v)
    {
        List<Integer> recent = getIntegerListV(s, variant);
        // Boxing matters here: remove(Object) drops the value v. Passing the int would call
        // remove(int) and delete the element at index v.
        recent.remove(Integer.valueOf(v));
        recent.add(0, v);
        // Cuts the list to at most RECENT_COUNT entries. Before that cut, it may hold one more
        // than that.
        setIntegerListV(s, variant, recent.subList(0, Math.min(RECENT_COUNT, recent.size())));
    }
}
