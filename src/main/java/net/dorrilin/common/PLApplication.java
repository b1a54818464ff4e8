package net.dorrilin.common;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.innovattic.font.TypefaceManager;

/**
 * The Application: gives static code the app context and sets up the font library.
 */
public class PLApplication extends Application
{
    private static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();
        TypefaceManager.initialize(context);
    }

    public static Context getContext()
    {
        return context;
    }

    public static NotificationManager getNotificationManager()
    {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
