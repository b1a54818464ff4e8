/*
 * Gathers the app's static helpers, many of which reach the app context through PLApplication and
 * settings through SettingsManager. The Resource table gives each server endpoint a path, a method
 * and stale minutes. setUpdatedTime records a load in the "updatedTimes" preferences under a key
 * built from the resource and its qualifiers, and isResourceStale compares that time with the
 * stale minutes. Callers therefore set the time after a load and check it before the next one. The
 * other helpers stand alone: background execution, local broadcasts, collection and JSON
 * conversion, login state, bitmap decoding, redirects and intents.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckedTextView;

import com.google.android.gcm.GCMRegistrar;

import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.Predicate;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Static helpers of the library: server resources and their freshness, login state, local broadcasts,
 * background work, collections, files, bitmaps and small UI helpers. The app's PLUtil extends it.
 */
public class PLUtil
{
    public enum HttpMethod
    {
        GET, POST, PUT, DELETE
    }

    public enum ResourceSetting
    {
        STALE_MINUTES
    }

    /** A server resource: its path under the API root ("{id}" is substituted), default method and stale minutes. */
    public enum Resource
    {
        /**
         * The third value is the stale minutes. 0 makes the resource stale on every check made at
         * or after its last load, since the elapsed time is compared with >=. 1440 is one day.
         */
        SCHOOL_INFO("/organizations/anonymousInfo", HttpMethod.GET, 60),
        SCHOOLS("/organizations", HttpMethod.GET, 60),
        SCHOOLS_CONTAINING_LOCATION("/organizations/containingLocation", HttpMethod.GET, 0),
        ORG_SOURCES("/organizations/{id}/sources", HttpMethod.GET, 60),
        HOME_SCREEN("/homeScreen", HttpMethod.POST, 15),
        LOGIN("/login", HttpMethod.POST, 0),
        USER_DATA("/me", HttpMethod.GET, 0),
        ACCOUNT("/accounts/{id}", HttpMethod.GET, 0),
        DELIVERY_ADDRESS_PUT("/deliveryAddresses/{id}", HttpMethod.PUT, 0),
        LOGIN_GOOGLE("/login/google", HttpMethod.POST, 0),
        LOGIN_FACEBOOK("/login/facebook", HttpMethod.POST, 0),
        DEVICE_TOKEN_POST("/deviceToken", HttpMethod.POST, 0),
        DEVICE_TOKEN_PUT("/deviceToken", HttpMethod.PUT, 0),
        DEVICE_TOKEN_DELETE("/deviceToken", HttpMethod.DELETE, 0),
        ALERT_TRIGGERS("/alertTriggers", HttpMethod.GET, 60),
        ALERT_TRIGGERS_PUT("/alertTriggers", HttpMethod.PUT, 0),
        ALERT_TRIGGERS_DELETE("/alertTriggers", HttpMethod.DELETE, 0),
        STREAM_PAGED("/stream", HttpMethod.POST, 5),
        CALENDARS("/calendars", HttpMethod.GET, 60),
        CALENDARS_VALIDITY("/calendars/validity", HttpMethod.GET, 60),
        CALENDAR_ORGS("/calendars/organizations", HttpMethod.GET, 60),
        CALENDAR_EVENTS("/calendarEvents", HttpMethod.POST, 15),
        CALENDAR_TRACKS_EVENTS("/calendarTracks/{id}/events", HttpMethod.GET, 15),
        FEEDS("/feeds", HttpMethod.GET, 60),
        FEEDS_ORGS("/feeds/organizations", HttpMethod.GET, 60),
        FEEDS_VALIDITY("/feeds/validity", HttpMethod.GET, 60),
        FEED_ENTRY_IDS("/feedEntryIDs", HttpMethod.POST, 15),
        FEED_ENTRIES("/feedEntries", HttpMethod.POST, 15),
        TOP_STORIES("/topStories", HttpMethod.GET, 15),
        SUPER_BIO("/superBio", HttpMethod.GET, 60),
        COMMUNITY_MEDIA("/communityMedia", HttpMethod.GET, 15),
        COMMUNITY_MEDIA_SOURCES("/communityMedia/sources", HttpMethod.GET, 60),
        COMMUNITY_MEDIA_ORGS("/communityMedia/organizations", HttpMethod.GET, 60),
        CAFETERIA_MENUS("/cafeteriaMenus", HttpMethod.GET, 60),
        CAFETERIA_MENU_ORGS("/cafeteriaMenus/organizations", HttpMethod.GET, 60),
        CAFETERIA_MENU_DAYS("/cafeteriaMenuDays", HttpMethod.GET, 60),
        FLYERS("/flyers", HttpMethod.GET, 15),
        MARKETPLACE_ITEMS("/marketplace/items", HttpMethod.GET, 15),
        INBOX("/inbox", HttpMethod.POST, 5),
        INBOX_MESSAGE("/inbox/{id}", HttpMethod.GET, 0),
        INBOX_MESSAGE_AUDIO("/inbox/{id}/audio", HttpMethod.GET, 0),
        INBOX_MESSAGE_DELETE("/inbox/{id}", HttpMethod.DELETE, 0),
        INBOX_MESSAGE_MARK_READ("/inbox/{id}/read", HttpMethod.PUT, 0),
        ALERTS("/alerts", HttpMethod.GET, 5),
        ALERTS_COUNT("/alerts/count", HttpMethod.GET, 5),
        ALERTS_MARK_READ("/alerts/viewed", HttpMethod.PUT, 0),
        ALERT_MARK_READ("/alerts/{id}/viewed", HttpMethod.PUT, 0),
        ALERTS_DELETE("/alerts", HttpMethod.DELETE, 0),
        LINKS("/links", HttpMethod.GET, 60),
        LINKS_ORGS("/links/organizations", HttpMethod.GET, 60),
        LINKS_VALIDITY("/links/validity", HttpMethod.GET, 60),
        BUSINESSES_TYPES("/businessTypes", HttpMethod.GET, 60),
        BUSINESSES("/businesses", HttpMethod.GET, 60),
        BUSINESS("/businesses/{id}", HttpMethod.GET, 0),
        BUSINESSES_TAGS("/businesses/tags", HttpMethod.GET, 60),
        BUSINESSES_SEARCH("/businesses/search", HttpMethod.GET, 0),
        DIRECTORY("/directories/{id}", HttpMethod.GET, 60),
        DIRECTORY_SEARCH("/directories/{id}/search", HttpMethod.GET, 0),
        TRANSLATION_LANGUAGES("/translationLanguages", HttpMethod.GET, 1440),
        SUBMIT_TIP("/tips", HttpMethod.POST, 0),
        ADS("/advertisements", HttpMethod.GET, 60),
        AD_EVENT("/advertisements/{id}/events", HttpMethod.POST, 0);

