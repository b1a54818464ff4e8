/*
 * Shows the selected web calendar, or a cafeteria menu when a category is given, inside one root
 * FrameLayout. It looks up the calendar's URL in the local database, then probes that URL on a
 * background task to get its content type and final address after redirects. It then swaps
 * fragments in the root: a PDF is downloaded on a dedicated handler thread and rendered with
 * PDFView, any other type goes to a WebView fragment, and a failed probe shows an error text. A
 * loading fragment is built before each probe, added in onResume and removed when the probe
 * finishes. Picking another calendar goes through a selector activity whose result code is used as
 * the new calendar id.
 */
package com.melnofen.community.wcasd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.WebViewFragment;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.network.DownloadRequestBuilder;

public class CalendarPDF extends PLActivity {
    private static LruCache<String, File> cache = new LruCache<>(2);

    private WebPDFFragment mWebViewFragment;

    /**
     * An empty category means calendar mode; any other value switches titles and strings to menus.
     * It is also the key for every SettingsManager lookup here.
     */
    private String mCategory = "";
    private String mTitle = "";
    /**
     * Holds the selected calendar's URL, or "" when the id has no database row. After a probe it
     * is replaced by the final redirect target.
     */
    private String mUrl = "";
    /**
     * Holds the content type from the last probe, or "" when the probe failed. It is passed to the
     * web fragment in its arguments.
     */
    private String mContentType = "";
    /**
     * Set when a selection result arrives while no content fragment exists. onResumeFragments
     * clears it and starts the probe.
     */
    private boolean needsInit = false;
    private CheckUrlForPdfAsyncTask checkUrlForPdfAsyncTask;
    private UnableToLoadNoWebCalendarSelectedFragment unableToLoadNoWebCalendarSelectedFragment;
    private CalendarPDFFragment calendarPDFFragment;
    private LoadingCalendarFragment loadingCalendarFragment;
    /**
     * Keeps the loading fragment from the previous probe so that onResume and onPostExecute can
     * both remove it along with the current one.
     */
    private LoadingCalendarFragment priorLoadingCalendarFragment;
    /**
     * Set by the probe's onPreExecute, so the new loading fragment is added in the next onResume
     * rather than at once. onPostExecute clears it, so a probe that ends first adds none.
     */
    private boolean needToCommitFragment = false;

    @Override
    protected String getAnalyticsViewTitle() {
        // An empty category selects the calendar title; any other category selects the cafeteria
        // title.
        return "".equals(mCategory) ? "Web View - Calendar" : "Web View - Cafeteria";
    }

    // ------------------------------PAGE DRAWING ----------------------------------------------
    public static class CalendarPDFFragment extends Fragment implements OnPageChangeListener, OnLoadCompleteListener {
        /**
         * Static, so it is shared by every instance and keeps the two most recently downloaded
         * files keyed by address. downloadTask also synchronizes on it, so downloads run one at a
         * time across fragments.
         */
        static LruCache<String, File> fileCache = new LruCache<>(2);
        PDFView pdfView;
        public String mAddress;
        public boolean mShowRefresh = false;
        /**
         * Holds the last page PDFView reported. It is used as the default page when the view is
         * rebuilt, so a reload in the same fragment keeps the reader's place.
         */
        private Integer pageNumber = 0;
        View mainView;
        View overlayView;
        /**
         * load clears this flag. It is set again once the file or failure message has been sent and
         * when the file is handed to PDFView, which stops downloadCompleteTask from re-posting.
         */
        boolean downloadComplete = false;

        /*** START DL SYSTEM ****/
        private Handler downloadHandler = null;
        /**
         * Started in onCreate and quit in onDestroy. downloadHandler runs downloadTask on this
         * thread, while downloadCompleteHandler delivers results to the thread that created the
         * fragment.
         */
        private HandlerThread downloadThread = null;
        private Handler downloadCompleteHandler = null;

