/*
 * Each query helper wraps its work in a DatabaseBlock run by executeBlock or
 * executeTransactionBlock. Both runners are synchronized on the class, so calls from any thread
 * run one at a time, and a failed SQL call is logged and turned into null for the caller. The raw
 * SQL helpers work on the Data helper's SQLite database directly and catch Android's SQLException
 * instead. Typed helpers look up the DAO for a class; the named queries filter by organization ids
 * and sort by name, date or start.
 */
package net.dorrilin.common;

import android.database.Cursor;
import android.database.SQLException;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.CafeteriaMenu;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.StreamItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Static access to the database: blocks run against the Data helper, plus the queries shared by
 * several screens. Failures are logged and give null. Blocks run one at a time: a transaction
 * holds the database's connection while its DAO calls take the DAO's lock, so a block beside it
 * could hold that lock while it waits for the connection, and neither would go on.
 */
public final class DatabaseUtil
{
    /**
     * A unit of database work given the Data helper; it may throw SQLException, which both runners
     * catch.
     */
    public interface DatabaseBlock<T>
    {
        T databaseTransaction(Data db) throws java.sql.SQLException;
    }

    private DatabaseUtil()
    {
    }

    /**
     * Runs without a transaction, so each DAO call in the block stands alone. A null result means
     * either a failure or a block that returned null, and callers cannot tell them apart.
     */
    public static synchronized <T> T executeBlock(DatabaseBlock<T> block)
    {
        try
        {
            return block.databaseTransaction(Data.getInstance());
        }
        catch (java.sql.SQLException e)
        {
            PLLog.error("Database block failed", e);
            return null;
        }
    }

    /**
     * callInTransaction commits when the callable returns and rolls back when it throws, so the
     * block's writes are kept together or not at all.
     */
    public static synchronized <T> T executeTransactionBlock(final DatabaseBlock<T> block)
    {
        final Data db = Data.getInstance();
        try
        {
            return TransactionManager.callInTransaction(db.getConnectionSource(), new Callable<T>()
            {
                @Override
                public T call() throws Exception
                {
                    return block.databaseTransaction(db);
                }
            });
        }
        catch (java.sql.SQLException e)
        {
            PLLog.error("Database transaction failed", e);
            return null;
        }
    }

    /**
     * The caller owns the returned cursor and must close it; null means the query failed.
     */
    public static Cursor executeSelectQuery(String sql)
    {
        try
        {
            return Data.getInstance().getReadableDatabase().rawQuery(sql, null);
        }
        catch (SQLException e)
        {
            PLLog.error("Select failed: " + sql, e);
            return null;
        }
    }

    /**
     * For statements that return no rows; failures are only logged, so the caller gets no signal.
     */
    public static void executeRawQuery(String sql)
    {
        try
        {
            Data.getInstance().getWritableDatabase().execSQL(sql);
        }
        catch (SQLException e)
        {
            PLLog.error("Query failed: " + sql, e);
        }
    }

    /**
     * where is passed without arguments, so any values must already be written into the string; a
     * null where deletes every row.
     */
    public static void deleteWhere(String table, String where)
    {
        try
        {
            Data.getInstance().getWritableDatabase().delete(table, where, null);
        }
        catch (SQLException e)
        {
            PLLog.error("Delete from " + table + " failed", e);
        }
    }

    public static void clearDatabase()
    {
        // Goes through executeBlock so the clear waits for any block already running.
        executeBlock(new DatabaseBlock<Object>()
        {
            @Override
            public Object databaseTransaction(Data db) throws java.sql.SQLException
            {
                db.clearTables();
                return null;
            }
        });
    }

    /**
     * getDao's own types are wildcards; the cast only names the id type the caller needs and is
     * not checked at runtime.
     */
    @SuppressWarnings("unchecked")
    private static <T, ID> Dao<T, ID> dao(Data db, Class<T> cls) throws java.sql.SQLException
    {
        return (Dao<T, ID>) db.getDao(cls);
    }

