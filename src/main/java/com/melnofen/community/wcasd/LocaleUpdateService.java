/*
 * On a worker thread, clears the database, the home screen JSON file and stored update times, then
 * sends a local PL_LOCALE_UPDATED broadcast to any registered listener.
 */
package com.melnofen.community.wcasd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import net.dorrilin.common.DatabaseUtil;

public class LocaleUpdateService extends IntentService {
	public LocaleUpdateService() {
		super("PL_LocaleUpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		DatabaseUtil.clearDatabase();
		deleteFile("home_screen.json");
		PLUtil.clearUpdatedTimes();
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("PL_LOCALE_UPDATED"));
	}
}
