package net.dorrilin.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web page in a fragment. Arguments: "address" (the url), "refresh" (offer a refresh item,
 * default true) and "showAsMobile" (no overview or zoom, default false). The refresh item spins
 * while a page loads. Hosts hand it their menu calls and Back.
 */
public class WebViewFragment extends Fragment
{
    protected WebView mBrowser;
    protected String mAddress;
    protected String mOriginalAddress;
    protected String mContent;
    protected boolean isPaused;
    protected boolean mLoading;
    protected boolean mNoGooglePDFLoaded;
    protected MenuItem mRefreshMenuItem;
    private boolean mShowRefresh = true;
    private boolean mShowAsMobile;
    private boolean mPdf;

    /**
     * A WebView with JavaScript, DOM storage and UTF-8 text on.
     */
    public static class PLWebView extends WebView
    {
        @SuppressLint("SetJavaScriptEnabled")
        public PLWebView(Context context)
        {
            super(context);
            WebSettings settings = getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDefaultTextEncodingName("utf-8");
            setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        }
    }

    /**
     * Keeps links in the WebView and tracks the loading state.
     */
    protected class PLWebViewClient extends WebViewClient
    {
        protected PLWebViewClient()
        {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            setLoading(true);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            setLoading(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
        {
            mOriginalAddress = mAddress = args.getString("address");
            mShowRefresh = args.getBoolean("refresh", true);
            mShowAsMobile = args.getBoolean("showAsMobile", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mBrowser = new PLWebView(getActivity());
        mBrowser.setWebViewClient(new PLWebViewClient());
        applyZoomSettings();
        if (mAddress != null)
        {
            loadWebsite(mAddress, mOriginalAddress);
        }
        else if (mContent != null)
        {
            loadData(mContent);
        }
        isPaused = false;
        return mBrowser;
    }

    /**
     * Pages shown as on a desktop, and PDFs, open in overview with zoom controls.
     */
    private void applyZoomSettings()
    {
        boolean overview = !mShowAsMobile || mPdf;
        WebSettings settings = mBrowser.getSettings();
        settings.setLoadWithOverviewMode(overview);
        settings.setUseWideViewPort(overview);
        settings.setBuiltInZoomControls(overview);
    }

    public View getFragmentView()
    {
        return mBrowser;
    }

    public void loadWebsite(String url)
    {
        loadWebsite(url, url);
    }

    /**
     * Loads url, remembering originalUrl as the address it stands for (e.g. a document behind a
     * viewer url).
     */
    public void loadWebsite(String url, String originalUrl)
    {
        mAddress = url;
        mOriginalAddress = originalUrl;
        mContent = null;
        if (mBrowser != null)
        {
            mBrowser.loadUrl(url);
        }
    }

    public void loadData(String html)
    {
        mContent = html;
        mAddress = mOriginalAddress = null;
        if (mBrowser != null)
        {
            mBrowser.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }

    /**
     * Marks the page as a PDF shown through a viewer url.
     */
    public void setPdf(boolean isPdf)
    {
        mPdf = isPdf;
        if (mBrowser != null)
        {
            applyZoomSettings();
        }
    }

    /**
     * Goes back in the page history; false when there is none.
     */
    public boolean onBackPressed()
    {
        if (mBrowser != null && mBrowser.canGoBack())
        {
            mBrowser.goBack();
            return true;
        }
        return false;
    }

    public void pause()
    {
        isPaused = true;
        if (mBrowser != null)
        {
            mBrowser.onPause();
        }
    }

    public void unpause()
    {
        isPaused = false;
        if (mBrowser != null)
        {
            mBrowser.onResume();
        }
    }

    public void reload()
    {
        if (mBrowser != null)
        {
            mBrowser.reload();
        }
    }

    /**
     * Reloads when the last load has not finished.
     */
    public void reloadIfNotDone()
    {
        if (mLoading)
        {
            reload();
        }
    }

    /**
     * Loads the page or content set last again.
     */
    public void refresh()
    {
        if (mAddress != null)
        {
            loadWebsite(mAddress, mOriginalAddress);
        }
        else if (mContent != null)
        {
            loadData(mContent);
        }
    }

    public void setRefreshMenuItem(MenuItem item)
    {
        mRefreshMenuItem = item;
        setLoading(mLoading);
    }

    private void setLoading(boolean loading)
    {
        mLoading = loading;
        if (mRefreshMenuItem != null)
        {
            if (loading)
            {
                mRefreshMenuItem.setActionView(R.layout.abs_refresh);
            }
            else
            {
                mRefreshMenuItem.setActionView(null);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        if (mShowRefresh)
        {
            MenuItem item = menu.add(Menu.NONE, R.id.ab_refresh, 0, R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            setRefreshMenuItem(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.ab_refresh)
        {
            refresh();
            return true;
        }
        return false;
    }
}