        /**
         * Runs on the download thread. It takes the file for mAddress from fileCache, or fetches
         * it with a blocking GET and caches it, then sends the File to the main handler. Any
         * exception, such as a malformed address or a failed request, is logged and sent as a
         * message without a file, so the main handler shows the error.
         */
        private Runnable downloadTask = new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (fileCache) {
                        File file = fileCache.get(mAddress);
                        if (file == null) {
                            URL url = new URL(mAddress);
                            VolleyFuture<File> volleyFuture = new VolleyFuture<>();
                            // get() blocks the download thread until the request completes. A
                            // failure is thrown from here into the catch block below.
                            file = DownloadRequestBuilder.with(net.dorrilin.common.PLUtil.HttpMethod.GET, url, volleyFuture).buildAndAdd().get();
                            fileCache.put(mAddress, file);
                        }
                        // The File travels in obj; handleMessage casts it back and ignores the
                        // what field.
                        Message message = new Message();
                        message.obj = file;
                        downloadCompleteHandler.sendMessage(message);
                        downloadComplete = true;
                    }
                } catch (Exception ex) {
                    PLLog.debug("Error : " + ex.toString());
                    downloadCompleteHandler.sendMessage(new Message());
                    downloadComplete = true;
                }
            }
        };

        private Runnable downloadCompleteTask = new Runnable() {
            @Override
            public void run() {
                // Re-posts itself every 10 ms on the main handler for as long as downloadComplete
                // is false. The first check after the flag becomes true ends the loop.
                if (!downloadComplete) downloadCompleteHandler.postDelayed(this, 10);
            }
        };

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                mAddress = args.getString("address");
                // When the key is absent, refresh defaults to true.
                mShowRefresh = args.getBoolean("refresh", true);
            }
            downloadThread = new HandlerThread("DownloadThread");
            downloadThread.start();
            downloadHandler = new Handler(downloadThread.getLooper());


            // Built with no explicit Looper, so it binds to the looper of the thread running
            // onCreate. handleMessage therefore runs where views may be touched.
            downloadCompleteHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // If the fragment has been detached by the time the download finishes,
                    // getActivity() is null and the file is dropped. It still stays in fileCache
                    // for the next load.
                    Activity activity = getActivity();
                    if (activity != null && msg.obj == null) {
                        // The download failed: the overlay goes and the error is shown.
                        overlayView.setVisibility(View.GONE);
                        ((PLActivity) activity).showError(getString(R.string.Could_not_open_file));
                    } else if (activity != null) {
                        // A new PDFView is built for every file, so a reload never reconfigures a
                        // view that has already shown a document.
                        reinitPdfView(activity);
                        File file = (File) msg.obj;

                        // Opens at the remembered page and reports page changes back to
                        // onPageChanged. It enables annotations, double-tap zoom, swipe paging and
                        // a scroll handle.
                        pdfView.fromFile(file)
                                .defaultPage(pageNumber)
                                .onPageChange(CalendarPDFFragment.this)
                                .enableAnnotationRendering(true)
                                .onLoad(CalendarPDFFragment.this)
                                .scrollHandle(new DefaultScrollHandle(getContext()))
                                .enableDoubletap(true)
                                .enableSwipe(true)
                                .load();
                        overlayView.setVisibility(View.GONE);
                        downloadComplete = true;
                    }
                }
            };
            // The first load runs before onCreateView, so overlayView is still null and only a log
            // line is written at that point.
            load();
        }

        @Override
        public void onDestroy() {
            // The download thread ends with the fragment; a download still running finishes and
            // its message is dropped, and the poller stops.
            downloadThread.quit();
            downloadCompleteHandler.removeCallbacks(downloadCompleteTask);
            super.onDestroy();
        }

        /**
         * Removes the current PDFView from mainView and appends a new full-size one as the last
         * child. Callers must run this after onCreateView has set mainView.
         */
        private void reinitPdfView(Activity activity) {
            ViewGroup group = (ViewGroup) mainView;

            //REMOVE THE OLD PDF VIEW
            group.removeView(pdfView);
            pdfView = null;

            //Create a new PDF VIEW
            pdfView = new PDFView(activity, null);
            pdfView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            group.addView(pdfView);
        }

        /**
         * Shows the overlay and clears downloadComplete. It puts downloadTask at the front of the
         * download queue, so a newly set address is fetched before older queued work, then starts
         * the polling runnable. The activity calls it after setAddress to load a new PDF.
         */
        public void load() {
            if (overlayView == null) PLLog.debug("Overlay is null");
            else {
                PLLog.debug("Overlay is not null");
                overlayView.setVisibility(View.VISIBLE);
            }
            downloadComplete = false;
            downloadHandler.postAtFrontOfQueue(downloadTask);
            downloadCompleteHandler.post(downloadCompleteTask);
        }

        /*** END DL SYSTEM ****/

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            mainView = inflater.inflate(R.layout.calendar_pdf, container, false);
            overlayView = mainView.findViewById(R.id.loading_overlay);
            return mainView;
        }

        @Override
        public void onPageChanged(int page, int pageCount) {
            // page is zero-based; the log adds one, so page 0 of a 5-page file logs "Test PDF 1 /
            // 5".
            pageNumber = page;
            String pdfFileName = "Test PDF";
            PLLog.debug(String.format("%s %s / %s", pdfFileName, page + 1, pageCount));
        }

        @Override
        public void loadComplete(int nbPages) {

        }

        /**
         * Only changes the field; the caller must call load to fetch the new address.
         */
        public void setAddress(String address) {
            mAddress = address;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the web fragment while this activity is not in the foreground.
        if (mWebViewFragment != null)
            mWebViewFragment.pause();
    }

    @Override
    public void onResume() {
        // Commits the loading fragment that onPreExecute built, removing the previous one first.
        // The flag makes this happen once per probe.
        if (needToCommitFragment) {
            FragmentTransaction fft = getSupportFragmentManager().beginTransaction();
            if (priorLoadingCalendarFragment != null)
                fft.remove(priorLoadingCalendarFragment);
            // Added to the same root container as the content fragments; being added last, it sits
            // above them.
            fft.add(R.id.root, loadingCalendarFragment).commit();
            needToCommitFragment = false;
        }

        if (mWebViewFragment != null)
            mWebViewFragment.unpause();
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The root is created in code and given R.id.root so every fragment transaction can target
        // it by id.
        FrameLayout root = new FrameLayout(this);
        root.setId(R.id.root);
        setContentView(root);

        // Missing extras become "", which selects calendar mode and the default settings keys.
        mCategory = getIntent().hasExtra("calendarCategory") ? getIntent().getStringExtra("calendarCategory") : "";
        mTitle = getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : "";

        // Only shows a warning; setup continues even when the network is off.
        if (!PLUtil.isNetworkOn()) {
            PLUtil.getAlertDialogBuilder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.network_required)
                    .setNeutralButton(R.string.ok, null)
                    .show();
        }

        // -1 is the default for "no calendar chosen"; any other value is looked up as a Calendar
        // row id.
        int currentCalendarID = SettingsManager.getIntegerV(Setting.CalendarsWebSelectedV, mCategory, -1);
        if (currentCalendarID != -1) {
            mUrl = getUrl(currentCalendarID);
            checkPdf();
        } else {
            // Placeholder text shown when no calendar is selected; no probe is started in that
            // case.
            Fragment f = Fragment.instantiate(this, NoWebCalendarSelectedFragment.class.getName());
            getSupportFragmentManager().beginTransaction().replace(R.id.root, f).commit();
        }
    }

    /**
     * A probe that is still running is cancelled without interruption, so its onPostExecute is not
     * delivered and it cannot overwrite the result of the new probe, which then starts on the
     * pooled executor with the current mUrl.
     */
    private void checkPdf() {
        if (checkUrlForPdfAsyncTask != null
                && checkUrlForPdfAsyncTask.getStatus() == AsyncTask.Status.RUNNING)
            checkUrlForPdfAsyncTask.cancel(false);

        checkUrlForPdfAsyncTask = new CheckUrlForPdfAsyncTask(mUrl);
        PLUtil.executePooledAsyncTask(checkUrlForPdfAsyncTask);
    }

    /**
     * The URL is captured when the task is built, so later changes to mUrl do not affect it. The
     * result is the content type, or null when the probe fails.
     */
    private class CheckUrlForPdfAsyncTask extends AsyncTask<String, Void, String> {
        String url;
        String redirectUrl = null;

        public CheckUrlForPdfAsyncTask(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread. It remembers the current loading fragment and builds a new
            // one; the commit is deferred to onResume through the flag.
            priorLoadingCalendarFragment = loadingCalendarFragment;
            initLoadingCalendarFragment();
            needToCommitFragment = true;
        }

        @Override
        protected String doInBackground(String... params) {
            String contentType = null;
            try {
                // Element 0 is used as the content type and element 1 as the address reached after
                // following redirects.
                String[] results = PLUtil.followRedirects(url);
                contentType = results[0];

                if (!results[1].equals(url))
                    redirectUrl = results[1];
            } catch (IOException e) {
            }
            // An IOException leaves contentType null, which selects the error screen in
            // onPostExecute.
            return contentType;
        }

        @Override
        protected void onPostExecute(String contentType) {
            // mUrl is updated on the main thread before any fragment is built, so the new
            // fragments receive the final address.
            if (redirectUrl != null)
                mUrl = redirectUrl;

            mContentType = contentType;
            needToCommitFragment = false;

            FragmentTransaction fft = getSupportFragmentManager().beginTransaction();

            // Both loading fragments are removed in the same transaction that adds the new
            // content. New content replaces whatever else the root holds, such as the placeholder
            // or fragments restored after a configuration change.
            if (loadingCalendarFragment != null)
                fft.remove(loadingCalendarFragment);

            if (priorLoadingCalendarFragment != null)
                fft.remove(priorLoadingCalendarFragment);

            // Failed probe: every content fragment is removed and a fresh error text naming mUrl
            // is added.
            if (contentType == null) {
                mContentType = "";

                if (mWebViewFragment != null) {
                    fft.remove(mWebViewFragment);
                    mWebViewFragment = null;
                }

                if (calendarPDFFragment != null) {
                    fft.remove(calendarPDFFragment);
                    calendarPDFFragment = null;
                }

                if (unableToLoadNoWebCalendarSelectedFragment != null) {
                    fft.remove(unableToLoadNoWebCalendarSelectedFragment);
                }
                unableToLoadNoWebCalendarSelectedFragment = (UnableToLoadNoWebCalendarSelectedFragment) Fragment.instantiate(CalendarPDF.this, UnableToLoadNoWebCalendarSelectedFragment.class.getName());
                fft.replace(R.id.root, unableToLoadNoWebCalendarSelectedFragment);
                // setUrl runs before the transaction is committed, so the URL is already set when
                // onCreateView builds the message.
                unableToLoadNoWebCalendarSelectedFragment.setUrl(mUrl);

            } else if (contentType.equals("application/pdf")) {
                if (mWebViewFragment != null) {
                    fft.remove(mWebViewFragment);
                    mWebViewFragment = null;
                }

                if (unableToLoadNoWebCalendarSelectedFragment != null) {
                    fft.remove(unableToLoadNoWebCalendarSelectedFragment);
                    unableToLoadNoWebCalendarSelectedFragment = null;
                }

                // An existing PDF fragment is reused: it gets the new address and reloads, keeping
                // its view and page number.
                if (calendarPDFFragment == null) {
                    initCalendarPDFFragment();
                    fft.replace(R.id.root, calendarPDFFragment);
                } else {
                    calendarPDFFragment.setAddress(mUrl);
                    calendarPDFFragment.load();
                }
            } else { //Web view:
                if (calendarPDFFragment != null) {
                    fft.remove(calendarPDFFragment);
                    calendarPDFFragment = null;
                }

                if (unableToLoadNoWebCalendarSelectedFragment != null) {
                    fft.remove(unableToLoadNoWebCalendarSelectedFragment);
                    unableToLoadNoWebCalendarSelectedFragment = null;
                }

                if (mWebViewFragment != null) {
                    fft.remove(mWebViewFragment);
                    mWebViewFragment = null;
                }
                initWebViewFragment();
                fft.replace(R.id.root, mWebViewFragment);
            }
            // The probe may end after the user has left the screen, when a plain commit throws.
            fft.commitAllowingStateLoss();
            super.onPostExecute(contentType);
        }
    }

    /**
     * CalendarPDFFragment.onCreate reads these arguments and starts the download from them.
     */
    private void initCalendarPDFFragment() {
        Bundle args = new Bundle();
        args.putString("address", mUrl);
        args.putBoolean("refresh", true);
        calendarPDFFragment = (CalendarPDFFragment) Fragment.instantiate(CalendarPDF.this, CalendarPDFFragment.class.getName(),
                args);
    }

    private void initLoadingCalendarFragment() {
        Bundle args = new Bundle();
        args.putBoolean("refresh", true);

        loadingCalendarFragment = (LoadingCalendarFragment) Fragment.instantiate(CalendarPDF.this, LoadingCalendarFragment.class.getName(),
                args);
    }

    /**
     * The content type goes in the arguments so the web fragment can react to console errors on
     * PDF content.
     */
    private void initWebViewFragment() {
        Bundle args = new Bundle();
        args.putString("address", mUrl);
        args.putBoolean("refresh", true);
        args.putString("contentType", mContentType);

        mWebViewFragment = (WebPDFFragment) Fragment.instantiate(CalendarPDF.this, WebPDFFragment.class.getName(),
                args);
    }

    @Override
    protected void onDestroy() {
        // Interrupts a probe still running when the activity is destroyed.
        if (PLUtil.asyncTaskIsRunning(checkUrlForPdfAsyncTask))
            checkUrlForPdfAsyncTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        action_menu = menu;
        if (calendarPDFFragment != null) {
            calendarPDFFragment.onCreateOptionsMenu(menu,  getMenuInflater());
        }

        // The "change" item appears only when several web calendars are allowed for this category.
        if (SettingsManager.getBooleanV(Setting.WebCalendarsMultipleV, mCategory, false))
            menu.add(0, R.id.ab_settings, 0, R.string.change)
                    .setIcon(R.drawable.ic_menu_preferences)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // The switch item's label follows the category: calendars for "", menus otherwise.
        if (SettingsManager.getBooleanV(Setting.NativeCalendarsV, mCategory, false))
            menu.add(0, R.id.ab_switch_calendars, 0, "".equals(mCategory) ? R.string.switch_to_integrated_calendars : R.string.switch_to_integrated_menus)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Stops any probe and pauses the web view, then opens the selector. Its result code
            // comes back in onActivityResult as the chosen calendar id.
            case R.id.ab_settings: {
                if (PLUtil.asyncTaskIsRunning(checkUrlForPdfAsyncTask))
                    checkUrlForPdfAsyncTask.cancel(true);

                if (mWebViewFragment != null)
                    mWebViewFragment.pause();

                Intent intent = new Intent(this, WebViewSelector.class);
                intent.putExtra("type", "WEB");
                intent.putExtra("category", mCategory);
                intent.putExtra("title", getString("".equals(mCategory) ? R.string.Choose_Calendar : R.string.Choose_Menu));
                startActivityForResult(intent, 0);
                return true;
            }

            case R.id.ab_switch_calendars: {
                // Saves the integrated view as this category's default, then replaces this
                // activity with it.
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
                try {
                    // Opens the cached file for mUrl in an external PDF viewer. Any exception, for
                    // example when nothing is cached or no viewer exists, is logged and shown.
                    File cachedPdf = PLUtil.getCachedFile(mUrl);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri;
                    // Below API 23 a file URI is used; from API 23 on, a FileProvider content URI
                    // is used with a read grant for the receiving app.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        uri = Uri.fromFile(cachedPdf);
                    else {
                        uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", cachedPdf);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    intent.setDataAndType(uri, "application/pdf");
                    startActivity(intent);
                } catch (Exception e) {
                    PLLog.printStackTrace(e);
                    showError(getString(R.string.Could_not_open_file));
                }
                // The break falls through to the superclass handler.
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result code 0 is taken as a cancel, so the web view resumes. Any other code is used as
        // the chosen calendar id.
        if (resultCode == RESULT_CANCELED) {
            if (mWebViewFragment != null)
                mWebViewFragment.unpause();
            return;
        }

        mUrl = getUrl(resultCode);

        // With no content fragment yet, for example while the placeholder is shown, the probe is
        // deferred to onResumeFragments.
        if (calendarPDFFragment == null && mWebViewFragment == null && unableToLoadNoWebCalendarSelectedFragment == null)
            needsInit = true;
        else
            checkPdf();

        // Records the choice in the recent list and saves it as this category's selection for the
        // next launch.
        SettingsManager.addRecentIntegerV(Setting.WebRecentV, mCategory, resultCode);
        SettingsManager.setIntegerV(Setting.CalendarsWebSelectedV, mCategory, resultCode);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // The flag is cleared first so the deferred probe runs once; the menu is rebuilt because
        // the selection may change its items.
        if (needsInit) {
            needsInit = false;
            invalidateOptionsMenu();
            checkPdf();
        }
    }

    public static class NoWebCalendarSelectedFragment extends Fragment {
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            TextView v = (TextView) inflater.inflate(R.layout.textview_fullscreen, container, false);
            v.setText(R.string.no_web_calendar_selected);
            return v;
        }
    }

    /**
     * The error text includes the URL, which must be set through setUrl before the view is
     * created.
     */
    public static class UnableToLoadNoWebCalendarSelectedFragment extends Fragment {
        private String url;

        public void setUrl(String url) {
            this.url = url;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            TextView v = (TextView) inflater.inflate(R.layout.textview_fullscreen, container, false);
            v.setText(getString(R.string.unable_to_retrieve_not_later, url));
            return v;
        }
    }

    public static class LoadingCalendarFragment extends Fragment {
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.loading_light, container, false);
        }
    }


    /**
     * Returns the url column of the first row whose _id matches, or "" when the query returns no
     * cursor or no rows.
     */
    private String getUrl(int calendarID) {
        String url = "";
        Cursor c = DatabaseUtil.executeSelectQuery("SELECT url FROM Calendar WHERE _id = " + calendarID);
        if (c != null) {
            if (c.moveToFirst()) {
                url = c.getString(0);
                c.close();
            }
        }
        return url;
    }

    /**
     * A WebView fragment for non-PDF calendars; mBrowser, mAddress, mContent and the pause fields
     * come from WebViewFragment.
     */
    public static class WebPDFFragment extends WebViewFragment {
        String contentType;

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mBrowser = new PLWebView(getActivity());

            // initWebViewFragment never sets showAsMobile, so from this activity it is false:
            // overview mode, wide viewport and zoom controls are all on.
            boolean showAsMobile = false;
            contentType = "";
            if (getArguments() != null) {
                showAsMobile = getArguments().getBoolean("showAsMobile", false);
                contentType = getArguments().getString("contentType", "");
            }

            WebSettings settings = mBrowser.getSettings();
            settings.setLoadWithOverviewMode(!showAsMobile);
            settings.setUseWideViewPort(!showAsMobile);
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setBuiltInZoomControls(!showAsMobile);
            settings.setDefaultTextEncodingName("utf-8");
            // The mixed-content setting exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            mBrowser.setScrollbarFadingEnabled(true);
            mBrowser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            mBrowser.setWebViewClient(new PDFWebViewClient());

            // The first console message seen while the content type is "application/pdf" sets
            // mNoGooglePDFLoaded, so this runs at most once. It then starts a PDF ACTION_VIEW
            // intent, but only if some app resolves it. Returning true consumes every message.
            mBrowser.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    PLLog.debug("vtected error!");
                    PLLog.debug(consoleMessage.toString());

                    if (!mNoGooglePDFLoaded && contentType.equals("application/pdf")) {
                        mNoGooglePDFLoaded = true;

                        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                        pdfIntent.setType("application/pdf");

                        PackageManager pm = getActivity().getApplication().getPackageManager();
                        List<ResolveInfo> pdfApps = pm.queryIntentActivities(pdfIntent,
                                PackageManager.MATCH_DEFAULT_ONLY);

                        if (pdfApps.size() > 0) {
                            startActivity(pdfIntent);
                            PLLog.debug("Alternative viewer available");
                        } else {
                            PLLog.debug("Can't view this -- no pdf viewer available");
                        }
                    }
                    return true;
                }

            });

            // Loads the address when one is set, otherwise the raw content.
            if (mAddress != null)
                loadWebsite(mAddress);
            else if (mContent != null)
                loadData(mContent);

            isPaused = false;
            return mBrowser;
        }

        /**
         * tel: links open the dialer and reload the page, and mailto: links open a composer. Any
         * other link loads inside the WebView.
         */
        protected class PDFWebViewClient extends PLWebViewClient {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean override = true;
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    view.reload();
                } else if (url.startsWith("mailto:")) {
                    Intent i = new Intent(Intent.ACTION_SENDTO);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } else {
                    // The link becomes the current address and stale content is cleared; returning
                    // false lets the WebView load it.
                    mOriginalAddress = mAddress = url;
                    mContent = null;
                    override = false;
                }

                return override;
            }
        }

    }
}