        /**
         * staleMinutes has no getter; isResourceStale and getResourceInfo read it directly.
         */
        private final String path;
        private final HttpMethod method;
        private final int staleMinutes;

        Resource(String path, HttpMethod method, int staleMinutes)
        {
            this.path = path;
            this.method = method;
            this.staleMinutes = staleMinutes;
        }

        public String getPath()
        {
            return path;
        }

        public HttpMethod getMethod()
        {
            return method;
        }
    }

    /**
     * Subclasses must give onSuccess; onError only logs unless it is overridden.
     */
    public static abstract class Callback<T>
    {
        public abstract void onSuccess(T result);

        public void onError(Exception error)
        {
            PLLog.error("Callback failed", error);
        }
    }

    public interface BitmapLoadedCallback
    {
        void bitmapLoaded(String url, Bitmap bitmap);
    }

    /** Loads a bitmap through the file cache; a cancelled callback is not called, but the file is still cached. */
    public static class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap>
    {
        private final String url;
        private final int width;
        private final int height;
        /**
         * Not final, so cancelCallback can drop it.
         */
        private BitmapLoadedCallback callback;

        public LoadBitmapTask(String url, int width, int height, BitmapLoadedCallback callback)
        {
            this.url = url;
            this.width = width;
            this.height = height;
            this.callback = callback;
        }

        /**
         * Compares by identity, so only the very callback object given at construction is dropped;
         * any other argument leaves it in place.
         */
        public void cancelCallback(BitmapLoadedCallback cb)
        {
            if (callback == cb)
            {
                callback = null;
            }
        }

        @Override
        protected Bitmap doInBackground(Void... voids)
        {
            // Runs on a worker thread. A file already in the cache directory is reused; otherwise
            // the url is downloaded, and a null download yields a null bitmap.
            File file = getCachedFile(url);
            if (!file.exists())
            {
                file = NetworkUtil.download(url);
            }
            return file == null ? null : decodeFile(file, width, height);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // Runs on the main thread; the callback gets null when nothing could be downloaded or
            // decoded.
            if (callback != null)
            {
                callback.bitmapLoaded(url, bitmap);
            }
        }
    }

    /** Leaves http(s) links to the web view; opens mailto (with the title as subject), tel and other links. */
    public static class UrlWebViewClient extends WebViewClient
    {
        protected Activity activity;
        /**
         * Used only as the subject of mailto links, and only when non-empty.
         */
        private final String title;

