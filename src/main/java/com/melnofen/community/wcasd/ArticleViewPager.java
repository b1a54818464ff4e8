/*
 * Pages through a list of article IDs with one ArticleFragment per page. onCreate reads "mashID",
 * "entryID", an optional "title", and either the "topStories" ID list or the list saved under the
 * mash's "_entries" setting, then opens the page of the starting entry. The options menu shows an
 * "n of m" counter and a share action built from the current fragment's share intent, and
 * onPageSelected keeps both in step as pages change. The adapter caches fragments by entry ID, so
 * repeated getItem calls for a page return the same instance.
 */
package com.melnofen.community.wcasd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ShareActionProvider;

import java.util.List;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

public class ArticleViewPager extends PLActivity implements ViewPager.OnPageChangeListener {

    private ViewPager        mPager;
    private MashPagerAdapter adapter;
    private List<Integer>    mArticles;
    private int              mashID;
    private ShareActionProvider sharingProvider;
    private MenuItem         mCountDisplay;

    @Override
    protected String getAnalyticsViewTitle() {
        // Analytics title by mash; any other ID, including the -1 default, reports "Top Stories".
        String title;
        switch (mashID) {
            case Constants.MASH_ID_NEWS: title = "Mash - News - Detail"; break;
            case Constants.MASH_ID_SPORTS: title = "Mash - Sports - Detail"; break;
            case Constants.MASH_ID_SUPER: title = "Mash - Superintendent - Detail"; break;
            default : title = "Top Stories";
        }
        return title;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity reports cancelled unless something later sets another result.
        setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        mashID = intent.getIntExtra("mashID", -1);
        int startEntry = intent.getIntExtra("entryID", -1);

        if (intent.hasExtra("title")) {
            setTitle(intent.getStringExtra("title"));
        }

        // Without "entryID" no content view or adapter is set up, so the menu gets no count or share
        // item.
        if (startEntry != -1) {
            setContentView(R.layout.article_pager);
            mPager = (ViewPager) findViewById(R.id.article_pager);
            adapter = new MashPagerAdapter(getSupportFragmentManager());
            if(intent.hasExtra("topStories")) {
                mArticles = intent.getIntegerArrayListExtra("topStories");
            }else{
                mArticles = SettingsManager.getIntegerList(Setting.fromKey(PLUtil.MashName(mashID) + "_entries"));
            }
            mPager.setAdapter(adapter);
            mPager.setCurrentItem(mArticles.indexOf(startEntry));
            onPageSelected(mArticles.indexOf(startEntry));
            // The listener is attached after the initial positioning, and the first page is
            // reported through the explicit onPageSelected call instead.
            mPager.setOnPageChangeListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // mArticles is null when no "entryID" was given; only the superclass menu items are added.
        if (mArticles == null) {
            return true;
        }
        if(mArticles.size() > 1) {

            // The counter is 1-based: page index 2 of five articles formats the resource with 3
            // and 5.
            mCountDisplay = menu.add(getString(R.string.current_of_count, mPager.getCurrentItem() + 1, mArticles.size()));
            mCountDisplay.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
            mCountDisplay.expandActionView();
        }
        // The share item is added only when the current fragment has a share intent; each fragment
        // calls invalidateOptionsMenu after populating, which reruns this method.
        Intent articleShare = adapter.getItem(mPager.getCurrentItem()).getSharingIntent();
        if(articleShare != null) {
            sharingProvider = new ShareActionProvider(this);
            sharingProvider.setShareIntent(articleShare);
            menu.add(0, R.id.menu_share, Menu.NONE,"Share this article")
                    .setIcon(R.drawable.ic_menu_share)
                    .setActionProvider(sharingProvider)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.menu_share) {
            // Selecting the share item directly opens a system chooser with the current page's
            // intent.
            final Intent i = adapter.getItem(mPager.getCurrentItem()).getSharingIntent();
            if(i != null) {
                startActivity(Intent.createChooser(i, "Share using..."));
            }
        }else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int page) {
        if(this.sharingProvider != null) {
            // getSharingIntent may return null for a page that has not finished loading.
            this.sharingProvider.setShareIntent(adapter.getItem(page).getSharingIntent());
            this.sharingProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                    PLUtil.analyticsTrackEvent(ArticleViewPager.this, "Share Link");
                    return false;
                }
            });
        }
        // The counter item exists only when the menu was built with more than one article.
        if(mCountDisplay != null) {
            if(mArticles.size() > 1) {
                mCountDisplay.setTitle(getString(R.string.current_of_count, page+1, mArticles.size()));
            }else{
                mCountDisplay.setTitle("");
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private class MashPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keyed by entry ID, not page position, and entries are never removed.
         */
        SparseArray<ArticleFragment> articles       = new SparseArray<>();

        public MashPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public ArticleFragment getItem(int position) {
            int entryID = mArticles.get(position);
            ArticleFragment frag = articles.get(entryID);
            if (frag == null) {
                Bundle args = new Bundle();
                args.putInt("articleID", entryID);
                // Fragment.instantiate creates the fragment through its no-argument constructor
                // and attaches the Bundle as its arguments.
                frag = (ArticleFragment) ArticleFragment.instantiate(ArticleViewPager.this, ArticleFragment.class.getName(), args);
                articles.put(entryID, frag);
            }
            return frag;
        }

        @Override
        public int getCount() {
            return mArticles.size();
        }
    }
}
