/*
 * Stores the server's calendars in the local database and hands the stored list to callers in the
 * background. Callers register a callback under a tag, and a shared LoadCalendarsTask is started
 * unless PLUtil reports one already running. The task refetches native calendars only when that
 * resource is stale. It then reads every stored calendar sorted by name and, on the main thread,
 * passes the list to each registered callback and empties the registry. A refresh runs in one
 * transaction that upserts each returned calendar and deletes stored NATIVE rows missing from the
 * response.
 */
package net.dorrilin.common.model;

import android.graphics.Color;
import android.os.AsyncTask;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.Api;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A calendar: NATIVE (its events are loaded into the app) or WEB (a page or PDF at its url), in the
 * DEFAULT or the CAFETERIA category.
 */
@DatabaseTable(tableName = "Calendar")
public class Cal extends BasicInfo
{
    /**
     * AsyncTask runs onPostExecute on the main thread, so this is called there.
     */
    public interface CalendarsLoadedCallback
    {
        void calendarsLoaded(List<Cal> calendars);
    }

    /**
     * These constants are compared against type and category, which updateFromJSON uppercases, so
     * "native" from the server still matches.
     */
    public static final String NATIVE = "NATIVE";
    public static final String DEFAULT = "DEFAULT";
    public static final String CAFETERIA = "CAFETERIA";

    /**
     * Guarded by locking on the map itself. Registering a tag twice before delivery replaces the
     * first callback, so each tag gets at most one delivery per load.
     */
    private static final Map<String, CalendarsLoadedCallback> loadedCallbacks = new HashMap<>();
    /**
     * Guarded by the Cal.class lock, which both the synchronized block and the static synchronized
     * stopCalendarLoading take.
     */
    private static LoadCalendarsTask loadTask;

    @DatabaseField
    private String url;
    @DatabaseField
    private String type;
    @DatabaseField
    private String category;
    /**
     * This is an ARGB int from Color.parseColor, or Color.GRAY when the JSON has no color.
     */
    @DatabaseField
    private int color;

    public int getColor()
    {
        return color;
    }

    public boolean isCafeteria()
    {
        return CAFETERIA.equals(category);
    }

    public void updateFromJSON(JSONObject o)
    {
        name = o.optString("name");
        String colorString = o.optString("color");
        // A non-empty string that Color.parseColor cannot read makes it throw
        // IllegalArgumentException, which aborts the whole parse.
        color = colorString.isEmpty() ? Color.GRAY : Color.parseColor(colorString);
        // optString yields "" for a missing key, so type is then "" and the calendar never counts
        // as NATIVE.
        type = o.optString("calendarType").toUpperCase(Locale.US);
        // DEFAULT is used only when the key is absent; "cafeteria" becomes CAFETERIA and makes
        // isCafeteria true.
        category = o.optString("category", DEFAULT).toUpperCase(Locale.US);
        url = o.optString("url");
    }

    public void insert(Dao<Cal, Integer> dao) throws SQLException
    {
        dao.create(this);
    }

    public void update(Dao<Cal, Integer> dao) throws SQLException
    {
        dao.update(this);
    }

    public void insertOrUpdate(Dao<Cal, Integer> dao) throws SQLException
    {
        // createOrUpdate looks the row up by id, then inserts it or overwrites the existing one.
        dao.createOrUpdate(this);
    }

    /**
     * Parses and stores the calendar; null for no JSON.
     */
    public static Cal insertOrUpdate(JSONObject o, Dao<Cal, Integer> dao) throws SQLException
    {
        // A null result covers both a null object (optJSONObject gives null for non-object array
        // elements) and one without "calendarID"; nothing is written then.
        Cal cal = o == null ? null : fromJSON(o);
        if (cal != null)
        {
            cal.insertOrUpdate(dao);
        }
        return cal;
    }

    public static Cal fromJSON(JSONObject o)
    {
        return fromJSON(o, null);
    }