        public UrlWebViewClient(Activity activity)
        {
            this(activity, null);
        }

        public UrlWebViewClient(Activity activity, String title)
        {
            this.activity = activity;
            this.title = title;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // Returning false lets the web view load the url itself; this covers http, https and
            // links without a scheme.
            if (scheme == null || scheme.startsWith("http"))
            {
                return false;
            }
            // mailto goes to ACTION_SENDTO so a mail app answers; every other scheme, such as tel,
            // goes to ACTION_VIEW.
            Intent i = new Intent("mailto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
            if ("mailto".equals(scheme) && validateString(title))
            {
                i.putExtra(Intent.EXTRA_SUBJECT, title);
            }
            try
            {
                activity.startActivity(i);
                return true;
            }
            catch (ActivityNotFoundException e)
            {
                // No app handles the scheme, so the web view is left to try it.
                return false;
            }
        }
    }

    private static Context context()
    {
        // Holds only after PLApplication.onCreate has stored the context; before that this returns
        // null.
        return PLApplication.getContext();
    }

    // Validation

    public static boolean validateString(String s)
    {
        return s != null && s.length() > 0;
    }

    public static boolean validateString(String s, boolean email)
    {
        // With email true, the whole string must match Patterns.EMAIL_ADDRESS; with false, being
        // non-empty is enough.
        return validateString(s) && (!email || Patterns.EMAIL_ADDRESS.matcher(s).matches());
    }

    public static boolean validateCollection(Collection<?> c)
    {
        return c != null && !c.isEmpty();
    }

    public static boolean validateJsonArray(JSONArray a)
    {
        return a != null && a.length() > 0;
    }

    // Freshness of server resources, keyed by resource and qualifiers

    protected static SharedPreferences getUpdatedTimes()
    {
        // The stored values are the millisecond times set by setUpdatedTime.
        return context().getSharedPreferences("updatedTimes", Context.MODE_PRIVATE);
    }

    private static String updatedTimeKey(Resource r, Object... qualifiers)
    {
        // Example: STREAM_PAGED with qualifiers 3, null and "x" gives the key "STREAM_PAGED-3-x".
        // Null qualifiers are skipped, so (3, null) and (3) share a key; the other qualifiers are
        // added by their toString.
        StringBuilder key = new StringBuilder(r.name());
        for (Object q : qualifiers)
        {
            if (q != null)
            {
                key.append('-').append(q);
            }
        }
        return key.toString();
    }

    public static Object getResourceInfo(Resource r, ResourceSetting s)
    {
        // STALE_MINUTES is the only setting, so the stale minutes are returned whatever s is.
        return r.staleMinutes;
    }

    /**
     * Stale when never loaded or older than the resource's stale minutes, or than the developer's
     * OverriddenStaleThreshold, which is entered in seconds.
     */
    public static boolean isResourceStale(Resource r, Object... qualifiers)
    {
        DateTime updated = getUpdateTime(r, qualifiers);
        // Example: staleMinutes 15 gives 900000 ms, so a load 10 minutes ago is fresh and one 15
        // minutes ago is stale. An override of 30 gives 30000 ms, for every resource alike.
        long staleMillis = SettingsManager.exists(Setting.OverriddenStaleThreshold)
            ? SettingsManager.getInteger(Setting.OverriddenStaleThreshold, 0) * 1000L
            : r.staleMinutes * 60000L;
        return updated == null || System.currentTimeMillis() - updated.getMillis() >= staleMillis;
    }

    public static void setUpdatedTime(Resource r, Object... qualifiers)
    {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background, so a check right after already sees the new time.
        getUpdatedTimes().edit().putLong(updatedTimeKey(r, qualifiers), System.currentTimeMillis()).apply();
    }

    /** Clears the time of these qualifiers and of every longer qualifier list starting with them. */
    public static void clearUpdatedTime(Resource r, Object... qualifiers)
    {
        String key = updatedTimeKey(r, qualifiers);
        // The exact key and all longer keys go into one editor and are applied together.
        SharedPreferences.Editor editor = getUpdatedTimes().edit().remove(key);
        for (String k : getUpdatedTimes().getAll().keySet())
        {
            // The "-" keeps other ids apart: clearing (STREAM_PAGED, 3) removes "STREAM_PAGED-3"
            // and "STREAM_PAGED-3-x" but not "STREAM_PAGED-30".
            if (k.startsWith(key + "-"))
            {
                editor.remove(k);
            }
        }
        editor.apply();
    }

