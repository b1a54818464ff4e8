/*
 * Hosts a WebViewFragment in a FrameLayout and passes the options menu, item taps and the back
 * button to it first. The "url" extra becomes the fragment's "address" argument.
 */
package net.dorrilin.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The in-app browser: shows the extra "url" in a WebViewFragment, titled by the extra "title".
 */
public class CustomLink extends PLActivity
{
    private WebViewFragment webViewFragment;

    /**
     * The url of Google's document viewer showing the document at url.
     */
    public static String getGoogleDocViewerUrl(String url)
    {
        try
        {
            // Percent-encoding keeps the address's own ? and & inside the url parameter; for
            // example a=1&b=2 becomes a%3D1%26b%3D2.
            return "https://docs.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is always supported, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setId(R.id.root);
        setContentView(root);
        // After recreation the fragment manager restores the fragment itself, so adding another
        // would stack a second copy; the restored one is found by its container id instead.
        if (savedInstanceState == null)
        {
            Bundle args = new Bundle();
            args.putString("address", getIntent().getStringExtra("url"));
            webViewFragment = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);
            getSupportFragmentManager().beginTransaction().add(R.id.root, webViewFragment).commit();
        }
        else
        {
            webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.root);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // The fragment's items are added by calling it directly, after the base menu.
        webViewFragment.onCreateOptionsMenu(menu, getMenuInflater());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return webViewFragment.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // true means the fragment handled the press itself; only false leaves the screen.
        if (!webViewFragment.onBackPressed())
        {
            super.onBackPressed();
        }
    }
}
