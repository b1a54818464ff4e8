/*
 * Shows one flyer's document in an embedded web view, with menu actions for the flyer's website
 * and registration links. onCreate reads three URLs from the launching intent and reuses or
 * attaches a FlyerWebViewFragment. It then starts a FileLauncher task on a pooled executor. The
 * task's callbacks choose what the fragment loads: the document wrapped by getGoogleDocViewerUrl,
 * or the raw URL when no handler for the file type is found. onCreateOptionsMenu reads the
 * hasWebsite and hasRegistration flags set in onCreate, and onDestroy cancels the launcher if it
 * is still running.
 */
package com.melnofen.community.wcasd;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.dorrilin.common.FileLauncher;
import net.dorrilin.common.PDFViewer;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.WebViewFragment;

public class FlyerDetail extends PLActivity {

    /**
     * Set in onCreate before anything else reads it; the back handling, the options menu and the
     * launcher callbacks all go through this one fragment.
     */
    protected FlyerDetail.FlyerWebViewFragment mWebViewFragment;
    private String registrationUrl;
    private String websiteUrl;
    private String pdfUrl;
    /**
     * Computed once in onCreate and read later by onCreateOptionsMenu to decide what the link
     * action item does.
     */
    private boolean hasWebsite;
    private boolean hasRegistration;
    /**
     * Kept as a field so onDestroy can cancel the task.
     */
    private FileLauncher launcher;


    public FlyerDetail() {

    }

    @Override
    public void onBackPressed() {
        // The fragment gets the back press first; the activity's default back handling runs only
        // when the fragment returns false.
        if(!mWebViewFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing extra gives null here; the flags below are what later code checks rather than
        // these fields.
        registrationUrl = intent.getStringExtra("registrationUrl");
        websiteUrl = intent.getStringExtra("websiteUrl");
        pdfUrl = intent.getStringExtra("pdfUrl");

        hasWebsite = PLUtil.validateString(websiteUrl);
        hasRegistration = PLUtil.validateString(registrationUrl);

        // After a rotation the fragment manager has already restored the fragment, which is kept.
        // Otherwise it is created and attached to R.id.root, so the FrameLayout must get that id
        // before the transaction commits.
        mWebViewFragment = (FlyerWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.root);
        final FrameLayout root = new FrameLayout(this);
        root.setId(R.id.root);
        setContentView(root);
        if (mWebViewFragment == null) {
            mWebViewFragment = (FlyerWebViewFragment) FlyerWebViewFragment.instantiate(this, FlyerWebViewFragment.class.getName(), new Bundle());
            getSupportFragmentManager().beginTransaction().add(R.id.root, mWebViewFragment).commit();
        }

        // showError does not end onCreate; the launcher below is still created and started.
        if (!net.dorrilin.common.PLUtil.isNetworkOn()) {
            showError(getString(R.string.network_required));
        }

        // FileLauncher is given pdfUrl and callbacks; every path through them ends in the fragment
        // loading a URL, and the setPdf flag records whether that URL is the viewer wrapper.
        launcher = new FileLauncher(pdfUrl, this, new FileLauncher.FileLauncherCallback() {
            private boolean openInGoogleDocs(){
                mWebViewFragment.setPdf(true);
                mWebViewFragment.loadWebsite(getGoogleDocViewerUrl(pdfUrl));

                return true;
            }

            @Override
            public boolean launchFile(@NonNull String url, @Nullable File localFile, @NonNull Intent launchIntent) {
                //open everything in google docs instead of a plain webview
                return openInGoogleDocs();
            }

            @Override
            public boolean noPotentialActivities() {
                return openInGoogleDocs();
            }

            @Override
            public void noFileTypeHandlerFound() {
                openRegularUrl();
            }

            private boolean openRegularUrl() {
                mWebViewFragment.setPdf(false);
                mWebViewFragment.loadWebsite(pdfUrl);

                return true;
            }
        });
        // The task takes no parameters, hence the empty Void array.
        net.dorrilin.common.PLUtil.executePooledAsyncTask(launcher, new Void[]{});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        action_menu = menu;
        // The fragment inflates flyer_detail_menu into this menu, which is why menu_link and
        // menu_register can be found just below.
        mWebViewFragment.onCreateOptionsMenu(menu, getMenuInflater());


        // Clicks are set on the action view itself, so this item is handled here rather than in
        // onOptionsItemSelected.
        MenuItem linkMenuItem = menu.findItem(R.id.menu_link);
        if(hasWebsite) {
            linkMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check is case-sensitive: "flyer.pdf" opens in PDFViewer with the "url"
                    // extra, while "FLYER.PDF" goes to the ACTION_VIEW branch.
                    if(websiteUrl.endsWith(".pdf")){
                        Intent websiteIntent = new Intent(FlyerDetail.this, PDFViewer.class);
                        websiteIntent.putExtra("url", websiteUrl);
                        startActivity(websiteIntent);
                    }
                    else { //websites open in browser
                        Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
                        websiteIntent.setData(Uri.parse(websiteUrl));
                        startActivity(websiteIntent);
                    }
                }
            });