    public static DateTime getUpdateTime(Resource r, Object... qualifiers)
    {
        long time = getUpdatedTimes().getLong(updatedTimeKey(r, qualifiers), 0);
        // 0, the default for a missing key, means never loaded, which isResourceStale treats as
        // stale.
        return time == 0 ? null : new DateTime(time);
    }

    public static void clearUpdatedTimes()
    {
        // Makes every resource stale at its next check.
        getUpdatedTimes().edit().clear().apply();
    }

    // Analytics: no analytics service is used, the events are logged

    public static void analyticsSendView(String view)
    {
        PLLog.debug("Analytics", "View: " + view);
    }

    public static void analyticsTrackEvent(String category, String action)
    {
        analyticsTrackEvent(category, action, null);
    }

    public static void analyticsTrackEvent(String category, String action, String label)
    {
        PLLog.debug("Analytics", "Event: " + category + " / " + action + (label == null ? "" : " / " + label));
    }

    public static void analyticsTrackEvent(PLActivity activity, String action)
    {
        // The activity's analytics view title serves as the category.
        analyticsTrackEvent(activity.getAnalyticsViewTitle(), action, null);
    }

    public static void analyticsTrackEvent(PLActivity activity, String action, String label)
    {
        analyticsTrackEvent(activity.getAnalyticsViewTitle(), action, label);
    }

    // Background work

    public static void execute(Runnable r)
    {
        // Shares AsyncTask's thread pool, so the runnable runs in parallel with pooled tasks.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
    }

    public static void executeOnMainThread(Runnable r)
    {
        // Posts even when already on the main thread, so r runs after the current message and
        // never inside this call.
        new Handler(Looper.getMainLooper()).post(r);
    }

    @SafeVarargs
    public static <P, T extends AsyncTask<P, ?, ?>> T executeSerialAsyncTask(T task, P... params)
    {
        // SERIAL_EXECUTOR runs such tasks one at a time, in submission order, across the whole
        // process.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, paramsFor(task, params));
        return task;
    }

    @SafeVarargs
    public static <P, T extends AsyncTask<P, ?, ?>> T executePooledAsyncTask(T task, P... params)
    {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paramsFor(task, params));
        return task;
    }

