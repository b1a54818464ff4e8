// Stand-in for the GCM client library's GCMBaseIntentService: an IntentService that hands a push
// ("com.google.android.c2dm.intent.RECEIVE") to onMessage and a registration result to onRegistered,
// onUnregistered or onError.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String EXTRA_UNREGISTERED = "unregistered";
    private static final String EXTRA_ERROR = "error";

    protected GCMBaseIntentService(String... senderIds)
    {
        super("GCMIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onError(Context context, String errorId);

    /** Public so that a test can deliver an intent on its own thread. */
    @Override
    public void onHandleIntent(Intent intent)
    {
        Context context = getApplicationContext();
        if (ACTION_RECEIVE.equals(intent.getAction()))
        {
            onMessage(context, intent);
        }
        else if (ACTION_REGISTRATION.equals(intent.getAction()))
        {
            if (intent.hasExtra(EXTRA_REGISTRATION_ID))
            {
                onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
            }
            else if (intent.hasExtra(EXTRA_UNREGISTERED))
            {
                onUnregistered(context, intent.getStringExtra(EXTRA_UNREGISTERED));
            }
            else
            {
                onError(context, intent.getStringExtra(EXTRA_ERROR));
            }
        }
    }
}