    public static <T> void create(final T obj)
    {
        executeBlock(new DatabaseBlock<Object>()
        {
            @Override
            public Object databaseTransaction(Data db) throws java.sql.SQLException
            {
                // The DAO is chosen by the object's runtime class.
                return dao(db, (Class<T>) obj.getClass()).create(obj);
            }
        });
    }

    public static <T> void createOrUpdate(final T obj)
    {
        executeBlock(new DatabaseBlock<Object>()
        {
            @Override
            public Object databaseTransaction(Data db) throws java.sql.SQLException
            {
                // createOrUpdate inserts when no row has the object's id and updates that row
                // otherwise.
                return dao(db, (Class<T>) obj.getClass()).createOrUpdate(obj);
            }
        });
    }

    public static <T> void update(final T obj)
    {
        executeBlock(new DatabaseBlock<Object>()
        {
            @Override
            public Object databaseTransaction(Data db) throws java.sql.SQLException
            {
                // update matches by id; an object with no stored row changes nothing.
                return dao(db, (Class<T>) obj.getClass()).update(obj);
            }
        });
    }

    public static <T> T queryForId(final Class<T> cls, final int id)
    {
        return executeBlock(new DatabaseBlock<T>()
        {
            @Override
            public T databaseTransaction(Data db) throws java.sql.SQLException
            {
                // Gives null both when no row has the id and when the query fails.
                return DatabaseUtil.<T, Integer>dao(db, cls).queryForId(id);
            }
        });
    }

    public static <T> List<T> queryForAll(final Class<T> cls)
    {
        return executeBlock(new DatabaseBlock<List<T>>()
        {
            @Override
            public List<T> databaseTransaction(Data db) throws java.sql.SQLException
            {
                return dao(db, cls).queryForAll();
            }
        });
    }

    public static <T> List<T> queryByIntegerIDs(final Class<T> cls, final Collection<Integer> ids)
    {
        return executeBlock(new DatabaseBlock<List<T>>()
        {
            @Override
            public List<T> databaseTransaction(Data db) throws java.sql.SQLException
            {
                // Filters on the "_id" column, so it works only for classes whose id column has
                // that name.
                return dao(db, cls).queryBuilder().where().in("_id", ids).query();
            }
        });
    }

    public static List<ActiveNotification> getActiveNotifications(final String alertType)
    {
        return executeBlock(new DatabaseBlock<List<ActiveNotification>>()
        {
            @Override
            public List<ActiveNotification> databaseTransaction(Data db) throws java.sql.SQLException
            {
                // queryForEq matches the alertType column exactly.
                return dao(db, ActiveNotification.class).queryForEq("alertType", alertType);
            }
        });
    }

    /**
     * The inbox messages not deleted locally, newest first.
     */
    public static List<InboxMessage> getInboxMessages()
    {
        return executeBlock(new DatabaseBlock<List<InboxMessage>>()
        {
            @Override
            public List<InboxMessage> databaseTransaction(Data db) throws java.sql.SQLException
            {
                // orderBy with false sorts descending, so the newest date comes first; rows
                // flagged deleted stay in the table but are left out here.
                return db.getInboxMessages().queryBuilder().orderBy("date", false).where().eq("deleted", false).query();
            }
        });
    }

    /**
     * Marks the messages deleted (the stream keeps leaving them out), drops their stream items and
     * tells the stream which items went.
     */
    public static void deleteInboxMessages(final Collection<Integer> ids)
    {
        executeTransactionBlock(new DatabaseBlock<Object>()
        {
            @Override
            public Object databaseTransaction(Data db) throws java.sql.SQLException
            {
                // Flags the rows instead of deleting them, so the messages stay stored.
                UpdateBuilder<InboxMessage, Integer> update = db.getInboxMessages().updateBuilder();
                update.updateColumnValue("deleted", true).where().in("_id", ids);
                update.update();
                return null;
            }
        });
        // Stream item ids are built as StreamItem.MESSAGES, then " - ", then the message id;
        // message 42 gives that constant followed by " - 42".
        List<String> itemIDs = new ArrayList<>();
        for (Integer id : ids)
        {
            itemIDs.add(StreamItem.MESSAGES + " - " + id);
        }
        StreamItem.removeFromStream(itemIDs);
    }