    /**
     * A task held in a raw AsyncTask field gets its params as an Object[]; doInBackground needs its own array type.
     */
    @SuppressWarnings("unchecked")
    private static <P> P[] paramsFor(AsyncTask<P, ?, ?> task, P[] params)
    {
        // Walks up from the task's class to the doInBackground it declares, skipping bridge
        // methods, whose parameter is a plain Object[].
        for (Class<?> c = task.getClass(); c != AsyncTask.class; c = c.getSuperclass())
        {
            for (java.lang.reflect.Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals("doInBackground") && !m.isBridge())
                {
                    // Copies the params into an array of that method's parameter type. Example: a
                    // raw task whose doInBackground takes String... and is called with an Object[]
                    // holding "a" gets a String[], so the cast inside the bridge does not throw
                    // ClassCastException. An element of the wrong type throws ArrayStoreException
                    // here instead.
                    return (P[]) Arrays.copyOf(params, params.length, (Class<? extends Object[]>) m.getParameterTypes()[0]);
                }
            }
        }
        // No declaration was found below AsyncTask, so the params go on unchanged.
        return params;
    }

    public static boolean asyncTaskIsRunning(AsyncTask<?, ?, ?> task)
    {
        // A pending task counts as running; a cancelled one does not, even while its
        // doInBackground is still going.
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled();
    }

    // Local broadcasts

    public static void sendBroadcast(String action)
    {
        sendBroadcast(new Intent(action));
    }

    public static void sendBroadcast(Intent intent)
    {
        // LocalBroadcastManager delivers only inside this process, to receivers registered with
        // it, as registerReceiver below does.
        LocalBroadcastManager.getInstance(context()).sendBroadcast(intent);
    }

    public static void registerReceiver(BroadcastReceiver r, String action)
    {
        LocalBroadcastManager.getInstance(context()).registerReceiver(r, new IntentFilter(action));
    }

    public static void unregisterReceiver(BroadcastReceiver r)
    {
        // Null is ignored, so callers can unregister a receiver that was never created.
        if (r != null)
        {
            LocalBroadcastManager.getInstance(context()).unregisterReceiver(r);
        }
    }

    // Collections

    @SafeVarargs
    public static <E> ArrayList<E> newArrayList(E... elements)
    {
        // Copied so the list can grow, which the fixed-size Arrays.asList view can't.
        return new ArrayList<>(Arrays.asList(elements));
    }

    public static <E> ArrayList<E> newArrayList(Collection<? extends E> elements)
    {
        return new ArrayList<>(elements);
    }

    @SafeVarargs
    public static <E> HashSet<E> newHashSet(E... elements)
    {
        return new HashSet<>(Arrays.asList(elements));
    }

    public static <E> HashSet<E> newHashSet(Collection<? extends E> elements)
    {
        return new HashSet<>(elements);
    }

    public static <E> TreeSet<E> newTreeSet(Collection<? extends E> elements)
    {
        // The elements must be mutually comparable; elements equal by compareTo are kept once.
        return new TreeSet<>(elements);
    }

    public static <K, V> HashMap<K, V> newHashMap(K key, V value)
    {
        HashMap<K, V> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    public static <T> List<T> filter(Collection<T> c, Predicate<? super T> p)
    {
        // Builds a new list in c's order and leaves c unchanged.
        List<T> list = new ArrayList<>();
        for (T t : c)
        {
            if (p.apply(t))
            {
                list.add(t);
            }
        }
        return list;
    }

    public static String join(Collection<?> c)
    {
        // Joins the toString of each element with "," and no spaces.
        return TextUtils.join(",", c);
    }

    public static List<Integer> integerListFromJSONArray(JSONArray a)
    {
        List<Integer> list = new ArrayList<>();
        // A null array gives an empty list; optInt turns values that aren't numbers into 0.
        for (int i = 0; a != null && i < a.length(); i++)
        {
            list.add(a.optInt(i));
        }
        return list;
    }

    public static List<String> stringListFromJSONArray(JSONArray a)
    {
        List<String> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++)
        {
            list.add(a.optString(i));
        }
        return list;
    }

    @SafeVarargs
    public static <E extends Enum<E>> ArrayList<String> enumNames(E... values)
    {
        ArrayList<String> names = new ArrayList<>();
        for (E e : values)
        {
            names.add(e.name());
        }
        return names;
    }

    public static <E extends Enum<E>> ArrayList<String> enumNames(Class<E> cls)
    {
        return enumNames(cls.getEnumConstants());
    }

    public static <E extends Enum<E>> EnumSet<E> enumNamesToSet(Collection<String> names, Class<E> cls)
    {
        EnumSet<E> set = EnumSet.noneOf(cls);
        for (String name : names)
        {
            // Enum.valueOf throws IllegalArgumentException on a name that is not a constant of
            // cls.
            set.add(Enum.valueOf(cls, name));
        }
        return set;
    }

    public static <E extends Enum<E>> E enumFromOrdinal(int ordinal, Class<E> cls)
    {
        // An ordinal outside the constants throws ArrayIndexOutOfBoundsException.
        return cls.getEnumConstants()[ordinal];
    }

    // Network, login and district

    public static boolean isNetworkOn()
    {
        NetworkInfo info = ((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as off.
        return info != null && info.isConnected();
    }

    public static String getVirtualHost()
    {
        return SettingsManager.getString(Setting.VirtualHost, null);
    }

    public static String getApiRoot()
    {
        return SettingsManager.getString(Setting.ServerScheme, "https") + "://" + getVirtualHost() + "/api/v1";
    }

    public static String getAuthToken()
    {
        return SettingsManager.getString(Setting.AuthToken, null);
    }

    public static void setAuthToken(String token)
    {
        SettingsManager.setString(Setting.AuthToken, token);
    }

    public static boolean isLoggedIn()
    {
        // Logged in means a non-empty auth token is stored.
        return validateString(getAuthToken());
    }

    public static String getLoginID()
    {
        return SettingsManager.getString(Setting.LoginID, null);
    }

    public static void setLoginID(String id)
    {
        SettingsManager.setString(Setting.LoginID, id);
    }

    public static int getMyAccountID()
    {
        // -1 when no account id is stored.
        return SettingsManager.getInteger(Setting.MyAccountID, -1);
    }

    public static void setMyAccountID(int id)
    {
        SettingsManager.setInteger(Setting.MyAccountID, id);
    }

    public static boolean checkPermission(String permission)
    {
        // Permissions is a stored list of strings; contains compares with equals, so the match is
        // exact and case-sensitive.
        return SettingsManager.getStringList(Setting.Permissions).contains(permission);
    }

    /** This is the community app, not the parent app. */
    public static boolean isParentApp()
    {
        return false;
    }

    /** Not branded: the district is chosen in ChooseDistrict and its host stored. */
    public static boolean isBranded()
    {
        return false;
    }

    public static boolean isLoginForced()
    {
        return SettingsManager.getBoolean(Setting.LoginForced, false);
    }

    public static boolean isDeveloperMode()
    {
        return SettingsManager.getBoolean(Setting.DeveloperMode, false);
    }

    public static void setDeveloperMode(boolean b)
    {
        SettingsManager.setBoolean(Setting.DeveloperMode, b);
    }

    public static int getLoginOrgID()
    {
        return SettingsManager.getInteger(Setting.LoginOrganization, -1);
    }

    public static Organization getLoginOrg()
    {
        int id = getLoginOrgID();
        // -1 means no login organization; otherwise the organization is read from the local
        // database by id.
        return id == -1 ? null : DatabaseUtil.queryForId(Organization.class, id);
    }

    public static String getOrgName()
    {
        Organization org = getLoginOrg();
        // Falls back to the app's name when there is no login organization.
        return org != null ? org.getName() : context().getString(R.string.app_name);
    }

    public static String getOrgLabel(boolean plural)
    {
        return plural ? "Schools" : "School";
    }

    public static DateTimeZone getLoginOrgTimezone()
    {
        String zone = SettingsManager.getString(Setting.LoginOrgTimezone, null);
        // A missing or empty zone falls back to the device's default zone. An unknown id makes
        // DateTimeZone.forID throw IllegalArgumentException.
        return validateString(zone) ? DateTimeZone.forID(zone) : DateTimeZone.getDefault();
    }

    public static void GCMRegister()
    {
        GCMRegistrar.register(context(), Constants.GCM_SENDER_ID);
    }

    protected static void clearSettings(Setting... settings)
    {
        for (Setting s : settings)
        {
            SettingsManager.delete(s);
        }
    }

    // Event notes, kept on the calendar events

    private static List<CalendarEvent> getEventsWithNotes()
    {
        // Reads every calendar event in one database block; a null result is treated as no events.
        List<CalendarEvent> events = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<CalendarEvent>>()
        {
            @Override
            public List<CalendarEvent> databaseTransaction(Data db) throws SQLException
            {
                return db.getEvents().queryForAll();
            }
        });
        List<CalendarEvent> withNotes = new ArrayList<>();
        for (int i = 0; events != null && i < events.size(); i++)
        {
            // Only events with non-empty notes are kept.
            if (validateString(events.get(i).getNotes()))
            {
                withNotes.add(events.get(i));
            }
        }
        return withNotes;
    }

    public static int getEventNotesCount()
    {
        return getEventsWithNotes().size();
    }

    public static String getEventNotesShareString()
    {
        StringBuilder s = new StringBuilder();
        for (CalendarEvent e : getEventsWithNotes())
        {
            // Each entry is the summary and its start date, formatted "MMM d, yyyy" in the login
            // organization's zone, then the notes. Entries are separated by a blank line, and trim
            // drops the last separator.
            s.append(e.getSummary()).append(" (")
                .append(DateUtil.formatDateTime(e.getStart(), "MMM d, yyyy", getLoginOrgTimezone())).append(")\n")
                .append(e.getNotes()).append("\n\n");
        }
        return s.toString().trim();
    }

    public static String getFormattedVersionString()
    {
        try
        {
            PackageInfo info = context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
            // Locale.US keeps the version code in Western digits whatever the device locale.
            return String.format(Locale.US, "Version %s (%d)", info.versionName, info.versionCode);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The checked exception yields an empty string.
            return "";
        }
    }

    // UI helpers

    public static AlertDialog.Builder getAlertDialogBuilder(Context c)
    {
        return new AlertDialog.Builder(c);
    }

    public static ProgressDialog getProgressDialog(Context c, String message, boolean cancelable)
    {
        ProgressDialog dialog = new ProgressDialog(c);
        dialog.setMessage(message);
        // Indeterminate: a spinner with no progress value.
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public static Drawable getDrawable(int resID)
    {
        return ContextCompat.getDrawable(context(), resID);
    }

    public static int getColor(int resID)
    {
        return ContextCompat.getColor(context(), resID);
    }

    public static Point getScreenSize()
    {
        DisplayMetrics metrics = context().getResources().getDisplayMetrics();
        // Pixels of the current orientation, as DisplayMetrics reports them.
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static int dipsToPixels(int dips)
    {
        return dipsToPixels(context(), dips);
    }

    public static int dipsToPixels(Context c, int dips)
    {
        // Rounds to the nearest pixel: 10 dips at density 1.75 give 17.5 + 0.5 = 18.0, so 18.
        return (int) (dips * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Puts d left of the text; a drawable without bounds gets its intrinsic size. */
    public static void setCheckboxCompoundDrawable(CheckedTextView v, Drawable d)
    {
        // setCompoundDrawables does not draw a drawable without bounds, so one without bounds gets
        // its intrinsic size first.
        if (d != null && d.getBounds().isEmpty())
        {
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        }
        v.setCompoundDrawables(d, null, null, null);
    }

    public static void setSoftKeyboardVisible(View v, boolean visible)
    {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible)
        {
            // SHOW_IMPLICIT asks for the keyboard without forcing it.
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
        else
        {
            // Hiding goes by the view's window token, so v must be attached to a window.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /** line1 in bold over a smaller line2. */
    public static CharSequence apply2LineStyle(String line1, String line2)
    {
        SpannableStringBuilder s = new SpannableStringBuilder(line1).append('\n');
        // The bold span covers line1 only; the size span starts after the newline and shows line2
        // at 85% of the size.
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, line1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int start = s.length();
        s.append(line2);
        s.setSpan(new RelativeSizeSpan(0.85f), start, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /** Whole seconds as "m:ss". */
    public static String formatTimeString(double seconds)
    {
        // Fractions are cut, not rounded: 125.9 seconds gives 125, printed as "2:05".
        int s = (int) seconds;
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    public static String stripHTMLFromString(String s)
    {
        // Html.fromHtml drops the tags and decodes entities; trim removes the surrounding
        // whitespace.
        return Html.fromHtml(s).toString().trim();
    }

    /** Makes mailto links of the e-mail addresses in the html that aren't in a link yet. */
    public static String linkifyHtmlForEmail(String s)
    {
        // An address is a run of letters, digits, '.', '+' or '-', an '@', and a domain of at
        // least two dot-separated parts. The lookbehind rejects a start preceded by such
        // characters, ':', '/', '@', '=' or quotes. That keeps each local part whole and leaves
        // addresses in attributes, such as an existing mailto href, alone. The lookahead skips an
        // address followed by </a> with no other tag between, that is, the text of a link.
        return s == null ? null : s.replaceAll("(?<![\\w.+\\-:/@=\"'])([\\w.+\\-]+@[\\w\\-]+(?:\\.[\\w\\-]+)+)(?![^<]*</a>)",
            "<a href=\"mailto:$1\">$1</a>");
    }

    public static String toTitleCase(String s)
    {
        StringBuilder b = new StringBuilder();
        // Lowercases everything first, then capitalises each word split on single spaces: "HELLO
        // wORLD" gives "Hello World". Inner runs of spaces are kept as empty words; trailing ones
        // are lost in the split.
        for (String word : s.toLowerCase(Locale.US).split(" "))
        {
            if (b.length() > 0)
            {
                b.append(' ');
            }
            b.append(word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return b.toString();
    }

    /** Index of the ad of this page in a list that holds the earlier pages' ads: one ad after every frequency items. */
    public static int generateAdvertisementIndex(int page, int frequency, Advertisement.Location location)
    {
        // Each page adds frequency items and one ad, so the ad of page p takes the last slot of
        // its block. With frequency 4, page 0 gives 4 and page 1 gives 9.
        return (page + 1) * (frequency + 1) - 1;
    }

    // Files and bitmaps

    public static File getCachedFile(String url)
    {
        // UUID.nameUUIDFromBytes hashes the url's bytes with MD5, so the same url always maps to
        // the same file name in the cache directory.
        return new File(context().getCacheDir(), UUID.nameUUIDFromBytes(url.getBytes()).toString());
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            // Both streams are closed in finally, even when reading or writing fails.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
            {
                out.write(buffer, 0, n);
            }
        }
        finally
        {
            in.close();
            out.close();
        }
    }

    public static Bitmap decodeFile(File f)
    {
        return BitmapFactory.decodeFile(f.getPath());
    }

    public static Bitmap decodeFile(File f, int size)
    {
        return decodeFile(f, size, size);
    }

    /** Decoded at the largest power-of-two reduction that still covers w x h. */
    public static Bitmap decodeFile(File f, int w, int h)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image's size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), options);
        int sampleSize = 1;
        // Example: a 2000 x 1500 image for 400 x 300. Sample 2 gives 1000 x 750 and sample 4 gives
        // 500 x 375, both still covering, while 8 would give 250 x 187, so 4 is used. A w or h of
        // 0 or less decodes at full size.
        while (w > 0 && h > 0 && options.outWidth / (sampleSize * 2) >= w && options.outHeight / (sampleSize * 2) >= h)
        {
            sampleSize *= 2;
        }
        // New options, so the second pass decodes pixels; the first ones still have
        // inJustDecodeBounds set.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(f.getPath(), options);
    }

    public static void decodeBitmap(final Activity a, final File f, final int w, final int h, final Callback<Bitmap> cb)
    {
        execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Decoding runs on the pool and the callback on a's UI thread, with onError when
                // the file can't be decoded.
                final Bitmap bitmap = decodeFile(f, w, h);
                a.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (bitmap != null)
                        {
                            cb.onSuccess(bitmap);
                        }
                        else
                        {
                            cb.onError(new IOException("Could not decode " + f));
                        }
                    }
                });
            }
        });
    }

    /** {content type, final url} of the url after following its redirects. */
    public static String[] followRedirects(String url) throws IOException
    {
        String location = url;
        // Follows at most 10 redirects by hand, so each hop's Location can be resolved and its
        // status checked.
        for (int i = 0; i < 10; i++)
        {
            HttpURLConnection c = (HttpURLConnection) new URL(location).openConnection();
            c.setInstanceFollowRedirects(false);
            try
            {
                int status = c.getResponseCode();
                String next = c.getHeaderField("Location");
                // Anything but a 3xx with a Location header ends the walk, error statuses
                // included, and returns the current url.
                if (status < 300 || status >= 400 || next == null)
                {
                    return new String[]{c.getContentType(), location};
                }
                // A relative Location is resolved against the current url.
                location = new URL(new URL(location), next).toString();
            }
            finally
            {
                // Each connection is released before the next hop.
                c.disconnect();
            }
        }
        // Reached after 10 redirects in a row.
        throw new IOException("Too many redirects: " + url);
    }

    // Intents

    public static void visitWebsite(String url, Activity a)
    {
        // startActivity throws ActivityNotFoundException when no app handles the intent.
        a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void sendEmail(String address, Activity a)
    {
        a.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }

    /** Shows the downloaded PDF of the url in the app's PDF viewer, which reads it from the cache. */
    public static void openPDF(Activity a, File f, String title, String url)
    {
        a.startActivity(new Intent(a, PDFViewer.class).putExtra("url", url).putExtra("title", title));
    }

    private static Uri getProviderUri(Context c, File f)
    {
        // FileProvider.getUriForFile throws IllegalArgumentException unless a provider with this
        // authority covers the file's directory.
        return FileProvider.getUriForFile(c, c.getPackageName() + ".provider", f);
    }

    public static void viewImage(Activity a, File image)
    {
        // The read grant lets the viewing app open the content uri.
        a.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(getProviderUri(a, image), "image/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /** Lets the user pick an image, or take a photo into the cached file imagePath when there is a camera. */
    public static void openAddImageIntent(Activity a, String imagePath, int requestCode)
    {
        // The chooser offers the apps that return an image; when there is a camera, it is added as
        // an extra choice.
        Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), null);
        if (isCameraAvailable(a))
        {
            // The camera writes its photo through a provider uri of the cached file named after
            // imagePath, which needs the write grant.
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, getProviderUri(a, getCachedFile(imagePath)))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        }
        a.startActivityForResult(chooser, requestCode);
    }

    /** The picked image, or the photo taken into imagePath. */
    public static Uri getUriFromAddImageIntent(Intent data, String imagePath)
    {
        // A result without data is taken as the camera's photo in the cached file.
        return data != null && data.getData() != null ? data.getData() : Uri.fromFile(getCachedFile(imagePath));
    }

    /** Copies the picked image into the cached file imagePath; null if it can't be read. */
    public static File getFileFromAddImageIntent(Context c, Uri uri, String imagePath)
    {
        File file = getCachedFile(imagePath);
        // The camera's photo is already in place, so it is returned without copying.
        if (uri.equals(Uri.fromFile(file)))
        {
            return file;
        }
        try
        {
            // openInputStream throws FileNotFoundException, an IOException, when the uri can't be
            // opened; copy closes both streams.
            copy(c.getContentResolver().openInputStream(uri), new FileOutputStream(file));
            return file;
        }
        catch (IOException e)
        {
            PLLog.error("Could not copy image " + uri, e);
            return null;
        }
    }

    public static boolean isCameraAvailable(Context c)
    {
        // FEATURE_CAMERA_ANY counts front, back and external cameras.
        return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static String getPreferredLocationProvider(Context c, Criteria criteria)
    {
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        // true limits the choice to enabled providers; the result is null when none fits.
        return lm.getBestProvider(criteria != null ? criteria : new Criteria(), true);
    }
}