    /**
     * The calendar of the JSON, or null without a "calendarID".
     */
    public static Cal fromJSON(JSONObject o, Organization org)
    {
        if (!o.has("calendarID"))
        {
            return null;
        }
        Cal cal = new Cal();
        // The id comes from "calendarID". The one-argument fromJSON passes a null org.
        cal.readJSON(o, o.optInt("calendarID"), org);
        cal.updateFromJSON(o);
        return cal;
    }

    /**
     * Refreshes the native calendars when stale, then hands all calendars to the callback kept
     * under the tag, unless it was cancelled meanwhile.
     */
    public static void loadCalendarsWithCompletion(String tag, CalendarsLoadedCallback cb)
    {
        synchronized (loadedCallbacks)
        {
            // The callback is registered before the task check, so a load already in flight also
            // delivers to it.
            loadedCallbacks.put(tag, cb);
        }
        synchronized (Cal.class)
        {
            // Only one load runs at a time; callers arriving during a load share its result.
            if (!PLUtil.asyncTaskIsRunning(loadTask))
            {
                loadTask = PLUtil.executePooledAsyncTask(new LoadCalendarsTask());
            }
        }
    }

    public static void cancelCalendarsLoadedCallback(String tag)
    {
        synchronized (loadedCallbacks)
        {
            loadedCallbacks.remove(tag);
        }
    }

    /**
     * A cancelled AsyncTask does not run onPostExecute, so callbacks still registered stay in the
     * map until a later load delivers them.
     */
    public static synchronized void stopCalendarLoading()
    {
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Stores the server's native calendars and deletes the native ones it no longer returns.
     */
    private static void storeNativeCalendars(final JSONArray calendars)
    {
        DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>()
        {
            @Override
            public Object databaseTransaction(Data db) throws SQLException
            {
                Dao<Cal, Integer> dao = db.getCalendars();
                // These are the ids of the calendars the server still returns; any NATIVE row
                // outside this list gets deleted below.
                List<Integer> ids = new ArrayList<>();
                for (int i = 0; i < calendars.length(); i++)
                {
                    Cal cal = insertOrUpdate(calendars.optJSONObject(i), dao);
                    if (cal != null)
                    {
                        ids.add(cal.id);
                    }
                }
                DeleteBuilder<Cal, Integer> delete = dao.deleteBuilder();
                // Only NATIVE rows are eligible, so WEB calendars stored from other sources
                // survive a native refresh.
                delete.where().eq("type", NATIVE).and().notIn("_id", ids);
                delete.delete();
                // This stamps the same resource and key that doInBackground checks with
                // isResourceStale. It runs inside the transaction block, after the delete.
                PLUtil.setUpdatedTime(PLUtil.Resource.CALENDARS, "native");
                return null;
            }
        });
    }

    private static class LoadCalendarsTask extends AsyncTask<Void, Void, List<Cal>>
    {
        @Override
        protected List<Cal> doInBackground(Void... voids)
        {
            // When the native calendars are fresh, the network is skipped and only the database is
            // read.
            if (PLUtil.isResourceStale(PLUtil.Resource.CALENDARS, "native"))
            {
                JSONArray calendars = Api.CalendarsGetAllNative(new VolleyFuture<JSONArray>()).getOrNull();
                // A null response skips the store, so the calendars cached earlier are still
                // returned. The isCancelled check avoids writing after stopCalendarLoading.
                if (calendars != null && !isCancelled())
                {
                    storeNativeCalendars(calendars);
                }
            }
            return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<Cal>>()
            {
                @Override
                public List<Cal> databaseTransaction(Data db) throws SQLException
                {
                    // This reads every stored calendar, native and web alike, in ascending name
                    // order.
                    return db.getCalendars().queryBuilder().orderBy("name", true).query();
                }
            });
        }

        @Override
        protected void onPostExecute(List<Cal> calendars)
        {
            List<CalendarsLoadedCallback> callbacks;
            synchronized (loadedCallbacks)
            {
                // The callbacks are copied and cleared under the lock so each registration fires
                // once, and the callbacks themselves run after the lock is released.
                callbacks = new ArrayList<>(loadedCallbacks.values());
                loadedCallbacks.clear();
            }
            for (CalendarsLoadedCallback cb : callbacks)
            {
                cb.calendarsLoaded(calendars);
            }
        }
    }
}
