/*
 * Shows, in a web view, the calendar chosen for a category, or a menu when the category is
 * non-empty; the choice is stored in settings as a calendar ID. onCreate either builds a
 * WebViewFragment for that ID's URL or shows a placeholder. Picking another calendar through
 * WebViewSelector returns its ID as the result code, which is saved and loaded. When no fragment
 * exists yet, creating it waits for onResumeFragments. checkPdf runs a FileLauncher on the current
 * URL and, when that reports a file to launch, loads it through a document viewer URL instead. The
 * open menu actions hand the cached file to an external PDF viewer, and mUrl is the state these
 * paths share.
 */
package com.melnofen.community.wcasd;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.FileLauncher;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.WebViewFragment;

public class CalendarWeb extends PLActivity
{
    /**
     * An empty string means the calendar category. It keys every per-category setting and selects
     * between calendar and menu strings.
     */
    private String mCategory = "";
    private String mTitle = "";
    private String mUrl = "";

    private WebViewFragment mWebViewFragment;
    private FileLauncher launcher;

    @Override
    protected String getAnalyticsViewTitle()
    {
        // For example, category "" gives the calendar title and any non-empty category gives the
        // cafeteria one.
        return "".equals(mCategory) ? "Web View - Calendar" : "Web View - Cafeteria";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        // The container needs an ID so the fragment transactions below can target it.
        root.setId(R.id.root);
        setContentView(root);

        mCategory = getIntent().hasExtra("calendarCategory") ? getIntent().getStringExtra("calendarCategory") : "";

        mTitle = getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : "";

        // The dialog only warns; the screen still goes on to load.
        if (!PLUtil.isNetworkOn())
        {
            PLUtil.getAlertDialogBuilder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.network_required)
                    .setNeutralButton(R.string.ok, null)
                    .show();
        }

        // -1 means nothing has been chosen yet, so a placeholder fragment is shown instead of the
        // WebView. Either replaces a fragment restored after a configuration change.
        int currentCalendarID = SettingsManager.getIntegerV(Setting.CalendarsWebSelectedV, mCategory, -1);

