package com.melnofen.community.wcasd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dorrilin.common.PLApplication;

// Every time the locale changes (E.g. system language), this fires.
//
public class LocaleChangedReceiver extends BroadcastReceiver {
	// Starts the service that clears the locale-dependent cached data.
	@Override
	public void onReceive(Context context, Intent intent) {
		// Work is moved to a service so it does not run inside the receiver's onReceive.
		PLApplication.getContext().startService(new Intent(PLApplication.getContext(), LocaleUpdateService.class));
	}
}
