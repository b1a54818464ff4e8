package com.melnofen.community.wcasd;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's package manager can't watch packages, which the article screen's share item (its
 * chooser) asks for; registered for every test and the start in robolectric.properties.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor
{
    @Implementation
    protected void register(Context context, UserHandle user, Handler handler)
    {
    }

    @Implementation
    protected void unregister()
    {
    }
}
