/*
 * Base class for handling GCM pushes, registered under Constants.GCM_SENDER_ID.
 * isDuplicateNotification and cacheNotification share a static map of times keyed by push, so a
 * key cached less than five minutes ago counts as a duplicate. Checking and caching are separate
 * calls, so a push is caught as a duplicate only after cacheNotification ran for it.
 * getDefaultBuilder gives a notification builder on the alerts channel. Errors and unregistration
 * are only logged.
 */
package net.dorrilin.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's GCM service: registers with the library's sender id, drops a push repeated
 * within a few minutes and builds notifications on the alerts channel.
 */
public abstract class GCMIntentService extends GCMBaseIntentService
{
    protected static final String TAG = "GCMIntentService";
    private static final String CHANNEL_ID = "alerts";
    /**
     * 5 * 60 * 1000 = 300000 ms, the duplicate window of five minutes.
     */
    private static final long DUPLICATE_MILLIS = 5 * 60 * 1000;
    /**
     * Static, so the window holds across service instances; entries here are only added or
     * overwritten, so the map gains one entry per distinct key.
     */
    private static final Map<String, Long> recentNotifications = new HashMap<>();

    public GCMIntentService()
    {
        super(Constants.GCM_SENDER_ID);
    }

    protected boolean isDuplicateNotification(String key)
    {
        synchronized (recentNotifications)
        {
            Long when = recentNotifications.get(key);
            // Example: cached at 1,000,000 ms and checked at 1,200,000 gives 200,000 < 300,000, a
            // duplicate; checked at 1,300,000 the difference equals the window, so it is not.
            return when != null && System.currentTimeMillis() - when < DUPLICATE_MILLIS;
        }
    }

    protected void cacheNotification(String key)
    {
        synchronized (recentNotifications)
        {
            recentNotifications.put(key, System.currentTimeMillis());
        }
    }

    protected Notification.Builder getDefaultBuilder(Context context)
    {
        Notification.Builder builder;
        // From API 26 a notification must name a channel, so the channel is created before the
        // builder uses its id; creating an existing id again is allowed.
        if (Build.VERSION.SDK_INT >= 26)
        {
            PLApplication.getNotificationManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.alerts), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(context);
        }
        // Auto-cancel removes the notification when it is tapped, and its time is when the builder
        // was made.
        return builder.setSmallIcon(R.drawable.ic_app_logo).setAutoCancel(true).setWhen(System.currentTimeMillis());
    }

    @Override
    protected void onError(Context context, String errorId)
    {
        PLLog.error(TAG, "*** GCM error: " + errorId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId)
    {
        PLLog.debug(TAG, "*** Unregistered from GCM: " + registrationId);
    }
}