        if (currentCalendarID != -1)
        {
            // getUrl returns "" when no Calendar row has this ID.
            mUrl = getUrl(currentCalendarID);
            initWebViewFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.root, mWebViewFragment).commit();
            checkPdf();
        }
        else
        {
            Fragment f = Fragment.instantiate(this, NoWebCalendarSelectedFragment.class.getName());
            getSupportFragmentManager().beginTransaction().replace(R.id.root, f).commit();
        }
    }

    private void initWebViewFragment()
    {
        Bundle args = new Bundle();
        args.putString("address", mUrl);
        args.putBoolean("refresh", true);
        mWebViewFragment = (WebViewFragment)WebViewFragment.instantiate(this, WebViewFragment.class.getName(), args);
    }

    @Override
    protected void onDestroy()
    {
        if (PLUtil.asyncTaskIsRunning(launcher))
        {
            launcher.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        action_menu = menu;

        // The fragment is null until a calendar is chosen. When present, its items are added
        // first, followed by "change" only if multiple web calendars are allowed and the switch
        // item only if native calendars exist.
        if(mWebViewFragment != null) mWebViewFragment.onCreateOptionsMenu(menu, getMenuInflater());

        if (SettingsManager.getBooleanV(Setting.WebCalendarsMultipleV, mCategory, false))
        {
            menu.add(0, R.id.ab_settings, 0, R.string.change).setIcon(R.drawable.ic_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        if (SettingsManager.getBooleanV(Setting.NativeCalendarsV, mCategory, false))
        {
            menu.add(0, R.id.ab_switch_calendars, 0, "".equals(mCategory) ? R.string.switch_to_integrated_calendars : R.string.switch_to_integrated_menus).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The fragment gets the first chance to handle a menu item.
        if((mWebViewFragment != null) && mWebViewFragment.onOptionsItemSelected(item))
        {
            return true;
        }
        else
        {
            switch (item.getItemId())
            {
                case R.id.ab_settings:
                {
                    Intent intent = new Intent(CalendarWeb.this, WebViewSelector.class);
                    // The selector's result code is read as the chosen calendar ID in
                    // onActivityResult; request code 0 is not checked there.
                    intent.putExtra("type", "WEB");
                    intent.putExtra("category", mCategory);
                    intent.putExtra("title", getString("".equals(mCategory) ? R.string.Choose_Calendar : R.string.Choose_Menu));
                    startActivityForResult(intent, 0);
                    return true;
                }
                case R.id.ab_switch_calendars:
                {
                    // The native view is recorded as this category's default, then this screen is
                    // replaced by the integrated Calendar screen with the same category and title.
                    SettingsManager.setBooleanV(Setting.CalendarDefaultViewNativeV, mCategory, true);
                    Intent intent = new Intent(this, Calendar.class);
                    intent.putExtra("calendarCategory", mCategory);
                    intent.putExtra("title", mTitle);
                    startActivity(intent);
                    finish();
                    return true;
                }

                case R.id.menu_open:
                case R.id.open_in:
                {
                    try
                    {
                        // Any failure while opening, including no cached file or no app that can
                        // view PDFs, is caught below and shown as an error.
                        File cachedPdf = PLUtil.getCachedFile(mUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri fileUri;

                        // From API 23 on, the file is shared through the provider with read permission
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        {
                            fileUri = Uri.fromFile(cachedPdf);
                        }
                        else
                        {
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The authority must match a FileProvider declared as the package name
                            // plus ".provider".
                            fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", cachedPdf);
                        }

                        intent.setDataAndType(fileUri, "application/pdf");
                        startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        PLLog.printStackTrace(e);
                        showError(getString(R.string.Could_not_open_file));
                    }
                    // After an open attempt, control still falls through to the superclass
                    // handler.
                    break;
                }
                default:
                {
                    break;
                }
            }

            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This is set when a calendar is picked while no WebViewFragment exists, so the fragment
     * transaction waits for onResumeFragments.
     */
    private boolean needsInit = false;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Any result code other than RESULT_CANCELED is taken as the chosen calendar ID.
        if (resultCode != RESULT_CANCELED)
        {
            mUrl = getUrl(resultCode);

            if(mWebViewFragment == null)
            {
                needsInit = true;
            }
            else
            {
                mWebViewFragment.loadWebsite(mUrl);
                checkPdf();
            }

            // The pick is added to the recent list and saved as the selection that onCreate reads
            // next time.
            SettingsManager.addRecentIntegerV(Setting.WebRecentV, mCategory, resultCode);
            SettingsManager.setIntegerV(Setting.CalendarsWebSelectedV, mCategory, resultCode);
        }
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();

        // Fragment transactions are committed here rather than in onActivityResult, because the
        // fragment state is restored by now and a commit is allowed.
        if(needsInit)
        {
            needsInit = false;
            initWebViewFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.root, mWebViewFragment).commit();
            // The menu is rebuilt so the new fragment's items are added to it.
            invalidateOptionsMenu();
            checkPdf();
        }
    }

    private void checkPdf()
    {
        // Only a launcher that is still running is cancelled, and it is not interrupted.
        if (launcher != null && launcher.getStatus() == AsyncTask.Status.RUNNING)
        {
            launcher.cancel(false);
        }

        // When launchFile is reported, the URL is loaded through the document viewer URL with the
        // PDF flag set. When no type handler is found, the page loads as plain web content. When
        // no activity can open it, the launchFile path is used with no local file.
        launcher = new FileLauncher(mUrl, this, new FileLauncher.FileLauncherCallback()
        {
            @Override
            public boolean launchFile(@NonNull String url, @Nullable File localFile, @NonNull Intent launchIntent)
            {
                String googleUrl = CustomLink.getGoogleDocViewerUrl(url);
                // These callbacks use mWebViewFragment, which is assigned before every call to
                // checkPdf.
                mWebViewFragment.setPdf(true);
                mWebViewFragment.loadWebsite(googleUrl, url);
                return true;
            }

            @Override
            public void noFileTypeHandlerFound()
            {
                mWebViewFragment.setPdf(false);
                mWebViewFragment.loadWebsite(mUrl);
            }

            @Override
            public boolean noPotentialActivities()
            {
                return launchFile(mUrl, null, new Intent());
            }

            @Nullable
            @Override
            public Boolean shouldDownloadFile()
            {
                // The file is never downloaded; the launcher only decides how the URL is shown.
                return false;
            }
        });
        PLUtil.executePooledAsyncTask(launcher);
    }

    @Override
    public void onBackPressed()
    {
        boolean handled = false;
        // The fragment handles Back first, for example to step back in its own page history.
        if(mWebViewFragment != null) handled = mWebViewFragment.onBackPressed();
        if(!handled) super.onBackPressed();
    }

    @Override
    public void onHomePressed()
    {
        // Home acts as a plain Back and skips the fragment's handling.
        super.onBackPressed();
    }

    private String getUrl(int calendarID)
    {
        String url = "";
        // calendarID is an int, so the appended text can contain only digits and a minus sign.
        // With no matching row, url stays "".
        Cursor c = DatabaseUtil.executeSelectQuery("SELECT url FROM Calendar WHERE _id = " + calendarID);
        if (c != null)
        {
            if (c.moveToFirst())
            {
                url = c.getString(0);
            }
            // The cursor is closed whether or not a row matched.
            c.close();
        }

        return url;
    }

    /**
     * The class is public and static so the fragment manager can recreate it by class name after a
     * configuration change.
     */
    public static class NoWebCalendarSelectedFragment extends Fragment
    {
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
        {
            TextView v = (TextView)inflater.inflate(R.layout.textview_fullscreen, container, false);
            v.setText(R.string.no_web_calendar_selected);
            return v;
        }
    }
}