    public static void deleteInboxMessages(int id)
    {
        // Wraps the single id so both overloads share one path.
        deleteInboxMessages(Collections.singletonList(id));
    }

    public static List<CafeteriaMenu> getCafeteriaMenus(final Collection<Integer> orgIDs)
    {
        return executeBlock(new DatabaseBlock<List<CafeteriaMenu>>()
        {
            @Override
            public List<CafeteriaMenu> databaseTransaction(Data db) throws java.sql.SQLException
            {
                return db.getCafeteriaMenus().queryBuilder().orderBy("name", true).where().in("organizationID", orgIDs).query();
            }
        });
    }

    public static List<CalendarEvent> getCalendarEvents(final Collection<String> eventIDs)
    {
        return executeBlock(new DatabaseBlock<List<CalendarEvent>>()
        {
            @Override
            public List<CalendarEvent> databaseTransaction(Data db) throws java.sql.SQLException
            {
                // Event ids are strings here, unlike queryByIntegerIDs; results come earliest
                // start first.
                return db.getEvents().queryBuilder().orderBy("start", true).where().in("_id", eventIDs).query();
            }
        });
    }

    /**
     * The calendars of the organizations in the cafeteria or the default category, only native ones
     * when nativeOnly.
     */
    public static List<Cal> getCalendars(final boolean nativeOnly, final Collection<Integer> orgIDs, final boolean cafeteria)
    {
        return executeBlock(new DatabaseBlock<List<Cal>>()
        {
            @Override
            public List<Cal> databaseTransaction(Data db) throws java.sql.SQLException
            {
                // Sorted by name, ascending. The category test always applies and the type test
                // only when nativeOnly, each joined with AND.
                Where<Cal, Integer> w = db.getCalendars().queryBuilder().orderBy("name", true).where();
                w.in("organizationID", orgIDs).and().eq("category", cafeteria ? Cal.CAFETERIA : Cal.DEFAULT);
                if (nativeOnly)
                {
                    w.and().eq("type", Cal.NATIVE);
                }
                return w.query();
            }
        });
    }

    public static List<Feed> getFeedsInMash(final int mashID, final Collection<Integer> orgIDs)
    {
        return executeBlock(new DatabaseBlock<List<Feed>>()
        {
            @Override
            public List<Feed> databaseTransaction(Data db) throws java.sql.SQLException
            {
                // Only the feeds in the mash that belong to one of the organizations, sorted by
                // name.
                return db.getFeeds().queryBuilder().orderBy("name", true).where().eq("mashID", mashID)
                        .and().in("organizationID", orgIDs).query();
            }
        });
    }

    public static List<MediaSource> getMediaSources(final Collection<Integer> orgIDs)
    {
        return executeBlock(new DatabaseBlock<List<MediaSource>>()
        {
            @Override
            public List<MediaSource> databaseTransaction(Data db) throws java.sql.SQLException
            {
                return db.getMediaSources().queryBuilder().orderBy("name", true).where().in("organizationID", orgIDs).query();
            }
        });
    }

    /**
     * The organizations with the ids, sorted into sections: header strings followed by their
     * organizations.
     */
    public static List<Object> getSortedOrganizationsWithIDs(Collection<Integer> orgIDs)
    {
        // A failed lookup passes null to getSortedOrgListFromOrgs.
        return Organization.getSortedOrgListFromOrgs(queryByIntegerIDs(Organization.class, orgIDs));
    }
}
