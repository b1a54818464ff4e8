package net.dorrilin.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;

import net.dorrilin.common.util.NetworkUtil;

import java.io.File;
import java.io.IOException;

/**
 * Opens a url with the app that views its content type: finds the type (following redirects), asks
 * whether any activity views it, downloads the file when the callback wants it (shared through
 * the <package>.provider FileProvider) and hands the ACTION_VIEW intent to the callback. A page
 * (text/html) or an unknown type goes to noFileTypeHandlerFound, as does every case a callback
 * method reports as not handled.
 */
public class FileLauncher extends AsyncTask<Void, Void, Void>
{
    public static abstract class FileLauncherCallback
    {
        private Activity activity;

        /**
         * Starts the intent; an activity that cannot be started goes to exceptionThrown.
         */
        public boolean launchFile(String url, File localFile, Intent launchIntent)
        {
            try
            {
                activity.startActivity(launchIntent);
                return true;
            }
            catch (ActivityNotFoundException e)
            {
                return exceptionThrown(e);
            }
        }

        public abstract boolean noPotentialActivities();

        public abstract void noFileTypeHandlerFound();

        /**
         * True to download the file before launching it; null leaves it to the launcher, which
         * does not download.
         */
        public Boolean shouldDownloadFile()
        {
            return null;
        }

        public boolean exceptionThrown(Exception e)
        {
            PLLog.error("Could not open file", e);
            return false;
        }
    }

    private final String url;
    private final Activity activity;
    private final FileLauncherCallback callback;
    private Intent intent;
    private boolean hasActivities;
    private File localFile;
    private Exception error;

    public FileLauncher(String url, Activity activity, FileLauncherCallback callback)
    {
        this.url = url;
        this.activity = activity;
        this.callback = callback;
        callback.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        try
        {
            String contentType = PLUtil.followRedirects(url)[0];
            if (contentType == null || contentType.startsWith("text/html"))
            {
                return null;
            }
            String type = contentType.split(";")[0].trim();
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setType(type);
            hasActivities = !activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
            if (hasActivities && Boolean.TRUE.equals(callback.shouldDownloadFile()))
            {
                localFile = NetworkUtil.download(url);
                if (localFile == null)
                {
                    throw new IOException("Download failed: " + url);
                }
                intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", localFile), type);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            else
            {
                intent.setDataAndType(Uri.parse(url), type);
            }
        }
        catch (IOException | IllegalArgumentException e)
        {
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        boolean handled;
        if (error != null)
        {
            handled = callback.exceptionThrown(error);
        }
        else if (intent == null)
        {
            handled = false;
        }
        else if (!hasActivities)
        {
            handled = callback.noPotentialActivities();
        }
        else
        {
            handled = callback.launchFile(url, localFile, intent);
        }
        if (!handled)
        {
            callback.noFileTypeHandlerFound();
        }
    }
}
