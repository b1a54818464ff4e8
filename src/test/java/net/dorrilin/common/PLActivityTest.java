/*
 * Checks two behaviors shared by app screens. When a menu item that carries its own intent is
 * selected, that intent is started. When a screen is opened from a notification, its stored
 * notification record is removed and the posted system notification is cancelled. The notification
 * test stores the database row and posts a notification under the same id, then launches AlertList
 * with the extras that mark it as opened from that notification.
 */
package net.dorrilin.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.melnofen.community.wcasd.AlertList;
import com.melnofen.community.wcasd.Marketplace;
import com.melnofen.community.wcasd.SourceSelection;

import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.AlertTrigger;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PLActivityTest extends ServerTestBase
{
    @Test
    public void aMenuItemWithItsOwnIntentStartsIt()
    {
        Marketplace marketplace = Robolectric.buildActivity(Marketplace.class).setup().get();
        RoboMenu menu = new RoboMenu(marketplace);
        // The menu is built by hand on a RoboMenu, so its settings item can be passed straight to
        // onOptionsItemSelected.
        marketplace.onCreateOptionsMenu(menu);
        assertTrue(marketplace.onOptionsItemSelected(menu.findItem(R.id.ab_settings)));
        assertEquals(SourceSelection.class.getName(), shadowOf(marketplace).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openingFromANotificationClearsIt() throws Exception
    {
        final Context context = RuntimeEnvironment.getApplication();
        final AlertTrigger.AlertType type = AlertTrigger.AlertType.LowAssignmentScore;
        ActiveNotification active = new ActiveNotification();
        active.setNotificationID(type.notificationID());
        active.setAlertType(type.name());
        active.setWhen(DateTime.now());
        // The stored record and the posted notification share the alert type's notification id,
        // the same id the launch extras name.
        DatabaseUtil.create(active);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(type.notificationID(), new Notification());

        Intent intent = new Intent(context, AlertList.class).putExtra("alertType", type.name())
            .putExtra("fromNotification", true).putExtra("notificationID", type.notificationID());
        Robolectric.buildActivity(AlertList.class, intent).setup();
        // The test waits until no active record of this type remains in the database, then expects
        // the posted notification to be gone as well.
        waitFor(() -> DatabaseUtil.getActiveNotifications(type.name()).isEmpty());
        assertNull(shadowOf(manager).getNotification(type.notificationID()));
    }
}
