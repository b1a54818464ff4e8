package net.dorrilin.common;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;

import net.dorrilin.common.util.NetworkUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import server.DistrictServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against the district server on 127.0.0.1, with the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase
{
    protected DistrictServer server;

    @Before
    public void startServer() throws Exception
    {
        // FileProvider keeps the paths of the first test's data directory; each test has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        startServer(new File(System.getProperty("server.data")));
    }

    @After
    public void stopServer() throws Exception
    {
        // A test's background work ends within the test, in its own database, and its tasks finish on the main
        // looper: a task left running would stay "running" for the next test (Organization's load task is static).
        // Requests still in flight are dropped, so that no answer reaches the next test.
        NetworkUtil.getInstance().getRequestQueue().cancelAll(request -> true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 500 && (pool.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        server.stop();
    }

    /**
     * Restarts the server on a copy of the sample district whose district settings are changed.
     */
    protected void startServerWithSettings(String key, Object value) throws Exception
    {
        JSONObject data = sampleData();
        data.getJSONObject("district").getJSONObject("settings").put(key, value);
        restartServer(data);
    }

    /**
     * The sample district's data, for a test to change and restart the server on.
     */
    protected static JSONObject sampleData() throws Exception
    {
        return new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("server.data")).toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Restarts the server on a copy of the given district data.
     */
    protected void restartServer(JSONObject data) throws Exception
    {
        server.stop();
        File copy = File.createTempFile("district", ".json");
        copy.deleteOnExit();
        Files.write(copy.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        startServer(copy);
    }

    private void startServer(File data) throws Exception
    {
        server = DistrictServer.start(0, data);
        SettingsManager.setString(Setting.ServerScheme, "http");
        SettingsManager.setString(Setting.VirtualHost, "127.0.0.1:" + server.port());
        SettingsManager.setBoolean(Setting.SetupWizardShown, true);
    }

    /**
     * The row of a detail screen (DetailList) whose label is given, or null.
     */
    @SuppressWarnings("unchecked")
    protected static Map<String, Object> row(Activity activity, String label)
    {
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            Map<String, Object> row = (Map<String, Object>) list.getAdapter().getItem(i);
            if (label.equals(row.get("line1")))
            {
                return row;
            }
        }
        return null;
    }

    /**
     * How many receivers listen for this local broadcast.
     */
    protected static int listeners(String action)
    {
        Map<String, List<?>> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()), "mActions");
        List<?> receivers = actions.get(action);
        return receivers == null ? 0 : receivers.size();
    }

    /**
     * Runs the main looper until the condition holds (background work and the server answer in
     * between), failing after ten seconds.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
            {
                return;
            }
            if (System.currentTimeMillis() > end)
            {
                fail("Timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
