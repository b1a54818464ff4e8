/*
 * Records a shown notification with its type, account, text and time, so that notifications can be
 * ordered by time and cleared by type. Deleting by type does two things. It cancels each type's
 * single shade notification, whose id comes from notificationID. It then removes all stored rows
 * of those types in one delete query.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;

import org.joda.time.DateTime;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * A push notification still shown in the notification shade.
 */
@DatabaseTable(tableName = "ActiveNotification")
public class ActiveNotification implements Comparable<ActiveNotification>
{
    /**
     * The database assigns this key; it is separate from notificationID.
     */
    @DatabaseField(generatedId = true, columnName = "_id")
    private int id;
    @DatabaseField
    private int notificationID;
    /**
     * Holds the type's enum name, which is what the delete query matches.
     */
    @DatabaseField
    private String alertType;
    @DatabaseField
    private String accountID;
    @DatabaseField
    private String alertBody;
    /**
     * Epoch milliseconds set by setWhen and compared by compareTo.
     */
    @DatabaseField
    private long when;

    public String getAlertBody()
    {
        return alertBody;
    }

    public void setAlertBody(String s)
    {
        alertBody = s;
    }

    public void setAccountID(String s)
    {
        accountID = s;
    }

    public void setNotificationID(int id)
    {
        notificationID = id;
    }

    public void setAlertType(String s)
    {
        alertType = s;
    }

    public void setWhen(DateTime when)
    {
        this.when = when.getMillis();
    }

    public static void deleteAll()
    {
        // allOf covers every AlertType. Rows whose alertType text is not one of the enum names are
        // not matched and stay.
        deleteNotificationsWithTypes(EnumSet.allOf(AlertTrigger.AlertType.class));
    }

    public static void deleteNotificationsWithType(AlertTrigger.AlertType type)
    {
        deleteNotificationsWithTypes(Collections.singletonList(type));
    }

    /**
     * Forgets the notifications of the types and takes them out of the notification shade.
     */
    public static void deleteNotificationsWithTypes(Collection<AlertTrigger.AlertType> types)
    {
        final List<String> names = new ArrayList<>();
        for (AlertTrigger.AlertType type : types)
        {
            names.add(type.name());
            // The shade id is ordinal + 1, so NewMessage cancels notification 1. Cancelling
            // happens before the database delete runs.
            PLApplication.getNotificationManager().cancel(type.notificationID());
        }
        DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>()
        {
            @Override
            public Object databaseTransaction(Data db) throws SQLException
            {
                Dao<ActiveNotification, Integer> dao = db.getDao(ActiveNotification.class);
                DeleteBuilder<ActiveNotification, Integer> delete = dao.deleteBuilder();
                delete.where().in("alertType", names);
                return delete.delete();
            }
        });
    }

    @Override
    public int compareTo(ActiveNotification o)
    {
        // Sorts oldest first; a row at 1000 ms comes before one at 2000 ms.
        return Long.compare(when, o.when);
    }
}
