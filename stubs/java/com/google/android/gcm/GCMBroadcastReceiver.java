// Stand-in for the GCM client library's GCMBroadcastReceiver: hands GCM's intents to the app's <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        context.startService(intent.setClassName(context, context.getPackageName() + ".GCMIntentService"));
    }
}
