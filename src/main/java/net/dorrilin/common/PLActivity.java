package net.dorrilin.common;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.util.network.JsonObjectRequestBuilder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the app's screens: title and logo from the intent, Up in the action bar, menu items
 * that carry their own intent, tasks cancelled with the screen, loading and error display,
 * downloads, bitmaps and directories loaded for the screen, and the clearing (through
 * NotificationClearedReceiver) of the notification a screen was opened from.
 */
public class PLActivity extends FragmentActivity implements Organization.OrganizationsLoadedCallback
{
    protected static final String TAG = "PLActivity";

    protected Menu action_menu;

    private final Set<AsyncTask<?, ?, ?>> tasks = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        CharSequence title = intent.getCharSequenceExtra("title");
        if (title != null)
        {
            setTitle(title);
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            int logo = intent.getIntExtra("logo", 0);
            if (logo != 0)
            {
                actionBar.setIcon(logo);
            }
        }
        if (intent.getBooleanExtra("fromNotification", false))
        {
            sendBroadcast(new Intent("net.dorrilin.common.action.NotificationCleared", null, this, NotificationClearedReceiver.class)
                .putExtra("notificationID", intent.getIntExtra("notificationID", 0)));
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        String viewTitle = getAnalyticsViewTitle();
        if (PLUtil.validateString(viewTitle))
        {
            PLUtil.analyticsSendView(viewTitle);
        }
    }

    @Override
    protected void onDestroy()
    {
        for (AsyncTask<?, ?, ?> task : new ArrayList<>(tasks))
        {
            task.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * The screen name sent to analytics when the screen starts; empty sends nothing.
     */
    protected String getAnalyticsViewTitle()
    {
        return getClass().getSimpleName();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        action_menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onHomePressed();
            return true;
        }
        if (item.getIntent() != null)
        {
            startActivity(item.getIntent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The action bar's Up: leaves the screen as Back does.
     */
    public void onHomePressed()
    {
        onBackPressed();
    }

    public void addTask(AsyncTask<?, ?, ?> task)
    {
        tasks.add(task);
    }

    public void removeTask(AsyncTask<?, ?, ?> task)
    {
        tasks.remove(task);
    }

    /**
     * Shows or hides the layout's loading_overlay view, if it has one.
     */
    public void showLoading(boolean loading)
    {
        View overlay = findViewById(R.id.loading_overlay);
        if (overlay != null)
        {
            overlay.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public void showError(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Titles the screen as the home screen button of that type is titled.
     */
    public void setTitleFromButton(String buttonType)
    {
        String title = SettingsManager.getStringV(Setting.ButtonTitleV, buttonType, null);
        if (PLUtil.validateString(title))
        {
            setTitle(title);
        }
    }

    /**
     * Downloads url into PLUtil.getCachedFile(url), started at once, then calls
     * onDownloadUrlComplete.
     */
    public DownloadUrlAsyncTask downloadUrl(String url, boolean showProgress)
    {
        return downloadUrl(url, showProgress, true, true);
    }

    /**
     * As downloadUrl(url, showProgress), with a progress dialog that may be cancelled
     * (onDownloadUrlCancelled) or not, and started only when execute is true.
     */
    public DownloadUrlAsyncTask downloadUrl(String url, boolean showProgress, boolean cancelable, boolean execute)
    {
        DownloadUrlAsyncTask task = new DownloadUrlAsyncTask(this, url, showProgress, cancelable);
        addTask(task);
        if (execute)
        {
            task.execute();
        }
        return task;
    }

    public void onDownloadUrlComplete(String url, boolean success)
    {
    }

    public void onDownloadUrlCancelled(String url)
    {
    }

    /**
     * Loads the bitmap at url, scaled to about width x height, for the callback; cancelled with the
     * screen.
     */
    public PLUtil.LoadBitmapTask loadBitmap(String url, int width, int height, PLUtil.BitmapLoadedCallback callback)
    {
        PLUtil.LoadBitmapTask task = new PLUtil.LoadBitmapTask(url, width, height, callback);
        addTask(PLUtil.executePooledAsyncTask(task));
        return task;
    }

    /**
     * Fetches the directory and hands it to directoryLoaded.
     */
    protected void loadDirectory(final int directoryID)
    {
        JsonObjectRequestBuilder.with(PLUtil.Resource.DIRECTORY, new VolleyListener<JSONObject>(this)
        {
            @Override
            public void onResponse(JSONObject response)
            {
                super.onResponse(response);
                directoryLoaded(new Directory(directoryID, response));
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {
                super.onErrorResponse(error);
                showLoading(false);
            }
        }).withSubstitutions(directoryID).buildAndAdd();
    }

    protected void directoryLoaded(Directory directory)
    {
    }

    @Override
    public void organizationsLoaded(List<Organization> organizations)
    {
    }
}
