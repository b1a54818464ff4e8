/*
 * Shows an optional indeterminate loading dialog on the main thread, then runs the download on a
 * background thread. AsyncTask ends each run in exactly one of onPostExecute or onCancelled. Each
 * of them dismisses the dialog, removes the task from the activity and calls the matching activity
 * callback.
 */
package net.dorrilin.common;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import net.dorrilin.common.util.NetworkUtil;

/**
 * Downloads a url into PLUtil.getCachedFile(url) for a PLActivity, optionally behind a progress
 * dialog, and reports the end to onDownloadUrlComplete or onDownloadUrlCancelled.
 */
public class DownloadUrlAsyncTask extends AsyncTask<Void, Void, Boolean>
{
    private final PLActivity activity;
    private final String url;
    private final boolean showProgress;
    private final boolean cancelable;
    private ProgressDialog progressDialog;

    public DownloadUrlAsyncTask(PLActivity activity, String url, boolean showProgress, boolean cancelable)
    {
        this.activity = activity;
        this.url = url;
        this.showProgress = showProgress;
        this.cancelable = cancelable;
    }

    @Override
    protected void onPreExecute()
    {
        if (showProgress)
        {
            // The dialog's cancelable flag comes from the constructor; cancelling it cancels the
            // task with interruption, which routes the end to onCancelled.
            progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.loading), true, cancelable,
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        cancel(true);
                    }
                });
        }
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        // Success means download returned a file; the file itself is not kept here.
        return NetworkUtil.download(url) != null;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        finish();
        activity.onDownloadUrlComplete(url, success);
    }

    @Override
    protected void onCancelled()
    {
        finish();
        activity.onDownloadUrlCancelled(url);
    }

    private void finish()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        // Once the task has ended, the activity no longer tracks it.
        activity.removeTask(this);
    }
}
