/*
 * ORMLite SQLite helper holding one table per entity listed in TABLES, with one shared instance
 * per application context. On first open it creates each table. Any version change drops and
 * recreates them all and clears the stored fetch times, so cached data is fetched again. Static
 * helpers reset the database when the app's versionCode changes, copy the district's anonymous
 * info into settings, and turn server time strings into epoch millis for the models.
 */
package net.dorrilin.common.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.LoginBase;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

import java.sql.SQLException;

/**
 * The app's ORMLite database: one table per model entity and one Dao getter per table.
 */
public class Data extends OrmLiteSqliteOpenHelper
{
    private static final String DATABASE_NAME = "data.db";
    /**
     * Raising this makes onUpgrade drop every table with its data. A class added to TABLES gets a
     * table on existing installs only through that path, because onCreate runs just for a new
     * database file.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * The "Z" parses a numeric offset such as "-0600", so the result is an absolute instant
     * whatever the device's time zone.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss Z");
    /**
     * onCreate, onUpgrade and clearTables all loop over this array, so an entity missing here is
     * never created, dropped or cleared.
     */
    private static final Class<?>[] TABLES = {Organization.class, Feed.class, MediaSource.class, Cal.class, Link.class,
            CafeteriaMenu.class, CafeteriaMenuDay.class, Article.class, CalendarEvent.class, InboxMessage.class,
            StreamItem.class, DistrictResource.class, Account.class, DeliveryAddress.class, ActiveNotification.class};

    /**
     * Replaced by getInstance whenever the application context differs.
     */
    private static Data instance;
    private final Context context;

    private Data(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * The shared helper of the application's context.
     */
    public static synchronized Data getInstance()
    {
        Context context = PLApplication.getContext();
        // The context is compared by reference. A new application context gets a new helper, and
        // the old instance is dropped without being closed here.
        if (instance == null || instance.context != context)
        {
            instance = new Data(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        try
        {
            for (Class<?> table : TABLES)
            {
                TableUtils.createTable(connectionSource, table);
            }
        }
        catch (SQLException e)
        {
            // onCreate cannot throw the checked SQLException, so it is wrapped, and a failure
            // aborts opening the database.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        try
        {
            for (Class<?> table : TABLES)
            {
                // The true argument tells ORMLite to ignore errors, so a table that was never
                // created does not stop the drop loop.
                TableUtils.dropTable(connectionSource, table, true);
            }
        }
        catch (SQLException e)
        {
            throw new RuntimeException(e);
        }
        // The tables are recreated empty, then the fetch times are cleared so no resource looks
        // fresh while its rows are gone.
        onCreate(database, connectionSource);
        PLUtil.clearUpdatedTimes();
    }

    /**
     * Empties every table.
     */
    public void clearTables() throws SQLException
    {
        for (Class<?> table : TABLES)
        {
            // clearTable deletes rows but keeps the schema, unlike the drop in onUpgrade.
            TableUtils.clearTable(getConnectionSource(), table);
        }
    }

    /**
     * Empties the database and forgets every fetch time when the app's version differs from the one
     * that filled it, so data cached by an older version is fetched again.
     */
    public static void resetDatabaseOnUpgrade()
    {
        Context context = PLApplication.getContext();
        int version;
        try
        {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Returning here skips recording the version, so the check runs again on the next
            // call.
            PLLog.error("No package info", e);
            return;
        }
        Setting setting = Setting.fromKey("DatabaseAppVersion");
        // On first run the setting is absent, so nothing is cleared and only the version is
        // recorded. With 41 stored and 42 installed, both the data and the fetch times are
        // cleared.
        if (SettingsManager.exists(setting) && SettingsManager.getInteger(setting, version) != version)
        {
            PLLog.debug("App version changed to " + version + ", resetting the database.");
            DatabaseUtil.clearDatabase();
            PLUtil.clearUpdatedTimes();
        }
        // The current version is written on each successful run, so the next launch compares
        // against it.
        SettingsManager.setInteger(setting, version);
    }

    /**
     * Stores the district's anonymous information (SCHOOL_INFO): the login organization, its time
     * zone and the server-fed settings ("settings", "variantSettings").
     */
    public static void processOrgAnonInfo(JSONObject info)
    {
        if (info == null)
        {
            return;
        }
        if (info.has("loginOrganization"))
        {
            // A value that is not an int is stored as -1.
            SettingsManager.setInteger(Setting.LoginOrganization, info.optInt("loginOrganization", -1));
        }
        if (info.has("timezone"))
        {
            SettingsManager.setString(Setting.LoginOrgTimezone, info.optString("timezone"));
        }
        LoginBase.storeServerSettings(info);
        // The SCHOOL_INFO time is stamped only after the settings are stored. A null info returns
        // earlier, so nothing is stamped then.
        PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOL_INFO);
    }

    /**
     * Epoch millis of a server date-time ("yyyy-MM-dd HH:mm:ss Z"); 0 when empty.
     */
    static long parseTime(String s)
    {
        // An empty string maps to 0, the epoch. A non-empty string in another format makes
        // parseMillis throw IllegalArgumentException.
        return s.isEmpty() ? 0 : TIME_FORMAT.parseMillis(s);
    }

    /**
     * Each getter returns ORMLite's Dao for one table. Its second type argument is the entity's id
     * type, for example String for CalendarEvent, whose id is "eventInstanceID".
     */
    public Dao<Account, Integer> getAccounts() throws SQLException
    {
        return getDao(Account.class);
    }

    public Dao<Article, Integer> getArticles() throws SQLException
    {
        return getDao(Article.class);
    }

    public Dao<CafeteriaMenu, Integer> getCafeteriaMenus() throws SQLException
    {
        return getDao(CafeteriaMenu.class);
    }

    public Dao<CafeteriaMenuDay, String> getCafeteriaMenuDays() throws SQLException
    {
        return getDao(CafeteriaMenuDay.class);
    }

    public Dao<Cal, Integer> getCalendars() throws SQLException
    {
        return getDao(Cal.class);
    }

    public Dao<DeliveryAddress, Integer> getDeliveryAddresses() throws SQLException
    {
        return getDao(DeliveryAddress.class);
    }

    public Dao<CalendarEvent, String> getEvents() throws SQLException
    {
        return getDao(CalendarEvent.class);
    }

    public Dao<Feed, Integer> getFeeds() throws SQLException
    {
        return getDao(Feed.class);
    }

    public Dao<InboxMessage, Integer> getInboxMessages() throws SQLException
    {
        return getDao(InboxMessage.class);
    }

    public Dao<Link, Integer> getLinks() throws SQLException
    {
        return getDao(Link.class);
    }

    public Dao<MediaSource, Integer> getMediaSources() throws SQLException
    {
        return getDao(MediaSource.class);
    }

    public Dao<Organization, Integer> getOrganizations() throws SQLException
    {
        return getDao(Organization.class);
    }

    public Dao<DistrictResource, Integer> getResources() throws SQLException
    {
        return getDao(DistrictResource.class);
    }

    public Dao<StreamItem, String> getStreamItems() throws SQLException
    {
        return getDao(StreamItem.class);
    }
}
