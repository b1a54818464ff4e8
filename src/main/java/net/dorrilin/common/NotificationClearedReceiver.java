/*
 * Handles the broadcast PLActivity sends when a screen is opened from a notification, deleting the
 * active notifications of every alert type whose notificationID matches the extra.
 */
package net.dorrilin.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.AlertTrigger;

/**
 * Forgets the active notifications of a notification the user cleared (extra "notificationID").
 */
public class NotificationClearedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing extra gives -1, and every matching type is cleared, not only the first.
        int notificationID = intent.getIntExtra("notificationID", -1);
        for (AlertTrigger.AlertType type : AlertTrigger.AlertType.values())
        {
            if (type.notificationID() == notificationID)
            {
                ActiveNotification.deleteNotificationsWithType(type);
            }
        }
    }
}