            // With both links present, the link item stays on the website and the separate
            // register item is made visible.
            if (hasRegistration) {
                MenuItem registrationMenuItem = menu.findItem(R.id.menu_register);
                registrationMenuItem.setVisible(true);
            }
        } else if (hasRegistration) { //in this case, just have the link menu item be to registration
            // With only a registration link, the link item is relabeled to the register text and
            // opens registrationUrl using the same pdf-or-browser rule.
            TextView title = (TextView) linkMenuItem.getActionView().findViewById(R.id.action_title);
            title.setText(R.string.flyer_register);
            linkMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(registrationUrl.endsWith(".pdf")){
                        Intent registerIntent = new Intent(FlyerDetail.this, PDFViewer.class);
                        registerIntent.putExtra("url", registrationUrl);
                        startActivity(registerIntent);
                    }
                    else { //websites open in browser
                        Intent registerIntent = new Intent(Intent.ACTION_VIEW);
                        registerIntent.setData(Uri.parse(registrationUrl));
                        startActivity(registerIntent);
                    }
                }
            });
        }
        else{ //nothing to open so don't show anything
            linkMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Only a RUNNING task is cancelled; cancel(true) also lets the worker thread be
        // interrupted.
        if (launcher != null && launcher.getStatus() == AsyncTask.Status.RUNNING) {
            launcher.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Calls the superclass directly, so the fragment's back handling is bypassed and
                // the activity closes.
                super.onBackPressed();
                break;
            case R.id.menu_refresh:
                mWebViewFragment.refresh();
                break;
            case R.id.menu_register:
                Intent registerIntent = new Intent(Intent.ACTION_VIEW);
                registerIntent.setData(Uri.parse(registrationUrl));
                startActivity(registerIntent);
                break;
            case R.id.menu_website:
                Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                linkIntent.setData(Uri.parse(websiteUrl));
                startActivity(linkIntent);
                break;
            case R.id.menu_share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this article");
                // The shared text is the document URL itself, offered through a system chooser.
                shareIntent.putExtra(Intent.EXTRA_TEXT, pdfUrl);

                startActivity(Intent.createChooser(shareIntent, getString(R.string.Share_using)));
                break;
            default:
                // Unknown ids return false so the item is not reported as handled.
                result = false;
        }
        return result;
    }

    /**
     * Percent-encodes the URL as UTF-8 and appends it as the url query value; for example "a
     * b&c.pdf" becomes "a+b%26c.pdf", so its own & and spaces cannot break the outer query. UTF-8
     * is a charset every Java platform supports, so the catch branch that appends the raw URL is
     * not expected to run.
     */
    public static String getGoogleDocViewerUrl(@NonNull String url){
        String googleDocUrl = "http://docs.google.com/viewer?embedded=true&url=";
        try {
            googleDocUrl += URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            PLLog.error("", e);
            googleDocUrl += url;
        }
        return googleDocUrl;
    }

    /**
     * Supplies the activity's menu from flyer_detail_menu and keeps the refresh item; if a load is
     * already under way (mLoading) when the menu is built, the refresh item gets the abs_refresh
     * action view at once.
     */
    public static class FlyerWebViewFragment extends WebViewFragment{

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.flyer_detail_menu, menu);
            mRefreshMenuItem = menu.findItem(R.id.menu_refresh);
            if (mLoading) {
                mRefreshMenuItem.setActionView(R.layout.abs_refresh);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
    }
}
