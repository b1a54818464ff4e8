/*
 * Handles an incoming push message by dropping pushes for another or logged-out account, untyped
 * pushes and repeats, then recording the alert as an ActiveNotification and posting one grouped
 * notification per alert type. The switch on alert type picks the category, content text and tap
 * target. When the screen showing that data is already visible, it may send a local broadcast
 * instead of posting. The stored ActiveNotification rows for the type supply both the count used
 * for the grouped text and the lines of the inbox style from multilineStyle. The type's
 * notificationID, used with its name as tag, identifies the posted notification, its delete
 * broadcast and its tap PendingIntent, so a new push of the same type replaces the previous one.
 */
package com.melnofen.community.wcasd;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.NotificationClearedReceiver;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.AlertTrigger;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyFuture;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

public class GCMIntentService extends net.dorrilin.common.GCMIntentService {
	/**
	 * Builds an inbox style with at most four alert bodies, in list order, and summarizes any
	 * further ones by count. For 6 notifications, four lines are added and the summary reports 2
	 * more; for 3, all three are added and no summary is set.
	 */
	private Notification.InboxStyle multilineStyle(List<ActiveNotification> activeNotifications) {
		final Notification.InboxStyle style = new Notification.InboxStyle();
		int lines = 0;
		for (ActiveNotification notification : activeNotifications) {
			style.addLine(notification.getAlertBody());
			if (++lines == 4)
				break;
		}
		if (lines < activeNotifications.size()) {
			final int remaining = activeNotifications.size() - lines;
			style.setSummaryText(getString(R.string.more_notifications, remaining));
		}
		return style;
	}

	@Override
    protected void onMessage(Context context, Intent intent) {
        // Done before any ActiveNotification rows are read or written below.
        Data.resetDatabaseOnUpgrade();

        PLLog.debug(TAG, "*** Push Notification Received");
		PLLog.debug(TAG, String.format(Locale.US, "*** Intent: %s", intent));
		PLLog.debug(TAG, String.format(Locale.US, "*** Extras: %s", intent.getExtras()));

		String alertBody = intent.getStringExtra("alertBody");
		AlertTrigger.AlertType alertType = AlertTrigger.AlertType.fromString(intent.getStringExtra("alertType"));
        String accountID = intent.getStringExtra("accountID");

		// A push naming an account is dropped unless someone is logged in as that same account.
		// accountID must be a decimal integer here, since Integer.parseInt throws
		// NumberFormatException otherwise. When accountID is absent, the check is skipped and the
		// push is handled for whoever is logged in.
		if (accountID != null &&
		    (!PLUtil.isLoggedIn() ||
			 Integer.parseInt(accountID) != PLUtil.getMyAccountID())) {

			String pattern = "*** Received push for person not logged in. " +
			                 "curAccountID: %s. account from notification: %s";
			PLLog.debug(TAG, String.format(Locale.US, pattern, PLUtil.getMyAccountID(), accountID));

			//Check our token is still accurate, just re-register
            Api.GcmTokenRegister();
			return;
		}

		// Pushes whose type maps to Other are dropped before anything is cached or stored.
		if (alertType == AlertTrigger.AlertType.Other) {
			PLLog.debug(TAG, "*** Received notification with no alertType.");
			return;
		}

		// The key combines account, type and body, e.g. "42-NewMessage: Hello", and a second push
		// with identical values is dropped. The first is cached before any later early return, so
		// it counts as seen even if nothing ends up posted.
		String notificationKey = String.format("%s-%s: %s", accountID, alertType.name(), alertBody);
		if (isDuplicateNotification(notificationKey)) {
			PLLog.debug(TAG, "*** Received duplicate notification.");
			return;
		} else
		    cacheNotification(notificationKey);

        // One ID per alert type, so every alert of a type shares a single notification slot,
        // delete intent and content intent.
        int alertNotificationID = alertType.notificationID();

		ActiveNotification activeNotification = new ActiveNotification();
		activeNotification.setNotificationID(alertNotificationID);
		activeNotification.setAlertType(alertType.name());
		activeNotification.setAccountID(accountID);
		activeNotification.setAlertBody(alertBody);
		activeNotification.setWhen(DateTime.now(DateTimeZone.UTC));
		// The row is created before the type's rows are read, so a size above 1 below means
		// earlier alerts of this type are still recorded. It stays stored even when a later branch
		// returns without posting.
		DatabaseUtil.create(activeNotification);
		final List<ActiveNotification> activeNotifications = DatabaseUtil.getActiveNotifications(alertType.name());
		// Reverses ActiveNotification's own ordering, and multilineStyle takes its first four
		// lines from this reversed order.
		Collections.sort(activeNotifications, Collections.reverseOrder());

		// When the user dismisses the notification, NotificationClearedReceiver gets this
		// broadcast with the notification ID. Using the ID as request code with
		// FLAG_UPDATE_CURRENT keeps one PendingIntent per type and refreshes its extras.
		Intent deleteIntent = new Intent(this, NotificationClearedReceiver.class);
		deleteIntent.setAction("net.dorrilin.common.action.NotificationCleared");
		deleteIntent.putExtra("notificationID", alertNotificationID);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alertNotificationID, deleteIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = getDefaultBuilder(context)
				.setContentTitle(PLUtil.getOrgName())
		        .setDeleteIntent(pendingIntent)
				.setContentText(alertBody)
				.setTicker(alertBody);

        // Large icon shown in the notification shade; the small status bar icon is set in getDefaultBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // First, try Icon.
			builder.setLargeIcon(android.graphics.drawable.Icon.createWithResource(this, R.drawable.ic_app_logo));
		} else { // Try to use a Bitmap object with resource id of our large icon image (drawable) file.
            Bitmap largeIconBM = BitmapFactory.decodeResource(getResources(), R.drawable.ic_app_logo);
			builder.setLargeIcon(largeIconBM);
		}

