// Stand-in for the GCM client library's GCMRegistrar: registration gives this install an id, keeps it in
// SharedPreferences and hands it, as GCM would, to the app's GCMIntentService through GCMBroadcastReceiver.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar
{
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    public static void register(Context context, String... senderIds)
    {
        String registrationId = getRegistrationId(context);
        if (registrationId.length() == 0)
        {
            registrationId = UUID.randomUUID().toString();
            preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).apply();
        }
        new GCMBroadcastReceiver().onReceive(context, new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
                .putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId));
    }

    public static String getRegistrationId(Context context)
    {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegistered(Context context)
    {
        return getRegistrationId(context).length() > 0;
    }

    private static SharedPreferences preferences(Context context)
    {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
