package com.melnofen.community.wcasd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A variety of methods for fetching remote community data and storing it to the local database.
 */
public class CommunityDataUtil {



    //********************************************************************************************
    //************************************* PUBLIC METHODS ***************************************
    //********************************************************************************************

    // A convenience wrapper for fetchAllCalendars(null)
    public static void fetchAllCalendars() {
        // Any SQLException from the full fetch is swallowed here, so callers get no sign that the
        // calendar sync failed.
        try {
            fetchAllCalendars(null);
        } catch (SQLException sqx) {}
    }

    /**
     * Fetch the results of CalendarsGetAllNative and CalendarsGetAllWeb,
     * insert the calendars in the database,
     * and delete any calendars not returned by the server.
     *  @param externalDB if this is not null use the provided Data instance.
     */
    public static void fetchAllCalendars(@Nullable Data externalDB) throws SQLException {
        // Both the native and the web sync run in this one block, so with an internal transaction
        // a SQLException from either rolls back the whole calendar update.
        DatabaseUtil.DatabaseBlock<Object> databaseBlock = new DatabaseUtil.DatabaseBlock<Object>() {
            @Nullable
            @Override
            public Object databaseTransaction(@NonNull Data db) throws SQLException {
                Dao<Cal, Integer> calDao = db.getCalendars();
                List<Integer> calIDsToKeep;

                // Get calendars of type NATIVE.
                if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CALENDARS, "native")) {
                    // A fresh list per type keeps the native delete from seeing IDs collected for
                    // web calendars, and the web delete from seeing native ones.
                    calIDsToKeep = new ArrayList<>();
                    ApiJsonArrayRequest future = Api.CalendarsGetAllNative(new VolleyFuture<>());
                    try {
                        JSONArray ja = future.get();
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jsonCal = ja.optJSONObject(i);
                            // Native rows are matched by the server's calendarID, so an existing
                            // row is updated in place rather than re-created.
                            Cal cal = calDao.queryForId(jsonCal.optInt("calendarID"));
                            if (cal != null) {
                                cal.updateFromJSON(jsonCal);
                                cal.update(calDao);
                                calIDsToKeep.add(cal.getId());
                            } else {
                                cal = Cal.fromJSON(jsonCal);
                                // fromJSON may return null for an entry it cannot parse; such
                                // entries are skipped, and their old rows then fall to the delete
                                // below.
                                if (cal != null) {
                                    cal.insert(calDao);
                                    calIDsToKeep.add(cal.getId());
                                }
                            }
                        }

                        // This delete runs only after a successful fetch. If the server returns an
                        // empty array, every NATIVE calendar is removed.
                        DeleteBuilder<Cal, Integer> deleteBuilder = calDao.deleteBuilder();
                        deleteBuilder.where().eq("type", "NATIVE")
                                               .and().notIn("_id", calIDsToKeep);
                        PreparedDelete<Cal> preparedDelete = deleteBuilder.prepare();
                        int deletedCount = calDao.delete(preparedDelete);
                        PLLog.debug("Delete " + deletedCount + " native calendars.");
                        // The timestamp is set only on success; an interrupted or failed request
                        // leaves the resource stale, so the next call retries.
                        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.CALENDARS, "native");
                    } catch (InterruptedException ignored) {
                    } catch (ExecutionException ignored) {
                    }
                }

                // Get calendars of type WEB.
                if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CALENDARS, "web")) {
                    calIDsToKeep = new ArrayList<>();
                    ApiJsonArrayRequest future = Api.CalendarsGetAllWeb(new VolleyFuture<>());
                    try {
                        JSONArray ja = future.get();
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jsonCal = ja.optJSONObject(i);
                            // Web calendars are always rebuilt from JSON and upserted, unlike
                            // native ones, which are updated on the existing object.
                            Cal cal = Cal.fromJSON(jsonCal);
                            if (cal != null) {
                                cal.insertOrUpdate(calDao);
                                calIDsToKeep.add(cal.getId());
                            }
                        }

                        DeleteBuilder<Cal, Integer> deleteBuilder = calDao.deleteBuilder();
                        // The type filter limits the delete to WEB rows, so native calendars kept
                        // above are not touched.
                        deleteBuilder.where().eq("type", "WEB")
                                               .and().notIn("_id", calIDsToKeep);
                        PreparedDelete<Cal> preparedDelete = deleteBuilder.prepare();
                        int deletedCount = calDao.delete(preparedDelete);
                        PLLog.debug("Deleted " + deletedCount + " web calendars.");
                        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.CALENDARS, "web");
                    } catch (InterruptedException ignored) {
                    } catch (ExecutionException ignored) {
                    }
                }

                // No return value expected -- errors indicated by exception.
                return null;
            }
        };

        // Run internal transaction or use external Data handle.
        if (externalDB == null) {
            // With no external handle the block gets its own transaction; with one, the caller
            // owns the transaction and commit.
            DatabaseUtil.executeTransactionBlock(databaseBlock);
        } else {
            databaseBlock.databaseTransaction(externalDB);
        }
    }

    // A convenience wrapper for fetchAllFeeds(type, null);
    public static void fetchAllFeeds(String type) {
        // SQLException is dropped; network failures are already ignored inside, so this call never
        // reports an error.
        try {
            fetchAllFeeds(type, null);
        } catch (SQLException ignored) {}
    }

    /**
     * Fetch all feeds of the given type from the server.
     * Insert returned feeds into the database and delete feeds not returned from the server.
     *
     * @param type The feed type
     * @param externalDB if this is not null use the provided Data instance.
     */
    public static void fetchAllFeeds(String type, @Nullable Data externalDB) throws SQLException {
        // The network request runs before any database work, so no transaction is held open while
        // waiting on the server.
        if (net.dorrilin.common.PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.FEEDS, type)) {
            ApiJsonArrayRequest future = Api.FeedsGet(type, new VolleyFuture<>());
            try {
                // Final so the anonymous block below can read the fetched array.
                final JSONArray feeds = future.get();
                DatabaseUtil.DatabaseBlock<Object> databaseBlock = new DatabaseUtil.DatabaseBlock<Object>() {
                    @Nullable
                    @Override
                    public Object databaseTransaction(@NonNull Data db) throws SQLException {
                        Dao<Feed, Integer> feedDao = db.getFeeds();
                        Set<Integer> idsToKeep = new HashSet<>();

                        for (int i = 0; i < feeds.length(); i++) {
                            JSONObject jsonFeed = feeds.optJSONObject(i);
                            Feed feed = Feed.fromJSON(jsonFeed);
                            if (feed != null) {
                                // createOrUpdate keys on the feed ID, so a repeated ID in the
                                // response leaves one row, with the last entry winning.
                                feedDao.createOrUpdate(feed);
                                idsToKeep.add(feed.getId());
                            }
                        }

                        // Delete feeds not returned from the server.
                        DeleteBuilder<Feed, Integer> deleteBuilder = feedDao.deleteBuilder();
                        // The column holds upper-case type names, so "news" and "NEWS" both delete
                        // from the same set; type must be non-null.
                        deleteBuilder.where().eq("type", type.toUpperCase())
                                             .and().notIn("_id", idsToKeep);
                        // An empty response deletes all feeds of this type.
                        int deleteCount = deleteBuilder.delete();
                        PLLog.debug(String.format(Locale.US, "Deleted %d %s feeds not returned by the server.",
                                deleteCount, type));
                        // Runs inside the block, so the timestamp is only set when the database
                        // work reaches this point without an exception.
                        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEEDS, type);

                        // Nothing is returned -- all errors are indicated by a SQLException.
                        return null;
                    }
                };

                // Run internal transaction or use external Data handle.
                if (externalDB == null) {
                    DatabaseUtil.executeTransactionBlock(databaseBlock);
                } else {
                    databaseBlock.databaseTransaction(externalDB);
                }
            } catch (InterruptedException ignored) {
            } catch (ExecutionException ignored) {}
        }
    }

    // A convenience wrapper for insertInboxMessage(msg, null)
    public static void insertInboxMessage(@NonNull final JSONObject msg) {
        try {
            insertInboxMessage(msg, null);
        } catch (SQLException ignored) {}
    }

    /**
     * Add an InboxMessage to the database from a JSONObject.
     * The JSONObject is the raw message data from the server.
     * @param msg the raw message JSON from the server
     * @param db a Data handle if the database transaction is being handled by the caller; this may be null
     * @throws SQLException
     */
    public static void insertInboxMessage(@NonNull final JSONObject msg, @Nullable Data db)
                                                                            throws SQLException {
        DatabaseUtil.DatabaseBlock<Object> databaseBlock = new DatabaseUtil.DatabaseBlock<Object>() {
            @Nullable
            @Override
            public Object databaseTransaction(@NonNull Data db) throws SQLException {
                Dao<InboxMessage, Integer> inboxDao = db.getInboxMessages();
                // A missing messageID reads as 0, so such messages all share ID 0 and overwrite
                // each other.
                int msgID = msg.optInt("messageID");

                // Insert or update the message.
                InboxMessage existing = inboxDao.queryForId(msgID);
                // An existing message is updated in place, so fields set locally and not present
                // in the JSON are kept.
                if (existing != null) {
                    InboxMessage.updateFromJson(existing, msg);
                    inboxDao.update(existing);
                } else {
                    InboxMessage message = InboxMessage.fromJSON(msg);
                    inboxDao.create(message);
                }
                return null;    // No return value -- all errors are exceptions.
            }
        };

        // Run internal transaction or use external Data instance.
        if (db == null) {
            // This path uses executeBlock rather than executeTransactionBlock, so a single message
            // is written without the transaction the other methods use.
            DatabaseUtil.executeBlock(databaseBlock);
        } else {
            databaseBlock.databaseTransaction(db);
        }
    }



}
