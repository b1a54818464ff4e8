/*
 * Runs FileLauncher as a pooled async task against paths on the test server and records which
 * callback it reaches in a shared list. The launch helper notes the list size before starting and
 * waits until the list grows, so several launches in one test append their outcomes in order. The
 * callback can force the download answer and records whether a local file reached launchFile,
 * while still calling the base launchFile so the real start intent is built. The tests cover a
 * page, a file that no installed app can view, and a downloaded PDF opened through a content URI.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FileLauncherTest extends ServerTestBase
{
    /**
     * Outcomes of every launch in a test, in the order the callbacks fire; JUnit makes a new
     * instance per test, so no test sees another's entries.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;

    private void launch(String path, final Boolean download) throws Exception
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Taking the size here lets waitFor wait for this launch's own callback even when earlier
        // launches have already added entries.
        final int before = calls.size();
        PLUtil.executePooledAsyncTask(new FileLauncher("http://127.0.0.1:" + server.port() + path, activity, new FileLauncher.FileLauncherCallback()
        {
            @Override
            public boolean launchFile(String url, File localFile, Intent launchIntent)
            {
                calls.add("launch " + (localFile != null));
                // Calling super keeps FileLauncher's own launch step, so the test can inspect the
                // intent it starts on the activity.
                return super.launchFile(url, localFile, launchIntent);
            }

            @Override
            public boolean noPotentialActivities()
            {
                calls.add("no activities");
                return true;
            }

            @Override
            public void noFileTypeHandlerFound()
            {
                calls.add("no handler");
            }

            @Override
            public Boolean shouldDownloadFile()
            {
                // The Boolean given to launch is returned unchanged, including null in the first
                // test.
                return download;
            }
        }));
        waitFor(() -> calls.size() > before);
    }

    @Test
    public void aPageOrAFileNoAppViewsIsLeftToTheCaller() throws Exception
    {
        // The login page is expected to reach noFileTypeHandlerFound, and the PDF, with no viewer
        // registered, to reach noPotentialActivities, in that order.
        launch("/main/login/eula", null);
        launch("/files/flyer.pdf", null);
        assertEquals(List.of("no handler", "no activities"), calls);
    }

    @Test
    public void aDownloadedFileIsViewedThroughTheFileProvider() throws Exception
    {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "pdf.viewer";
        viewer.activityInfo.name = "pdf.viewer.View";
        Intent pdf = new Intent(Intent.ACTION_VIEW).setType("application/pdf");
        // Registering a resolver for ACTION_VIEW with type application/pdf gives the package
        // manager one app that can open the downloaded file.
        shadowOf(Robolectric.buildActivity(Activity.class).get().getPackageManager()).addResolveInfoForIntent(pdf, viewer);

        launch("/files/flyer.pdf", true);
        assertEquals(List.of("launch true"), calls);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("content", started.getData().getScheme());
        // The file must be handed over as a content URI whose authority is the app's package name
        // plus .provider, with read permission granted on the intent.
        assertEquals(activity.getPackageName() + ".provider", started.getData().getAuthority());
        assertEquals("application/pdf", started.getType());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
