/*
 * Runs a time-boxed loop that advances the paused main looper in 50 millisecond steps and really
 * sleeps the same time so background threads progress. Whenever the app starts an activity, the
 * loop builds that activity from its intent. It records a screen each time the visible text
 * changes. Text is the only thing compared, so a change that alters no text produces no new
 * screen.
 */
package com.melnofen.community.wcasd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import server.DistrictServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric as the host. Starts stubs/server on 127.0.0.1, points the app at it, and runs the app
 * from its launcher activity, starting each activity the app starts in turn while the main looper runs. The texts
 * on each screen are printed and a PNG of each screen is written under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // The system property server.data can point the stub server at another data file.
        DistrictServer server = DistrictServer.start(0, new File(System.getProperty("server.data", "stubs/server/district.json")));
        // The settings are written before the first activity is built, so its first requests
        // already go to the local server.
        SettingsManager.setString(Setting.ServerScheme, "http");
        SettingsManager.setString(Setting.VirtualHost, "127.0.0.1:" + server.port());
        File dir = new File("target/start");
        dir.mkdirs();
        Activity activity = Robolectric.buildActivity(SplashScreen.class, new Intent()).setup().get();
        // The start.seconds property sets the run length, 5 seconds by default.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 5);
        int screen = 0;
        String shown = null;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            // The looper step runs main-thread work; the real sleep gives network and other
            // background threads time to finish.
            Thread.sleep(50);
            // getNextStartedActivity removes the intent it returns, so each start is followed
            // once; intents without a component are passed over.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null)
            {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
                // Clearing shown makes the new activity's first screen count even if its text
                // matches the previous one.
                shown = null;
            }
            String texts = texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
            if (!texts.equals(shown))
            {
                shown = texts;
                screen++;
                System.out.println("== screen " + screen + ": " + activity.getClass().getSimpleName() + "\n" + texts);
                write(activity.getWindow().getDecorView(), new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png"));
            }
        }
        server.stop();
    }

    private static StringBuilder texts(View view, StringBuilder out)
    {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE)
        {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static void write(View view, File file) throws Exception
    {
        // A view not yet laid out has zero size, and Bitmap.createBitmap rejects a zero side, so
        // that screen gets no PNG.
        if (view.getWidth() == 0 || view.getHeight() == 0)
        {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