		// Stays null when a branch finds no target, such as a NewMessage push without messageID or
		// an OrgStatusChange without orgID or directoryID, and then nothing is posted.
		PendingIntent contentIntent = null;
		switch (alertType) {
			case NewMessage:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					builder.setCategory(Notification.CATEGORY_EMAIL);
				}

				if (intent.hasExtra("messageID")) {
					if (Inbox.isOnScreen) {
						// Just refresh inbox via broadcast and don't display a notification
						PLLog.debug(TAG, "*** Inbox is on screen. Sending broadcast instead of posting notification.");
						LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BROADCAST_INBOX_CHANGED"));
						return;
					}

					// messageID arrives as a string extra and must parse as a long; it is cast to
					// int for the single-message screen below.
					long messageID = Long.parseLong(intent.getStringExtra("messageID"));

					// Downloads the message and stores it locally before posting, so the screen
					// opened from the notification can read it. A null result ends here with no
					// notification.
					JSONObject msg = Api.InboxMessageGet(messageID, new VolleyFuture<JSONObject>()).getOrNull();
					if (msg == null) {
						PLLog.error(TAG, "*** Message download failed. Not posting notification.");
						return;
					}
					CommunityDataUtil.insertInboxMessage(msg);

					// With more than one recorded alert, the text becomes the type's count text;
					// for 3 alerts, multipleAlertsTickerText receives 3. Tapping then opens Inbox
					// instead of a single message.
					if (activeNotifications.size() > 1) {
                        // Multiple messages, go to inbox list
						String tickerText;
						tickerText = alertType.multipleAlertsTickerText(context, activeNotifications.size());

						builder.setContentText(tickerText).setTicker(tickerText);
						builder.setStyle(multilineStyle(activeNotifications));
						Intent resultIntent = new Intent(this, Inbox.class);
						resultIntent.putExtra("fromNotification", true);
						resultIntent.putExtra("notificationID", alertNotificationID);
						// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request
						// code, so the tap target carries the current extras. addParentStack
						// builds the back stack declared for the target activity.
						contentIntent = TaskStackBuilder.create(PLApplication.getContext())
								.addParentStack(Inbox.class)
								.addNextIntent(resultIntent)
								.getPendingIntent(alertNotificationID, PendingIntent.FLAG_CANCEL_CURRENT);
                    } else {
                        // Just this message, go to the view message screen
						Intent resultIntent = new Intent(this, MessageViewPager.class);
						resultIntent.putExtra("id", (int)messageID);
						resultIntent.putExtra("fromNotification", true);
						resultIntent.putExtra("notificationID", alertNotificationID);
						contentIntent = TaskStackBuilder.create(PLApplication.getContext())
								.addParentStack(MessageViewPager.class)
								.addNextIntent(resultIntent)
								.getPendingIntent(alertNotificationID, PendingIntent.FLAG_CANCEL_CURRENT);
                    }
				}
				break;
			case OrgStatusChange:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					builder.setCategory(Notification.CATEGORY_STATUS);
					builder.setPriority(Notification.PRIORITY_HIGH);
				}

				// Just download all the orgs since we may be on the directory screen
				Organization.fetchAllFromServer();

				// When neither org screen is visible, orgID wins over directoryID, so an intent
				// carrying both opens OrganizationInfo. Either ID arrives as a string and must
				// parse as an int.
				if (!Directory.isOnScreen && !OrganizationInfo.isOnScreen) {
					Intent resultIntent = null;
					Class parentClass = OrganizationInfo.class;
	                if (intent.hasExtra("orgID")) {
		                resultIntent = new Intent(this, OrganizationInfo.class);
		                resultIntent.putExtra("orgID", Integer.parseInt(intent.getStringExtra("orgID")));
	                } else if (intent.hasExtra("directoryID")) {
		                parentClass = Directory.class;
		                resultIntent = new Intent(this, Directory.class);
		                resultIntent.putExtra("extraID", Integer.parseInt(intent.getStringExtra("directoryID")));
	                }
					if (resultIntent != null) {
						resultIntent.putExtra("fromNotification", true);
						resultIntent.putExtra("notificationID", alertNotificationID);
						contentIntent = TaskStackBuilder.create(PLApplication.getContext())
								.addParentStack(parentClass)
								.addNextIntent(resultIntent)
								.getPendingIntent(alertNotificationID, PendingIntent.FLAG_CANCEL_CURRENT);
					}
				} else {
					PLLog.debug(TAG, "*** Directory or Org Info is on screen. Sending broadcast instead of posting notification.");
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ORGS_UPDATED"));
					return;
				}
				break;
			// All other alert types go to the alert list
			default:
				// Checked before any builder work, so a visible Inbox suppresses every alert type
				// handled by this branch.
				if (Inbox.isOnScreen) {
					// Just refresh inbox via broadcast and don't display a notification
					PLLog.debug(TAG, "*** Inbox is on screen. Sending broadcast instead of posting notification.");
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BROADCAST_INBOX_CHANGED"));
					return;
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					builder.setCategory(Notification.CATEGORY_STATUS);
				}

				if (activeNotifications.size() > 1) {
					String tickerText;
					tickerText = alertType.multipleAlertsTickerText(context, activeNotifications.size());

					builder.setContentText(tickerText).setTicker(tickerText);

					builder.setStyle(multilineStyle(activeNotifications));
				}

				// Tapping opens AlertList filtered by the type name, with Inbox's parent stack
				// behind it; this branch always sets contentIntent.
				Intent resultIntent = new Intent(this, AlertList.class);
				resultIntent.putExtra("alertType", alertType.name());
				resultIntent.putExtra("fromNotification", true);
				resultIntent.putExtra("notificationID", alertNotificationID);
				contentIntent = TaskStackBuilder.create(PLApplication.getContext())
						.addParentStack(Inbox.class)
						.addNextIntent(resultIntent)
						.getPendingIntent(alertNotificationID, PendingIntent.FLAG_CANCEL_CURRENT);
		}

		if (contentIntent != null) {
			builder.setContentIntent(contentIntent);

			final Notification notification = builder.build();
			PLLog.debug(TAG, String.format(Locale.US, "*** Posting notification. Type: %s. ID: %d. %s",
			                               alertType, alertNotificationID, notification));

			NotificationManager nm = PLApplication.getNotificationManager();
			// Cancelling first removes any shown notification with this tag and ID, so notify
			// posts it anew rather than updating the existing one in place.
			nm.cancel(alertType.name(), alertNotificationID);
			nm.notify(alertType.name(), alertNotificationID, notification);
		} else {
			PLLog.warn(TAG, "*** No contentIntent. Notification not posted.");
		}
	}

    @Override
    protected void onRegistered(Context context, String registrationID) {
        // A new registration only triggers the token upload in Api; the registrationID argument is
        // not used here.
        Api.GcmTokenRegister();
    }
}
